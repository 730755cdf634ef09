/*
 * Runs the startup splash and the exit or more-games dialog on a 128 by 160 area. renderScreen
 * picks a routine from screenState: 0 fades through the game logo and three logos over 80 ticks, 1
 * draws a static logo layout, and 2 steps through frameTable one row per call. Both timed paths
 * finish by releasing the images and calling GameState.setState(2). The dialog side lazily loads
 * its own icon, draws one of three prompts, and maps soft-key masks to dismissing, entering rate
 * mode, changing state or opening midletUrl with platformRequest.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash loop and drawing routines

public final class SplashScreen
{
    /**
     * Target of platformRequest. It comes from the midlet-url application property, or a fixed
     * portal address when that property is missing or blank.
     */
    public static String midletUrl;
    /**
     * 0 is the intro, 1 the static logo and 2 the frame sequence; renderScreen reads it.
     */
    public static int screenState;
    public static boolean pendingToMenu;
    /**
     * Current row of frameTable; unloadImages resets it to 0 so the sequence can replay.
     */
    public static int frameIndex;
    private static Image background;
    private static Image[] logos;
    private static Image gameLogo;
    private static Image frontLogo;
    private static Image backLogo;
    private static int offsetY;
    private static int offsetY2;
    private static int gap;
    public static int[] xPositions;
    public static int[] yValues;
    public static int[] offsets;
    /**
     * Each row holds three slots as (kind, y offset) pairs in columns 0 to 5, followed by values
     * drawFrame does not read. Kind -1 leaves a slot empty, kind 5 picks frontLogo, logos[5] or
     * backLogo by its offset, and other kinds index logos.
     */
    public static int[][] frameTable;
    private static int tick;
    public static Image moreGameImage;
    /**
     * Set by handleSoftKey when mask 131072 is pressed at the plain exit prompt; it switches
     * drawExitDialog and handleSoftKey to their rate branch.
     */
    public static boolean rateMode;
    
    static {
        SplashScreen.pendingToMenu = false;
        SplashScreen.frameIndex = 0;
        SplashScreen.gap = 40;
        SplashScreen.xPositions = new int[] { 35, 88, 140 };
        SplashScreen.yValues = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        SplashScreen.offsets = new int[] { 18, 15, -2, 0 };
        SplashScreen.frameTable = new int[][] { { 2, SplashScreen.yValues[6], 0, SplashScreen.yValues[6], 1, SplashScreen.yValues[6], 500 }, { 2, SplashScreen.yValues[2], 0, SplashScreen.yValues[2], 1, SplashScreen.yValues[2], SplashScreen.gap }, { 2, SplashScreen.yValues[1], 0, SplashScreen.yValues[1], 1, SplashScreen.yValues[1], SplashScreen.gap }, { 2, SplashScreen.yValues[0], 0, SplashScreen.yValues[0], 1, SplashScreen.yValues[0], SplashScreen.gap, 2 }, { -1, SplashScreen.offsets[0], -1, SplashScreen.offsets[0], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[0], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[1], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[2], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[3], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[0], -1, SplashScreen.offsets[0], SplashScreen.gap }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[1], 5, SplashScreen.offsets[0], SplashScreen.gap, 1 }, { -1, SplashScreen.offsets[0], 5, SplashScreen.offsets[2], 5, SplashScreen.offsets[1], SplashScreen.gap }, { 5, SplashScreen.offsets[0], 5, SplashScreen.offsets[3], 5, SplashScreen.offsets[2], SplashScreen.gap }, { 5, SplashScreen.offsets[1], 5, SplashScreen.offsets[0], 5, SplashScreen.offsets[3], SplashScreen.gap }, { 5, SplashScreen.offsets[2], 5, SplashScreen.offsets[1], 5, SplashScreen.offsets[0], SplashScreen.gap }, { 5, SplashScreen.offsets[3], 5, SplashScreen.offsets[2], 5, SplashScreen.offsets[1], SplashScreen.gap }, { 5, SplashScreen.offsets[0], 5, SplashScreen.offsets[3], 5, SplashScreen.offsets[2], SplashScreen.gap }, { 5, SplashScreen.offsets[1], 5, SplashScreen.offsets[0], 5, SplashScreen.offsets[3], SplashScreen.gap }, { 5, SplashScreen.offsets[2], 2, SplashScreen.yValues[0], 5, SplashScreen.offsets[0], SplashScreen.gap }, { 5, SplashScreen.offsets[3], 2, SplashScreen.yValues[1], 5, SplashScreen.offsets[1], SplashScreen.gap }, { 5, SplashScreen.offsets[0], 2, SplashScreen.yValues[2], 5, SplashScreen.offsets[2], SplashScreen.gap }, { 5, SplashScreen.offsets[1], 2, SplashScreen.yValues[3], 5, SplashScreen.offsets[3], SplashScreen.gap }, { 5, SplashScreen.offsets[2], 2, SplashScreen.yValues[4], 5, SplashScreen.offsets[0], SplashScreen.gap }, { 5, SplashScreen.offsets[3], 2, SplashScreen.yValues[5], 5, SplashScreen.offsets[1], SplashScreen.gap }, { 3, SplashScreen.yValues[0], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[2], SplashScreen.gap }, { 3, SplashScreen.yValues[1], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[3], SplashScreen.gap }, { 3, SplashScreen.yValues[2], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[0], SplashScreen.gap }, { 3, SplashScreen.yValues[3], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[1], SplashScreen.gap }, { 3, SplashScreen.yValues[4], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[2], SplashScreen.gap }, { 3, SplashScreen.yValues[5], 2, SplashScreen.yValues[6], 5, SplashScreen.offsets[3], SplashScreen.gap }, { 4, SplashScreen.yValues[0], 2, SplashScreen.yValues[6], 3, SplashScreen.yValues[6], SplashScreen.gap }, { 4, SplashScreen.yValues[1], 2, SplashScreen.yValues[6], 3, SplashScreen.yValues[6], SplashScreen.gap }, { 4, SplashScreen.yValues[2], 2, SplashScreen.yValues[6], 3, SplashScreen.yValues[6], SplashScreen.gap }, { 4, SplashScreen.yValues[6], 2, SplashScreen.yValues[6], 3, SplashScreen.yValues[6], 1000 } };
        SplashScreen.tick = 0;
        SplashScreen.rateMode = false;
    }
    
    public SplashScreen() {
        SplashScreen.midletUrl = CMIDlet.me.getAppProperty("midlet-url");
        if (SplashScreen.midletUrl == null || SplashScreen.midletUrl.trim().length() == 0) {
            SplashScreen.midletUrl = "http://portal.example";
        }
        this.loadImages();
    }
    
    public static final void renderScreen(final Graphics graphics) {
        switch (SplashScreen.screenState) {
            case 0: {
                drawIntro(graphics);
                break;
            }
            case 1: {
                drawLogo(graphics);
                break;
            }
            case 2: {
                drawSequence(graphics);
                break;
            }
        }
    }
    
    /**
     * Only gameLogo and logos 1 to 3 are loaded here. loadImage returns null for files it cannot
     * read, while other failures are printed and leave later entries unloaded.
     */
    public final void loadImages() {
        try {
            SplashScreen.logos = new Image[6];
            SplashScreen.gameLogo = loadImage("/bin/sp/gamelogo.png");
            for (int i = 1; i < 4; ++i) {
                SplashScreen.logos[i] = loadImage("/bin/sp/logo_" + i + ".png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static void drawFrame(final Graphics graphics) {
        // Anchor 3 (HCENTER|VCENTER) centres the image at the middle of the 128 by 160 area.
        graphics.drawImage(SplashScreen.background, 64, 80, 3);
        for (int i = 0; i < 3; ++i) {
            try {
                // Kinds 0 and 1 at offset yValues[2] block this thread for 500 ms each. Only row 1
                // matches, in both of its slots, giving a one-second pause there.
                if ((SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] == 0 || SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] == 1) && SplashScreen.frameTable[SplashScreen.frameIndex][i * 2 + 1] == SplashScreen.yValues[2]) {
                    Thread.sleep(500L);
                }
            }
            catch (Exception ex) {}
            if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] != -1) {
                int x = SplashScreen.xPositions[i];
                // Kinds 3 and 4 pin the slot to the left and right column; other kinds use the
                // slot's own column from xPositions.
                if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] == 3) {
                    x = SplashScreen.xPositions[0];
                }
                else if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] == 4) {
                    x = SplashScreen.xPositions[2];
                }
                if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2] == 5) {
                    // Slots 1 and 2 draw the front and back images one pixel further left.
                    final int[] xAdjust = { 0, -1, -1 };
                    // Offset 18 draws frontLogo and -2 draws backLogo, both top-centred (anchor
                    // 17). Offset 15 draws logos[5] centred, and offset 0 draws nothing.
                    if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2 + 1] == SplashScreen.offsets[0]) {
                        graphics.drawImage(SplashScreen.frontLogo, x + xAdjust[i], 73 + SplashScreen.offsetY2, 17);
                    }
                    else if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2 + 1] == SplashScreen.offsets[1]) {
                        graphics.drawImage(SplashScreen.logos[SplashScreen.frameTable[SplashScreen.frameIndex][i * 2]], x, 100 + SplashScreen.offsetY, 3);
                    }
                    else if (SplashScreen.frameTable[SplashScreen.frameIndex][i * 2 + 1] == SplashScreen.offsets[2]) {
                        graphics.drawImage(SplashScreen.backLogo, x + xAdjust[i], 72 + SplashScreen.offsetY2, 17);
                    }
                }
                else {
                    // Other kinds draw logos[kind] centred 100 pixels down plus the row's offset.
                    // With offsetY at 0, an offset of 16 puts the centre at y 116.
                    graphics.drawImage(SplashScreen.logos[SplashScreen.frameTable[SplashScreen.frameIndex][i * 2]], x, SplashScreen.frameTable[SplashScreen.frameIndex][i * 2 + 1] + 100 + SplashScreen.offsetY, 3);
                }
            }
        }
        // After the last row, the images are dropped, the game state moves to 2 and the thread
        // sleeps for one second.
        if (++SplashScreen.frameIndex >= SplashScreen.frameTable.length) {
            unloadImages();
            GameState.setState((byte)2);
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex2) {}
        }
    }
    
    /**
     * Resetting frameIndex lets drawSequence start again from row 0.
     */
    public static final void unloadImages() {
        SplashScreen.gameLogo = null;
        SplashScreen.background = null;
        for (int i = 0; i < SplashScreen.logos.length; ++i) {
            SplashScreen.logos[i] = null;
        }
        SplashScreen.logos = null;
        SplashScreen.backLogo = null;
        SplashScreen.frontLogo = null;
        SplashScreen.frameIndex = 0;
    }
    
    public static final void drawIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // tick counts calls and is not reset in this class. Each 20-tick band shows one image, and
        // bands 40 to 79 fade toward white (0xFFFFFF) instead of black, so tick 45 draws logos[2]
        // on a white fade.
        ++SplashScreen.tick;
        if (SplashScreen.tick < 20) {
            GameState.fadeScreen(graphics, 0);
            graphics.drawImage(SplashScreen.gameLogo, 64, 80, 3);
        }
        if (SplashScreen.tick >= 20 && SplashScreen.tick < 40) {
            GameState.fadeScreen(graphics, 0);
            graphics.drawImage(SplashScreen.logos[1], 64, 80, 3);
        }
        if (SplashScreen.tick >= 40 && SplashScreen.tick < 60) {
            GameState.fadeScreen(graphics, 16777215);
            graphics.drawImage(SplashScreen.logos[2], 64, 80, 3);
        }
        if (SplashScreen.tick >= 60 && SplashScreen.tick < 80) {
            GameState.fadeScreen(graphics, 16777215);
            graphics.drawImage(SplashScreen.logos[3], 64, 80, 3);
        }
        if (SplashScreen.tick >= 80) {
            unloadImages();
            GameState.setState((byte)2);
        }
    }
    
    public static final void drawLogo(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // (128 - w) >> 1 centres the logo horizontally because >> binds looser than minus, so a
        // 100-pixel-wide logo starts at x 14. Vertically it sits centred in the top 80 pixels.
        graphics.drawImage(SplashScreen.gameLogo, 128 - SplashScreen.gameLogo.getWidth() >> 1, 80 - SplashScreen.gameLogo.getHeight() >> 1, 20);
        // The second image hangs 32 pixels below the logo's bottom edge: a 40-pixel logo spans y
        // 20 to 60, putting it at 92.
        graphics.drawImage(SplashScreen.logos[2], 64, SplashScreen.gameLogo.getHeight() + (80 - SplashScreen.gameLogo.getHeight() >> 1) + 32, 17);
    }
    
    public static final void drawSequence(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawFrame(graphics);
    }
    
    /**
     * Loaded once and kept until unloadMoreGameIcon runs. A missing file leaves it null, so the
     * next call tries again.
     */
    public static final void loadMoreGameIcon() {
        if (SplashScreen.moreGameImage == null) {
            SplashScreen.moreGameImage = loadImage("/bin/sp/moreGame.png");
        }
    }
    
    public static final void unloadMoreGameIcon() {
        SplashScreen.moreGameImage = null;
    }
    
    public static final void drawExitDialog(final Graphics graphics, final boolean moreGames) {
        if (!GameState.showDialog) {
            return;
        }
        GameState.fadeScreen(graphics, 0);
        final String[] lines = new String[3];
        graphics.setColor(16777215);
        // There are three layouts: more games, rate mode and a plain confirm prompt. Each places
        // its prompt around the screen centre, with soft-key labels in the bottom corners (anchor
        // 36 BOTTOM|LEFT at x 5, anchor 40 BOTTOM|RIGHT at x 123).
        if (moreGames) {
            graphics.drawImage(SplashScreen.moreGameImage, 64, 80, 3);
            lines[0] = "B\u1ea1n x\u00e1c \u0111\u1ecbnh truy c\u1eadp";
            lines[1] = "Tr\u00f2 ch\u01a1i k\u00eanh";
            lines[2] = "\u00a0V\u00e0 tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?";
            for (int i = 0; i < lines.length; ++i) {
                // Lines stack down from y 80 by the font height plus 1, each anchored at its
                // bottom centre (33), so a 12-pixel font puts them at 80, 93 and 106.
                graphics.drawString(lines[i], 64, 80 + i * (graphics.getFont().getHeight() + 1), 33);
            }
            graphics.drawString("X\u00e1c \u0111\u1ecbnh", 5, 155, 36);
            graphics.drawString("Quay tr\u1edf l\u1ea1i", 123, 155, 40);
        }
        else if (SplashScreen.rateMode) {
            graphics.drawImage(SplashScreen.moreGameImage, 64, 80, 3);
            lines[0] = "Tr\u00f2 ch\u01a1i th\u00fa v\u1ecb h\u01a1n";
            lines[1] = "Do trong c\u00e1c k\u00eanh tr\u00f2 ch\u01a1i";
            lines[2] = "portal.example";
            for (int j = 0; j < lines.length; ++j) {
                graphics.drawString(lines[j], 64, 80 + j * (graphics.getFont().getHeight() + 1), 33);
            }
            // Here the left label is outlined red (0xFF0000) and the right one green (0x00FF00).
            drawOutlinedText(graphics, "X\u00e1c nh\u1eadn", 5, 155, 36, 0, 16711680);
            drawOutlinedText(graphics, "Tho\u00e1t", 123, 155, 40, 0, 65280);
        }
        else {
            // The plain prompt fades again and outlines its right label red and its left label
            // green, the reverse of the rate layout.
            GameState.fadeScreen(graphics, 0);
            drawOutlinedText(graphics, "X\u00e1c nh\u1eadn xu\u1ea5t c\u1ea3nh", 64, 80, 33, 0, 16777215);
            drawOutlinedText(graphics, "H\u00e3y", 123, 155, 40, 0, 16711680);
            drawOutlinedText(graphics, "Kh\u00f4ng c\u00f3", 5, 155, 36, 0, 65280);
        }
    }
    
    public static final void handleSoftKey(final boolean moreGames) {
        if (moreGames) {
            // Mask 65536 hides the dialog and opens midletUrl, but only while the dialog is
            // showing; mask 131072 leaves for state 2.
            if (KeyInput.isPressedMask(65536) && GameState.showDialog) {
                GameState.showDialog = false;
                try {
                    CMIDlet.me.platformRequest(SplashScreen.midletUrl);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (KeyInput.isPressedMask(131072)) {
                GameState.setState((byte)2);
            }
        }
        else if (!SplashScreen.rateMode) {
            // Both masks are tested in the same call, so 131072 arms rate mode and 65536 still
            // changes the state.
            if (KeyInput.isPressedMask(131072)) {
                SplashScreen.rateMode = true;
            }
            if (KeyInput.isPressedMask(65536)) {
                GameState.setState((byte)2);
            }
        }
        else {
            // 131072 is tested first, so if both masks arrive together the dialog is already
            // hidden and the URL is not opened.
            if (KeyInput.isPressedMask(131072)) {
                GameState.showDialog = false;
            }
            if (KeyInput.isPressedMask(65536) && GameState.showDialog) {
                GameState.showDialog = false;
                try {
                    CMIDlet.me.platformRequest(SplashScreen.midletUrl);
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns null rather than throwing when the resource cannot be read.
     */
    private static Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {}
        return image;
    }
    
    public static final void drawOutlinedText(final Graphics graphics, final String text, final int x, int y, final int anchor, final int textColor, final int outlineColor) {
        final int previousColor = graphics.getColor();
        // Anchor 65 is BASELINE|HCENTER, which gets UiFonts.textYOffset added to y.
        if (anchor == 65) {
            y += UiFonts.textYOffset;
        }
        graphics.setColor(outlineColor);
        // Four copies shifted one pixel left, right, up and down form the outline. The centre
        // copy, drawn last in textColor, covers the middle, and the caller's colour is restored
        // afterwards.
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(previousColor);
    }
}
