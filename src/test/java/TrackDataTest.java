import static org.junit.Assert.*;

import org.junit.Test;

/** splines.dat: a race loads on each track and direction, reached through the single-race menus. */
public class TrackDataTest {
    private static byte state(Object view) throws Exception { return (Byte) Phone.field(view, "state"); }

    /** Holds each key long enough for a busy game loop to see it once. */
    private static void key(int... codes) throws Exception { for (int c : codes) Phone.hold(c, 300); }

    private static GameMenuScreen menu(int s) throws Exception {
        Phone.waitFor("menu state " + s, 10000, () -> Phone.scene() instanceof GameMenuScreen && state(Phone.scene()) == s
                && (Byte) Phone.field(Phone.scene(), "phase") == 1);
        return (GameMenuScreen) Phone.scene();
    }

    private static String[] items(int s) throws Exception { return (String[]) Phone.field(menu(s), "items"); }

    private static GameWorld race() throws Exception {
        Phone.waitFor("the race", 30000, () -> Phone.scene() instanceof GameWorld && state(Phone.scene()) != 0);
        return (GameWorld) Phone.scene();
    }

    /** Pause menu, its last entry (quit), then the quit page. */
    private static void quitRace(GameWorld w) throws Exception {
        key(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu", 5000, () -> state(w) == 6 && w.phase == 1);
        key(Phone.UP, Phone.FIRE, Phone.FIRE);
    }

    /**
     * With everything unlocked (the training-mode key sequence on the main menu), each series,
     * both classes, another car and rival, and a race on each track and direction: the grid rays
     * find the walls and the cars stand between them.
     */
    @Test
    public void everyTrackAndDirectionLoadsWithTheCarsBetweenTheWalls() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        menu(0);
        key(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN);
        menu(18);
        assertTrue(midlet.trainingMode);
        key(Phone.FIRE);
        menu(0);
        key(Phone.FIRE);
        menu(1);
        key(Phone.FIRE);
        // series, class, car key (0 none), track, rival key; then stage, track, reversed
        int[][] plan = { { 0, 0, 0, 0, 0, 0, 1, 0 }, { 1, 1, 0, 1, 0, 14, 1, 1 }, { 2, 0, 0, 2, 0, 19, 2, 0 },
                { 0, 1, Phone.LEFT, 3, Phone.RIGHT, 7, 2, 1 } };
        for (int[] p : plan) {
            menu(3);
            for (int i = 0; i < p[0]; i++) key(Phone.DOWN);
            key(Phone.FIRE);
            assertEquals(2, items(23).length);
            for (int i = 0; i < p[1]; i++) key(Phone.DOWN);
            key(Phone.FIRE);
            assertEquals(3, items(14).length);
            if (p[2] != 0) key(p[2]);
            byte car = ((byte[]) Phone.field(menu(14), "itemIds"))[(Integer) Phone.field(menu(14), "selectedIndex")];
            key(Phone.FIRE);
            assertEquals(4, items(15).length);
            for (int i = 0; i < p[3]; i++) key(Phone.DOWN);
            key(Phone.FIRE);
            if (p[0] == 0) {
                assertEquals(2, items(16).length);
                if (p[4] != 0) key(p[4]);
                key(Phone.FIRE);
            }
            GameWorld w = race();
            assertNotEquals("error page", 20, state(w));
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
            quitRace(w);
        }
        menu(3);
    }
}
