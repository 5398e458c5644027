import static org.junit.Assert.*;

import org.junit.Test;

public class SecretKeysTest {
    private static final int[] MENU_KEYS = { 0, 0, 0, 0, 0, 0, 0, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };

    private static Object menu(String field) throws Exception { return Phone.field(Phone.scene(), field); }

    private static void to(int state) throws Exception {
        Phone.waitFor("menu state " + state, 20000, () -> (Byte) menu("state") == state && (Byte) menu("phase") == 1);
    }

    /** Keys the main menu's sequence for option 0 (training), then its confirmation page. */
    private static String sequence() throws Exception {
        to(0);
        for (int action : GameMidlet.sizeTable[0]) {
            Phone.hold(MENU_KEYS[action], 300);
            Thread.sleep(250);
        }
        to(18);
        String page = ((String[]) menu("items"))[0];
        Phone.hold(Phone.FIRE, 300);
        return page;
    }

    @Test
    public void trainingSequenceUnlocksEverythingAndSwitchingItOffRestoresTheGame() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        midlet.carSelectScreen.add(700); // as a won race would
        assertEquals("Unlock all: on", sequence());
        assertTrue(midlet.trainingMode);
        assertEquals(9999, midlet.carSelectScreen.getValue());
        assertEquals(3, midlet.optionsScreen.getUnlockedCount());
        assertTrue(midlet.optionsScreen.isFiveAvailable() && midlet.optionsScreen.isSevenAvailable());

        assertEquals("Unlock all: off", sequence());
        assertFalse(midlet.trainingMode);
        assertEquals(700, midlet.carSelectScreen.getValue());
        assertEquals(1, midlet.optionsScreen.getUnlockedCount());
        assertFalse(midlet.optionsScreen.isFiveAvailable());
        to(0);
    }
}
