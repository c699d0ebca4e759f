import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends HostTest {

    @Test
    public void aLevelIsPlayedToItsSummaryAndTheNextOneSlidesIn() {
        startHost();
        startLevelTwo();
        assertFalse(GameLogic.player.messageShown);
        assertEquals(0, GameLogic.player.moveCount);

        tilt("dlur");
        assertEquals("moves are counted", 4, GameLogic.player.moveCount);
        tilt("drdr");
        assertTrue("the sheep is home", waitUntil(() -> GameLogic.levelPhase == 1, 8000));
        assertEquals(2, GameLogic.gameState);
        assertEquals("the previous score", 0, GameLogic.levelScore);
        assertEquals("level 3 is open", 3, GameLogic.highestLevel);
        byte[] saved = GraphicsHelper.loadRecord("slyder.record");
        assertEquals("and saved", 3, saved[3]);
        assertEquals("the score is stored", 100, saved[8 + 4 + 3]);

        press(FIRE);
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 3 && GameLogic.player.offsetX > 0, 3000));
        assertTrue("the next level slides in", waitUntil(() -> GameLogic.gameState == 1
                && GameLogic.player.offsetX == 0, 5000));
        assertEquals(0, GameLogic.player.moveCount);
    }
}
