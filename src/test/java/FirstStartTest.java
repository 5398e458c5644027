/*
 * Checks the first-start language list: quitting from it saves no language, choosing one shows its
 * texts and stores it as record 5, and the next start skips the list and keeps that language.
 * Main-menu texts are compared with resourcetext.txt read from disk, where each language takes a
 * block of 232 lines.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FirstStartTest {
    /** The right soft key quits; German chosen shows its texts and is kept by a quit. */
    @Test
    public void languageChosenOnTheFirstStartIsKeptForTheNext() throws Exception {
        GameMidlet quitter = Phone.start();
        Phone.waitFor("the language list", 10000, () -> Phone.scene() instanceof MenuScreen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the quit from the list", 10000, () -> MIDletBridge.getCurrentMIDlet() != quitter);
        // Record 5 is still absent, since no language was chosen before the quit.
        assertFalse(quitter.hasRecord("5"));

        GameMidlet midlet = Phone.restart();
        Phone.waitFor("the language list again", 10000, () -> Phone.scene() instanceof MenuScreen);
        MenuScreen list = (MenuScreen) Phone.scene();
        // UP lands on 4 and three DOWNs on 2 (4, 0, 1, 2), so the cursor wraps both ways over five
        // rows.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.field(list, "selected"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.field(list, "selected"));
        Phone.press(Phone.SOFT_LEFT);
        GameMenuScreen menu = mainMenu();
        assertEquals(2, midlet.languageIndex);
        assertMainMenuIn(2, menu);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the exit prompt", 5000, () -> Phone.state(menu) == 8);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the quit", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Record 5 holds the language index as a single byte.
        assertArrayEquals(new byte[] { 2 }, midlet.loadRecord("5"));

        GameMidlet next = Phone.restart();
        // With record 5 present, the start goes to the intro and not to the list.
        Phone.waitFor("the intro, not the list", 10000, () -> Phone.scene() instanceof IntroScene);
        assertEquals(2, next.languageIndex);
        assertMainMenuIn(2, mainMenu());

        // An empty line in a language's range reads as an empty text, and the lines after it are read too.
        assertArrayEquals(new String[] { "Yes", "", "No" }, GameResources.readLinesRange("/emptyline.txt", 1, 3));
    }

    private static GameMenuScreen mainMenu() throws Exception {
        // Presses FIRE through the intro until the main menu is shown and its phase is 1.
        Phone.waitFor("the main menu", 60000, () -> {
            if (!(Phone.scene() instanceof GameMenuScreen))
                Phone.press(Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen && (Byte) Phone.field("phase") == 1;
        });
        return (GameMenuScreen) Phone.scene();
    }

    private static void assertMainMenuIn(int language, GameMenuScreen menu) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/resources/resourcetext.txt"), StandardCharsets.ISO_8859_1);
        String[] expected = new String[5];
        int[] ids = { 160, 4, 5, 6, 7 };
        for (int i = 0; i < ids.length; i++)
            expected[i] = lines.get(232 * language + ids[i] - 1).trim();
        assertArrayEquals(expected, (String[]) Phone.field(menu, "items"));
        String header = lines.get(232 * language + 123 - 1).trim();
        // Waits rather than asserts, so the header may be set after the items.
        Phone.waitFor("the header " + header, 5000, () -> header.equals(Phone.field(menu, "headerText")));
    }
}
