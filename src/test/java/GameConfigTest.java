import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Level lists written here onto the class path, read after the game's own. */
public class GameConfigTest extends HostTest {

    static void write(String name, String text) throws Exception {
        // the first three bytes (here a BOM) are overwritten by the decoder
        write(name, ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void languageLinesWithAndWithoutTagsReplaceTheOldList() throws Exception {
        startHost();
        String[] names = {"One", "Two", "Three"};
        for (int i = 0; i < names.length; i++) {
            // Language files are numbered from 1, in the order the list gives them.
            write("gctest" + (i + 1) + ".dat", "name=" + names[i] + "\n");
        }
        // Text after a comma is not part of the name. The last line has no newline.
        write("gctest.cfg", "One\nTwo,t,xx\nThree");
        new GameConfig("/gctest");
        assertEquals("[One, Two, Three]", GameConfig.getLanguageNames().toString());
        GameConfig.selectLanguage("Three");
        assertEquals("Three", GameConfig.getText("name"));

        write("gcnext1.dat", "name=Four\n");
        write("gcnext.cfg", "Four\n");
        // A second GameConfig replaces the language list rather than adding to it.
        new GameConfig("/gcnext");
        assertEquals("[Four]", GameConfig.getLanguageNames().toString());
        assertEquals("the only language loads at once", "Four", GameConfig.getText("name"));
    }
}
