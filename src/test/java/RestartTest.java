import static org.junit.Assert.*;


import org.junit.Test;

public class RestartTest {
    private static final int[] MENU_KEYS = { 0, 0, 0, 0, 0, 0, 0, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };

    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(250); } }

    private static Object scene(String field) throws Exception { return Phone.field(Phone.scene(), field); }

    private static void to(int state, int... keys) throws Exception {
        key(keys);
        Phone.waitFor("menu state " + state, 30000, () -> Phone.scene() instanceof GameMenuScreen
                && (Byte) scene("state") == state && (Byte) scene("phase") == 1);
    }

    @Test
    public void settingsLanguageProgressMoneyAndBestTimesSurviveARestart() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        to(0);
        key(Phone.DOWN);
        to(5, Phone.FIRE);
        key(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN); // sound off, vibration off
        to(21, Phone.FIRE);
        key(Phone.DOWN, Phone.DOWN);
        to(5, Phone.FIRE); // Deutsch
        to(0, Phone.SOFT_RIGHT);
        for (int action : GameMidlet.sizeTable[4]) // the secret option: key 0 wins a race
            key(MENU_KEYS[action]);
        to(18);
        to(0, Phone.FIRE);
        // Career, new game: the first race, won with key 0
        to(1, Phone.FIRE);
        key(Phone.DOWN);
        to(2, Phone.FIRE);
        to(10, Phone.FIRE);
        to(11, Phone.FIRE);
        key(Phone.FIRE);
        Phone.waitFor("the race", 60000, () -> Phone.scene() instanceof GameWorld);
        Phone.waitFor("the won race's pages", 90000, () -> {
            if (Phone.scene() instanceof GameWorld)
                key((Byte) scene("state") == 3 ? '0' : Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen;
        });
        assertEquals(12, midlet.optionsScreen.getProgressPercent());
        midlet.carSelectScreen.add(1234); // money and a best time, as laps and the name entry give them
        midlet.bestTimes[3] = 61000;
        midlet.bestNames[3] = "ZED";
        Phone.waitFor("the main menu", 30000, () -> { // the post-race page, then back
            byte state = (Byte) scene("state");
            if (state != 0)
                key(state == 12 ? Phone.FIRE : Phone.SOFT_RIGHT);
            return state == 0;
        });
        to(8, Phone.SOFT_RIGHT);
        key(Phone.FIRE);
        Phone.waitFor("the quit", 10000, () -> midlet.optionsScreen == null);

        GameMidlet again = Phone.restart();
        assertTrue("no language list", Phone.scene() instanceof IntroScene);
        assertEquals(2, again.languageIndex);
        assertFalse(again.soundOn);
        assertTrue(again.musicOn);
        assertFalse(again.vibrateOn);
        assertEquals(1234, again.carSelectScreen.getValue());
        assertEquals(12, again.optionsScreen.getProgressPercent());
        assertEquals(61000, again.bestTimes[3]);
        assertEquals("ZED", again.bestNames[3]);
    }
}
