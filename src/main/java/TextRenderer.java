/*
 * Draws strings through Graphics.drawString or, when debugText is set, through FontRenderer;
 * drawOutlinedText adds a one-pixel outline.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
  public static boolean debugText = false;

  public static final void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
    if (debugText) { drawTextPlain(graphics, text, x, y, anchor, color); return; }
    
    graphics.setColor(color);

    // MIDP drawString rejects VCENTER, so anchors 3, 6 and 10 (VCENTER with HCENTER, LEFT or
    // RIGHT) become TOP anchors 17, 20 and 24 with y raised by half the font height.
    switch (anchor) {
      case 3:  y -= UiFonts.fontHeight / 2; anchor = 17; break;
      case 6:  y -= UiFonts.fontHeight / 2; anchor = 20; break;
      case 10: y -= UiFonts.fontHeight / 2; anchor = 24; break;
      default: break;
    }

    graphics.drawString(text, x, y, anchor);
  }

  public static final void drawTextPlain(Graphics graphics, String text, int x, int y, int anchor, int color) {
    FontRenderer.drawString(graphics, text, x, y, anchor, color, -1, (byte)0);
  }

  public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int mainColor, int outlineColor) {
    if (debugText) { FontRenderer.drawString(graphics, text, x, y, anchor, mainColor, outlineColor, (byte)(outlineColor == -1? 0 : 1)); return; }

    // A negative outlineColor skips the four copies offset one pixel left, right, up and down.
    if (outlineColor >= 0) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
    }

    graphics.setColor(mainColor);
    graphics.drawString(text, x, y, anchor);
  }
}
