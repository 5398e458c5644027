import static org.junit.Assert.*;

import org.junit.Test;

/** A stage of the third series (unlocked by training mode) ends as a loss at the first wall contact. */
public class RaceHardStageTest {
    @Test
    public void wallContactLosesTheRace() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        SecretKeysTest.keySequence(0); // training mode
        assertTrue(midlet.trainingMode);
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP); // Play > single races > the last series
        RaceDrivingTest.fireIntoRace();
        // Stage id 17 is where this series starts.
        assertEquals(17, ((GameWorld) Phone.scene()).stageId);
        Phone.waitFor("racing", 30000, () -> Phone.state() == 3);
        // State 4 is the race's end. No key is pressed, so only the wall contact can bring it.
        Phone.waitFor("the first bend's wall", 30000, () -> Phone.state() == 4); // the car, left alone, hits it
        assertTrue(RaceDrivingTest.car().damage > 0);
        assertFalse((Boolean) Phone.field("playerWon"));
        Phone.waitFor("the result panel", 20000, () -> Phone.state() == 7);
        // The panel's first line need only be a prefix of text 199.
        assertTrue(GameResources.getText(199).startsWith(((String[]) Phone.field("resultStrings"))[0]));
        Phone.waitFor("the series list", 20000, () -> {
            if (Phone.scene() instanceof GameWorld)
                Phone.key(Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen && Phone.state() == 3;
        });
    }
}
