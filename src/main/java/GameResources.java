/*
 * Holds the game's shared assets and helpers as statics. Class initialization creates the system
 * font from properties.txt, loads the three player models and measures them, and cuts a bitmap
 * font strip into one image per glyph. Language texts and digit images are loaded later by
 * explicit calls to loadLanguage and loadDigits, and clearCaches drops them again. Player models
 * are an outer group whose child 0 is the loaded scene root, and resetTransform, applyDecal and
 * updateVisibleParts all rely on that shape. Static initializers run in textual order, so models
 * must be assigned before modelSizes is computed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * The class is abstract and has only static members, so callers use it directly and never create
 * an instance.
 */
public abstract class GameResources {

    /**
     * This is the first static initializer to run. Creating the font also sets textHeight, which
     * has no initializer of its own, so the value set here survives the later field declarations.
     */
    private static final Font font = createFont();
    /**
     * Holds null when the image cannot be loaded, because loadImage swallows the failure.
     */
    public static final Image dollarIcon = loadImage("/dollar.png");

    // User IDs of the selectable body part meshes
    public static final int[] lowLayerIds = {2002, 2001, 2000};
    /**
     * Each array lists three part meshes. updateVisibleParts picks at most one entry per array
     * from two mask bits, and hideAllParts walks all four arrays in step over lowLayerIds.length.
     */
    public static final int[] highLayerIds = {2003, 2004, 2005};
    public static final int[] midLayerIds = {2006, 2007, 2008};
    public static final int[] topLayerIds = {2009, 2010, 2011};

    // Models
    public static final Group[] models = loadModels();
    /**
     * This initializer must stay after models because it reads that array. Row i holds the width,
     * height and length of model i, as computed by measureMesh.
     */
    public static final float[][] modelSizes = computeModelSizes(); // Used for scaling the blob shadows

    // Tint colors, indexed by bits 10-11 of the part mask
    public static final int[] tintColors = {-1, -13378049, -2263279, -7803341};

    /**
     * Loading the glyphs also fills glyphOffsets, maxGlyphWidth and fontImageHeight. Those fields
     * have no initializers, so the values set here are not overwritten when their declarations are
     * reached.
     */
    private static final Image[] fontGlyphs = loadFontGlyphs();

    public static final byte[] sectionBarMasks = {3, 33, 48, 24, 12, 6};
    // Commands created from the current language
    public static Command primaryCommand;
    /**
     * These commands are built by loadLanguage from the current texts and are null before the
     * first load and after clearCaches.
     */
    public static Command secondaryCommand;
    public static Command backCommand;

    // Texts of the current language
    private static String[] textTable;

    /**
     * Holds the x boundaries of the glyphs in font.png: N+1 entries give N glyphs, and glyph i
     * spans from entry i to entry i+1. getCharWidth and drawTextAligned index it through
     * charToIndex.
     */
    private static short[] glyphOffsets;

    /**
     * Holds the boundaries of the digit images in digits.png, read from digitspositions.txt. It
     * uses the same N+1 entries for N images layout as glyphOffsets.
     */
    private static short[] digitOffsets;
    private static Image[] digitImages; // For text drawn on screen
    private static byte fontImageHeight; // Height of glyphs, but not the font
    /**
     * Set during font creation, either from the Font_Height property or from the font itself.
     */
    private static int textHeight; // Height of font
    /**
     * Holds the widest glyph seen while slicing the font strip. It starts at -1 so that the first
     * glyph always replaces it.
     */
    private static int maxGlyphWidth;
    private static int digitHeight;

    /**
     * When true, every glyph advance is one pixel shorter, in both drawTextAligned and
     * getTextWidth.
     */
    private static boolean tightSpacing = false;

    /**
     * Releases the language texts, the commands and the digit data. Callers must call loadLanguage
     * again before getText, and loadDigits again before drawDigits or getDigitsWidth.
     */
    public static final void clearCaches() {
        glyphOffsets = null;
        digitImages = null;
        digitOffsets = null;
        textTable = null;
        primaryCommand = null;
        secondaryCommand = null;
        backCommand = null;

    }

    /**
     * Fills a full-width band of height h, then draws a one-pixel line on its top row and another
     * on its bottom row (y + h - 1), so h should be at least 2 for both edges to show.
     */
    public static final void drawHeaderBar(Graphics g, int y, int h, int width) {
        g.setColor(0x7898);
        g.fillRect(0, y, width, h);
        g.setColor(0xa0c0);
        g.drawLine(0, y, width, y);
        g.setColor(0x4c5f);
        g.drawLine(0, y + h - 1, width, y + h - 1);
    }

    /**
     * Needs loadDigits to have succeeded first. Negative numbers are drawn as 0. Each digit image
     * is placed at the running x and then advanced by its width minus the overlap.
     */
    public static final void drawDigits(Graphics g, int number, int x, int y) {
        if (number < 0) number = 0;
        int digitX = x;
        String numberStr = Integer.toString(number);
        for (int i = 0; i < numberStr.length(); ++i) {
            // Converts the one-character substring to 0-9. That value indexes both digitImages and
            // digitOffsets, where digit d spans from entry d to entry d+1.
            int digit = Integer.parseInt(numberStr.substring(i, i + 1));
            int digitWidth = digitOffsets[digit + 1] - digitOffsets[digit];
            g.drawImage(digitImages[digit], digitX, y, Graphics.TOP | Graphics.LEFT);
            digitX += digitWidth - 3; // Digits overlap by 3 pixels
        }
    }

    public static final int getDigitHeight() {
        return digitHeight;

    }

    /**
     * Mirrors the advance used by drawDigits, subtracting the 3-pixel overlap for every digit
     * including the last. For example, two digits of widths 10 and 12 give 7 + 9 = 16.
     */
    public static final int getDigitsWidth(int number) {
        if (number < 0) number = 0;
        int digitsWidth = 0;
        String numberStr = Integer.toString(number);
        for (int i = 0; i < numberStr.length(); ++i) {
            int digit = Integer.parseInt(numberStr.substring(i, i + 1));
            digitsWidth += digitOffsets[digit + 1] - digitOffsets[digit] - 3;
        }
        return digitsWidth;
    }

    public static final Font getFont() {
        return font;

    }

