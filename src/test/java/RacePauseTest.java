import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a single race: options, controls list, resume, the phone's pause, quit. */
public class RacePauseTest {
    private static Object f(String name) throws Exception { return Phone.field(Phone.scene(), name); }
    private static int state() throws Exception { return ((Number) f("state")).intValue(); }
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(200); } }

    @Test
    public void pauseMenu() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.waitFor("the main menu", 10000, () -> state() == 0 && (Byte) f("phase") == 1);
        Phone.waitFor("the race", 30000, () -> { // Play > single races > first series, track, car, stage, opponent
            if (!(Phone.scene() instanceof GameWorld))
                key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        Phone.waitFor("racing", 30000, () -> state() == 3);
        key(Phone.SOFT_LEFT);
        assertEquals(6, state());
        assertEquals(GameResources.getText(157), ((String[]) f("menuItems"))[0]);
        float time = (Float) f("timeRemaining");
        key(Phone.DOWN, Phone.FIRE); // options
        assertEquals(16, state());
        boolean sound = midlet.soundOn;
        key(Phone.FIRE);
        assertEquals(!sound, midlet.soundOn);
        key(Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // the last item, the slider: one step right
        assertEquals(16, state());
        assertEquals(2f, midlet.soundVolume, 0);
        assertEquals(57f, ((Racer) f("player")).turnRate, 0);
        key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // the controls list
        assertEquals(17, state());
        assertSame(midlet.menuItems, f("names"));
        key(Phone.SOFT_RIGHT);
        assertEquals(6, state());
        assertEquals(time, (Float) f("timeRemaining"), 0);
        key(Phone.FIRE); // resume
        Phone.waitFor("racing again", 5000, () -> state() == 3);

        midlet.pauseApp();
        assertEquals(6, state());
        key(Phone.UP, Phone.FIRE); // quit, then confirm
        assertEquals(18, state());
        key(Phone.FIRE);
        Phone.waitFor("the series list", 20000, () -> Phone.scene() instanceof GameMenuScreen && state() == 3);
    }
}
