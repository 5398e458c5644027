import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    private static void key(int... keys) throws Exception { for (int k : keys) { Phone.hold(k, 300); Thread.sleep(250); } }

    private static Object menu(String field) throws Exception { return Phone.field(Phone.scene(), field); }

    private static void to(int state, int... keys) throws Exception {
        key(keys);
        Phone.waitFor("menu state " + state, 20000, () -> Phone.scene() instanceof GameMenuScreen
                && (Byte) menu("state") == state && (Byte) menu("phase") == 1);
    }

    @Test
    public void togglesLanguageAndSteeringSliderReachTheGameAndTheCar() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        to(0);
        key(Phone.DOWN);
        to(5, Phone.FIRE);
        Object sounds = Phone.field(midlet, "audioManager");
        key(Phone.FIRE);
        assertFalse(midlet.soundOn);
        key(Phone.FIRE);
        assertTrue(midlet.soundOn);
        assertEquals("the collision sound is played", (byte) 0, Phone.field(sounds, "group"));
        key(Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.musicOn);
        assertNotEquals(Player.STARTED, ((Player[][]) Phone.field(sounds, "players"))[1][0].getState());
        key(Phone.FIRE);
        assertTrue(midlet.musicOn);
        assertEquals("the intro theme is played", (byte) 1, Phone.field(sounds, "group"));
        key(Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.vibrateOn);

        key(Phone.DOWN);
        to(21, Phone.FIRE);
        key(Phone.DOWN, Phone.DOWN);
        to(5, Phone.FIRE);
        assertEquals(2, midlet.languageIndex);
        assertEquals("Geräusche", ((String[]) menu("items"))[0]);
        assertEquals("Lenkreaktion", ((String[]) menu("items"))[4]);

        key(Phone.UP);
        to(27, Phone.FIRE);
        key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        to(5, Phone.FIRE);
        assertEquals("the slider stops at +5", 10f, midlet.soundVolume, 0f);
        key(Phone.UP);
        to(27, Phone.FIRE);
        assertEquals(5, menu("selectedIndex"));
        key(Phone.LEFT);
        to(5, Phone.SOFT_RIGHT);
        assertEquals("back keeps the old value", 10f, midlet.soundVolume, 0f);

        to(0, Phone.SOFT_RIGHT);
        assertEquals("Spielen", ((String[]) menu("items"))[0]);
        to(1, Phone.FIRE);
        key(Phone.DOWN);
        to(2, Phone.FIRE);
        to(10, Phone.FIRE);
        to(11, Phone.FIRE);
        key(Phone.FIRE);
        Phone.waitFor("the race", 60000, () -> Phone.scene() instanceof GameWorld && menu("player") != null);
        assertEquals(55f + 10f, ((Racer) menu("player")).turnRate, 0f);
    }
}
