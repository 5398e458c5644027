import static org.junit.Assert.*;

import org.junit.Test;

public class BestTimeTest {
    /**
     * Switches on secret option 4 on the main menu, plays Single race > Street duel > Palm Bay
     * (stage 0, a time stage) until the car, left to itself, has one lap in, ends the race with
     * that option's key 0 and confirms the first result panel. Returns the lap time.
     */
    static int raceOneLap() throws Exception {
        // Keys are sent only once phase is 1, after the menu's slide-in.
        Phone.waitFor("the menu's slide-in", 5000, () -> Byte.valueOf((byte) 1).equals(Phone.field("phase")));
        // Secret sequence for option 4; its key 0 ends the race further down.
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT);
        // FIRE is pressed only while no race is shown, so no press reaches the race.
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                Phone.press(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        GameWorld race = (GameWorld) Phone.scene();
        // player may still be null while the race loads, and bestTime stays 0 until a lap is done.
        Phone.waitFor("a lap", 60000, () -> Phone.field(race, "player") != null
                && ((Racer) Phone.field(race, "player")).bestTime > 0);
        int time = ((Racer) Phone.field(race, "player")).bestTime;
        // Key 0 is the race-ending key of option 4.
        Phone.press('0');
        // State 7 is the first result panel.
        Phone.waitFor("the result panel", 20000, () -> Byte.valueOf((byte) 7).equals(Phone.field(race, "state")));
        // FIRE repeats until the scene changes, so a press sent before the panel takes keys is not
        // lost.
        Phone.waitFor("the race's end", 10000, () -> {
            if (Phone.scene() == race)
                Phone.press(Phone.FIRE);
            return Phone.scene() != race;
        });
        return time;
    }

    @Test
    public void newBestTimeIsNamedShownAndReset() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        int time = raceOneLap();
        assertTrue(Phone.scene() instanceof LetterWheelForm);
        Phone.press(Phone.SOFT_LEFT);
        // An empty name is refused, and the form stays open.
        assertTrue("confirm with no letter", Phone.scene() instanceof LetterWheelForm);
        // B, A, A, delete the last: "BA"
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        Phone.waitFor("the series list", 5000, () -> Phone.scene() instanceof GameMenuScreen);
        assertEquals(3, Phone.state());
        // The name is padded with spaces to five characters.
        assertEquals("BA   ", midlet.bestNames[0]);
        assertEquals(time, midlet.bestTimes[0]);

        // From the series list to the best-times page, state 13.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, Phone.state());
        assertEquals("BA   ", CareerTest.items()[1]);
        assertEquals(GameResources.formatTime(time), CareerTest.items()[2]);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.state());
        // Confirming on state 17 clears the entry and returns to state 13.
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.state());
        // A cleared entry shows no name, a dashed time, and a stored time of 0.
        assertEquals("", CareerTest.items()[1]);
        assertEquals("--:--:--", CareerTest.items()[2]);
        assertEquals(0, midlet.bestTimes[0]);
    }
}
