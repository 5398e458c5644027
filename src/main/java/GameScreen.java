/*
 * Hosts the current GameView on a full-screen GameCanvas and drives it from its own thread,
 * repainting every frameDelay or 50 ms, whichever is longer. paint draws the scene, or white when
 * none is set, into the canvas buffer and then an optional fps box. Key presses pass through a
 * cheat sequence matcher before reaching the scene. Visibility callbacks stop and start the scene,
 * and setSize pins dimensions that sizeChanged then leaves alone.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas implements Runnable {
    public GameView scene;
    private GameMidlet midlet;
    private Graphics graphics;
    private String fpsText;
    private Thread thread;
    public int width;
    public int height;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // key sequence '#', '2', '0', '0', '5' toggles the fps display
    private final int[] cheatCode = new int[] {35, 50, 48, 48, 53};
    /**
     * Position in cheatCode of the next expected key.
     */
    private byte cheatIndex;
    /**
     * Set when setSize fixes a dimension.
     */
    private boolean widthSet;
    private boolean heightSet;
    private boolean showFps;

    public GameScreen(GameMidlet midlet1) {
        super(false);
        super.setFullScreenMode(true);
        midlet = midlet1;
        showFps = false;
        cheatIndex = 0;
        super.repaint();
        super.serviceRepaints();
        // Size is read after switching to full-screen mode.
        width = super.getWidth();
        widthSet = false;
        height = super.getHeight();
        heightSet = false;
    }

    public final void release() {
        scene = null;
        midlet = null;
        graphics = null;
        fpsText = null;
        thread = null;
        Runtime.getRuntime().gc();
    }

    public final void paint(Graphics g) {
        // Draws into the GameCanvas off-screen buffer rather than the passed Graphics;
        // GameCanvas.paint at the end copies it to the display.
        graphics = super.getGraphics();
        graphics.setClip(0, 0, width, height);
        if (scene != null) {
            scene.paint(graphics);
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, width, height);
        }
        if (showFps) {
            graphics.setFont(font);
            graphics.setColor(0xffffff);
            fpsText = "fps: " + midlet.fps;
            // White box sized to the text plus 2 px, with black text inset by 1 px.
            graphics.fillRect(0, 0, font.stringWidth(fpsText) + 2, font.getHeight() + 2);
            graphics.setColor(0);
            graphics.drawString(fpsText, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        super.paint(g);
    }

    public final void run() {
        // Read once per thread; at least 50 ms, so at most 20 frames a second.
        long delay = Math.max(50, midlet.frameDelay);
        // The loop exits once stopLoop clears the field or startLoop replaces the thread; the old
        // thread finishes its current frame, so two threads may briefly overlap after startLoop.
        while (thread == Thread.currentThread()) {
            long startTime = System.currentTimeMillis();
            if (scene != null) {
                // Any Throwable from painting is swallowed so one bad frame does not end the loop.
                try {
                    super.repaint();
                    super.serviceRepaints();
                } catch (Throwable ignored) {}
            }
            long elapsed;
            // Example: a 30 ms frame with a 50 ms delay sleeps 20 ms; a frame at or over the delay
            // loops straight on.
            if ((elapsed = System.currentTimeMillis() - startTime) >= delay) continue;
            try {
                Thread.sleep(delay - elapsed);
            } catch (InterruptedException ignored) {}
        }
    }

    public final void startLoop() {
        if (thread != null) {
            stopLoop();
        }
        thread = new Thread(this);
        thread.start();
    }

    public final void stopLoop() {
        thread = null;
    }

    public final synchronized void updateScene() {
        if (scene != null) {
            scene.update();
        }
    }

    public final void setScene(GameView scene) {
        if (this.scene != null) {
            this.scene.stop();
        }
        this.scene = scene;
        // A scene set while hidden is started later by showNotify.
        if (this.scene != null && super.isShown()) {
            this.scene.start();
        }
        super.repaint();
        super.serviceRepaints();
    }

    public final void keyPressed(int keyCode) {
        // A wrong key resets without counting as a first key, so '#', '2', '#' leaves the index at
        // 0; every key still reaches the scene.
        if (keyCode == cheatCode[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex >= cheatCode.length) {
                cheatIndex = 0;
                showFps = !showFps;
            }
        } else {
            cheatIndex = 0;
        }
        if (scene != null) {
            scene.onKeyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (scene != null) {
            scene.onKeyReleased(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {}

    public final void hideNotify() {
        if (scene != null) {
            scene.stop();
            // The midlet pauses only when a scene is present.
            midlet.pauseApp();
        }
    }

    public final void showNotify() {
        if (scene != null && !scene.isActive()) {
            scene.start();
        }
    }

    public final void setSize(int width, int height) {
        // -1 leaves that dimension unchanged.
        if (width != -1) {
            this.width = width;
            widthSet = true;
        }
        if (height != -1) {
            this.height = height;
            heightSet = true;
        }
    }

    public final void sizeChanged(int width, int height) {
        // Dimensions pinned by setSize are kept.
        if (!widthSet) {
            this.width = width;
        }
        if (!heightSet) {
            this.height = height;
        }
    }
}
