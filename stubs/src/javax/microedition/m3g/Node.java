// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int ORIGIN = 145;
    public static final int Y_AXIS = 147;

    Node parent;
    boolean renderingEnabled = true;
    Node zReference, yReference;
    int zTarget, yTarget;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public Node getParent() {
        return parent;
    }

    // Sets transform to the one from this node's coordinates to target's; false if they have no
    // common root.
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) throw new NullPointerException();
        Transform from = new Transform();
        Transform to = new Transform();
        if (toRoot(from) != target.toRoot(to)) return false;
        to.invert();
        to.postMultiply(from);
        transform.set(to);
        return true;
    }

    // Stores the alignment; only a Z axis aimed at a reference's origin (with the Y axis toward
    // a reference's Y axis) is acted on by align.
    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        // M3G also throws for an unknown target, and for one reference with the same non-NONE
        // target on both axes; this stub stores them.
        if (zRef == this || yRef == this) throw new IllegalArgumentException();
        this.zReference = zRef;
        this.zTarget = zTarget;
        this.yReference = yRef;
        this.yTarget = yTarget;
    }

    // Aligns this node and its descendants; a null alignment reference stands for reference.
    public void align(Node reference) {
        alignSelf(reference);
    }

    void alignSelf(Node reference) {
        Node zRef = (zReference != null) ? zReference : reference;
        Node yRef = (yReference != null) ? yReference : reference;
        if (zTarget != ORIGIN || zRef == null || parent == null) return;
        Transform t = new Transform();
        float[] p = {0, 0, 0, 1};
        if (!zRef.getTransformTo(parent, t)) return;
        t.transform(p);
        float[] z = {p[0] - tx, p[1] - ty, p[2] - tz};
        float[] y = {0, 1, 0, 0};
        if (yTarget == Y_AXIS && yRef != null && yRef.getTransformTo(parent, t)) t.transform(y);
        float[] x = cross(y, z);
        if (!normalize(z) || !normalize(x)) return;
        y = cross(z, x);
        float[] m = rotation.m;
        for (int r = 0; r < 3; r++) {
            m[r * 4] = x[r];
            m[r * 4 + 1] = y[r];
            m[r * 4 + 2] = z[r];
            m[r * 4 + 3] = 0;
        }
        m[12] = m[13] = m[14] = 0;
        m[15] = 1;
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static boolean normalize(float[] v) {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len == 0) return false;
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
        return true;
    }

    // Sets t to the transform from this node to its root (the product of the composite
    // transforms from the root down) and returns the root.
    Node toRoot(Transform t) {
        Node n = this;
        Transform c = new Transform();
        t.setIdentity();
        while (true) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
            if (n.parent == null) return n;
            n = n.parent;
        }
    }

    void copyOwnState() {
        super.copyOwnState();
        parent = null;
    }
}
