import static org.junit.Assert.*;

import org.junit.Test;

/** A career race: countdown, accelerate, nitro, brake, look behind, change view, steer, wrong way. */
public class RaceDrivingTest {
    private static Object f(Object owner, String name) throws Exception { return Phone.field(owner, name); }
    private static int state() throws Exception { return ((Number) f(Phone.scene(), "state")).intValue(); }
    private static Racer car() throws Exception { return (Racer) f(Phone.scene(), "player"); }
    private static boolean shows(int id) throws Exception { return GameResources.getText(id).equals(f(Phone.scene(), "messageString")); }
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(200); } }
    private static void holdInBackground(int k, long ms) { new Thread(() -> { try { Phone.hold(k, ms); } catch (InterruptedException e) { } }).start(); }
    private static float turn(float from, float to) { return ((to - from) % 360 + 540) % 360 - 180; }

    @Test
    public void drivingTheCar() throws Exception {
        Phone.startInMainMenu();
        Phone.waitFor("the main menu", 10000, () -> state() == 0 && (Byte) f(Phone.scene(), "phase") == 1);
        key(Phone.FIRE, Phone.DOWN); // Play > Career, then new game, briefing, stage page
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
        assertEquals(0, ((GameWorld) Phone.scene()).stageId);
        Phone.waitFor("the opening", 30000, () -> state() == 1);
        key(Phone.FIRE); // skips the opening camera
        assertEquals(2, state());
        Phone.waitFor("GO", 10000, () -> state() == 3);
        assertTrue(shows(25));
        Phone.waitFor("speed", 5000, () -> car().speed > 5);
        float heading = car().heading;
        Phone.hold(Phone.RIGHT, 300);
        assertTrue(turn(heading, car().heading) > 0);
        // Turning round on the start straight as a player would: left, braking (key 7) while
        // fast, then driving back slowly.
        for (int i = 0; i < 40 && Math.abs(turn(0, car().heading)) < 160; i++)
            Phone.hold(car().speed > 6 ? '7' : Phone.LEFT, 250);
        Phone.waitFor("wrong way", 20000, () -> {
            if (car().speed > 8)
                Phone.hold(Phone.DOWN, 200);
            return shows(26);
        });

        float speed = car().speed;
        Phone.hold(Phone.DOWN, 500);
        assertTrue(car().speed < speed);

        CameraController camera = (CameraController) f(Phone.scene(), "camera");
        holdInBackground('*', 800);
        Phone.waitFor("looking behind", 5000, () -> camera.mirrored);
        Phone.waitFor("looking ahead", 5000, () -> !camera.mirrored);
        key('#');
        assertEquals((byte) 1, f(camera, "state"));
        key('#');
        assertEquals((byte) 0, f(camera, "state"));

        holdInBackground(Phone.FIRE, 800);
        Phone.waitFor("the flame", 5000, () -> car().nitroActive);
        Phone.waitFor("nitro off", 5000, () -> !car().nitroActive);
        assertTrue(car().nitro < 100);
    }
}
