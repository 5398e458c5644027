// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Keyframes are not kept: only the duration in milliseconds.
public class KeyframeSequence extends Object3D {
    int duration;

    KeyframeSequence(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
