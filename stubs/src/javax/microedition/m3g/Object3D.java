// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;
    int animationTime;
    // Objects a loaded file attaches to this one beyond the typed references
    // (what animation tracks and their keyframe sequences are in a real file).
    Vector listed;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    // Keyframe animation is not rebuilt: the time is only kept.
    public int animate(int time) {
        animationTime = time;
        return Integer.MAX_VALUE;
    }

    // This object, or the first object with the ID among all it references, directly or not.
    public Object3D find(int userID) {
        if (this.userID == userID) return this;
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) return found;
        }
        return null;
    }

    // A copy with the same user ID; a node is copied with its descendants, everything else it
    // references is shared with the original.
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
        copy.copyOwnState();
        return copy;
    }

    // Adds the objects this one references (none null) to refs.
    void references(Vector refs) {
        if (listed != null) for (int i = 0; i < listed.size(); i++) refs.addElement(listed.elementAt(i));
    }

    // After the field-by-field copy of duplicate(): gives the copy its own mutable state.
    void copyOwnState() {
        if (listed != null) listed = copyOf(listed);
    }

    static Vector copyOf(Vector v) {
        Vector copy = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) copy.addElement(v.elementAt(i));
        return copy;
    }

    static void addRef(Vector refs, Object3D o) {
        if (o != null) refs.addElement(o);
    }
}
