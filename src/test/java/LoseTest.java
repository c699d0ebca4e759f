/*
 * Loses level two by tilting the sheep off the floor. It checks that fire restarts only after the
 * wait and that '#' restarts at any time. It then checks that a restart puts back a sheep that was
 * struck on level three.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest extends HostTest {

    /**
     * Returns the first unit of type 1 and fails the test when none is found.
     */
    static Unit sheep() {
        for (Object unit : GameLogic.levelMap.monsters) {
            if (((Unit) unit).type == 1) {
                return (Unit) unit;
            }
        }
        throw new AssertionError("no sheep");
    }

    @Test
    public void aLostSheepWaitsForFireAndHashRestartsAnyTime() {
        startHost();
        startLevelTwo();

        tilt("rd");
        assertTrue("the sheep fell off the floor", GameLogic.levelMap.finished);
        press(FIRE);
        // A fire press before the wait ends leaves the lost board and its two moves in place.
        assertEquals("fire waits 2 s", 2, GameLogic.levelMap.moveCount);
        assertTrue(waitUntil(() -> GameLogic.timeoutAt < System.currentTimeMillis(), 3000));
        press(FIRE);
        assertFalse(GameLogic.levelMap.finished);
        assertEquals(0, GameLogic.levelMap.moveCount);
        // After the restart the sheep is back on its start cell, 1, 0.
        assertEquals(1, sheep().gridX);
        assertEquals(0, sheep().gridY);

        tilt("r");
        assertEquals(1, GameLogic.levelMap.moveCount);
        // '#' restarts the level in the middle of play.
        press('#');
        assertEquals(0, GameLogic.levelMap.moveCount);
        assertEquals(1, sheep().gridX);

        tilt("dlurdrdr");
        assertTrue(waitUntil(() -> GameLogic.levelPhase == 1, 8000));
        press(FIRE);
        assertTrue(waitUntil(() -> GameLogic.currentLevel == 3 && GameLogic.gameState == 1
                && GameLogic.levelMap.offsetX == 0, 8000));
        Sprite sprite = sheep().mainSprite;
        tilt("l");
        // A struck sheep's sprite moves into actorsFirst; the restart puts it back into
        // actorsSecond.
        assertTrue("the vat struck the sheep", GameLogic.actorsFirst.contains(sprite));
        press('#');
        assertTrue("back among the units", GameLogic.actorsSecond.contains(sprite));
        assertFalse(GameLogic.actorsFirst.contains(sprite));
    }
}
