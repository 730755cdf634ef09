/*
 * Stateless helpers built on one shared Random and a fixed-point sine table. Angles run 0..255 per
 * full turn and trigonometry is scaled by 1024, so scaleX and scaleY turn a length and an angle
 * into integer offsets, and angleOf finds the angle back by search. Text is wrapped by measured
 * Font width and drawn through TextRenderer or ClipHelper. Short arrays are stored as a
 * length-prefixed record that readArray reads back in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Random numbers, integer geometry, boxes, text and record helpers.
public final class MathUtil {
    private static final Random random = new Random();

    // sin of 0..64 (a quarter turn of 256) times 1024
    private static final short[] SIN = new short[65];

    static {
        for (int i = 0; i <= 64; ++i) {
            // Rounded to the nearest integer, so SIN[32] is 724 and SIN[64] is 1024; sin() folds
            // the other three quarters onto this one.
            SIN[i] = (short) Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    /* ======================================
     * random
     * ====================================== */

    // 0 .. n-1
    public static final int randomInt(int n) {
        // The mask keeps the remainder non-negative, since nextInt can be negative; n of zero or
        // less gives 0 instead of throwing.
        return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
    }

    // lo .. hi
    public static final int randomInt(int lo, int hi) {
        // If hi is below lo the count is not positive and lo is returned; otherwise either end can
        // come up.
        return lo + randomInt(hi - lo + 1);
    }

    public static final boolean chance(int p, int of) {
        // Never true for p of zero, and always true once p reaches of.
        return randomInt(of) < p;
    }

    public static final boolean percentChance(int p) {
        return chance(p, 100);
    }

    /* ======================================
     * geometry
     * ====================================== */

    public static final int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The float root can be one off for large n, so the two loops settle on the exact floor:
        // 15 gives 3 and 16 gives 4.
        int r = (int) Math.sqrt(n);
        while (r * r > n) {
            --r;
        }
        while ((r + 1) * (r + 1) <= n) {
            ++r;
        }
        return r;
    }

    // boxes are {left, top, right, bottom}, inclusive
    public static final boolean intersects(short[] a, short[] b) {
        return a != null && b != null && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static final boolean containsPoint(int x, int y, short[] box) {
        return box != null && x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    private static int sin(int angle) {
        // The mask wraps any angle, negative ones too, so -1 becomes 255 and reads -SIN[1];
        // likewise 100 reads SIN[28] and 150 reads -SIN[22].
        angle &= 255;
        if (angle <= 64) {
            return SIN[angle];
        }
        if (angle <= 128) {
            return SIN[128 - angle];
        }
        if (angle <= 192) {
            return -SIN[angle - 128];
        }
        return -SIN[256 - angle];
    }

    // 0..255 for a full turn: 0 = +x, 64 = +y (down)
    public static final int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // the turn whose unit vector points the same way: in front (dot > 0) and not to either side (cross 0)
        int best = 0;
        // All 256 turns are tried, with sin(a + 64) as the cosine. Longs keep the products from
        // overflowing, and the strict comparison keeps the lowest angle on a tie. For example,
        // (10, 0) gives 0 and (0, 10) gives 64.
        long bestCross = Long.MAX_VALUE;
        for (int a = 0; a < 256; ++a) {
            long cross = Math.abs((long) dy * sin(a + 64) - (long) dx * sin(a));
            if ((long) dx * sin(a + 64) + (long) dy * sin(a) > 0 && cross < bestCross) {
                bestCross = cross;
                best = a;
            }
        }
        return best;
    }

    public static final int scaleX(int length, int angle) {
        // Truncates toward zero: scaleX(100, 32) is 100 * 724 / 1024 = 70.
        return length * sin(angle + 64) / 1024;
    }

    public static final int scaleY(int length, int angle) {
        return length * sin(angle) / 1024;
    }

    // part 2 hours, 1 minutes, 0 seconds of a time in seconds
    public static final int timePart(byte part, long time) {
        // Hours do not wrap: 3725 seconds give 1 hour, 2 minutes (62 % 60) and 5 seconds; any part
        // other than 2 or 1 returns seconds.
        switch (part) {
            case 2:
                return (int) (time / 3600);
            case 1:
                return (int) (time / 60 % 60);
            default:
                return (int) (time % 60);
        }
    }

    /* ======================================
     * images and text
     * ====================================== */

    public static final Image loadImage(String name, Image old) {
        // Passing a cached image back returns it untouched, so a file is loaded only once; an
        // image that cannot be read gives null.
        if (old != null) {
            return old;
        }
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    // Breaks at '&' and where a line would pass the width.
    public static final String[] wrapText(String s, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '&') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // On overflow the line is cut at its last space past index 0, and the word after that
            // space carries over; with no such space the word itself is split. If "ab c" fits but
            // "ab cd" does not, "ab" is pushed and the next line starts as "cd".
            if (font.stringWidth(line.toString() + c) > width) {
                int space = line.toString().lastIndexOf(' ');
                String rest = "";
                if (space > 0) {
                    rest = line.toString().substring(space + 1);
                    line.setLength(space);
                }
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(rest);
                // A space that forced the break, with nothing carried over, is dropped rather than
                // starting the new line.
                if (c == ' ' && rest.length() == 0) {
                    continue;
                }
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        if (outline >= 0) {
            TextRenderer.drawOutlinedText(g, s, x, y, anchor, color, outline);
        } else {
            TextRenderer.drawText(g, s, x, y, anchor, color);
        }
    }

    // A panel rect {flag, x, y, w, h} with the wrapped text and the soft-key labels that are not null.
    public static final void drawDialog(Graphics g, String text, String left, String right, int color, int outline, short[] rect) {
        // rect[0] is not read here; the text sits 4 pixels in and 6 pixels down, in a box 8 pixels
        // smaller each way.
        fillTranslucentRect(g, rect[1], rect[2], rect[3], rect[4], 0xc0000000);
        g.setColor(outline);
        g.drawRect(rect[1], rect[2], rect[3] - 1, rect[4] - 1);
        g.setFont(UiFonts.smallFont);
        ClipHelper.drawWrappedText(g, text, 0, rect[1] + 4, rect[2] + 6, rect[3] - 8, rect[4] - 8, 17, color, -1);
        GameState.drawSoftKeys(g, left, right, color, -1);
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // MIDP Graphics has no alpha fill, so one row of the ARGB colour becomes an alpha image
        // that is drawn once per line at top-left anchor 20; a width or height of zero or less
        // draws nothing.
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; ++j) {
            g.drawImage(line, x, y + j, 20);
        }
    }

    /* ======================================
     * records
     * ====================================== */

    public static final void writeArray(short[] a, DataOutputStream out) throws IOException {
        if (a == null) {
            // -1 stands for null, and readArray takes any negative count as null; otherwise an int
            // count comes before the big-endian shorts.
            out.writeInt(-1);
            return;
        }
        out.writeInt(a.length);
        for (int i = 0; i < a.length; ++i) {
            out.writeShort(a[i]);
        }
    }

    public static final short[] readArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; ++i) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static final void writeEntry(short[] entry, DataOutputStream out) throws IOException {
        writeArray(entry, out);
    }

    public static final short[] readEntry(DataInputStream in) throws IOException {
        return readArray(in);
    }
}
