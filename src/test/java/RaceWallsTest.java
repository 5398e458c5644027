import static org.junit.Assert.*;

import org.junit.Test;

/** A single race: time added at the gate, then the walls raise the damage gauge until it ends the race. */
public class RaceWallsTest {
    @Test
    public void gateAndWalls() throws Exception {
        Phone.startInMainMenu();
        Phone.menu(0);
        RaceDrivingTest.fireIntoRace();
        Phone.waitFor("the opening", 30000, () -> Phone.state() == 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("racing", 30000, () -> Phone.state() == 3);
        float time = (Float) Phone.field("timeRemaining");
        // Lap 2 starts at the gate, which adds time and shows text 30.
        Phone.waitFor("the gate", 60000, () -> RaceDrivingTest.car().lap == 2); // the car, left alone, follows the walls
        assertTrue((Float) Phone.field("timeRemaining") > time);
        assertTrue(RaceDrivingTest.shows(30));
        assertTrue(RaceDrivingTest.car().damage > 0);
        // At most 60 holds of 800 ms, stopping early once the race leaves state 3.
        for (int i = 0; i < 60 && Phone.state() == 3; i++) // into the walls, left and right
            Phone.hold(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 800);
        assertEquals(4, Phone.state());
        assertEquals(100f, RaceDrivingTest.car().damage, 0);
        assertTrue(RaceDrivingTest.shows(87));
        Phone.waitFor("the result panel", 20000, () -> Phone.state() == 7);
        Phone.waitFor("the race's end", 20000, () -> { // the lap was a best time: the name entry follows
            // FIRE until the view leaves the race, whether it goes to the name entry or to a menu.
            if (Phone.scene() instanceof GameWorld)
                Phone.key(Phone.FIRE);
            return !(Phone.scene() instanceof GameWorld);
        });
    }
}
