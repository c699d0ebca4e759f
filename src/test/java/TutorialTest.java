import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the level 1 tutorial with two FIRE presses from the title, then checks that its first
 * hint page is shown. FIRE turns to the second page, and the next FIRE ends the tutorial, so level
 * 2 starts.
 */
public class TutorialTest extends HostTest {

    @Test
    public void aTutorialShowsItsHintPagesAndSampleThenGoesOn() {
        startHost();
        press(FIRE, FIRE);
        assertTrue(waitUntil(() -> GameLogic.gameState == 1, 3000));
        assertEquals(1, GameLogic.currentLevel);
        assertTrue(GameLogic.levelMap.messageShown);
        assertEquals(1, GameLogic.levelMap.hintIndex);
        // The sample sprite is checked only after a frame has been painted.
        paint();
        assertNotNull("the tutorial's sample sprite", GameLogic.levelMap.primarySprite);

        press(FIRE);
        assertEquals("second hint page", 2, GameLogic.levelMap.hintIndex);
        assertEquals(1, GameLogic.currentLevel);
        press(FIRE);
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 2 && GameLogic.gameState == 1, 5000));
    }
}
