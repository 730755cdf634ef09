import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's screen and loop: one state byte, the keys, and the play world.
public final class GameState extends Canvas implements Runnable {

    /* ======================================
     * states, loop and keys
     * ====================================== */

    public static byte currentState = -1;
    public static long frameDelay = 50L;
    public static boolean running;
    public static SplashScreen splash;
    public static boolean confirmPending;
    public static String confirmMessage;
    public static boolean resumePending;
    public static boolean showDialog;
    public static String[] pageLines;
    public static boolean checkEmulator = false;
    public static String cursorText = "";
    public static int cursorColor = 16777215;
    private static Image background;

    public static final String[] helpTexts = { "Ph\u00edm:&"
            + "M\u0169i t\u00ean ho\u1eb7c 2, 4, 6, 8: \u0111i l\u00ean, sang tr\u00e1i, sang ph\u1ea3i, \u0111i xu\u1ed1ng.&"
            + "5 ho\u1eb7c OK: \u0111\u00e1nh; gi\u1eef \u0111\u1ec3 \u0111\u00e1nh li\u00ean ho\u00e0n.&"
            + "Ph\u00edm m\u1ec1m tr\u00e1i: t\u1ea1m d\u1eebng.&"
            + "M\u1ed7i \u0111\u00f2n \u0111\u00e1nh t\u1ed1n MP; MP t\u1ef1 h\u1ed3i theo th\u1eddi gian.&"
            + "H\u1ea1 qu\u00e1i \u0111\u1ec3 l\u1ea5y kinh nghi\u1ec7m v\u00e0 l\u00ean c\u1ea5p. R\u1ed3ng con \u0111i theo v\u00e0 \u0111\u00e1nh gi\u00fap b\u1ea1n.&"
            + "\u0110\u1ee9ng tr\u01b0\u1edbc c\u1eeda v\u00e0 nh\u1ea5n 5 \u0111\u1ec3 sang m\u00e0n sau." };
    public static final String[] aboutTexts = { "Ba R\u1ed3ng&"
            + "Xem con r\u1ed3ng k\u1ef3 di\u1ec7u.&"
            + "M\u1ed9t tr\u00f2 ch\u01a1i h\u00e0nh \u0111\u1ed9ng cho \u0111i\u1ec7n tho\u1ea1i: ng\u01b0\u1eddi h\u00f9ng c\u00f9ng r\u1ed3ng con v\u01b0\u1ee3t qua t\u1eebng m\u00e0n, \u0111\u00e1nh b\u1ea1i qu\u00e1i v\u1eadt v\u00e0 t\u00ecm c\u1eeda ra.&"
            + "Tr\u00f2 ch\u01a1i t\u1ef1 l\u01b0u khi b\u1ea1n \u0111\u1ebfn m\u1ed9t m\u00e0n m\u1edbi; ch\u1ecdn \"Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i\" \u0111\u1ec3 ch\u01a1i ti\u1ebfp.&"
            + "Ch\u00fac b\u1ea1n ch\u01a1i vui!" };

    public GameState() {
        setFullScreenMode(true);
        running = true;
        setState((byte) 0);
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            KeyInput.update();
            updateState();
            repaint();
            serviceRepaints();
            long left = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Turns a raw key code into KeyInput's code (1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 7 the soft keys).
    private int keyFlag(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return KeyInput.softKeyToFlag(-keyCode);
        }
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return KeyInput.softKeyToFlag(keyCode);
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KeyInput.softKeyToFlag(1);
            case DOWN:
                return KeyInput.softKeyToFlag(2);
            case LEFT:
                return KeyInput.softKeyToFlag(3);
            case RIGHT:
                return KeyInput.softKeyToFlag(4);
            case FIRE:
                return KeyInput.softKeyToFlag(5);
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.idleKeys |= keyFlag(keyCode);
        KeyInput.push(KeyInput.idleKeys);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.idleKeys &= ~keyFlag(keyCode);
        KeyInput.push(KeyInput.idleKeys);
    }

    protected final void hideNotify() {
        if (currentState == 4) {
            setState((byte) 7);
        }
    }

    public static final void quit() {
        running = false;
        if (CMIDlet.me != null) {
            CMIDlet.me.destroyApp(true);
        }
    }

