/*
 * Cuts an image into equal tiles in row-major order and draws one of them per frame, picked
 * through a byte sequence that by default lists every tile index. loadTiles or the sized
 * constructor fills the tile coordinates; setSequence, setFrame and advanceFrame choose which
 * entry paint draws at posX and posY minus offsetX and offsetY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation {

    private short[] tileX;
    private short[] tileY;
    public Image sheet;
    private short tileCount;
    private byte[] tileIndices;
    private byte[] sequence;
    private short frameIndex;
    public short frameCount;
    public short tileWidth;
    public short tileHeight;
    public short posX;
    public short posY;
    public short offsetX;
    public short offsetY;

    public TileAnimation(Image image, int frameW, int frameH) {
        cutTiles(image, 0, 0, frameW, frameH, 0);
    }

    public TileAnimation() {
        reset();
    }

    public final int loadTiles(Image image, int frameW, int frameH) {
        return cutTiles(image, 0, 0, frameW, frameH, 0);
    }

    /**
     * Returns -1 on bad input without touching state, otherwise the number of tiles cut. Example:
     * a 40x20 image with 10x10 tiles and maxTiles 0 gives 4 tiles per row in 2 rows, so 8 tiles at
     * x 0, 10, 20, 30 with y 0, then the same x with y 10. The arrays are reused when already long
     * enough.
     */
    private int cutTiles(Image src, int startX, int startY, int tileW, int tileH, int maxTiles) {
        if (startX < 0
                || startY < 0
                || maxTiles < 0
                || tileW <= 0
                || tileH <= 0
                || src == null) {
            return -1;
        }
        reset();
        sheet = src;
        tileWidth = (short) tileW;
        tileHeight = (short) tileH;
        int tiles = maxTiles;

        // Zero means: count every whole tile that fits in the image
        if (tiles == 0) {
            for (int y = startY; y + tileH <= src.getHeight(); y += tileH) {
                // Only the first row starts at startX; later rows start at 0.
                for (int x = (y == startY) ? startX : 0;
                        x + tileW <= src.getWidth(); x += tileW) {
                    tiles++;
                }
            }
        }
        tileCount = (short) tiles;
        if (tileX == null || tileX.length < tileCount) {
            tileX = new short[tileCount];
            tileY = new short[tileCount];
            tileIndices = new byte[tileCount];
        }
        sequence = tileIndices;
        frameCount = tileCount;

        int index = 0;
        for (int y = startY; y + tileH <= src.getHeight() && index < tiles; y += tileH) {
            for (int x = (y == startY) ? startX : 0;
                    x + tileW <= src.getWidth() && index < tiles;
                    x += tileW) {
                tileX[index] = (short) x;
                tileY[index] = (short) y;
                tileIndices[index] = (byte) index++;
            }
        }
        return index;
    }

    private void reset() {
        sheet = null;
        sequence = null;
        tileCount = 0;
        frameIndex = 0;
        frameCount = 0;
        offsetX = 0;
        offsetY = 0;
        posX = 0;
        posY = 0;
    }

    public final void advanceFrame() {
        if (sequence == null) {
            return;
        }
        // Wraps to the first entry, so a 3-entry sequence shows entries 0, 1, 2, then 0 again.
        if (++frameIndex >= frameCount) {
            frameIndex = 0;
        }
    }

    public final void setSequence(byte[] data) {
        // Null restores the default sequence of all cut tiles; either way playback restarts at
        // entry 0.
        if (data == null) {
            sequence = tileIndices;
            frameCount = tileCount;
        } else {
            sequence = data;
            frameCount = (short) data.length;
        }
        frameIndex = 0;
    }

    public final void setFrame(int idx) {
        // Indices at or past frameCount are ignored and the current frame is kept.
        if (idx >= frameCount) {
            return;
        }
        frameIndex = (short) idx;
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public final void paint(Graphics g) {
        if (sheet == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        byte tile;
        // Sequence entries that do not name a cut tile draw nothing. Tiles past 127 are stored as
        // negative bytes and also draw nothing.
        if ((tile = sequence[frameIndex]) >= tileCount || tile < 0) {
            return;
        }
        int finalX = posX - offsetX;
        int finalY = posY - offsetY;
        g.drawRegion(sheet, tileX[tile], tileY[tile], tileWidth, tileHeight, 0, finalX, finalY, 0);
        // Puts back the clip read at the start, so the caller's clip is the same after painting.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
