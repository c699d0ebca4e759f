import java.util.Hashtable;
import java.util.Vector;

/**
 * Static holder for the language list of a .cfg file and the key/value texts of the language
 * currently loaded. Every instance shares the same static state.
 */
public final class GameConfig {

    private static String basePath;

    private static Vector languageNames = new Vector(5, 3);
    private static int currentIndex = -1;
    /**
     * Both arrays are indexed by position in languageNames and hold 15 entries. Language lines past
     * the fifteenth accepted one are skipped.
     */
    private static final int[] languageFileIds = new int[15];
    private static final String[] languageTags = new String[15];
    private static String locale;
    private static final Hashtable texts = new Hashtable();
    public static int defaultLanguage;

    /**
     * Keeps only the part before the first '-' of the platform locale, so "en-US" becomes "en". A
     * locale with no '-' is kept whole.
     */
    private static void detectLocale() {
        String str;
        if ((str = System.getProperty("microedition.locale")) == null) {
            return;
        }
        int i;
        if ((i = str.indexOf('-')) != -1) {
            locale = str.substring(0, i);
        } else {
            locale = str;
        }
    }

    /**
     * Constructing an instance only re-runs the static initialization, so each new GameConfig
     * re-parses the .cfg file.
     */
    public GameConfig(String cfgPath) {
        initialize(cfgPath);
    }

    private static void initialize(String cfgPath) throws IllegalArgumentException {
        StringBuffer buffer = new StringBuffer(10);
        if (cfgPath == null) {
            throw new IllegalArgumentException("n");
        }
        // Clears the texts, currentIndex and the old language list before the new base path is set.
        clearTexts();
        languageNames.removeAllElements();
        basePath = cfgPath;
        detectLocale();

        // -1 marks a slot with no language file, and loadLanguage refuses such slots.
        for (int i = 0; i < languageFileIds.length; i++) {
            languageFileIds[i] = -1;
        }

        byte[] data;
        if ((data = GraphicsHelper.readResource(new StringBuffer().append(cfgPath).append(".cfg").toString())) != null) {
            parseData(data, true);
        }

        // With exactly one language there is nothing to choose, so its texts are loaded at once.
        if (getLanguageCount() == 1) {
            loadLanguage(0);
        }

        System.gc();
    }

    /**
     * isConfig chooses the parser: true reads the language list, false reads a language's key=value
     * text table. Undecodable data is ignored.
     */
    private static void parseData(byte[] data, boolean isConfig) {
        String text;
        if ((text = GraphicsHelper.decodeUtfBytes(data)) != null) {
            if (!isConfig) {
                parseTextTable(text);
                return;
            }
            parseLanguageList(text);
        }
    }

