import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Plays level 2 from its first frame to its summary and on into level 3. It reads the HUD boxes
 * for the move count and the level title and counts each tilt. It then checks the summary state,
 * the unlocked level and the saved record, and watches level 3 slide in from a positive offsetX to
 * 0.
 */
public class PlayTest extends HostTest {

    @Test
    public void aLevelIsPlayedToItsSummaryAndTheNextOneSlidesIn() {
        startHost();
        startLevelTwo();
        assertFalse(GameLogic.levelMap.messageShown);
        assertEquals(0, GameLogic.levelMap.moveCount);

        Image start = paint();
        // The level panel is 88 pixels wide at the right edge; the box read below starts one pixel
        // inside it.
        int panelX = start.getWidth() - 88;
        // The tilt icon covers the left of the move box.
        int[] moves = box(start, 16, 4, 17, 12);
        assertTrue("the move count shows in its box", legible(moves));
        assertTrue("the level number and name show", legible(box(start, panelX + 1, 1, 86, 18)));
        tilt("d");
        assertEquals(1, GameLogic.levelMap.moveCount);
        assertFalse("the box shows the new count", Arrays.equals(moves, box(paint(), 16, 4, 17, 12)));
        tilt("lur");
        assertEquals("moves are counted", 4, GameLogic.levelMap.moveCount);
        // With the four moves before, eight tilts in all bring the sheep home; levelPhase 1 then
        // leads to gameState 2, the summary.
        tilt("drdr");
        assertTrue("the sheep is home", waitUntil(() -> GameLogic.levelPhase == 1, 8000));
        assertEquals(2, GameLogic.gameState);
        assertEquals("the previous score", 0, GameLogic.levelScore);
        assertEquals("level 3 is open", 3, GameLogic.highestLevel);
        byte[] saved = GraphicsHelper.loadRecord("slyder.record");
        assertEquals("and saved", 3, saved[3]);
        // Byte 15 is the low byte of the four-byte score at bytes 12 to 15, as
        // ScoreTest.storedScore reads it, so it holds the whole score of 100.
        assertEquals("the score is stored", 100, saved[8 + 4 + 3]);

        press(FIRE);
        // A positive offsetX right after FIRE shows level 3 starting off to the side.
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 3 && GameLogic.levelMap.offsetX > 0, 3000));
        assertTrue("the next level slides in", waitUntil(() -> GameLogic.gameState == 1
                && GameLogic.levelMap.offsetX == 0, 5000));
        assertEquals(0, GameLogic.levelMap.moveCount);
    }

    /** Text stands out from the HUD box colour. */
    static boolean legible(int[] box) {
        // The mask drops the alpha byte, so only the RGB value is compared with the box colour; a
        // single differing pixel counts as text.
        return Arrays.stream(box).anyMatch(c -> (c & 0xFFFFFF) != MenuItemsTest.TEXT_BACKGROUND);
    }
}