    public static final boolean isEmulator() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.toLowerCase().indexOf("emulator") >= 0;
    }

    public static final void setState(byte state) {
        byte previous = currentState;
        switch (state) {
            case 0:
                splash = new SplashScreen();
                break;
            case 2:
                MenuScreen.mode = 0;
                if (previous < 20) {
                    MenuScreen.init();
                }
                SaveSlots.refreshSlotLabels();
                break;
            case 20:
                // from the menu, the network prompt comes first
                if (MenuScreen.mode == 0) {
                    MenuScreen.mode = 8;
                    return;
                }
                showDialog = true;
                SplashScreen.loadMoreGameIcon();
                break;
            case 21:
                showDialog = true;
                SplashScreen.rateMode = false;
                SplashScreen.loadMoreGameIcon();
                break;
        }
        currentState = state;
    }

    public static final void setScene(byte state) {
        setState(state);
    }

    public static final void setScreen(byte state) {
        setState(state);
    }

    private void updateState() {
        switch (currentState) {
            case 2:
                updateMenu();
                break;
            case 20:
            case 21:
                SplashScreen.handleSoftKey(currentState == 20);
                if (!showDialog) {
                    quit();
                }
                break;
        }
    }

    private void updateMenu() {
        if (MenuScreen.mode == 8) {
            if (KeyInput.isPressedMask(327680)) {
                setState((byte) 20);
                MenuScreen.mode = 0;
            } else if (KeyInput.isPressedMask(131072)) {
                MenuScreen.mode = 0;
            }
            return;
        }
        if (MenuScreen.mode == 0 && !confirmPending && !MenuScreen.messageShown && KeyInput.isPressedMask(131072)) {
            MenuScreen.savedSelection = MenuScreen.selected;
            MenuScreen.mode = 7;
            return;
        }
        MenuScreen.update();
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setFont(UiFonts.smallFont);
        switch (currentState) {
            case 0:
                SplashScreen.renderScreen(g);
                break;
            case 2:
                if (MenuScreen.mode == 8) {
                    MenuScreen.drawMainMenu(g);
                }
                MenuScreen.render(g);
                break;
            case 20:
            case 21:
                MenuScreen.render(g);
                SplashScreen.drawExitDialog(g, currentState == 20);
                break;
        }
    }

    /* ======================================
     * drawing helpers
     * ====================================== */

    public static final void drawBackground(Graphics g, int n) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        background = MathUtil.loadImage("Mainmenu", background);
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        }
    }

    public static final void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
        if (left != null) {
            MathUtil.drawText(g, left, 2, 159, 36, color, outline);
        }
        if (right != null) {
            MathUtil.drawText(g, right, 126, 159, 40, color, outline);
        }
    }

    public static final void fadeScreen(Graphics g, int rgb) {
        MathUtil.fillTranslucentRect(g, 0, 0, 128, 160, 0x80000000 | rgb);
    }

    // flip bits: 1 mirrors left-right, 2 upside down
    public static final void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int flip) {
        final int[] transforms = { 0, 2, 1, 3 };
        g.drawRegion(img, sx, sy, w, h, transforms[flip & 3], x, y, anchor);
    }

    /* ======================================
     * play: the level, its actors and the camera
     * ====================================== */

    public static PlayerUnit player;
    public static Actor[] players = new Actor[1];
    public static TileMap tileMap;
    public static Drawable[] sprites;
    public static int spriteCount;
    public static boolean preloadFrames;
    public static Actor[] actors = new Actor[0];
    public static short[] actorOrder = new short[0];
    public static int actorCount;
    public static short[] enemyIds = new short[0];
    public static int enemyCount;
    public static short[] propIds = new short[0];
    public static int propCount;
    public static short[] groupAIndices = new short[0];
    public static int groupACount;
    public static short[] groupBIndices = new short[0];
    public static int groupBCount;
    public static short[] groupCIndices = new short[0];
    public static int groupCCount;
    public static byte[] typeCategories = new byte[0];
    public static short[] viewBounds = new short[4];
    public static short[] playerBounds = new short[4];
    public static View[] views = { new View() };
    public static SpellEntity activeSpell;
    public static byte scrollFlags;
    public static Vector hudEvents = new Vector();
    public static short[] storyVars = new short[32];
    public static short[] levelData = new short[100];
    public static boolean publicFlag;
    public static int progress;
    public static int levelIndex;
    public static int frameCount;
    public static int frameDamage;
    public static long regenInterval = 20L;
    public static int statusInterval = 10;
    public static byte selectedRole;
    public static boolean trainingMode;
    public static boolean action;
    public static boolean eventBattle;
    public static boolean bossBattle;

    // the camera's offset while a battle zone holds it
    public static final class View {
        public int scrollX;
        public int scrollY;
    }

    public static final Actor findActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    public static final int findFreeSlot() {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean compare(int value, int op, int ref) {
        return false;
    }

    public static final void startGame(int level) {
    }

    public static final void loadLevel(int level) {
    }

    public static final void loadLevel(int level, int x, int y, int dir, boolean keep) {
    }

    public static final void endStage(int result) {
    }

    public static final void scrollTo(int x, int y) {
    }

    public static final void focusOn(Actor actor, int n) {
    }

    public static final void triggerArea(short[] box, int n) {
    }

    public static final void startSequence(int n) {
    }

    public static final void vibrate(int strength, int ms) {
    }
}
