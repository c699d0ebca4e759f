/*
 * Checks that progress outlives a restart of the host and that a key sequence unlocks every level.
 * The first host runs with a file record store and reaches level 2, and is then destroyed.
 * highestLevel is set to 0 before the second start, so the value 2 can only come from the store.
 * In the level menu the keys raise highestLevel to 259.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest extends HostTest {

    @Test
    public void progressIsKeptAcrossStartsAndTheCheatOpensEveryLevel() throws Exception {
        // A record store in files under a home of its own, so that it outlives the host.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        startHost("--rms", "file");
        startLevelTwo();

        midlet().destroyApp(true);
        assertTrue(waitUntil(() -> TBSlyder.gameScreen == null, 2000));
        GameLogic.highestLevel = 0;
        startHost("--rms", "file");
        assertTrue(waitUntil(() -> display().getCurrent() instanceof App, 3000));
        assertEquals("read back from the record store", 2, GameLogic.highestLevel);

        press(FIRE);
        assertEquals("Level 1 Score 0", GameLogic.menuLabels[1]);
        assertEquals("Level 2 (locked)", GameLogic.menuLabels[2]);
        press('4', '2', '6', '4', '7', '8', '3', '7', '7');
        assertEquals(259, GameLogic.highestLevel);
        // After RIGHT then LEFT, the first label names the last level.
        press(RIGHT, LEFT);
        assertEquals("Tutorial: The last level", GameLogic.menuLabels[0]);
    }
}
