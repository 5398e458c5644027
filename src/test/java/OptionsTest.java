/*
 * Drives the options page, state 5: the sound, music and vibration toggles, the language list,
 * state 21, and the slider, state 27. It then starts a career race to check that the slider value
 * reached the player's car. Each toggle is checked on GameMidlet's flags and on the audio
 * manager's fields.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesLanguageAndSteeringSliderReachTheGameAndTheCar() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        Phone.menu(0);
        Phone.key(Phone.DOWN);
        Phone.menu(5, Phone.FIRE);
        // audioManager's group and players fields show which sound set plays after each toggle.
        Object sounds = Phone.field(midlet, "audioManager");
        Phone.key(Phone.FIRE);
        assertFalse(midlet.soundOn);
        Phone.key(Phone.FIRE);
        assertTrue(midlet.soundOn);
        assertEquals("the collision sound is played", (byte) 0, Phone.field(sounds, "group"));
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.musicOn);
        // With music off, the first player of group 1 must no longer be in the STARTED state.
        assertNotEquals(Player.STARTED, ((Player[][]) Phone.field(sounds, "players"))[1][0].getState());
        Phone.key(Phone.FIRE);
        assertTrue(midlet.musicOn);
        assertEquals("the intro theme is played", (byte) 1, Phone.field(sounds, "group"));
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertFalse(midlet.vibrateOn);

        Phone.key(Phone.DOWN);
        Phone.menu(21, Phone.FIRE);
        // Two DOWNs choose index 2, whose German texts the options page then shows.
        Phone.key(Phone.DOWN, Phone.DOWN);
        Phone.menu(5, Phone.FIRE);
        assertEquals(2, midlet.languageIndex);
        assertEquals("Geräusche", ((String[]) Phone.field("items"))[0]);
        assertEquals("Lenkreaktion", ((String[]) Phone.field("items"))[4]);
        // Back from the list keeps the language, and the cursor is on the first row, not the list's.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.menu(21, Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.menu(5, Phone.SOFT_RIGHT);
        assertEquals(2, midlet.languageIndex);
        Phone.key(Phone.FIRE);
        assertFalse(midlet.soundOn);
        Phone.key(Phone.FIRE);

        Phone.key(Phone.UP);
        Phone.menu(27, Phone.FIRE);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.menu(5, Phone.FIRE);
        assertEquals("the slider stops at +5", 10f, midlet.soundVolume, 0f);
        Phone.key(Phone.UP);
        Phone.menu(27, Phone.FIRE);
        // Reopening the slider puts the cursor at index 5, the +5 position.
        assertEquals(5, Phone.field("selectedIndex"));
        Phone.key(Phone.LEFT);
        Phone.menu(5, Phone.SOFT_RIGHT);
        assertEquals("back keeps the old value", 10f, midlet.soundVolume, 0f);

        Phone.menu(0, Phone.SOFT_RIGHT);
        assertEquals("Spielen", ((String[]) Phone.field("items"))[0]);
        Phone.menu(1, Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.menu(2, Phone.FIRE);
        Phone.menu(10, Phone.FIRE);
        Phone.menu(11, Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the race", 60000, () -> Phone.scene() instanceof GameWorld && Phone.field("player") != null);
        // The car's turn rate is 55 plus the slider's value of 10, read back from soundVolume.
        assertEquals(55f + 10f, ((Racer) Phone.field("player")).turnRate, 0f);
    }
}
