/*
 * Walks the intro from the language list through the publisher and licence logos and the title
 * animation, skips to the prompt with a key, and opens the main menu with another. It then checks
 * that starting the canvas loop twice leaves a single loop thread running. Images are matched only
 * by the colour of their centre pixel.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class IntroTest {
    /** Publisher and licence logos, the title animation, a key skips it to the prompt, a key opens the main menu. */
    @Test
    public void logosAndTitleAnimationThenAKeySkipsToThePromptAndTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the language list", 10000, () -> Phone.scene() instanceof MenuScreen);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", 10000, () -> Phone.scene() instanceof IntroScene);
        IntroScene intro = (IntroScene) Phone.scene();
        StringBuilder states = new StringBuilder();
        Phone.waitFor("the publisher logo", 20000, () -> Phone.state(intro) == 2);
        assertEquals(centre(Image.createImage("/pub_logo.png")), centre((Image) Phone.field(intro, "splashImage")));
        Phone.waitFor("the licence logo", 20000, () -> Phone.state(intro) == 3);
        assertEquals(centre(Image.createImage("/lic_logo.png")), centre((Image) Phone.field(intro, "splashImage")));
        Phone.waitFor("the title animation up to its scroll-in", 30000, () -> {
            // Appends a state only when it differs from the last one recorded; as this polls, the
            // string holds the states observed, e.g. "3465".
            if (states.length() == 0 || states.charAt(states.length() - 1) != (char) ('0' + Phone.state(intro)))
                states.append(Phone.state(intro));
            return Phone.state(intro) == 5;
        });
        assertEquals("3465", states.toString());
        Phone.press(Phone.FIRE);
        // A single FIRE jumps straight to state 7, showing game_logo.png.
        assertEquals(7, Phone.state(intro));
        assertEquals(centre(Image.createImage("/game_logo.png")), centre((Image) Phone.field(intro, "splashImage")));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 10000, () -> Phone.scene() instanceof GameMenuScreen);
        assertEquals(0, Phone.state());

        // Starting the loading loop again replaces the running loop instead of adding one.
        GameScreen canvas = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        canvas.startLoop();
        canvas.startLoop();
        Thread.sleep(300);
        // Counts live threads that have GameScreen.run on their stack; two startLoop calls must
        // leave exactly one.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))).count());
        canvas.stopLoop();
    }

    private static int centre(Image image) {
        int[] pixel = new int[1];
        // Copies the one ARGB pixel at the image's centre into pixel[0].
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0];
    }
}
