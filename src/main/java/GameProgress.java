/*
 * Tracks campaign progress: a level from 0 to 8 decides how many of the stages 0–7 are reachable,
 * a cursor picks one of them, and rank, bonus level and reward flags grow as the newest stage is
 * completed. The move methods keep atLast and selectedStage in step with the cursor; advance then
 * applies rewards using the old level, raises the level only when the cursor was on the newest
 * slot, and rebuilds the stage list. A wider numbering from 0 to 25 (tier 0: 0–7, tier 1: 9–16,
 * tier 2: 17–24, tier 3: 25, with 8 skipped) is mapped to tier, side, category and special flag by
 * switch lookups that feed texts fetched by id from GameResources. save and load move the state
 * through a fixed byte layout. unlockAll opens all eight stages, makes caps, availability checks
 * and unlocked lists report their maximum, and suppresses completion rewards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameProgress {
    /**
     * Rows follow the same 0–25 stage numbering as the lookups below: rows 0–7 hold three values,
     * row 8 is empty like the skipped stage 8, rows 9–16 hold twelve and rows 17–24 hold two;
     * there is no row 25, so indexing it with 25 throws.
     */
    public final static byte[][] slotTable = new byte[][]{
        new byte[]{36, 35, 34}, new byte[]{34, 33, 32},
        new byte[]{62, 61, 60}, new byte[]{58, 57, 55},
        new byte[]{31, 29, 28}, new byte[]{29, 28, 27},
        new byte[]{50, 49, 48}, new byte[]{49, 48, 47},
        new byte[0],
        new byte[]{11, 9, 6, 4, 10, 9, 7, 4, 10, 9, 6, 4},
        new byte[]{6, 7, 10, 9, 5, 6, 10, 9, 5, 6, 10, 9},
        new byte[]{13, 11, 16, 9, 13, 11, 16, 9, 13, 11, 16, 9},
        new byte[]{9, 16, 11, 13, 9, 16, 11, 13, 9, 16, 11, 13},
        new byte[]{8, 7, 5, 4, 8, 7, 5, 4, 8, 7, 5, 4},
        new byte[]{4, 5, 7, 8, 4, 5, 7, 8, 4, 5, 7, 8},
        new byte[]{11, 10, 14, 7, 11, 10, 14, 7, 11, 10, 14, 7},
        new byte[]{7, 14, 10, 11, 7, 14, 10, 11, 7, 14, 10, 11},
        new byte[]{40, 35},
        new byte[]{40, 35},
        new byte[]{65, 65},
        new byte[]{65, 65},
        new byte[]{35, 32},
        new byte[]{35, 32},
        new byte[]{60, 60},
        new byte[]{60, 60},};
    /**
     * Percent of base points by distance from the newest slot: distance 0 pays 100, 1 pays 35, 2
     * pays 25, and getPointValue clamps 3 or more to the last entry, 0.
     */
    private final int[] bonusPercents = new int[]{100, 35, 25, 0};
    /**
     * Reachable stage numbers in ascending order from 0, so each slot index equals its stage
     * value; rebuilt by rebuildStages and set to null by releaseBuffers.
     */
    private byte[] stages;
    /**
     * Three flags: reset sets only index 2, and applyRewards sets index 0 on completing level 1
     * and index 1 on completing level 3. Its length also fixes how many booleans save writes and
     * load reads.
     */
    private boolean[] unlocked;
    /**
     * True when the cursor is on the newest slot; advance raises the level only then, and every
     * reward predicate requires it.
     */
    private boolean atLast;
    private boolean unlockAll;
    private boolean sevenUnlocked;
    private boolean fiveUnlocked;
    /**
     * Slot index into stages, not a stage number; the move methods keep it within 0 to length - 1.
     */
    private byte cursor;
    /**
     * Count of completed newest stages, 0 to 8; stages holds level + 1 entries, at most eight.
     */
    private byte level;
    /**
     * Copy of stages[cursor] refreshed by updateCurrent and the move methods; rebuildStages does
     * not touch it, so after advance or reset it still names the earlier stage until one of those
     * runs.
     */
    private byte selectedStage;
    /**
     * Starts at 1 and becomes 2 when level 1 is completed; reported by getExtraBonus.
     */
    private byte bonusLevel;
    /**
     * Static, so shared by every instance and every format call here; each formatted result must
     * be taken before the next call refills the array.
     */
    private static final Object[] formatArgs = new Object[2];
    /**
     * Starts at 1 and gains one on completing level 1 and again on completing level 5.
     */
    public byte rank;

    public GameProgress() {
        reset();
    }

    public final void setUnlockAll(boolean enabled) {
        unlockAll = enabled;
        // reset rebuilds the stage list, so enabling the mode exposes all eight stages at once and
        // disabling it drops back to level 0 with only stage 0.
        reset();
    }

    public final void releaseBuffers() {
        // Afterwards every method that reads stages or unlocked throws NullPointerException until
        // reset allocates both again; load rebuilds stages but does not reallocate unlocked.
        stages = null;
        unlocked = null;
        Runtime.getRuntime().gc();
    }

    public final String getRankName() {
        // getStageRank gives level + 1 for levels 0–6, so at level 0 this names stage 1: category
        // 1, special, name index 1, text 78. At levels 7 and 8 it passes -1.
        return describeSlot(getStageRank());
    }

    public final int getProgressPercent() {
        // Integer division truncates: level 3 gives 300 / 8 = 37, level 8 gives 100.
        return level * 100 / 8;
    }

    public final String describeLevel(byte stage) {
        // Example: stage 14 is category 1, special and on side 1, so the label joins name index 1
        // (text 78) with text 156.
        return formatLabel(getCategory(stage), isSpecialStage(stage), getSide(stage));
    }

    public final String formatLabel(int category, boolean special, int side) {
        // The name index is two per category plus one for special stages: category 2 and special
        // gives (2 - 1) * 2 + 1 = 3, text 80.
        formatArgs[0] = getStageName((byte) ((category - 1) * 2 + (special ? 1 : 0)));
        if (side == 0) {
            formatArgs[1] = GameResources.getText(155);
        } else if (side == 1) {
            formatArgs[1] = GameResources.getText(156);
        }
        return GameResources.formatText("{0} {1}", formatArgs);
    }

    public final String describeSlot(byte stage) {
        // Same name index as formatLabel without the side text; stage 25 is category 1 and not
        // special, giving index 0, text 77.
        return getStageName((byte) ((getCategory(stage) - 1) * 2 + (isSpecialStage(stage) ? 1 : 0)));
    }

    public final int getGroupSize(byte stage) {
        // Only the tier-1 stages 9–16 have a size; every other value returns -1.
        switch (stage) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return 4;
            }
        }
        return -1;
    }

    public final String getStageName(int index) {
        // Stage names are consecutive text ids from 77; the name index built by formatLabel and
        // describeSlot is 0–3 for valid stages.
        return GameResources.getText(77 + index);
    }

    public final void advance() {
        if (!unlockAll) {
            // Rewards come before the level rises because every reward predicate checks the old
            // level and atLast; swapping the order would grant the following level's rewards
            // instead.
            applyRewards();
        }
        // The && short-circuits, so the level rises only when the cursor was on the newest slot;
        // replaying an older stage leaves it unchanged. At level 8 the increment gives 9, which is
        // pulled back to 8.
        if (atLast && ++level > 8) {
            this.level = 8;
        }
        // Rebuilding moves the cursor to the new newest slot and sets atLast; call updateCurrent
        // afterwards if selectedStage must follow.
        rebuildStages();
    }

    public final void updateCurrent() {
        // Needed after advance, reset or load, which move the cursor without updating
        // selectedStage.
        selectedStage = stages[cursor];
    }

    public final int getPointValue() {
        int percentIndex;
        int points;
        // Base points rise by 150 per pair of stages: stages 0–1 pay 150, 2–3 pay 300, 4–5 pay 450
        // and 6–7 pay 600.
        switch (stages[cursor]) {
            case 0:
            case 1: {
                points = 150;
                break;
            }
            case 2:
            case 3: {
                points = 300;
                break;
            }
            case 4:
            case 5: {
                points = 450;
                break;
            }
            case 6:
            case 7: {
                points = 600;
                break;
            }
            default: {
                points = -1;
            }
        }
        // percentIndex is the distance from the newest slot, clamped to 3. Example: five slots
        // with the cursor at 2 on stage 2 gives 300 * 25 / 100 = 75; cursor 4 on stage 4 pays the
        // full 450.
        if ((percentIndex = this.stages.length - 1 - cursor) >= this.bonusPercents.length) {
            percentIndex = this.bonusPercents.length - 1;
        }
        return points * this.bonusPercents[percentIndex] / 100;
    }

    /**
     * The bonus is paid only on the last two slots. The clamp threshold is length - 2 of the
     * percent table, so a distance of 2 or more already yields 0.
     */
    public final int getBigBonus() {
        int percentIndex;
        int bonus;
        // Stage pairs pay 800, 1500, 2500 and 3500. Unlike getPointValue the amount is not scaled
        // by percent: stage 6 one slot before the newest still returns 3500.
        switch (stages[cursor]) {
            case 0:
            case 1: {
                bonus = 800;
                break;
            }
            case 2:
            case 3: {
                bonus = 1500;
                break;
            }
            case 4:
            case 5: {
                bonus = 2500;
                break;
            }
            case 6:
            case 7: {
                bonus = 3500;
                break;
            }
            default: {
                bonus = -1;
            }
        }
        if ((percentIndex = this.stages.length - 1 - cursor) >= this.bonusPercents.length - 2) {
            bonus = 0;
        }
        return bonus;
    }

    public final int getSlotCount() {
        return this.stages.length;
    }

    public final byte getCategory(byte stage) {
        // Within each block of four stages (0–3, 4–7, 9–12, 13–16, 17–20, 21–24) the first two are
        // category 1 and the last two category 2; stage 25 is category 1 and any other value, such
        // as 8, gives -1.
        switch (stage) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 9:
            case 10:
            case 13:
            case 14:
            case 17:
            case 18:
            case 21:
            case 22:
            case 25: {
                return 1;
            }
            case 2:
            case 3:
            case 6:
            case 7:
            case 11:
            case 12:
            case 15:
            case 16:
            case 19:
            case 20:
            case 23:
            case 24: {
                return 2;
            }
        }
        return -1;
    }

    public final boolean isValidStage(byte stage) {
        // Accepts 0–7, 9–16 and 17–24; 8 is skipped, and 25 is rejected here even though getTier
        // maps it to tier 3.
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                return true;
            }
        }
        return false;
    }

    public final void moveNext() {
        // Clamps at the last slot instead of wrapping, so repeated presses stay on the newest
        // stage; atLast and selectedStage are refreshed either way.
        if (++cursor >= stages.length) {
            this.cursor = ((byte) (stages.length - 1));
        }
        atLast = cursor == stages.length - 1;
        selectedStage = stages[cursor];
    }

    public final void movePrevious() {
        // cursor is a byte, so decrementing 0 gives -1, which is clamped back to 0.
        if (--cursor < 0) {
            this.cursor = 0;
        }
        atLast = cursor == stages.length - 1;
        selectedStage = stages[cursor];
    }

    public final boolean isFirst() {
        if (cursor == 0) {
            return true;
        }
        return false;
    }

    public final boolean isLast() {
        if (cursor == stages.length - 1) {
            return true;
        }
        return false;
    }

    public final byte getSide(byte stage) {
        // Blocks of four alternate sides: 0–3, 9–12 and 17–20 are side 0; 4–7, 13–16 and 21–24 are
        // side 1; 25 and other values give -1.
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 20: {
                return 0;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24: {
                return 1;
            }
        }
        return -1;
    }

    public final byte getCurrentStage() {
        return stages[cursor];
    }

    public final boolean isSpecialStage(byte stage) {
        // True for the second stage of each pair: the odd numbers in 0–7 and the even numbers in
        // 9–24; 25 is not special.
        switch (stage) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 22:
            case 24: {
                return true;
            }
        }
        return false;
    }

    public final byte computeIndex(byte tier, int offset, byte side) {
        // Inverse of getTier and getSide: tier picks the block start (0, 9 or 17) and side 1 adds
        // four. Example: tier 1, offset 2, side 1 gives 13 + 2 = 15, which getTier maps to 1 and
        // getSide to 1. Tier 3 ignores offset and side and returns 25.
        switch (tier) {
            case 0: {
                return (byte) (offset + (side == 0 ? 0 : 4));
            }
            case 1: {
                return (byte) (offset + (side == 0 ? 9 : 13));
            }
            case 2: {
                return (byte) (offset + (side == 0 ? 17 : 21));
            }
            case 3: {
                return 25;
            }
        }
        return -1;
    }

    public final byte getTier(int stage) {
        // Stage 8 and any value outside 0–25 return -1.
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                return 0;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return 1;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                return 2;
            }
            case 25: {
                return 3;
            }
        }
        return -1;
    }

    public final int getReward(byte tier, byte side) {
        // Tier 0 follows progress: at level 2 side 0 gives min(4, 3) = 3 and side 1 gives min(4,
        // -1) = -1; at level 5 they give 4 and 2. Tiers 1 and 2 give 4 once level 5 or level 7 has
        // been completed, or under unlockAll, and 0 before; tier 3 gives 1.
        switch (tier) {
            case 0: {
                if (side == 0) {
                    return getNextLevelCap();
                }
                return getSecondCap();
            }
            case 1: {
                if (!this.fiveUnlocked && !unlockAll) {
                    return 0;
                }
                if (side == 0) {
                    return 4;
                }
                return 4;
            }
            case 2: {
                if (!this.sevenUnlocked && !unlockAll) {
                    return 0;
                }
                if (side == 0) {
                    return 4;
                }
                return 4;
            }
            case 3: {
                return 1;
            }
        }
        return -1;
    }

    public final boolean isMaxStage() {
        // True only once level has reached its cap of 8, which takes eight completions of the
        // newest stage.
        if (this.level == 8) {
            return true;
        }
        return false;
    }

    public final int getNextLevelCap() {
        // Grows by one per level and stops at 4: level 0 gives 1, level 3 and above give 4.
        if (unlockAll) {
            return 4;
        }
        return Math.min(4, this.level + 1);
    }

    public final int getSecondCap() {
        // Trails getNextLevelCap by four levels: level 4 gives 1, level 7 gives 4, level 3 gives 0
        // and lower levels give negative values.
        if (unlockAll) {
            return 4;
        }
        return Math.min(4, this.level + 1 - 4);
    }

    public final int getExtraBonus() {
        // Under unlockAll this reports 2, the value bonusLevel reaches once level 1 is completed.
        if (unlockAll) {
            return 2;
        }
        return this.bonusLevel;
    }

    public final byte getGroup(byte stage) {
        // Only tier-0 stages have a group: pairs 0–1 and 4–5 are group 0, pairs 2–3 and 6–7 group
        // 1, anything else -1.
        switch (stage) {
            case 0:
            case 1:
            case 4:
            case 5: {
                return 0;
            }
            case 2:
            case 3:
            case 6:
            case 7: {
                return 1;
            }
        }
        return -1;
    }

    public final String getHint(byte group, byte index) {
        // Three hints per group, texts 200–202 for group 0 and 203–205 for group 1; any other
        // group or index gives null.
        switch (group) {
            case 0: {
                switch (index) {
                    case 0: {
                        return GameResources.getText(200);
                    }
                    case 1: {
                        return GameResources.getText(201);
                    }
                    case 2: {
                        return GameResources.getText(202);
                    }
                }
                return null;
            }
            case 1: {
                switch (index) {
                    case 0: {
                        return GameResources.getText(203);
                    }
                    case 1: {
                        return GameResources.getText(204);
                    }
                    case 2: {
                        return GameResources.getText(205);
                    }
                }
                return null;
            }
        }
        return null;
    }

    public final byte getMaxTier(byte stage) {
        // Tier-0 and tier-1 stages and stage 25 give 3; tier-2 stages and every unknown value fall
        // through to 2.
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 25: {
                return 3;
            }
        }
        return 2;
    }

    public final byte getBaseTier(byte stage) {
        // 1 for tier-0 stages and stage 25, 0 for everything else, unknown values included.
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 25: {
                return 1;
            }
        }
        return 0;
    }

    public final byte getCursorGroup() {
        // Reads the slot under the cursor, whereas getCurrentGroup reads selectedStage; the two
        // differ after a rebuild until updateCurrent runs.
        return getGroup(stages[cursor]);
    }

    public final byte getCurrentGroup() {
        switch (selectedStage) {
            case 0:
            case 1:
            case 4:
            case 5: {
                return 0;
            }
            case 2:
            case 3:
            case 6:
            case 7: {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Both format calls reuse formatArgs, so the first result is kept in a local before the
     * array is refilled.
     */
    public final String buildDetailText() {
        formatArgs[0] = GameResources.getText(106);
        formatArgs[1] = Integer.toString(getBigBonus());
        String string = GameResources.formatText("{0}{1}", formatArgs);
        formatArgs[0] = GameResources.getText(226);
        formatArgs[1] = string;
        String bonusText = GameResources.formatText("{0} {1}", formatArgs);
        // describeLevel also writes formatArgs through formatLabel, so it is called only after
        // bonusText is complete; the result is the level label, a line break, then the bonus line.
        return new StringBuffer().append(describeLevel(stages[cursor])).append(" \n ").append(bonusText).toString();
    }

    public final String buildLevelText() {
        formatArgs[0] = GameResources.getText(227);
        // Stage numbers are shown one-based: stage 0 is displayed as 1.
        formatArgs[1] = Integer.toString(stages[cursor] + 1);
        return GameResources.formatText("{0} {1}", formatArgs);
    }

    public final String getStageTitle() {
        // Reads the slot under the cursor; values outside 0–7 give null.
        switch (stages[cursor]) {
            case 0: {
                return GameResources.getText(69);
            }
            case 1: {
                return GameResources.getText(134);
            }
            case 2: {
                return GameResources.getText(143);
            }
            case 3: {
                return GameResources.getText(146);
            }
            case 4: {
                return GameResources.getText(137);
            }
            case 5: {
                return GameResources.getText(140);
            }
            case 6: {
                return GameResources.getText(149);
            }
            case 7: {
                return GameResources.getText(152);
            }
        }
        return null;
    }

    public final String getStageLabel(boolean alternate) {
        if (!alternate) {
            // Unlike getStageTitle this reads selectedStage, so it follows the last updateCurrent
            // or move rather than the cursor; alternate picks the other of the two texts each
            // stage has.
            switch (selectedStage) {
                case 0: {
                    return GameResources.getText(71);
                }
                case 1: {
                    return GameResources.getText(135);
                }
                case 2: {
                    return GameResources.getText(144);
                }
                case 3: {
                    return GameResources.getText(147);
                }
                case 4: {
                    return GameResources.getText(138);
                }
                case 5: {
                    return GameResources.getText(141);
                }
                case 6: {
                    return GameResources.getText(150);
                }
                case 7: {
                    return GameResources.getText(153);
                }
            }
            return null;
        }
        switch (selectedStage) {
            case 0: {
                return GameResources.getText(70);
            }
            case 1: {
                return GameResources.getText(136);
            }
            case 2: {
                return GameResources.getText(145);
            }
            case 3: {
                return GameResources.getText(148);
            }
            case 4: {
                return GameResources.getText(139);
            }
            case 5: {
                return GameResources.getText(142);
            }
            case 6: {
                return GameResources.getText(151);
            }
            case 7: {
                return GameResources.getText(154);
            }
        }
        return null;
    }

    public final byte[] getUnlockedIndices() {
        // The array is sized by getUnlockedCount and filled with the same test, so the two agree;
        // under unlockAll the count is 3 and all three indices are included. After reset this
        // returns {2}; after completing level 1 it returns {0, 2}.
        byte[] indices = new byte[this.getUnlockedCount()];
        int count = 0;
        for (int index = 0; index < this.unlocked.length; ++index) {
            if (!this.unlocked[index] && !unlockAll) continue;
            indices[count++] = (byte) index;
        }
        return indices;
    }

    public final int getUnlockedCount() {
        if (unlockAll) {
            return 3;
        }
        int count = 0;
        for (int index = 0; index < this.unlocked.length; ++index) {
            if (!this.unlocked[index]) continue;
            ++count;
        }
        return count;
    }

    // Builds the list of reachable stages for the current level and puts the cursor on the newest one.
    private void rebuildStages() {
        // Level 0 gives only stage 0 and each level adds the next, reaching all eight at level 7;
        // level 8 takes the default branch and also gets all eight.
        this.stages = null;
        if (unlockAll) {
            this.stages = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        } else {
            switch (this.level) {
                case 0: {
                    this.stages = new byte[]{0};
                    break;
                }
                case 1: {
                    this.stages = new byte[]{0, 1};
                    break;
                }
                case 2: {
                    this.stages = new byte[]{0, 1, 2};
                    break;
                }
                case 3: {
                    this.stages = new byte[]{0, 1, 2, 3};
                    break;
                }
                case 4: {
                    this.stages = new byte[]{0, 1, 2, 3, 4};
                    break;
                }
                case 5: {
                    this.stages = new byte[]{0, 1, 2, 3, 4, 5};
                    break;
                }
                case 6: {
                    this.stages = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    break;
                }
                case 7: {
                    this.stages = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                    break;
                }
                default: {
                    this.stages = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                }
            }
        }
        // Stage values equal their slot indices, so the last value is also the last index; the
        // cursor lands on the newest slot and atLast is set to match.
        this.cursor = this.stages[this.stages.length - 1];
        this.atLast = true;
    }

    private void applyRewards() {
        // Rewards by completed level: 1 sets unlocked[0] and raises rank and bonusLevel; 3 sets
        // unlocked[1]; 5 raises rank and sets fiveUnlocked; 7 sets sevenUnlocked. Each predicate
        // also requires atLast, so completing an older slot grants nothing.
        if (isStageOneOrThree()) {
            this.unlocked[getOneOrThreeIndex()] = true;
        }
        if (isStageOneOrFive()) {
            ++this.rank;
        }
        if (isStageOne()) {
            ++this.bonusLevel;
        }
        if (isStageSeven()) {
            this.sevenUnlocked = true;
        }
        if (isStageFive()) {
            this.fiveUnlocked = true;
        }
    }

    public final boolean isStageSeven() {
        // Each of these level predicates is true only with unlockAll off, the cursor on the newest
        // slot, and the listed level.
        if (!unlockAll && this.atLast) {
            if (this.level == 7) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isStageThree() {
        if (!unlockAll && this.atLast) {
            if (this.level == 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isStageFive() {
        // Same test as isStageSeven written through De Morgan's law: !(unlockAll || !atLast)
        // equals !unlockAll && atLast.
        if (!(unlockAll || !this.atLast)) {
            if (this.level == 5) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isStageOne() {
        if (!(unlockAll || !this.atLast)) {
            switch (this.level) {
                case 1: {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final int getStageOneIndex() {
        // Level 1 gives 1 and every other level -1; unlike the predicates it does not check atLast
        // or unlockAll.
        switch (this.level) {
            case 1: {
                return 1;
            }
        }
        return -1;
    }

    public final boolean isStageOneOrFive() {
        if (!unlockAll && this.atLast) {
            switch (this.level) {
                case 1:
                case 5: {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final byte getSpecialIndex() {
        // Pairs with isStageOneOrFive: level 1 gives 2, level 5 gives 3, any other level -1.
        switch (this.level) {
            case 1: {
                return 2;
            }
            case 5: {
                return 3;
            }
        }
        return -1;
    }

    public final boolean isStageOneOrThree() {
        if (!unlockAll && this.atLast) {
            switch (this.level) {
                case 1:
                case 3: {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final int getOneOrThreeIndex() {
        // Slot in unlocked for isStageOneOrThree: level 1 gives 0, level 3 gives 1, any other
        // level -1, so it is only usable once that predicate is true.
        switch (this.level) {
            case 1: {
                return 0;
            }
            case 3: {
                return 1;
            }
        }
        return -1;
    }

    public final boolean isStageZeroToSix() {
        // True at levels 0–6, while level 7 and the last stage have not been reached, with atLast
        // set and unlockAll off.
        if (!unlockAll && this.atLast) {
            switch (this.level) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final byte getStageRank() {
        // Returns level + 1 for levels 0–6 and -1 at levels 7 and 8.
        switch (this.level) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 7;
            }
        }
        return -1;
    }

    public final boolean isSevenAvailable() {
        // unlockAll overrides the stored flag without changing it, so the earned value shows again
        // when the mode is off.
        if (unlockAll) {
            return true;
        }
        return this.sevenUnlocked;
    }

    public final boolean isFiveAvailable() {
        if (unlockAll) {
            return true;
        }
        return this.fiveUnlocked;
    }

    public final void reset() {
        // rebuildStages runs after level is zeroed, giving the single stage 0, or all eight under
        // unlockAll; unlocked is reallocated here, which also restores it after releaseBuffers.
        this.level = 0;
        this.cursor = 0;
        this.rank = 1;
        this.bonusLevel = 1;
        rebuildStages();
        this.unlocked = new boolean[3];
        int index = 0;
        while (index < this.unlocked.length) {
            this.unlocked[index] = index == 2;
            ++index;
        }
        this.atLast = true;
    }

    public final void load(byte[] data) {
        // Reads fields in exactly the order save writes them; any change to one layout must be
        // mirrored in the other.
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.level = dataInputStream.readByte();
            this.cursor = dataInputStream.readByte();
            this.selectedStage = dataInputStream.readByte();
            this.bonusLevel = dataInputStream.readByte();
            this.rank = dataInputStream.readByte();
            this.sevenUnlocked = dataInputStream.readBoolean();
            this.fiveUnlocked = dataInputStream.readBoolean();
            this.atLast = dataInputStream.readBoolean();
            // The number of booleans read follows the current unlocked length, which must equal
            // the length that was saved.
            for (int index = 0; index < this.unlocked.length; ++index) {
                this.unlocked[index] = dataInputStream.readBoolean();
            }
            byteArrayInputStream.close();
        } catch (Exception exception) {
            // empty catch block
        }
        // A failed or short read is swallowed; fields assigned before the failure keep their new
        // values and the rest keep their old ones.
        Runtime.getRuntime().gc();
        // Rebuilding from the loaded level also sets cursor to the newest slot and atLast to true,
        // replacing the loaded values of both.
        rebuildStages();
    }

    public final byte[] save() {
        // Layout: level, cursor, selectedStage, bonusLevel and rank as one byte each, then
        // sevenUnlocked, fiveUnlocked, atLast and the unlocked flags as one byte each, 11 bytes
        // with three flags; stays null if writing fails.
        byte[] data = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.level);
            dataOutputStream.writeByte(this.cursor);
            dataOutputStream.writeByte(this.selectedStage);
            dataOutputStream.writeByte(this.bonusLevel);
            dataOutputStream.writeByte(this.rank);
            dataOutputStream.writeBoolean(this.sevenUnlocked);
            dataOutputStream.writeBoolean(this.fiveUnlocked);
            dataOutputStream.writeBoolean(this.atLast);
            for (int index = 0; index < this.unlocked.length; ++index) {
                dataOutputStream.writeBoolean(this.unlocked[index]);
            }
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            // empty catch block
        }
        Runtime.getRuntime().gc();
        return data;
    }
}
