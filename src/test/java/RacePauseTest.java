import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a single race: options, controls list, resume, the phone's pause, quit. */
public class RacePauseTest {
    @Test
    public void pauseMenu() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        RaceDrivingTest.fireIntoRace(); // Play > single races > first series, track, car, stage, opponent
        Phone.waitFor("racing", 30000, () -> Phone.state() == 3);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
        assertEquals(GameResources.getText(157), ((String[]) Phone.field("menuItems"))[0]);
        // Kept to show that the clock stands still while paused and in the pause sub-pages.
        float time = (Float) Phone.field("timeRemaining");
        Phone.key(Phone.DOWN, Phone.FIRE); // options
        assertEquals(16, Phone.state());
        boolean sound = midlet.soundOn;
        Phone.key(Phone.FIRE);
        // FIRE on the first option toggles sound.
        assertEquals(!sound, midlet.soundOn);
        Phone.key(Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // the last item, the slider: one step right
        assertEquals(16, Phone.state());
        assertEquals(2f, midlet.soundVolume, 0);
        assertEquals(57f, RaceDrivingTest.car().turnRate, 0);
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // the controls list
        assertEquals(17, Phone.state());
        // The very same array, so the page shows the MIDlet's own help lines.
        assertSame(midlet.helpLines, Phone.field("helpLines"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state());
        // Compared exactly: no race time may pass while paused.
        assertEquals(time, (Float) Phone.field("timeRemaining"), 0);
        Phone.key(Phone.FIRE); // resume
        Phone.waitFor("racing again", 5000, () -> Phone.state() == 3);

        // The phone's own pause must open the same pause menu (state 6) as SOFT_LEFT.
        midlet.pauseApp();
        assertEquals(6, Phone.state());
        // UP from the first entry reaches the last one, quit; state 18 is its confirmation page.
        Phone.key(Phone.UP, Phone.FIRE); // quit, then confirm
        assertEquals(18, Phone.state());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the series list", 20000, () -> Phone.scene() instanceof GameMenuScreen && Phone.state() == 3);
    }
}
