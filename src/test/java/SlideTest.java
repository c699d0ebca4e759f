import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SlideTest extends HostTest {

    @Test
    public void aTiltUpSlidesAUnitUntilItStopsAndThenTheLevelSettles() {
        startHost();
        startLevelTwo();
        Unit beast = null;
        for (Object unit : GameLogic.player.monsters) {
            if (((Unit) unit).type == 4) {
                beast = (Unit) unit;
            }
        }
        assertEquals(3, beast.gridY);

        tilt("u");
        assertFalse(GameLogic.player.needsRedraw);
        assertEquals("stopped under the sheep", 1, beast.gridY);
        assertEquals(1, beast.gridX);
        assertEquals(1, GameLogic.player.state);
        assertEquals(GameLogic.player.tiles[1][1].image, beast);
    }
}
