// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float scale = 1.0f;
    float[] bias = new float[3];

    // Returns the positions, and their scale and bias (x, y, z) in scaleBias if it is not null.
    public VertexArray getPositions(float[] scaleBias) {
        if (positions != null && scaleBias != null) {
            if (scaleBias.length < 4) throw new IllegalArgumentException();
            scaleBias[0] = scale;
            scaleBias[1] = bias[0];
            scaleBias[2] = bias[1];
            scaleBias[3] = bias[2];
        }
        return positions;
    }

    public int getVertexCount() {
        // Counts positions only; M3G also counts normals, colors or texture coordinates.
        return (positions == null) ? 0 : positions.vertexCount;
    }

    void references(Vector refs) {
        super.references(refs);
        addRef(refs, positions);
    }
}
