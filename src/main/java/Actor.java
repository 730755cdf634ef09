import javax.microedition.lcdui.Graphics;

// Base of every actor in a level: its records, flags, state, animation, movement and hit boxes.
// The subclasses name the same record in their own words; all the names hold one array.
public abstract class Actor {
    /**
     * These screen effect flags are static, so one setting holds for every actor at once.
     */
    public static boolean blackout;
    public static boolean flashRed;
    public static boolean flashWhite;
    public static boolean screenFlash;

    // the main record: [0] type, [1] id, [2] objective group (1 A, 2 B, 3 C), [3] state, [4] layer,
    // [5] flags at the start, [6] animation set, [7] animation, [8] x, [9] y (feet), [15] direction,
    // [16] facing (0 left, 1 right), [17..] start data
    public short[] attr;
    /**
     * These names and attr all point at one array once setValues runs, so a write through any of
     * them is seen through all.
     */
    public short[] fields;
    public short[] vals;
    public short[] params;
    public short[] data;
    public short[] primaryData;

    // the stats: [0] level, [1] speed, [2] HP, [3] max HP, [4] MP, [5] max MP, [6] attack, [7] defence
    public short[] stats;
    /**
     * These names and stats all point at one array once setStats runs.
     */
    public short[] statValues;
    public short[] vars;
    public short[] goals;
    public short[] secondaryData;

    // animation counters: [0] frame, [1] the sum of the durations of the frames played
    public final short[] frameInfo = new short[2];
    /**
     * These names all point at frameInfo, so resetting one resets them all.
     */
    public final short[] animCounters = frameInfo;
    public final short[] anim = frameInfo;
    public final short[] animFrames = frameInfo;

    /**
     * Bit 8 means updated each tick, bit 16 means drawn and counted alive, and bit 8192 means gone
     * from the level.
     */
    public int flagBits;
    /**
     * This is the HP last shown as a floating number; onHealthChanged compares the current HP
     * against it.
     */
    public short hpShown;
    public short moveDir;
    public short facing;
    public short prevState;
    /**
     * stateTicks rises once per preUpdate, and changeState sets it back to 0.
     */
    public int stateTicks;
    public int stateTimer;
    public int ticks;
    public int frameTime;
    /**
     * This is true only on the tick the animation restarted or moved to a new frame.
     */
    public boolean advanced;

    /**
     * move sets prevX and aimX to the position before the step, even when nothing moves.
     */
    public short prevX;
    public short prevY;
    public short aimX;
    public short aimY;
    public short targetX;
    public short targetY;
    public short homeX;
    public short homeY;
    public short targetDir;
    public short pendingDir;
    public int blockedSteps;
    public int stuckCount;
    public int pendingCount;

    public boolean halted;
    public boolean visible;
    public boolean forceUpdate;
    public boolean resetPending;
    public boolean stunned;
    public boolean knockedBack;

    public final void setValues(short[] values) {
        attr = fields = vals = params = data = primaryData = values;
    }

    public final void setStats(short[] values) {
        stats = statValues = vars = goals = secondaryData = values;
    }

    /* ======================================
     * hooks
     * ====================================== */

    public abstract void reset();

    public abstract void applyStateAnimation();

    public abstract boolean update();

    public abstract byte[][] getFrames();

    public abstract boolean canBeTargeted();

    public abstract boolean canUse();

    public void levelUp() {
    }

    /* ======================================
     * flags
     * ====================================== */

    public final boolean hasFlag(int mask) {
        return (flagBits & mask) != 0;
    }

    public final void setFlag(int mask) {
        flagBits |= mask;
    }

    public final void addFlag(int mask) {
        setFlag(mask);
    }

    public final void clearFlag(int mask) {
        flagBits &= ~mask;
    }

    public final void removeFlag(int mask) {
        clearFlag(mask);
    }

