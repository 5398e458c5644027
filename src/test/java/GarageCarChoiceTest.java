/*
 * Checks that after secret sequence 0 unlocks every car, choosing car 0 rather than the player's
 * car opens a garage where pressing FIRE and the left soft key ends in state 10 with help text 97.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GarageCarChoiceTest {
    @Test
    public void onlyThePlayersOwnCarCanBeTuned() throws Exception {
        GameMidlet midlet = Phone.startInMainMenu();
        GameMenuScreen menu = (GameMenuScreen) Phone.scene();
        Phone.waitFor("the menu to take keys", 10000, () -> ((Number) Phone.field(menu, "phase")).intValue() == 1);
        // The training-mode secret unlocks every car; the career menu then starts with Continue.
        SecretKeysTest.keySequence(0);
        Phone.waitFor("the secret page", 10000, () -> Phone.state(menu) == 18);
        // Confirms the secret page and walks the menus to the car choice, page 22.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the car choice", 10000, () -> Phone.state(menu) == 22);
        // LEFT then FIRE opens the garage with selectedCar 0.
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor("the garage", 10000, () -> Phone.scene() instanceof BoardScreen);
        BoardScreen garage = (BoardScreen) Phone.scene();
        assertEquals(0, midlet.selectedCar);
        Phone.hold(Phone.FIRE, 400);
        Phone.hold(Phone.SOFT_LEFT, 400);
        assertEquals(10, Phone.state(garage));
        // Only the first line of text 97, wrapped to the panel width less 2, is compared.
        assertEquals(GameResources.wrapTextWidth(GameResources.getText(97), (Integer) Phone.field(garage, "panelWidth") - 2)[0],
                ((String[]) Phone.field(garage, "helpLines"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the career menu", 10000, () -> Phone.scene() instanceof GameMenuScreen);
    }
}
