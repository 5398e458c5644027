import static org.junit.Assert.*;

import org.junit.Test;

/** 45 seconds without a key on the main menu start the demo race; a key returns to the main menu. */
public class DemoTest {
    @Test
    public void idleMainMenuPlaysTheDemo() throws Exception {
        Phone.startInMainMenu();
        long start = System.currentTimeMillis();
        Phone.waitFor("the demo", 60000, () -> Phone.scene() instanceof GameWorld);
        // Over 40 s, close under the 45 s idle time, shows the demo did not start early.
        assertTrue(System.currentTimeMillis() - start > 40000);
        // replay marks the demo race.
        assertTrue(((GameWorld) Phone.scene()).replay);
        Phone.waitFor("the demo racing", 30000, () -> Phone.state() == 3);
        // A key while the demo races returns to the main menu.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 10000, () -> Phone.scene() instanceof GameMenuScreen && Phone.state() == 0);
    }
}
