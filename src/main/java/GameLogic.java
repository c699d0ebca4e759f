/*
 * Runs the level-select menu, the in-level loop and the between-level sequence of a level-based
 * game played with four direction keys, all as static state that App drives. startGame loads the
 * save record and fixed assets, and resetGame then builds a six-level menu page and sets gameState
 * 0. In the menu, handleKey acts on a key at once. In play it queues the key for updateGame, which
 * applies it on the next tick and advances the level map and five actor lists. When a level ends,
 * updateGame stores its score and steps levelPhase 0 to 4, which slides the map out and the next
 * level in. paint draws whichever state is current, and the record keeps the highest level and one
 * 4-byte score per level.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so each method reads and writes the shared fields below. startGame must
 * run before resetGame, updateGame or paint, because those methods write into levelMap, which
 * startGame creates.
 */
public final class GameLogic {

    public static GameConfig stringTable;
    /**
     * Taken from App in startGame and filled with the credits text by showCredits.
     */
    private static Panel creditsPanel;
    private static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by setScreenSize with a shift, so a width of 176 gives 88.
     */
    public static int halfWidth;
    public static int halfHeight;
    public static int frameRate = 60;
    private static int tickCounter;
    /**
     * paint draws the menu or level content only when its caller passes restored or this flag is
     * 1. requestRedraw sets it.
     */
    private static int redrawFlag;
    /**
     * loadImages sets this to 1, so resetGame loads the HUD images and panels only on its first
     * call.
     */
    private static int assetsLoaded = 0;
    /**
     * 0 is the level-select menu, 1 is play and 2 is the between-level sequence. startGame sets
     * -1, which leaves updateGame and handleKey idle until resetGame runs.
     */
    public static int gameState;
    /**
     * Step of the sequence run while gameState is 2: 0 slides out, 1 shows the result box and
     * waits for Fire, 2 loads the next level, 3 slides in and 4 is done.
     */
    public static int levelPhase;
    public static LevelMap levelMap;
    public static Image background;
    /**
     * Width of bg.png, or 64 without it. It is the step used to tile the background.
     */
    public static int tileSize;
    public static Image bucketImage;
    public static Image bucketLargeImage;
    public static TileAnimation tiltIcon;
    /**
     * The five sprite lists are advanced in updateGame and drawn in paint in this order, so later
     * lists draw over earlier ones. moveActor shifts a sprite from one list to another.
     */
    public static Vector actorsFirst;
    public static Vector actorsSecond;
    public static Vector actorsThird;
    public static Vector actorsFourth;
    public static Vector actorsFifth;
    /**
     * Base frame for tiltIcon after a move: 0 for up, 2 for down, 1 for left and 3 for right. 8 is
     * the idle frame, and paint adds 4 while tiltActive is set.
     */
    public static int tiltFrame;
    public static boolean tiltActive;
    /**
     * Set one second after the last accepted move. Once it passes, updateGame clears tiltActive,
     * but only when the map does not need a redraw.
     */
    public static long tiltUntil;
    public static boolean redrawNeeded;
    public static int currentLevel;
    public static TileAnimation borderSprite;
    /**
     * Vertical offset of the HUD bar. It is 0 when the bar is fully shown and goes down to -28
     * when the bar is slid off between levels.
     */
    public static int scrollY;
    public static int bucketHeight;
    public static int panelTop;
    /**
     * 0 means there is no timeout. A passed time turns the bottom label to oktocont and lets Fire
     * reset a finished level.
     */
    public static long timeoutAt;
    public static Panel bucketPanel;
    public static Panel messagePanel;
    public static Panel overlayPanel;
    /**
     * One-based level numbers of the tutorial levels. The 14 entries match the loop bound in
     * indexOfTutorial, and a level's position here is its tutorial index.
     */
    public static final int[] tutorialLevels = {
        0x1, 0x6, 0x8, 0xa, 0xe, 0x10, 0x15, 0x17, 0x19, 0x1c, 0x1f, 0x40, 0x45, 0x103
    };
    /**
     * First level of the menu page: 1, 7, 13 and so on, up to 259.
     */
    public static int pageStartLevel;
    /**
     * Each row is {kind, level} for one line of the level-select page. Kind 0 is a locked
     * tutorial, 1 an open tutorial, 2 a locked level, 3 an open level, 4 the previous page, 5 the
     * next page and -1 an unused row. Six levels plus the two page rows fill all eight rows.
     */
    public static int[][] menuEntries = new int[8][2];
    public static String[] menuLabels = new String[8];
    public static int menuSelection;
    public static int menuCount;
    public static String totalScoreText = "";
    public static Image[] imageCache = new Image[51];
    // Save layout: highest level at offset 0, level scores from offset 8
    public static byte[] saveData;
    public static int highestLevel;
    public static int bestScore;
    public static boolean inactive;
    public static int backgroundOffset;
    public static Image titleLogo;
    public static int visibleItemCount;
    public static int levelNumber;
    /**
     * Stored best for the level just finished. It is read before the new score is written, so the
     * result box compares against the old best.
     */
    public static int levelScore;
    /**
     * After this time, paint moves promptY down one pixel per call, sliding the restart prompt off
     * the bottom of the screen.
     */
    public static long nextPromptAt;
    public static int promptY;
    /**
     * Makes levelPhase 2 spend one extra updateGame tick before it loads the level.
     */
    public static boolean transitionPending;
    /**
     * Set once bucketPanel has been given bounds. Only this class sets it, and nothing here clears
     * it, so the bounds are set only once.
     */
    public static boolean bucketLabelShown;
    public static boolean fastMode = false;
    public static boolean titleLoaded = false;
    /**
     * Key sequences compared against the newest entries of recentKeys. A match on row 0 raises
     * highestLevel.
     */
    private static final byte[][] cheatCode = {
        {
            52, 50, 54, 52, 55, 56, 51, 55, 55
        }
    };
    /**
     * Sliding window of the last 11 keys, with the newest last. It must be at least as long as
     * every cheat row.
     */
    private static int[] recentKeys = new int[11];
    private static int cheatMatched;
    // -888 means no key is queued
    public static int queuedKey = -888;
    /**
     * Sound handles for indices 0 to 8, loaded once by loadSounds.
     */
    public static int[] soundIds;
    /**
     * When set, paint clears the screen. If redrawNeeded is also set, it repaints the tiled
     * background and the level band.
     */
    public static boolean screenDirty;
    /**
     * Level-start handshake with paintLevelSelect. It is 1 after Fire on an open level, 2 after
     * one painted frame and 3 once the level is loaded. Any non-zero value shows the loading label
     * instead of the menu.
     */
    public static int tutorialStep;

