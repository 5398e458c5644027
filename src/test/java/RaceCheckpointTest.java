import static org.junit.Assert.*;

import org.junit.Test;

/** A checkpoint stage (the second series, unlocked by training mode): the time-low warning, then a checkpoint. */
public class RaceCheckpointTest {
    private static Object f(String name) throws Exception { return Phone.field(Phone.scene(), name); }
    private static int state() throws Exception { return ((Number) f("state")).intValue(); }
    private static Racer car() throws Exception { return (Racer) f("player"); }
    private static boolean shows(int id) throws Exception { return GameResources.getText(id).equals(f("messageString")); }
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(200); } }

    @Test
    public void clockAndCheckpoint() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.waitFor("the main menu", 10000, () -> state() == 0 && (Byte) f("phase") == 1);
        key(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN);
        assertTrue(midlet.trainingMode);
        key(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN); // Play > single races > second series
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        assertEquals(9, ((GameWorld) Phone.scene()).stageId);
        Phone.waitFor("racing", 30000, () -> state() == 3);
        Phone.waitFor("hurry up", 20000, () -> { // braking, the clock runs low
            if (!shows(28))
                Phone.hold(Phone.DOWN, 300);
            return shows(28);
        });
        float time = (Float) f("timeRemaining");
        assertTrue(time < 5);
        assertEquals(0f, car().nitro, 0);
        Phone.waitFor("a checkpoint", 20000, () -> shows(30));
        assertTrue((Float) f("timeRemaining") > time);
        assertEquals(100f, car().nitro, 0);
        assertEquals(1, car().lap);
    }
}
