/*
 * Starts the host and checks the main menu's shown labels, its opening highlight, and the
 * highlight wrapping both ways. The painted screen confirms each move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends HostTest {

    @Test
    public void startShowsTheMainMenuAndTheHighlightMovesAndWraps() {
        startHost();
        assertTrue(display().getCurrent() instanceof App);
        // The first row at x 20 with this colour shows where the highlight is drawn.
        int startRow = rowOf(paint(), 20, 0x0000FF);
        assertEquals(6, GameLogic.visibleItemCount);
        StringBuilder labels = new StringBuilder();
        for (byte code : App.menuItems) {
            // Leaves out hidden codes and code 4, which the main menu does not show.
            if (code >= 0 && code != 4) {
                labels.append(App.getItemLabel(code)).append('|');
            }
        }
        assertEquals("Start|Help|Credits|Sound off|Language|Quit|", labels.toString());
        assertEquals(2, App.selectedIndex);

        // Before Start, the right soft key does nothing, so only the down key moves the highlight.
        press(RIGHT_SOFT, DOWN);
        assertEquals("no level select to go back to before Start", 3, App.selectedIndex);
        int helpRow = rowOf(paint(), 20, 0x0000FF);
        assertTrue(helpRow > startRow);
        press(UP, UP);
        assertEquals("wraps from Start to Quit", 10, App.selectedIndex);
        assertTrue(rowOf(paint(), 20, 0x0000FF) > helpRow);
        press(DOWN);
        assertEquals("wraps from Quit to Start", 2, App.selectedIndex);
        assertEquals(startRow, rowOf(paint(), 20, 0x0000FF));
    }
}
