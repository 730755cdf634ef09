import javax.microedition.lcdui.Graphics;

// Draws a string in the current font; style 1 adds an outline in outlineColor.
public final class FontRenderer {
    public static final void drawString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor, byte style) {
        if (style == 1) {
            SplashScreen.drawOutlinedText(g, text, x, y, anchor, color, outlineColor);
            return;
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
