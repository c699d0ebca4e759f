/*
 * Drives the main menu through the host with key presses and checks each item by reading one pixel
 * of a painted frame or by reading App and GameConfig state. The colour at (1,1) tells which
 * screen is up: MENU_BACKGROUND means the menu and TEXT_BACKGROUND means a text screen. The steps
 * share one running host, so each check starts from the screen the one before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuItemsTest extends HostTest {

    static final int MENU_BACKGROUND = 6719709;
    static final int TEXT_BACKGROUND = 5070800;

    /**
     * Every pixel of the image, so two frames can be compared with Arrays.equals.
     */
    static int[] pixels(Image image) {
        return box(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Moves the highlight down one place per press until it reaches the given index, then
     * activates it; it never returns if the index is never reached.
     */
    static void select(int index) {
        while (App.selectedIndex != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void helpCreditsSoundLanguageAndQuit() {
        startHost();

        select(3);
        Image help = paint();
        assertEquals(TEXT_BACKGROUND, pixel(help, 1, 1));
        press(DOWN);
        // Any change in the frame counts as a scroll.
        assertFalse("down scrolls the help", Arrays.equals(pixels(help), pixels(paint())));
        press(LEFT);
        assertEquals("other keys go back", MENU_BACKGROUND, pixel(paint(), 1, 1));

        select(4);
        int[] top = pixels(paint());
        // Ups and downs scroll one step, LEFT and RIGHT a page; after DOWN, UP and then RIGHT,
        // LEFT, both routes must land back on the same top frame.
        assertEquals(TEXT_BACKGROUND, pixel(paint(), 1, 1));
        press(DOWN);
        int[] scrolled = pixels(paint());
        assertFalse(Arrays.equals(top, scrolled));
        press(UP);
        assertTrue("up scrolls back", Arrays.equals(top, pixels(paint())));
        press(RIGHT);
        int[] page = pixels(paint());
        assertFalse(Arrays.equals(scrolled, page));
        press(LEFT);
        assertTrue("a page back is the top again", Arrays.equals(top, pixels(paint())));
        press('1');
        assertEquals("game key A keeps them open", TEXT_BACKGROUND, pixel(paint(), 1, 1));
        press(FIRE);
        assertEquals("fire closes the credits", MENU_BACKGROUND, pixel(paint(), 1, 1));

        // getItemLabel takes an item id, not a menu position: id 10 is the sound label, while
        // position 10 is the quit item chosen below.
        assertEquals("Sound off", App.getItemLabel(10));
        select(7);
        assertEquals(0, App.soundOn);
        assertEquals("Sound on", App.getItemLabel(10));

        select(9);
        // DOWN moves from the current language to the next one before FIRE picks it.
        press(DOWN, FIRE);
        assertEquals("Deutsch", GameConfig.getCurrentLanguage());
        assertEquals("Hilfe", App.getItemLabel(3));
        assertEquals("Ton an", App.getItemLabel(10));

        select(10);
        assertTrue(waitUntil(() -> TBSlyder.gameScreen == null, 2000));
        assertTrue(midlet() == null || !(display().getCurrent() instanceof App));
    }
}
