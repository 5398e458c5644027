import static org.junit.Assert.*;

import org.junit.Test;

/** A stage of the third series (unlocked by training mode) ends as a loss at the first wall contact. */
public class RaceHardStageTest {
    private static Object f(String name) throws Exception { return Phone.field(Phone.scene(), name); }
    private static int state() throws Exception { return ((Number) f("state")).intValue(); }
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(200); } }

    @Test
    public void wallContactLosesTheRace() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.waitFor("the main menu", 10000, () -> state() == 0 && (Byte) f("phase") == 1);
        key(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN);
        assertTrue(midlet.trainingMode);
        key(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP); // Play > single races > the last series
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        assertEquals(17, ((GameWorld) Phone.scene()).stageId);
        Phone.waitFor("racing", 30000, () -> state() == 3);
        Phone.waitFor("the first bend's wall", 30000, () -> state() == 4); // the car, left alone, hits it
        assertTrue(((Racer) f("player")).boostCharge > 0);
        assertFalse((Boolean) f("playerWon"));
        Phone.waitFor("the result panel", 20000, () -> state() == 7);
        assertTrue(GameResources.getText(199).startsWith(((String[]) f("resultStrings"))[0]));
        Phone.waitFor("the series list", 20000, () -> {
            if (Phone.scene() instanceof GameWorld)
                key(Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen && state() == 3;
        });
    }
}
