import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Menus on a screen that shows two list rows: lists and pages scroll, and what is chosen is what the cursor is on. */
public class SmallScreenMenusTest {
    private static byte car() throws Exception {
        // The car id under the cursor, not the row: rows scroll, ids do not.
        return ((byte[]) Phone.field("itemIds"))[(Integer) Phone.field("selectedIndex")];
    }

    @Test
    public void scrolledListsChooseTheEntryUnderTheCursor() throws Exception {
        // 176 by 112 leaves room for two list rows, as the next line checks.
        GameMidlet midlet = Phone.startInMainMenu("--resizableDevice", "176", "112");
        assertEquals(2, Phone.field(Phone.menu(0), "maxVisibleRows"));

        // Options > Language: the last language, three rows past the two shown.
        Phone.key(Phone.DOWN);
        Phone.menu(5, Phone.FIRE);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.menu(21, Phone.FIRE);
        // Four DOWNs go from the first language to index 4, scrolling past the two rows shown.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.menu(5, Phone.FIRE);
        assertEquals(4, midlet.languageIndex);

        // Play > Single race > the checkpoint series, locked on a first start: its page scrolls.
        Phone.menu(0, Phone.SOFT_RIGHT);
        Phone.menu(1, Phone.FIRE);
        Phone.menu(3, Phone.FIRE);
        Phone.menu(24, Phone.DOWN, Phone.FIRE);
        // The page holds more lines than it shows, so DOWN must scroll the selection.
        assertTrue(((String[]) Phone.field("items")).length > (Integer) Phone.field("visibleRows"));
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.field("selectedIndex"));

        // Training unlocks the three cars and the four checkpoint tracks.
        Phone.menu(3, Phone.SOFT_RIGHT);
        Phone.menu(1, Phone.SOFT_RIGHT);
        Phone.menu(0, Phone.SOFT_RIGHT);
        SecretKeysTest.keySequence(0);
        Phone.menu(18);
        Phone.menu(0, Phone.FIRE);
        Phone.menu(1, Phone.FIRE);
        Phone.menu(3, Phone.FIRE);
        Phone.menu(23, Phone.DOWN, Phone.FIRE);
        Phone.menu(14, Phone.FIRE);
        Set<Byte> cars = new HashSet<Byte>();
        cars.add(car());
        // Two LEFTs from the first car reach the other two. Three distinct ids mean each step
        // changed the car.
        Phone.key(Phone.LEFT);
        cars.add(car());
        Phone.key(Phone.LEFT);
        cars.add(car());
        assertEquals("left shows every car", 3, cars.size());
        byte chosen = car();
        Phone.menu(15, Phone.FIRE);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        GameWorld race = SingleRaceTest.race();
        // The stage id must match computeIndex for the class, track and direction chosen here.
        assertEquals(midlet.progress.computeIndex((byte) 1, 3, (byte) 0), race.stageId);
        assertEquals(chosen, ((Number) Phone.field(race, "playerModel")).byteValue());
    }
}
