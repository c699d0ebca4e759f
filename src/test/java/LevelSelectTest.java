/*
 * Starts the host with a descriptor whose cheat property unlocks up to level 8, then pages through
 * the level select. It checks the labels of each page and the wrap from the first page back to the
 * last and forward again. It also checks that the right soft key moves between the level select
 * and the main menu, and that each screen takes the keys only while it is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LevelSelectTest extends HostTest {

    /**
     * Joins the labels with '|' so a whole page compares as one string.
     */
    static String labels() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < GameLogic.menuCount; i++) {
            text.append(GameLogic.menuLabels[i]).append('|');
        }
        return text.toString();
    }

    @Test
    public void pagesOfLevelsFromTheDescriptorsHighestLevel() throws Exception {
        File jad = File.createTempFile("tbslyder", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "MIDlet-1: TBSlyder,,TBSlyder\nCHEAT_HIGHEST_LEVEL: 8\n".getBytes());
        startHost("--propertiesjad", jad.getPath());
        assertEquals("CHEAT_HIGHEST_LEVEL sets the highest level", 8, GameLogic.highestLevel);

        press(FIRE);
        assertEquals("Total score: 0", GameLogic.totalScoreText);
        assertEquals("opens on the highest level's page", 7, GameLogic.pageStartLevel);
        assertEquals("Level 5 Score 0|Tutorial: Gum|Level 6 (locked)|Tutorial (locked)|Level 7 (locked)"
                + "|Level 8 (locked)|<< Previous|Next >>|", labels());
        // Six steps down reach "<< Previous", which fire then opens.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("the previous entry", 1, GameLogic.pageStartLevel);
        assertEquals("Tutorial: Moving|Level 1 Score 0|Level 2 Score 0|Level 3 Score 0|Level 4 Score 0"
                + "|Tutorial: Holes|Next >>|", labels());
        press(LEFT);
        assertEquals("back from page 1 wraps to 259", 259, GameLogic.pageStartLevel);
        assertEquals("Tutorial (locked)|<< Previous|", labels());
        press(RIGHT);
        assertEquals("on from 259 wraps to 1", 1, GameLogic.pageStartLevel);
        press(UP, FIRE);
        assertEquals("the next entry", 7, GameLogic.pageStartLevel);

        // The right soft key leaves the level select for the main menu with index 2 highlighted.
        press(RIGHT_SOFT);
        assertEquals(2, App.selectedIndex);
        press(DOWN);
        assertEquals("the main menu takes the keys again", 3, App.selectedIndex);
        int selection = GameLogic.menuSelection;
        // From the main menu, the right soft key returns to the level select, where the next key
        // moves its own selection.
        press(RIGHT_SOFT, DOWN);
        assertEquals("the right soft key goes back to the level select", selection + 1, GameLogic.menuSelection);
    }
}
