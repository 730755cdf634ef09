/*
 * Drives a fighter that follows the first player, attacks overlapping actors and draws itself
 * through its sprite. update dispatches on vals[3]: 1 waits until the player is over 40 units
 * away, 3 walks toward a stored target, and 4 to 6 damage intersecting actors until the animation
 * ends, then fall back to 1. cloneByKind copies prototypes from the static registry, and reset
 * places a copy beside the player in state 1.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Soldier extends Actor
{
    public int dx;
    public int dy;
    public int targetX;
    public int targetY;
    public int level;
    public boolean attached;
    public static Vector pool;
    public static Hashtable registry;
    public static int speed;
    public static boolean[] flags;
    public static final short[][] typeTable;
    /**
     * Chooses the arrival radius and follow-up in moveTowardTarget: 0 stops within 30 and idles, 1
     * stops within 25 and attacks, and any other value stops within 6.
     */
    private byte target;
    
    public Soldier() {
        this.attached = false;
        this.setStats(new short[29]);
        this.dx = 0;
        this.dy = 0;
        this.targetX = 0;
        this.targetY = 0;
    }
    
    /**
     * Returns a new soldier built from the first registered prototype whose stats[17] equals kind,
     * with vals copied into a fresh array. Hashtable enumeration order is unspecified, so with
     * duplicate kinds either may be picked; null comes back when none matches.
     */
    public static final Soldier cloneByKind(final int kind) {
        final Enumeration<Soldier> elements = Soldier.registry.elements();
        while (elements.hasMoreElements()) {
            final Soldier soldier;
            if ((soldier = elements.nextElement()).stats[17] == kind) {
                final Soldier copy = new Soldier();
                System.arraycopy(soldier.vals, 0, (copy.vals = new short[soldier.vals.length]), 0, soldier.vals.length);
                copy.setValues(copy.vals);
                return copy;
            }
        }
        return null;
    }
    
    public final void applyStateAnimation() {
        // State 100 has a fixed animation; other states below the table length take the first
        // entry of their typeTable row.
        if (super.vals[3] == 100) {
            super.setAnimation((short)1);
            return;
        }
        if (super.vals[3] < Soldier.typeTable.length) {
            super.setAnimation(Soldier.typeTable[super.vals[3]][0]);
        }
    }
    
    public final void reset() {
        if (super.stats == null) {
            super.setStats(new short[29]);
        }
        // stats[14] takes the kind from vals[17] and later picks the label row in getLabel;
        // stats[27] keeps the same value.
        super.stats[14] = super.vals[17];
        super.stats[27] = super.stats[14];
        super.stats[15] = 0;
        if (GameState.players[0] != null) {
            // Each axis is offset from the first player's position by randomInt(11) - 5,
            // scattering soldiers around that spot.
            final short offsetX = (short)(MathUtil.randomInt(11) - 5);
            final short offsetY = (short)(MathUtil.randomInt(11) - 5);
            super.vals[8] = (short)(GameState.players[0].vals[8] + offsetX);
            super.vals[9] = (short)(GameState.players[0].vals[9] + offsetY);
            this.dx = 0;
            this.dy = 0;
        }
        super.vals[7] = 1;
        Soldier.speed = ((Soldier.speed == 0) ? 8 : Soldier.speed);
        this.setAnimation((short)0);
        this.setState((short)1);
        this.applyStateAnimation();
    }
    
    @Override
    public final byte[][] getFrames() {
        return null;
    }
    
    @Override
    public final boolean canBeTargeted() {
        return false;
    }
    
    @Override
    public final boolean canUse() {
        return false;
    }
    
    /**
     * Always returns false. Flag 16 must be set and flag 8192 clear, and the soldier pauses only
     * when the player is transformed and action is set together.
     */
    public final boolean update() {
        if (!super.hasFlag(16) || super.hasFlag(8192)) {
            return false;
        }
        if (GameState.player.transformed && GameState.action) {
            return false;
        }
        // A waiting soldier more than 40 from the first player starts walking toward the player's
        // current position as target 0, so it stops within 30 and waits again.
        if (super.vals[3] == 1 && this.distanceToHome() > 40) {
            this.setState((short)3);
            this.targetX = GameState.players[0].vals[8];
            this.targetY = GameState.players[0].vals[9];
            this.target = 0;
        }
        switch (super.vals[3]) {
            case 3: {
                this.moveTowardTarget();
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.attackNearby();
                if (super.isAnimDone()) {
                    this.setState((short)1);
                    break;
                }
                break;
            }
        }
        return false;
    }
    
    private void attackNearby() {
        // Damage is dealt only on a frame that just advanced and is an attack frame.
        if (!super.frameAdvanced() || !super.hasAttackFrame()) {
            return;
        }
        for (int i = 0; i < GameState.actorCount; ++i) {
            final Actor actor;
            // Actors are visited in actorOrder. Each one that is alive, targetable, allowed by
            // canInteract and whose hit box meets this attack box gets a heading from the two x
            // positions, a hit state of 13 plus hitType, and damage.
            if ((actor = GameState.actors[GameState.actorOrder[i]]) != null && super.canInteract(actor) && actor.isAlive() && actor.canBeTargeted() && MathUtil.intersects(super.attackBox(), actor.hitBox())) {
                actor.moveDir = this.headingToward(actor.vals[8], super.vals[8]);
                actor.setState((short)(13 + this.hitType()));
                final int attackLevel = GameState.sprites[super.vals[6]].getAttackLevel(super.vals[7], super.anim[0]);
                // Damage is stats[6] plus randomInt(10) percent of it: stats[6] of 50 with a roll
                // of 7 adds 350 / 100 = 3, for 53.
                final int bonusDamage = MathUtil.randomInt(10) * super.stats[6] / 100;
                actor.takeHit(this, bonusDamage + super.stats[6]);
                MathUtil.randomInt(5);
                if (attackLevel > 4) {
                    GameState.vibrate(5, 400);
                }
            }
        }
    }
    
    public final void render(final Graphics graphics, final int x, final int y) {
        // Unlike update, either the transform flag or the action flag alone hides the soldier.
        if (!super.hasFlag(16) || super.hasFlag(8192) || GameState.player.transformed || GameState.action) {
            return;
        }
        final Drawable drawable;
        if ((drawable = super.getDrawable()) == null) {
            return;
        }
        drawable.draw(graphics, super.vals[7], super.anim[0], x, y, (super.vals.length > 16) ? (super.vals[16] == 1) : true);
    }
    
    public final int distanceToTarget() {
        final int deltaX = super.vals[8] - this.targetX;
        final int deltaY = super.vals[9] - this.targetY;
        return MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
    }
    
    public final int distanceToHome() {
        final int deltaX = super.vals[8] - GameState.players[0].vals[8];
        final int deltaY = super.vals[9] - GameState.players[0].vals[9];
        return MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
    }
    
    public final void moveTowardTarget() {
        // The position moves by the step computed on the previous call before arrival is checked,
        // so the call that sets a new heading does not move yet.
        super.vals[8] += (short)this.dx;
        super.vals[9] += (short)this.dy;
        if (this.distanceToTarget() < ((this.target == 0) ? 30 : ((this.target == 1) ? 25 : 6))) {
            this.dx = 0;
            this.dy = 0;
            this.targetX = 0;
            this.targetY = 0;
            switch (this.target) {
                case 0: {
                    this.setState((short)1);
                    break;
                }
                case 1: {
                    this.setState((short)4);
                    break;
                }
            }
            return;
        }
        final int angleOf = MathUtil.angleOf(this.targetX - super.vals[8], this.targetY - super.vals[9]);
        this.dx = MathUtil.scaleX(Soldier.speed, angleOf);
        this.dy = MathUtil.scaleY(Soldier.speed, angleOf);
        // vals[16] records facing, 1 when moving left and 0 otherwise. moveDir is derived from it,
        // and when moveDir differs from vals[15] the animation restarts and resyncs.
        if (this.dx < 0) {
            super.vals[16] = 1;
        }
        else {
            super.vals[16] = 0;
        }
        super.moveDir = headingFor(super.vals[16]);
        if (super.vals[15] != super.moveDir) {
            super.restartAnimation();
            super.syncAnimation();
        }
    }
    
    public final String getLabel() {
        final short labelIndex = super.stats[14];
        return GameText.labels[labelIndex][0];
    }
    
    static {
        Soldier.pool = new Vector();
        Soldier.registry = new Hashtable(6);
        Soldier.speed = 7;
        Soldier.flags = new boolean[5];
        typeTable = new short[][] { { 0 }, { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, new short[0], { 11 }, { 12 }, { 13 }, { 14 }, { 14 }, { 15 }, { 16 }, { 17 }, { 18 }, new short[0], { 20 }, { 21 }, { 22 }, { 24 }, { 24 } };
    }
}
