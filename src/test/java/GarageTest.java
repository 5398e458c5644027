import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

import org.junit.Test;

public class GarageTest {
    /**
     * Short names for the keys; YES and BACK are the soft keys.
     */
    private static final int FIRE = Phone.FIRE, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, DOWN = Phone.DOWN, YES = Phone.SOFT_LEFT, BACK = Phone.SOFT_RIGHT;

    private static void await(Object screen, int state) throws Exception {
        Phone.waitFor("state " + state, 10000, () -> Phone.state(screen) == state);
    }

    /**
     * Reads the part's rendering flag directly from Node's field.
     */
    private static boolean shown(Group car, int part) throws Exception {
        Field f = Node.class.getDeclaredField("renderingEnabled");
        f.setAccessible(true);
        return f.getBoolean(car.find(part));
    }

    private static Texture2D paint(Group car) {
        // The texture of mesh 2000; a new instance means the paint changed.
        return ((Mesh) car.find(2000)).getAppearance(0).getTexture(0);
    }

    @Test
    public void firstStartToGarageBuysWhatTheMoneyAllowsAndKeepsIt() throws Exception {
        // First start: the language list, the intro, the main menu; then Play > Career > Garage.
        GameMidlet midlet = Phone.startInMainMenu();
        GameMenuScreen menu = (GameMenuScreen) Phone.scene();
        Phone.waitFor("the menu to take keys", 10000, () -> ((Number) Phone.field(menu, "phase")).intValue() == 1);
        Phone.press(FIRE, DOWN, FIRE, DOWN, FIRE);
        await(menu, 22); // the car choice: a new career has only the player's own car
        // 1000 covers 50 + 50 + 550 and leaves 350, short of the 600 for category 8.
        midlet.account.add(1000); // a race prize, as finishRace pays it
        Phone.press(FIRE);
        Phone.waitFor("the garage", 10000, () -> Phone.scene() instanceof BoardScreen);
        BoardScreen garage = (BoardScreen) Phone.scene();
        assertEquals(2, midlet.selectedCar);
        Group car = (Group) Phone.field(garage, "carGroup");
        Texture2D oldPaint = paint(car);

        // Decals (the root cursor starts on them): level 2 is locked at rank 1, level 1 costs 50.
        Phone.press(FIRE, RIGHT);
        // Holding FIRE on locked level 2 leaves the page in state 4, with no confirm.
        Phone.hold(FIRE, 400);
        assertEquals(4, Phone.state(garage));
        Phone.press(LEFT, FIRE);
        await(garage, 11);
        Phone.press(YES);
        await(garage, 10);
        // 1000 - 50 for decals level 1.
        assertEquals(950, midlet.account.getValue());
        assertEquals(0x100, midlet.account.count);
        assertNotNull(paint(car));
        // The assignment inside the check keeps the new texture for the paint step.
        assertNotSame(oldPaint, oldPaint = paint(car));

        // Paint: the fourth colour, past the three-column cost row, costs 50 like every colour.
        Phone.press(RIGHT, FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        await(garage, 11);
        Phone.press(YES);
        await(garage, 10);
        // 950 - 50 for the colour.
        assertEquals(900, midlet.account.getValue());
        assertEquals(0xD00, midlet.account.count);
        assertNotSame(oldPaint, paint(car));

        // Body kit level 1 (550) shows its part; cancel hides it again, then buying keeps it.
        Phone.press(LEFT, LEFT, LEFT, LEFT, LEFT, FIRE, FIRE);
        await(garage, 11);
        assertTrue(shown(car, 2002));
        Phone.press(BACK);
        // Cancel returns to state 0; the part is hidden and config is unchanged.
        await(garage, 0);
        assertFalse(shown(car, 2002));
        assertEquals(0xD00, Phone.field(garage, "config"));
        Phone.press(FIRE, YES);
        await(garage, 10);
        // 900 - 550 for the body kit.
        assertEquals(350, midlet.account.getValue());
        assertEquals(0xD01, midlet.account.count);
        assertTrue(shown(car, 2002));

        // Category 8 level 1 costs 600: refused.
        Phone.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        await(garage, 8);
        Phone.hold(FIRE, 400);
        // 350 is below the 600 price, so the hold buys nothing.
        assertEquals(8, Phone.state(garage));
        assertEquals(350, midlet.account.getValue());

        // Tyres (category 7) describe each level with its own text once the rank opens them.
        midlet.progress.rank = 3; // as won career races raise it
        Phone.press(BACK, LEFT, FIRE);
        await(garage, 7);
        for (int text = 191; text <= 193; text++) {
            assertArrayEquals(GameResources.wrapTextWidth(GameResources.getText(text), (Integer) Phone.field(garage, "panelWidth") - 2),
                    (String[]) Phone.field(garage, "helpLines"));
            Phone.press(RIGHT);
        }

        // Leaving puts the parts on the car that races, and quitting saves them.
        Phone.press(BACK, BACK);
        Phone.waitFor("the career menu", 10000, () -> Phone.scene() instanceof GameMenuScreen);
        // models[2] is the car that races, the selected car 2.
        assertTrue(shown(GameResources.models[2], 2002));
        GameMenuScreen career = (GameMenuScreen) Phone.scene();
        assertEquals(2, Phone.state(career));
        // Back out to the main menu's exit prompt, state 8.
        Phone.press(BACK, BACK, BACK);
        await(career, 8);
        Phone.press(YES);
        Phone.waitFor("record 1", 10000, () -> midlet.hasRecord("1"));
        ScoreCounter saved = new ScoreCounter();
        saved.load(midlet.loadRecord("1"));
        // The saved record holds the same parts and money as the account.
        assertEquals(0xD01, saved.count);
        assertEquals(350, saved.getValue());
    }
}
