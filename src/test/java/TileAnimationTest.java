/*
 * Builds a 130-pixel-wide strip of 1 by 1 tiles, which is more tiles than the largest signed byte
 * value of 127. Only tile 0 is red. After 129 steps the frame painted is tile 129, which leaves
 * the new image's white pixel. One more step wraps to tile 0 and draws red.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileAnimationTest extends HostTest {

    @Test
    public void aSheetOfMoreThan127TilesPlaysThroughAndWraps() {
        startHost();
        Image sheet = Image.createImage(130, 1);
        Graphics tile0 = sheet.getGraphics();
        tile0.setColor(0xFF0000);
        tile0.fillRect(0, 0, 1, 1);
        TileAnimation animation = new TileAnimation(sheet, 1, 1);
        Image screen = Image.createImage(1, 1);
        Graphics g = screen.getGraphics();
        for (int i = 0; i < 129; i++) {
            animation.advanceFrame();
        }
        animation.paint(g);
        assertEquals("tile 129 draws nothing", 0xFFFFFF, pixel(screen, 0, 0));
        animation.advanceFrame();
        animation.paint(g);
        assertEquals("frame 130 is frame 0 again", 0xFF0000, pixel(screen, 0, 0));
    }
}
