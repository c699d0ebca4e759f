import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks the pause menu and the host pause. On level 2 after one move, key '3' opens the menu with
 * Resume highlighted, and FIRE goes back to the same board and unit. The host's pauseApp then
 * stops the game loop, and startApp restarts it.
 */
public class PauseTest extends HostTest {

    static final int GAME_B = '3';

    @Test
    public void keyBPausesToTheMenuAndTheHostPausesTheLoop() throws Exception {
        startHost();
        startLevelTwo();
        tilt("u");
        LevelMap board = GameLogic.levelMap;
        Object beast = board.tiles[1][1].unit;

        press(GAME_B);
        assertEquals(1, App.mode);
        assertEquals("Resume is highlighted", 1, App.selectedIndex);
        assertEquals("Resume", App.getItemLabel(App.menuItems[App.selectedIndex]));
        press(FIRE);
        assertEquals(2, GameLogic.currentLevel);
        assertEquals(1, GameLogic.gameState);
        assertEquals("the same board", 1, board.moveCount);
        assertEquals(beast, board.tiles[1][1].unit);

        midlet().pauseApp();
        // The tilt pressed while paused is not lost: it is taken once startApp restarts the loop,
        // bringing moveCount to 2.
        press(RIGHT);
        frames(5);
        assertEquals("a paused loop takes no step", 1, board.moveCount);
        midlet().startApp();
        assertTrue(waitUntil(() -> board.moveCount == 2, 2000));
    }
}
