/*
 * Plays the shipped game as a new player would. It checks every text key in both languages,
 * including each tutorial's text. It then wins levels two to five with fixed tilt sequences and
 * gathers every unit and object type, door side, floor hole and ceiling sprite met along the way.
 * Passing requires all eighteen types, doors on both sides, at least one hole and something on the
 * ceiling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The shipped text tables, maps, images and sounds, as a new player meets them. */
public class DataTest extends HostTest {

    /**
     * Keys that must resolve in every language.
     */
    static final String[] KEYS = ("loading totalscore tutoriallock levelopen scoreopen locked prev nex levcomnew"
            + " levcomnew2 levcomnew3 levcom levcom2 levcom3 levheader levheader2 oktocont rst cre mst mhe mre mqu"
            + " mso on off mla mcr tutorialopen help pb1n2").split(" ");

    @Test
    public void everyTextInBothLanguagesAndLevelsTwoToFiveWonMeetingEveryObject() {
        startHost();
        assertEquals(2, GameConfig.getLanguageCount());
        for (Object language : GameConfig.getLanguageNames()) {
            GameConfig.selectLanguage((String) language);
            for (String key : KEYS) {
                // getText returns this text for a key the table lacks.
                assertFalse(language + " " + key, GameConfig.getText(key).equals("Text is missing!"));
            }
            // Fourteen tutorials, each with its own text and a hint keyed by its level number.
            for (int i = 0; i < 14; i++) {
                assertFalse(GameConfig.getText("tut" + (i + 1)).equals("Text is missing!"));
                assertFalse(GameConfig.getText("pb" + GameLogic.tutorialLevels[i] + "n1").equals("Text is missing!"));
            }
        }
        GameConfig.selectLanguage("English");

        startLevelTwo();
        Set<Integer> met = new TreeSet<>();
        Set<Integer> doors = new TreeSet<>();
        boolean hole = false;
        boolean ceiling = false;
        // Winning tilt sequence for each level, looked up as level - 2.
        String[] wins = {"dlurdrdr", "rudlurudlu", "urduldldrul", "udlruldrdr"};
        for (int level = 2; level <= 5; level++) {
            LevelMap map = GameLogic.levelMap;
            assertEquals(level, GameLogic.currentLevel);
            for (Object unit : map.monsters) {
                met.add(((Unit) unit).type);
            }
            for (Object object : map.objects) {
                met.add(((DoorTile) object).type);
            }
            for (Object door : map.barriers) {
                doors.add(((DoorTile) door).orientation);
            }
            for (int x = 0; x < map.mapWidth; x++) {
                for (int y = 0; y <= map.lastRow; y++) {
                    // A floor value of 100 is counted as type 2.
                    if (map.tiles[x][y].floor == 100) {
                        met.add(2);
                    }
                    hole |= map.tiles[x][y].floor == 0;
                }
            }
            ceiling |= !GameLogic.actorsFifth.isEmpty();

            tilt(wins[level - 2]);
            // levelPhase 1 marks the level as won; the map must not also be marked as finished.
            assertTrue("level " + level + " won", waitUntil(() -> GameLogic.levelPhase == 1, 8000));
            assertFalse(map.finished);
            press(FIRE);
            int next = level + 1;
            // The next level counts as ready only once it is loaded, in play, and scrolled fully
            // into place.
            assertTrue(waitUntil(() -> GameLogic.currentLevel == next && GameLogic.gameState == 1
                    && GameLogic.levelMap.offsetX == 0, 8000));
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17]", met.toString());
        assertEquals("doors on both edges", "[0, 2]", doors.toString());
        assertTrue(hole);
        assertTrue(ceiling);
    }
}
