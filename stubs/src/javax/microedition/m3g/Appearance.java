// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
    Material material;
    CompositingMode compositingMode;
    /**
     * This stub has a fixed count of two texture units, while a real M3G implementation reports
     * its own count in Graphics3D properties.
     */
    Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material) {
        this.material = material;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    void references(Vector refs) {
        super.references(refs);
        addRef(refs, material);
        addRef(refs, compositingMode);
        for (int i = 0; i < textures.length; i++) addRef(refs, textures[i]);
    }

    void copyOwnState() {
        super.copyOwnState();
        Texture2D[] copy = new Texture2D[textures.length];
        System.arraycopy(textures, 0, copy, 0, copy.length);
        textures = copy;
    }
}
