// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Lighting is not rebuilt: mode and colour are only kept.
public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int OMNI = 130;

    int mode = 129;
    int color = 0xFFFFFF;

    public Light() {
    }

    /**
     * Any mode is kept, unlike M3G, which throws IllegalArgumentException for an unknown mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
