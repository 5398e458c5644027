// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

public class RayIntersection {
    float distance;
    Node intersected;

    public RayIntersection() {
    }

    // In units of the length of the pick ray's direction vector.
    public float getDistance() {
        return distance;
    }
}