    /**
     * Called after asset loads and from requestRedraw to ask the VM to reclaim unused objects.
     */
    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Stores the screen size and halves it with shifts, so 176 by 208 gives halfWidth 88 and
     * halfHeight 104.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    public static void startGame() {
        // -1 matches no branch in updateGame or handleKey, so nothing runs until resetGame sets
        // the menu state.
        gameState = -1;
        stringTable = App.stringTable;
        creditsPanel = App.creditsPanel;
        App.setFrameRate(70);
        loadSounds();
        GraphicsHelper.setResourceName("dat.bin");
        fastMode = false;
        // The level map and actor lists are created here because resetGame, updateGame and paint
        // use them without null checks.
        levelMap = new LevelMap();
        actorsFirst = new Vector();
        actorsSecond = new Vector();
        actorsThird = new Vector();
        actorsFourth = new Vector();
        actorsFifth = new Vector();
        // If no record is stored, a zeroed record is created, which also sets highestLevel and
        // currentLevel to 1.
        if (!loadRecord()) {
            createRecord();
        }
        // An application property, when present, overrides the saved highest level. A non-numeric
        // value makes parseInt throw NumberFormatException.
        String limitStr = App.midlet.getAppProperty("CHEAT_HIGHEST_LEVEL");
        if (limitStr == null) {
            highestLevel = readSlot(0);
        } else {
            highestLevel = Integer.parseInt(limitStr);
        }
        // Clamp to the range 1 to 259, the number of score slots in the record.
        if (highestLevel <= 0) {
            highestLevel = 1;
        }
        if (highestLevel > 259) {
            highestLevel = 259;
        }
        // Opens the page that holds the highest level. A highest level of 14 gives (13 / 6) * 6 +
        // 1 = 13.
        pageStartLevel = ((highestLevel - 1) / 6) * 6 + 1;
        if (pageStartLevel <= 0) {
            pageStartLevel = 1;
        }
        menuSelection = 0;
        bucketImage = GraphicsHelper.loadImage("/bucket1.png");
        scrollY = 0;
        // Without bucket1.png, the HUD height falls back to 20 pixels.
        if (bucketImage == null) {
            bucketHeight = 20;
        } else {
            bucketHeight = bucketImage.getHeight();
        }
        // The result box is placed 2 pixels above the bottom of the HUD, so a height of 20 gives
        // 18.
        panelTop = bucketHeight - 2;
        borderSprite = new TileAnimation(GraphicsHelper.loadImage("/Frame176.png"), 18, 18);
        background = GraphicsHelper.loadImage("/bg.png");
        // Without bg.png, tiling uses a 64-pixel step.
        if (background == null) {
            tileSize = 64;
        } else {
            tileSize = background.getWidth();
        }
        collectGarbage();
        App.setFrameRate(100);
    }

    /**
     * In mode 0, installs the fixed list of main-menu ids. The menu painters skip the -1 slots,
     * and id 55 is the credits entry that handleActionKey and paintCredits react to.
     */
    public static void loadDefaultMenu()
    {
      if (App.mode == 0) {
          byte[] defaultItems = new byte[]{
              -1, 4, 2, 3, 55, -1, -1, 10, -1, 12, 5, -1
          };
          App.menuItems = defaultItems;
      }
    }

    /**
     * Returns to the level-select menu. It clears level-start and input state, loads HUD images on
     * the first call only, and then rebuilds the page.
     */
    public static void resetGame() {
        tutorialStep = 0;
        cheatMatched = 0;
        tickCounter = 0;
        loadSounds();
        if (assetsLoaded == 0) {
            loadImages();
        }
        requestRedraw();
        collectGarbage();
        KeyInput.keyState = 0;
        fastMode = false;
        levelMap.messageShown = false;
        timeoutAt = 0L;
        scrollY = 0;
        levelPhase = 0;
        gameState = 0;
        buildLevelMenu();
    }

    public static int quitGame() {
        App.stopSound();
        App.selectedIndex = 1;
        return -1;
    }

    /**
     * Drops any held key state. If play is back in the menu, it rebuilds the page so the scores
     * and labels are current.
     */
    public static void resumeGame() {
        KeyInput.keyState = 0;
        if (gameState == 0) {
            buildLevelMenu();
        }
    }

    /**
     * Used when play runs past the last level. It resets the map, clears the HUD offset and hands
     * control back to App's menu.
     */
    private static void abortLevel() {
        timeoutAt = 0L;
        levelMap.reset();
        scrollY = 0;
        titleLoaded = false;
        exitToMenu();
    }

    private static void exitToMenu() {
        App.returnToMenu();
        titleLoaded = false;
    }

    private static void requestRedraw() {
        redrawFlag = 1;
        collectGarbage();
    }

    /**
     * Shifts the key into the end of recentKeys, then compares each cheat row with the same number
     * of newest keys. With 11 slots and a 9-key row, the row is matched against slots 2 to 10.
     */
    private static void checkCheat(int key) {
        int i;
        for (i = 0; i < recentKeys.length - 1; i++) {
            recentKeys[i] = recentKeys[i + 1];
        }
        recentKeys[i] = key;
        for (int c = 0; c < cheatCode.length; c++) {
            for (i = 0; i < cheatCode[c].length; i++) {
                // The loop breaks at the first mismatch, so i equals the row length only on a full
                // match.
                if (cheatCode[c][i] != recentKeys[recentKeys.length - cheatCode[c].length + i]) {
                    break;
                }
            }
            if (i == cheatCode[c].length) {
                switch (c) {
                    case 0:
                        // The clamp below brings 300 down to 259, so every level becomes open in
                        // the menu. saveRecord writes this value to the record the next time a
                        // level ends.
                        highestLevel = 300;
                        if (highestLevel <= 0) {
                            highestLevel = 1;
                        }
                        if (highestLevel > 259) {
                            highestLevel = 259;
                        }
                        break;
                }
                cheatMatched = 1;
            }
        }
    }

    /**
     * Every key goes through the cheat check first. In the menu a key acts at once, while in play
     * or between levels only the latest key is kept, so a second key before the next updateGame
     * replaces the first.
     */
    public static void handleKey(int key) {
        checkCheat(key);
        if (gameState == 0) {
            handleMenuKey(key);
            return;
        }
        if (gameState == 1 || gameState == 2) {
            queuedKey = key;
        }
    }

