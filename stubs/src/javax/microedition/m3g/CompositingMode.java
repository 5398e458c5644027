// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Blending is not rebuilt: the mode is only kept.
public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    int blending = REPLACE;

    public void setBlending(int mode) {
        // Unlike M3G, which throws IllegalArgumentException for an unknown mode, this stub accepts
        // any mode.
        blending = mode;
    }
}
