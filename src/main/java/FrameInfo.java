/**
 * This holds frame grid and sequence metadata; image and data are untyped.
 */
public final class FrameInfo {
    public byte frameWidth, frameHeight;
    public byte columns, rows;
    public byte startFrame, frameCount;
    public Object image;
    public Object data;
}
