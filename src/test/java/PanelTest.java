import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Paints a panel that holds one long line into a blank image with red ink and scans the whole
 * image to check the wrapping. Every red pixel must fall in columns 10 to 69. The lowest red row
 * must lie below 5 plus three font heights, so the text has taken more than three lines.
 */
public class PanelTest extends HostTest {

    @Test
    public void aLongTextWrapsWithinItsBox() {
        startHost();
        Panel panel = new Panel();
        panel.addLine("one two three four five six seven eight nine ten eleven twelve");
        panel.setBounds(10, 5, 70, 200, 0);
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        panel.paint(g, false, false);

        int lowest = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) == 0xFF0000) {
                    assertTrue("ink at " + x + " outside the box", x >= 10 && x < 70);
                    lowest = y;
                }
            }
        }
        assertTrue("wrapped onto several lines", lowest > 5 + 3 * Font.getDefaultFont().getHeight());
    }
}