    // done with its work: gone from the level
    public final void resolve() {
        // Clearing 8 and 16 as well stops both the update and the drawing, and sortActors drops
        // the actor.
        setFlag(8192);
        clearFlag(8 | 16);
    }

    public final void activate() {
        setFlag(8 | 16);
    }

    public final void deactivate() {
        // Only bit 8 is cleared, so the actor is still drawn but no longer updated.
        clearFlag(8);
    }

    public final boolean isAlive() {
        // An actor that is not gone but has bit 16 cleared also counts as not alive.
        return !hasFlag(8192) && hasFlag(16);
    }

    public boolean isHittable() {
        return canBeTargeted();
    }


    public final boolean isDeactivated() {
        return !hasFlag(8);
    }

    public final boolean canAct() {
        return !stunned && !knockedBack;
    }

    // Steps the state timer; true when the actor is gone and should do nothing more.
    public final boolean preUpdate() {
        ++stateTicks;
        return hasFlag(8192);
    }

    /* ======================================
     * state and animation
     * ====================================== */

    public void setState(short state) {
        changeState(state);
    }

    public final void setAction(short state) {
        setState(state);
    }

    public void changeState(short state) {
        refreshPending();
        // prevState is saved before the overwrite, so the hook below can still see the state that
        // was left.
        prevState = attr[3];
        attr[3] = state;
        stateTicks = 0;
        stateTimer = 0;
        // The frame is reset before the hook runs, so an animation the hook chooses is not undone
        // afterwards.
        restartAnimation();
        syncAnimation();
        applyStateAnimation();
    }

    public final void refreshPending() {
        resetPending = false;
    }

    public final void setAnimation(short animation) {
        attr[7] = animation;
        restartAnimation();
    }

    public final void restartAnimation() {
        frameInfo[0] = 0;
        frameInfo[1] = 0;
        frameTime = 0;
        advanced = true;
    }

    public final void refreshFrame() {
        restartAnimation();
    }

    // Takes on the pending direction and flip.
    public final void syncAnimation() {
        attr[15] = moveDir;
        attr[16] = facing;
    }

    public final void refreshDirection() {
        syncAnimation();
    }

    public final void setDirection(short dir) {
        // Both copies are written, so a later syncAnimation cannot bring back an old direction.
        attr[15] = dir;
        moveDir = dir;
    }

    // One tick of the animation: the frame moves on when its time is up, and after the last comes the first.
    public final void advanceAnimation() {
        advanced = false;
        Drawable d = getDrawable();
        // With no animation set or an empty animation, the frame and its timer stay as they are.
        if (d == null || d.frameCount(attr[7]) == 0) {
            return;
        }
        // A duration of 0 or 1 changes the frame every tick. For example, with 3 frames the last
        // one (2) wraps to (2+1)%3 = 0.
        if (++frameTime >= d.duration(attr[7], frameInfo[0])) {
            frameInfo[0] = (short) ((frameInfo[0] + 1) % d.frameCount(attr[7]));
            frameTime = 0;
            advanced = true;
        }
    }

    public final boolean frameAdvanced() {
        return advanced;
    }

    public final void onFrameAdvanced() {
        ticks++;
    }

    public final boolean animationDone() {
        Drawable d = getDrawable();
        // This is true in the last tick of the last frame. It is also true with no animation set,
        // or with an empty animation, since both checks then compare against -1.
        return d == null || frameInfo[0] >= d.frameCount(attr[7]) - 1 && frameTime >= d.duration(attr[7], frameInfo[0]) - 1;
    }

    public final boolean isAnimDone() {
        return animationDone();
    }

