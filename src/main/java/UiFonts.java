/*
 * Creates the shared MIDP system fonts in bold at small, medium and large sizes, plus layout
 * measurements of the small font used to place text.
 */
import javax.microedition.lcdui.Font;

public final class UiFonts {
   public static final Font smallFont = Font.getFont(0, 1, 8);
   public static final Font mediumFont;
   public static final Font largeFont;
   public static final int fontHeight;
   public static final int wideTextWidth;
   private static final int baseline;
   public static final int textYOffset;

   static {
      mediumFont = Font.getFont(0, 1, 0);
      largeFont = Font.getFont(64, 1, 16);
      // One pixel less than the font's full height.
      fontHeight = smallFont.getHeight() - 1;
      wideTextWidth = smallFont.stringWidth("Wide");
      baseline = smallFont.getBaselinePosition();
      // Distance from the text's vertical centre to its baseline; for example, a height of 12 and
      // a baseline of 10 give 10 - (11 >> 1) = 5.
      textYOffset = baseline - (fontHeight >> 1);
   }
}
