/*
 * Walks the main menu: its five entries and cursor wrap, the width of the division-sign glyph, the
 * help page with its controls list and text, the about page with the version from the built JAD
 * file, and the exit prompt's No. Each step waits for a GameMenuScreen state through expect and
 * reads the wrapped text from wrappedLines.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    /** Entries and wrap-around, help (controls list and text), about (JAD version), exit prompt's no. */
    @Test
    public void entriesWrapAndLeadToHelpAboutAndTheExitPrompt() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        GameMenuScreen menu = (GameMenuScreen) Phone.scene();
        Phone.waitFor("the menu to take keys", 5000, () -> (Byte) Phone.field(menu, "phase") == 1);
        assertArrayEquals(texts(160, 4, 5, 6, 7), (String[]) Phone.field(menu, "items"));
        short[] offsets = (short[]) Phone.field(GameResources.class, "glyphOffsets");
        // The division sign, glyph 130 as the name wheel shows it (indexToChar), is measured from that glyph.
        assertEquals(offsets[131] - offsets[130], GameResources.getTextWidth(String.valueOf(GameResources.indexToChar(130))));
        // From entry 0, UP wraps to 4 and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.field(menu, "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.field(menu, "selectedIndex"));
        // Two '8' presses and FIRE must open page 6, whose entries are texts 88 and 89.
        Phone.press('8', '8', Phone.FIRE);
        expect(menu, 6);
        assertArrayEquals(texts(88, 89), (String[]) Phone.field(menu, "items"));

        Phone.press(Phone.FIRE);
        expect(menu, 19);
        String[] controls = (String[]) Phone.field(menu, "items");
        assertEquals(GameResources.getText(228), controls[controls.length - 1]);
        String list = String.join(" ", controls);
        assertTrue(list, list.contains(GameResources.getText(90) + " " + GameResources.getText(111)));
        // The joined list must hold each label right next to its key text, with " 5 " between
        // texts 93 and 104.
        assertTrue(list, list.contains(GameResources.getText(93) + " 5 " + GameResources.getText(104) + " " + GameResources.getText(115)));

        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        expect(menu, 20);
        // Text 231 holds line breaks as a literal backslash-n, so both sides are reduced to
        // single-spaced words before they are compared.
        assertEquals(GameResources.getText(231).replace("\\n", " ").replaceAll(" +", " "),
                String.join(" ", lines(menu)).replaceAll(" +", " ").trim());

        ((String[]) Phone.field(GameResources.class, "textTable"))[232 - 1] += " "; // a text that ends with a space wraps too
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
        expect(menu, 7);
        // Waits for building to clear and wrappedLines to be set before reading the lines.
        Phone.waitFor("the about text", 5000, () -> !(Boolean) Phone.field(menu, "building") && lines(menu) != null);
        assertTrue(String.join(" ", lines(menu)).replaceAll(" +", " ").trim()
                .endsWith(GameResources.getText(232).replace("\\n", " ").replaceAll(" +", " ").trim()));
        // "MIDlet-Version:" is 15 characters long, so substring(15) leaves only the version value.
        String version = Files.readAllLines(Paths.get("target/streetracing.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        assertEquals(GameResources.getText(12), lines(menu).get(0));
        assertTrue(lines(menu).contains(GameResources.getText(43) + version));

        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        expect(menu, 8);
        // On the exit prompt, state 8, the right soft key returns to state 0 with the same MIDlet
        // still current.
        Phone.press(Phone.SOFT_RIGHT);
        expect(menu, 0);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static void expect(GameMenuScreen menu, int state) throws Exception {
        Phone.waitFor("menu state " + state, 5000, () -> Phone.state(menu) == state);
    }

    @SuppressWarnings("unchecked")
    private static Vector<String> lines(GameMenuScreen menu) throws Exception {
        return (Vector<String>) Phone.field(menu, "wrappedLines");
    }

    private static String[] texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = GameResources.getText(ids[i]);
        return texts;
    }
}
