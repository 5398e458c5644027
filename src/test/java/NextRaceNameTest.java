/*
 * Steps a fresh GameProgress through stages 0 to 6, checking that each rank name equals its slot
 * description and starts the next stage's description, and that exactly seven stages pass.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The "next race" panel names the next career stage. */
public class NextRaceNameTest {
    @Test
    public void nextRacePanelNamesTheNextStageAtEveryLevel() throws Exception {
        Phone.startInMainMenu(); // loads the texts
        GameProgress progress = new GameProgress();
        int levels = 0;
        for (; progress.isStageZeroToSix(); levels++) {
            String name = progress.getRankName();
            assertEquals(progress.describeSlot(progress.getStageRank()), name);
            progress.advance();
            assertTrue(name, progress.describeLevel(progress.getCurrentStage()).startsWith(name + " "));
        }
        assertEquals(7, levels);
    }
}