    private static void handleMenuKey(int key) {
        // Page targets wrap around: from page 1, Previous goes to 259, and from page 259, Next
        // (265) goes to 1.
        int nextPage = pageStartLevel + 6;
        int prevPage = pageStartLevel - 6;
        if (prevPage < 1) {
            prevPage = 259;
        }
        if (nextPage > 259) {
            nextPage = 1;
        }
        // Fire and the left soft key act on the selected row. Rows of kind 0 and 2, the locked
        // ones, do nothing.
        if (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key)) {
            if (menuEntries[menuSelection][0] == 4) {
                pageStartLevel = prevPage;
                buildLevelMenu();
                return;
            }
            if (menuEntries[menuSelection][0] == 5) {
                pageStartLevel = nextPage;
                buildLevelMenu();
                return;
            }
            if (menuEntries[menuSelection][0] == 6) {
                App.doAction(1);
                App.selectedIndex = 2;
                return;
            }
            // Opening a level only sets tutorialStep to 1. paintLevelSelect then loads the level
            // over the next two paints.
            if (menuEntries[menuSelection][0] == 1 || menuEntries[menuSelection][0] == 3) {
                App.stopSound();
                tutorialStep = 1;
                return;
            }
            return;
        }
        if (KeyInput.isRightSoftKey(key)) {
            App.doAction(1);
            App.selectedIndex = 2;
            return;
        }
        // Left and Right change the page directly and put the selection back on the first row.
        if (KeyInput.isLeft(key)) {
            menuSelection = 0;
            pageStartLevel = prevPage;
            buildLevelMenu();
            return;
        }
        if (KeyInput.isRight(key)) {
            menuSelection = 0;
            pageStartLevel = nextPage;
            buildLevelMenu();
            return;
        }
        // Up and Down wrap around within the menuCount rows that buildLevelMenu filled.
        if (KeyInput.isUp(key)) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = menuCount - 1;
            }
        } else if (KeyInput.isDown(key)) {
            menuSelection++;
            if (menuSelection >= menuCount) {
                menuSelection = 0;
            }
        }
    }

    /**
     * Runs one tick of game logic. It does nothing in the menu, where keys act directly.
     */
    public static void updateGame() {
        if (gameState == 0) {
            return;
        }
        if (gameState == 1) {
            // Applies the queued key before the map and sprites advance, then empties the queue.
            if (queuedKey != -888) {
                handleGameKey(queuedKey);
                queuedKey = -888;
            }
            levelMap.gameLogic();
            int count = actorsFirst.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if ((sprite = (Sprite) actorsFirst.elementAt(i)) != null) {
                    sprite.advance();
                }
            }
            count = actorsSecond.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if ((sprite = (Sprite) actorsSecond.elementAt(i)) != null) {
                    sprite.advance();
                }
            }
            count = actorsThird.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if ((sprite = (Sprite) actorsThird.elementAt(i)) != null) {
                    sprite.advance();
                }
            }
            count = actorsFourth.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if ((sprite = (Sprite) actorsFourth.elementAt(i)) != null) {
                    sprite.advance();
                }
            }
            count = actorsFifth.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if ((sprite = (Sprite) actorsFifth.elementAt(i)) != null) {
                    sprite.advance();
                }
            }
            // The tilt highlight ends one second after the last move, but only once the map no
            // longer needs a redraw.
            if (!levelMap.needsRedraw && tiltUntil < currentTimeMillis() && tiltActive) {
                tiltActive = false;
            }
            // Level finished: store the score, advance and unlock the next level, save, hide the
            // sheep and start the between-level sequence at phase 0.
            if (levelMap.ended) {
                scrollY = 0;
                timeoutAt = 0L;
                // currentLevel is one-based and score slots are zero-based, hence the -1.
                levelScore = readLevelScore(currentLevel - 1);
                int score = computeScore(levelMap.moveCount);
                // A new score is stored only when it beats the stored one.
                if (score > levelScore) {
                    writeLevelScore(currentLevel - 1, score);
                }
                // currentLevel can pass 259 here. Phase 2 clamps it and leaves for the menu.
                currentLevel++;
                if (currentLevel > highestLevel) {
                    highestLevel = currentLevel;
                }
                saveRecord();
                if (currentLevel <= 0) {
                    currentLevel = 1;
                }
                levelMap.setSheepVisible(false);
                levelPhase = 0;
                gameState = 2;
                panelTop = bucketHeight - 2;
                // Keeps the result box on screen. With panelTop at 18, any screen shorter than 118
                // pixels moves the box to the top row.
                if (panelTop + 90 > screenHeight - 10) {
                    panelTop = 1;
                }
                if (panelTop < 1) {
                    panelTop = 1;
                }
            }
        } else if (gameState == 2) {
            if (queuedKey != -888) {
                handleGameKey(queuedKey);
                queuedKey = -888;
            }
            // Phase 0 slides the HUD up 2 pixels per tick, down to -28, while the map slides left
            // 10 pixels per tick.
            if (levelPhase == 0) {
                if (!levelMap.messageShown) {
                    scrollY -= 2;
                    if (scrollY < -28) {
                        scrollY = -28;
                    }
                }
                levelMap.offsetX -= 10;
                // Phase 0 ends once the map's right edge (map width times tile width, plus origin
                // and offset) is left of x 0, or at once while a message is shown. offsetX is set
                // to screenWidth so that phase 3 slides the next map in from the right.
                if (levelMap.mapWidth * levelMap.tileWidth + levelMap.originX + levelMap.offsetX < 0 || levelMap.messageShown) {
                    levelMap.offsetX = screenWidth;
                    // With a message shown there is no result box, so the sequence goes straight
                    // to loading.
                    if (levelMap.messageShown) {
                        levelPhase = 2;
                        transitionPending = true;
                        return;
                    }
                    int score = computeScore(levelMap.moveCount);
                    if (score < 0) {
                        score = 0;
                    }
                    // This total is summed after the new score was written, so it already includes
                    // that score.
                    int total = 0;
                    for (int i = 0; i < 259; i++) {
                        total += readLevelScore(i);
                    }
                    // A tie with the old best also gets the new-best wording.
                    if (score >= levelScore) {
                        messagePanel.reset();
                        messagePanel.addLine(GameConfig.getText("levcomnew") + " " + score);
                        messagePanel.addLine(GameConfig.getText("levcomnew2") + " " + levelScore);
                        messagePanel.addLine(GameConfig.getText("levcomnew3") + " " + total);
                    } else {
                        messagePanel.reset();
                        messagePanel.addLine(GameConfig.getText("levcom") + " " + score);
                        messagePanel.addLine(GameConfig.getText("levcom2") + " " + levelScore);
                        messagePanel.addLine(GameConfig.getText("levcom3") + " " + total);
                    }
                    // The box is 96 pixels wide and centred, with its text starting 30 pixels
                    // below the top. Its height shrinks to fit the screen: with panelTop 1, top is
                    // 6, and on a 90-pixel screen 6 + 90 > 90, so the height becomes 84.
                    int top = panelTop + 5;
                    int height = 90;
                    if (top + 90 > screenHeight) {
                        height = screenHeight - top;
                    }
                    int left = halfWidth - 48;
                    int y = top;
                    messagePanel.setBounds(left, y + 30, left + 96, y + (height - 10) - 1, 0);
                    scrollY = -28;
                    levelPhase = 1;
                    return;
                }
            } else {
                // Phase 1 waits here until handleGameKey moves it to phase 2 on Fire.
                if (levelPhase == 1) {
                    return;
                }
                if (levelPhase == 2) {
                    // Spends one tick before loading the level.
                    if (transitionPending) {
                        transitionPending = false;
                        return;
                    }
                    // Past the last level there is nothing to load, so play returns to the menu.
                    if (currentLevel > 259) {
                        currentLevel = 259;
                        abortLevel();
                        return;
                    }
                    // Loads the next level with a zero move count and schedules the restart prompt
                    // to slide away after 5 seconds.
                    levelMap.moveCount = 0;
                    levelMap.loadLevel(currentLevel, fastMode);
                    levelMap.stopLevel();
                    KeyInput.keyState = 0;
                    if (!levelMap.messageShown) {
                        nextPromptAt = currentTimeMillis() + 5000L;
                        promptY = screenHeight;
                    }
                    tiltActive = false;
                    tiltFrame = 8;
                    levelPhase = 3;
                    return;
                }
                if (levelPhase == 3) {
                    // The HUD slides back in. Play resumes once the level has scrolled in, and
                    // the sheep are shown again.
                    scrollY += 2;
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                    levelMap.offsetX -= 10;
                    if (levelMap.offsetX <= 0 || levelMap.messageShown) {
                        levelMap.offsetX = 0;
                        levelPhase = 4;
                        scrollY = 0;
                        gameState = 1;
                        levelMap.setSheepVisible(true);
                    }
                }
            }
        }
    }

    /**
     * The score is 100 plus 10 for each move under the map width, and never falls below 100. A
     * width of 12 with 7 moves gives 100 + 50 = 150, and 15 moves gives 100.
     */
    private static int computeScore(int value) {
        int score = (levelMap.mapWidth - value) * 10;
        if (score < 0) {
            score = 0;
        }
        return 100 + score;
    }

    /**
     * Reads the stored record into saveData. It returns false when nothing is stored, so startGame
     * creates a new record.
     */
    private static boolean loadRecord() {
        saveData = GraphicsHelper.loadRecord("slyder.record");
        if (saveData == null) {
            return false;
        }
        return true;
    }

    /**
     * The level scores are already in saveData, so only highestLevel needs writing into slot 0
     * before the whole buffer is stored.
     */
    private static void saveRecord() {
        writeInt(0, highestLevel);
        GraphicsHelper.saveRecord("slyder.record", saveData);
    }

    /**
     * The 1044 bytes hold 8 header bytes plus 259 scores of 4 bytes each (8 + 1036). It always
     * returns true.
     */
    private static boolean createRecord() {
        saveData = new byte[1044];
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        highestLevel = 1;
        currentLevel = 1;
        GraphicsHelper.saveRecord("slyder.record", saveData);
        return true;
    }

    /**
     * Reads 4 bytes as a big-endian int, so the bytes 0, 0, 1, 3 give 259.
     */
    private static int readSlot(int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (saveData[offset + i] & 255) << 8 * (3 - i);
        }
        return value;
    }

    /**
     * level is zero-based, so level + 1 is checked against the one-based tutorial list, and
     * tutorial levels always store 0. Index 4 writes bytes 24 to 27, high byte first.
     */
    private static void writeLevelScore(int level, int score) {
        if (indexOfTutorial(level + 1) != -1) {
            score = 0;
        }
        int offset = 8 + level * 4;
        for (int i = 0; i < 4; i++) {
            saveData[offset + i] = (byte) (score >> 8 * (3 - i) & 255);
        }
    }

    /**
     * Same layout as writeLevelScore. Index 258 reads bytes 1040 to 1043, the last four bytes of
     * the record.
     */
    private static int readLevelScore(int level) {
        int offset = 8 + level * 4;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (saveData[offset + i] & 255) << 8 * (3 - i);
        }
        return value;
    }

    /**
     * Fills creditsPanel with the credits text, leaving 7 pixels free at the right edge.
     */
    private static void showCredits() {
        creditsPanel.reset();
        creditsPanel.addLine(GameConfig.getText("cre"));
        creditsPanel.setBounds(0, 0, screenWidth - 7, screenHeight, 0);
    }

    /**
     * Fills the screen, sets white for the text and asks App for a full repaint on every call.
     */
    private static void drawCredits(Graphics g) {
        GraphicsHelper.setGraphicsColor(g, 5070800);
        GraphicsHelper.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsHelper.setGraphicsColor(g, 16777215);
        creditsPanel.paint(g, true, true);
        App.fullRepaint = true;
    }

    /**
     * Stores the int big-endian, so 259 becomes the bytes 0, 0, 1, 3.
     */
    private static void writeInt(int offset, int value) {
        for (int i = 0; i < 4; i++) {
            saveData[offset + i] = (byte) (value >> 8 * (3 - i) & 255);
        }
    }

    /**
     * Returns true on every path. The menu or level content is drawn only when restored is true or
     * redrawFlag is 1, but the bottom labels and restart prompt below are drawn on every call.
     */
    public static boolean paint(Graphics g, boolean restored) {
        if (restored || redrawFlag == 1) {
            if (gameState == 0) {
                GraphicsHelper.setGraphicsColor(g, 6719709);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintLevelSelect(g);
                return true;
            }
            if (gameState == 1 || gameState == 2) {
                int oldScrollY = scrollY;
                // The full clear happens only while screenDirty is set. The tiled background and
                // level band also need redrawNeeded, which is cleared here and set again at the
                // end of this block.
                if (screenDirty) {
                    GraphicsHelper.setGraphicsColor(g, 6719709);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (redrawNeeded) {
                        if (background != null) {
                            for (int x = 0; x < screenWidth; x += tileSize) {
                                for (int y = 0; y < screenHeight; y += tileSize) {
                                    GraphicsHelper.drawImage(g, background, x, y, 0);
                                }
                            }
                        }
                        if (!levelMap.messageShown) {
                            g.setColor(5070800);
                            // The band covers the level snapshot's height plus margins, starting
                            // half a tile and 3 pixels above the map origin, with a line along
                            // each edge.
                            g.fillRect(0, levelMap.originY + levelMap.offsetY - (levelMap.tileHeight >> 1) - 3, screenWidth, levelMap.snapshot.getHeight() + 9);
                            g.setColor(12947487);
                            g.drawLine(0, levelMap.originY + levelMap.offsetY - (levelMap.tileHeight >> 1) - 3, screenWidth, levelMap.originY + levelMap.offsetY - (levelMap.tileHeight >> 1) - 3);
                            g.drawLine(0, levelMap.originY + levelMap.offsetY - (levelMap.tileHeight >> 1) + levelMap.snapshot.getHeight() - 1 + 6, screenWidth, levelMap.originY + levelMap.offsetY - (levelMap.tileHeight >> 1) + levelMap.snapshot.getHeight() - 1 + 6);
                        }
                        redrawNeeded = false;
                    }
                }
                // Without bucket1.png, a framed box is drawn in its place behind the move count.
                if (bucketImage != null) {
                    GraphicsHelper.drawImage(g, bucketImage, 8, scrollY + 3, 0);
                } else {
                    g.setColor(12947487);
                    g.drawRect(8, scrollY + 3, 26, 14);
                    g.setColor(5070800);
                    g.fillRect(9, scrollY + 3 + 1, 24, 12);
                    g.setColor(16777215);
                }
                GraphicsHelper.drawString(g, new StringBuffer().append("").append(levelMap.moveCount).toString(), 24, oldScrollY + 3 + (bucketHeight >> 1), 7);
                // The icon frame is the direction frame, plus 4 while the highlight is on, or
                // frame 8 when idle.
                int iconFrame = tiltFrame;
                if (tiltActive) {
                    iconFrame += 4;
                }
                if (tiltFrame == 8) {
                    iconFrame = 8;
                }
                tiltIcon.setFrame(iconFrame);
                tiltIcon.setPosition(-1, scrollY + 2);
                tiltIcon.paint(g);
                int panelX;
                int panelY;
                int panelW;
                int panelH;
                // The right panel is as wide as bucket2L.png, or 88 pixels when the image is
                // missing.
                if (bucketLargeImage == null) {
                    panelX = screenWidth - 88;
                    panelY = scrollY;
                    panelW = 88;
                    panelH = bucketHeight;
                } else {
                    panelX = screenWidth - bucketLargeImage.getWidth();
                    panelY = scrollY;
                    panelW = bucketLargeImage.getWidth();
                    panelH = bucketHeight;
                }
                if (bucketLargeImage != null) {
                    GraphicsHelper.drawImage(g, bucketLargeImage, panelX, panelY, 0);
                    // The label panel is drawn only while the HUD is fully in, and its bounds are
                    // set on the first such paint.
                    if (scrollY == 0) {
                        if (!bucketLabelShown) {
                            bucketPanel.setBounds(panelX + 26, scrollY - 1, panelX + 26 + (bucketLargeImage.getWidth() - 28) + 1, scrollY - 1 + 20, 7);
                            bucketLabelShown = true;
                        }
                        bucketPanel.paint(g, true, false);
                    }
                    GraphicsHelper.drawString(g, new StringBuffer().append(levelNumber).append(".").toString(), panelX + 13 + 1, scrollY - 1 + 10, 7);
                } else {
                    g.setColor(12947487);
                    g.drawRect(panelX, panelY, panelW, panelH);
                    g.setColor(5070800);
                    g.fillRect(panelX + 1, panelY + 1, panelW - 2, panelH - 2);
                    g.setColor(16777215);
                    if (scrollY == 0) {
                        if (!bucketLabelShown) {
                            bucketPanel.setBounds(panelX + 26, scrollY - 1, panelX + 26 + (panelW - 28) + 1, scrollY - 1 + 20, 7);
                            bucketLabelShown = true;
                        }
                        bucketPanel.paint(g, true, false);
                    }
                    GraphicsHelper.drawString(g, new StringBuffer().append(levelNumber).append(".").toString(), panelX + 13 + 1, scrollY - 1 + 10, 7);
                }
                levelMap.paint(g);
                if (!levelMap.messageShown) {
                    // Sprites are drawn shifted up and left by half a tile, and not at all while a
                    // message is shown.
                    int offX = -(levelMap.tileWidth >> 1);
                    int offY = -(levelMap.tileHeight >> 1);
                    if (!levelMap.messageShown) {
                        int count = actorsFirst.size();
                        for (int i = 0; i < count; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) actorsFirst.elementAt(i)) != null) {
                                sprite.drawAt(g, offX, offY);
                            }
                        }
                        count = actorsSecond.size();
                        for (int i = 0; i < count; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) actorsSecond.elementAt(i)) != null) {
                                sprite.drawAt(g, offX, offY);
                            }
                        }
                        count = actorsThird.size();
                        for (int i = 0; i < count; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) actorsThird.elementAt(i)) != null) {
                                sprite.drawAt(g, offX, offY);
                            }
                        }
                        count = actorsFourth.size();
                        for (int i = 0; i < count; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) actorsFourth.elementAt(i)) != null) {
                                sprite.drawAt(g, offX, offY);
                            }
                        }
                        count = actorsFifth.size();
                        for (int i = 0; i < count; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) actorsFifth.elementAt(i)) != null) {
                                sprite.drawAt(g, offX, offY);
                            }
                        }
                    }
                }
                // In phase 1 this draws the result box frame at panelTop + 15, two header lines,
                // and then messagePanel, whose bounds updateGame has set.
                if (levelPhase == 1) {
                    int msgY = panelTop + 15;
                    int msgH = 90;
                    if (msgY + 90 > screenHeight) {
                        msgH = screenHeight - msgY;
                    }
                    int msgX = halfWidth - 48;
                    int msgTop = msgY;
                    int fontHeight = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
                    paintMenuItemsPanel(g, halfWidth - 48, msgY, 96, msgH - fontHeight);
                    String h1 = GameConfig.getText("levheader");
                    String h2 = new StringBuffer().append(h1).append(" ").toString();
                    GraphicsHelper.drawString(g, new StringBuffer().append(h2).append(levelNumber).toString(), msgX + 48, msgTop + fontHeight - 1, 5);
                    GraphicsHelper.drawString(g, GameConfig.getText("levheader2"), msgX + 48, msgTop + fontHeight * 2 - 1, 5);
                    messagePanel.paint(g, true, false);
                }
                redrawNeeded = true;
            }
        }
        int screenW = screenWidth;
        String label;
        int fontH;
        // With a message shown, in phase 1 or 2, or once timeoutAt has passed, the bottom line
        // reads loading in phase 2 and oktocont otherwise.
        if (levelMap.messageShown) {
            if (levelPhase == 2) {
                label = GameConfig.getText("loading");
            } else {
                label = GameConfig.getText("oktocont");
            }
            fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
            GraphicsHelper.drawString(g, label, 0 + (screenW >> 1), screenHeight - fontH, 5);
        } else if (levelPhase != 1 && levelPhase != 2 && (timeoutAt == 0L || timeoutAt >= currentTimeMillis())) {
            if (levelPhase == 2 && gameState == 2) {
                label = GameConfig.getText("loading");
                fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
                GraphicsHelper.drawString(g, label, 0 + (screenW >> 1), screenHeight - fontH, 5);
            }
        } else {
            if (levelPhase == 2) {
                label = GameConfig.getText("loading");
            } else {
                label = GameConfig.getText("oktocont");
            }
            fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
            GraphicsHelper.drawString(g, label, 0 + (screenW >> 1), screenHeight - fontH, 5);
        }
        fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
        // The restart prompt is shown only in play, with no message and no timeout.
        if (gameState == 1 && !levelMap.messageShown && timeoutAt == 0L) {
            GraphicsHelper.drawString(g, GameConfig.getText("rst"), halfWidth, promptY - fontH, 5);
        }
        // Once nextPromptAt passes, promptY grows one pixel per paint until the prompt sits 20
        // pixels below the screen. screenDirty is set so the next paint clears the old position.
        if (nextPromptAt < currentTimeMillis() && promptY - fontH < screenHeight + 20) {
            promptY++;
            screenDirty = true;
        }
        return true;
    }

    /**
     * For menu id 55, fills the credits panel. It returns the key unchanged in every case.
     */
    public static int handleActionKey(int key) {
        if (key == 55) {
            showCredits();
        }
        return key;
    }

    /**
     * Acts only while the selected main-menu item is 55: Up and Down scroll, Left and Right turn
     * pages, key A returns -1, and any other key resets the panel and returns 1. With another item
     * selected, it returns -1.
     */
    public static int handleCreditsKey(int key) {
        if (App.menuItems[App.selectedIndex] == 55) {
            if (KeyInput.isUp(key)) {
                creditsPanel.scroll(-1);
            } else if (KeyInput.isDown(key)) {
                creditsPanel.scroll(1);
            } else if (KeyInput.isLeft(key)) {
                creditsPanel.pageLeft();
            } else if (KeyInput.isRight(key)) {
                creditsPanel.pageRight();
            } else if (KeyInput.isKeyA(key)) {
                return -1;
            } else {
                creditsPanel.reset();
                return 1;
            }
        }
        return -1;
    }

    /**
     * Draws the credits full screen and returns true when key is 55. Otherwise it returns false
     * without drawing.
     */
    public static boolean paintCredits(Graphics g, int key) {
        if (key == 55) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawCredits(g);
            return true;
        }
        return false;
    }

    /**
     * For kind 1, maps main-menu ids to text keys, with ids 5 and 43 sharing the quit label. Any
     * other id, or any other kind, gives an empty string.
     */
    public static String getMenuLabel(int index, int kind) {
        if (kind == 1) {
            switch (index) {
                case 2:
                    return GameConfig.getText("mst");
                case 3:
                    return GameConfig.getText("mhe");
                case 4:
                    return GameConfig.getText("mre");
                case 5:
                case 43:
                    return GameConfig.getText("mqu");
                case 10:
                    StringBuffer sound = new StringBuffer();
                    sound.append(GameConfig.getText("mso")).append(" ");
                    // The sound label is "mso" followed by the on or off text, chosen by
                    // App.soundOn.
                    return sound.append(App.soundOn == 1 ? GameConfig.getText("off") : GameConfig.getText("on")).toString();
                case 12:
                    return GameConfig.getText("mla");
                case 55:
                    return GameConfig.getText("mcr");
            }
        }
        return "";
    }

    /**
     * In mode 0, the right soft key runs App action 4. Every other key goes to App's generic menu
     * handler.
     */
    public static void handleMainMenuKey(int key) {
        if (App.mode == 0 && KeyInput.isRightSoftKey(key)) {
            App.doAction(4);
            return;
        }
        App.handleMenuInput(key, App.menuItems, 0);
    }

    /**
     * Draws the scrolling background, the logo centred at the top if it loads, a frame below it
     * and then the visible items. menuY is the logo height plus 5, or 46 without a logo.
     */
    public static void paintMenu(Graphics g) {
        paintBackground(g);
        if (titleLogo == null && !titleLoaded) {
            titleLogo = GraphicsHelper.loadImage("/titlelogo.png");
        }
        if (titleLogo != null) {
            GraphicsHelper.drawImage(g, titleLogo, screenWidth >> 1, 0, 5);
        }
        int menuY = 46;
        if (titleLogo != null) {
            menuY = titleLogo.getHeight() + 5;
        }
        GraphicsHelper.stringWidth(GraphicsHelper.getFont(g), GameConfig.getText("mre"));
        int menuW = screenWidth - 20;
        int menuH = screenHeight - menuY;
        paintMenuItemsPanel(g, 10, menuY, menuW, menuH);
        // Counts the items the painters will show: ids of 0 or more, leaving out id 4 in mode 0
        // and id 12 when there is only one language.
        visibleItemCount = 0;
        for (int i = 0; i < App.menuItems.length; i++) {
          if (App.menuItems[i] >= 0 && (App.menuItems[i] != 4 || App.mode != 0)
              && (App.menuItems[i] != 12 || GameConfig.getLanguageCount() > 1)) {
            visibleItemCount++;
          }
        }
        paintMenuItems(g, App.menuItems, 0, menuY + GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g)), screenWidth, menuH - GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g)) * 2, 11382110, 16711680, visibleItemCount);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lays out as many visible items as fit, centres the block vertically and highlights
     * App.selectedIndex. When not every item fits, the shown window is chosen around the
     * selection.
     */
    private static void paintMenuItems(Graphics g, byte[] items, int left, int top, int width, int height, int colorA, int colorB, int visibleCount) {
        int areaH;
        if (height == 0) {
            areaH = screenHeight - top;
        } else {
            areaH = height;
        }
        int fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
        int shown = visibleCount;
        // Drops items until the block fits, so a font height of 12 in a 50-pixel area leaves 4
        // items.
        while (shown * fontH > areaH) {
            shown--;
        }
        int gap;
        // Spare height is shared out as gaps, capped at an eighth of the font height, so a
        // 16-pixel font allows at most 2 pixels.
        if ((gap = (areaH - shown * fontH) / (visibleItemCount - 1)) > fontH >> 3) {
            gap = fontH >> 3;
        }
        // Centres the block: 4 items of 12 pixels with 1-pixel gaps are 51 pixels high, so in a
        // 60-pixel area the block starts 4 pixels down.
        int firstY = top + (areaH - (shown * fontH + (shown - 1) * gap)) / 2;
        int before = 0;
        int cursor = 0;
        if (shown == 1) {
            cursor = App.selectedIndex;
        } else if (shown != visibleItemCount) {
            // Counts the visible items after the selection. If too few remain to fill the lower
            // half, the window start moves up by the shortfall.
            for (int k = App.selectedIndex + 1; k < items.length; k++) {
                if (items[k] >= 0 && (items[k] != 4 || App.mode != 0) && (items[k] != 12 || GameConfig.getLanguageCount() > 1)) {
                    before++;
                }
            }
            int skip;
            if (before < shown - shown / 2) {
                skip = shown / 2 - before;
            } else {
                skip = 0;
            }
            int remaining = skip + (shown - shown / 2 - 1);
            // Walks back over visible items to the window start. cursor ends one before that start
            // because the drawing loop increments it before use.
            for (int e = App.selectedIndex; e >= 0; e--) {
                if (items[e] >= 0 && (items[e] != 4 || App.mode != 0) && (items[e] != 12 || GameConfig.getLanguageCount() > 1)) {
                    if (remaining == 0) {
                        cursor = e - 1;
                        break;
                    }
                    remaining--;
                }
            }
        }
        for (int k = 0; k < shown; k++) {
            // Moves to the next visible item. When every item fits, cursor starts at 0, so the
            // first increment passes over index 0.
            do {
                cursor++;
            } while (items[cursor] < 0 || items[cursor] == 4 && App.mode == 0 || items[cursor] == 12 && GameConfig.getLanguageCount() <= 1);
            if (cursor == App.selectedIndex) {
                GraphicsHelper.setGraphicsColor(g, 255);
                GraphicsHelper.fillRect(g, 15, firstY + k * (fontH + gap) + 1, screenWidth - 30, fontH);
            }
            GraphicsHelper.setGraphicsColor(g, cursor == App.selectedIndex ? colorB : colorA);
            GraphicsHelper.drawString(g, App.getItemLabel(items[cursor]), left + (width - GraphicsHelper.stringWidth(GraphicsHelper.getFont(g), App.getItemLabel(items[cursor]))) / 2, firstY + k * (gap + fontH), 0);
        }
        // A pending repaint hold is used up first. Otherwise App's full-repaint request is
        // cleared.
        if (App.repaintHold == 1) {
            App.repaintHold = 0;
        } else {
            App.fullRepaint = false;
        }
    }

    /**
     * Without bg.png, fills a solid colour. Otherwise each call shifts the tiles one pixel down
     * and right, wrapping to 0 once the offset passes tileSize, and starting at -tileSize keeps
     * the top-left corner covered while shifted.
     */
    private static void paintBackground(Graphics g) {
        if (background == null) {
            GraphicsHelper.setGraphicsColor(g, 6719709);
            GraphicsHelper.fillRect(g, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (++backgroundOffset > tileSize) {
            backgroundOffset = 0;
        }
        int x = -tileSize;
        while (x < screenWidth) {
            int y = -tileSize;
            while (y < screenHeight) {
                GraphicsHelper.drawImage(g, background, x + backgroundOffset, y + backgroundOffset, 0);
                y += tileSize;
            }
            x += tileSize;
        }
    }

    /**
     * Loads the HUD images and creates the three text panels. resetGame calls it only while
     * assetsLoaded is 0.
     */
    private static void loadImages() {
        bucketImage = GraphicsHelper.loadImage("/bucket1.png");
        bucketLargeImage = GraphicsHelper.loadImage("/bucket2L.png");
        tiltIcon = new TileAnimation(GraphicsHelper.loadImage("/tiltIcon.png"), 17, 17);
        bucketPanel = new Panel();
        messagePanel = new Panel();
        overlayPanel = new Panel();
        assetsLoaded = 1;
    }

    /**
     * Runs only while soundIds is null. Each slot starts at -1 and then takes the handle returned
     * for its file, in index order 0 to 8.
     */
    private static void loadSounds() {
        if (soundIds == null) {
            soundIds = new int[9];
            for (int i = 0; i < 9; i++) {
                soundIds[i] = -1;
            }
            soundIds[0] = App.soundPlayer.loadSound("/eat.mid");
            soundIds[1] = App.soundPlayer.loadSound("/fall.mid");
            soundIds[2] = App.soundPlayer.loadSound("/finishedlevel.mid");
            soundIds[3] = App.soundPlayer.loadSound("/gumstuck.mid");
            soundIds[4] = App.soundPlayer.loadSound("/slydervatfall.mid");
            soundIds[5] = App.soundPlayer.loadSound("/sparkydestroy.mid");
            soundIds[6] = App.soundPlayer.loadSound("/slyderdeath.mid");
            soundIds[7] = App.soundPlayer.loadSound("/menuhighlight.mid");
            soundIds[8] = App.soundPlayer.loadSound("/tutorialstart.mid");
        }
    }

    public static void playTrack(int track) {
        App.playMusic(track, 1);
    }

    /**
     * Returns a random int, flipping the sign of negative draws.
     */
    public static int nextRandom() {
        int value;
        if ((value = random.nextInt()) < 0) {
            value *= -1;
        }
        return value;
    }

    /**
     * Handles one queued key in play or between levels, and returns true on every path.
     */
    private static boolean handleGameKey(int key) {
        // Key code 35 restarts the level: it reloads the level if a message is shown, otherwise
        // resets it in place, and clears the move count, timeout and tilt frame.
        if (key == 35) {
            levelMap.moveCount = 0;
            timeoutAt = 0L;
            if (levelMap.messageShown) {
                levelMap.loadLevel(currentLevel, fastMode);
                levelMap.stopLevel();
            } else {
                levelMap.resetLevel();
            }
            tiltFrame = 8;
            levelMap.setSheepVisible(true);
            redrawNeeded = true;
            return true;
        }
        if (KeyInput.isKeyB(key)) {
            App.pauseGame();
            return true;
        }
        // Fire in phase 1 leaves the result box and starts loading.
        if (gameState == 2 && levelPhase == 1 && KeyInput.isFire(key)) {
            levelPhase = 2;
            transitionPending = true;
            return true;
        }
        // This check comes before the move keys, so no move is made while a message is up.
        if (levelMap.messageShown) {
            // While a message is shown, any key turns to the next hint page, or ends the level
            // when there is none.
            if (!levelMap.showHint()) {
                levelMap.ended = true;
            }
            return true;
        }
        // Moves are ignored while the map still needs a redraw and between levels. A move counts
        // only when levelMap.move accepts it, and then it lights the tilt icon for one second.
        if (!levelMap.needsRedraw && gameState == 1) {
            if (KeyInput.isUp(key)) {
                if (levelMap.move(0)) {
                    levelMap.moveCount++;
                    tiltFrame = 0;
                    tiltActive = true;
                    tiltUntil = currentTimeMillis() + 1000L;
                }
            } else if (KeyInput.isDown(key)) {
                if (levelMap.move(1)) {
                    levelMap.moveCount++;
                    tiltFrame = 2;
                    tiltActive = true;
                    tiltUntil = currentTimeMillis() + 1000L;
                }
            } else if (KeyInput.isLeft(key)) {
                if (levelMap.move(2)) {
                    levelMap.moveCount++;
                    tiltFrame = 1;
                    tiltActive = true;
                    tiltUntil = currentTimeMillis() + 1000L;
                }
            } else if (KeyInput.isRight(key)) {
                if (levelMap.move(3)) {
                    levelMap.moveCount++;
                    tiltFrame = 3;
                    tiltActive = true;
                    tiltUntil = currentTimeMillis() + 1000L;
                }
            } else if (KeyInput.isFire(key) && levelMap.finished && timeoutAt != 0L && timeoutAt < currentTimeMillis()) {
                levelMap.moveCount = 0;
                levelMap.resetLevel();
                redrawNeeded = true;
                timeoutAt = 0L;
                tiltFrame = 8;
            }
        }
        // The cap also bounds computeScore: at 99 moves, a width of 12 still yields 100.
        if (levelMap.moveCount > 99) {
            levelMap.moveCount = 99;
        }
        return true;
    }

    /**
     * Paints one 18-pixel sprite frame at x, y. w and h only decide whether anything is drawn, so
     * a size of 0 or less draws nothing and any positive size draws the full tile.
     */
    private static void drawFrame(Graphics g, int w, int h, int frame, int x, int y) {
        if (h <= 0 || w <= 0) {
            return;
        }
        borderSprite.setPosition(x, y);
        borderSprite.setFrame(frame);
        borderSprite.paint(g);
    }

    /**
     * Builds a frame from 18-pixel tiles: frames 0, 2, 6 and 8 at the corners, 1 and 7 along the
     * top and bottom, 3 and 5 down the sides and 4 inside. A panel under 36 pixels high gets no
     * middle rows, and its bottom corners are pushed 3 pixels down.
     */
    public static void paintMenuItemsPanel(Graphics g, int x, int y, int w, int h) {
        for (int row = y + 18; h > 36 && row < y + h - 18; row += 18) {
            if (row < y + h - 36) {
                drawFrame(g, 18, 18, 3, x, row);
            }
            for (int col = x + 18; col < x + w - 18; col += 18) {
                drawFrame(g, 18, 18, 4, col, row);
            }
        }
        for (int row = y + 18; h > 36 && row < y + h - 36; row += 18) {
            drawFrame(g, 18, 18, 5, x + w - 18, row);
        }
        for (int col = x + 18; col < x + w - 36; col += 18) {
            drawFrame(g, 18, 18, 1, col, y);
        }
        drawFrame(g, 18, 18, 1, x + w - 36, y);
        for (int col = x + 18; col < x + w - 36; col += 18) {
            drawFrame(g, 18, 18, 7, col, y + h - 18);
        }
        if (h > 36) {
            drawFrame(g, 18, 18, 3, x, y + h - 36);
        }
        if (h > 36) {
            drawFrame(g, 18, 18, 7, x + w - 36, y + h - 18);
        }
        if (h > 36) {
            drawFrame(g, 18, 18, 5, x + w - 18, y + h - 36);
        }
        if (h < 36) {
            drawFrame(g, 18, 18, 6, x, y + h - 18 + 3);
            drawFrame(g, 18, 18, 8, x + w - 18, y + h - 18 + 3);
            drawFrame(g, 18, 18, 7, x + w - 36, y + h - 18);
            drawFrame(g, 18, h - 18 + 3, 0, x, y);
            drawFrame(g, 18, h - 18 + 3, 2, x + w - 18, y);
            return;
        }
        drawFrame(g, 18, 18, 6, x, y + h - 18);
        drawFrame(g, 18, 18, 8, x + w - 18, y + h - 18);
        drawFrame(g, 18, 18, 0, x, y);
        drawFrame(g, 18, 18, 2, x + w - 18, y);
    }

    /**
     * Moves the first element equal to sprite from one list to the other and stops. If nothing
     * matches, neither list changes, and returning right after removeElementAt keeps the loop from
     * using its outdated count.
     */
    public static void moveActor(Sprite sprite, Vector from, Vector to) {
        int count = from.size();
        for (int i = 0; i < count; i++) {
            Sprite other;
            if ((other = (Sprite) from.elementAt(i)) != null && other.equals(sprite)) {
                to.addElement(other);
                from.removeElementAt(i);
                return;
            }
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the position of a one-based level in tutorialLevels, or -1: level 6 gives 1 and
     * level 2 gives -1.
     */
    public static int indexOfTutorial(int level) {
        for (int i = 0; i < 14; i++) {
            if (tutorialLevels[i] == level) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the page and also drives the level start. tutorialStep 1 becomes 2 on one paint, and
     * the following paint loads the selected level and switches to play, so at least one frame
     * shows the loading label before the load.
     */
    private static void paintLevelSelect(Graphics g) {
        int fontHeight = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
        paintBackground(g);
        int x = 0;
        int screenW = screenWidth;
        int top = fontHeight;
        int areaH = screenHeight - fontHeight;
        int y = top;
        paintMenuItemsPanel(g, x, top, screenW, areaH);
        if (tutorialStep == 1) {
            tutorialStep = 2;
        } else if (tutorialStep == 2) {
            currentLevel = menuEntries[menuSelection][1];
            levelMap.loadLevel(currentLevel, fastMode);
            levelMap.stopLevel();
            levelMap.setSheepVisible(true);
            if (!levelMap.messageShown) {
                nextPromptAt = currentTimeMillis() + 5000L;
                promptY = screenHeight;
            }
            gameState = 1;
            KeyInput.keyState = 0;
            tutorialStep = 3;
        }
        if (tutorialStep != 0) {
            GraphicsHelper.drawString(g, GameConfig.getText("loading"), screenWidth >> 1, y + fontHeight * 2, 1);
            return;
        }
        GraphicsHelper.setGraphicsColor(g, 16777215);
        GraphicsHelper.drawString(g, totalScoreText, halfWidth, 1, 5);
        // Rows marked -1 are skipped, and the selected row gets a filled highlight behind its
        // text.
        for (int i = 0; i < 8; i++) {
            if (menuEntries[i][0] != -1) {
                if (i == menuSelection) {
                    GraphicsHelper.setGraphicsColor(g, 255);
                    GraphicsHelper.fillRect(g, 5, y + fontHeight - 1, screenWidth - 10, fontHeight);
                }
                GraphicsHelper.setGraphicsColor(g, 16777215);
                GraphicsHelper.drawString(g, menuLabels[i], 10, y + fontHeight, 0);
                y += fontHeight;
            }
        }
    }

    /**
     * Rebuilds the current six-level page: it resets the between-level state, totals all 259
     * scores, and fills menuEntries and menuLabels.
     */
    private static void buildLevelMenu() {
        levelPhase = 0;
        levelMap.messageShown = false;
        levelMap.offsetX = 0;
        transitionPending = false;
        tutorialStep = 0;
        int entry = 0;
        int total = 0;
        for (int i = 0; i < 259; i++) {
            total += readLevelScore(i);
        }
        totalScoreText = GameConfig.getText("totalscore") + " " + total;
        int highest = highestLevel;
        if (pageStartLevel <= 0) {
            pageStartLevel = 1;
        }
        int first;
        if ((first = pageStartLevel) <= 0) {
            first = 1;
        }
        int last;
        // The last page ends at 259, so the page that starts at 259 holds only that level.
        if ((last = first + 6 - 1) > 259) {
            last = 259;
        }
        // Tutorials show their tutorial index, other levels a running number
        int tutorialNumber = 1;
        int[] displayNumbers = new int[259];
        // Level 1 is tutorial index 0, levels 2 to 5 are numbered 1 to 4, level 6 is tutorial
        // index 1, and level 7 is numbered 5.
        for (int i = 0; i < 259; i++) {
            int tutIndex;
            if ((tutIndex = indexOfTutorial(i + 1)) != -1) {
                displayNumbers[i] = tutIndex;
            } else {
                displayNumbers[i] = tutorialNumber;
                tutorialNumber++;
            }
        }
        for (int lvl = first; lvl <= last; lvl++) {
            int tutIndex;
            if ((tutIndex = indexOfTutorial(lvl)) != -1) {
                if (lvl <= highest) {
                    int shownNumber = displayNumbers[lvl - 1];
                    menuEntries[entry][0] = 1;
                    menuEntries[entry][1] = lvl;
                    // Tutorial labels use the keys tut1, tut2 and so on, given by the tutorial
                    // index plus 1.
                    String key = new StringBuffer().append("tut").append(shownNumber + 1).toString();
                    menuLabels[entry] = GameConfig.getText(key);
                    entry++;
                } else {
                    menuEntries[entry][0] = 0;
                    menuEntries[entry][1] = lvl;
                    menuLabels[entry] = GameConfig.getText("tutoriallock");
                    entry++;
                }
            } else if (lvl <= highest) {
                int score = readLevelScore(lvl - 1);
                menuEntries[entry][0] = 3;
                menuEntries[entry][1] = lvl;
                menuLabels[entry] = GameConfig.getText("levelopen") + " " + displayNumbers[lvl - 1] + " "
                    + GameConfig.getText("scoreopen") + " " + score;
                entry++;
            } else {
                menuEntries[entry][0] = 2;
                menuEntries[entry][1] = lvl;
                menuLabels[entry] = GameConfig.getText("levelopen") + " " + displayNumbers[lvl - 1] + GameConfig.getText("locked");
                entry++;
            }
        }
        int nextLevel = last + 1;
        if (first > 1) {
            menuEntries[entry][0] = 4;
            menuEntries[entry][1] = nextLevel++;
            menuLabels[entry] = GameConfig.getText("prev");
            entry++;
        }
        // The Next row appears on every page but the last, and the Previous row above appears on
        // every page but the first.
        if (last < 259) {
            menuEntries[entry][0] = 5;
            menuEntries[entry][1] = nextLevel;
            menuLabels[entry] = GameConfig.getText("nex");
            entry++;
        }
        // menuCount bounds the Up/Down wrap in handleMenuKey. A selection past a shorter page
        // moves to its last entry.
        menuCount = entry;
        if (menuSelection >= menuCount) {
            menuSelection = menuCount - 1;
        }
        // Unused rows are marked -1 so that paintLevelSelect skips them.
        for (int i = entry; i < 8; i++) {
            menuEntries[i][0] = -1;
        }
    }
}
