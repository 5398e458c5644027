/*
 * Seeds stage 0's best time with 1000, races one lap, and expects menu state 3 with no name entry
 * and the stored 1000 unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BestTimeKeptTest {
    @Test
    public void slowerTimeOpensNoNameEntry() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        midlet.bestTimes[0] = 1000;
        BestTimeTest.raceOneLap();
        assertTrue(Phone.scene() instanceof GameMenuScreen);
        assertEquals((byte) 3, Phone.field("state"));
        assertEquals(1000, midlet.bestTimes[0]);
    }
}
