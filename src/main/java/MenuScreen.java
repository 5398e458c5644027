/*
 * Shows a five-entry language menu on a shared canvas and hands the chosen entry's index to the
 * midlet. Labels are read once, when the class is initialised, into a static table. The key
 * callbacks only record the held key, and update turns that key into at most one move or action
 * per press and then repaints. start must come before update or paint do anything, and destroy
 * drops the midlet, font and canvas references.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameView, CommandListener{
	
	public static final String[][] texts = loadTexts();
	private Font font;
	/**
	 * Rows sit four pixels further apart than a line of text, and the highlight bar is two pixels
	 * taller than the text, so neighbouring bars never touch.
	 */
	private final int rowHeight;
	private final int highlightHeight;
    
    private GameMidlet midlet;
	private GameScreen canvas;
	private int footerHeight;
	
	private int selected;
	private int keyCode;
	private int lastKey;
	private int repeatCount;
	private boolean active;
	
	public MenuScreen(GameMidlet midlet, GameScreen canvas ){
		
		Command[][] languageCmds = new Command[5][2];
        for ( int i = 0; i < 5; i++ ) {
            languageCmds[ i ][ 0 ] = new Command( texts[ i ][ 2 ], Command.OK, 0 );
            languageCmds[ i ][ 1 ] = new Command( texts[ i ][ 3 ], Command.EXIT, 0 );
        }
        this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.rowHeight = font.getHeight() + 4;
		this.highlightHeight = font.getHeight() + 2;
        this.midlet = midlet;
        this.canvas = canvas;
		
        this.keyCode = -9999;
		this.lastKey = -9999;
        this.footerHeight = font.getHeight() + 1;
	}
	
	public final void destroy() {
		 this.active = false;
			
		this.midlet = null;
		this.font = null;
		this.canvas = null;
	}
	
	public final void update() {
		int gameAction = -9999;
		
		if (!active) return;
		
		if (keyCode != -9999) {
		     gameAction = canvas.getGameAction(keyCode);
		}
		
		// repeatCount goes back to 0 only when the held key changes, and each action below fires
		// only while it is 0. For example, pressing DOWN moves one row, and later updates with
		// DOWN still held see 1, 2 and so on, and do nothing.
		if (lastKey != keyCode) repeatCount = 0;
		lastKey  = keyCode;
		
		// The raw codes -6 and -7 are checked before game actions, and they return at once so no
		// repaint follows a restart or quit.
		if (keyCode == -6 && repeatCount++ == 0) { select(); return; }
        if (keyCode == -7 && repeatCount++ == 0) { goBack(); return;}
		
		if (repeatCount++ == 0) {
            // Up and down wrap around the five entries.
            if      (gameAction == Canvas.FIRE) { select();   return; }
            else if (gameAction == Canvas.UP)  { if (--selected < 0) selected = 4; }
            else if (gameAction == Canvas.DOWN)  { if (++selected >= 5) selected = 0; }
        }
		 repaint();
		 serviceRepaints();
	}
	
	public final void paint(Graphics g) {
		if (!active ) return;
		// The menu spans the width minus 20 pixels each side, with the five rows centred
		// vertically. On a 240x320 screen with a 16-pixel font, rowHeight is 20 and y =
		// (320-100)/2 = 110. With row 2 selected, the bar is drawn at 110-1+40 = 149, 200 wide and
		// 18 tall.
		final int width = getWidth() - 40;
        final int x = (getWidth() - width) / 2;
        final int y = (getHeight() - ( 5 * rowHeight )) / 2;
        final int offset = ( highlightHeight-font.getHeight() ) / 2;
		
		g.setColor(16777215);
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setFont( font );
		g.setColor(255);
		g.fillRect( x, y - offset + selected * rowHeight, width, highlightHeight);
		
		for (int i = 0; i < 5; i++) {
			if (i == selected) g.setColor(16777215);
			else g.setColor(0);
			g.drawString(texts[i][0], getWidth() / 2, y + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
		}
		
		drawFooter(g);
		
	}
	
	public final void onKeyPressed(int keyCode) {
		this.keyCode =keyCode;
		 
	}
	
	public final void onKeyReleased(int keyCode) {
		this.keyCode = -9999;
	}
	
	public final void start() {
		 this.active  = true;
		canvas.setCommandListener(this);
	}
	
	public final void stop() {
		 this.active  = false;
	}
	
	/**
	 * Returns true while active, from start until stop.
	 */
	public final boolean isActive() {
		return active;
	}
	
	public final void repaint() {
		canvas.repaint();
	}
	
	public final void serviceRepaints() {
		canvas.serviceRepaints();
	}
	
	
	public final int getWidth() {
		return canvas.width;
	}
	public final int getHeight() {
		return canvas.height;
	}
	
	public final void commandAction(Command cmd, Displayable d) {}
	
	
	private void select() {
		// The listener is cleared before the selected index goes to the midlet's language restart.
		canvas.setCommandListener(null);
        midlet.restartWithLanguage( selected );
	}
	private void goBack() {
		midlet.quit();
	}
	
	/**
	 * Blanks a strip one font height plus a pixel tall at the bottom and rules a line just above
	 * it. It then writes the selected row's columns 2 and 3 at the left and right, so the footer
	 * labels follow the highlight.
	 */
	private void drawFooter( Graphics g ) {
		g.setColor(16777215);
        g.fillRect(0, getHeight()-footerHeight, getWidth(), footerHeight);
		g.setColor(0);
        g.drawLine(0, (getHeight() - footerHeight) - 1, getWidth(), (getHeight() - footerHeight) - 1);
        g.setFont(font);
        g.drawString(texts[selected][2], 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(texts[selected][3], getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	private static String[][] loadTexts() {
        final String[][] array = new String[5][4];
        final String[] lines = readLines("/languagetext.txt");
        int lineIndex = 0;
        for ( int i = 0; i < array.length; ++i ) {
            for ( int j = 0; j < array[ i ].length; ++j ) {
                array[ i ][ j ] = lines[ lineIndex++ ];
            }
        }
        Runtime.getRuntime().gc();
        return array;
    }
    
    /**
     * Reads one byte at a time, casting each byte straight to a char, and splits on newline.
     * Trimming also strips a carriage return. The text after the last newline is always added, so
     * a trailing newline yields an empty final entry. Any exception, including a missing resource,
     * stops reading and returns only the lines gathered so far.
     */
    private static String[] readLines( final String filename ) {
        InputStream is = null;
        final Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            is = MenuScreen.class.getResourceAsStream( filename );
            int ch = is.read();
            char b = ( char ) ch;
            while ( ch != -1 ) {
                if ( b == '\n' ) {
                    lines.addElement( line.toString().trim() );
                    line = new StringBuffer();
                }
                else {
                    line.append( b );
                }
                b = ( char ) ( ch = is.read() );
            }
            lines.addElement( line.toString().trim() );
            is.close();
        }
        catch ( Exception ex2 ) {}
        final String[] array = new String[ lines.size() ];
        for ( int i = 0; i < lines.size(); ++i ) {
            array[ i ] = ( String ) lines.elementAt( i );
        }
        return array;
    }	
	
}
