import static org.junit.Assert.*;

import org.junit.Test;

/** A career race: countdown, accelerate, nitro, brake, look behind, change view, steer, wrong way. */
public class RaceDrivingTest {
    // Race helpers, used by the other Race*Test classes too.
    static Racer car() throws Exception { return (Racer) Phone.field("player"); }
    /**
     * A null message never equals the text, so there is no match before any message shows.
     */
    static boolean shows(int id) throws Exception { return GameResources.getText(id).equals(Phone.field("messageString")); }

    /** Presses FIRE through the menus until the race is on screen. */
    static void fireIntoRace() throws Exception {
        Phone.waitFor("the race", 30000, () -> {
            if (!(Phone.scene() instanceof GameWorld))
                Phone.key(Phone.FIRE);
            return Phone.scene() instanceof GameWorld;
        });
    }

    /**
     * Holds the key on its own thread, so the test can poll states that last only while the key is
     * down. An interruption ends the thread silently.
     */
    private static void holdInBackground(int k, long ms) { new Thread(() -> { try { Phone.hold(k, ms); } catch (InterruptedException e) { } }).start(); }
    /**
     * Signed turn in degrees, in [-180, 180); the +540 lifts a negative remainder. From 350 to 10:
     * (-340 % 360 + 540) % 360 - 180 = 20.
     */
    private static float turn(float from, float to) { return ((to - from) % 360 + 540) % 360 - 180; }

    @Test
    public void drivingTheCar() throws Exception {
        Phone.startInMainMenu();
        Phone.menu(0);
        Phone.key(Phone.FIRE, Phone.DOWN); // Play > Career, then new game, briefing, stage page
        fireIntoRace();
        assertEquals(0, ((GameWorld) Phone.scene()).stageId);
        Phone.waitFor("the opening", 30000, () -> Phone.state() == 1);
        Phone.key(Phone.FIRE); // skips the opening camera
        // FIRE during the opening, state 1, moves straight to state 2, the countdown.
        assertEquals(2, Phone.state());
        Phone.waitFor("GO", 10000, () -> Phone.state() == 3);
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
            // Braking above speed 8 keeps the car slow until text 26, the wrong-way message,
            // shows.
            if (car().speed > 8)
                Phone.hold(Phone.DOWN, 200);
            return shows(26);
        });

        float speed = car().speed;
        Phone.hold(Phone.DOWN, 500);
        assertTrue(car().speed < speed);

        CameraController camera = (CameraController) Phone.field("camera");
        holdInBackground('*', 800);
        Phone.waitFor("looking behind", 5000, () -> camera.mirrored);
        Phone.waitFor("looking ahead", 5000, () -> !camera.mirrored);
        Phone.key('#');
        // '#' steps the camera state from 0 to 1, then back to 0.
        assertEquals((byte) 1, Phone.field(camera, "state"));
        Phone.key('#');
        assertEquals((byte) 0, Phone.field(camera, "state"));

        holdInBackground(Phone.FIRE, 800);
        Phone.waitFor("the flame", 5000, () -> car().nitroActive);
        Phone.waitFor("nitro off", 5000, () -> !car().nitroActive);
        assertTrue(car().nitro < 100);
    }
}
