/*
 * Runs the game on a full-screen canvas, with a fixed-period loop on its own thread that updates
 * play and repaints while this canvas is TBSlyder's game screen. Each key press goes to the
 * handler of the current screen: main menu, game, credits, help or language list. Every change of
 * screen goes through show, which asks for a full repaint and a restored first paint. Static
 * fields hold the state shared with GameLogic: the menu item codes, the highlight, the menu mode
 * and the sound switch. The loop's update, paint and the key handlers all lock the canvas, so a
 * key that changes screen never lands in the middle of an update or a paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's full-screen canvas. It runs the game loop, hands keys to the screen that is showing
 * and runs the main menu's items.
 */
public final class App extends Canvas implements Runnable {

    /**
     * Cast to TBSlyder when a quit item calls destroyApp.
     */
    public static MIDlet midlet;
    public static GameConfig stringTable;
    public static Panel creditsPanel;
    public static SoundPlayer soundPlayer;
    /**
     * While set, the loop neither updates nor repaints but keeps sleeping, so it ends as soon as
     * the game screen changes.
     */
    public static boolean paused;
    /**
     * The loop takes this flag by showing the current screen again, which forces a full redraw
     * after the pause.
     */
    public static boolean resumed;
    // Menu item codes, -1 hidden. Mode 0 is the main menu, otherwise the menu opened from play.
    public static byte[] menuItems;
    public static int selectedIndex;
    public static int mode;
    /**
     * Either 1 or 0, flipped by item 10; playMusic plays only while it is 1.
     */
    public static int soundOn = 1;
    /**
     * The menu screen repaints only while this is set; every key press and every show set it.
     */
    public static boolean fullRepaint = true;
    public static int repaintHold;

    private static final int MENU = 0;
    private static final int GAME = 1;
    private static final int CREDITS = 2;
    private static final int HELP = 3;
    private static final int LANGUAGE = 4;

    private static int screen = MENU;
    /**
     * Milliseconds per frame, so the default 100 gives about ten frames a second.
     */
    private static int framePeriod = 100;
    /**
     * Only the first paint after a show sees true, because every paint clears it.
     */
    private static boolean restored = true;
    private static Panel helpPanel = new Panel();
    /**
     * Highlighted row of the language list, kept apart from selectedIndex.
     */
    private static int languageIndex;

    public App(MIDlet m, Display display) {
        midlet = m;
        setFullScreenMode(true);
        GraphicsHelper.setCanvas(this);
        KeyInput.init(this);
        stringTable = new GameConfig("/text");
        // With one language or none, no language is selected here.
        if (GameConfig.getLanguageCount() > 1) {
            GameConfig.selectLanguage((String) GameConfig.getLanguageNames().elementAt(GameConfig.defaultLanguage));
        }
        creditsPanel = new Panel();
        soundPlayer = new SoundPlayer();
        GameLogic.setScreenSize(getWidth(), getHeight());
        GameLogic.startGame();
        GameLogic.loadDefaultMenu();
        mode = 0;
        // In mode 0 the main menu opens with item index 2 highlighted, which the menu test shows
        // is Start.
        selectedIndex = 2;
        screen = MENU;
        display.setCurrent(this);
        // The loop runs while this canvas is the MIDlet's screen; destroyApp clears it.
        TBSlyder.gameScreen = this;
        // Started last, so every static field above is set before the first frame runs.
        new Thread(this).start();
    }

    public static void setFrameRate(int period) {
        framePeriod = period;
    }

