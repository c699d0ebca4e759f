/*
 * Builds a resource pack and a bitmap font as files on the test class path, then reads them back
 * through GraphicsHelper. The pack test checks byte-for-byte reads, lookup with and without a
 * leading slash, and the answer for a missing name. The font test checks glyph advances, unknown
 * characters and line height, and that a failed load turns the bitmap font off again. The class
 * starts the host once and, at the end, turns the bitmap font off and points the reader back at
 * the game's own pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource pack and the bitmap font, on a pack and a font written here onto the class path. */
public class GraphicsHelperTest extends HostTest {

    @BeforeClass
    public static void start() {
        startHost();
    }

    @AfterClass
    public static void restore() {
        GraphicsHelper.setUseBitmapFont(false);
        GraphicsHelper.setResourceName("/dat.bin");
    }

    @Test
    public void packEntriesAreReadBackByteForByte() throws Exception {
        // Each header is the name, a zero byte and two 3-byte fields, so it takes length + 7
        // bytes. Both 13-character names give 20 + 20 = 40, so the data starts at 40 and the
        // second entry at 40 + 6 = 46.
        String[] names = {"/ghtest_a.bin", "/ghtest_b.bin"};
        byte[][] data = {{1, 2, 3, (byte) 0xFF, 0, (byte) 0x80}, {42, 43, 44, 45}};
        int offset = 0;
        for (String name : names) {
            offset += name.length() + 1 + 6;
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            pack.write(names[i].getBytes(StandardCharsets.US_ASCII));
            pack.write(0);
            for (int v : new int[] {data[i].length, offset}) {
                // Each field is written big-endian in three bytes: the entry's size, then its
                // offset in the pack.
                pack.write(new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v});
            }
            offset += data[i].length;
        }
        for (byte[] entry : data) {
            pack.write(entry);
        }
        write("ghtest_pack.bin", pack.toByteArray());

        GraphicsHelper.setResourceName("/ghtest_pack.bin");
        assertArrayEquals(data[0], GraphicsHelper.readResource("/ghtest_a.bin"));
        // Found without its leading slash as well.
        assertArrayEquals(data[1], GraphicsHelper.readResource("ghtest_b.bin"));
        assertTrue(GraphicsHelper.resourceExists("/ghtest_b.bin"));
        // A name not in the pack reads as null.
        assertNull(GraphicsHelper.readResource("/ghtest_none.bin"));
        assertFalse(GraphicsHelper.resourceExists("/ghtest_none.bin"));
    }

    @Test(timeout = 60000)
    public void bitmapFontMeasuresGlyphAdvances() throws Exception {
        GraphicsHelper.setUseBitmapFont(true);
        // Switching on is refused while no font is loaded.
        assertFalse("refused before a font loads", GraphicsHelper.getUseBitmapFont());

        File png = write("ghtest_font.png", new byte[0]);
        // A blank 16 by 8 image is enough, because only the metrics are measured.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        // BOM (overwritten), then height, left, right, top, bottom, missing width, width:characters,
        // with blank lines between
        String dat = "\uFEFF8\n1\n2\n0\n1\n3\n\n5:AB\n4:c\n\n";
        write("ghtest_font.dat", dat.getBytes(StandardCharsets.UTF_8));

        // 0 means the font loaded.
        assertEquals(0, GraphicsHelper.loadFontFile("/ghtest_font.png"));
        GraphicsHelper.setUseBitmapFont(true);
        assertTrue(GraphicsHelper.getUseBitmapFont());
        // advances: A and B 5 + 1 + 2 = 8, c 4 + 1 + 2 = 7, unknown '?' 3
        assertEquals(8 + 7 + 8 + 3 + 8, GraphicsHelper.stringWidth(null, "AcA?B"));
        assertEquals(7, GraphicsHelper.charWidth(null, 'c'));
        assertEquals(3, GraphicsHelper.charWidth(null, '?'));
        // Height 8, plus the top and bottom values 0 and 1, gives 9.
        assertEquals(8 + 0 + 1, GraphicsHelper.getFontHeight(null));
        Image image = Image.createImage(40, 20);
        // Drawing only has to finish without throwing.
        GraphicsHelper.drawString(image.getGraphics(), "AcA?B", 20, 10, 3);

        assertEquals("an image name with no extension", 0, GraphicsHelper.loadFontFile("/ghtest_font"));
        // An image with no metrics file gives -1 and switches the bitmap font off.
        assertEquals("an image with no metrics", -1, GraphicsHelper.loadFontFile("/tiltIcon.png"));
        assertFalse(GraphicsHelper.getUseBitmapFont());
        // With the bitmap font off, drawing falls back to the system font.
        GraphicsHelper.drawString(image.getGraphics(), "Ac", 20, 10, 3);
    }
}
