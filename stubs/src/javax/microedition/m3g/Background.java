// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }
}
