// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Keeps the format and the size; the pixels are not copied.
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format, width, height;

    // image: a javax.microedition.lcdui.Image
    public Image2D(int format, Object image) {
        if (image == null) throw new NullPointerException();
        if (!(image instanceof javax.microedition.lcdui.Image)) throw new IllegalArgumentException("not an Image");
        if (format < 96 || format > 100) throw new IllegalArgumentException("format " + format);
        this.format = format;
        width = ((javax.microedition.lcdui.Image) image).getWidth();
        height = ((javax.microedition.lcdui.Image) image).getHeight();
    }

    Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
