/*
 * Checks that a level's best score is kept. Each win of level 2 sets the move count just before
 * the last tilt, so the number of counted moves, and with it the score, is fixed. Each replay goes
 * through the pause menu to the level list and back into level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreTest extends HostTest {

    /** Plays level 2 with the given number of moves counted before its last one. */
    static void winLevelTwoAfter(int counted) {
        tilt("dlurdrd");
        GameLogic.levelMap.moveCount = counted;
        tilt("r");
        assertTrue(waitUntil(() -> GameLogic.levelPhase == 1, 8000));
    }

    static int storedScore() {
        byte[] saved = GraphicsHelper.loadRecord("slyder.record");
        // Big-endian int from bytes 12 to 15; masking with 255 undoes Java's signed bytes, e.g. a
        // stored 130 reads back as the byte -126 and becomes 130 again.
        return (saved[12] & 255) << 24 | (saved[13] & 255) << 16 | (saved[14] & 255) << 8 | saved[15] & 255;
    }

    static void replayLevelTwo() {
        // '3' opens the pause menu, and DOWN then FIRE leads to the level list, where the loop
        // picks entry 1.
        press('3', DOWN, FIRE);
        while (GameLogic.menuSelection != 1) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 2 && GameLogic.gameState == 1, 3000));
    }

    @Test
    public void onlyABetterScoreReplacesTheStoredOne() {
        startHost();
        startLevelTwo();
        // Two counted moves give 130; zero counted moves give 150.
        winLevelTwoAfter(2);
        assertEquals(130, storedScore());

        replayLevelTwo();
        winLevelTwoAfter(7);
        assertEquals("the stored score, read before", 130, GameLogic.levelScore);
        assertEquals("a worse score leaves it", 130, storedScore());

        replayLevelTwo();
        winLevelTwoAfter(0);
        assertEquals("a better one replaces it", 150, storedScore());
    }
}
