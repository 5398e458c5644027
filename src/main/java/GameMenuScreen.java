/*
 * Runs a menu with many screens on an M3G-capable canvas, where a byte state picks which list,
 * text page, character panel, 3D model view, gauge or slider is built, drawn and navigated.
 * update() is polled each frame: it maps the held key to a game action and fires confirmSelection
 * or goBack once per press. It then moves the cursor for the current state, advances the slide-in
 * phase and the idle replay timer, and forces a repaint that runs paint(). Every screen change
 * goes through setState and applyState, which reset the cursor, build items for the target state
 * and only then switch state. The fields items, selectedIndex and scrollOffset are shared by
 * building, drawing and input, and their meaning changes from state to state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * Registered as the canvas command listener in start() and removed before leaving for a race, the
 * garage or a replay; commandAction only clears the press counter so the next update may act
 * again.
 */
public final class GameMenuScreen implements GameView, CommandListener {
    private Graphics3D graphics3D;
    private World world;
    private GameMidlet midlet;
    private GameScreen canvas;
    private Image backgroundImage;
    private Image logoImage;
    private Image charactersImage;
    private Image cursorLeftImage;
    private Image cursorRightImage;
    /**
     * Lines of a long text page filled by wrapText and buildAboutLines, read by paint and update
     * in states 7 and 20, and set to null when leaving those states.
     */
    private Vector<String> wrappedLines;
    private String headerText;
    private String statusText;
    /**
     * Entries of the current screen, rebuilt by buildItems on each state change; in circular lists
     * row i shows items[(scrollOffset + i) mod items.length].
     */
    private String[] items;
    /**
     * Ids from getUnlockedIndices, parallel to items in states 14 and 22; each id also indexes
     * GameResources.models when the 3D view is set up.
     */
    private byte[] itemIds;
    /**
     * One progress counter per key sequence checked on state 0; each holds the position of the
     * next expected action in its sequence.
     */
    private int[] keySequenceCounters;
    /**
     * ARGB pixels of pixelBufferWidth by charsHeight, filled once in the constructor and drawn
     * with alpha over the panel beside the character frame.
     */
    private int[] pixelBuffer;
    private long lastInputTime;
    /**
     * Key currently held, or -9999 when none; written by the key callbacks and read once per
     * update.
     */
    private int keyCode;
    private int lastKeyCode;
    /**
     * Updates since the held key last changed; actions only run while it is 0, so holding a key
     * acts once per press.
     */
    private int repeatCount;
    private int bottomBarHeight;
    private int visibleRows;
    /**
     * Cursor row in menu lists, first shown line in text pages, chosen entry in carousels, and a
     * step from -5 to 5 on the slider screen.
     */
    private int selectedIndex;
    /**
     * How far a circular list is rotated; it only moves when the list is longer than
     * maxVisibleRows.
     */
    private int scrollOffset;
    /**
     * Rows drawn for list states: the smaller of maxVisibleRows and items.length, set at the end
     * of buildItems.
     */
    private int visibleItemCount;
    private int selectedItemId;
    private int stageOffset;
    private int opponentIndex;
    /**
     * Updates since the last state change; drives the slide-in offset and the scrolling status
     * text of state 3.
     */
    private int animTicks;
    /**
     * Vertical distance between rows of a cursor list, taken from the cursor image so each
     * highlighted row fits.
     */
    private int rowPitch;
    private int sceneWidth;
    private int sceneHeight;
    private int frameWidth;
    private int topY;
    private int listTop;
    private int titleY;
    /**
     * Index of the last completed key sequence, read when state 18 builds its message.
     */
    private int toggledOption;
    private int maxVisibleRows;
    private int charsHeight;
    private int charsRows;
    private int gaugeWidth;
    private int previewX;
    private int previewWidth;
    private int sliderWidth;
    private int pixelBufferWidth;
    private Group modelGroup;
    /**
     * nextState is the target handed to applyState; it lets applyState compare the old state with
     * the new one before state is overwritten.
     */
    private byte state;
    private byte nextState;
    /**
     * 0 while the list slides in, 1 while input is accepted; update moves 0 to 1 once animTicks
     * reaches 10.
     */
    private byte phase;
    /**
     * selectedTier and selectedSide are set in states 3 and 23 and later passed to computeIndex
     * and getReward to pick stages.
     */
    private byte selectedTier;
    private byte selectedSide;
    private boolean active;
    /**
     * True until the main menu is first left; it decides whether state 0 starts with the slide-in
     * phase.
     */
    private boolean slideIn;
    /**
     * Set while a long text page is wrapped so a forced repaint draws only the title instead of a
     * half-built line list.
     */
    private boolean building;
    private boolean raceWon;
    private boolean languageChosen;
    private boolean careerCompleted;
    private boolean tallScreen;

    /**
     * These heights are field initializers, so they exist before the constructor body runs and can
     * be used in its layout sums.
     */
    private final int rowHeight = GameResources.getLineHeight() + 2;
    private final int itemSpacing = GameResources.getLineHeight() + 3;
    private final int barHeight = GameResources.getLineHeight() + 1;
    private final int gaugeHeight = GameResources.getLineHeight() + 2;
    /**
     * Shared argument array for formatText, reused by states 18 and 26 instead of being allocated
     * per build.
     */
    private final Object[] formArgs = new Object[2];

    /**
     * Loads the shared images and derives every layout measure from the canvas size and image
     * sizes before entering state 0.
     */
    public GameMenuScreen(GameMidlet midlet, GameScreen canvas, Image backgroundImage) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.backgroundImage = backgroundImage;
        // -9999 is the "no key" value tested throughout update.
        keyCode = -9999;
        lastKeyCode = -9999;
        slideIn = true;
        scrollOffset = 0;
        selectedIndex = 0;
        GameResources.setCondensed(false);
        logoImage = GameResources.loadImage("/game_logo.png");
        cursorLeftImage = GameResources.loadImage("/cursorleft.png");
        cursorRightImage = GameResources.loadImage("/cursorright.png");
        charactersImage = GameResources.loadImage("/characters.png");
        // The list area starts below the logo; e.g. a logo 40 high and a line height of 12 give
        // topY 49, barHeight 13, rowHeight 14, so listTop = 49 + 13 + 7 = 69.
        topY = logoImage.getHeight() + 5 + 4;
        listTop = topY + barHeight + rowHeight / 2;
        titleY = topY;
        rowPitch = cursorLeftImage.getHeight() + 2;
        bottomBarHeight = GameResources.getTextHeight() + 1;
        // Cursor lists fit whole rowPitch rows between listTop and the footer; e.g. height 208,
        // footer 13, listTop 69 and a 16-pixel cursor (rowPitch 18) give 126 / 18 = 7 rows.
        maxVisibleRows = (getHeight() - bottomBarHeight - listTop) / rowPitch;
        // Text pages use the smaller rowHeight step, so they usually fit more rows than cursor
        // lists do.
        visibleRows = (getHeight() - bottomBarHeight - listTop) / rowHeight;
        sceneWidth = getWidth();
        // Height left for the 3D view after the list top, footer, a 10-pixel gap, the info bar and
        // half a row; setup3D also takes the camera aspect ratio from it.
        sceneHeight = getHeight() - listTop - bottomBarHeight - 10 - barHeight - rowHeight / 2;
        // The characters image holds frames side by side, each half the image width; a clip
        // rectangle of frameWidth shows one frame.
        frameWidth = charactersImage.getWidth() / 2;
        // The text panel starts one pixel right of the frame at x = 5 and ends 5 pixels from the
        // right edge; e.g. width 176 and frameWidth 48 give previewX 54 and a width of 117.
        previewX = 5 + frameWidth + 1;
        pixelBufferWidth = getWidth() - previewX - 5;
        charsHeight = charactersImage.getHeight();
        charsRows = charsHeight / rowHeight;
        previewWidth = getWidth() - previewX - 5;
        gaugeWidth = getWidth() - 20;
        // State 0 is built here, before the key counters and the pixel buffer exist; building it
        // needs only the layout values computed above.
        setState((byte) 0);
        keySequenceCounters = new int[5];

