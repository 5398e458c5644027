// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/*
 * Reads the game's placeholder .m3g files, which are text (ISO-8859-1), not the binary M3G
 * format of the art files they stand in for.
 *
 * One object per line:      <Type> <userID> [args...]
 * userID 0 means no ID. Blank lines and lines starting with # are skipped. Two spaces of
 * indentation per level put an object under the line above it of one level less:
 *   a node (Group, Camera, Light, Mesh) under a Group or World   -> its child, in file order
 *   an Appearance under a Mesh                                    -> its next submesh
 *   a Texture2D under an Appearance                               -> its next texture unit
 *   anything else (e.g. a KeyframeSequence under a World)         -> listed by it, so find()
 *                                                                    reaches it
 * Types and args ([at x y z] on a node line sets its translation):
 *   World <id>
 *   Group <id> [at x y z]
 *   Camera <id> [active] [at x y z]     active: the enclosing World's active camera
 *   Light <id> [at x y z]
 *   Mesh <id> [x0 y0 z0 x1 y1 z1] [at x y z]
 *                   the two corners of a box: its 8 corners are the vertex positions
 *                   (scale 1, bias 0); without them the mesh has no positions and is not
 *                   picked. A mesh without Appearance lines has one submesh with none.
 *   Appearance <id>
 *   Texture2D <id> [width height]       the size of its placeholder image (default 1 1,
 *                                       powers of two)
 *   KeyframeSequence <id> <duration>    duration in milliseconds
 * load returns the top-level objects in file order.
 */
public class Loader {
    // name: a resource path such as "/track1.m3g". Throws IOException if it is missing or
    // malformed.
    public static Object3D[] load(String name) throws IOException {
        if (name == null) throw new NullPointerException();
        // Only class resources are opened here, while M3G's Loader also takes a URI as the name.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("resource not found: " + name);
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c != -1; c = in.read()) text.append((char) c);
        } finally {
            in.close();
        }

        Vector roots = new Vector();
        Object3D[] open = new Object3D[32]; // the last object read at each level
        int lineNumber = 0;
        int start = 0;
        String all = text.toString();
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            String line = all.substring(start, end);
            start = end + 1;
            lineNumber++;
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            String body = line.trim();
            if (body.length() == 0 || body.startsWith("#")) continue;
            int spaces = 0;
            while (line.charAt(spaces) == ' ') spaces++;
            int level = spaces / 2;
            if (spaces % 2 != 0 || line.charAt(spaces) == '\t' || level >= open.length || (level > 0 && open[level - 1] == null))
                throw new IOException(name + ":" + lineNumber + ": bad indentation");
            String[] words;
            Object3D o;
            try {
                words = split(body);
                o = parse(words);
            } catch (RuntimeException e) {
                throw new IOException(name + ":" + lineNumber + ": " + e);
            }
            if (level == 0) roots.addElement(o);
            else attach(open[level - 1], o, name, lineNumber);
            if (o instanceof Camera && words.length > 2 && words[2].equals("active")) {
                if (level == 0 || !(open[level - 1] instanceof World))
                    throw new IOException(name + ":" + lineNumber + ": an active camera must be under a World");
                ((World) open[level - 1]).setActiveCamera((Camera) o);
            }
            open[level] = o;
            for (int i = level + 1; i < open.length; i++) open[i] = null;
        }
        if (roots.size() == 0) throw new IOException(name + ": no objects");
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D parse(String[] w) {
        String type = w[0];
        int id = Integer.parseInt(w[1]);
        int at = w.length;
        for (int i = 2; i < w.length; i++) if (w[i].equals("at")) at = i;
        Object3D o;
        if (type.equals("World")) {
            o = new World();
        } else if (type.equals("Group")) {
            o = new Group();
        } else if (type.equals("Camera")) {
            o = new Camera();
        } else if (type.equals("Light")) {
            o = new Light();
        } else if (type.equals("Mesh")) {
            VertexBuffer vb = new VertexBuffer();
            if (at != 2 && at != 8) throw new IllegalArgumentException("a box needs 6 numbers");
            if (at == 8) {
                float[] c = new float[6];
                for (int i = 0; i < 6; i++) c[i] = Float.parseFloat(w[2 + i]);
                float[] v = new float[24];
                for (int k = 0; k < 8; k++) {
                    v[k * 3] = c[(k & 1) != 0 ? 3 : 0];
                    v[k * 3 + 1] = c[(k & 2) != 0 ? 4 : 1];
                    v[k * 3 + 2] = c[(k & 4) != 0 ? 5 : 2];
                }
                vb.positions = new VertexArray(8, 3, v);
            }
            o = new Mesh(vb, new Appearance[1]);
        } else if (type.equals("Appearance")) {
            o = new Appearance();
        } else if (type.equals("Texture2D")) {
            int width = (w.length > 3) ? Integer.parseInt(w[2]) : 1;
            int height = (w.length > 3) ? Integer.parseInt(w[3]) : 1;
            o = new Texture2D(new Image2D(Image2D.RGB, width, height));
        } else if (type.equals("KeyframeSequence")) {
            o = new KeyframeSequence(Integer.parseInt(w[2]));
        } else {
            throw new IllegalArgumentException("unknown type " + type);
        }
        o.userID = id;
        if (at < w.length) {
            if (!(o instanceof Node) || w.length != at + 4) throw new IllegalArgumentException("bad 'at'");
            ((Node) o).setTranslation(Float.parseFloat(w[at + 1]), Float.parseFloat(w[at + 2]), Float.parseFloat(w[at + 3]));
        }
        return o;
    }

    private static void attach(Object3D parent, Object3D o, String name, int lineNumber) throws IOException {
        if (parent instanceof Group && o instanceof Node) {
            ((Group) parent).addChild((Node) o);
        } else if (parent instanceof Mesh && o instanceof Appearance) {
            Mesh mesh = (Mesh) parent;
            if (mesh.appearances[0] == null) {
                mesh.appearances[0] = (Appearance) o;
                return;
            }
            Appearance[] a = new Appearance[mesh.appearances.length + 1];
            System.arraycopy(mesh.appearances, 0, a, 0, mesh.appearances.length);
            a[a.length - 1] = (Appearance) o;
            mesh.appearances = a;
        } else if (parent instanceof Appearance && o instanceof Texture2D) {
            Appearance appearance = (Appearance) parent;
            int unit = 0;
            while (unit < appearance.textures.length && appearance.textures[unit] != null) unit++;
            if (unit == appearance.textures.length) throw new IOException(name + ":" + lineNumber + ": too many textures");
            appearance.textures[unit] = (Texture2D) o;
        } else if (o instanceof Node) {
            throw new IOException(name + ":" + lineNumber + ": a node must be under a Group or World");
        } else {
            if (parent.listed == null) parent.listed = new Vector();
            parent.listed.addElement(o);
        }
    }

    private static String[] split(String s) {
        Vector words = new Vector();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && s.charAt(i) <= ' ') i++;
            int j = i;
            while (j < s.length() && s.charAt(j) > ' ') j++;
            if (j > i) words.addElement(s.substring(i, j));
            i = j;
        }
        if (words.size() < 2) throw new IllegalArgumentException("expected <Type> <userID>");
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
