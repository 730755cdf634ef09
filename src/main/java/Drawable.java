import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// An animation set: its sprite sheet and, per animation, its frames. Each frame is
// {sheet frame, duration in ticks, speed, body box l t r b, attack box l t r b, hit type, attack level},
// the boxes relative to the feet for an actor facing right; an attack box with l == r is none.
public final class Drawable {
    public static final int DURATION = 1;
    public static final int SPEED = 2;
    public static final int BODY_BOX = 3;
    public static final int ATTACK_BOX = 7;
    public static final int HIT_TYPE = 11;
    public static final int ATTACK_LEVEL = 12;
    /**
     * The file stores each frame as 13 shorts in the column order above.
     */
    private static final int COLUMNS = 13;

    private SpriteSheet sheet;
    private short[][][] anims;

    public static final Drawable load(DataInputStream in) throws Exception {
        Drawable d = new Drawable();
        d.sheet = SpriteSheet.load(in);
        // The animation count and each frame count are read as single bytes.
        d.anims = new short[in.readByte()][][];
        for (int a = 0; a < d.anims.length; ++a) {
            d.anims[a] = new short[in.readByte()][COLUMNS];
            for (int f = 0; f < d.anims[a].length; ++f) {
                for (int c = 0; c < COLUMNS; ++c) {
                    d.anims[a][f][c] = in.readShort();
                }
            }
        }
        return d;
    }

    public final int frameCount(int anim) {
        // An animation index out of range has 0 frames, so value, box and draw then do nothing.
        return anim >= 0 && anim < anims.length ? anims[anim].length : 0;
    }

    public final int value(int anim, int frame, int column) {
        if (frame >= frameCount(anim)) {
            return 0;
        }
        return anims[anim][frame][column];
    }

    public final int duration(int anim, int frame) {
        return value(anim, frame, DURATION);
    }

    public final int getAttackLevel(int anim, int frame) {
        return value(anim, frame, ATTACK_LEVEL);
    }

    // The box of a frame placed at the feet (x, y), mirrored for an actor facing left; null if none.
    public final short[] box(int anim, int frame, int column, int x, int y, boolean left) {
        if (frame >= frameCount(anim)) {
            return null;
        }
        short[] f = anims[anim][frame];
        if (f[column] == f[column + 2]) {
            return null;
        }
        if (left) {
            // Facing left swaps and negates l and r. A box with l 2 and r 10 at x 50 spans 52..60
            // facing right and 40..48 facing left.
            return new short[] { (short) (x - f[column + 2]), (short) (y + f[column + 1]), (short) (x - f[column]), (short) (y + f[column + 3]) };
        }
        return new short[] { (short) (x + f[column]), (short) (y + f[column + 1]), (short) (x + f[column + 2]), (short) (y + f[column + 3]) };
    }

    // Draws a frame with its feet at (x, y) on the screen.
    public final void draw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        if (frame >= frameCount(anim)) {
            return;
        }
        int image = anims[anim][frame][0];
        // Anchor 20 is Graphics.TOP | LEFT, so the frame is centred on x with its bottom edge at
        // y.
        sheet.drawFrame(g, image, x - sheet.getFrameWidth(image) / 2, y - sheet.getFrameHeight(image), 20, flip ? 1 : 0);
    }

    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        draw(g, anim, frame, x, y, flip);
    }

    public final void drawFrameRaw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        draw(g, anim, frame, x, y, flip);
    }
}