        // The buffer is filled with one constant ARGB value; paint later draws it with alpha
        // processing turned on.
        pixelBuffer = new int[pixelBufferWidth * charsHeight];

        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x889EA3A6;
        }
        sliderWidth = getWidth() - 20;
        // Screens at least 180 pixels tall get the scrolling status line in state 3, a wider text
        // indent in state 13 and the alternative text of the volume entry.
        tallScreen = getHeight() >= 180;
    }

    /**
     * Does nothing while inactive; otherwise draws the background and centred logo, then the body
     * of the current state, and the footer last so it stays on top.
     */
    public final void paint(Graphics graphics) {
        if (!active) return;
        int centerX = getWidth() / 2;

        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 23:
                drawTitle(graphics, titleY);
                drawList(graphics);

                // The status line of state 3 scrolls left by 3 pixels per tick over a black strip
                // above the footer; update restarts it once it has fully left the screen.
                if (state == 3 && tallScreen) {
                    graphics.setColor(0);
                    graphics.fillRect(
                        0,
                        getHeight() - 5 - GameResources.getLineHeight() - 1 - bottomBarHeight,
                        getWidth(),
                        rowHeight);
                    GameResources.drawTextAligned(graphics, statusText,
                            getWidth() - animTicks * 3,
                            getHeight() - 5 - bottomBarHeight,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            // The settings list is drawn as a normal list, and then a check box is placed beside
            // each toggle entry.
            case 5: {
                drawTitle(graphics, titleY);
                drawList(graphics);
                int labelX = 0;

                for (int i = 0; i < visibleItemCount; i++) {
                    int index;

                    // Wrap the rotated index back into range; e.g. 7 items, scrollOffset 5 and row
                    // 3 give 8, which becomes 1.
                    if ((index = scrollOffset + i) >= items.length) {
                        index -= items.length;
                    }

                    // labelX is only recomputed on toggle rows, half the text width plus 4 right
                    // of centre, so the box sits just past the centred label.
                    if (items[index].equals(GameResources.getText(14)) ||
                            items[index].equals(GameResources.getText(158)) ||
                            items[index].equals(GameResources.getText(15))) {
                        labelX = getWidth() / 2 + GameResources.getTextWidth(items[index]) / 2 + 4;
                    }

                    int valueX = labelX;
                    // Centres the 7-pixel check box vertically within the cursor height of that
                    // row.
                    int rowY = listTop + i * rowPitch + (cursorLeftImage.getHeight() - 6) / 2;

                    if (items[index].equals(GameResources.getText(14))) {
                        drawCheckBox(graphics, valueX, rowY, midlet.soundOn, i == selectedIndex);
                        continue;
                    }
                    if (items[index].equals(GameResources.getText(15))) {
                        drawCheckBox(graphics, valueX, rowY, midlet.vibrateOn, i == selectedIndex);
                        continue;
                    }
                    if (items[index].equals(GameResources.getText(158))) {
                        drawCheckBox(graphics, valueX, rowY, midlet.musicOn, i == selectedIndex);
                    }
                }
                break;
            }
            case 6:
            case 15:
            case 21:
                drawTitle(graphics, titleY);
                drawList(graphics);
                break;
            // Paged text: selectedIndex is the first shown line, so lines selectedIndex to
            // selectedIndex + visibleRows - 1 are drawn.
            case 7:
            case 20:
                drawTitle(graphics, titleY);
                // While wrapText is still running, wrappedLines may be null or half filled, so
                // only the title is drawn.
                if (!building) {
                    for (int i = 0; i < Math.min(visibleRows, wrappedLines.size()); i++) {
                        GameResources.drawText(graphics, wrappedLines.elementAt(i + selectedIndex), 6, listTop + i * rowHeight);
                    }

                    if (visibleRows < wrappedLines.size()) {
                        // There are size - visibleRows + 1 possible first lines; e.g. 20 lines
                        // with 8 visible give 13 scroll positions.
                        drawScrollbar(graphics, wrappedLines.size() - visibleRows + 1, selectedIndex);
                    }
                }
                break;
            case 8:
            case 9:
            case 17:
            case 18:
            case 19:
            case 24:
            case 28:
                drawTitle(graphics, titleY);

                // Centred wrapped message pages share the same scrolling rule: selectedIndex is
                // the first line and update keeps it within items.length - visibleRows.
                for (int i = 0; i < Math.min(visibleRows, items.length); i++) {
                    final int itemIndex = i + selectedIndex;

                    GameResources.drawTextAligned(graphics, items[itemIndex], centerX,
                            listTop + i * itemSpacing,
                            Graphics.HCENTER | Graphics.TOP);
                }

                if (visibleRows < items.length) {
                    drawScrollbar(graphics, items.length - visibleRows + 1, selectedIndex);
                }
                break;
            case 10:
            case 11:
            case 12: {
                // Briefing and stage screens pick the character frame from the group under the
                // cursor; screen 12 uses the group of the selected stage.
                final byte group = state == 11 || state == 10 ? midlet.progress.getCursorGroup()
                        : midlet.progress.getCurrentGroup();
                int count = 0;
                int top;
                // The second header bar sits 10 pixels below the character frame.
                int headerY = (top = listTop) + charactersImage.getHeight() + 10;
                // Rows are centred in the frame height; e.g. charsHeight 60 and 4 rows of 14 leave
                // 4 spare pixels, so the first row starts at top + 3 + 2.
                int firstRowY = top + 3 + (charsHeight - charsRows * rowHeight) / 2;

                GameResources.drawHeaderBar(graphics, titleY, barHeight, getWidth());
                GameResources.drawTextAligned(graphics, GameResources.getDriverName(group), getWidth() / 2, titleY + 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(5, top, frameWidth, charactersImage.getHeight());
                // The image is moved left by one frame width per group, so the clip rectangle
                // shows only that frame.
                graphics.drawImage(charactersImage, 5 - group * frameWidth, top, Graphics.LEFT | Graphics.TOP);
                // The clip is reset to the whole screen so the following panel, text and arrows
                // are not cut to the frame.
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.setColor(0x5CCAE3);
                graphics.drawRect(previewX, top, previewWidth, charactersImage.getHeight() - 1);
                // Rows must stay within charsRows, since a row past it would overlap the header
                // bar below the frame.
                graphics.drawRGB(pixelBuffer, 0, pixelBufferWidth, previewX, top, pixelBufferWidth, charsHeight, true);
                GameResources.drawHeaderBar(graphics, headerY, barHeight, getWidth());

                for (int i = 0; i < Math.min(charsRows, items.length); i++) {
                    int row = i + selectedIndex;
                    GameResources.drawText(graphics, items[row], previewX + 2, firstRowY + i * rowHeight);
                }

                if (state == 10) {
                    GameResources.drawTextAligned(graphics, midlet.progress.buildLevelText(),
                            centerX, headerY + 1,
                            Graphics.HCENTER | Graphics.TOP);
                }

                // Left and right arrows are only drawn when more than one slot exists, and each is
                // hidden at its end of the slot list.
                if (state == 10 && midlet.progress.getSlotCount() > 1) {
                    int arrowY = headerY + barHeight / 2;
                    int arrowX = 0;

                    graphics.setColor(0xFFFFFF);

                    if (!midlet.progress.isFirst()) {
                        graphics.fillTriangle(arrowX + 2, arrowY, arrowX + 2 + 5, arrowY + 5, arrowX + 2 + 5, arrowY - 5);
                    }

                    arrowX = getWidth() - 2;

                    if (!midlet.progress.isLast()) {
                        graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY + 5, arrowX - 5, arrowY - 5);
                    }
                }

                // Up and down arrows at the top and bottom of the panel show that more text lies
                // above or below the shown rows.
                if (items.length > charsRows) {
                    final int x = previewX + previewWidth / 2;

                    if (selectedIndex > 0) {
                        int m = top + 1;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillTriangle(x, m, x - 5, m + 5, x + 5, m + 5);
                    }

                    if (selectedIndex < items.length - charsRows) {
                        int m = top + charactersImage.getHeight() - 1;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillTriangle(x, m, x - 5, m - 5, x + 5, m - 5);
                    }
                }
                break;
            }
            case 13: {
                drawTitle(graphics, titleY);
                // Each entry takes two and a half line heights; e.g. line height 12 gives 30
                // pixels, so 126 free pixels fit 4 entries, capped by items.length / 3.
                final int min = Math.min((getHeight() - bottomBarHeight - listTop) / (GameResources.getLineHeight() * 2 + GameResources.getLineHeight() / 2), items.length / 3);
                int y = listTop;

                for (int i = 0; i < min; i++) {

                    // items holds groups of three strings per entry, so entry k starts at index
                    // 3k.
                    final int base = (selectedIndex + i) * 3;
                    GameResources.drawText(graphics, items[base], tallScreen ?
                            10 : 2, y);

                    final int rowY = y + GameResources.getLineHeight();
                    // The name sits on the left and the time on the right of the second line.
                    GameResources.drawTextAligned(graphics, items[base + 1], 10, rowY, Graphics.LEFT | Graphics.TOP);
                    GameResources.drawTextAligned(graphics, items[base + 2], getWidth() - 10, rowY, Graphics.RIGHT | Graphics.TOP);
                    // Moves to the next entry half a line below the second line of this one.
                    y = rowY + (GameResources.getLineHeight() + GameResources.getLineHeight() / 2);
                }

                if (min < items.length / 3) {
                    drawScrollbar(graphics, items.length / 3 - min + 1, selectedIndex);
                }
                break;
            }
            case 14:
            case 22: {
                drawTitle(graphics, titleY);

                // The name bar sits 10 pixels above the footer, with the 3D view between the list
                // top and this bar.
                int infoY = getHeight() - bottomBarHeight - barHeight - 10;
                GameResources.drawHeaderBar(graphics, infoY, barHeight, getWidth());
                GameResources.drawTextAligned(graphics, items[selectedIndex], centerX, infoY + 1,
                        Graphics.HCENTER | Graphics.TOP);

                try {
                    // The clip keeps the 3D render inside the scene rectangle centred on the
                    // screen.
                    graphics.setClip(centerX - sceneWidth / 2, listTop, sceneWidth, sceneHeight);
                    graphics3D.bindTarget(graphics);
                    graphics3D.render(world);
                } catch (Exception ignored) {
                } finally {
                    // releaseTarget runs in finally so Graphics3D is released even when rendering
                    // throws; exceptions from rendering are dropped and the rest of the screen is
                    // still drawn.
                    graphics3D.releaseTarget();
                    graphics.setClip(0, 0, getWidth(), getHeight());
                }

                // Both arrows appear whenever there is more than one model, because in this state
                // the carousel wraps in both directions.
                if (items.length > 1) {
                    int arrowY = infoY + barHeight / 2;
                    int arrowX = 0;

                    graphics.setColor(0xFFFFFF);
                    graphics.fillTriangle(arrowX + 2, arrowY, arrowX + 2 + 5, arrowY + 5, arrowX + 2 + 5, arrowY - 5);

                    arrowX = getWidth() - 2;
                    graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY + 5, arrowX - 5, arrowY - 5);
                }
                break;
            }
            case 16: {
                drawTitle(graphics, titleY);
                int top;
                int infoY = (top = listTop) + charactersImage.getHeight() + 10;

                GameResources.drawHeaderBar(graphics, infoY, barHeight, getWidth());
                GameResources.drawTextAligned(graphics, items[selectedIndex], centerX, infoY + 1,
                        Graphics.HCENTER | Graphics.TOP);

                // The single frame is centred horizontally instead of placed at the left edge as
                // in states 10 to 12.
                final int charX = (getWidth() - frameWidth) / 2;
                graphics.setClip(charX, top, frameWidth, charactersImage.getHeight());
                // selectedIndex picks the character frame; each frame is frameWidth wide.
                graphics.drawImage(charactersImage, charX - selectedIndex * frameWidth, top, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, getWidth(), getHeight());

                // Arrows are drawn only when there is more than one entry to step through.
                if (midlet.progress.getExtraBonus() > 1) {
                    int arrowY = infoY + barHeight / 2;
                    int arrowX = 0;

                    graphics.setColor(0xFFFFFF);
                    graphics.fillTriangle(arrowX + 2, arrowY, arrowX + 2 + 5, arrowY + 5, arrowX + 2 + 5, arrowY - 5);

                    arrowX = getWidth() - 2;
                    graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY + 5, arrowX - 5, arrowY - 5);
                }
                break;
            }
            case 26: {
                drawTitle(graphics, titleY);
                final int gaugeX = (getWidth() - gaugeWidth) / 2;
                int spacer = 0;
                int valueY = listTop + GameResources.dollarIcon.getHeight() / 2;
                // totalW adds label, 4-pixel gap, icon and digits, so the three parts can be
                // centred as one group.
                final int totalW = GameResources.getTextWidth(GameResources.getText(53)) + 4 +
                        GameResources.dollarIcon.getWidth() + GameResources.getDigitsWidth(midlet.account.getValue());
                final int startX = (getWidth() - totalW) / 2;

                GameResources.drawTextAligned(graphics,
                        GameResources.getText(53),
                        startX, valueY,
                        Graphics.LEFT | Graphics.VCENTER);

                int iconX = startX + (GameResources.getTextWidth(GameResources.getText(53)) + 4);
                graphics.drawImage(GameResources.dollarIcon, iconX, valueY, Graphics.LEFT | Graphics.VCENTER);

                int digitsX = iconX + GameResources.dollarIcon.getWidth();
                GameResources.drawDigits(graphics, midlet.account.getValue(), digitsX,
                        valueY - GameResources.getDigitHeight() / 2);

                final int barY = valueY + GameResources.dollarIcon.getHeight();
                // Gauge fill is a share of gaugeWidth; e.g. 40 percent of a 156-pixel gauge gives
                // 40 * 156 / 100 = 62 pixels.
                int fillWidth = midlet.progress.getProgressPercent() * gaugeWidth / 100;

                GameResources.drawTextAligned(graphics, items[0], centerX,
                        barY, Graphics.HCENTER | Graphics.TOP);

                int gaugeY = barY + rowHeight;

                graphics.setColor(0xFFFFFF);
                graphics.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);

                graphics.setColor(0x7898);
                graphics.fillRect(gaugeX, gaugeY, fillWidth, gaugeHeight);

                graphics.setColor(0x4C5F);
                // A 2-pixel darker strip along the bottom of the fill, then a black outline around
                // the whole gauge.
                graphics.fillRect(gaugeX, gaugeY + gaugeHeight - 2, fillWidth, 2);

                graphics.setColor(0);
                graphics.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);

                GameResources.drawTextAligned(graphics, items[1], centerX,
                        gaugeY + 2, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 27: {
                drawTitle(graphics, titleY);
                GameResources.drawTextAligned(graphics, GameResources.getText(209), 2, listTop,
                        Graphics.LEFT | Graphics.TOP);
                GameResources.drawTextAligned(graphics, GameResources.getText(208),
                        getWidth() - 2, listTop,
                        Graphics.RIGHT | Graphics.TOP);
                int lineY = listTop + rowHeight;

                graphics.setColor(0xFFFFFF);
                graphics.drawLine(10, lineY, 10 + sliderWidth, lineY);
                graphics.drawLine(10, lineY - 1, 10, lineY + 1);
                graphics.drawLine(10 + sliderWidth, lineY - 1, 10 + sliderWidth, lineY + 1);
                // The 3-pixel marker moves sliderWidth / 10 per step from the centre; e.g.
                // sliderWidth 156 and step -3 give x = 10 + 78 - 45 - 1 = 42.
                graphics.fillRect(10 + sliderWidth / 2 + selectedIndex * (sliderWidth / 10) - 1, lineY - 3, 3, 6);
                break;
            }
        }
        drawFooter(graphics);
    }

    /**
     * Jumps straight to state 2 through setState; since state 0 is not the target, the list
     * appears without sliding in.
     */
    public final void showCareerMenu() {
        setState((byte) 2);
    }

    public final void showSingleRaceMenu() {
        setState((byte) 3);
    }

    /**
     * Only the latest key is kept; update reads it on its next pass.
     */
    public final void onKeyPressed(int keyCode) { this.keyCode = keyCode; }

    /**
     * Any release clears the held key, whichever key was released.
     */
    public final void onKeyReleased(int keyCode) { this.keyCode = -9999; }

    /**
     * Sets active to false first, so paint and update return at once afterwards, then drops every
     * reference this screen holds and asks for a collection.
     */
    public final void dispose() {
        active = false;
        midlet = null;
        canvas = null;
        backgroundImage = null;
        logoImage = null;
        charactersImage = null;
        cursorLeftImage = null;
        cursorRightImage = null;
        wrappedLines = null;
        items = null;
        graphics3D = null;
        world = null;
        modelGroup = null;
        itemIds = null;
        keySequenceCounters = null;
        headerText = null;
        pixelBuffer = null;
        statusText = null;
        Runtime.getRuntime().gc();
    }

    /**
     * One frame of menu logic; returns at once while inactive.
     */
    public final void update() {
        if (!active) return;
        animTicks++;
        int gameAction;
        if (keyCode != -9999) {
            // The canvas maps the raw key code to a game action; both are then passed to
            // matchesAction, which decides which numbered action a key stands for.
            gameAction = canvas.getGameAction(keyCode);
        } else {
            gameAction = -9999;
        }
        // Any change of held key, including a release, restarts the press counter and the idle
        // timer.
        if (lastKeyCode != keyCode) {
            repeatCount = 0;
            lastInputTime = System.currentTimeMillis();
        }
        lastKeyCode = keyCode;

        if (phase == 1) {
            // The counter is only incremented when the action matches, so a confirm press handled
            // here keeps the block below from also acting on the same press.
            if (midlet.matchesAction(12, keyCode, gameAction) && repeatCount++ == 0) {
                confirmSelection();
            } else if (midlet.matchesAction(13, keyCode, gameAction) && repeatCount++ == 0) {
                goBack();
            }

        }

        // The counter is incremented on every pass, so this block only runs on the first update
        // after the held key changes.
        if (phase == 1 && repeatCount++ == 0) {
            // Key sequences are only tracked on the main menu, and only for real keys, not for the
            // no-key value.
            if (state == 0 && keyCode != -9999) {
                checkCheatCode(keyCode, gameAction);
            }

            if (midlet.matchesAction(11, keyCode, gameAction)) {
                confirmSelection();
            }

            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 15:
                case 21:
                case 23: {
                    // List states: action 7 moves up and action 8 moves down through scrollUp and
                    // scrollDown, which either move the cursor or rotate the list.
                    if (midlet.matchesAction(7, keyCode, gameAction)) {
                        scrollUp();

                        // In state 3 a move restarts the status scroll and picks the text for the
                        // new row.
                        if (state == 3) {
                            animTicks = 0;
                            updateStatusText();
                        }
                    } else if (midlet.matchesAction(8, keyCode, gameAction)) {
                        scrollDown();
                        if (state == 3) {
                            animTicks = 0;
                            updateStatusText();
                        }
                    }
                }
                break;
                case 7:
                case 20: {
                    if (midlet.matchesAction(7, keyCode, gameAction)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (midlet.matchesAction(8, keyCode, gameAction) &&
                            visibleRows < wrappedLines.size() &&
                            ++selectedIndex >= wrappedLines.size() - visibleRows) {
                        selectedIndex = wrappedLines.size() - visibleRows;
                    }
                }
                break;
                case 8:
                case 9:
                case 17:
                case 18:
                case 19:
                case 24:
                case 28: {
                    if (midlet.matchesAction(7, keyCode, gameAction)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (midlet.matchesAction(8, keyCode, gameAction) &&
                            visibleRows < items.length &&
                            ++selectedIndex >= items.length - visibleRows) {
                        selectedIndex = items.length - visibleRows;
                    }
                }
                break;
                case 10:
                case 11:
                case 12: {
                    // Actions 9 and 10 step through slots, and each step rebuilds the text and
                    // sends the panel back to its first row.
                    if (state == 10 && midlet.progress.getSlotCount() > 1) {
                        if (midlet.matchesAction(9, keyCode, gameAction) && !midlet.progress.isFirst()) {
                            midlet.progress.movePrevious();
                            selectedIndex = 0;
                            buildItems(10);
                        } else if (midlet.matchesAction(10, keyCode, gameAction) && !midlet.progress.isLast()) {
                            midlet.progress.moveNext();
                            selectedIndex = 0;
                            buildItems(10);
                        }
                    }

                    // Panel text scrolls only when it has more lines than charsRows; e.g. 6 lines
                    // in 3 rows stop at first row 3.
                    if (items.length > charsRows) {
                        if (midlet.matchesAction(7, keyCode, gameAction)) {
                            if (--selectedIndex < 0) {
                                selectedIndex = 0;
                            }
                        } else if (midlet.matchesAction(8, keyCode, gameAction) &&
                                ++selectedIndex >= items.length - charsRows) {
                            selectedIndex = items.length - charsRows;
                        }
                    }
                    break;
                }
                case 13: {
                    if (midlet.matchesAction(7, keyCode, gameAction)) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (midlet.matchesAction(8, keyCode, gameAction)) {
                        final int min;

                        // The visible count is recomputed here with a three-line entry height, and
                        // the cursor is capped at items.length / 3 - min - 1.
                        if ((min = Math.min((getHeight() - bottomBarHeight - listTop) / (GameResources.getLineHeight() * 3),
                                items.length / 3)) < items.length / 3 &&
                                ++selectedIndex >= items.length / 3 - min - 1) {
                            selectedIndex = items.length / 3 - min - 1;
                        }
                    }

                    break;
                }
                case 14:
                case 22: {
                    // Stepping needs at least two models; both directions wrap with a modulo, and
                    // setup3D rebuilds the scene for the new model.
                    if (itemIds.length > 1 && midlet.matchesAction(9, keyCode, gameAction)) {
                        selectedIndex = (selectedIndex + 1) % itemIds.length;
                        setup3D();
                    } else if (itemIds.length > 1 && midlet.matchesAction(10, keyCode, gameAction)) {
                        // Adding itemIds.length before the modulo keeps the result non-negative;
                        // e.g. 0 with 4 models becomes 3.
                        selectedIndex = (selectedIndex + itemIds.length - 1) % itemIds.length;
                        setup3D();
                    }
                    break;
                }
                case 16: {
                    // Wraps through the entries both ways; e.g. 3 entries and index 2 step forward
                    // to 0.
                    if (midlet.matchesAction(9, keyCode, gameAction)) {
                        selectedIndex = (selectedIndex + 1) % items.length;
                    } else if (midlet.matchesAction(10, keyCode, gameAction)) {
                        selectedIndex = (selectedIndex + items.length - 1) % items.length;
                    }
                    break;
                }
                case 27: {
                    if (midlet.matchesAction(9, keyCode, gameAction)) {
                        // The slider step is clamped between -5 and 5.
                        if (--selectedIndex < -5) {
                            selectedIndex = -5;
                        }
                    } else if (midlet.matchesAction(10, keyCode, gameAction) && ++selectedIndex > 5) {
                        selectedIndex = 5;
                    }
                    break;
                }
            }
        }

        // The slide-in lasts ten updates, after which input is accepted.
        if (phase == 0 && animTicks >= 10) {
            phase = 1;
        } else if (phase == 2 && animTicks >= 10) {
            applyState();
        }

        long currentTimeMillis;

        // Idle on the main menu starts the demo replay
        if ((currentTimeMillis = System.currentTimeMillis()) - lastInputTime > 45000L &&
                state == 0 &&
                keyCode == -9999) {
            // The listener is removed before the replay starts, as in the branches that start a
            // race or open the garage.
            canvas.setCommandListener(null);
            midlet.startReplay();
        }

        if (state == 14 || state == 22) {
            // The shown model turns 10 degrees about the negative Y axis on every update.
            modelGroup.postRotate(10.0F, 0.0F, -1.0F, 0.0F);
        } else if (state == 3 &&
                getWidth() - animTicks * 3 + GameResources.getTextWidth(statusText) < 0) {
            animTicks = 0;
        }

        // serviceRepaints makes the requested paint run before update returns, so each update
        // shows at most one frame.
        requestRepaint();
        flushRepaints();
    }

    /**
     * Stores the race result for buildItems(12), which passes raceWon to getStageLabel, and for
     * confirmSelection, which chooses state 28 or 2 from careerCompleted.
     */
    public final void showCareerResult(boolean raceWon, boolean careerCompleted) {
        this.raceWon = raceWon;
        this.careerCompleted = careerCompleted;
        slideIn = false;
        setState((byte) 12);
    }

    /**
     * Restarts the idle timer so the replay delay counts from now, and registers this screen for
     * command events.
     */
    public final void start() {
        lastInputTime = System.currentTimeMillis();
        active = true;
        canvas.setCommandListener(this);
        midlet.resumeFromPause();
    }

    public final void stop() {
        active = false;
    }

    public final void requestRepaint() {
        canvas.repaint();
    }

    public final void flushRepaints() {
        canvas.serviceRepaints();
    }

    public final int getWidth() {
        return canvas.width;
    }

    public final int getHeight() {
        return canvas.height;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Clearing the counter lets the next update act on the key still held.
     */
    public final void commandAction(Command command, Displayable displayable) {
        repeatCount = 0;
    }

    /**
     * Picks the title text for the state; states without a case, such as 12, get no header bar at
     * all.
     */
    private void drawTitle(Graphics graphics, int y) {
        headerText = null;
        switch (state) {
            case 0:
                headerText = GameResources.getText(123);
                break;
            case 1:
                headerText = GameResources.getText(160);
                break;
            case 2:
                headerText = GameResources.getText(65);
                break;
            case 3:
                headerText = GameResources.getText(1);
                break;
            case 5:
                headerText = GameResources.getText(4);
                break;
            case 6:
                headerText = GameResources.getText(5);
                break;
            case 7:
                headerText = GameResources.getText(6);
                break;
            case 8:
                headerText = GameResources.getText(7);
                break;
            case 9:
                headerText = GameResources.getText(16);
                break;
            case 10:
            case 11:
                headerText = GameResources.getText(65);
                break;
            case 13:
                headerText = GameResources.getText(66);
                break;
            case 14:
            case 22:
                headerText = GameResources.getText(68);
                break;
            case 15:
                headerText = GameResources.getText(72);
                break;
            case 16:
                headerText = GameResources.getText(73);
                break;
            case 17:
                headerText = GameResources.getText(85);
                break;
            case 18:
                headerText = GameResources.getText(124);
                break;
            case 19:
                headerText = GameResources.getText(88);
                break;
            case 20:
                headerText = GameResources.getText(89);
                break;
            case 21:
                headerText = GameResources.getText(110);
                break;
            case 23:
                headerText = GameResources.getText(168);
                break;
            case 24:
                headerText = GameResources.getText(166);
                break;
            case 26:
                headerText = GameResources.getText(161);
                break;
            case 27:
                headerText = tallScreen ? GameResources.getText(207) : GameResources.getText(215);
                break;
            case 28:
                headerText = GameResources.getText(210);
                break;
        }
        if (headerText != null) {
            GameResources.drawHeaderBar(graphics, y, barHeight, getWidth());
            GameResources.drawTextAligned(graphics, headerText, getWidth() / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a 7-by-7 outline and, when checked, an X across it.
     */
    private void drawCheckBox(Graphics graphics, int x, int y, boolean checked, boolean focused) {
        graphics.setColor(0xFFFF00);
        graphics.drawRect(x, y, 6, 6);

        if (checked) {
            graphics.drawLine(x, y, x + 6, y + 6);
            graphics.drawLine(x, y + 6, x + 6, y);
        }
    }

    /**
     * Draws the visible rows of a circular list centred on the screen, with the cursor behind the
     * selected row.
     */
    private void drawList(Graphics graphics) {
        int centerX = getWidth() / 2;
        int index;

        // The highlighted entry decides the slide step, so a wider label slides in faster.
        if ((index = scrollOffset + selectedIndex) >= items.length) {
            index -= items.length;
        }

        int step;

        if (state == 5 &&
                (items[index].equals(GameResources.getText(14)) ||
                        items[index].equals(GameResources.getText(158)) ||
                        items[index].equals(GameResources.getText(15)))) {
            // step is a tenth of the screen width, or of the cursor-and-text width when that is
            // wider, so the list crosses its distance in ten ticks; toggle rows add 20 for their
            // box.
            step = Math.max(getWidth(),
                    cursorLeftImage.getWidth() + cursorRightImage.getWidth() + GameResources.getTextWidth(items[index]) + 20) / 10;
        } else {
            step = Math.max(getWidth(),
                    cursorLeftImage.getWidth() + cursorRightImage.getWidth() + GameResources.getTextWidth(items[index])) / 10;
        }

        for (int i = 0; i < visibleItemCount; i++) {
            int row;

            if ((row = scrollOffset + i) >= items.length) {
                row -= items.length;
            }

            if (phase == 0) {
                // During slide-in x starts at max and moves left by step per tick; e.g. width 176,
                // centre 88 and step 17 go from 264 to 94 after ten ticks, when phase 1 draws rows
                // at the centre.
                int max = Math.max(getWidth() + centerX,
                        centerX + cursorLeftImage.getWidth() + cursorRightImage.getWidth() + GameResources.getTextWidth(items[index]));

                if (i == selectedIndex) {
                    drawCursor(graphics, GameResources.getTextWidth(items[row]), max - step * animTicks, listTop + rowPitch * i);
                }
                GameResources.drawTextAligned(graphics, items[row], max - step * animTicks, listTop + 3 + rowPitch * i, Graphics.HCENTER | Graphics.TOP);
            } else if (phase == 2) {
                if (i == selectedIndex) {
                    drawCursor(graphics, GameResources.getTextWidth(items[row]), centerX + step * animTicks, listTop + rowPitch * i);
                }
                GameResources.drawTextAligned(graphics, items[row], centerX + step * animTicks, listTop + 3 + rowPitch * i, Graphics.HCENTER | Graphics.TOP);
            } else {
                if (i == selectedIndex) {
                    drawCursor(graphics, GameResources.getTextWidth(items[row]), centerX, listTop + rowPitch * i);
                }

                GameResources.drawTextAligned(graphics, items[row], centerX, listTop + 3 + rowPitch * i, Graphics.HCENTER | Graphics.TOP);

                // The scrollbar shows the position of the highlighted entry among all items when
                // the list is longer than the screen.
                if (items.length > maxVisibleRows) {
                    drawScrollbar(graphics, items.length, (selectedIndex + scrollOffset) % items.length);
                }
            }
        }
    }

    /**
     * Draws a one-pixel track on the right edge and a thumb at position times the track share of
     * each step.
     */
    private void drawScrollbar(Graphics graphics, int count, int position) {
        int trackHeight;
        // The track runs from 5 pixels below listTop to 5 above the footer; e.g. a 116-pixel track
        // over 4 positions gives 29 pixels each, so position 2 puts the thumb at y + 58.
        float f = (trackHeight = getHeight() - bottomBarHeight - listTop - 10) / (float) count;
        int x = getWidth() - 4;
        int y = listTop + 5;

        graphics.setColor(0xFFFF00);
        graphics.drawLine(x + 1, y, x + 1, y + trackHeight - 1);
        // The thumb is at least one pixel tall even when many positions share the track.
        graphics.fillRect(x, (int) (y + f * position), 3, (int) Math.max(f, 1.0F));
    }

    /**
     * Draws the cursor bar centred on centerX and wide enough for the text, with the left and
     * right cap images placed outside its ends.
     */
    private void drawCursor(Graphics graphics, int width, int centerX, int y) {
        int index;

        if ((index = scrollOffset + selectedIndex) >= items.length) {
            index -= items.length;
        }

        // Toggle entries leave room for their check box
        if (state == 5 &&
                (items[index].equals(GameResources.getText(14)) ||
                        items[index].equals(GameResources.getText(158)) ||
                        items[index].equals(GameResources.getText(15)))) {
            width += 20;
        }

        // The left cap is anchored by its right edge and the right cap by its left edge, so both
        // lie just outside the filled band.
        int half = width / 2;
        graphics.drawImage(cursorLeftImage, centerX - half, y, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(cursorRightImage, centerX + half, y, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0x7898);
        graphics.fillRect(centerX - half, y + 1, width, cursorLeftImage.getHeight() - 2);
        graphics.setColor(0xA0C0);
        graphics.drawLine(centerX - half, y + 1, centerX + half, y + 1);
        graphics.setColor(0x4C5F);
        graphics.drawLine(centerX - half, y + cursorLeftImage.getHeight() - 2, centerX + half, y + cursorLeftImage.getHeight() - 2);
    }

    /**
     * Long lists keep the cursor at the top and rotate the list backwards, wrapping scrollOffset
     * to the last item; short lists wrap the cursor to the last visible row.
     */
    private void scrollUp() {
        if (items.length > maxVisibleRows) {
            if (--selectedIndex < 0) {
                selectedIndex = 0;
                if (--scrollOffset < 0) {
                    scrollOffset = items.length - 1;
                }
            }
        } else if (--selectedIndex < 0) {
            selectedIndex = visibleItemCount - 1;
        }
    }

    /**
     * Long lists keep the cursor on the last visible row and rotate forward, wrapping scrollOffset
     * to 0; short lists wrap the cursor back to the first row.
     */
    private void scrollDown() {
        if (items.length > maxVisibleRows) {
            if (++selectedIndex >= visibleItemCount) {
                selectedIndex = visibleItemCount - 1;
                if (++scrollOffset >= items.length) {
                    scrollOffset = 0;
                }
            }
        } else if (++selectedIndex >= visibleItemCount) {
            selectedIndex = 0;
        }
    }

    /**
     * Acts on the highlighted entry of the current state, usually by moving to another state or
     * handing control to the midlet.
     */
    private void confirmSelection() {
        int index;

        // The same wrap as drawList, so the index matches the row drawn under the cursor.
        if ((index = scrollOffset + selectedIndex) >= items.length) {
            index -= items.length;
        }

        // Menu entries are matched by their localized text, not by position, so optional entries
        // added by buildItems do not change what each entry does.
        switch (state) {
            case 0:
                if (items[index].equals(GameResources.getText(38))) {
                    canvas.setCommandListener(null);
                    midlet.stopMusic();
                    midlet.startDefaultRace();
                    break;
                }

                if (items[index].equals(GameResources.getText(160))) {
                    setState((byte) 1);
                    break;
                }

                if (items[index].equals(GameResources.getText(4))) {
                    setState((byte) 5);
                    break;
                }

                if (items[index].equals(GameResources.getText(6))) {
                    setState((byte) 7);
                    break;
                }

                if (items[index].equals(GameResources.getText(5))) {
                    setState((byte) 6);
                    break;
                }

                if (items[index].equals(GameResources.getText(7))) {
                    setState((byte) 8);
                }

                break;
            case 1:
                if (items[index].equals(GameResources.getText(65))) {
                    setState((byte) 2);
                    break;
                }

                if (items[index].equals(GameResources.getText(1))) {
                    setState((byte) 3);
                    break;
                }

                if (items[index].equals(GameResources.getText(66))) {
                    setState((byte) 13);
                }
                break;
            case 2:
                if (items[index].equals(GameResources.getText(38))) {
                    setState((byte) 10);
                    break;
                }

                if (items[index].equals(GameResources.getText(16))) {
                    // With a pending save, state 9 is shown first; otherwise state 10 opens at
                    // once.
                    if (midlet.hasPendingSave()) {
                        setState((byte) 9);
                        break;
                    }
                    setState((byte) 10);
                    break;
                }

                if (items[index].equals(GameResources.getText(2))) {
                    setState((byte) 22);
                    break;
                }

                if (items[index].equals(GameResources.getText(161))) {
                    setState((byte) 26);
                    break;
                }
                break;
            case 3:
                if (items[index].equals(GameResources.getText(165))) {
                    selectedTier = 0;
                    setState((byte) 23);
                    break;
                }

                if (items[index].equals(GameResources.getText(164))) {
                    // A tier that is not available sends the player to state 24 instead of state
                    // 23.
                    if (midlet.progress.isFiveAvailable()) {
                        selectedTier = 1;
                        setState((byte) 23);
                        break;
                    }

                    setState((byte) 24);
                    break;
                }

                if (items[index].equals(GameResources.getText(163))) {
                    if (midlet.progress.isSevenAvailable()) {
                        selectedTier = 2;
                        setState((byte) 23);
                        break;
                    }

                    setState((byte) 24);
                }
                break;
            case 5: {
                if (items[index].equals(GameResources.getText(14))) {
                    midlet.setSoundOn(!midlet.soundOn);
                    break;
                }

                if (items[index].equals(GameResources.getText(158))) {
                    midlet.setMusicOn(!midlet.musicOn);
                    break;
                }

                if (items[index].equals(GameResources.getText(15))) {
                    midlet.setVibrateOn(!midlet.vibrateOn);
                    break;
                }

                if (items[index].equals(GameResources.getText(110))) {
                    setState((byte) 21);
                    break;
                }

                if (items[index].equals(GameResources.getText(207)) || items[index].equals(GameResources.getText(215))) {
                    setState((byte) 27);
                    break;
                }
                break;
            }
            case 6:
                if (items[index].equals(GameResources.getText(88))) {
                    setState((byte) 19);
                    break;
                }

                if (items[index].equals(GameResources.getText(89))) {
                    setState((byte) 20);
                }
                break;
            case 8:
                active = false;
                midlet.quit();
                break;
            case 9: {
                // The count is read before the reset so updateVisibleParts receives both the new
                // and the old count.
                int count = midlet.account.count;
                midlet.account.reset();
                midlet.progress.reset();
                midlet.clearSlotThree();
                GameResources.updateVisibleParts(GameResources.models[2], midlet.account.count, count, false);
                setState((byte) 10);
                break;
            }
            case 10:
                setState((byte) 11);
                break;
            case 11:
                midlet.stopMusic();
                canvas.setCommandListener(null);
                midlet.resumeSavedRace();
                break;
            case 12:
                if (careerCompleted) {
                    setState((byte) 28);
                } else {
                    setState((byte) 2);
                }
                break;
            case 13:
                setState((byte) 17);
                break;
            case 14:
                // The chosen id is stored before itemIds is set to null, since state 15 does not
                // use the array.
                selectedItemId = itemIds[selectedIndex];
                itemIds = null;
                setState((byte) 15);
                break;
            case 15: {
                // The list index becomes the stage offset; with selectedTier and selectedSide it
                // gives the stage id through computeIndex.
                stageOffset = index;

                byte stageId = midlet.progress.computeIndex(selectedTier, stageOffset, selectedSide);

                // Stages whose base tier is above 0 go through the state 16 choice; the others
                // start at once with opponent 0.
                if (midlet.progress.getBaseTier(stageId) > 0) {
                    setState((byte) 16);
                } else {
                    midlet.stopMusic();
                    canvas.setCommandListener(null);
                    midlet.startRace(stageId, (byte) 0, (byte) selectedItemId);
                }
                break;
            }
            case 16:
                opponentIndex = selectedIndex;
                midlet.stopMusic();
                canvas.setCommandListener(null);
                // The stage id is computed again from the stored tier, offset and side, since only
                // the offset was kept.
                midlet.startRace(midlet.progress.computeIndex(selectedTier, stageOffset, selectedSide), (byte) opponentIndex, (byte) selectedItemId);
                break;
            case 17:
                midlet.resetScores();
                setState((byte) 13);
                break;
            case 18:
                setState((byte) 0);
                break;
            case 21:
                languageChosen = true;
                // The list index is kept in selectedIndex, and applyState reads it as the chosen
                // language when it returns to state 5.
                selectedIndex = index;
                setState((byte) 5);
                break;
            case 22:
                midlet.selectedCar = itemIds[selectedIndex];
                setState((byte) 4);
                break;
            case 23:
                selectedSide = (byte) index;
                setState((byte) 14);
                break;
            case 27:
                // The slider step becomes the volume at two per step; e.g. step -3 gives -6.0, and
                // entering state 27 divides by two to restore it.
                midlet.soundVolume = 2.0F * selectedIndex;
                setState((byte) 5);
                break;
            case 28:
                setState((byte) 26);
                break;
        }
    }

    /**
     * Moves to the parent screen; states whose case breaks out of the switch end in state 0, and
     * states without a case do nothing.
     */
    private void goBack() {
        switch (state) {
            case 0:
                setState((byte) 8);
                return;
            case 1:
            case 5:
            case 6:
            case 8:
                break;
            case 2:
            case 3:
                setState((byte) 1);
                return;
            case 7:
                // The wrapped page is dropped before returning so its lines can be collected.
                wrappedLines = null;
                Runtime.getRuntime().gc();
                break;
            case 9:
            case 10:
            case 22:
            case 26:
                setState((byte) 2);
                return;
            case 11:
                setState((byte) 10);
                return;
            case 13:
                setState((byte) 1);
                return;
            case 14:
                setState((byte) 23);
                return;
            case 15:
                setState((byte) 14);
                return;
            case 16:
                setState((byte) 15);
                return;
            case 17:
                setState((byte) 13);
                return;
            case 20:
                wrappedLines = null;
                // No return here: state 20 goes on into the state 19 branch and also returns to
                // state 6.
                Runtime.getRuntime().gc();
            case 19:
                setState((byte) 6);
                return;
            case 21:
                // Clearing the flag makes applyState skip the language change when going back to
                // state 5.
                languageChosen = false;
                setState((byte) 5);
                return;
            case 23:
            case 24:
                setState((byte) 3);
                return;
            case 27:
                setState((byte) 5);
                return;
            default:
                return;
        }
        setState((byte) 0);
    }

    /**
     * Builds items for a target state; applyState calls it with nextState before state changes,
     * and update calls it with 10 after a slot move.
     */
    private void buildItems(int index) {
        switch (index) {
            case 0: {
                // Five entries are always present; the optional ones raise the count before the
                // array is allocated.
                int count = 5;

                if (midlet.hasSlotFour()) {
                    count++;
                }

                if (midlet.networkSupported) {
                    count++;
                }

                items = new String[count];
                int pos = 0;

                if (midlet.hasSlotFour()) {
                    items[pos++] = GameResources.getText(38);
                }

                items[pos++] = GameResources.getText(160);

                if (midlet.networkSupported) {
                    items[pos++] = GameResources.getText(67);
                }

                items[pos++] = GameResources.getText(4);
                items[pos++] = GameResources.getText(5);
                items[pos++] = GameResources.getText(6);
                // The last entry is written without advancing pos, since pos already points at the
                // final slot.
                items[pos] = GameResources.getText(7);
                break;
            }
            case 1: {
                items = new String[]{
                    GameResources.getText(1),
                    GameResources.getText(65),
                    GameResources.getText(66),
                };
                break;
            }
            case 2:
                if (midlet.hasPendingSave()) {
                    items = new String[]{
                        GameResources.getText(38),
                        GameResources.getText(16),
                        GameResources.getText(2),
                        GameResources.getText(161),
                    };
                } else {
                    items = new String[]{
                        GameResources.getText(16),
                        GameResources.getText(2),
                        GameResources.getText(161),
                    };
                }
                break;
            case 3:
                items = new String[]{
                    GameResources.getText(165),
                    GameResources.getText(164),
                    GameResources.getText(163),
                };
                break;
            case 5: {
                // Counting starts at 1 for the volume entry added last; sound support adds two
                // entries and the other checks one each.
                int count = 1;

                if (midlet.soundSupported) {
                    count++;
                    count++;
                }

                if (midlet.vibrationSupported) {
                    count++;
                }

                if (midlet.languageCode == null) {
                    count++;
                }
                items = new String[count];
                int pos = 0;

                if (midlet.soundSupported) {
                    items[pos++] = GameResources.getText(14);
                    items[pos++] = GameResources.getText(158);
                }

                if (midlet.vibrationSupported) {
                    items[pos++] = GameResources.getText(15);
                }

                if (midlet.languageCode == null) {
                    items[pos++] = GameResources.getText(110);
                }

                // The volume entry text depends on screen height, and confirmSelection accepts
                // either text.
                items[pos] = tallScreen ? GameResources.getText(207) : GameResources.getText(215);
                break;
            }
            case 6:
                items = new String[]{
                    GameResources.getText(88),
                    GameResources.getText(89),
                };
                break;
            case 8:
                // Long texts are wrapped to the screen width less 2 pixels and shown as centred
                // lines.
                items = GameResources.wrapTextWidth(GameResources.getText(13), getWidth() - 2);
                break;
            case 9:
                items = GameResources.wrapTextWidth(GameResources.getText(216), getWidth() - 2);
                break;
            case 10:
                items = GameResources.wrapTextWidth(midlet.progress.buildDetailText(), pixelBufferWidth - 4);
                // charsRows is reset and then lowered by one when the text overflows; e.g. 60
                // pixels at 14 per row give 4 rows, and 6 lines show 3.
                charsRows = charsHeight / rowHeight;
                if (items.length > charsRows) charsRows--;
                break;
            case 11:
                items = GameResources.wrapTextWidth(midlet.progress.getStageTitle(), pixelBufferWidth - 4);
                charsRows = charsHeight / rowHeight;
                if (items.length > charsRows) charsRows--;
                break;
            case 12:
                items = GameResources.wrapTextWidth(midlet.progress.getStageLabel(raceWon), pixelBufferWidth - 4);
                charsRows = charsHeight / rowHeight;
                if (items.length > charsRows) charsRows--;
                break;
            case 13: {
                // Twelve strings form four entries of name, best name and time; paint and update
                // divide by 3 to count entries.
                items = new String[12];
                final int[] bestTimes = midlet.bestTimes;
                final String[] bestNames = midlet.bestNames;

                for (int i = 0; i < items.length; i++) {
                    if (i % 3 == 0) {
                        items[i] = midlet.progress.getStageName(i / 3);
                    } else if (i % 3 == 1) {
                        items[i] = bestNames[i / 3];
                    } else if (bestTimes[i / 3] == 0) {
                        items[i] = "--:--:--";
                    } else {
                        items[i] = GameResources.formatTime(bestTimes[i / 3]);
                    }
                }
                break;
            }
            case 14:
            case 22:
                // itemIds must already be set; applyState fills it for states 14 and 22 before
                // calling this.
                items = new String[itemIds.length];

                for (int i = 0; i < items.length; i++) {
                    items[i] = GameResources.getTeamName(itemIds[i]);
                }
                break;
            case 15: {
                // getReward gives the number of stages for the chosen tier and side, and each
                // entry describes the stage at that offset.
                items = new String[midlet.progress.getReward(selectedTier, selectedSide)];

                for (int i = 0; i < items.length; i++) {
                    items[i] = midlet.progress.describeSlot(midlet.progress.computeIndex(selectedTier, i, selectedSide));
                }
                break;
            }
            case 16:
                items = new String[midlet.progress.getExtraBonus()];

                for (int i = 0; i < items.length; i++) {
                    items[i] = GameResources.getDriverName(i);
                }
                break;
            case 17:
                items = GameResources.wrapTextWidth(GameResources.getText(18), getWidth() - 2);
                break;
            case 18:
                // toggledOption names the mode and its current on or off state after the toggle.
                formArgs[0] = GameResources.getModeName(toggledOption);
                formArgs[1] = midlet.getOption(toggledOption) ? GameResources.getText(102) : GameResources.getText(103);
                items = GameResources.wrapTextWidth(GameResources.formatText("{0} {1}", formArgs), getWidth() - 2);
                break;
            case 19: {
                String[] helpLines = midlet.helpLines;

                // The help lines are copied with one extra text appended at the end.
                items = new String[helpLines.length + 1];

                for (int i = 0; i < helpLines.length; i++) {
                    items[i] = helpLines[i];
                }

                items[items.length - 1] = GameResources.getText(228);
                break;
            }
            case 21: {
                // Five entries are taken from the first column of MenuScreen.texts.
                items = new String[5];

                for (int i = 0; i < items.length; i++) {
                    items[i] = MenuScreen.texts[i][0];
                }
                break;
            }
            case 23: {
                // The second entry is only offered when getSecondCap is above 0.
                int count = 1;

                if (midlet.progress.getSecondCap() > 0) {
                    count++;
                }

                items = new String[count];
                items[0] = GameResources.getText(169);

                if (midlet.progress.getSecondCap() > 0) {
                    items[1] = GameResources.getText(170);
                }

                break;
            }
            case 24:
                items = GameResources.wrapTextWidth(GameResources.getText(167), getWidth() - 2);
                break;
            case 26: {
                items = new String[2];
                items[0] = GameResources.getText(198);
                // The percentage and a suffix text are joined into the gauge caption.
                formArgs[0] = Integer.toString(midlet.progress.getProgressPercent());
                formArgs[1] = GameResources.getText(172);
                items[1] = GameResources.formatText("{0}{1}", formArgs);
                break;
            }
            case 28:
                items = GameResources.wrapTextWidth(GameResources.getText(211), getWidth() - 2);
                break;
        }
        // States without a case here, such as 4, 7, 20 and 27, keep the previous items array.
        visibleItemCount = Math.min(maxVisibleRows, items.length);
    }

    /**
     * Every state change comes through here, so the new state always starts from animTicks 0.
     */
    private void setState(byte newState) {
        animTicks = 0;
        nextState = newState;
        applyState();
    }

    /**
     * Performs a state change: resets scrolling, sets the cursor for the target, builds items,
     * then switches state and runs any action tied to the new state.
     */
    private void applyState() {
        scrollOffset = 0;
        animTicks = 0;
        // The old cursor is saved before the reset; when returning from the language list it holds
        // the chosen language.
        int previous = selectedIndex;
        // Coming back from the language list with a choice keeps the cursor index so it can be
        // applied as the chosen language below.
        if (nextState != 5 || state != 21 || !languageChosen) {
            selectedIndex = 0;
        }

        // The carousel opens on the model whose id is 2 when it is unlocked, and on index 0
        // otherwise; setup3D needs itemIds and selectedIndex set first.
        if (nextState == 14) {
            itemIds = midlet.progress.getUnlockedIndices();
            for (int i = 0; i < itemIds.length; i++) {
                if (itemIds[i] == 2)
                    selectedIndex = i;
            }
            setup3D();
        } else if (nextState == 21) {
            // The language list opens with the current language highlighted.
            selectedIndex = midlet.languageIndex;
        } else if (nextState == 22) {
            itemIds = midlet.progress.getUnlockedIndices();

            for (int i = 0; i < itemIds.length; i++) {
                // The car carousel opens on the car currently selected in the midlet.
                if (itemIds[i] == midlet.selectedCar) {
                    selectedIndex = i;
                }
            }
            setup3D();
        } else if (nextState == 5 && state == 21 && languageChosen) {
            midlet.languageIndex = previous;
            GameResources.loadLanguage(previous);
            midlet.refreshHelpLines();
            selectedIndex = 0;
        } else if (state == 0 && nextState != 0) {
            slideIn = false;
        } else if (nextState == 27) {
            // Turns the stored volume back into a slider step; e.g. 4.0 becomes step 2.
            selectedIndex = (int) (midlet.soundVolume / 2.0F);
        }

        // The items are built before state changes, so buildItems switches on the target and reads
        // selectedTier/selectedSide already set by the caller.
        buildItems(nextState);
        state = nextState;
        switch (state) {
            case 3:
                updateStatusText();
                break;
            // State 4 paints once more and then hands the screen to the garage.
            case 4:
                requestRepaint();
                flushRepaints();
                canvas.setCommandListener(null);
                midlet.showGarage();
                break;
            case 7:
                // building is set and a repaint forced before wrapping, so the screen shows just
                // the title while the text is prepared.
                building = true;
                requestRepaint();
                flushRepaints();
                buildAboutLines();
                building = false;
                break;
            case 20:
                building = true;
                requestRepaint();
                flushRepaints();
                wrapText(getWidth() - 12, 231);
                building = false;
                break;
        }

        // Only the first entry into the main menu slides in; every other state accepts input at
        // once.
        if (state == 0 && slideIn) {
            phase = 0;
            return;
        }
        phase = 1;
    }

    /**
     * Builds the page from wrapped text 232, then puts a blank line, the version string and
     * wrapped text 12 in front of it.
     */
    private void buildAboutLines() {
        wrapText(getWidth() - 12, 232);
        wrappedLines.insertElementAt("", 0);
        wrappedLines.insertElementAt(midlet.getVersionString(), 0);

        String[] ss;

        // Lines are inserted at index 0 from last to first, so they end up in their original
        // order; e.g. A and B give A, B, version, blank line, body.
        for (int i = (ss = GameResources.wrapTextWidth(GameResources.getText(12), getWidth() - 12)).length - 1; i >= 0; i--) {
            wrappedLines.insertElementAt(ss[i], 0);
        }
    }

    /**
     * Breaks a localized text into lines narrower than maxWidth, splitting at spaces and at a
     * literal backslash-n pair, and stores them in wrappedLines.
     */
    private void wrapText(int maxWidth, int textKey) {
        int i = 0;
        String text = GameResources.getText(textKey);
        wrappedLines = new Vector<>();
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int pos = 0;
        int wordStart = 0;
        boolean newline = false;

        // Each pass reads one word up to a space or a break marker and then decides whether it
        // joins the current line.
        while (pos < text.length()) {
            while (pos < text.length() && text.charAt(pos) != ' ') {
                // A literal "\n" in the text forces a line break
                if (text.charAt(pos) == '\\' && pos + 1 < text.length() && text.charAt(pos + 1) == 'n') {
                    newline = true;
                    pos += 2;
                    wordStart = pos;
                    break;
                }
                word.append(text.charAt(pos++));
            }
            if (newline) {
                // The word before a break joins the line if it fits; otherwise the line is saved
                // and the word starts a new one, and the break then ends that line.
                if (GameResources.getTextWidth(new StringBuffer().append(line.toString()).append(" ").append(word.toString()).toString()) < maxWidth) {
                    line.append(new StringBuffer().append(line.length() == 0 ? "" : " ").append(word.toString()).toString());
                } else {
                    wrappedLines.addElement(line.toString());
                    line = new StringBuffer(word.toString());
                }
                wrappedLines.addElement(line.toString());
                // pos goes to wordStart, which was set just past the break marker, so reading
                // resumes with the next word.
                pos = wordStart;
                word = new StringBuffer();
                line = new StringBuffer();
                newline = false;
            } else if (GameResources.getTextWidth(new StringBuffer().append(line.toString()).append(" ").append(word.toString()).toString()) < maxWidth) {
                line.append(new StringBuffer().append(line.length() == 0 ? "" : " ").append(word.toString()).toString());
                // When the last character is reached the line is saved here and reading ends.
                // Otherwise pos steps past the space and the next word starts.
                if (pos == text.length() - 1) {
                    wrappedLines.addElement(line.toString());
                    line = new StringBuffer();
                    pos++;
                } else {
                    wordStart = ++pos;
                    word = new StringBuffer();
                }
            } else {
                wrappedLines.addElement(line.toString());
                // Rewinding to wordStart makes the word that did not fit get read again onto a
                // fresh line.
                pos = wordStart;
                word = new StringBuffer();
                line = new StringBuffer();
            }
        }
        // Any text left over at the end becomes the last line.
        if (line.length() != 0)
            wrappedLines.addElement(line.toString());
        Runtime.getRuntime().gc();
    }

    /**
     * Builds a fresh world for the selected model: a background, an ambient white light, a copy of
     * the model group and a camera above and behind it.
     */
    private void setup3D() {
        graphics3D = Graphics3D.getInstance();
        world = new World();
        Background background;
        (background = new Background()).setColor(0x7F7F7F);
        Light light;
        (light = new Light()).setMode(Light.AMBIENT);
        light.setColor(0xFFFFFF);
        Camera camera = new Camera();
        // The aspect ratio comes from the scene rectangle paint clips to, so the model is not
        // stretched.
        camera.setPerspective(50.0F, sceneWidth / (sceneHeight * 1.0F), CameraController.nearClip, CameraController.farClip);
        camera.setTranslation(0.0F, 2.0F, 5.5F);
        // The camera is raised 2 units and tilted about the negative X axis so it looks down at
        // the model.
        camera.postRotate(19.98F, -1.0F, 0.0F, 0.0F);
        // A duplicate is added, so the rotation applied in update does not change the shared
        // model.
        modelGroup = (Group) GameResources.models[itemIds[selectedIndex]].duplicate();
        world.setBackground(background);
        world.addChild(light);
        world.addChild(modelGroup);
        world.addChild(camera);
        world.setActiveCamera(camera);
        Runtime.getRuntime().gc();
    }

    // Advances each key sequence; a completed one toggles its option
    private void checkCheatCode(int keyCode, int gameAction) {
        for (int i = 0; i < keySequenceCounters.length; i++) {
            // A key matching the next expected action moves that sequence forward; any other key
            // sends it back to the start.
            if (midlet.matchesAction(GameMidlet.secretSequences[i][keySequenceCounters[i]], keyCode, gameAction)) {
                // On completion the option is toggled, state 18 reports it, and every counter
                // resets so no other sequence completes from the same keys.
                if (++keySequenceCounters[i] >= GameMidlet.secretSequences[i].length) {
                    toggledOption = i;
                    midlet.toggleOption(i);
                    setState((byte) 18);

                    for (int j = 0; j < keySequenceCounters.length; j++) {
                        keySequenceCounters[j] = 0;
                    }

                    return;
                }
            } else {
                keySequenceCounters[i] = 0;
            }
        }
    }

    /**
     * Draws a white footer strip with a black line above it, and then the soft key labels for the
     * state.
     */
    private void drawFooter(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);
        graphics.setColor(0);
        graphics.drawLine(0, getHeight() - bottomBarHeight - 1, getWidth(), getHeight() - bottomBarHeight - 1);
        switch (state) {
            case 0:
                drawSoftKeys(graphics, 10, 7);
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 21:
            case 22:
            case 23:
            case 27:
                drawSoftKeys(graphics, 10, 11);
                break;
            case 7:
            case 19:
            case 20:
            case 24:
            case 26:
                drawSoftKeys(graphics, -1, 11);
                break;
            case 8:
            case 9:
            case 17:
                drawSoftKeys(graphics, 8, 9);
                break;
            case 12:
            case 18:
            case 28:
                drawSoftKeys(graphics, 22, -1);
                break;
            case 13:
                drawSoftKeys(graphics, 171, 11);
                break;
        }
    }

    /**
     * A text id of -1 leaves that side of the footer empty.
     */
    private void drawSoftKeys(Graphics graphics, int leftId, int rightId) {
        graphics.setFont(GameResources.getFont());
        if (leftId != -1)
            graphics.drawString(GameResources.getText(leftId), 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        if (rightId != -1)
            graphics.drawString(GameResources.getText(rightId), getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Picks the text for rows 0 to 2 of state 3; any other index keeps the previous text.
     */
    private void updateStatusText() {
        switch (selectedIndex) {
            case 0:
                statusText = GameResources.getText(212);
                break;
            case 1:
                statusText = GameResources.getText(213);
                break;
            case 2:
                statusText = GameResources.getText(214);
                break;
        }
    }
}
