import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

import org.junit.Test;

/** Single races: the series list of the Play menu, the choices, the race and the way back. */
public class SingleRaceTest {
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

    private static float turn(Group g) {
        Transform t = new Transform();
        g.getCompositeTransform(t);
        float[] v = { 1, 0, 0, 0 };
        t.transform(v);
        return v[0];
    }

    @Test
    public void firstStartStreetDuelRunsAndReturnsToTheSeriesList() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        menu(0);
        key(Phone.FIRE);
        menu(1);
        key(Phone.FIRE);
        assertArrayEquals(new String[] { GameResources.getText(165), GameResources.getText(164), GameResources.getText(163) }, items(3));
        // The checkpoint series is locked on a first start: its page, and back to the list.
        key(Phone.DOWN, Phone.FIRE);
        menu(24);
        key(Phone.SOFT_RIGHT);
        menu(3);
        key(Phone.FIRE);
        assertEquals(1, items(23).length);
        key(Phone.FIRE);
        assertArrayEquals(new String[] { GameResources.getTeamName(2) }, items(14));
        Group car = (Group) Phone.field(menu(14), "modelGroup");
        float before = turn(car);
        Thread.sleep(300);
        assertNotEquals("the car preview turns", before, turn(car), 1e-3f);
        key(Phone.FIRE);
        assertEquals(1, items(15).length);
        key(Phone.FIRE);
        assertEquals(1, items(16).length);
        key(Phone.FIRE);

        GameWorld w = race();
        assertEquals(0, w.stageId);
        Phone.waitFor("the start", 20000, () -> state(w) == 3);
        Racer player = (Racer) Phone.field(w, "player");
        Racer rival = (Racer) Phone.field(w, "opponent");
        float z = player.getZ();
        Thread.sleep(2000);
        assertTrue("the player's car moves", Math.abs(player.getZ() - z) > 10);
        // The rival drives its line by itself and starts its second lap.
        assertTrue(rival.routeIndex > 0);
        assertEquals(1, rival.lap);
        Phone.waitFor("the rival's second lap", 30000, () -> rival.lap == 2);
        // Quit before the player's own first lap: a lap time would open the best-time name entry.
        assertEquals(1, player.lap);

        quitRace(w);
        menu(3);
        assertFalse("a single race saves no career progress", midlet.hasRecord("3"));
    }
}
