/*
 * Static drawing, text, storage and resource utilities shared across the game, all working against
 * one Canvas that setCanvas must supply before any centring or resource lookup. Text goes either
 * through the platform Font or through drawGlyph, which copies regions of a glyph sheet; the sheet
 * path is used only once loadFontFile has read a sheet and setUseBitmapFont(true) is called.
 * Resources are looked up first as plain JAR entries and then inside a pack file whose index
 * setResourceName builds. openResource and readResource share resourceSize, so each read must
 * follow its own open. Save data lives as the single record of a named record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GraphicsHelper {

    private static Canvas canvas = null;

    /**
     * Glyph sheet image; glyphs sit in rows glyphHeight pixels tall.
     */
    private static Image fontImage;

    /**
     * Maps each Character to a packed int with the width in bits 24-31, the sheet x in bits 12-23
     * and the sheet y in bits 0-11.
     */
    private static Hashtable charMap;

    /**
     * Metrics from the .dat header: left and right pad each glyph's advance, and top and bottom
     * pad the line height.
     */
    private static byte glyphHeight;
    private static byte glyphLeft;
    private static byte glyphRight;
    private static byte glyphTop;
    private static byte glyphBottom;
    private static byte missingCharWidth;

    /**
     * When set, drawGlyph fills the glyph's cell in the current colour before copying the glyph
     * over it.
     */
    private static boolean drawShadow = false;
    private static boolean useBitmapFont = false;

    private static int shadowColor = 0x606060;

    private static String resourceName;

    /**
     * Pack index mapping an entry name to "offset,size" text, filled by rebuildResourceIndex.
     */
    private static Hashtable resourceIndex;
    /**
     * Byte count of the stream last returned by openResource, or -1 when that stream came from a
     * plain resource and must be read to its end.
     */
    private static int resourceSize;

    public static void setCanvas(Canvas c) {
        canvas = c;
    }

    public static void setGraphicsColor(Graphics g, int colour) {
        g.setColor(colour);
        g.getColor();
    }

    public static void setGraphicsColorRgb(Graphics g, int r, int gr, int b) {
        g.setColor(r & 0xFF, gr & 0xFF, b & 0xFF);
        g.getColor();
    }

    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static Font getFont(Graphics g) {
        return g.getFont();
    }

    /**
     * Bitmap line height is the glyph height plus its top and bottom padding, e.g. 10 + 1 + 1 =
     * 12.
     */
    public static int getFontHeight(Font font) {
        if (useBitmapFont)
            return (int) (glyphHeight + glyphTop + glyphBottom);
        else
            return font.getHeight();
    }

    // anchor bit 1 centres horizontally, bit 2 vertically, 0x80 adds a shadow
    public static void drawString(Graphics g, String str, int x, int y, int anchor) {

        // Anchors 0 and 0x80 keep x and y exactly as given.
        if (anchor != 0 && anchor != 0x80) {
            int totalWidth;
            int totalHeight;

            // With bit 4 clear the text is centred on the canvas; with bit 4 set it is centred on
            // the given x instead. Example: anchor 1, a canvas 176 wide and text 40 wide give x =
            // 88 - 20 = 68.
            if ((anchor & 1) != 0) {

                //centre on the canvas?
                if ((anchor & 5) == 1)
                    x = canvas.getWidth() / 2;

                // A null Graphics makes drawGlyphs measure without drawing.
                if (useBitmapFont)
                    totalWidth = drawGlyphs(null, str, 0, 0);
                else
                    totalWidth = g.getFont().stringWidth(str);

                x -= totalWidth / 2;
            }
            // Same rule vertically, using the line height in place of the width.
            if ((anchor & 2) != 0) {
                if ((anchor & 6) == 2)
                    y = canvas.getHeight() / 2;

                if (useBitmapFont)
                    totalHeight = glyphHeight + glyphTop + glyphBottom;
                else
                    totalHeight = g.getFont().getHeight();

                y -= totalHeight / 2;
            }
        }

        if (!useBitmapFont) {
            // The shadow is drawn first, one pixel up and left, so the text then covers most of
            // it; the bitmap path does not use 0x80.
            if ((anchor & 0x80) != 0) {
                int tempColour = g.getColor();
                g.setColor(shadowColor);
                g.drawString(str, x - 1, y - 1, 0);
                g.setColor(tempColour);
            }
        }

        if (useBitmapFont)
            drawGlyphs(g, str, x, y);
        else
            g.drawString(str, x, y, 0);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        if (!useBitmapFont) {
            if ((anchor & 0x80) != 0) {
                int tempColour = g.getColor();
                g.setColor(shadowColor);
                g.drawChar(c, x - 1, y - 1, 0);
                g.setColor(tempColour);
            }
        }

        if (useBitmapFont && g != null)
            drawGlyph(g, c, x, y);
        else
            g.drawChar(c, x, y, 0);
    }

    public static int charWidth(Font font, char c) {
        if (useBitmapFont)
            return drawGlyph(null, c, 0, 0);
        else
            return font.charWidth(c);
    }

    public static int stringWidth(Font font, String str) {
        if (useBitmapFont)
            return drawGlyphs(null, str, 0, 0);
        else
            return font.stringWidth(str);
    }

    /**
     * Uses the same anchor rules as drawString, with the image size as the extent; returns false
     * and draws nothing when the image or the Graphics is null.
     */
    public static boolean drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null && g != null) {
            if (anchor != 0 && anchor != 0x80) {
                if ((anchor & 1) != 0) {

                    //centre on the canvas?
                    if ((anchor & 5) == 1)
                        x = canvas.getWidth() / 2;

                    x -= (img.getWidth() / 2);
                }
                if ((anchor & 2) != 0) {
                    if ((anchor & 6) == 2)
                        y = canvas.getHeight() / 2;

                    y -= (img.getHeight() / 2);
                }
            }
            g.drawImage(img, x, y, 0);
            return true;
        } else
            return false;
    }

    public static void drawRectOutline(Graphics g, int x, int y, int width, int height) {
        // drawRect covers width + 1 pixels, so subtracting one makes the outline span exactly
        // width by height.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }


    public static void saveRecord(String recordName, byte[] data) {
        if (recordName == null || data == null) return;

        RecordStore rs = null;

        // The data is the store's only record, which loadRecord reads as record 1. It is
        // overwritten in place, so a failed write keeps the old save.
        try {
            // Create the record store
            rs = RecordStore.openRecordStore(recordName, true);
            // Save the data to the record store
            if (rs.getNumRecords() != 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            // Do nothing
        }

        // Close the record store
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Opening with create set means that loading a name never saved creates an empty store and
     * returns null.
     */
    public static byte[] loadRecord(String recordName) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            // Open the record store
            rs = RecordStore.openRecordStore(recordName, true);
            // Grab the first record in the store
            if (rs.getNumRecords() != 0) data = rs.getRecord(1);

        } catch (Exception e) {
            // Record store could not be opened
        }
        // Close the record store
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Both sides over 230 give a last argument of 16, both over 120 give 0, and both over 100 give
     * 8; smaller screens start at the origin with 8. Example: 176 by 208 takes the 0 case.
     */
    public static void layoutPanel(Panel p, int w, int h) {

        //menu panels
        if (h > 100 && w > 100) {
            if (h > 120 && w > 120) {
                if (h > 230 && w > 230) {
                    p.setBounds(8, 8, w - 8, h - 8, 16);
                } else
                    p.setBounds(8, 8, w - 8, h - 8, 0);

            } else
                p.setBounds(8, 8, w - 8, h - 8, 8);

        } else
            p.setBounds(0, 0, w - 8, h - 1, 8);
    }

    public static void setResourceName(String name) {
        // The same reference or equal text returns early, so the index is not rebuilt.
        if (resourceName == name) return;
        if (resourceName != null) {
            if (name != null && resourceName.compareTo(name) == 0)
                return;
            // Clearing the index when the name changes stops stale pack entries from being found.
            if (resourceIndex != null)
                resourceIndex.clear();
        }

        // A null name leaves the index empty, since rebuildResourceIndex then returns at once.
        resourceName = name;

        if (resourceIndex == null)
            resourceIndex = new Hashtable();
        rebuildResourceIndex();
    }

    public static byte[] readResource(String name) {
        InputStream iStream = null;
        byte[] buffer = null;

        iStream = openResource(name);
        if (iStream == null) {
            return null;
        }
        try {
            // Pack entries are read for exactly their stored size because the pack stream runs on
            // past the entry; plain resources are read until end of stream.
            if (resourceSize > 0) {
                buffer = new byte[resourceSize];
                for (int i = 0; i < resourceSize; i++) {
                    buffer[i] = toSignedByte(iStream.read());
                }

            } else {
                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = iStream.read()) >= 0)
                        bos.write(ch);
                    buffer = bos.toByteArray();

                } catch (Exception e) {
                }
                try {
                    if (bos != null)
                        bos.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        try {
            if (iStream != null)
                iStream.close();
        } catch (Exception e) {
        }
        System.gc();
        return buffer;
    }

    /**
     * The index sits at the start of the pack; each entry is a zero-terminated name, a 3-byte
     * big-endian size and a 3-byte big-endian offset. count tracks the bytes consumed so the loop
     * stops at the first entry's offset, where the data begins. Example: the name "/a.png" takes 7
     * bytes with its terminator, plus 6, so count is 13 after it.
     */
    private static void rebuildResourceIndex() {
        InputStream iStream = null;
        StringBuffer buffer = null;
        int count = 0;

        if (resourceName == null) return;
        buffer = new StringBuffer();

        int entrySize = 0;
        int startOffset = 0;

        try {
            iStream = canvas.getClass().getResourceAsStream(resourceName);
            while (true) {
                buffer.setLength(0);
                // the first entry's offset marks the end of the index
                if (entrySize != 0 && count >= entrySize)
                    break;

                int tmpRead;
                // A zero byte ends the name; -1 means end of stream.
                while ((tmpRead = iStream.read()) > 0) {
                    buffer.append((char) tmpRead);
                    count++;
                }
                // Counts the terminator, or the end-of-stream read.
                count++;
                if (tmpRead < 0) break;//eof - break out...

                // read entry size
                resourceSize = (iStream.read() << 16) | (iStream.read() << 8) | iStream.read();

                // read entry offset
                int tmpEntrySize = (iStream.read() << 16) | (iStream.read() << 8) | iStream.read();
                if (entrySize == 0) entrySize = tmpEntrySize;
                count += 6;

                resourceIndex.put(buffer.toString(), new StringBuffer().append(tmpEntrySize).append(",").append(resourceSize).toString());
            }
        } catch (Exception e) {
        }
        try {
            if (iStream != null)
                iStream.close();
        } catch (Exception e) {
        }
    }

    public static boolean resourceExists(String file) {

        InputStream iStream = null;
        iStream = openResource(file);

        if (iStream != null) {
            try {
                if (iStream != null)
                    iStream.close();
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * The '/' prefix makes the name absolute for getResourceAsStream, and pack index keys then
     * match only if they were stored with a leading slash. An empty name is passed through
     * unchanged.
     */
    public static InputStream openResource(String name) {

        InputStream iStream = null;

        if (name.length() > 0 && name.charAt(0) != '/') {
            name = new StringBuffer().append("/").append(name).toString();
        }
        try {
            iStream = canvas.getClass().getResourceAsStream(name);
            if (iStream != null) {
                // Marks the stream as one to read to its end.
                resourceSize = -1;
                return iStream;
            }
        } catch (Exception e) {
        }
        // not a plain resource, look inside the pack
        if (resourceName == null) return null;
        String entry = (String) resourceIndex.get(name);

        if (entry == null)
            return null;

        int splitIdx = entry.indexOf(',');
        if (splitIdx < 0)
            return null;
        String entryOffset = entry.substring(0, splitIdx);
        int offset = Integer.parseInt(entryOffset);

        String sizeStr = entry.substring(splitIdx + 1);
        resourceSize = Integer.parseInt(sizeStr);
        try {
            iStream = canvas.getClass().getResourceAsStream(resourceName);
            if (iStream != null) {
                // The offset counts from the start of the pack file, so a fresh stream skips
                // forward to the entry.
                iStream.skip(offset);
            }
        } catch (Exception e) {
        }
        return iStream;
    }

    /**
     * Tries the JAR path as given, then with .png and then .jpg, and then the same in the pack,
     * where a name already ending in .png or .jpg is tried unchanged first. Each failure is
     * swallowed, and null means that no variant loaded.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception e) {
        }
        try {
            if (img == null) img = Image.createImage(new StringBuffer().append(name).append(".png").toString());
        } catch (Exception e) {
        }
        try {
            if (img == null) img = Image.createImage(new StringBuffer().append(name).append(".jpg").toString());
        } catch (Exception e) {
        }
        try {
            // fall back to images stored in the resource pack
            if (img == null && (name.endsWith(".png") || name.endsWith(".jpg"))) {
                byte[] data = readResource(name);
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                    System.gc();
                }

            }
            if (img == null) {
                byte[] data = readResource(new StringBuffer().append(name).append(".png").toString());
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                    System.gc();
                }
            }
            if (img == null) {
                byte[] data = readResource(new StringBuffer().append(name).append(".jpg").toString());
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                    System.gc();
                }
            }
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Maps the 0-255 value from InputStream.read to a signed byte with the same bits, e.g. 200
     * becomes -56.
     */
    private static byte toSignedByte(int val) {
        if (val < 128)
            return (byte) val;
        else
            return (byte) -(256 - val);
    }

    /**
     * Runs the garbage collector and then pauses 50 ms.
     */
    private static void settleMemory() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the next non-blank line starting at idx into buffer, dropping '\r', and returns the
     * index just past its '\n'. Example: "5\r\n6" read from 0 gives "5" and returns 3.
     */
    private static int readLine(StringBuffer buffer, String text, int idx) {
        buffer.setLength(0);
        while (true) {
            if (idx < text.length() && text.charAt(idx) != '\n') {
                if (text.charAt(idx) != '\r')
                    buffer.append(text.charAt(idx));
                idx++;
                continue;
            }
            // Blank lines are skipped rather than returned. At the end of the text the line read so
            // far, possibly empty, is returned.
            if (buffer.length() != 0 || idx >= text.length()) {
                idx++;
                return idx;
            }
            idx++;
        }
    }

    // the first three bytes are overwritten with a readUTF length header and a space
    public static String decodeUtfBytes(byte[] buffer) {
        if (buffer == null)
            return null;
        // The header length is buffer.length - 2, so readUTF decodes from index 2 to the end: a
        // space, then bytes 3 onward. Example: a 10-byte array gets header 8 and decodes indices
        // 2-9. The caller's array is changed.
        buffer[0] = (byte) ((buffer.length - 2 >> 8) & 0xFF);
        buffer[1] = (byte) ((buffer.length - 2 & 0xFF));
        buffer[2] = (byte) ' ';
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        String result = null;
        try {
            result = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean getUseBitmapFont() {
        return useBitmapFont;
    }

    /**
     * Bitmap text can only be on while a sheet and a map are loaded; loadFontData never turns it
     * on itself, so a caller enables it afterwards.
     */
    public static void setUseBitmapFont(boolean ny) {
        if (fontImage == null || charMap == null) {
            useBitmapFont = false;
            return;
        }
        useBitmapFont = ny;
    }


    private static int drawGlyph(Graphics g, char c, int x, int y) {
        // A character with no map entry draws nothing and advances by missingCharWidth.
        Integer idx = (Integer) charMap.get(new Character(c));

        if (idx != null) {
            int glyphData = idx.intValue();

            int glyphWidth = (int) ((glyphData >> 24) & 255);
            int glyphX = (int) ((glyphData >> 12) & 0xFFF);
            int glyphY = (int) ((glyphData) & 0xFFF);

            if (g != null) {

                if (drawShadow)
                    fillRect(g, (int) (x + glyphLeft), (int) (y + glyphTop), glyphWidth, glyphHeight);

                g.drawRegion(fontImage, glyphX, glyphY, glyphWidth, glyphHeight, 0, (int) (x + glyphLeft), (int) (y + glyphTop), 0);
            }

            // The advance includes the padding, e.g. width 6 with left 1 and right 1 advances 8.
            return (int) (glyphWidth + glyphLeft + glyphRight);
        }
        return missingCharWidth;
    }

    /**
     * Sums each glyph's advance and, with a null Graphics, only measures. Example: "ab" with
     * advances 8 and 7 returns 15.
     */
    private static int drawGlyphs(Graphics g, String txt, int x, int y) {
        int px = 0;
        int rx = x;

        for (int i = 0; i < txt.length(); i++) {
            x += drawGlyph(g, txt.charAt(i), x, y);
        }
        return x - rx;
    }

    public static int loadFontFile(String file) {
        return loadFontData(file, (Image) null);
    }


    /**
     * Returns 0 on success. When the image, the .dat file or its text can't be had, it clears
     * fontImage, turns the bitmap font off and returns -1. A header line that is not a byte number
     * throws NumberFormatException out of this method.
     */
    private static int loadFontData(String imageFile, Image theImage) {
        fontImage = theImage;
        if (fontImage == null) {
            fontImage = loadImage(imageFile);
            if (fontImage == null) {
                useBitmapFont = false;
                return -1;
            }
        }

        // The font metrics file shares the image name with the extension after the last '.'
        // replaced by ".dat". A name with no extension gets ".dat" appended.
        int dot = imageFile.lastIndexOf(46);
        byte[] bufbites = readResource(new StringBuffer().append(dot < 0 ? imageFile : imageFile.substring(0, dot)).append(".dat").toString());
        if (bufbites == null) {
            fontImage = null;
            useBitmapFont = false;
            return -1;
        }

        String fontData = decodeUtfBytes(bufbites);
        if (fontData == null) {
            fontImage = null;
            useBitmapFont = false;
            return -1;
        }
        if (charMap == null)
            charMap = new Hashtable();
        else
            charMap.clear();

        // The six header lines give, in order, the glyph height, left pad, right pad, top pad,
        // bottom pad and missing-character width.
        StringBuffer buffer = new StringBuffer();
        int scan = readLine(buffer, fontData, 0);
        // trim also drops the space that decodeUtfBytes puts at the start of the text.
        glyphHeight = Byte.parseByte(buffer.toString().trim());

        scan = readLine(buffer, fontData, scan);
        glyphLeft = Byte.parseByte(buffer.toString().trim());

        scan = readLine(buffer, fontData, scan);
        glyphRight = Byte.parseByte(buffer.toString().trim());

        scan = readLine(buffer, fontData, scan);
        glyphTop = Byte.parseByte(buffer.toString().trim());

        scan = readLine(buffer, fontData, scan);
        glyphBottom = Byte.parseByte(buffer.toString().trim());

        scan = readLine(buffer, fontData, scan);
        missingCharWidth = Byte.parseByte(buffer.toString().trim());

        int atX = 0;
        int atY = 0;
        // Each remaining line is "width:chars", and every character after the colon maps to one
        // glyph of that width, placed left to right along the sheet. Lines without a colon are
        // skipped.
        while (scan < fontData.length()) {
            scan = readLine(buffer, fontData, scan);
            String tmp = buffer.toString().trim();

            int sep = tmp.indexOf(':');
            if (sep < 0)
                continue;

            String pixStr = tmp.substring(0, sep);
            int totalWidth = Integer.parseInt(pixStr);

            // A glyph that would pass the right edge starts the next row. Example: on a sheet 100
            // wide, atX 90 with width 12 moves to atX 0, one glyphHeight lower.
            if (atX + totalWidth > fontImage.getWidth()) {
                atX = 0;
                atY += glyphHeight;
            }

            // packed as width << 24 | x << 12 | y
            int mapX = ((((int) totalWidth & 255) << 24) | (((atX) & 0xFFF) << 12) | ((atY) & 0xFFF));
            sep++;
            while (sep < tmp.length()) {
                charMap.put(new Character(tmp.charAt(sep)), new Integer(mapX));
                sep++;
            }
            atX += totalWidth;
            if (atX > fontImage.getWidth()) {
                atX = 0;
                atY += glyphHeight;
            }
        }

        buffer.setLength(0);

        settleMemory();
        return 0;
    }
}
