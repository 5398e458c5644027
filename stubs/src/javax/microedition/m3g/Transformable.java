// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Holds the four components of a node's transform: C = T * R * S * M.
public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    Transform rotation = new Transform();
    Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) throw new IllegalArgumentException();
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    // angle in degrees about the axis (ax, ay, az)
    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation.setRotation(angle, ax, ay, az);
    }

    // R = rotation(angle, axis) * R
    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.setRotation(angle, ax, ay, az);
        r.postMultiply(rotation);
        rotation.set(r);
    }

    // R = R * rotation(angle, axis)
    public void postRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.setRotation(angle, ax, ay, az);
        rotation.postMultiply(r);
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    // Sets the general matrix component M; null means identity.
    public void setTransform(Transform transform) {
        if (transform == null) matrix.setIdentity();
        else matrix.set(transform);
    }

    public void getCompositeTransform(Transform transform) {
        if (transform == null) throw new NullPointerException();
        Transform c = new Transform();
        c.postTranslate(tx, ty, tz);
        c.postMultiply(rotation);
        c.postScale(sx, sy, sz);
        c.postMultiply(matrix);
        transform.set(c);
    }

    void copyOwnState() {
        super.copyOwnState();
        Transform r = new Transform();
        r.set(rotation);
        rotation = r;
        Transform m = new Transform();
        m.set(matrix);
        matrix = m;
    }
}
