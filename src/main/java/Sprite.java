/*
 * Wraps a TileAnimation with visibility, looping and a position offset. applyFrameData picks an
 * image from GameLogic.imageCache and a frame sequence. advance steps the frames and flags
 * non-looping sprites finished, and drawAt paints shifted by the level map offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public TileAnimation animation;
    public boolean visible = true;
    public boolean looping = true;
    public boolean finished;
    public int frameIndex;
    public int imageIndex = -1;
    public int posX, posY;

    public Sprite() {
        this.animation = new TileAnimation();
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * A looping sprite advances forever. A non-looping one counts frameIndex up to frameCount - 1,
     * then sets finished and stops stepping until reset.
     */
    public final void advance() {
        if (this.looping) {
            this.animation.advanceFrame();
        } else if (this.frameIndex < this.animation.frameCount - 1) {
            this.animation.advanceFrame();
            this.frameIndex++;
        } else {
            this.finished = true;
        }
    }

    public final void reset() {
        this.finished = false;
        this.frameIndex = 0;
        this.animation.setFrame(0);
    }

    public final void placeAnimation(int x, int y) {
        this.animation.setPosition(x, y);
    }

    public final void draw(Graphics g) {
        if (!this.visible) return;
        this.animation.paint(g);
    }

    /**
     * frameInfo holds the image index, the column count and the row count. The tile size is the
     * image size divided by those counts, e.g. 96 by 32 with 3 columns and 1 row gives 32 by 32.
     * Tiles are reloaded only when the image index changes, and the earlier position is restored
     * afterwards.
     */
    public final void applyFrameData(byte[] frameInfo, boolean looping, byte[] sequence) {
        this.looping = looping;
        if (frameInfo[0] != this.imageIndex) {
            this.imageIndex = frameInfo[0];

            short curX = this.animation.posX;
            short curY = this.animation.posY;

            if (GameLogic.imageCache[this.imageIndex] != null) {
                int tileW = GameLogic.imageCache[this.imageIndex].getWidth() / frameInfo[1];
                int tileH = GameLogic.imageCache[this.imageIndex].getHeight() / frameInfo[2];
                this.animation.loadTiles(GameLogic.imageCache[this.imageIndex], tileW, tileH);
                this.animation.setPosition(curX, curY);
            } else {
                System.out.println(new StringBuffer().append("Image null : ").append(this.imageIndex).toString());
            }
        }
        this.animation.setSequence(sequence);
    }

    public final void drawAt(Graphics g, int translateX, int translateY) {
        if (!this.visible || this.animation == null) return;
        short saveX = this.animation.posX;
        short saveY = this.animation.posY;
        // The shift lasts only for this paint; the saved position is put back after it.
        this.animation.setPosition(saveX + translateX + GameLogic.levelMap.offsetX + this.posX, saveY + translateY + GameLogic.levelMap.offsetY + this.posY);
        this.animation.paint(g);
        this.animation.setPosition(saveX, saveY);
    }
}