    // Each line: name[,tag[,locale]]
    private static void parseLanguageList(String text) {
        boolean flag;
        StringBuffer tmp = new StringBuffer();
        int fileIndex = 0;
        int pos = 0;
        int lineIndex = 0;

        while (pos < text.length()) {
            String tags = null;
            flag = false;
            tmp.setLength(0);
            while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != ',') {
                if (text.charAt(pos) != '\r') {
                    tmp.append(text.charAt(pos));
                }
                pos++;
            }
            String languageFile = tmp.toString().trim();
            // Steps past the separator that ended the name, so charAt(pos - 1) tells whether a tag
            // follows. At the end of the text pos steps past it, and no tag follows.
            pos++;
            if (pos <= text.length() && text.charAt(pos - 1) == ',') {
                tmp.setLength(0);
                while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != ',') {
                    if (text.charAt(pos) != '\r') {
                        tmp.append(text.charAt(pos));
                    }
                    pos++;
                }
                tags = tmp.toString().trim();
                // Steps past the separator that ended the tag.
                pos++;
            }
            if (pos <= text.length() && text.charAt(pos - 1) == ',') {
                tmp.setLength(0);
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    if (text.charAt(pos) != '\r') {
                        tmp.append(text.charAt(pos));
                    }
                    pos++;
                }
                // A line whose third field equals the device locale becomes the default. When
                // several match, the last one wins.
                if (locale != null && locale.compareTo(tmp.toString().trim()) == 0) {
                    flag = true;
                }
            }
            while (pos < text.length() && (text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) {
                pos++;
            }
            if (languageFile.length() > 0 && fileIndex < languageFileIds.length
                    && GraphicsHelper.resourceExists(new StringBuffer().append(basePath).append(lineIndex + 1).append(".dat").toString())) {
                languageNames.addElement(languageFile);
                languageFileIds[fileIndex] = lineIndex + 1;
                languageTags[fileIndex++] = tags;

                if (flag) {
                    // defaultLanguage holds the raw line number, not the index into languageNames,
                    // so the two differ once any line has been skipped.
                    defaultLanguage = lineIndex;
                }
            }
            lineIndex++;
        }
    }

    /**
     * Parses key=value lines. Values accept the escapes \\, \s, \n, \r and \t, and any other
     * escaped character is kept together with its backslash.
     */
    private static void parseTextTable(String text) {
        StringBuffer keyBuf = new StringBuffer();
        StringBuffer valBuf = new StringBuffer();
        StringBuffer outBuf = new StringBuffer();
        int pos = 0;

        while (pos < text.length()) {
            keyBuf.setLength(0);
            while (pos < text.length() && text.charAt(pos) != '=') {
                keyBuf.append(text.charAt(pos));
                pos++;
            }
            pos++;
            valBuf.setLength(0);
            while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
                valBuf.append(text.charAt(pos));
                pos++;
            }
            while (pos < text.length() && (text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) {
                pos++;
            }
            String key = keyBuf.toString().trim();
            String val = valBuf.toString().trim();
            outBuf.setLength(0);

            for (int i = 0; i < val.length(); i++) {
                // A single backslash at the end of a value is kept as it is.
                if (val.charAt(i) == '\\' && i + 1 < val.length()) {
                    i++;
                    switch (val.charAt(i)) {
                        case '\\':
                            outBuf.append('\\');
                            break;
                        case 's':
                            outBuf.append(' ');
                            break;
                        case 'n':
                            outBuf.append('\n');
                            break;
                        case 'r':
                            outBuf.append('\r');
                            break;
                        case 't':
                            outBuf.append('\t');
                            break;
                        default:
                            outBuf.append('\\');
                            outBuf.append(val.charAt(i));
                            break;
                    }
                } else {
                    outBuf.append(val.charAt(i));
                }
            }

            String value = new String(outBuf);
            // The first line with an empty key or an empty value stops parsing, and every later
            // line is dropped.
            if (key.length() == 0 || value.length() == 0) {
                return;
            }
            texts.put(key, value);
        }
    }

    /**
     * Looks up a language by exact name. An unknown name changes nothing.
     */
    public static void selectLanguage(String languageName) {
        int index;
        for (index = 0; index < languageNames.size() && ((String) languageNames.elementAt(index)).compareTo(languageName) != 0; index++) {
        }
        if (index != languageNames.size()) {
            loadLanguage(index);
        }
    }

    private static void loadLanguage(int index) {
        if (index < 0 || index >= languageNames.size()) {
            return;
        }
        // Reloading the language already loaded is skipped, so its texts are not re-read.
        if (currentIndex == index) {
            return;
        }
        if (languageFileIds[index] < 0) {
            return;
        }
        byte[] data;
        // The old texts are cleared only after the new file has been read. On a read failure the
        // previous language stays current.
        if ((data = GraphicsHelper.readResource(new StringBuffer().append(basePath).append(languageFileIds[index]).append(".dat").toString())) != null) {
            clearTexts();
            currentIndex = index;
            parseData(data, false);
        }
    }

    public static String getCurrentLanguage() {
        if (currentIndex >= 0) {
            return (String) languageNames.elementAt(currentIndex);
        }
        return null;
    }

    public static Vector getLanguageNames() {
        return languageNames;
    }

    public static int getLanguageCount() {
        return languageNames.size();
    }

    /**
     * Never returns null. Missing keys yield a fixed placeholder string.
     */
    public static String getText(String key) {
        String text;
        if ((text = (String) texts.get(key)) == null) {
            text = "Text is missing!";
        }
        return text;
    }

    private static void clearTexts() {
        texts.clear();
        currentIndex = -1;
    }
}
