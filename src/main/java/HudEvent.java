import javax.microedition.lcdui.Graphics;

// A floating number or message over the map: 0 HP gained, 3 energy, 4 a message, 9 too little MP, 13 damage.
public final class HudEvent {
    private static final int[] COLORS = { 65280, 65280, 65280, 16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 61695, 16711680, 16711680, 16711680, 16711680 };

    public int type;
    public String text;
    public int x;
    public int y;
    public int life = 20;

    public HudEvent(int type, int value, int x, int y) {
        this(type, type == 9 ? "Kh\u00f4ng \u0111\u1ee7 MP" : (type == 13 ? "-" : value > 0 ? "+" : "") + value, x, y);
    }

    public HudEvent(int type, String text, int x, int y) {
        this.type = type;
        this.text = text;
        this.x = x;
        this.y = y;
    }

    // Draws the event rising above its place on the map; false once it has expired.
    public final boolean draw(Graphics g, int viewX, int viewY) {
        MathUtil.drawText(g, text, x - viewX, y - viewY - 40 - (20 - life), 17, COLORS[type % COLORS.length], 0);
        return --life > 0;
    }
}
