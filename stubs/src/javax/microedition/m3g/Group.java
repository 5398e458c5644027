// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public Group() {
    }

    // A node has one parent: adding one that already has a parent (or a World, or this group
    // or one of its ancestors) throws IllegalArgumentException.
    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        if (child.parent != null || child instanceof World) throw new IllegalArgumentException("child has a parent");
        for (Node n = this; n != null; n = n.parent)
            if (n == child) throw new IllegalArgumentException("child is an ancestor");
        children.addElement(child);
        child.parent = this;
    }

    // Not a child: ignored.
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    // Casts the ray o + t * d (in this group's coordinates) at the meshes below this group and
    // reports the nearest hit with t >= 0. Each mesh counts as the box bounding its vertex
    // positions (scale and bias applied) in its own coordinates; a ray starting inside a box
    // does not hit it. The distance is t, in units of the length of d.
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        if (dx == 0 && dy == 0 && dz == 0) throw new IllegalArgumentException("zero direction");
        // Unlike M3G, which tests the triangles of nodes whose scope shares a bit with scope, this
        // stub ignores scope and treats each mesh as its bounding box.
        Vector meshes = new Vector();
        collectMeshes(meshes);
        Transform t = new Transform();
        float best = Float.MAX_VALUE;
        Mesh hit = null;
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = (Mesh) meshes.elementAt(i);
            float[] box = mesh.bounds();
            if (box == null || !mesh.getTransformTo(this, t)) continue;
            try {
                t.invert();
            } catch (ArithmeticException e) {
                continue;
            }
            float[] ray = {ox, oy, oz, 1, dx, dy, dz, 0};
            t.transform(ray);
            float d = boxDistance(box, ray);
            if (d >= 0 && d < best) {
                best = d;
                hit = mesh;
            }
        }
        if (hit == null) return false;
        if (ri != null) {
            ri.distance = best;
            ri.intersected = hit;
        }
        return true;
    }

    private void collectMeshes(Vector meshes) {
        for (int i = 0; i < children.size(); i++) {
            Object child = children.elementAt(i);
            if (child instanceof Mesh) meshes.addElement(child);
            else if (child instanceof Group) ((Group) child).collectMeshes(meshes);
        }
    }

    // Slab test of the ray (origin ray[0..2], direction ray[4..6]) against the box
    // (min x y z, max x y z); -1 when missed.
    private static float boxDistance(float[] box, float[] ray) {
        float near = 0, far = Float.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            float o = ray[a], d = ray[4 + a];
            if (d == 0) {
                if (o < box[a] || o > box[3 + a]) return -1;
                continue;
            }
            float t0 = (box[a] - o) / d, t1 = (box[3 + a] - o) / d;
            if (t0 > t1) { float s = t0; t0 = t1; t1 = s; }
            if (t0 > near) near = t0;
            if (t1 < far) far = t1;
            if (near > far) return -1;
        }
        // Started inside the box: only back faces ahead.
        for (int a = 0; a < 3; a++)
            if (ray[a] <= box[a] || ray[a] >= box[3 + a]) return near;
        return -1;
    }

    void alignSelf(Node reference) {
        super.alignSelf(reference);
        for (int i = 0; i < children.size(); i++) ((Node) children.elementAt(i)).alignSelf(reference);
    }

    void references(Vector refs) {
        super.references(refs);
        for (int i = 0; i < children.size(); i++) refs.addElement(children.elementAt(i));
    }

    void copyOwnState() {
        super.copyOwnState();
        Vector originals = children;
        children = new Vector(originals.size());
        for (int i = 0; i < originals.size(); i++) {
            Node copy = (Node) ((Node) originals.elementAt(i)).duplicate();
            copy.parent = this;
            children.addElement(copy);
        }
    }
}
