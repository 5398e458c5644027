import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** A finished race walks its result panels back to the menus (career menus and helpers of CareerTest). */
public class ResultPanelsTest {
    @Test
    public void finishedRaceWalksItsResultPanelsBackToTheMenus() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        GameWorld world = CareerTest.careerRace(midlet);
        // 48 is the character code of '0'.
        Phone.press(48);
        assertEquals(Arrays.asList(7, 8, 15), CareerTest.walkPanels(world));
        CareerTest.menuState(12);
        Phone.press(Phone.FIRE);
        CareerTest.menuState(2);
        CareerTest.choose(38);
        CareerTest.menuState(10);
        Phone.press(Phone.FIRE);
        CareerTest.menuState(11);
        Phone.press(Phone.FIRE);
        // A GameWorld still in state 0 does not yet count as the race.
        Phone.waitFor("the second race", 30000, () -> Phone.scene() instanceof GameWorld && CareerTest.num(Phone.scene(), "state") != 0);
        GameWorld second = (GameWorld) Phone.scene();
        Phone.press(Phone.FIRE, 48);
        // Level 1: new car, new opponent and new upgrades come before the next race.
        assertEquals(Arrays.asList(7, 8, 9, 10, 14, 15), CareerTest.walkPanels(second));
        CareerTest.menuState(12);
        Phone.press(Phone.FIRE);
        CareerTest.menuState(2);
        assertEquals(3, midlet.progress.getSlotCount());
    }
}