    public final int animLength() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.frameCount(attr[7]);
    }

    public final int animFrame() {
        return frameInfo[0];
    }

    public final Drawable getDrawable() {
        // An animation set index outside sprites gives null, and the callers then draw nothing and
        // read 0.
        if (attr == null || GameState.sprites == null || attr[6] < 0 || attr[6] >= GameState.sprites.length) {
            return null;
        }
        return GameState.sprites[attr[6]];
    }

    private int frameValue(int column) {
        Drawable d = getDrawable();
        return d == null ? 0 : d.value(attr[7], frameInfo[0], column);
    }

    // the speed of the animation (its first frame) and of the current frame
    public final int moveSpeed() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.value(attr[7], 0, Drawable.SPEED);
    }

    public final int getSpeed() {
        return moveSpeed();
    }

    public final int frameSpeed() {
        return frameValue(Drawable.SPEED);
    }

    public final int frameDuration() {
        return frameValue(Drawable.DURATION);
    }

    public final int hitType() {
        return frameValue(Drawable.HIT_TYPE);
    }


    // a launching hurt state (14) throws the actor up; gravity brings it down
    public final int launchVelocity() {
        // Negative means upward: a frame speed of 3 gives -6.
        return attr[3] == 14 ? -2 * frameSpeed() : 0;
    }

    public final int launchGravity() {
        return 2;
    }

    /* ======================================
     * boxes: {left, top, right, bottom} on the map
     * ====================================== */

    private short[] box(int column) {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Facing 0 (left) mirrors the box about x.
        return d.box(attr[7], frameInfo[0], column, attr[8], attr[9], attr[16] == 0);
    }

    public final short[] attackBox() {
        return box(Drawable.ATTACK_BOX);
    }

    public final short[] hitBox() {
        return box(Drawable.BODY_BOX);
    }

    public final short[] getBounds() {
        return hitBox();
    }

    public final boolean hasAttackFrame() {
        return attackBox() != null;
    }

    // Both stand on the same layer (the ground, or 100 in the air), and are not both on the hero's side.
    public final boolean canInteract(Actor other) {
        return other != null && other != this && other.attr[4] == attr[4] && !(isAlly() && other.isAlly());
    }

    public final boolean isAlly() {
        // Allies are the hero and every Soldier.
        return this == GameState.player || this instanceof Soldier;
    }

    /* ======================================
     * directions: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right;
     * facing 0 left, 1 right
     * ====================================== */

    public final byte facingFor(int dir) {
        if (dir == 0 || dir == 4 || dir == 6) {
            return 0;
        }
        if (dir == 1 || dir == 5 || dir == 7) {
            return 1;
        }
        // Up and down (2 and 3) keep the current facing.
        return (byte) attr[16];
    }

    // the direction a facing leads to (facingFor the other way round)
    public static final short headingFor(int flip) {
        return (short) (flip == 0 ? 0 : 1);
    }

    public static final short mirrorFacing(int flip) {
        return (short) (1 - flip);
    }

    // the direction that leads from x2 away to x (where a hit pushes the actor at x)
    public final short headingToward(int x, int x2) {
        // Equal x gives 1 (right).
        return (short) (x < x2 ? 0 : 1);
    }


    /* ======================================
     * movement
     * ====================================== */

    public final void moveTo(short x, short y) {
        attr[8] = x;
        attr[9] = y;
    }

    // Moves speedX / speedY in a direction, not into a blocked tile nor off the map; false if it could not move.
    public final boolean move(int dir, int speedX, int speedY) {
        prevX = aimX = attr[8];
        prevY = aimY = attr[9];
        // A negative direction means no step, and it counts as a success.
        if (dir < 0) {
            return true;
        }
        int dx = 0;
        int dy = 0;
        if (dir == 0 || dir == 4 || dir == 6) {
            dx = -speedX;
        } else if (dir == 1 || dir == 5 || dir == 7) {
            dx = speedX;
        }
        if (dir == 2 || dir == 4 || dir == 5) {
            dy = -speedY;
        } else if (dir == 3 || dir == 6 || dir == 7) {
            dy = speedY;
        }
        boolean moved = false;
        // Each axis is tested on its own, x first, and y from the new x. A diagonal into a wall
        // therefore slides along it: moving 7 with x blocked still moves down.
        if (dx != 0 && canStand(attr[8] + dx, attr[9])) {
            attr[8] += dx;
            moved = true;
        }
        if (dy != 0 && canStand(attr[8], attr[9] + dy)) {
            attr[9] += dy;
            moved = true;
        }
        // The result is true when either axis moved, or when no motion was asked for (speed 0, or
        // a direction above 7).
        return moved || dx == 0 && dy == 0;
    }

    // On the map, not on a blocked tile, and for the hero inside a running battle zone's area.
    private boolean canStand(int x, int y) {
        TileMap map = GameState.tileMap;
        // With no map loaded, only the battle zone check applies.
        if (map != null && (x < 0 || y < 0 || x >= map.pixelWidth || y >= map.pixelHeight || map.isBlocked(x, y))) {
            return false;
        }
        // The battle zone holds only the hero, never other actors.
        return this != GameState.player || GameState.arena == null || MathUtil.containsPoint(x, y, GameState.arena);
    }

    public final boolean moveInDirection(int dir, int speedX, int speedY) {
        return move(dir, speedX, speedY);
    }

    /* ======================================
     * hits and damage
     * ====================================== */

    public boolean takeHit(Actor attacker, int damage) {
        // A gone actor, or one without stats, ignores the hit and returns false.
        if (hasFlag(8192) || stats == null) {
            return false;
        }
        // Defence is taken off, with at least 1 left: damage 10 against defence 4 costs 6 HP, and
        // damage 3 against defence 5 costs 1.
        int dmg = damage - stats[7];
        takeDamage(-(dmg > 0 ? dmg : 1));
        return true;
    }

    public final boolean attackTarget(Actor attacker, int damage) {
        return takeHit(attacker, damage);
    }

    // Changes HP by amount; at 0 the actor is gone.
    public void takeDamage(int amount) {
        // A negative amount hurts and a positive one heals, capped at max HP. HP is not raised
        // back to 0 when it drops below.
        stats[2] += amount;
        refreshStats();
        if (stats[2] <= 0) {
            // The same bits change as in resolve.
            setFlag(8192);
            clearFlag(16 | 8);
        }
    }

    public final void adjustStamina(int amount) {
        // MP is capped only at its maximum, with no lower limit here.
        stats[4] += amount;
        refreshStats();
    }

    // Keeps HP and MP within their maxima.
    public final void refreshStats() {
        if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
        if (stats[4] > stats[5]) {
            stats[4] = stats[5];
        }
    }

    // Keeps HP within its maximum and shows the change as a floating number.
    public final void onHealthChanged() {
        refreshStats();
        if (stats[2] != hpShown) {
            // A loss and a gain get different event kinds, and both carry the absolute change.
            // Updating hpShown means each change is shown once.
            GameState.hudEvents.addElement(new HudEvent(stats[2] < hpShown ? 13 : 0, Math.abs(stats[2] - hpShown), attr[8], attr[9]));
            hpShown = stats[2];
        }
    }

    /* ======================================
     * drawing
     * ====================================== */

    public void render(Graphics g, int x, int y) {
        Drawable d = getDrawable();
        if (d != null) {
            d.draw(g, attr[7], frameInfo[0], x, y, attr[16] == 0);
        }
    }

    public final void drawHealthBar(Graphics g, int hp, int maxHp) {
        // No bar is drawn when HP is full, or when max HP is 0, which also avoids a division by
        // zero.
        if (maxHp <= 0 || hp >= maxHp) {
            return;
        }
        // The bar is 20 px wide, centred on the feet and 2 px below them.
        int x = attr[8] - GameState.viewBounds[0] - 10;
        int y = attr[9] - GameState.viewBounds[1] + 2;
        g.setColor(0);
        g.fillRect(x, y, 20, 3);
        g.setColor(16711680);
        // The red part is proportional: 15 HP of 60 gives 5 px, and HP at 0 or below gives none.
        g.fillRect(x, y, hp > 0 ? hp * 20 / maxHp : 0, 3);
    }
}
