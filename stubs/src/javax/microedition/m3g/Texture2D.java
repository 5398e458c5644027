// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

// Texturing is not rebuilt: the image and the blending function are only kept. Image sizes
// must be powers of two, as on the phone.
public class Texture2D extends Transformable {
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setBlending(int func) {
        // Any value is kept, unlike M3G, which throws IllegalArgumentException for an unknown
        // function.
        blending = func;
    }

    public void setImage(Image2D image) {
        if (image == null) throw new NullPointerException();
        if (!powerOfTwo(image.width) || !powerOfTwo(image.height))
            throw new IllegalArgumentException("texture size " + image.width + "x" + image.height + " is not a power of two");
        this.image = image;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    void references(Vector refs) {
        super.references(refs);
        addRef(refs, image);
    }
}
