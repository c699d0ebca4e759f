import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends HostTest {

    static final int GAME_B = '3';

    @Test
    public void keyBPausesToTheMenuAndTheHostPausesTheLoop() throws Exception {
        startHost();
        press(FIRE, FIRE);
        assertTrue(waitUntil(() -> GameLogic.gameState == 1, 3000));

        press(GAME_B);
        assertEquals(1, App.mode);
        assertEquals("Resume is highlighted", 1, App.selectedIndex);
        assertEquals("Resume", App.getItemLabel(App.menuItems[App.selectedIndex]));
        press(FIRE);
        assertEquals(1, GameLogic.currentLevel);
        assertEquals(1, GameLogic.gameState);
        assertEquals(1, GameLogic.player.hintIndex);

        midlet().pauseApp();
        press(FIRE);
        frames(5);
        assertEquals("a paused loop takes no step", 1, GameLogic.player.hintIndex);
        midlet().startApp();
        assertTrue(waitUntil(() -> GameLogic.player.hintIndex == 2, 2000));
    }
}
