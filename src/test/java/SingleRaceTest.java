import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

import org.junit.Test;

/** Single races: the series list of the Play menu, the choices, the race and the way back. */
public class SingleRaceTest {
    /** The entries of the menu page of that state (single-race menu helpers, used by TrackDataTest too). */
    static String[] items(int s) throws Exception { return (String[]) Phone.field(Phone.menu(s), "items"); }

    static GameWorld race() throws Exception {
        Phone.waitFor("the race", 30000, () -> Phone.scene() instanceof GameWorld && Phone.state() != 0);
        return (GameWorld) Phone.scene();
    }

    /** Pause menu, its last entry (quit), then the quit page. */
    static void quitRace(GameWorld w) throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        // Waits until the pause menu takes keys (phase 1). UP, FIRE, FIRE then picks the last
        // entry, quit, and confirms it.
        Phone.waitFor("the pause menu", 5000, () -> Phone.state(w) == 6 && w.phase == 1);
        Phone.key(Phone.UP, Phone.FIRE, Phone.FIRE);
    }

    /**
     * Returns the first element of the composite matrix, taken through the x axis. A spinning
     * preview changes it, but a turn to the mirrored angle would give the same value.
     */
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
        Phone.menu(0);
        Phone.menu(1, Phone.FIRE);
        Phone.key(Phone.FIRE);
        // On a first start the series list shows texts 165, 164 and 163, in that order.
        assertArrayEquals(new String[] { GameResources.getText(165), GameResources.getText(164), GameResources.getText(163) }, items(3));
        // The checkpoint series is locked on a first start: its page, and back to the list.
        Phone.menu(24, Phone.DOWN, Phone.FIRE);
        Phone.menu(3, Phone.SOFT_RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(1, items(23).length);
        Phone.key(Phone.FIRE);
        assertArrayEquals(new String[] { GameResources.getTeamName(2) }, items(14));
        Group car = (Group) Phone.field(Phone.menu(14), "modelGroup");
        float before = turn(car);
        Thread.sleep(300);
        assertNotEquals("the car preview turns", before, turn(car), 1e-3f);
        Phone.key(Phone.FIRE);
        assertEquals(1, items(15).length);
        Phone.key(Phone.FIRE);
        assertEquals(1, items(16).length);
        Phone.key(Phone.FIRE);

        GameWorld w = race();
        assertEquals(0, w.stageId);
        Phone.waitFor("the start", 20000, () -> Phone.state(w) == 3);
        Racer player = (Racer) Phone.field(w, "player");
        Racer rival = (Racer) Phone.field(w, "opponent");
        float z = player.getZ();
        Thread.sleep(2000);
        // More than 10 units along z in 2 s, in either direction, shows the car is moving.
        assertTrue("the player's car moves", Math.abs(player.getZ() - z) > 10);
        // The rival drives its line by itself and starts its second lap.
        assertTrue(rival.routeIndex > 0);
        assertEquals(1, rival.lap);
        Phone.waitFor("the rival's second lap", 30000, () -> rival.lap == 2);
        // Quit before the player's own first lap: a lap time would open the best-time name entry.
        assertEquals(1, player.lap);

        quitRace(w);
        Phone.menu(3);
        // Record "3" holds career progress, and a single race must not create it.
        assertFalse("a single race saves no career progress", midlet.hasRecord("3"));
    }
}
