// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

// A mesh is its vertex buffer and one appearance per submesh (index buffers are not kept).
// A duplicate shares them with the original.
public class Mesh extends Node {
    VertexBuffer vertexBuffer;
    Appearance[] appearances;

    Mesh(VertexBuffer vertexBuffer, Appearance[] appearances) {
        this.vertexBuffer = vertexBuffer;
        this.appearances = appearances;
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    // The box (min x y z, max x y z) around the vertex positions, in this mesh's coordinates,
    // or null without positions.
    float[] bounds() {
        float[] scaleBias = new float[4];
        VertexArray positions = vertexBuffer.getPositions(scaleBias);
        if (positions == null || positions.vertexCount == 0) return null;
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        int n = positions.componentCount;
        for (int v = 0; v < positions.vertexCount; v++) {
            for (int a = 0; a < 3; a++) {
                float value = (a < n) ? positions.values[v * n + a] : 0.0f;
                value = value * scaleBias[0] + scaleBias[1 + a];
                if (value < box[a]) box[a] = value;
                if (value > box[3 + a]) box[3 + a] = value;
            }
        }
        return box;
    }

    void references(Vector refs) {
        super.references(refs);
        addRef(refs, vertexBuffer);
        for (int i = 0; i < appearances.length; i++) addRef(refs, appearances[i]);
    }

    void copyOwnState() {
        super.copyOwnState();
        Appearance[] shared = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, shared, 0, shared.length);
        appearances = shared;
    }
}
