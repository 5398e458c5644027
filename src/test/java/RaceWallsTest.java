import static org.junit.Assert.*;

import org.junit.Test;

/** A single race: time added at the gate, then the walls raise the damage gauge until it ends the race. */
public class RaceWallsTest {
    private static Object f(String name) throws Exception { return Phone.field(Phone.scene(), name); }
    private static int state() throws Exception { return ((Number) f("state")).intValue(); }
    private static Racer car() throws Exception { return (Racer) f("player"); }
    private static boolean shows(int id) throws Exception { return GameResources.getText(id).equals(f("messageString")); }
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(200); } }

    @Test
    public void gateAndWalls() throws Exception {
        Phone.startInMainMenu();
        Phone.waitFor("the main menu", 10000, () -> state() == 0 && (Byte) f("phase") == 1);
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        Phone.waitFor("the opening", 30000, () -> state() == 1);
        key(Phone.FIRE);
        Phone.waitFor("racing", 30000, () -> state() == 3);
        float time = (Float) f("timeRemaining");
        Phone.waitFor("the gate", 60000, () -> car().lap == 2); // the car, left alone, follows the walls
        assertTrue((Float) f("timeRemaining") > time);
        assertTrue(shows(30));
        assertTrue(car().boostCharge > 0);
        for (int i = 0; i < 60 && state() == 3; i++) // into the walls, left and right
            Phone.hold(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 800);
        assertEquals(4, state());
        assertEquals(100f, car().boostCharge, 0);
        assertTrue(shows(87));
        Phone.waitFor("the result panel", 20000, () -> state() == 7);
        Phone.waitFor("the race's end", 20000, () -> { // the lap was a best time: the name entry follows
            if (Phone.scene() instanceof GameWorld)
                key(Phone.FIRE);
            return !(Phone.scene() instanceof GameWorld);
        });
    }
}
