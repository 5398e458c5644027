// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Keeps the active camera and background, listed after the group's references.
 */
public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) throw new NullPointerException();
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    void references(Vector refs) {
        super.references(refs);
        addRef(refs, activeCamera);
        addRef(refs, background);
    }
}
