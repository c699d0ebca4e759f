import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends HostTest {

    @Test
    public void aTutorialShowsItsHintPagesAndSampleThenGoesOn() {
        startHost();
        press(FIRE, FIRE);
        assertTrue(waitUntil(() -> GameLogic.gameState == 1, 3000));
        assertEquals(1, GameLogic.currentLevel);
        assertTrue(GameLogic.player.messageShown);
        assertEquals(1, GameLogic.player.hintIndex);
        paint();
        assertNotNull("the tutorial's sample sprite", GameLogic.player.primarySprite);

        press(FIRE);
        assertEquals("second hint page", 2, GameLogic.player.hintIndex);
        assertEquals(1, GameLogic.currentLevel);
        press(FIRE);
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 2 && GameLogic.gameState == 1, 5000));
    }
}
