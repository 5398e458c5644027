/*
 * Drives the main menu's secret key sequences. keySequence turns each action of a sequence into a
 * key press, and the test uses it to switch training mode on and then off, checking what each
 * switch unlocks and restores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SecretKeysTest {
    /**
     * Maps each action index from GameMidlet.secretSequences to a key code; indices 7 to 10 are
     * the four direction keys.
     */
    private static final int[] MENU_KEYS = { 0, 0, 0, 0, 0, 0, 0, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };

    /** Keys the main menu's secret sequence for that option (see GameMidlet.secretSequences). */
    static void keySequence(int option) throws Exception {
        for (int action : GameMidlet.secretSequences[option])
            Phone.key(MENU_KEYS[action]);
    }

    /** Keys the main menu's sequence for option 0 (training), then its confirmation page. */
    private static String sequence() throws Exception {
        Phone.menu(0);
        keySequence(0);
        Phone.menu(18);
        // The confirmation page's first entry is read before FIRE leaves the page.
        String page = ((String[]) Phone.field("items"))[0];
        Phone.hold(Phone.FIRE, 300);
        return page;
    }

    @Test
    public void trainingSequenceUnlocksEverythingAndSwitchingItOffRestoresTheGame() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        midlet.account.add(700); // as a won race would
        assertEquals("Unlock all: on", sequence());
        assertTrue(midlet.trainingMode);
        assertEquals(9999, midlet.account.getValue());
        assertEquals(3, midlet.progress.getUnlockedCount());
        assertTrue(midlet.progress.isFiveAvailable() && midlet.progress.isSevenAvailable());

        // The same sequence toggles the option, so the second run switches training off.
        assertEquals("Unlock all: off", sequence());
        assertFalse(midlet.trainingMode);
        // The 700 held before training returns, replacing the 9999 that training set.
        assertEquals(700, midlet.account.getValue());
        assertEquals(1, midlet.progress.getUnlockedCount());
        assertFalse(midlet.progress.isFiveAvailable());
        Phone.menu(0);
    }
}
