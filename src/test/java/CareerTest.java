/*
 * Drives a career from a new game through one won race and checks the prize, the saved records and
 * the continue and new-game paths; it also unit-checks GameProgress's big bonus. Helpers read
 * private fields through Phone.field, step the menu cursor until an entry's text matches, and wait
 * for menu or race states with timeouts. careerRace brings a race to its start with secret option
 * 4 on, and walkPanels confirms result panels after a race until the menus return. driveOneLap
 * steers the player's car by holding LEFT or RIGHT toward a point ahead on a computed centre line.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CareerTest {
    /**
     * Widens whatever Number the field holds to int, so byte or short state fields compare with
     * int literals; a null or non-Number field throws.
     */
    static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.field(owner, field)).intValue();
    }

    /**
     * Read anew on each call, so it follows the current scene's entries as the menus change.
     */
    static String[] items() throws Exception {
        return (String[]) Phone.field("items");
    }

    /**
     * Joins wrapped lines and collapses runs of spaces, so texts wrapped at different widths
     * compare equal; e.g. {"Win ", " the race"} joins to "Win   the race" and collapses to "Win
     * the race".
     */
    private static String text(String[] lines) {
        return String.join(" ", lines).replaceAll(" +", " ").trim();
    }

    /** Moves the menu cursor down to the entry with that text and selects it. */
    static void choose(int textId) throws Exception {
        // The visible entry is (scrollOffset + selectedIndex) modulo the entry count, so a
        // scrolled list wraps; e.g. offset 3 and selection 2 in 4 entries reads entry 1.
        for (int i = 0; !items()[(num(Phone.scene(), "scrollOffset") + num(Phone.scene(), "selectedIndex")) % items().length]
                .equals(GameResources.getText(textId)); i++) {
            // Fails after as many DOWN presses as there are entries without meeting the text,
            // instead of cycling forever.
            assertTrue("entry " + textId + " in " + Arrays.toString(items()), i < items().length);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static void menuState(int state) throws Exception {
        Phone.waitFor("menu state " + state, 20000, () -> Phone.scene() instanceof GameMenuScreen && num(Phone.scene(), "state") == state);
    }

    /** Main menu, secret sequence 4 (KEY_NUM0 wins a race), then Play > Career > New game > briefing > stage page > race. */
    static GameWorld careerRace(GameMidlet midlet) throws Exception {
        Phone.waitFor("main menu input", 5000, () -> num(Phone.scene(), "phase") == 1);
        // This key sequence switches on option 4; the secret page, state 18, must open before
        // getOption(4) is checked.
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT);
        menuState(18);
        assertTrue(midlet.getOption(4));
        // Confirming the secret page returns to the main menu, state 0.
        Phone.press(Phone.FIRE);
        menuState(0);
        choose(160);
        choose(65);
        menuState(2);
        assertEquals("no save, no continue", 3, items().length);
        // With no save, new game goes straight to the briefing, state 10, then the stage page,
        // state 11.
        choose(16);
        menuState(10);
        Phone.press(Phone.FIRE);
        menuState(11);
        Phone.press(Phone.FIRE);
        // Waits for both the scene change and a world state other than 0 before pressing FIRE at
        // it.
        Phone.waitFor("the race", 30000, () -> Phone.scene() instanceof GameWorld && num(Phone.scene(), "state") != 0);
        GameWorld world = (GameWorld) Phone.scene();
        Phone.press(Phone.FIRE); // skips the opening camera move
        // State 3 is the racing state that driveOneLap asserts on every step.
        Phone.waitFor("the start", 10000, () -> num(world, "state") == 3);
        return world;
    }

    /** Confirms each result panel once it is open (and its prize counted); returns the panels seen until the menus. */
    static List<Integer> walkPanels(GameWorld world) throws Exception {
        List<Integer> panels = new ArrayList<Integer>();
        while (true) {
            // Ready means a panel state of 7 or more, phase 1 and countingCoins false; if the
            // scene leaves the world instead, the walk ends.
            Phone.waitFor("a panel", 20000, () -> Phone.scene() != world
                    || num(world, "state") >= 7 && num(world, "phase") == 1 && !(Boolean) Phone.field(world, "countingCoins"));
            if (Phone.scene() != world)
                return panels;
            int panel = num(world, "state");
            panels.add(panel);
            Phone.press(Phone.FIRE);
            // Waiting for the state to change keeps the next round from recording the same panel
            // twice.
            Phone.waitFor("the panel after " + panel, 5000, () -> Phone.scene() != world || num(world, "state") != panel);
        }
    }

    /** Centre line of track 1 (tools/make_splines.py): s units along the oval from (0, -20), heading +z, bends to +x. */
    private static double[] oval(double s) {
        // half is one straight of 120 plus one bend of radius 60 (60π ≈ 188.5), so a lap is 2 *
        // half ≈ 617; side is +1 on the first half and -1 on the mirrored second. E.g. s = 50
        // gives (0, 30); s = 120 + 30π gives a = π/2 and (60, 160).
        double half = 120 + 60 * Math.PI, u = s % half, side = s % (2 * half) < half ? 1 : -1, a = (u - 120) / 60;
        return u < 120 ? new double[] { 60 - side * 60, side * (u - 20) + 40 - 40 * side }
                : new double[] { 60 - side * 60 * Math.cos(a), 40 + side * (60 + 60 * Math.sin(a)) };
    }

    /**
     * Steers the player's car along the centre line (LEFT/RIGHT held as needed) until it passes the
     * start line; returns how far from the grid the opponent got meanwhile.
     */
    private static double driveOneLap(GameWorld world) throws Exception {
        Racer car = (Racer) Phone.field(world, "player"), opponent = (Racer) Phone.field(world, "opponent");
        // A 60-second wall-clock limit, enforced by the racing assertion inside the loop.
        long end = System.currentTimeMillis() + 60000;
        int held = 0;
        double away = 0;
        while (car.lap < 2) {
            // (0, 40) is the centre-line point at s = 60; the largest distance seen is returned so
            // the caller can check that the opponent moved.
            away = Math.max(away, Math.hypot(opponent.getX(), opponent.getZ() - 40));
            assertTrue("racing", num(world, "state") == 3 && System.currentTimeMillis() < end);
            int near = 0;
            // 617 samples, one per unit, cover the whole lap; the nearest is searched from scratch
            // each step, with no tracking between steps.
            for (int s = 0; s < 617; s++)
                if (Math.hypot(oval(s)[0] - car.getX(), oval(s)[1] - car.getZ()) < Math.hypot(oval(near)[0] - car.getX(), oval(near)[1] - car.getZ()))
                    near = s;
            // oval wraps s by its modulo, so near + 18 past the lap's end lands back at its start.
            double[] t = oval(near + 18); // aim 18 units ahead on the centre line
            // The car's travel direction is its heading plus its drift angle, in degrees.
            double h = Math.toRadians(car.heading + car.driftAngle);
            // A 2D cross product of the travel direction with the vector to the target point; its
            // sign says which side the target lies on.
            double cross = -Math.sin(h) * (t[1] - car.getZ()) - Math.cos(h) * (t[0] - car.getX());
            // A dead band of 1 either way leaves both keys up while the target is nearly straight
            // ahead.
            int want = cross < -1 ? Phone.LEFT : cross > 1 ? Phone.RIGHT : 0;
            if (want != held) { // held across frames: Phone.hold would let go between steps
                // The old key is released before the new one is pressed, so at most one steering
                // key is down.
                if (held != 0) MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                if (want != 0) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(want);
                held = want;
            }
            // 20 ms per step gives about 50 steering updates a second.
            Thread.sleep(20);
        }
        // Lets go of a still-held key once the lap is done.
        if (held != 0) MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
        return away;
    }

    /** The big bonus, the cap of a race's prize, is paid on the last two slots only. */
    @Test
    public void bigBonusIsPaidOnTheLastTwoSlotsOnly() {
        GameProgress progress = new GameProgress();
        // Four advances reach the last slot; the asserts expect 2500 there, 1500 on the slot
        // before and 0 on the one before that.
        for (int i = 0; i < 4; i++)
            progress.advance();
        assertEquals(2500, progress.getBigBonus());
        progress.movePrevious();
        assertEquals(1500, progress.getBigBonus());
        progress.movePrevious();
        assertEquals(0, progress.getBigBonus());
    }

    @Test
    public void careerRaceWonPaysAdvancesSavesAndContinues() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        GameWorld world = careerRace(midlet);
        assertTrue("the opponent drives its line too", driveOneLap(world) > 100);
        // Read during the race; the paid account value must later equal this number exactly.
        int prize = num(world, "displayedCoins");
        assertTrue("seconds left at the gate pay", prize > 1000);
        // Key code 48 is '0', the option-4 key that ends the race here as a win.
        Phone.press(48);
        Phone.waitFor("the result panel", 20000, () -> num(world, "state") == 7 && num(world, "phase") == 1);
        assertTrue((Boolean) Phone.field(world, "playerWon"));
        Phone.press(Phone.FIRE);
        // A shown sum strictly between 0 and the prize proves the prize counts up rather than
        // appearing at once.
        Phone.waitFor("the prize counting up", 5000, () -> num(world, "state") == 8 && num(world, "shownCoins") > 0 && num(world, "shownCoins") < prize);
        Phone.waitFor("the whole prize", 5000, () -> num(world, "shownCoins") == prize);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next-race panel", 5000, () -> num(world, "state") == 15 && num(world, "phase") == 1);
        assertTrue(text((String[]) Phone.field(world, "resultStrings")).endsWith(midlet.progress.getRankName()));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name entry of the lap time", 5000, () -> Phone.scene() instanceof LetterWheelForm);
        // FIRE picks one letter, since confirming an empty name stays on the wheel; the left soft
        // key then confirms the name.
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        menuState(12); // the post-race page
        assertEquals(GameResources.getText(70), text(items()));
        assertEquals(prize, midlet.account.getValue());
        // Records 1 and 3 are loaded into fresh objects, so the test checks what was saved, not
        // only the live state.
        ScoreCounter money = new ScoreCounter();
        GameProgress saved = new GameProgress();
        money.load(midlet.loadRecord("1"));
        saved.load(midlet.loadRecord("3"));
        assertEquals(prize, money.getValue());
        assertEquals(2, saved.getSlotCount());

        Phone.press(Phone.FIRE);
        menuState(2);
        choose(38); // continue: the briefing of the new stage, with an arrow back to the first
        menuState(10);
        assertEquals(1, midlet.progress.getCurrentStage());
        // LEFT steps the briefing back to stage 0 and RIGHT forward again; getCurrentStage follows
        // each step.
        Phone.press(Phone.LEFT);
        assertEquals(0, midlet.progress.getCurrentStage());
        assertTrue(text(items()).startsWith(midlet.progress.describeLevel((byte) 0)));
        Phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
        menuState(2);
        assertEquals(1, midlet.progress.getCurrentStage());
        choose(161);
        menuState(26);
        assertEquals("12" + GameResources.getText(172), items()[1]);
        Phone.press(Phone.SOFT_RIGHT);
        menuState(2);
        choose(16); // a save exists: the confirm page first
        menuState(9);
        Phone.press(Phone.FIRE);
        menuState(10);
        // Confirming the new game deletes record 3 and resets the money to 0 and the slots to 1.
        assertFalse(midlet.hasRecord("3"));
        assertEquals(0, midlet.account.getValue());
        assertEquals(1, midlet.progress.getSlotCount());
    }
}
