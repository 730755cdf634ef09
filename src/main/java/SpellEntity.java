/*
 * Runs a timed encounter over a list of target actors kept by id. reset turns params into counters
 * in vars, start arms two countdowns, wakes the untriggered targets and becomes
 * GameState.activeSpell, and each update while flag 8 is set wakes more targets through
 * applyTargets and asks checkCondition whether to end. Once an end is chosen, vars[23] counts
 * down, remaining Enemy targets may be sent to state 12, and the spell deactivates with flag 8192.
 */
import javax.microedition.lcdui.Graphics;

public final class SpellEntity extends Actor {
    private short count;
    /**
     * Holds each target's params[1]; ids are resolved through GameState.findActor at every use, so
     * removed actors are simply skipped.
     */
    private short[] targets = new short[127];
    /**
     * End reason chosen by checkCondition: -1 none, 0 no live targets, 1 first countdown expired,
     * 2 second countdown expired.
     */
    public byte state;

    public final void addTarget(Actor actor) {
        short entityId = actor.params[1];
        if (this.count < 127)
            this.targets[this.count++] = entityId;
    }

    private boolean allTargetsInvalid() {
        // An empty list counts as still valid, so state 0 is never chosen for a spell with no
        // targets.
        if (this.count == 0) 
            return false;

        for (int i = 0; i < this.count; ++i) {
            Actor target;
            if ((target = GameState.findActor(this.targets[i])) != null && !target.hasFlag(8192) && target.hasFlag(512)) 
                return false;   
        }

        return true;
    }

    public final boolean checkCondition() {
        state = -1;

        // Tested in this order, so the all-targets-invalid case wins over both timers, and timer 1
        // wins over timer 2.
        if (this.allTargetsInvalid()) {
            state = 0;
        } else if (vars[17] > 0 && vars[20] == 0) {
            state = 1;
        } else if (vars[18] > 0 && vars[21] == 0) {
            state = 2;
        }

        if (state != -1)
            return true;
        
        return false;
    }

    public final void start() {
        ticks = 0;
        vars[20] = vars[17];
        vars[21] = vars[18];

        GameState.triggerArea(getBounds(), 15);

        int battle = 14;
        if (vars[15] == 1) 
            battle = 15;
        
        GameState.startSequence(battle);

        for (int i = 0; i < this.count; ++i) {
            Actor target;
            // Only trigger type params[17] 0 wakes here; the other types wait for applyTargets.
            if ((target = GameState.findActor(this.targets[i])) != null && !target.hasFlag(8192) && target.params[17] == 0)
                target.activate();
        }

        activate();

        // View 0 keeps its scroll only when there is no active spell or the one being replaced
        // names this spell's id in its vars[19].
        if (GameState.activeSpell != null && params[1] != GameState.activeSpell.vars[19]) {
            GameState.views[0].scrollX = 0;
            GameState.views[0].scrollY = 0;
        }

        GameState.activeSpell = this;
    }

    public final void reset() {
        setStats(new short[36]);
        vars[14] = params[15];
        vars[15] = params[16];
        vars[16] = params[17];
        // Times are scaled by 1000 / frameDelay into update counts; 30 with a frameDelay of 50
        // gives 600. The short cast wraps above 32767.
        vars[17] = (short) (params[18] * 1000 / GameState.frameDelay);
        vars[18] = (short) (params[19] * 1000 / GameState.frameDelay);
        vars[19] = params[20];
        vars[22] = (short) (params[21] * 1000 / GameState.frameDelay);

        for (int i = 0; i < 12; ++i)
            vars[24 + i] = params[22 + i];
    }

    public final boolean canBeTargeted() {
        return false;
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final void applyStateAnimation() {
    }

    public final boolean update() {
        if (hasFlag(8)) {
            ++ticks;
            
            if (preUpdate()) return false;

            applyTargets(false);

            // A non-zero vars[23] means ending has begun, so the timers and checkCondition are
            // skipped until it reaches 0.
            if (vars[23] > 0) {        
                --vars[23];        
                if (vars[23] == 0) {       
                    if (vars[16] == 1) {
                        for (int i = 0; i < count; ++i) {
                            Actor actor;
                            if ((actor = GameState.findActor(targets[i])) != null 
                                && !actor.hasFlag(8192) && actor instanceof Enemy) {
                                actor.setState((short)12);
                            }
                        }
                    }
    
                    deactivate();
                    setFlag(8192);
                    return true;
                }
    
                return false;
            }
            
            if (vars[20] > 0) --vars[20];     
            if (vars[21] > 0) --vars[21];
                
            if (this.checkCondition()) {
                // An end delay of 0 or less still takes one update: vars[23] becomes 1 and the
                // next update ends the spell.
                if (vars[22] <= 0) {
                    vars[23] = 1;
                } else {
                    vars[23] = vars[22];
                }
                    
                setFlag(16384);
            }
        } 

        return false;
    }

    public final void finish() {
        // Keeps the larger of the stored value and ageTicks / tickRate, using integer division.
        if (GameState.player.ageTicks / GameState.player.tickRate > GameState.player.bestMinutes)
            GameState.player.bestMinutes = GameState.player.ageTicks / GameState.player.tickRate;
    }

    /**
     * Trigger types by params[17]: 1 wakes on overlap with the player's bounds, 2 once the actor
     * named by params[19] has flag 8192, 3 after params[18] scaled to updates have passed since
     * start, 4 once that linked actor's vars[2] drops below params[18]. onlyPending limits the
     * pass to type 1.
     */
    public final void applyTargets(boolean onlyPending) {
        for (int i = 0; i < this.count; ++i) {
            Actor actor;
            if ((actor = GameState.findActor(this.targets[i])) != null
                    && !actor.hasFlag(8192) && !actor.hasFlag(8) && !actor.hasFlag(16)) {

                if (!onlyPending || actor.params[17] == 1) {
                    Actor linked;

                    switch (actor.params[17]) {
                    case 1:
                        if (MathUtil.intersects(GameState.playerBounds, actor.getBounds())) {
                            actor.activate();
                        }
    
                        break;
                    case 2:        
                        if ((linked = GameState.findActor(actor.params[19])) != null && linked.hasFlag(8192)) {
                            actor.activate();
                            if (actor instanceof Enemy && actor.vars[21] != -1) {
                                actor.setAction((short)26);
                            }
                        }
    
                        break;
                    case 3:
                        if (ticks >= actor.params[18] * 1000 / GameState.frameDelay) 
                            actor.activate();
    
                        break;
                    case 4:
                        if ((linked = GameState.findActor(actor.params[19])) != null && linked.vars[2] < actor.params[18]) 
                            actor.activate();
    
                        break;
                    }
                    
                }
            }
        }
    }

    public final void render(Graphics graphics, int offsetX, int offsetY) {
    }

    public final boolean canUse() {
        return false;
    }
}
