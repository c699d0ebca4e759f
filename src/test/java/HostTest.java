import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TBSlyder in MicroEmulator's headless host (in-memory record store) and plays it through
 * the host's display access. Each test class runs in its own JVM.
 */
public abstract class HostTest {

    /**
     * Host key codes. tilt maps u, d, l and r to -1 to -4.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    static void startHost(String... extra) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[extra.length + 2];
        // Uses the system class loader, so the statics the tests read belong to the running
        // MIDlet.
        args[0] = "--usesystemclassloader";
        args[1] = "TBSlyder";
        System.arraycopy(extra, 0, args, 2, extra.length);
        Headless.main(args);
        // Returns even if the canvas never appears; later waits will then fail.
        waitUntil(() -> display().getCurrent() instanceof App, 5000);
    }

    /** Writes a resource onto the test class path, deleted when the JVM exits. */
    static File write(String name, byte[] data) throws Exception {
        // The directory the test classes load from, so the game can find the file as a resource.
        File file = new File(new File(HostTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Held, because a key that quits the game takes the host's display access away.
            DisplayAccess display = display();
            display.keyPressed(key);
            display.keyReleased(key);
            // Two frames of 110 ms let the 100 ms game loop run at least once after the key.
            frames(2);
        }
    }

    /** Start, tutorial 1 and its two hint pages: level 2 loads. */
    static void startLevelTwo() {
        press(FIRE, FIRE);
        waitUntil(() -> GameLogic.gameState == 1, 3000);
        press(FIRE, FIRE);
        if (!waitUntil(() -> GameLogic.currentLevel == 2 && GameLogic.gameState == 1
                && GameLogic.levelMap.offsetX == 0, 8000)) {
            throw new AssertionError("level 2 did not load");
        }
    }

    /** Tilts the board (u, d, l, r) and waits until each move has settled. */
    static void tilt(String moves) {
        for (char move : moves.toCharArray()) {
            // The index of the move in "udlr" gives 0 to 3, so the key is -1 to -4.
            press(-1 - "udlr".indexOf(move));
            waitUntil(() -> !GameLogic.levelMap.needsRedraw, 5000);
        }
    }

    static void frames(int n) {
        try {
            // A little longer than the game's default frame period of 100 ms.
            Thread.sleep(110L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that holds at any check
            // wins.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    /** Paints the current screen into an image, as the host would. */
    static Image paint() {
        Canvas canvas = (Canvas) display().getCurrent();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        display().paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha, so results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The pixels of a w by h box at x, y, row by row. */
    static int[] box(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** The first row, from the top, whose pixel at x has the colour, or -1. */
    static int rowOf(Image image, int x, int colour) {
        for (int y = 0; y < image.getHeight(); y++) {
            if (pixel(image, x, y) == colour) {
                return y;
            }
        }
        return -1;
    }
}
