import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tilts level 2 up and checks where the type 4 unit stops. It then records each tile's four edges
 * on the 6 by 5 board, sets rotation 3 and replays the level. Once the board is 5 wide and has
 * slid in, the tile at [4 - y][x] must hold the walls of the old tile at [x][y], turned: the old
 * top edge becomes the right one. For example, old [0][0] maps to [4][0] and old [5][4] to [0][5].
 */
public class SlideTest extends HostTest {

    @Test
    public void aTiltUpSlidesAUnitUntilItStopsAndThenTheLevelSettles() {
        startHost();
        startLevelTwo();
        Unit beast = null;
        for (Object unit : GameLogic.levelMap.monsters) {
            if (((Unit) unit).type == 4) {
                beast = (Unit) unit;
            }
        }
        assertEquals(3, beast.gridY);

        // The unit starts at row 3 and slides to row 1; state 1 and needsRedraw false show the
        // level has settled.
        tilt("u");
        assertFalse(GameLogic.levelMap.needsRedraw);
        assertEquals("stopped under the sheep", 1, beast.gridY);
        assertEquals(1, beast.gridX);
        assertEquals(1, GameLogic.levelMap.state);
        assertEquals(GameLogic.levelMap.tiles[1][1].unit, beast);

                // Rotation 3 transposes the board and then mirrors its columns: a turn by a quarter.
        FrameInfo[][] tiles = GameLogic.levelMap.tiles;
        byte[][][] walls = new byte[6][5][];
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                FrameInfo tile = tiles[x][y];
                walls[x][y] = new byte[] {tile.topEdge, tile.bottomEdge, tile.leftEdge, tile.rightEdge};
            }
        }
        GameLogic.levelMap.rotation = 3;
        ScoreTest.replayLevelTwo();
        assertTrue(waitUntil(() -> GameLogic.levelMap.mapWidth == 5 && GameLogic.levelMap.offsetX == 0, 8000));
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                FrameInfo tile = tiles[4 - y][x];
                assertArrayEquals("top, bottom, left, right go right, left, top, bottom", walls[x][y],
                        new byte[] {tile.rightEdge, tile.leftEdge, tile.topEdge, tile.bottomEdge});
            }
        }
    }
}
