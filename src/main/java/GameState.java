/*
 * Runs the whole game on one canvas and one thread: run reads the keys, updates the current screen
 * while holding the canvas lock, then repaints and waits until painting is done before sleeping
 * out the frame. One state byte picks the screen for both updateState and paint (0 splash, 2 menu,
 * 4 play, 5 and 6 stage end, 7 pause, 20 and 21 exit dialogs), and setState does each screen's
 * setup. A level is only requested by loadLevel and built by performLoad at the end of a frame,
 * which fills the static actor tables, resets the actors, saves and enters play. In play,
 * updatePlay steps the actors in y order, ends the stage on DailyQuest's result and moves the
 * camera. Actor and the other classes read this shared static state (hero, map, sprites, camera,
 * arena).
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's screen and loop: one state byte, the keys, and the play world.
public final class GameState extends Canvas implements Runnable {

    /* ======================================
     * states, loop and keys
     * ====================================== */

    public static byte currentState = -1;
    /**
     * Milliseconds per frame: run sleeps whatever is left of it, and updatePlay uses 1000 /
     * frameDelay as a divisor, so it must stay between 1 and 1000 (at 50 there are 20 frames a
     * second).
     */
    public static long frameDelay = 50L;
    /**
     * The loop's condition; quit clears it and the thread ends after the current frame.
     */
    public static boolean running;
    /**
     * While set, the back key in the main menu does not open menu mode 7.
     */
    public static boolean confirmPending;
    public static String confirmMessage;
    /**
     * Set when the help pages are opened from the pause screen.
     */
    public static boolean resumePending;
    /**
     * Set on entering an exit dialog; once SplashScreen.handleSoftKey leaves it false, the game
     * quits.
     */
    public static boolean showDialog;
    public static String[] pageLines;
    public static boolean checkEmulator = false;
    public static String cursorText = "";
    public static int cursorColor = 16777215;
    /**
     * Handed back to MathUtil.loadImage together with its name on each drawBackground.
     */
    private static Image background;
    /**
     * Index into PAUSE_ITEMS, set to 0 on entering pause; going up from 0 wraps to (0 + 3 - 1) % 3
     * = 2.
     */
    private static int pauseItem;
    /**
     * Frames since the last setState; run increments it before updateState, so the first update in
     * a new state sees 1.
     */
    private static int stateFrames;
    private static final String[] PAUSE_ITEMS = { "Ti\u1ebfp t\u1ee5c", "Tr\u1ee3 gi\u00fap", "Menu ch\u00ednh" };

    /**
     * Handed whole to MenuScreen.loadPages when help is chosen on the pause screen.
     */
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

    /**
     * running must be true before the thread starts, or run would return at once; the splash state
     * is set first so the first frame has a screen.
     */
    public GameState() {
        setFullScreenMode(true);
        running = true;
        setState((byte) 0);
        new Thread(this).start();
    }

    /**
     * serviceRepaints blocks until paint has finished, so every update is drawn exactly once
     * before the next one starts.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            KeyInput.update();
            ++stateFrames;
            // paint runs on the display's thread: it never sees a frame half updated
            synchronized (this) {
                updateState();
            }
            repaint();
            serviceRepaints();
            // A frame that took 20 ms sleeps 30; one that took 60 gives -10 and sleeps 1, so the
            // thread always yields.
            long left = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Turns a raw key code into KeyInput's code (1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 7 the soft keys).
    private int keyFlag(int keyCode) {
        // Soft keys arrive as -6 and -7 and are negated to 6 and 7.
        if (keyCode == -6 || keyCode == -7) {
            return KeyInput.softKeyToFlag(-keyCode);
        }
        // Digits (48 to 57), '*' and '#' go to KeyInput as their character codes, before
        // getGameAction could turn, say, keypad 2 into UP.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return KeyInput.softKeyToFlag(keyCode);
        }
        int action;
        // MIDP throws IllegalArgumentException for an invalid key code; such a key sets no flag.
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

    /**
     * idleKeys holds every key now down; each press or release pushes the whole set, so KeyInput
     * sees held keys, not single events.
     */
    protected final void keyPressed(int keyCode) {
        KeyInput.idleKeys |= keyFlag(keyCode);
        KeyInput.push(KeyInput.idleKeys);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.idleKeys &= ~keyFlag(keyCode);
        KeyInput.push(KeyInput.idleKeys);
    }

    /**
     * Called on the display's thread, hence the lock shared with paint and the update; only a
     * hidden play screen drops into pause.
     */
    protected final synchronized void hideNotify() {
        if (currentState == 4) {
            setState((byte) 7);
        }
    }

    /**
     * Stopping the loop first keeps it from running another frame on a destroyed MIDlet.
     */
    public static final void quit() {
        running = false;
        if (CMIDlet.me != null) {
            CMIDlet.me.destroyApp(true);
        }
    }

    /**
     * A missing platform property counts as an emulator; the match is a case-insensitive
     * substring.
     */
    public static final boolean isEmulator() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.toLowerCase().indexOf("emulator") >= 0;
    }

    /**
     * Each case does its screen's setup; only then are the state and stateFrames set, except where
     * a case returns early.
     */
    public static final void setState(byte state) {
        byte previous = currentState;
        switch (state) {
            case 0:
                new SplashScreen();
                break;
            case 2:
                MenuScreen.mode = 0;
                // Coming back from an exit dialog (20 or 21) keeps the menu as it was; from any
                // other state, including the start value -1, it is built again.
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
            // Mode 0 makes sure the pause screen does not open on help pages left from before.
            case 7:
                pauseItem = 0;
                MenuScreen.mode = 0;
                break;
        }
        currentState = state;
        stateFrames = 0;
    }

    /**
     * The load runs after the screen's update, so a level asked for anywhere this frame is built
     * between frames. pendingLevel is cleared first, so a load that throws is printed and not
     * tried again every frame.
     */
    private void updateState() {
        switch (currentState) {
            case 2:
                updateMenu();
                break;
            case 4:
                updatePlay();
                break;
            case 7:
                updatePause();
                break;
            case 5:
            case 6:
                updateStageEnd();
                break;
            case 20:
            case 21:
                // true for the dialog of state 20, false for 21.
                SplashScreen.handleSoftKey(currentState == 20);
                if (!showDialog) {
                    quit();
                }
                break;
        }
        if (pendingLevel != null) {
            int[] load = pendingLevel;
            pendingLevel = null;
            try {
                performLoad(load);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The pause screen: resume, the help pages (they come back here), the main menu.
    private void updatePause() {
        // While help pages are open, MenuScreen gets the keys; paintPause draws them in the same
        // mode.
        if (MenuScreen.mode == 5) {
            MenuScreen.update();
            return;
        }
        if (KeyInput.isPressedMask(1 | 4)) {
            pauseItem = (pauseItem + PAUSE_ITEMS.length - 1) % PAUSE_ITEMS.length;
        } else if (KeyInput.isPressedMask(2 | 8)) {
            pauseItem = (pauseItem + 1) % PAUSE_ITEMS.length;
        } else if (KeyInput.isPressedMask(327680)) {
            switch (pauseItem) {
                case 0:
                    setState((byte) 4);
                    break;
                case 1:
                    resumePending = true;
                    MenuScreen.mode = 5;
                    MenuScreen.loadPages(helpTexts[0]);
                    break;
                case 2:
                    setState((byte) 2);
                    break;
            }
        }
    }

    /**
     * The play frame stays beneath a half-dark layer, and the items are centred at x 64, 20 pixels
     * apart from y 60, the chosen one in another colour.
     */
    private void paintPause(Graphics g) {
        if (MenuScreen.mode == 5) {
            MenuScreen.render(g);
            return;
        }
        paintPlay(g);
        fadeScreen(g, 0);
        for (int i = 0; i < PAUSE_ITEMS.length; ++i) {
            MathUtil.drawText(g, PAUSE_ITEMS[i], 64, 60 + i * 20, 17, i == pauseItem ? 16776960 : 16777215, 0);
        }
    }

    private void updateMenu() {
        // The prompt: 327680 accepts and opens the exit dialog, 131072 dismisses; the prompt holds
        // all keys until one of them.
        if (MenuScreen.mode == 8) {
            if (KeyInput.isPressedMask(327680)) {
                setState((byte) 20);
                MenuScreen.mode = 0;
            } else if (KeyInput.isPressedMask(131072)) {
                MenuScreen.mode = 0;
            }
            return;
        }
        // Only in plain menu mode, with no confirmation or message up, does 131072 save the
        // selection and switch to mode 7.
        if (MenuScreen.mode == 0 && !confirmPending && !MenuScreen.messageShown && KeyInput.isPressedMask(131072)) {
            MenuScreen.savedSelection = MenuScreen.selected;
            MenuScreen.mode = 7;
            return;
        }
        MenuScreen.update();
    }

    /**
     * Synchronized with the update block in run; every layout here assumes a 128 by 160 screen.
     */
    protected final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setFont(UiFonts.smallFont);
        switch (currentState) {
            case 0:
                SplashScreen.renderScreen(g);
                break;
            case 2:
                // The main menu is drawn first for the prompt, and MenuScreen.render goes on top.
                if (MenuScreen.mode == 8) {
                    MenuScreen.drawMainMenu(g);
                }
                MenuScreen.render(g);
                break;
            case 4:
                paintPlay(g);
                break;
            case 7:
                paintPause(g);
                break;
            case 5:
            case 6:
                paintStageEnd(g);
                break;
            // The exit dialogs are drawn over the menu.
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
        // The black fill leaves a cleared screen when the image cannot be loaded.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        background = MathUtil.loadImage("Mainmenu", background);
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        }
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit on the bottom row in
     * the two corners.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
        if (left != null) {
            MathUtil.drawText(g, left, 2, 159, 36, color, outline);
        }
        if (right != null) {
            MathUtil.drawText(g, right, 126, 159, 40, color, outline);
        }
    }

    /**
     * Alpha 0x80 makes the layer about half opaque; rgb must carry no alpha bits of its own, e.g.
     * 0 gives 0x80000000, half-dark black.
     */
    public static final void fadeScreen(Graphics g, int rgb) {
        MathUtil.fillTranslucentRect(g, 0, 0, 128, 160, 0x80000000 | rgb);
    }

    // flip bits: 1 mirrors left-right, 2 upside down
    public static final void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int flip) {
        // MIDP Sprite transforms: flip 1 gives TRANS_MIRROR (2), flip 2 gives TRANS_MIRROR_ROT180
        // (1, upside down), and flip 3 gives TRANS_ROT180 (3, both).
        final int[] transforms = { 0, 2, 1, 3 };
        g.drawRegion(img, sx, sy, w, h, transforms[flip & 3], x, y, anchor);
    }

    /* ======================================
     * play: the level, its actors and the camera
     * ====================================== */

    public static PlayerUnit player;
    /**
     * performLoad keeps the hero in slot 0.
     */
    public static Actor[] players = new Actor[1];
    public static TileMap tileMap;
    public static Drawable[] sprites;
    public static int spriteCount;
    public static boolean preloadFrames;
    /**
     * Indexed by record id (rec[1]); soldier records leave their slot null, so findFreeSlot can
     * hand it out.
     */
    public static Actor[] actors = new Actor[0];
    /**
     * Rebuilt by sortActors; only its first actorCount entries are valid.
     */
    public static short[] actorOrder = new short[0];
    public static int actorCount;
    public static short[] enemyIds = new short[0];
    public static int enemyCount;
    public static short[] propIds = new short[0];
    public static int propCount;
    /**
     * Ids of the records in objective groups 1, 2 and 3; each count is how many entries are
     * filled.
     */
    public static short[] groupAIndices = new short[0];
    public static int groupACount;
    public static short[] groupBIndices = new short[0];
    public static int groupBCount;
    public static short[] groupCIndices = new short[0];
    public static int groupCCount;
    /**
     * For each record type, the category that performLoad switches on.
     */
    public static byte[] typeCategories = new byte[0];
    /**
     * The camera's rectangle on the map, inclusive: x, y, x + 127, y + 159.
     */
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
    public static int secondTick;
    public static long regenInterval = 20L;
    public static int statusInterval = 10;
    public static byte selectedRole;
    public static boolean trainingMode;
    public static boolean action;
    public static boolean eventBattle;
    public static boolean bossBattle;
    public static Actor focus;
    public static short[] arena;
    public static boolean gameDone;
    /**
     * {level, x, y, dir, newHero as 1 or 0}; null when no load is waiting.
     */
    private static int[] pendingLevel;

    // the camera's offset while a battle zone holds it
    public static final class View {
        public int scrollX;
        public int scrollY;
    }

    /**
     * Out-of-range ids, negative ones included, give null rather than an exception.
     */
    public static final Actor findActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    /**
     * -1 when every slot is taken.
     */
    public static final int findFreeSlot() {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    // The objective's comparisons: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=.
    public static final boolean compare(int value, int op, int ref) {
        switch (op) {
            case 0:
                return value == ref;
            case 1:
                return value != ref;
            case 2:
                return value < ref;
            case 3:
                return value <= ref;
            case 4:
                return value > ref;
            default:
                return value >= ref;
        }
    }

    /**
     * With no hero, performLoad builds a new one from the level's hero record.
     */
    public static final void startGame(int level) {
        player = null;
        loadLevel(level, -1, -1, 0, true);
    }

    // Continue: the hero that SaveSlots rebuilt plays the saved level.
    public static final void loadLevel(int level) {
        // Slots are counted from 1, so slot n's hero is at n - 1.
        player = SaveSlots.roleSlots[SaveSlots.currentSlot - 1];
        loadLevel(level, -1, -1, 0, false);
    }

    // Loads at the end of the frame; x, y (pixels, or -1 for the level's start) and dir place the hero.
    public static final void loadLevel(int level, int x, int y, int dir, boolean newHero) {
        // Only one load can wait; a second call in the same frame replaces the first.
        pendingLevel = new int[] { level, x, y, dir, newHero ? 1 : 0 };
    }

    private static void performLoad(int[] load) throws Exception {
        // A missing level file means the last level is done: gameDone is set, and state 5 shows
        // the win text.
        InputStream level = "".getClass().getResourceAsStream("/bin/level" + load[0] + ".bin");
        gameDone = level == null;
        if (gameDone) {
            setState((byte) 5);
            return;
        }
        DataInputStream in = new DataInputStream(level);
        // The header is read in this fixed order: map index, storyVars[31], scroll flags, sprite
        // count, then the type category table.
        int mapIndex = in.readByte();
        storyVars[31] = in.readShort();
        scrollFlags = in.readByte();
        spriteCount = in.readByte();
        typeCategories = new byte[in.readByte()];
        in.readFully(typeCategories);
        // The sprite sets are read once per run, so TileMap.sprites is sized by the first level's
        // sprite count only.
        if (sprites == null) {
            DataInputStream set = new DataInputStream("".getClass().getResourceAsStream("/bin/sprites.bin"));
            sprites = new Drawable[set.readByte()];
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = Drawable.load(set);
            }
            set.close();
            TileMap.sprites = new SpriteSheet[spriteCount];
        }
        if (tileMap == null) {
            tileMap = new TileMap();
        }
        tileMap.loadMap(mapIndex, "map.bin");
        TileMap.updateDrawFlag(scrollFlags);

        short[][] records = new short[in.readShort()][];
        // Four slots beyond the records; each record id must be below records.length + 4.
        actors = new Actor[records.length + 4];
        enemyIds = new short[records.length];
        propIds = new short[records.length];
        groupAIndices = new short[records.length];
        groupBIndices = new short[records.length];
        groupCIndices = new short[records.length];
        enemyCount = propCount = groupACount = groupBCount = groupCCount = 0;
        // Soldier templates are kept per level, so the previous level's are dropped.
        Soldier.registry.clear();
        for (int i = 0; i < records.length; ++i) {
            short[] rec = records[i] = MathUtil.readArray(in);
            Actor a;
            switch (typeCategories[rec[0]]) {
                case 0:
                    // A new hero takes the record; a kept hero only moves to the record's start,
                    // unless an explicit position follows. Both take its start flags.
                    if (load[4] == 1 || player == null) {
                        player = new PlayerUnit();
                        player.setValues(rec);
                    } else if (load[1] < 0) {
                        player.moveTo(rec[8], rec[9]);
                    }
                    player.flagBits = rec[5];
                    players[0] = player;
                    a = player;
                    break;
                case 2:
                    // A soldier record is kept only as a template by id and is not placed in
                    // actors, so continue also skips the group lists.
                    Soldier template = new Soldier();
                    template.setValues(rec);
                    Soldier.registry.put(String.valueOf(rec[1]), template);
                    continue;
                case 3:
                    a = new Enemy();
                    propIds[propCount++] = rec[1];
                    break;
                case 4:
                    a = new TriggerEntity(true);
                    break;
                case 5:
                    a = new SpellEntity();
                    break;
                case 6:
                    a = new DailyQuest();
                    break;
                case 12:
                    a = new TriggerEntity();
                    break;
                default:
                    a = new Enemy();
                    enemyIds[enemyCount++] = rec[1];
            }
            // A kept hero keeps its own record and stats from before.
            if (a != player) {
                a.setValues(rec);
                a.flagBits = rec[5];
            }
            actors[rec[1]] = a;
            switch (rec[2]) {
                case 1:
                    groupAIndices[groupACount++] = rec[1];
                    break;
                case 2:
                    groupBIndices[groupBCount++] = rec[1];
                    break;
                case 3:
                    groupCIndices[groupCCount++] = rec[1];
                    break;
            }
        }
        in.close();
        // An explicit position overrides the start, after every record has been read.
        if (load[1] >= 0) {
            player.moveTo((short) load[1], (short) load[2]);
            player.setDirection((short) load[3]);
        }
        for (int i = 0; i < actors.length; ++i) {
            // A kept hero is not reset, so it keeps its state; hpShown starts at the current HP so
            // onHealthChanged shows no number for it.
            if (actors[i] != null && (actors[i] != player || load[4] == 1)) {
                actors[i].reset();
            }
            if (actors[i] != null && actors[i].stats != null) {
                actors[i].hpShown = actors[i].stats[2];
            }
            // A SpellEntity holds actor ids in vars[24..35]; since the record loop has finished,
            // every id already resolves, and ids with no actor are skipped.
            if (actors[i] instanceof SpellEntity) {
                for (int t = 24; t < 36; ++t) {
                    if (findActor(actors[i].vars[t]) != null) {
                        ((SpellEntity) actors[i]).addTarget(findActor(actors[i].vars[t]));
                    }
                }
            }
        }
        // A carried or saved hero recalculates its stats for this level.
        if (load[4] == 0) {
            player.recalcStats((byte) 1);
        }
        player.attachPet();
        levelIndex = load[0];
        frameCount = 0;
        hudEvents.removeAllElements();
        activeSpell = null;
        arena = null;
        eventBattle = bossBattle = false;
        DailyQuest.status = 0;
        focus = player;
        // The camera is placed before the map window is forced to it, so the first frame draws the
        // right tiles.
        updateCamera();
        tileMap.updateWindow(viewBounds[0], viewBounds[1], true);
        if (load[4] == 1) {
            player.addPet(player.mount);
        }
        // Every loaded level is written to the current slot's records.
        SaveSlots.saveRecord("RMS_Level_XK", SaveSlots.currentSlot);
        SaveSlots.saveRecord("RMS_Role_XK", SaveSlots.currentSlot);
        SaveSlots.saveRecord("RMS_Public_XK", 1);
        // Sorted now so the first paint has an actor order before any update.
        sortActors();
        setState((byte) 4);
    }

    private static void updatePlay() {
        // The key in mask 65536 pauses before anything moves, so the paused frame is the last one
        // played.
        if (KeyInput.isPressedMask(65536)) {
            setState((byte) 7);
            return;
        }
        ++frameCount;
        // 1 on every (1000 / frameDelay)-th frame, e.g. every 20th at 50 ms.
        secondTick = frameCount % (1000 / frameDelay) == 0 ? 1 : 0;
        sortActors();
        playerBounds = player.hitBox();
        for (int i = 0; i < actorCount; ++i) {
            Actor a = actors[actorOrder[i]];
            // A SpellEntity that is not yet running starts when the hero's body box touches it.
            if (a instanceof SpellEntity && !a.hasFlag(8) && MathUtil.intersects(playerBounds, a.getBounds())) {
                ((SpellEntity) a).start();
            }
            // Only actors with flag 8 animate and update; the rest are still drawn if they carry
            // flag 16.
            if (a.hasFlag(8)) {
                a.advanceAnimation();
                // When the running spell reports done, it finishes, and the battle zone and battle
                // flags are cleared, which frees the hero.
                if (a.update() && a == activeSpell) {
                    activeSpell.finish();
                    activeSpell = null;
                    arena = null;
                    eventBattle = bossBattle = false;
                }
            }
        }
        // 1 clears the stage (state 6); -1 loses it, and endStage(2) leaves it to this line to
        // show state 5. The status is zeroed every frame so each result is acted on once.
        if (DailyQuest.status == 1) {
            endStage(1);
        } else if (DailyQuest.status == -1) {
            endStage(2);
            setState((byte) 5);
        }
        DailyQuest.status = 0;
        updateCamera();
        petWatch();
    }

    // actorOrder: the ids of the actors still in the level, sorted by y (the order they are drawn in)
    private static void sortActors() {
        // An insertion sort that keeps id order for equal y, so actors lower on the map are drawn
        // later and on top; ids 0 (y 50), 1 (y 30), 2 (y 50) give 1, 0, 2.
        actorCount = 0;
        actorOrder = new short[actors.length];
        for (int i = 0; i < actors.length; ++i) {
            Actor a = actors[i];
            if (a == null || a.hasFlag(8192)) {
                continue;
            }
            int at = actorCount++;
            while (at > 0 && actors[actorOrder[at - 1]].attr[9] > a.attr[9]) {
                actorOrder[at] = actorOrder[at - 1];
                --at;
            }
            actorOrder[at] = (short) i;
        }
    }

    // The pet in its rest state attacks an enemy that comes near it.
    private static void petWatch() {
        // Only a pet in state 1 reacts, to an enemy less than 20 pixels away across and 10 up or
        // down. setState changes vals[3], the same array, so the loop stops after the first hit.
        Soldier pet = player.mount;
        for (int i = 0; pet != null && pet.vals[3] == 1 && i < enemyCount; ++i) {
            Actor e = actors[enemyIds[i]];
            if (e != null && e.isAlive() && e.canBeTargeted() && Math.abs(e.attr[8] - pet.attr[8]) < 20 && Math.abs(e.attr[9] - pet.attr[9]) < 10) {
                pet.setState((short) 4);
            }
        }
    }

    // The camera keeps the followed actor in view, within the map.
    private static void updateCamera() {
        // The followed actor sits 64 pixels from the left and 90 from the top, clamped to the map:
        // a map 400 wide with x 380 gives min(316, 272) = 272. A map narrower than the screen
        // gives 0.
        int x = Math.max(0, Math.min(focus.attr[8] - 64, tileMap.pixelWidth - 128));
        int y = Math.max(0, Math.min(focus.attr[9] - 90, tileMap.pixelHeight - 160));
        viewBounds = new short[] { (short) x, (short) y, (short) (x + 127), (short) (y + 159) };
    }

    private static void paintPlay(Graphics g) {
        int x = viewBounds[0];
        int y = viewBounds[1];
        // false here: performLoad has already forced the window, so painting only moves it.
        tileMap.updateWindow(x, y, false);
        tileMap.render(g, x, y);
        for (int i = 0; i < actorCount; ++i) {
            Actor a = actors[actorOrder[i]];
            // Flag 16 decides drawing, apart from flag 8, which decides updating.
            if (a.hasFlag(16)) {
                a.render(g, a.attr[8] - x, a.attr[9] - y);
            }
        }
        // Walked backwards so removing a finished event does not skip the next one.
        for (int i = hudEvents.size() - 1; i >= 0; --i) {
            if (!((HudEvent) hudEvents.elementAt(i)).draw(g, x, y)) {
                hudEvents.removeElementAt(i);
            }
        }
        // The hero's HP, MP and level are drawn on top of everything else.
        short[] v = player.statValues;
        MathUtil.drawText(g, "HP " + v[2] + "/" + v[3], 2, 2, 20, 16711680, 0);
        MathUtil.drawText(g, "MP " + v[4] + "/" + v[5], 2, 14, 20, 61695, 0);
        MathUtil.drawText(g, "Lv " + v[0], 126, 2, 24, 16777215, 0);
    }

    // 1 cleared: a short screen, then the next level; 2 lost: the caller shows the game-over screen.
    public static final void endStage(int result) {
        // Only a cleared stage changes the state here.
        hudEvents.removeAllElements();
        if (result == 1) {
            setState((byte) 6);
        }
    }

    private static void updateStageEnd() {
        // A cleared stage waits 40 frames (2 seconds at 50 ms), then asks for the next level,
        // which is built at the end of the same frame. Game over waits 10 frames before a key
        // returns to the menu.
        if (currentState == 6 && stateFrames > 40) {
            loadLevel(levelIndex + 1, -1, -1, 0, false);
        } else if (currentState == 5 && stateFrames > 10 && KeyInput.isPressed()) {
            setState((byte) 2);
        }
    }

    private static void paintStageEnd(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // The state 6 message, the gameDone message for running past the last level, or otherwise
        // the loss message.
        MathUtil.drawText(g, currentState == 6 ? "Qua m\u00e0n!" : gameDone ? "B\u1ea1n \u0111\u00e3 th\u1eafng!" : "Tr\u00f2 ch\u01a1i k\u1ebft th\u00fac", 64, 70, 17, 16776960, 16711680);
        if (currentState == 5) {
            MathUtil.drawText(g, "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3", 64, 100, 17, 16777215, -1);
        }
    }

    public static final void scrollTo(int x, int y) {
        // Not clamped to the map, and in play updateCamera overwrites it on the next frame.
        viewBounds = new short[] { (short) x, (short) y, (short) (x + 127), (short) (y + 159) };
    }

    public static final void focusOn(Actor actor, int n) {
        // The camera follows this actor from the next updateCamera.
        focus = actor;
    }

    // A battle zone holds the hero in its area, widened by n pixels, until it ends.
    public static final void triggerArea(short[] box, int n) {
        // Box {10, 20, 110, 90} with n = 8 gives {2, 12, 118, 98}; Actor.canStand keeps the hero
        // inside until arena is cleared.
        arena = new short[] { (short) (box[0] - n), (short) (box[1] - n), (short) (box[2] + n), (short) (box[3] + n) };
    }

    // A battle begins: 14 an event battle, 15 a boss battle (their enemies give full experience).
    public static final void startSequence(int n) {
        eventBattle = true;
        bossBattle = n == 15;
        // The banner shows at the hero's position, with the boss text when n is 15.
        hudEvents.addElement(new HudEvent(4, bossBattle ? "\u0110\u00e1nh tr\u00f9m!" : "Chi\u1ebfn \u0111\u1ea5u!", player.attr[8], player.attr[9]));
    }

    public static final void vibrate(int strength, int ms) {
        // Only the duration is passed to the display.
        Display.getDisplay(CMIDlet.me).vibrate(ms);
    }
}
