/*
 * Checks that settings, language, career progress, money and best times outlive a quit and a
 * restart. A first start sets sound and vibration off and picks Deutsch in the options, turns on
 * secret option 4, and wins the first career race with key 0. Money and a best time are then set
 * on the MIDlet directly, and the game is quit through the menu. Phone.restart keeps the same
 * record folder, so the second start reads back what the first one saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest {
    @Test
    public void settingsLanguageProgressMoneyAndBestTimesSurviveARestart() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        Phone.key(Phone.DOWN);
        Phone.menu(5, Phone.FIRE);
        Phone.key(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN); // sound off, vibration off
        Phone.menu(21, Phone.FIRE);
        Phone.key(Phone.DOWN, Phone.DOWN);
        Phone.menu(5, Phone.FIRE); // Deutsch
        Phone.menu(0, Phone.SOFT_RIGHT);
        SecretKeysTest.keySequence(4); // the secret option: key 0 wins a race
        Phone.menu(18);
        Phone.menu(0, Phone.FIRE);
        // Career, new game: the first race, won with key 0
        Phone.menu(1, Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.menu(2, Phone.FIRE);
        Phone.menu(10, Phone.FIRE);
        Phone.menu(11, Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the race", 60000, () -> Phone.scene() instanceof GameWorld);
        // During the race, state 3 means driving, so key 0 wins it; in every other state FIRE
        // steps through the pages until a menu shows.
        Phone.waitFor("the won race's pages", 90000, () -> {
            if (Phone.scene() instanceof GameWorld)
                Phone.key((Byte) Phone.field("state") == 3 ? '0' : Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen;
        });
        // The won first race counts as 12 percent, and the restarted game must report the same
        // value.
        assertEquals(12, midlet.progress.getProgressPercent());
        midlet.account.add(1234); // money and a best time, as laps and the name entry give them
        midlet.bestTimes[3] = 61000;
        midlet.bestNames[3] = "ZED";
        Phone.waitFor("the main menu", 30000, () -> { // the post-race page, then back
            byte state = (Byte) Phone.field("state");
            if (state != 0)
                Phone.key(state == 12 ? Phone.FIRE : Phone.SOFT_RIGHT);
            return state == 0;
        });
        Phone.menu(8, Phone.SOFT_RIGHT);
        Phone.key(Phone.FIRE);
        // The quit sets progress to null, so this wait ensures the first run has ended before the
        // restart.
        Phone.waitFor("the quit", 10000, () -> midlet.progress == null);

        GameMidlet again = Phone.restart();
        assertTrue("no language list", Phone.scene() instanceof IntroScene);
        // Index 2 is the Deutsch chosen above; because it was saved, the restart skips the
        // language list.
        assertEquals(2, again.languageIndex);
        assertFalse(again.soundOn);
        assertTrue(again.musicOn);
        assertFalse(again.vibrateOn);
        assertEquals(1234, again.account.getValue());
        assertEquals(12, again.progress.getProgressPercent());
        assertEquals(61000, again.bestTimes[3]);
        assertEquals("ZED", again.bestNames[3]);
    }
}
