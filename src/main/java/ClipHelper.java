/*
 * Provides clipped, wrapped text drawing and anchor-point math for rectangles. saveClip stores the
 * current clip in static fields and restoreClip reapplies it, so the two calls must pair without
 * nesting: a second save overwrites the first.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipHelper
{
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    
    public static final void saveClip(final Graphics graphics) {
        ClipHelper.clipX = graphics.getClipX();
        ClipHelper.clipY = graphics.getClipY();
        ClipHelper.clipW = graphics.getClipWidth();
        ClipHelper.clipH = graphics.getClipHeight();
    }
    
    public static final void restoreClip(final Graphics graphics) {
        graphics.setClip(ClipHelper.clipX, ClipHelper.clipY, ClipHelper.clipW, ClipHelper.clipH);
    }
    
    // Splits the text at '&' or where it exceeds the width and draws it line by line; returns the height used
    public static final int drawWrappedText(final Graphics graphics, final String s, final int scroll, final int x, final int y, final int width, final int height, final int anchor, final int color, final int edgeColor) {
        saveClip(graphics);
        String line = null;
        int lineWidth = 0;
        int lineX = x;
        int lineY = y;
        int bottom = 0;
        int start = 0;
        // Widths add up per character. On overflow, i steps back, so the overflowing character is
        // left out of this line and is measured again as the first character of the next.
        for (int i = 0; i < s.length(); ++i) {
            lineWidth += graphics.getFont().charWidth(s.charAt(i));
            // An '&' ends a line and is itself never drawn.
            if (s.charAt(i) == '&') {
                line = s.substring(start, i);
                start = i + 1;
                lineWidth = 0;
            }
            else if (lineWidth > width) {
                --i;
                line = s.substring(start, i + 1);
                lineWidth = 0;
                start = i + 1;
            }
            else if (i == s.length() - 1) {
                line = s.substring(start, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                graphics.setClip(x, y, width, height);
                // Anchor 17 (HCENTER|TOP) draws from the box centre and 20 (LEFT|TOP) draws from
                // x. Any other anchor draws nothing but still uses up a line.
                switch (anchor) {
                    case 17: {
                        lineX = x + (width >> 1);
                        TextRenderer.drawOutlinedText(graphics, line, lineX, lineY + scroll, anchor, color, edgeColor);
                        break;
                    }
                    case 20: {
                        TextRenderer.drawOutlinedText(graphics, line, lineX, lineY + scroll, anchor, color, edgeColor);
                        break;
                    }
                }
                // Lines step down by the font height plus 3, and scroll shifts only where they are
                // drawn, so two lines in a 12-pixel font return 30.
                bottom = (lineY += graphics.getFont().getHeight() + 3);
                line = null;
            }
        }
        restoreClip(graphics);
        return bottom - y;
    }
    
    /**
     * rect is {x, y, w, h}. Bit 0x20 (BOTTOM) moves to the bottom edge, 0x1 (HCENTER) moves to the
     * middle, and otherwise 0x8 (RIGHT) moves to the right edge: {10, 20, 40, 30} with 0x21 gives
     * {30, 50}.
     */
    public static final short[] computeAnchor(final short[] rect, final int anchor, final boolean unused) {
        final short[] point = new short[2];
        point[0] = rect[0];
        point[1] = rect[1];
        if ((anchor & 0x20) != 0x0) {
            point[1] += rect[3];
        }
        if ((anchor & 0x1) != 0x0) {
            point[0] += rect[2] >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            point[0] += rect[2];
        }
        return point;
    }
}
