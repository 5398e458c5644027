// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// A 4x4 float matrix, row-major: m[row * 4 + column]. Vectors are columns (M * v).
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
    }

    // Throws ArithmeticException if the matrix cannot be inverted.
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++)
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) pivot = r;
            if (Math.abs(a[pivot * 4 + col]) < 1e-12) throw new ArithmeticException("singular transform");
            for (int c = 0; c < 4; c++) {
                double t = a[col * 4 + c]; a[col * 4 + c] = a[pivot * 4 + c]; a[pivot * 4 + c] = t;
                t = inv[col * 4 + c]; inv[col * 4 + c] = inv[pivot * 4 + c]; inv[pivot * 4 + c] = t;
            }
            double d = a[col * 4 + col];
            for (int c = 0; c < 4; c++) {
                a[col * 4 + c] /= d;
                inv[col * 4 + c] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r == col) continue;
                double f = a[r * 4 + col];
                if (f == 0) continue;
                for (int c = 0; c < 4; c++) {
                    a[r * 4 + c] -= f * a[col * 4 + c];
                    inv[r * 4 + c] -= f * inv[col * 4 + c];
                }
            }
        }
        for (int i = 0; i < 16; i++) m[i] = (float) inv[i];
    }

    // this = this * T(tx, ty, tz)
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++)
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
    }

    // this = this * S(sx, sy, sz)
    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    // Multiplies each 4-element vector in place by this matrix.
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) throw new IllegalArgumentException();
        for (int i = 0; i < vectors.length; i += 4)
            apply(vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3], vectors, i);
    }

    // Writes this matrix times each vertex of in (as x, y, z, and w = 1 if W else 0) to out,
    // four floats per vertex. Scale and bias of a vertex buffer are not applied.
    public void transform(VertexArray in, float[] out, boolean W) {
        if (in == null || out == null) throw new NullPointerException();
        if (out.length < in.vertexCount * 4) throw new IllegalArgumentException();
        int n = in.componentCount;
        for (int v = 0; v < in.vertexCount; v++) {
            float z = (n > 2) ? in.values[v * n + 2] : 0.0f;
            apply(in.values[v * n], in.values[v * n + 1], z, W ? 1.0f : 0.0f, out, v * 4);
        }
    }

    private void apply(float x, float y, float z, float w, float[] out, int at) {
        for (int r = 0; r < 4; r++)
            out[at + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
    }

    void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    // this = this * t
    void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i * 4 + j] = m[i * 4] * t.m[j] + m[i * 4 + 1] * t.m[4 + j]
                        + m[i * 4 + 2] * t.m[8 + j] + m[i * 4 + 3] * t.m[12 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    // Sets this to the rotation of angle degrees about the axis (ax, ay, az).
    void setRotation(float angle, float ax, float ay, float az) {
        setIdentity();
        if (angle == 0.0f) return;
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0) throw new IllegalArgumentException("zero rotation axis");
        double x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a), t = 1.0 - c;
        m[0] = (float) (t * x * x + c);     m[1] = (float) (t * x * y - s * z); m[2] = (float) (t * x * z + s * y);
        m[4] = (float) (t * x * y + s * z); m[5] = (float) (t * y * y + c);     m[6] = (float) (t * y * z - s * x);
        m[8] = (float) (t * x * z - s * y); m[9] = (float) (t * y * z + s * x); m[10] = (float) (t * z * z + c);
    }
}
