import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void languageChosenWithFireReachesTheMainMenu() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        assertEquals(0, midlet.languageIndex);
    }
}
