import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class LetterWheelForm implements GameView, CommandListener {

    private GameScreen screen;   // the canvas/screen the display renders to
    private GameMidlet game;   // callback sink
    private boolean active;     // true while this view is active and processing frames
    private String[] wrappedLines; // prompt text pre-wrapped into fixed-width lines
    private char[] letters;             // the five letters the player has entered so far
    private final int lineHeight        = GameResources.getLineHeight() + 1; // px height of one prompt line incl. gap
    private final int letterBoxWidth    = GameResources.getMaxGlyphWidth() + 3; // px width of one input letter cell
    private final int wheelCellWidth    = GameResources.getMaxGlyphWidth() + 4; // px width of one wheel slot
    private final int highlightHeight   = lineHeight + 2; // px height of the selection box behind the wheel
    private int heldKey;              // raw key code currently held down
    private int previousHeldKey;      // heldKey on the previous frame, for edge detection
    private int frameTick;                // frame counter driving the cursor blink
    private int inputOriginY;         // y of the 5-letter input row
    private int inputOriginX;         // x of the first input letter cell
    private int letterCursor;        // index of the next input slot to fill
    private int wheelOriginX;         // x of the left edge of the scrolling letter wheel
    private int wheelOriginY;         // y of the wheel row
    private int wheelFirst;          // glyph index shown in the leftmost wheel cell
    private int wheelSelected;            // glyph index of the letter centred under the highlight box; derived from wheelFirst
    private int wheelVisible;           // how many glyph cells fit across the wheel; always odd so there is a centre cell
    private boolean letterSlotEmpty;    // true while the input row is blank; gates confirming and the confirm label
    private int footerHeight;          // pixel height of the softkey footer band
    private int repeatCount;               // consecutive frames the current key has been continuously held; used to rate-limit auto-repeat

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public LetterWheelForm(GameMidlet game, GameScreen canvas, String promptText) {
        this.game = game;
        this.screen = canvas;
        // -9999 is the "no key held" sentinel and is never passed to getGameAction.
        this.heldKey = -9999;
        this.previousHeldKey = -9999;
        GameResources.setCondensed(false);
        this.wrappedLines = GameResources.wrapTextWidth(promptText, getWidth() - 2);
        this.letters = new char[5];

        int i = 0;
        while (i < this.letters.length) {
            this.letters[i] = ' ';
            i++;
        }

        this.letterSlotEmpty = true;
        // The input row sits 11 px below the last prompt line.
        this.inputOriginY = this.lineHeight * this.wrappedLines.length + 10 + 1;
        this.inputOriginX = (getWidth() - this.letterBoxWidth * 5) / 2;
        // Cell count is taken from the width less a 10 px margin and 4 px spare. For example, 128
        // px with 12 px cells gives 114 / 12 = 9 cells.
        this.wheelVisible = (getWidth() - 10 - 4) / this.wheelCellWidth;
        // An even count would leave no single centre cell under the highlight box, so it is
        // dropped to the next odd number.
        if (this.wheelVisible % 2 == 0) {
            this.wheelVisible--;
        }
        this.wheelOriginX = (getWidth() - this.wheelVisible * this.wheelCellWidth) / 2;
        // The wheel row is two line heights below the input row, leaving one blank line between
        // them.
        this.wheelOriginY = this.inputOriginY + this.lineHeight * 2;
        this.letterCursor = 0;
        // Starts the wheel so that 'A' sits in the centre cell. With 7 visible cells the first
        // cell is 'A' index minus 3, wrapped around the glyph count if negative.
        this.wheelFirst = GameResources.charToIndex('A') - this.wheelVisible / 2;
        if (this.wheelFirst < 0) {
            this.wheelFirst += GameResources.getGlyphCount();
        }

        // The selected glyph is always the centre cell, taken modulo the glyph count so it wraps
        // past the last glyph back to the first.
        this.wheelSelected = (this.wheelFirst + this.wheelVisible / 2) % GameResources.getGlyphCount();
        this.repeatCount = 0;
        this.footerHeight = GameResources.getFont().getHeight() + 1;
    }

    public final void release() {
        // Clearing active makes update and paint return early if they are called after release.
        this.active = false;
        this.wrappedLines = null;
        this.letters = null;
        this.game = null;
        this.screen = null;
    }

    // ── Game loop ─────────────────────────────────────────────────────────────

    public final void update() {
        if (!this.active) {
            return;
        }
        this.frameTick++;
        int gameAction = -9999;
        if (this.heldKey != -9999) {
            gameAction = this.screen.getGameAction(this.heldKey);
        }
        if (this.previousHeldKey != this.heldKey) {
            this.repeatCount = 0;
        }
        this.previousHeldKey = this.heldKey;
        // Confirm fires only on the first frame of a press: repeatCount is reset when the held key
        // changes, so holding the key does not re-submit. Note the ++ here runs whenever the
        // confirm action matches, so later branches see a non-zero count for that key.
        if (!this.game.matchesAction(12, this.heldKey, gameAction) || this.repeatCount++ != 0) {
            if (this.game.matchesAction(13, this.heldKey, gameAction) && this.repeatCount++ == 0) {
                if (this.letterCursor > 0) {
                    // Deleting steps back one slot and blanks it; at slot 0 nothing changes.
                    this.letters[--this.letterCursor] = ' ';
                }
                this.letterSlotEmpty = this.isInputEmpty();
            }
            if (this.game.matchesAction(11, this.heldKey, gameAction) && this.repeatCount++ == 0) {
                // When all five slots are filled, further letters are ignored.
                if (this.letterCursor < this.letters.length) {
                    this.letters[this.letterCursor++] = GameResources.indexToChar(this.wheelSelected);
                }
                this.letterSlotEmpty = this.isInputEmpty();
            } else if (this.game.matchesAction(9, this.heldKey, gameAction) && (++this.repeatCount > 5 || this.repeatCount == 1)) {
                this.wheelFirst--;
                if (this.wheelFirst < 0) {
                    this.wheelFirst = GameResources.getGlyphCount() - 1;
                }
                // Recompute the centre glyph after every scroll, because wheelSelected only
                // follows wheelFirst here.
                this.wheelSelected = (this.wheelFirst + this.wheelVisible / 2) % GameResources.getGlyphCount();
            } else if (this.game.matchesAction(10, this.heldKey, gameAction) && (++this.repeatCount > 5 || this.repeatCount == 1)) {
                this.wheelFirst++;
                if (this.wheelFirst >= GameResources.getGlyphCount()) {
                    this.wheelFirst = 0;
                }
                this.wheelSelected = (this.wheelFirst + this.wheelVisible / 2) % GameResources.getGlyphCount();
            }
            this.repaint();
            this.flushDisplay();
            return;
        }
        // Confirm: hand the entered name over, no repaint on this frame
        if (!this.letterSlotEmpty) {
            this.screen.setCommandListener(null);
            this.screen.removeCommand(GameResources.primaryCommand);
            this.screen.removeCommand(GameResources.backCommand);
            // The name is always five characters, including any trailing spaces left in unfilled
            // slots.
            this.game.setBestName(String.valueOf(this.letters));
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        int centerX = this.getWidth() / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.wrappedLines.length * this.lineHeight);
        g.fillRect(0, this.wheelOriginY - 1, this.getWidth(), this.lineHeight);
        for (int i = 0; i < this.wrappedLines.length; i++) {
            GameResources.drawTextAligned(g, this.wrappedLines[i], centerX, 1 + i * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < this.letters.length; i++) {
            // Centres narrow glyphs within the maximum glyph width of their cell.
            int textCenterX = this.inputOriginX + this.letterBoxWidth * i + (GameResources.getMaxGlyphWidth() - GameResources.getCharWidth(this.letters[i])) / 2;
            g.setColor(0);
            // Each frame adds one to frameTick, so the underline at the cursor slot is drawn for
            // four frames out of eight (tick mod 8 in 4..7) and hidden for the rest, making it
            // blink. Other slots always show their underline.
            if (i == this.letterCursor && this.frameTick % 8 > 3 || i != this.letterCursor) {
                g.fillRect(this.inputOriginX + this.letterBoxWidth * i, this.inputOriginY + GameResources.getLineHeight(), GameResources.getMaxGlyphWidth(), 2);
            }
            GameResources.drawText(g, String.valueOf(this.letters[i]), textCenterX, this.inputOriginY);
        }
        // Moves the box up by half the extra height so it stays vertically centred on the wheel
        // text.
        int selectionTopY = this.wheelOriginY - 1 - (this.highlightHeight - this.lineHeight) / 2;
        for (int i = 0; i < this.wheelVisible; i++) {
            int glyphIndex = (this.wheelFirst + i) % GameResources.getGlyphCount();
            int textLeftX = this.wheelOriginX + i * this.wheelCellWidth + (this.wheelCellWidth - GameResources.getCharWidth(GameResources.indexToChar(glyphIndex))) / 2;
            GameResources.drawText(g, String.valueOf(GameResources.indexToChar(glyphIndex)), textLeftX, this.wheelOriginY);
            if (i == this.wheelVisible / 2) {
                int boxLeft = textLeftX - 2;
                int boxWidth = GameResources.getCharWidth(GameResources.indexToChar(glyphIndex)) + 3;
                g.setColor(0);
                g.drawRect(boxLeft, selectionTopY, boxWidth, this.highlightHeight);
                g.setColor(0xFFFF00);
                g.drawRect(boxLeft + 1, selectionTopY + 1, boxWidth - 2, this.highlightHeight - 2);
            }
        }
        g.setColor(0xFFFFFF);
        // The 10 px tall arrows are centred within the dark wheel band; arrowMidY is their tip
        // row.
        int arrowMidY = this.wheelOriginY - 1 + (this.lineHeight - 10) / 2 + 5;
        g.fillTriangle(1, arrowMidY, 6, arrowMidY + 5, 6, arrowMidY - 5);
        int rightArrowX = this.getWidth() - 1;
        g.fillTriangle(rightArrowX, arrowMidY, rightArrowX - 5, arrowMidY + 5, rightArrowX - 5, arrowMidY - 5);
        this.drawFooter(g);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    public final void onKeyPressed(int keyCode) {
        this.heldKey = keyCode;
    }

    public final void onKeyReleased(int keyCode) {
        this.heldKey = -9999;
    }

    // ── View lifecycle ────────────────────────────────────────────────────────

    public final void start() {
        this.active = true;
        this.screen.setCommandListener(this);
    }

    public final void stop() {
        this.heldKey = -9999;
        this.active = false;
        // The screen may already be null if release ran first.
        if (this.screen != null) {
            this.screen.setCommandListener(null);
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void repaint() {
        this.screen.repaint();
    }

    public final void flushDisplay() {
        this.screen.serviceRepaints();
    }

    public final int getWidth() {
        return this.screen.width;
    }

    public final int getHeight() {
        return this.screen.height;
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    private boolean isInputEmpty() {
        for (int i = 0; i < this.letters.length; i++) {
            if (this.letters[i] != ' ') {
                return false;
            }
        }
        return true;
    }

    private void drawFooter(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, this.getHeight() - this.footerHeight, this.getWidth(), this.footerHeight);
        g.setColor(0);
        g.drawLine(0, this.getHeight() - this.footerHeight - 1, this.getWidth(), this.getHeight() - this.footerHeight - 1);
        g.setFont(GameResources.getFont());
        if (!this.letterSlotEmpty) {
            // The confirm label is shown only when some letter has been entered, matching the rule
            // that confirm is ignored while all slots are blank.
            g.drawString(GameResources.getText(22), 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawString(GameResources.getText(122), this.getWidth() - 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
