// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount, componentCount;
    float[] values;

    /**
     * Unlike M3G, no range checks.
     */
    VertexArray(int vertexCount, int componentCount, float[] values) {
        this.vertexCount = vertexCount;
        this.componentCount = componentCount;
        this.values = values;
    }
}
