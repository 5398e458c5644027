import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void languageChosenWithFireReachesTheMainMenu() throws Exception {
        GameMidlet midlet = Phone.start();
        Phone.waitFor("the language list", 10000, () -> Phone.scene() instanceof MenuScreen);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", 10000, () -> Phone.scene() instanceof IntroScene);
        Phone.waitFor("the main menu", 60000, () -> {
            if (!(Phone.scene() instanceof GameMenuScreen))
                Phone.press(Phone.FIRE);
            return Phone.scene() instanceof GameMenuScreen;
        });
        assertEquals(0, midlet.languageIndex);
    }
}
