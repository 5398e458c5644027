// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

// Nothing is rendered: render fills the viewport of a bound lcdui Graphics with the world's
// background colour, or, without a background, clears it to JSR-184's default black.
public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int vx, vy, vw, vh;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    // The viewport starts as the clip area of a Graphics target.
    public void bindTarget(Object target) {
        if (target == null) throw new NullPointerException();
        // Rebinding works here, whereas M3G throws IllegalStateException when a target is already
        // bound.
        this.target = target;
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            setViewport(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void setViewport(int x, int y, int width, int height) {
        vx = x;
        vy = y;
        vw = width;
        vh = height;
    }

    public void render(World world) {
        if (world == null) throw new NullPointerException();
        if (target == null) throw new IllegalStateException("no target bound");
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int color = g.getColor();
            g.setColor(world.background != null ? world.background.color & 0xFFFFFF : 0);
            g.fillRect(vx, vy, vw, vh);
            g.setColor(color);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