    public void run() {
        while (TBSlyder.gameScreen == this) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (this) {
                    // The flag is cleared inside the lock, so a resume is handled once even if it
                    // is set again later.
                    if (resumed) {
                        resumed = false;
                        show(screen);
                    }
                    if (screen == GAME) {
                        GameLogic.updateGame();
                    }
                }
                // The main menu stays still between keys, so it repaints only on request; every
                // other screen repaints each frame.
                if (screen != MENU || fullRepaint) {
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                // Sleeps for what is left of the period: with 100 and a 30 ms frame it sleeps 70;
                // a 120 ms frame gives max(1, -20), so it still sleeps 1.
                Thread.sleep(Math.max(1, framePeriod - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        switch (screen) {
            case MENU:
                GameLogic.paintMenu(g);
                break;
            case GAME:
                GameLogic.paint(g, restored);
                break;
            case CREDITS:
                // The credits painter gets the code of the highlighted menu item.
                GameLogic.paintCredits(g, menuItems[selectedIndex]);
                break;
            case HELP:
                g.setColor(5070800);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(16777215);
                helpPanel.paint(g, true, true);
                break;
            case LANGUAGE:
                g.setColor(6719709);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Names start 28 pixels down, one font height apart; with a 12-pixel font, the
                // third name is at y 28 + 2 * 12 = 52.
                GameLogic.paintMenuItemsPanel(g, 10, 10, getWidth() - 20, getHeight() - 20);
                Vector names = GameConfig.getLanguageNames();
                int fontH = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(g));
                for (int i = 0; i < names.size(); i++) {
                    if (i == languageIndex) {
                        // The highlight bar is filled before the name, so the name is drawn over
                        // it.
                        GraphicsHelper.setGraphicsColor(g, 255);
                        GraphicsHelper.fillRect(g, 15, 28 + i * fontH, getWidth() - 30, fontH);
                    }
                    g.setColor(0);
                    GraphicsHelper.drawString(g, (String) names.elementAt(i), getWidth() / 2, 28 + i * fontH, 1);
                }
                break;
        }
        // Cleared here, so only the first paint after a screen change is told to redraw
        // everything.
        restored = false;
    }

    protected synchronized void keyPressed(int key) {
        // KeyInput records the key first, so the screen handlers below can query it.
        KeyInput.pressKey(key);
        switch (screen) {
            case MENU:
                GameLogic.handleMainMenuKey(key);
                break;
            case GAME:
                GameLogic.handleKey(key);
                break;
            case CREDITS:
                // The credits handler returns 1 when it wants to leave.
                if (GameLogic.handleCreditsKey(key) == 1) {
                    show(MENU);
                }
                break;
            case HELP:
                // Up and down scroll the help text by one line; any other key closes it.
                if (KeyInput.isUp(key)) {
                    helpPanel.scroll(-1);
                } else if (KeyInput.isDown(key)) {
                    helpPanel.scroll(1);
                } else {
                    show(MENU);
                }
                break;
            case LANGUAGE:
                int count = GameConfig.getLanguageCount();
                if (KeyInput.isUp(key)) {
                    // Adding count keeps the left side non-negative, because Java's % of a
                    // negative number is negative: with 3 languages, up from 0 gives (0 + 2) % 3 =
                    // 2.
                    languageIndex = (languageIndex + count - 1) % count;
                } else if (KeyInput.isDown(key)) {
                    languageIndex = (languageIndex + 1) % count;
                } else {
                    // Only fire or the left soft key applies the choice; any other key leaves the
                    // list without changing the language.
                    if (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key)) {
                        GameConfig.selectLanguage((String) GameConfig.getLanguageNames().elementAt(languageIndex));
                    }
                    show(MENU);
                }
                break;
        }
        // Set after every key, so the main menu redraws on the next frame.
        fullRepaint = true;
    }

    protected synchronized void keyReleased(int key) {
        KeyInput.releaseKey(key);
    }

    /**
     * Changes neither the highlight nor the mode; the callers set those.
     */
    private static void show(int next) {
        screen = next;
        restored = true;
        fullRepaint = true;
        repaintHold = 1;
    }

    private static boolean isShown(int code) {
        // Negative codes are hidden, code 4 is hidden on the main menu (mode 0), and code 12
        // appears only when more than one language is loaded.
        return code >= 0 && (code != 4 || mode != 0) && (code != 12 || GameConfig.getLanguageCount() > 1);
    }

    /**
     * Moves the highlight over the visible items from index first on, wrapping, and runs the
     * highlighted item on fire or the left soft key.
     */
    public static void handleMenuInput(int key, byte[] items, int first) {
        // Walks one step at a time and skips hidden items, going from below first to the last item
        // and from past the end back to first. With 11 items, first 2 and index 2 highlighted, up
        // gives 1, which wraps to 10. The walk also stops on returning to the start index, so a
        // menu with no other shown item cannot loop for ever.
        if (KeyInput.isUp(key) || KeyInput.isDown(key)) {
            int step = KeyInput.isUp(key) ? -1 : 1;
            int i = selectedIndex;
            do {
                i += step;
                if (i < first) {
                    i = items.length - 1;
                } else if (i >= items.length) {
                    i = first;
                }
            } while (!isShown(items[i]) && i != selectedIndex);
            selectedIndex = i;
        } else if (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key)) {
            // Keys other than these change nothing here.
            doAction(items[selectedIndex]);
        }
    }

    /**
     * Runs a menu item: its code goes through the game's hook first, then the item is done. 1
     * shows the main menu.
     */
    public static void doAction(int code) {
        // The hook sees every code, including codes the switch below ignores.
        GameLogic.handleActionKey(code);
        switch (code) {
            case 1:
                // Unlike returnToMenu, the highlight is left where it was.
                mode = 0;
                show(MENU);
                break;
            case 2:
                GameLogic.resetGame();
                show(GAME);
                break;
            case 3:
                // The help text is rebuilt each time: reset empties it and scrolls to the top,
                // then the text is laid out for the current screen size.
                helpPanel.reset();
                helpPanel.addLine(GameConfig.getText("help"));
                GraphicsHelper.layoutPanel(helpPanel, GameLogic.screenWidth, GameLogic.screenHeight);
                show(HELP);
                break;
            case 4:
                // Before Start there is no screen to go back to.
                if (GameLogic.gameState >= 0) {
                    GameLogic.resumeGame();
                    show(GAME);
                }
                break;
            case 5:
            case 43:
                // Any exception from destroyApp is dropped and the loop goes on.
                try {
                    ((TBSlyder) midlet).destroyApp(true);
                } catch (Exception e) {
                }
                break;
            case 10:
                // Turning sound on starts nothing; music plays again on the next playMusic call.
                soundOn = 1 - soundOn;
                if (soundOn == 0) {
                    stopSound();
                }
                break;
            case 12:
                // Opens with the current language highlighted, or with the first one when the
                // current name is not in the list.
                languageIndex = GameConfig.getLanguageNames().indexOf(GameConfig.getCurrentLanguage());
                if (languageIndex < 0) {
                    languageIndex = 0;
                }
                show(LANGUAGE);
                break;
            case 55:
                show(CREDITS);
                break;
        }
    }

    public static String getItemLabel(int code) {
        return GameLogic.getMenuLabel(code, 1);
    }

    public static void pauseGame() {
        // Mode 1 makes code 4 show on the menu, so play can be resumed; the highlight is kept.
        GameLogic.quitGame();
        mode = 1;
        show(MENU);
    }

    public static void returnToMenu() {
        mode = 0;
        // Unlike pauseGame, this resets the highlight to index 2.
        selectedIndex = 2;
        show(MENU);
    }

    public static void playMusic(int id, int loops) {
        // While sound is off, the request is dropped rather than queued.
        if (soundOn == 1) {
            soundPlayer.play(id, loops);
        }
    }

    public static void stopSound() {
        soundPlayer.stop();
    }
}
