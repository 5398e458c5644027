import static org.junit.Assert.*;

import org.junit.Test;

/** splines.dat: a race loads on each track and direction, reached through the single-race menus. */
public class TrackDataTest {
    /**
     * With everything unlocked (the training-mode key sequence on the main menu), each series,
     * both classes, another car and rival, and a race on each track and direction: the grid rays
     * find the walls and the cars stand between them.
     */
    @Test
    public void everyTrackAndDirectionLoadsWithTheCarsBetweenTheWalls() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        SecretKeysTest.keySequence(0); // training mode
        Phone.menu(18);
        assertTrue(midlet.trainingMode);
        Phone.menu(0, Phone.FIRE);
        Phone.menu(1, Phone.FIRE);
        Phone.key(Phone.FIRE);
        // series, class, car key (0 none), track, rival key; then stage, track, reversed
        int[][] plan = { { 0, 0, 0, 0, 0, 0, 1, 0 }, { 1, 1, 0, 1, 0, 14, 1, 1 }, { 2, 0, 0, 2, 0, 19, 2, 0 },
                { 0, 1, Phone.LEFT, 3, Phone.RIGHT, 7, 2, 1 } };
        // For example, the second row picks series 1, class 1 and track 1, and expects stage 14 on
        // track 1, reversed.
        for (int[] p : plan) {
            Phone.menu(3);
            for (int i = 0; i < p[0]; i++) Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            assertEquals(2, SingleRaceTest.items(23).length);
            for (int i = 0; i < p[1]; i++) Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            assertEquals(3, SingleRaceTest.items(14).length);
            if (p[2] != 0) Phone.key(p[2]);
            // Read before FIRE moves on from the car page.
            byte car = ((byte[]) Phone.field(Phone.menu(14), "itemIds"))[(Integer) Phone.field(Phone.menu(14), "selectedIndex")];
            Phone.key(Phone.FIRE);
            assertEquals(4, SingleRaceTest.items(15).length);
            for (int i = 0; i < p[3]; i++) Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            // Only the first series has a rival page; the other series race without an opponent,
            // as checked below.
            if (p[0] == 0) {
                assertEquals(2, SingleRaceTest.items(16).length);
                if (p[4] != 0) Phone.key(p[4]);
                Phone.key(Phone.FIRE);
            }
            GameWorld w = SingleRaceTest.race();
            // State 20 is the error page that a track failing to load ends on.
            assertNotEquals("error page", 20, Phone.state(w));
            assertEquals(p[5], w.stageId);
            assertEquals(p[6], (byte) (Byte) Phone.field(w, "trackNumber"));
            assertEquals(p[7] == 1, w.reversed);
            assertEquals(car, (int) (Integer) Phone.field(w, "playerModel"));
            Racer[] cars = { (Racer) Phone.field(w, "player"), (Racer) Phone.field(w, "opponent") };
            assertEquals(p[0] == 0, cars[1] != null);
            for (Racer r : cars)
                if (r != null)
                    assertTrue(w.leftBound + " < " + r.getX() + " < " + w.rightBound, w.leftBound < r.getX() && r.getX() < w.rightBound);
            if (p[4] != 0)
                assertEquals(1, (int) (Integer) Phone.field(w, "opponentModel"));
            SingleRaceTest.quitRace(w);
        }
        Phone.menu(3);
    }
}
