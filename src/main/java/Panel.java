import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text. Added texts are split at '\n' and wrapped at spaces to the box width, and paint
 * draws the lines that fit from the scroll position.
 */
public final class Panel {

    private final Vector texts = new Vector();
    private final Vector lines = new Vector();
    /**
     * Box corners, not sizes. Width is right - left.
     */
    private int left, top, right, bottom;
    private int anchor;
    private int scrollLine;

    /**
     * Empties the panel and scrolls it back to the top.
     */
    public final void reset() {
        texts.removeAllElements();
        lines.removeAllElements();
        scrollLine = 0;
    }

    public final void addLine(String text) {
        texts.addElement(text);
        // Until setBounds gives a width, lines break only at '\n'.
        wrap(text);
    }

    /**
     * Takes the box's corners. The anchor is the one each line is drawn with through
     * GraphicsHelper.drawString.
     */
    public final void setBounds(int left, int top, int right, int bottom, int anchor) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.anchor = anchor;
        // The width may have changed, so every text is wrapped again and the scroll position is
        // clamped to the new line count.
        lines.removeAllElements();
        for (int i = 0; i < texts.size(); i++) {
            wrap((String) texts.elementAt(i));
        }
        scroll(0);
    }

    /**
     * clip keeps the text inside the box, and scrolled starts at the scroll position rather than
     * at the first line. The text takes the Graphics' current colour.
     */
    public final void paint(Graphics g, boolean clip, boolean scrolled) {
        // The caller's clip is saved here and put back at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clip) {
            g.clipRect(left, top, right - left, bottom - top);
        }
        int fontH = lineHeight();
        int first = scrolled ? scrollLine : 0;
        // A scroll position past the last line gives a negative count, and nothing is drawn.
        int shown = Math.min(pageLines(), lines.size() - first);
        // Anchor bit 1 centres lines on the box's middle; otherwise they start at left.
        int x = (anchor & 1) != 0 ? (left + right) / 2 : left;
        int y = top;
        // Example: a box 100 high with three 20-pixel lines puts the first line's middle at top +
        // 20 + 10.
        if ((anchor & 2) != 0) {
            // Vertically centred lines are drawn from their middle, the block centred in the box.
            y = top + (bottom - top - shown * fontH) / 2 + fontH / 2;
        }
        for (int i = 0; i < shown; i++) {
            GraphicsHelper.drawString(g, (String) lines.elementAt(first + i), x, y + i * fontH, anchor);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves by the given number of lines, kept within the text.
     */
    public final void scroll(int delta) {
        scrollLine += delta;
        if (scrollLine > lines.size() - pageLines()) {
            scrollLine = lines.size() - pageLines();
        }
        if (scrollLine < 0) {
            scrollLine = 0;
        }
    }

    public final void pageLeft() {
        scroll(-pageLines());
    }

    public final void pageRight() {
        scroll(pageLines());
    }

    private int lineHeight() {
        return GraphicsHelper.getFontHeight(Font.getDefaultFont());
    }

    // At least one line, so that a box lower than the font still shows and pages.
    private int pageLines() {
        return Math.max(1, (bottom - top) / lineHeight());
    }

    private void wrap(String text) {
        Font font = Font.getDefaultFont();
        int width = right - left;
        int start = 0;
        // Using <= means a trailing '\n' adds a final empty line, and empty text adds one empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                // A space beyond this line's end falls back to the '\n' position.
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // Words are never split. A word wider than the box gets a line of its own.
                if (line.length() > 0 && width > 0 && GraphicsHelper.stringWidth(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Skips the space. At the line end, this moves past end and ends the loop.
                pos = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
    }
}
