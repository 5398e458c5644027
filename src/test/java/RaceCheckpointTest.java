import static org.junit.Assert.*;

import org.junit.Test;

/** A checkpoint stage (the second series, unlocked by training mode): the time-low warning, then a checkpoint. */
public class RaceCheckpointTest {
    @Test
    public void clockAndCheckpoint() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        SecretKeysTest.keySequence(0); // training mode
        assertTrue(midlet.trainingMode);
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN); // Play > single races > second series
        RaceDrivingTest.fireIntoRace();
        assertEquals(9, ((GameWorld) Phone.scene()).stageId);
        // State 3 is the race running, the same state the other race tests wait for.
        Phone.waitFor("racing", 30000, () -> Phone.state() == 3);
        Phone.waitFor("hurry up", 20000, () -> { // braking, the clock runs low
            // Text 28 is the low-time warning. Braking keeps the car from reaching the checkpoint
            // before the clock gets that low.
            if (!RaceDrivingTest.shows(28))
                Phone.hold(Phone.DOWN, 300);
            return RaceDrivingTest.shows(28);
        });
        float time = (Float) Phone.field("timeRemaining");
        assertTrue(time < 5);
        assertEquals(0f, RaceDrivingTest.car().nitro, 0);
        // Text 30 shows at the checkpoint, which adds time and refills nitro to 100.
        Phone.waitFor("a checkpoint", 20000, () -> RaceDrivingTest.shows(30));
        assertTrue((Float) Phone.field("timeRemaining") > time);
        assertEquals(100f, RaceDrivingTest.car().nitro, 0);
        assertEquals(1, RaceDrivingTest.car().lap);
    }
}