    /**
     * Must run before any digit drawing or measuring. It reads one offset per line, then copies
     * each slice of digits.png into its own image with alpha.
     */
    public static final void loadDigits() {
        Image digits = null;
        try {
            String[] strs = readLines("/digitspositions.txt");
            digitOffsets = new short[strs.length];

            for (int i = 0; i < strs.length; ++i)
                digitOffsets[i] = (short) Integer.parseInt(strs[i]);

            digits = Image.createImage("/digits.png");
            digitHeight = digits.getHeight();
            // N+1 offsets describe N digit images, so a file with 11 lines yields images for the
            // digits 0-9.
            digitImages = new Image[digitOffsets.length - 1];

            for (int i = 0; i < digitImages.length; ++i) {
                int dw = digitOffsets[i + 1] - digitOffsets[i];
                int[] argb = new int[dw * digitHeight];

                // Copies a dw-wide column slice starting at x = digitOffsets[i], using dw as the
                // scan length so that the rows pack tightly into argb.
                digits.getRGB(argb, 0, dw, digitOffsets[i], 0, dw, digitHeight);
                digitImages[i] = Image.createRGBImage(argb, dw, digitHeight, true);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or a non-numeric line, ends loading quietly. The
            // digit fields keep whatever was assigned before the failure.
            return;
        }
    }

    public static final int getTextHeight() {
        return textHeight;

    }

    public static final void loadLanguage(int language) {
        // Release the old language  
        if (textTable != null) {
            textTable = null;
            primaryCommand = null;
            secondaryCommand = null;
            backCommand = null;
        }

        // Each language occupies 232 lines of the text file
        textTable = readLinesRange("/resourcetext.txt", 232 * language, 232);

        // Only three of the created commands are kept
        new Command(getText(10), Command.OK, 0);
        new Command(getText(60), Command.OK, 0);
        new Command(getText(7), Command.EXIT, 0);
        new Command(getText(11), Command.BACK, 0);
        primaryCommand = new Command(getText(22), Command.OK, 0);
        new Command(getText(8), Command.OK, 0);
        new Command(getText(9), Command.BACK, 0);
        new Command(getText(38), Command.OK, 0);
        secondaryCommand = new Command(getText(39), Command.EXIT, 0);
        new Command(getText(109), Command.OK, 0);
        backCommand = new Command(getText(122), Command.BACK, 0);
        new Command(getText(171), Command.OK, 0);
    }

    /**
     * Text IDs are 1-based: ID 10 reads textTable[9]. ID 0, or an ID above the number of loaded
     * lines, throws ArrayIndexOutOfBoundsException.
     */
    public static final String getText(int stringId) {
        return textTable[stringId - 1];
    }

    // Returns null if the image cannot be loaded
    public static final Image loadImage(String filename) {
        // Returns null instead of throwing when the resource is missing or cannot be decoded.
        Image image = null;
        try {
            image = Image.createImage(filename);

        } catch (Exception e) {
        }
        return image;
    }

    // Reads the lines starting with offset in the text-file referenced by
    // filename (ex: "textTable.txt") and returns the lines read
    public static final String[] readLinesRange(String filename, int offset, int count) {
        // Reads the stream one byte at a time and casts each byte to char, so each byte maps to
        // the character with the same code (0-255) and multi-byte encodings are not combined.
        InputStream is = null;
        Vector vec = new Vector();
        StringBuffer sb = new StringBuffer();
        char c;
        // i holds the last byte read, and c2 counts the newlines seen, which is the index of the
        // current line.
        int i = 0, c2 = 0;
        boolean stop = false;
        String[] array;
        try {

            is = GameResources.class.getResourceAsStream(filename);
            i = is.read();
            c = (char) i;
            while ((i != -1) && (!stop)) {
                // Lines before offset are skipped by counting their terminating newlines without
                // buffering any characters.
                if (c2 < offset) {
                    if (c == '\n') {
                        c2++;

                    }

                } else {
                    // A collected line is trimmed, which also removes a trailing carriage return.
                    // A leading space is kept as a single space, so "  Hi " becomes " Hi".
                    if (c == '\n') {
                        // An empty line within the range is kept as an empty text.
                        if (sb.length() > 0 && sb.charAt(0) == ' ')
                            vec.addElement(" " + sb.toString().trim());
                        else
                            vec.addElement(sb.toString().trim());
                        sb = new StringBuffer();
                        c2++;
                        // Reading stops once the newline ending line offset + count - 1 has been
                        // consumed, so exactly count lines are returned when the file has them.
                        if (c2 == count + offset)
                            stop = true;
                    } else {
                        sb.append(c);
                    }

                }

                i = is.read();
                c = (char) i;
            }

            // If the file ended before the range was complete, the unterminated last piece is
            // added as well, even when it is empty. The result can then hold fewer or more entries
            // than expected, depending on a trailing newline.
            if (!stop)
                vec.addElement(sb.toString().trim());
            is.close();

        } catch (Exception e) {
        }

        // Whatever was collected before an exception is still returned, so a missing file gives an
        // empty array rather than null.
        array = new String[vec.size()];
        for (i = 0; i < vec.size(); i++) {
            array[i] = (String) vec.elementAt(i);
        }
        vec = null;
        sb = null;
        is = null;
        return array;
    }

    // Returns an array containing the lines of the file referenced as
    // filename (ex. ("textTable.txt")
    public static final String[] readLines(String filename) {
        // Same byte-wise reading and trimming as readLinesRange, but without the skipping and
        // without keeping a leading space. A missing resource makes getResourceAsStream return
        // null; the resulting exception is swallowed and an empty array is returned.
        InputStream is = null;
        Vector vec = new Vector();
        StringBuffer sb = new StringBuffer();
        char c;
        int i;
        String[] array;
        try {

            is = GameResources.class.getResourceAsStream(filename);
            i = is.read();
            c = (char) i;
            while (i != -1) {
                if (c == '\n') {
                    vec.addElement(sb.toString().trim());
                    sb = new StringBuffer();
                } else {
                    sb.append(c);
                }
                i = is.read();
                c = (char) i;
            }
            // The piece after the last newline is always added, so a file ending with a newline
            // yields a trailing empty string.
            vec.addElement(sb.toString().trim());
            is.close();

        } catch (Exception e) {
        }
        array = new String[vec.size()];
        for (i = 0; i < vec.size(); i++) {
            array[i] = (String) vec.elementAt(i);
        }
        vec = null;
        sb = null;
        is = null;
        return array;
    }

    /**
     * Replaces each {n} with String.valueOf(args[n]). For example, "Lap {0} of {1}" with args {2,
     * 3} becomes "Lap 2 of 3".
     */
    public static final String formatText(String pattern, Object[] args) {
        StringBuffer sb = new StringBuffer();
        int p1 = 0, p2 = pattern.indexOf("{", 0);
        int p3;

        while (p2 != -1) {
            p3 = pattern.indexOf("}", p2);
            if (p3 == -1) {
                // An unmatched "{" ends formatting; the rest is copied as it is.
                sb.append(pattern.substring(p1, pattern.length()));
                p1 = pattern.length();
            } else {
                sb.append(pattern.substring(p1, p2));
                try {
                    // A non-numeric index or one outside args throws, and the catch then skips the
                    // whole placeholder, so "{x}" disappears from the output.
                    int l = Integer.parseInt(pattern.substring(p2 + 1, p3));
                    sb.append(String.valueOf(args[l]));
                    p1 = p3 + 1;
                } catch (Exception e) {
                    p1 = p3 + 1;
                }
            }

            // After an unmatched "{", p1 equals the pattern length, so this search returns -1 and
            // the loop ends.
            p2 = pattern.indexOf("{", p1);
        }
        if (p1 < pattern.length()) {
            sb.append(pattern.substring(p1, pattern.length()));
        }
        return sb.toString();
    }

    // Transforms a point given in the coordinates of fromNode into the
    // coordinates of toNode.
    public static final void transformPoint(Node fromNode, Node toNode, Transform transformTemp,
            float x, float y, float z, float[] transformPoint) {
        // Stores the point as a homogeneous vector with w = 1, so the translation part of the
        // transform is applied. The caller supplies a 4-element array, which receives the result.
        transformPoint[ 0] = x;
        transformPoint[ 1] = y;
        transformPoint[ 2] = z;
        transformPoint[ 3] = 1.0f;

        // Writes the fromNode-to-toNode matrix into the caller's scratch Transform and then
        // transforms transformPoint in place.
        fromNode.getTransformTo(toNode, transformTemp);
        transformTemp.transform(transformPoint);
    }

    /**
     * The returned name is the base of the model file name in loadModel. Any player other than 0
     * or 1 falls back to the third name.
     */
    public static final String getPlayerName(int player) {
        if (player == 1) return "dom";
        else if (player == 0) return "brian";
        return "player";
    }

    // Returns the localized team name.
    public static final String getTeamName(int team) {
        // Team 1 reads text 74, team 0 reads text 75, and any other value reads text 76, so a
        // language must be loaded first.
        if (team == 1) return GameResources.getText(74);
        else if (team == 0) return GameResources.getText(75);
        return GameResources.getText(76);
    }

    /**
     * Modes below 3 map to texts 99 + mode, so mode 2 reads text 101 and a negative mode reads
     * below 99. Mode 3 reads text 120, and anything higher reads text 218.
     */
    public static final String getModeName(int mode) {
        if (mode < 3) return GameResources.getText(99 + mode);
        else if (mode == 3) return GameResources.getText(120);
        return GameResources.getText(218);
    }

    /**
     * Driver 0 reads text 21, and every other value reads text 81.
     */
    public static final String getDriverName(int driver) {
        if (driver == 0) return GameResources.getText(21);
        return GameResources.getText(81);
    }

    /**
     * Takes milliseconds and pads each field to two digits. For example, 83456 gives 1 minute, 23
     * seconds and 45 hundredths, which is "01:23:45". Minutes are not capped, so 100 minutes
     * prints three digits.
     */
    public static final String formatTime(int time) {
        int minutes = time / 1000 / 60;
        int seconds = (time - (minutes * 1000 * 60)) / 1000;
        int hundedths = (time - (minutes * 1000 * 60) - seconds * 1000) / 10;
        return ((minutes < 10)? "0": "") + minutes + ":" +
        ((seconds < 10)? "0": "") + seconds + ":" +
        ((hundedths < 10)? "0": "") + hundedths;
    }

    // Removes the materials and sets replace blending on all meshes, recursively;
    // lights are set to white.
    public static final void resetAppearance(Group model) {
        Mesh mesh;
        Node child;
        Appearance appearance;
        CompositingMode compositingMode;

        // Children are visited from the last index down. Meshes are handled before the Group
        // branch, and only direct Mesh children of each group are changed, while nested groups
        // recurse.
        for (int i = model.getChildCount() - 1; i >= 0; --i) {
            child = model.getChild(i);
            if (child instanceof Mesh) {
                mesh = (Mesh) child;

                // Reset the blendingMode for all submeshes of the current mesh object part
                for (int j = 0; j < mesh.getSubmeshCount(); ++j) {
                    appearance = mesh.getAppearance(j);
                    if (appearance != null) {

                        // Without a material no lighting is applied
                        appearance.setMaterial(null);

                        compositingMode = appearance.getCompositingMode();
                        if (compositingMode != null) {
                            compositingMode.setBlending(CompositingMode.REPLACE);
                        }
                    }
                }
            } else if (child instanceof Light) {
                ((Light) child).setColor(0xFFFFFF);

            } else if (child instanceof Group) {
                // Recursion reaches meshes and lights at any depth below the model root.
                resetAppearance((Group) child);
            }
        }

        mesh = null;
        child = null;
        model = null;
        appearance = null;
        compositingMode = null;

        // The local references are cleared and a collection is requested after each level of
        // recursion, including the nested calls.
        Runtime.getRuntime().gc();
    }

    // Initial appearance
    public static final void setupAppearance(Group model) {
        Mesh mesh;
        Node child;
        Appearance appearance;
        CompositingMode compositingMode;

        // Unlike resetAppearance, this keeps materials and leaves lights untouched. It sets
        // replace blending on texture unit 0 and on the compositing mode of every submesh of each
        // mesh, recursing into child groups.
        for (int i = model.getChildCount() - 1; i >= 0; --i) {
            child = model.getChild(i);
            if (child instanceof Mesh) {
                mesh = (Mesh) child;

                for (int j = 0; j < mesh.getSubmeshCount(); ++j) {
                    appearance = mesh.getAppearance(j);
                    if (appearance != null) {
                        if (appearance.getTexture(0) != null) {
                            appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                        }

                        compositingMode = appearance.getCompositingMode();
                        if (compositingMode != null) {
                            compositingMode.setBlending(CompositingMode.REPLACE);
                        }
                    }
                }
            } else if (child instanceof Group) {
                setupAppearance((Group) child);
            }
        }

        mesh = null;
        child = null;
        model = null;
        appearance = null;
        compositingMode = null;

        Runtime.getRuntime().gc();
    }

    /**
     * Expects the outer group built by loadModel, because it casts child 0 to Group and resets its
     * orientation. It clears the outer group's translation, orientation and general transform to
     * identity so the model can be reused from scratch.
     */
    public static final void resetTransform(Group model) {
        model.setTranslation(0.0f, 0.0f, 0.0f);
        model.setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
        Transform transform = new Transform();
        transform.setIdentity();
        model.setTransform(transform);
        model.getCompositeTransform(transform);
        ((Group) model.getChild(0)).setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
        // Detaches the model from any parent so that it can be added to a new scene graph without
        // a conflict.
        Group modelParent = (Group) model.getParent();
        if (modelParent != null) modelParent.removeChild(model);

        // Removes the shadow (user ID 4000, from addShadow) and the nos mesh (user ID 4001, from
        // addNos). find returns only the first match, so each call removes at most one of each.
        Node shadow = (Node) model.find(4000);
        if (shadow != null) ((Group) shadow.getParent()).removeChild(shadow);
        Node nos = (Node) model.find(4001);
        if (nos != null) ((Group) nos.getParent()).removeChild(nos);
        // Re-enables rendering in case the model had been hidden.
        model.setRenderingEnable(true);
    }

    /**
     * Returns a new outer group whose only child is the loaded scene root. Placement is applied to
     * the outer group, while the inner root keeps its authored transform.
     */
    public static final Group loadModel(int modelId, boolean fullBody) {
        Group group = new Group(); // Used for position and orientation
        Group model = new Group(); // The loaded model is contained in this group
        Object3D[] objects2 = null;

        try {
            objects2 = Loader.load("/" + getPlayerName(modelId) + ".m3g");
            // Assumes the first loaded object is a Group. A missing file or a different root type
            // falls back to an empty group, so callers always get a two-level structure.
            model = (Group) objects2[ 0];
        } catch (Exception e) {
            objects2 = null;
            model = new Group();
        }

        // Models that are not full body lose their materials and get replace blending and white
        // lights through resetAppearance.
        if (!fullBody) resetAppearance(model);

        group.addChild(model);

        model = null;
        objects2 = null;

        Runtime.getRuntime().gc();
        return group;
    }

    // Adds the blob shadow mesh, scaled to the size of the model.
    public static final void addShadow(Group model, int modelId, boolean fullBody) {
        try {
            // Full-body models use shadow.m3g, and the others use shadowlow.m3g.
            Object3D[] objects2 = Loader.load("/shadow" + ((fullBody)? "": "low") + ".m3g");

            Mesh mesh = (Mesh) objects2[ 0];
            mesh.setUserID(4000);
            // The blob is scaled on x and z to 90 % of the model's measured width and length, and
            // y is left at 1. A model 2.0 wide and 4.0 long gives a scale of (1.8, 1, 3.6).
            mesh.setScale(modelSizes[modelId][0] * 0.9f, 1.0f, modelSizes[modelId][2] * 0.9f);
            model.addChild(mesh);

            objects2 = null;
            mesh = null;

        } catch (Exception e) {
            // Any failure leaves the model without a shadow, including a missing file, a root that
            // is not a Mesh, or a modelId outside modelSizes.
            return;

        }
    }

    /**
     * The nos mesh is tagged with user ID 4001 so that resetTransform can find and remove it. The
     * mesh is returned to the caller, or null if loading failed.
     */
    public static final Mesh addNos(int modelId, Group model) {
        Mesh nosMesh = null;
        try {
            Object3D[] objects = Loader.load("/nos.m3g");
            nosMesh = (Mesh) objects[ 0];
            nosMesh.setUserID(4001);
            // The mesh is placed a quarter of the width to the side, 0.3 up, and half the length
            // behind the origin. For a model 2.0 wide and 4.0 long that is (0.5, 0.3, -2.0).
            nosMesh.setTranslation(modelSizes[modelId][0] / 4.0f, 0.3f, -modelSizes[modelId][2] / 2.0f);
            model.addChild(nosMesh);
            objects = null;
        } catch (Exception e) {
        }
        return nosMesh;
    }

    /**
     * Builds one texture from the base image player.png, with an optional decal drawn over it, and
     * then tints the result. Returns null if any step throws, including image loading and texture
     * creation.
     */
    public static final Texture2D createDecalTexture(int decalId, boolean modulate, int newColor) {
        Texture2D originalTexture = null;
        Texture2D decalTexture = null;
        Image image = null;
        Image decalImage = null;
        Image image2 = null;
        Image originalImage = null;
        int[] argb = null;

        // Add texture
        try {
            originalImage = Image.createImage("/player.png");
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();

            // A mutable copy is needed so that the decal can be drawn on top and the combined
            // pixels read back.
            image2 = Image.createImage(width, height);
            image2.getGraphics().drawImage(originalImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // A decalId of 0 or less skips the overlay and leaves only the tinted base image.
            if (decalId > 0) {
                decalImage = Image.createImage("/decal" + decalId + ".png");
                image2.getGraphics().drawImage(decalImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            argb = new int[width * height];
            image2.getRGB(argb, 0, width, 0, 0, width, height);

            // Tint the pixels to the new color
            tintPixels(argb, newColor, width, height);

            // The pixels are rebuilt without alpha, so the texture image is opaque; Image2D.RGB
            // also drops alpha.
            image = Image.createRGBImage(argb, width, height, false);

            Image2D originalImage2D = new Image2D(javax.microedition.m3g.Image2D.RGB, image);
            originalTexture = new Texture2D(originalImage2D);

            // modulate chooses between multiplying the texture with the lit surface color and
            // replacing that color outright.
            if (!modulate) originalTexture.setBlending(Texture2D.FUNC_REPLACE);

            else originalTexture.setBlending(Texture2D.FUNC_MODULATE);

            decalTexture = originalTexture;
        } catch (Exception e) {
            decalTexture = null;
            originalTexture = null;
        }

        image = null;
        image2 = null;
        decalImage = null;
        originalImage = null;

        return decalTexture;
    }

    /**
     * Takes the outer group from loadModel and puts the new texture on unit 0 of every submesh of
     * the meshes directly under child 0. If building the texture failed, the null result clears
     * unit 0 on those submeshes.
     */
    public static final void applyDecal(Group carGroup, int decalId, boolean modulate, int newColor) {
        Texture2D decalTexture = createDecalTexture(decalId, modulate, newColor);

        // Set the texture on every submesh of the model
        Group model = (Group) carGroup.getChild(0);
        for (int i = 0; i < model.getChildCount(); ++i) {
            if (model.getChild(i) instanceof Mesh) {
                Mesh mesh = (Mesh) model.getChild(i);
                for (int j = 0; j < mesh.getSubmeshCount(); ++j) {
                    Appearance appearance = mesh.getAppearance(j);
                    appearance.setTexture(0, decalTexture);
                    appearance = null;
                }
            }
        }
        decalTexture = null;
        model = null;

        Runtime.getRuntime().gc();
    }

    /**
     * The mask packs the part choices: bits 0-1 low, 2-3 mid, 4-5 top, 6-7 high, 8-9 decal and
     * 10-11 tint. All parts are hidden first, then the chosen meshes are shown. The texture is
     * rebuilt only when bits 8-11 differ from lastMask.
     */
    public static final void updateVisibleParts(Group model, int mask, int lastMask, boolean fullBody) {
        Mesh mesh = null;
        int selection = 0;

        hideAllParts(model);

        // A value of 0 in bits 0-1 shows no low part, and values 1-3 pick lowLayerIds[value - 1].
        // For example, mask 0x0A5 has 01 here and shows ID 2002.
        if ((selection = mask & 0x00000003) > 0)
            if ((mesh = (Mesh) model.find(lowLayerIds[(selection >> 0) - 1])) != null) mesh.setRenderingEnable(true);

        // High parts use bits 6-7 in the same way. For mask 0x0A5 this is binary 10, so
        // highLayerIds[1], ID 2004, is shown.
        if ((selection = mask & 0x000000C0) > 0)
            if ((mesh = (Mesh) model.find(highLayerIds[(selection >> 6) - 1])) != null) mesh.setRenderingEnable(true);

        // Top and mid parts are always shown, because values 0 and 1 both select index 0. For mask
        // 0x0A5, bits 4-5 are binary 10, which selects topLayerIds[1], ID 2010.
        selection = (mask & 0x00000030) >> 4;
        if (selection > 0) selection -= 1;

        if ((mesh = (Mesh) model.find(topLayerIds[selection])) != null) mesh.setRenderingEnable(true);

        // For mask 0x0A5, bits 2-3 are 01, which becomes index 0 and shows midLayerIds[0], ID
        // 2006.
        selection = (mask & 0x0000000C) >> 2;
        if (selection > 0) selection -= 1;

        if ((mesh = (Mesh) model.find(midLayerIds[selection])) != null) mesh.setRenderingEnable(true);

        // Decal and color; the texture is rebuilt only when one of them changed
        int decalId = (mask & 0x00000300) >> 8;
        // lastMask only serves to skip rebuilding the texture when neither decal nor tint changed.
        boolean decalChanged = ((lastMask & 0x00000300) >> 8) != decalId;
        // To force the first texture build, pass a lastMask whose bits 8-11 differ from the mask;
        // equal bits skip the rebuild.
        boolean colorChanged = ((mask & 0x00000C00) >> 10) != ((lastMask & 0x00000C00) >> 10);

        // Tint index 0-3 comes from bits 10-11. For example, mask 0x500 gives tint index 1 and
        // decal 1.
        int color = tintColors[(mask & 0x00000C00) >> 10];

        // fullBody doubles as the modulate flag, so full-body models multiply the texture with
        // lighting and the others replace it.
        if (decalChanged || colorChanged) {
            applyDecal(model, decalId, fullBody, color);
        }
    }

    /**
     * Every ID in the four arrays must exist as a Mesh under model. A missing one makes find
     * return null, and a NullPointerException follows.
     */
    public static final void hideAllParts(Group model) {
        for (int i = 0; i < lowLayerIds.length; ++i) {
            ((Mesh) model.find(lowLayerIds[i])).setRenderingEnable(false);
            ((Mesh) model.find(highLayerIds[i])).setRenderingEnable(false);
            ((Mesh) model.find(midLayerIds[i])).setRenderingEnable(false);
            ((Mesh) model.find(topLayerIds[i])).setRenderingEnable(false);
        }
    }

    /**
     * Returns the first World in load order, or null when the array holds none.
     */
    public static final World findWorld(Object3D[] objects) {
        for (int i = 0; i < objects.length; ++i)
            if (objects[ i] instanceof World) return (World) objects[ i];
        return null;

    }

    /**
     * Reduces the argument to at most tan 15° before calling the polynomial, then undoes each
     * reduction. For example, with -2: it is negated to 2, the reciprocal gives 0.5, and the shift
     * gives about -0.0600. The polynomial returns about -0.0600, adding 30° gives 0.4636, taking
     * it from 90° gives 1.1071, and negating gives -1.1071 radians.
     */
    private static double atanApprox(double argument) {
        boolean reciprocal = false;
        boolean largeAngle = false;
        boolean negativeArgument = false;

        if (argument < 0.0) {
            negativeArgument = true;
            argument = -argument;
        }

        // atan(arg) = 90 - atan(1 / arg) for arg > 1
        if (argument > 1.0) {
            reciprocal = true;
            argument = 1.0 / argument;
        }

        // atan(arg) = 30 + atan((arg - 1/sqrt(3)) / (1 + arg/sqrt(3))), for arg > tan(15)
        if (argument > tan15) {
            largeAngle = true;
            argument = (argument - tan30) / (1 + tan30 * argument);
        }

        // After the reductions, |argument| is at most tan 15°, which is the range the rational
        // coefficients serve.
        double x = atanPolynomial(argument);

        if (largeAngle) x += Math.PI / 6.0; // 30

        if (reciprocal) x = (Math.PI / 2.0) - x; // 90

        if (negativeArgument) x = -x;

        return x;
    }

    /**
     * Measures the angle from the +y axis toward +x, in degrees 0-360 unless rad is set. (1, 1)
     * gives 45, (1, -1) gives 135 and (-1, 1) gives 315. When y is 0, negative x gives 270, and
     * every other x, including 0, gives 90.
     */
    public static final float angleOf(float x, float y, boolean rad) {
        float angle;
        if (y == 0.0f) {
            if (x < 0.0f) angle = 270.0f;
            else angle = 90.0f;
        } else {
            // The ratio is x over y, so the raw angle lies in -90 to 90 relative to the y axis.
            angle = (float) Math.toDegrees(atanApprox(x / y));
            // With y below 0, a positive x reflects the angle to 180 - |a|, and x at or below 0
            // adds 180. With y above 0, a negative x becomes 360 - |a|.
            if (y < 0.0f)
                if (x > 0.0f) angle = 180.0f - Math.abs(angle);
                else angle += 180.0f;
            else if (x < 0.0f) angle = 360.0f - Math.abs(angle);

            // Wraps a result that reached exactly 360 back to 0.
            angle = normalizeAngle(angle);
        }

        if (rad) angle = (float) Math.toRadians(angle);

        return angle;

    }

    // Returns the width of the string in text (the width of the string when drawn on screen).
    public static final int getTextWidth(String text) {
        // Measures uppercase text, because the glyph set holds capitals only. With tight spacing
        // each character loses one pixel and one is added back at the end, so widths 6 and 7 give
        // 12, and an empty string gives 1.
        String capicals = text.toUpperCase();
        int width = 0;
        for (int i = 0; i < capicals.length(); ++i)
            width += getCharWidth(capicals.charAt(i)) - ((tightSpacing)? 1: 0);

        // The final +1 restores the pixel trimmed from the last glyph, because that glyph has no
        // following neighbor to overlap.
        return width + ((tightSpacing)? 1: 0);
    }

    /**
     * drawTextAligned uses this fixed 10-pixel line height for vertical anchoring, not textHeight.
     */
    public static final int getLineHeight() {
        return 10;

    }

    public static final int getMaxGlyphWidth() {
        return maxGlyphWidth;

    }

    public static final void drawText(Graphics g, String text, int x, int y) {
        drawTextAligned(g, text, x, y, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Affects every later drawTextAligned and getTextWidth call until it is changed again.
     */
    public static final void setCondensed(boolean condensedSpacing) {
        tightSpacing = condensedSpacing;

    }

    /**
     * LEFT takes precedence over RIGHT, and with neither the text is centered. TOP takes
     * precedence over BOTTOM, and any other vertical anchor, including BASELINE, centers on half
     * of getLineHeight. Glyphs are then drawn one by one from the bitmap font.
     */
    public static final void drawTextAligned(Graphics g, String text, int x, int y, int anchor) {
        int alignedX = 0,
        alignedY = 0;

        // The anchor is interpreted like the anchor of Graphics.drawString
        // Constants for alignment in the x axis
        if ((anchor & Graphics.LEFT) > 0)
            alignedX = x;
        else if ((anchor & Graphics.RIGHT) > 0)
            alignedX = x - getTextWidth(text);
        else alignedX = x - getTextWidth(text) / 2;

        // Constants for alignment in the y axis
        if ((anchor & Graphics.TOP) > 0)
            alignedY = y;
        else if ((anchor & Graphics.BOTTOM) > 0)
            alignedY = y - getLineHeight();
        else alignedY = y - getLineHeight() / 2;

        alignedY -= 4; // Fixed vertical adjustment of the glyphs
        int imgWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Only ASCII and the Latin-1 lowercase ranges are uppercased. Code 247 sits between
            // the two Latin-1 ranges and stays unchanged, because it has its own glyph.
            if ((c >= 'a' && c <= 'z') || (c >= 'à' && c <= 'ö') || (c >= 'ø' && c <= 'ÿ'))
                c = Character.toUpperCase(c);

            imgWidth = getCharWidth(c);
            if ((c == ' ') || (c == (char) 160)) // 160-char is a nonbreakable space
                imgWidth = 5;
            else g.drawImage(fontGlyphs[charToIndex(c)], alignedX, alignedY, Graphics.TOP | Graphics.LEFT);
            // The pen advances by each glyph's width, one pixel less when tight spacing is on.
            // Characters that charToIndex does not map are drawn and measured as glyph 0.
            alignedX += imgWidth - ((tightSpacing)? 1: 0);
        }
    }

    /**
     * Returns the first object of line.m3g as a Mesh. Only IOException is caught, so a first
     * object of another type throws ClassCastException to the caller.
     */
    public static final Mesh loadLine(int rgbColor) {
        Mesh mesh = null;
        try {
            Object3D[] objects = Loader.load("/line.m3g");
            mesh = (Mesh) objects[ 0];
        } catch (IOException ex) {
        }
        return mesh;
    }

    /**
     * The image is wrapped as RGBA, so its alpha is kept. Returns null only when the image cannot
     * be created.
     */
    public static final Image2D createImage2D(String filename) {
        Image image = null;
        Image2D image2D = null;
        try {
            image = Image.createImage(filename);
        } catch (Exception e) {
            return null;
        }
        image2D = new Image2D(Image2D.RGBA, image);
        return image2D;
    }

    /**
     * Corrects by one turn in either direction only, so inputs from -360 up to (but not including)
     * 720 come back within 0-360.
     */
    public static final float normalizeAngle(float angle) {
        if (angle >= 360) angle -= 360.0f;
        else if (angle < 0) angle = 360.0f + angle;
        return angle;

    }

    /**
     * Splits on single spaces, so n spaces always give n + 1 words, and consecutive spaces yield
     * empty strings. For example, "a  b" becomes "a", "", "b".
     */
    public static final String[] splitWords(String text) {
        int len = 0;
        for (int i = 0; i < text.length(); ++i)
            if (text.charAt(i) == ' ') ++len;
        String[] words = new String[len + 1];
        int wordsIndex = 0;

        int text1 = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ' ') {
                words[ wordsIndex++] = text.substring(text1, i);
                text1 = i + 1;
            }
        }

        words[ wordsIndex] = text.substring(text1, text.length());
        return words;
    }

    /**
     * Greedy word wrap measured with the system font. A word that overflows starts a new line, and
     * a word that is exactly "\n", written between spaces, forces a break.
     */
    public static final String[] wrapTextPixels(String text, int width) {
        Vector lines = new Vector();
        String[] words = splitWords(text);
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < words.length; ++i) {
            // The newline must be a separate token between spaces, because splitWords splits on
            // spaces only.
            if (words[ i].equals("\n")) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            } else if (font.stringWidth(line.toString() + " ") + font.stringWidth(words[ i]) > width) {
                // The test counts a space even on an empty line, so a first word wider than width
                // pushes an empty line before it.
                lines.addElement(line.toString());
                line = new StringBuffer(words[ i]);
            } else {
                if (line.length() != 0) line.append(" ");
                line.append(words[ i]);
            }
            // The last word always flushes the current line, so text of one word yields at least
            // one line.
            if (i == words.length - 1) lines.addElement(line.toString());
        }
        String[] array = new String[lines.size()];
        for (int i = 0; i < array.length; ++i)
            array[ i] = (String) lines.elementAt(i);

        lines = null;
        words = null;
        line = null;

        Runtime.getRuntime().gc();

        return array;
    }

    /**
     * Same wrapping as wrapTextPixels, but measured with the bitmap font through getTextWidth, so
     * it follows the tight spacing setting.
     */
    public static final String[] wrapTextWidth(String text, int width) {
        Vector lines = new Vector();
        String[] words = splitWords(text);
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < words.length; ++i) {
            if (words[ i].equals("\n")) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            } else if (getTextWidth(line.toString() + " ") + getTextWidth(words[ i]) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer(words[ i]);
            } else {
                if (line.length() != 0) line.append(" ");
                line.append(words[ i]);
            }
            if (i == words.length - 1) lines.addElement(line.toString());
        }
        String[] array = new String[lines.size()];
        for (int i = 0; i < array.length; ++i)
            array[ i] = (String) lines.elementAt(i);
        lines = null;
        words = null;
        line = null;
        Runtime.getRuntime().gc();
        return array;
    }

    /**
     * Runs during class initialization. It reads the glyph boundaries from fontpositions.txt, then
     * copies each column slice of font.png into its own image with alpha.
     */
    private static Image[] loadFontGlyphs() {
        Image image = null;
        Image[] bitmapsFont = null;
        int[] argb = null;
        int w = 0;
        String[] strs = null;

        // Starting at -1 guarantees that the first glyph width, even 0, becomes the maximum.
        maxGlyphWidth = -1;

        // read all lines (= positions) of this offset-array
        strs = readLines("/fontpositions.txt");
        glyphOffsets = new short[strs.length];
        for (int i = 0; i < glyphOffsets.length; ++i)
            glyphOffsets[ i] = (short) Integer.parseInt(strs[ i]); // convert back into short-type
        strs = null;

        bitmapsFont = new Image[glyphOffsets.length - 1];
        image = loadImage("/font.png");
        // Every glyph image uses the full strip height, so glyphs are aligned at the top.
        fontImageHeight = (byte) image.getHeight();

        for (int i = 0; i < bitmapsFont.length; ++i) // Bitmap #i is made up of both i and i+1
        {
            // Glyph i spans from boundary i to boundary i+1. For example, offsets 0, 6 and 13 give
            // glyphs of width 6 and 7.
            w = glyphOffsets[ i + 1] - glyphOffsets[ i];
            if (w > maxGlyphWidth) maxGlyphWidth = w;

            argb = new int[w * fontImageHeight];
            image.getRGB(argb, 0, w, glyphOffsets[ i], 0, w, fontImageHeight);
            bitmapsFont[ i] = Image.createRGBImage(argb, w, fontImageHeight, true);
        }

        image = null;
        argb = null;
        return bitmapsFont;
    }

    /**
     * Space and non-breaking space are fixed at 5 pixels and have no glyph. Every other character
     * is measured by its slice in glyphOffsets, and unmapped characters are measured as glyph 0.
     */
    public static final short getCharWidth(char ch) {
        if ((ch == ' ') || (ch == (char) 160)) // 160-character is a nonbreakable space
            return 5;
        int index = charToIndex(ch);
        return (short) (glyphOffsets[ index + 1] - glyphOffsets[ index]);
    }

    /**
     * Inverse of charToIndex. Indices 0-63 map to codes 33-96, 64-67 to 123-126, 68-79 to 161-172,
     * 80-129 to 174-223, and 130 to 247. Any other index returns 33.
     */
    public static final char indexToChar(int charIndex) {
        if (charIndex >= 0 && charIndex <= 63) return (char) (charIndex + 33);
        else if (charIndex >= 64 && charIndex <= 67) return (char) (charIndex - 64 + 123);
        else if (charIndex >= 68 && charIndex <= 79) return (char) (charIndex - 68 + 161);
        else if (charIndex >= 80 && charIndex <= 129) return (char) (charIndex - 80 + 174);
        else if (charIndex == 130) return (char) 247;
        return 33;
    }

    public static final int getGlyphCount() {
        return glyphOffsets.length - 2;

    }

    /**
     * Packs the supported codes into consecutive glyph indices by skipping the lowercase letters,
     * code 173 and codes above 223. For example, 'A' (65) gives 32 and code 201 gives 107. Every
     * unsupported code returns 0, the same glyph as code 33.
     */
    public static final int charToIndex(char ch) {
        if (ch >= 33 && ch <= 96) return ch - 33;
        else if (ch >= 123 && ch <= 126) return ch - 33 - 26;
        else if (ch >= 161 && ch <= 172) return ch - 33 - 60;
        else if (ch >= 174 && ch <= 223) return ch - 33 - 61;
        else if (ch == 247) return ch - 33 - 84;

        return 0;
    }

    /**
     * Evaluates x(p3 + p2x² + p1x⁴) / (q3 + q2x² + q1x⁴ + x⁶) in nested form. Near 0 it approaches
     * x * p3 / q3, which is almost exactly x and matches the slope of atan.
     */
    private static final double atanPolynomial(double x) {
        double x2 = x * x;
        double numerator = x * (p3 + x2 * (p2 + x2 * p1));
        double denominator = q3 + x2 * (q2 + x2 * (q1 + x2));

        return numerator / denominator;
    }

    // Numerator coefficients of the rational approximation of atan(x)/x for |x| <= tan(15):
    private static final double p3 = 48.70107004404898,
    p2 = 49.532626377225434,
    p1 = 9.40604244231624;

    // Denominator coefficients.
    private static final double q3 = 48.70107004404996,
    q2 = 65.76631639089562,
    q1 = 21.587934067020264;

    /**
     * These values are computed at run time, so they are assigned only after the models and glyphs
     * are loaded. atanApprox is not called during initialization, so they are ready before use.
     */
    private static final double tan30 = Math.tan(Math.PI / 6.0);
    private static final double tan15 = Math.tan(Math.PI / 12.0);

    /**
     * ********************************** INITIALIZATION ***************************
     */
    // Loads the 3 player models (brian, dom and player)
    private static Group[] loadModels() {
        Group[] groups = new Group[3];

        for (int i = 0; i < groups.length; ++i) {
            // Only the last model, index 2, is loaded as full body. Models 0 and 1 go through
            // resetAppearance.
            groups[ i] = loadModel(i, (i == 2));
        }

        return groups;
    }

    // Creates arrays containing with the size of the player models in these formats:
    // <playerNr><width, height, length>
    private static float[][] computeModelSizes() {
        // Measures the mesh with user ID 3000 in each model. A model without that mesh keeps a
        // zero row, which gives its shadow a zero scale in addShadow.
        float[][] sizes = new float[models.length][3];
        for (int i = 0; i < sizes.length; ++i) {
            Mesh mesh = (Mesh) models[ i].find(3000);
            if (mesh != null) measureMesh(mesh, sizes[ i]);
        }

        Runtime.getRuntime().gc();
        return sizes;
    }

    // Stores the extents of the mesh's vertex positions (x, y, z) in result
    private static void measureMesh(Mesh mesh, float[] result) {
        // Get the mesh vertex data
        float[] scaleBias = new float[4];
        float minX = 0.0f,
                maxX = 0.0f,
                minY = 0.0f,
                maxY = 0.0f,
                minZ = 0.0f,
                maxZ = 0.0f;

        // Expects a mesh whose positions use the scale and bias of M3G vertex buffers. scaleBias
        // receives the scale followed by the x, y and z bias.
        VertexBuffer vertexBuffer = mesh.getVertexBuffer();
        VertexArray positions = vertexBuffer.getPositions(scaleBias);
        float[] tempPoint = new float[vertexBuffer.getVertexCount() * 4];

        // Apply the position scale and bias to the vertex data
        Transform transform = new Transform();
        // Translating after scaling makes each point scale * p + bias, which is the position the
        // mesh actually renders at.
        transform.postTranslate(scaleBias[1], scaleBias[2], scaleBias[3]);
        transform.postScale(scaleBias[0], scaleBias[0], scaleBias[0]);
        transform.transform(positions, tempPoint, true);

        // The transformed data holds four floats per vertex, with w at p + 3 left unused.
        for (int p = 0; p < tempPoint.length; p += 4) {
            if (tempPoint[ p] < minX) minX = tempPoint[ p];
            else if (tempPoint[ p] > maxX) maxX = tempPoint[ p];

            if (tempPoint[ p + 1] < minY) minY = tempPoint[ p + 1];
            else if (tempPoint[ p + 1] > maxY) maxY = tempPoint[ p + 1];

            if (tempPoint[ p + 2] < minZ) minZ = tempPoint[ p + 2];
            else if (tempPoint[ p + 2] > maxZ) maxZ = tempPoint[ p + 2];

        }

        // The minimums and maximums start at 0, so each extent always includes the origin.
        // Vertices whose x spans 0.5 to 1.5 give a width of 1.5.
        result[ 0] = maxX - minX;
        result[ 1] = maxY - minY;
        result[ 2] = maxZ - minZ;
        tempPoint = null;
        transform = null;
        scaleBias = null;
        positions = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Takes the average channel difference of fore minus back, and subtracts it from every channel
     * of newColor while keeping newColor's alpha. With a white fore and a back of 0x808080 the
     * difference is 127, so a white newColor becomes 0x808080 with its alpha.
     */
    private static int blendColor(int foreRgb, int backRgb, int newColor) {
        // Get the difference between the colors (channel-based)
        int diff = (((foreRgb & 0xFF0000) >> 16) - ((backRgb & 0xFF0000) >> 16) +
                ((foreRgb & 0x00FF00) >> 8) - ((backRgb & 0x00FF00) >> 8) +
                ((foreRgb & 0x0000FF)) - ((backRgb & 0x0000FF))) / 3;

        // Now we only change the intensity of the target color
        return (newColor & 0xFF000000) +
                (clampChannel(((newColor & 0xFF0000) >> 16) - diff) << 16) +
                (clampChannel(((newColor & 0x00FF00) >> 8) - diff) << 8) +
                (clampChannel(((newColor & 0x0000FF) - diff)));
    }

    /**
     * Keeps each channel within 0-255 so that shifting it into place cannot spill into a
     * neighboring channel.
     */
    private static int clampChannel(int value) {
        if (value < 0) value = 0;
        else if (value > 0xFF) value = 0xFF;
        return value;
    }

    /**
     * Recolors the texture pixels in place by their brightness, except in the region excluded by
     * position and the red range excluded by color.
     */
    private static void tintPixels(int[] argb, int newColor, int width, int height) {
        for (int i = 0; i < argb.length; ++i) {
            // Pixels with row above 108 and column above 105 are skipped. With width 256, index
            // 30000 is row 117, column 48 and is tinted, while row 117, column 200 is left as it
            // is.
            if ((i / width <= 108) || (i % width <= 105)) {
                int r = ((argb[ i] & 0x00FF0000) >> 16);
                int g = ((argb[ i] & 0x0000FF00) >> 8);
                int b = ((argb[ i] & 0x000000FF));

                // Pixels inside this red color range keep their color
                if ((r <= 160) || (r >= 240) || (g <= 0) || (g >= 80) || (b <= 0) || (b >= 64))
                    argb[ i] = blendColor(0xFFFFFFFF, argb[ i], newColor);
            }
        }
    }

    /**
     * Returns -1 for any name other than the three sizes, and createFont then keeps SIZE_SMALL.
     */
    private static int sizeFromName(String size) {
        if (size.equals("SIZE_SMALL")) return Font.SIZE_SMALL;
        else if (size.equals("SIZE_MEDIUM")) return Font.SIZE_MEDIUM;
        else if (size.equals("SIZE_LARGE")) return Font.SIZE_LARGE;
        return -1;
    }

    // Returns the system font with the size given in properties.txt
    private static Font createFont() {
        // Runs first during class initialization. It takes the size of the system font from the
        // Font_Size property and sets textHeight from Font_Height.
        String[] properties = null;
        properties = GameResources.readLines("/properties.txt");
        int size = Font.SIZE_SMALL;

        String fontSize = GameMidlet.findProperty(properties, "Font_Size");
        if (fontSize != null && sizeFromName(fontSize) != -1) {
            size = sizeFromName(fontSize);
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);

        // Read the font height and char width properties
        String auxString = GameMidlet.findProperty(properties, "Font_Height");
        int auxValue = 0;

        // Try to parse the desired height from the properties file. If the
        // parse fails, use the value returned from Font.getHeight()
        try {
            // A missing property makes parseInt throw NumberFormatException, so an absent
            // Font_Height and an unparsable one both fall back to the font's own height.
            textHeight = Integer.parseInt(auxString);
        } catch (Exception e) {
            textHeight = font.getHeight();
        }

        // The char width is parsed but not used
        auxString = GameMidlet.findProperty(properties, "Font_Char_Width");
        try {
            auxValue = Integer.parseInt(auxString);
        } catch (Exception e) {
            auxValue = 0;
        }

        properties = null;
        return font;
    }

}
