import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless mode, as the phone does, and presses its keys on
 * the emulated device. Records are kept in files under a folder of the test's own, so that a
 * restart finds what the last start saved.
 */
final class Phone {
    /**
     * Key codes as the emulated device sends them. They are negative, so they never clash with
     * character keys such as '7', '#' or '0', which the tests press too.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {}

    /** A first start: no records. The device is the emulator's own unless, say, "--resizableDevice", "176", "112". */
    static GameMidlet start(String... device) throws Exception {
        // Each first start gets a fresh temporary home, so records from an earlier test never
        // carry over. restart leaves user.home as it is, which is how records survive into the
        // next start.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        return restart(device);
    }

    /** A start that keeps the records of the last one. */
    static GameMidlet restart(String... device) throws Exception {
        // A quit clears the font offsets, which a phone reloads with the classes on the next start.
        if (MIDletBridge.getMicroEmulator() != null) {
            Method glyphs = GameResources.class.getDeclaredMethod("loadFontGlyphs");
            glyphs.setAccessible(true);
            glyphs.invoke(null);
        }
        // --usesystemclassloader loads the game's classes in the test's own loader, so tests can
        // read GameMidlet's fields directly. --rms file writes records to files under user.home.
        Headless.main(Stream.concat(Stream.of(device), Stream.of("--usesystemclassloader", "--rms", "file", "--propertiesjad",
                new File("target/streetracing.jad").getAbsolutePath(), "GameMidlet")).toArray(String[]::new));
        // The emulator would end the whole JVM when the MIDlet quits.
        Field exit = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
        // This cast works only because the MIDlet shares the test's class loader.
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** A first start: English chosen on the language list, then the intro skipped by keys. */
    static GameMidlet startInMainMenu(String... device) throws Exception {
        GameMidlet midlet = start(device);
        waitFor("the language list", 10000, () -> scene() instanceof MenuScreen);
        press(FIRE);
        // The intro takes FIRE more than once. The check runs before each press, so no extra FIRE
        // lands on the menu once it shows.
        waitFor("the main menu", 60000, () -> {
            if (!(scene() instanceof GameMenuScreen))
                press(FIRE);
            return scene() instanceof GameMenuScreen;
        });
        return midlet;
    }

    static GameView scene() {
        Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Null for any screen that is not a GameScreen, so callers' instanceof checks simply fail.
        return current instanceof GameScreen ? ((GameScreen) current).scene : null;
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes)
            hold(keyCode, 150);
    }

    /** Holds a key down for that many milliseconds, so that getKeyStates() sees it too. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        // The gap after the release lets the next press count as a new one rather than the same
        // key still held.
        Thread.sleep(150);
    }

    /** Holds each key long enough for a busy game loop to see it once, then pauses. */
    static void key(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            hold(keyCode, 300);
            Thread.sleep(250);
        }
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // The deadline is checked only after the condition, so the condition gets at least one
            // try even when millis is 0.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Presses the keys (see key), then waits for the menu page of that state once it takes keys. */
    static GameMenuScreen menu(int page, int... keyCodes) throws Exception {
        key(keyCodes);
        // Phase 1 marks a page that takes keys; keys pressed during a transition would be lost.
        // The Byte cast throws at once, rather than timing out, if the field has another type.
        waitFor("menu state " + page, 30000, () -> scene() instanceof GameMenuScreen && state() == page
                && (Byte) field("phase") == 1);
        return (GameMenuScreen) scene();
    }

    /** The state of the current view. */
    static int state() throws Exception {
        return state(scene());
    }

    /** The state of a view of the game's own: a menu, the intro, the garage, a race. */
    static int state(Object view) throws Exception {
        // Read through Number, so a state field of any numeric type works.
        return ((Number) field(view, "state")).intValue();
    }

    /** Reads a private field of the current view. */
    static Object field(String name) throws Exception {
        return field(scene(), name);
    }

    /** Reads a private field of the game's own, such as a menu's state; given a class, its static field. */
    static Object field(Object owner, String name) throws Exception {
        // Given a Class, f.get ignores the owner and reads the static field. Only fields declared
        // on the class itself are found, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
