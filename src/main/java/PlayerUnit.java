/*
 * Runs the player-controlled actor. On each update() tick it regenerates a stat, turns held keys
 * and completed key sequences into an action code, and derives facing and a move direction from
 * that code. It then dispatches on the state code in fields[3] to a handler that moves, attacks or
 * calls changeState. For combat, performAttacks and attackNearby hit enemies and props whose hit
 * boxes meet this actor's attack box, while takeHit and receiveDamage lower statValues[2] and
 * enter state 33 once it reaches zero. recalcStats rebuilds statValues from the level and the
 * role's growth table, and setPet, attachPet and releasePet manage one Soldier mount. When
 * transformed is set, updateAi and drawTransformed replace the normal tick and drawing.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most data lives in Actor's fields, statValues, flags and animCounters. Apart from the direct
 * write in reset, every state change here goes through changeState, so stateTimer, targets,
 * cooldown, animation and speed are all updated together.
 */
public final class PlayerUnit extends Actor {

    /**
     * Action code for the current tick, rebuilt by updateSkillSlots. 0 means no input, 1 to 4 come
     * from single held keys, and other values come from the action column of a completed
     * skillSlots row. The state handlers and updateMoveMode switch on it.
     */
    private int action;
    /**
     * Set by updateMoveMode when the requested moveDir is the reverse of the current direction in
     * fields[15]. The walk and chase handlers drop to state 0 on that tick instead of moving.
     */
    private boolean blocked;

    /**
     * One-element rows indexed by state code, read as FRAME_TABLE[state][0] by
     * applyStateAnimation. Built in the static block with row i holding i for i from 0 to 43, so
     * each such state plays the animation of the same number.
     */
    public static final short[][] FRAME_TABLE;
    public PlayerUnit() {
        stats = new short[12];
        // Starting one below regenInterval makes the first update() increment the counter to
        // regenInterval, so the regeneration modulo check can fire on the very first tick. For
        // example, with regenInterval 30 the counter goes from 29 to 30, and 30 % 30 == 0.
        tickCounter = (int) (GameState.regenInterval - 1L);
        attacked = false;
        comboCount = 0;
        frameData = null;
        displayedMinutes = 0;
        // Row j lists the key masks that slot j expects, in order. checkSkillSlots tests the mask
        // at the slot's current step, and updateSkillSlots tests the last mask for the hold rule.
        // Row 0 is empty, and its slot is disabled by its -2 step.
        skillMasks = (new int[][] {
            new int[0], {
                65
            }, {
                4098
            }, {
                260
            }, {
                1032
            }, {
                32
            }, {
                128
            }, {
                2048
            }, {
                8192
            }, {
                262656
            }, {
                262656
            }
        });
        // Rows use the SLOT_* columns. Row 0 starts at step -2, so checkSkillSlots never advances
        // it and releaseSkillSlot never resets it. Rows 9 and 10 share action 18 and priority 2
        // and differ only in the hold column.
        skillSlots = (new int[][] {
            {
                -2, -1, 0, 1, 0, 1
            }, {
                0, 0, 0, 1, 1, 1
            }, {
                0, 0, 0, 1, 2, 1
            }, {
                0, 0, 0, 1, 3, 1
            }, {
                0, 0, 0, 1, 4, 1
            }, {
                0, 1, 0, 0, 0, 6
            }, {
                0, 1, 0, 0, 0, 6
            }, {
                0, 1, 0, 0, 0, 6
            }, {
                0, 1, 0, 0, 0, 6
            }, {
                0, 2, 0, 0, 18, 1
            }, {
                0, 2, 0, 1, 18, 1
            }
        });
        // -1 means no enemy is being held. handleWalkState fills it through findTarget, and
        // takeHit and changeState clear it.
        targetIndex = -1;
        shaking = false;
        // Keyed by the string form of each added soldier's assigned level, as written by addPet.
        pets = new Hashtable(6);
        mount = null;
        petCount = 0;
        // End offset of the slide animation in drawTransformed. updateAi resets it to 18 whenever
        // it restarts a slide.
        slideTarget = 18;
        targetSlot = -1;
    }

    @Override
    public final void reset() {
        // Level is set to 1 before recalcStats((byte) 0), so the first calculation uses level 1
        // and also fills the current values statValues[2] and [4] up to their new maxima.
        setStats(new short[33]);
        statValues[15] = fields[23];
        statValues[16] = fields[24];
        statValues[12] = fields[25];
        statValues[17] = fields[26];
        statValues[18] = fields[27];
        statValues[20] = GameState.selectedRole;
        // Slots 22 to 26 start at -1. Nothing else in this class writes them.
        statValues[22] = -1;
        statValues[23] = -1;
        statValues[24] = -1;
        statValues[25] = -1;
        statValues[26] = -1;
        fields[6] = (short) GameState.selectedRole;
        statValues[0] = 1;
        recalcStats((byte) 0);
        // The state code is written directly rather than through changeState, so no combo, target,
        // cooldown or speed side effects run during reset.
        fields[3] = 0;
        moveDir = fields[15];
        facing = fields[16];
        cooldown = -1;
        // The starting mount is attached through GameState.player rather than this instance.
        // setPet releases any current mount before attaching the new clone.
        GameState.player.setPet(Soldier.cloneByKind(0));
    }

    /**
     * For each of the 12 rows in the growth table of role statValues[20], computes L³·a1/100 +
     * L²·a2/100 + L·a3/100 + a4/100 for level L, truncating each term separately. For example, L=3
     * with a1=10, a2=50, a3=200, a4=1000 gives 2+4+6+10=22. Row 11 becomes expToNext; the others
     * fill stats. resetBase 0 also refills the current values [2] and [4] to their maxima [3] and
     * [5], while 2 keeps them.
     */
    public final void recalcStats(byte resetBase) {
        stats = new short[12];
        short level = statValues[0];
        for (int i = 0; i < 12; i++) {
            short a1 = StatTable.growth[statValues[20]][i][0];
            short a2 = StatTable.growth[statValues[20]][i][1];
            short a3 = StatTable.growth[statValues[20]][i][2];
            short a4 = StatTable.growth[statValues[20]][i][3];
            int value = (level * level * level * a1) / 100 + (level * level * a2) / 100 + (level * a3) / 100 + a4 / 100;
            if (i == 11) {
                expToNext = value;
            } else {
                stats[i] = (short) value;
            }
        }
        // Copies the derived stats into the statValues slots the rest of the class reads: [1]
        // speed source, [3] and [5] maxima, [6] attack, [7] defence, [8] critical percent, [32]
        // from stats[8].
        statValues[1] = stats[7];
        statValues[3] = stats[1];
        statValues[5] = stats[3];
        if (resetBase == 0) {
            statValues[2] = statValues[3];
            statValues[4] = statValues[5];
        }
        statValues[6] = stats[4];
        statValues[7] = stats[5];
        // Applies percentage bonuses with integer division. For example, attack 40 with
        // stats[9]=25 becomes 40 + 40*25/100 = 50.
        statValues[6] += statValues[6] * stats[9] / 100;
        statValues[7] += statValues[7] * stats[10] / 100;
        statValues[8] = stats[6];
        statValues[21] = (short) (stats[7] - statValues[1]);
        statValues[32] = stats[8];
        // While storyVars[31] is 5 or less, both maxima are pinned at 999. Together with the
        // matching check in takeHit, this keeps statValues[2] from dropping below 1 through
        // takeHit.
        if (GameState.storyVars[31] <= 5) {
            statValues[3] = 999;
            statValues[5] = 999;
            if (resetBase == 0) {
                statValues[2] = statValues[3];
                statValues[4] = statValues[5];
            }
        }
        // The overrides apply in order, so with both conditions set the fixed training attack of
        // 53 is then doubled to 106, and defence is halved with truncation.
        if (GameState.trainingMode) {
            statValues[6] = 53;
        }
        if (Soldier.flags[1]) {
            statValues[6] = (short) (2 * statValues[6]);
            statValues[7] = (short) (statValues[7] / 2);
        }
        // refreshStats runs last so that it sees every override above.
        refreshStats();
    }

    @Override
    public final void applyStateAnimation() {
        // States 100 and 33 map to fixed animations 1 and 32 because the table lookup would not
        // give those. Other states take FRAME_TABLE[state][0], which is valid only for state codes
        // 0 to 43.
        if (fields[3] == 100) {
            super.setAnimation((short) 1);
            return;
        }
        if (fields[3] == 33) {
            super.setAnimation((short) 32);
            return;
        }
        super.setAnimation(FRAME_TABLE[fields[3]][0]);
    }

    @Override
    public final boolean update() {
        // In transformed mode the whole normal tick, including regeneration, combo handling and
        // the state dispatch, is replaced by updateAi. Both paths return false.
        if (transformed) {
            updateAi();
            return false;
        }
        tickCounter++;
        // In states 5 to 9, 33 and 34 the regeneration timer is held at zero, so a full
        // regenInterval must pass after leaving them before statValues[18] is added to
        // statValues[4] again.
        switch (fields[3]) {
            case 5:
            case 6:
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 33:
            case 34:
                tickCounter = 0;
                break;

            default:
                if (tickCounter % GameState.regenInterval == 0L) {
                    statValues[4] += statValues[18];
                    refreshStats();
                    tickCounter = 0;
                }
                break;
        }
        // Sequence steps advance only on a press event, and they advance before updateSkillSlots
        // resolves the action. A sequence finished by this press therefore yields its action on
        // the same tick.
        if (KeyInput.isPressed()) {
            checkSkillSlots();
        }
        // The order matters. updateSkillSlots sets action first, then updateMoveMode derives
        // facing, moveDir and blocked from it, and the state handlers below read all four.
        updateSkillSlots();
        updateMoveMode();
        // ageTicks counts only ticks spent outside state 20 while not stunned or knocked back.
        if (fields[3] != 20 && !stunned && !knockedBack) {
            ageTicks++;
        }
        // tickRate is forced to 50 every tick, so the per-hit rounding in performAttacks and the
        // training attack formula both work in units of 50.
        tickRate = 50;
        // The cycle closes when ageTicks ends in 49 modulo 50. Hits add whole multiples of
        // tickRate, so for example two hits followed by 49 quiet ticks give ageTicks 149. That
        // records bestMinutes of at least 149/50=2 and then restarts the count at 0.
        if (ageTicks % tickRate == tickRate - 1) {
            if (ageTicks / tickRate > bestMinutes) {
                bestMinutes = ageTicks / tickRate;
            }
            ageTicks = 0;
            displayedMinutes = 0;
        }
        // Frame-advance work runs before the state handler, so handlers that check frameAdvanced()
        // see the same frame.
        if (frameAdvanced()) {
            onFrameAdvanced();
        }
        if (cooldown >= 0) {
            cooldown--;
        }
        switch (fields[3]) {
            case 0: // '\0'
                handleIdleAction();
                break;

            case 1: // '\001'
                handleWalkState();
                break;

            case 2: // '\002'
                handleChaseState();
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                handleMoveState();
                break;

            case 8: // '\b'
                handleRestState();
                break;

            case 9: // '\t'
                handleSkillState();
                break;

            case 20: // '\024'
                handleRetreatState();
                break;

            case 21: // '\025'
                handleHurtState();
                break;

            case 22: // '\026'
                handleFollowState();
                break;

            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
                handleCastState();
                break;

            case 26: // '\032'
            case 27: // '\033'
                handleGuardState();
                break;

            case 31: // '\037'
                handleSpecialState();
                break;

            case 33:
            case 34:
                handleSummonState();
                break;

            case 100: // 'd'
                handleAutoState();
                break;

            default:
                break;
        }
        // The animation counter accumulates frame time only on frames where the most recent attack
        // pass hit nothing.
        if (frameAdvanced() && !attacked) {
            animCounters[1] += frameDuration();
        }
        return false;
    }

    /**
     * State 0 handler. Action 0 stops motion, and the move codes 1 to 4 enter the walk state 1.
     * When the requested moveDir differs from fields[15], frame and direction are refreshed before
     * the change.
     */
    public final void handleIdleAction() {
        switch (action) {
            default:
                break;

            case 0: // '\0'
                moveInDirection(-1, 0, 0);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                    changeState((short) 1);
                    break;
                }
                changeState((short) 1);
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                changeState((short) 2);
                break;

            case 17: // '\021'
                changeState((short) 3);
                break;

            case 18: // '\022'
                changeState((short) 5);
                break;

            case 29: // '\035'
                changeState((short) 18);
                break;
        }
    }

    /**
     * State 1 handler. On a frame advance with no target held, findTarget(0) picks the first enemy
     * whose hit box meets the attack box. That enemy is turned to face this actor, put into state
     * 10, and placed one unit to the facing side and one unit above. The walk is skipped for that
     * tick.
     */
    public final void handleWalkState() {
        if (frameAdvanced() && targetIndex == -1 && findTarget(0)) {
            GameState.actors[targetIndex].facing = facingFor(fields[16]);
            GameState.actors[targetIndex].setState((short) 10);
            if (fields[16] == 0) {
                GameState.actors[targetIndex].fields[8] = (short) (fields[8] - 1);
            } else {
                GameState.actors[targetIndex].fields[8] = (short) (fields[8] + 1);
            }
            GameState.actors[targetIndex].fields[9] = (short) (fields[9] - 1);
            return;
        }
        if (blocked) {
            changeState((short) 0);
            return;
        }
        switch (action) {
            case 0: // '\0'
                changeState((short) 0);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                // Moves along fields[15] using statValues[1] for both speed arguments. changeState
                // recomputes that value as half of getSpeed() plus statValues[21], capped at 30.
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                break;

            case 18: // '\022'
                changeState((short) 5);
                break;

            case 17: // '\021'
                changeState((short) 3);
                break;
        }
    }

    /**
     * State 2 handler. With no action, stateTimer counts down from 0 after changeState (0, -1, -2,
     * ...), so the sixth idle tick reaches -6 and returns to state 0. The actor still moves on
     * that tick. A positive timer is first reset to -1.
     */
    public final void handleChaseState() {
        if (blocked) {
            changeState((short) 0);
            return;
        }
        switch (action) {
            case 0: // '\0'
                if (stateTimer > 0) {
                    stateTimer = -1;
                } else {
                    stateTimer--;
                }
                if (stateTimer < -5) {
                    changeState((short) 0);
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 18: // '\022'
                // Before entering state 9, the heading is taken from the facing in fields[16] so
                // the skill plays in the facing direction.
                moveDir = headingFor(fields[16]);
                refreshDirection();
                changeState((short) 9);
                break;

            case 17:
                changeState((short) 4);
                break;
        }
    }

    /**
     * Handler for combo stages 5 to 7. Each frame advance refreshes stats, runs an attack pass and
     * re-aims the heading along the facing, and movement is stopped every tick. Action 18 queues
     * another hit in comboCount. When the animation ends, a queued hit moves to stage 5+comboStep,
     * and finishing stage 7 returns to state 0.
     */
    public final void handleMoveState() {
        if (frameAdvanced()) {
            refreshStats();
            performAttacks();
            moveDir = headingFor(fields[16]);
            refreshDirection();
        }
        moveInDirection(-1, 0, 0);
        switch (action) {
            case 0: // '\0'
                if (isAnimDone()) {
                    // Example trace: in stage 5 (comboStep 0), one tick with action 18 sets
                    // comboCount to 1. When the animation ends with no action, comboCount drops to
                    // 0 and comboStep rises to 1, so changeState(6) runs, which again clears
                    // comboCount and sets comboStep to 1.
                    if (comboCount > 0) {
                        comboCount--;
                        comboStep++;
                        if (comboStep > 2) {
                            comboStep = 0;
                            changeState((short) 0);
                            return;
                        } else {
                            changeState((short) (5 + comboStep));
                            return;
                        }
                    } else {
                        changeState((short) 0);
                        return;
                    }
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                if (isAnimDone()) {
                    changeState((short) 1);
                }
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                if (isAnimDone()) {
                    changeState((short) 2);
                }
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                break;

            case 18: // '\022'
                comboCount++;
                if (isAnimDone()) {
                    if (comboCount > 0) {
                        comboCount--;
                        comboStep++;
                    } else {
                        comboStep = 0;
                    }
                    // When comboStep passes 2 it wraps to 0, so a queued hit after stage 7
                    // restarts at stage 5 rather than ending the combo.
                    if (comboStep > 2) {
                        comboStep = 0;
                        changeState((short) (5 + comboStep));
                    } else {
                        changeState((short) (5 + comboStep));
                    }
                }
                break;

            case 17:
                changeState((short) 3);
                break;
        }
    }

    /**
     * State 8 handler, entered from performAttacks when stamina statValues[4] falls below the cost
     * statValues[17]. It keeps running attack passes until its animation ends.
     */
    public final void handleRestState() {
        performAttacks();
        if (isAnimDone()) {
            changeState((short) 0);
        }
    }

    /**
     * State 9 handler. An attack pass runs every tick, and performAttacks itself acts only on
     * frame advances. The handler keeps moving along fields[15] while the animation plays. At its
     * end it goes to state 0 for action 0, 17 or 18, and to state 2 for actions 1 to 16.
     */
    public final void handleSkillState() {
        performAttacks();
        switch (action) {
            case 0: // '\0'
                if (isAnimDone()) {
                    changeState((short) 0);
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                if (isAnimDone()) {
                    changeState((short) 2);
                }
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
                if (isAnimDone()) {
                    changeState((short) 2);
                }
                if (fields[15] != moveDir) {
                    refreshFrame();
                    refreshDirection();
                }
                moveInDirection(fields[15], statValues[1], statValues[1]);
                break;

            case 17:
                if (isAnimDone()) {
                    changeState((short) 0);
                }
                break;

            case 18: // '\022'
                if (isAnimDone()) {
                    changeState((short) 0);
                }
                break;
        }
    }

    /**
     * State 20 handler. changeState starts a 40-tick cooldown on entry, and canBeTargeted also
     * excludes this state.
     */
    public final void handleRetreatState() {
        performAttacks();
        if (isAnimDone()) {
            changeState((short) 0);
        }
    }

    /**
     * State 21 ends on the first tick with any positive action code, with no wait for an
     * animation.
     */
    public final void handleHurtState() {
        if (action > 0) {
            changeState((short) 0);
        }
    }

    /**
     * State 22 and the cast states 23 to 25 keep moving along fields[15] and return to state 0
     * when the animation ends.
     */
    public final void handleFollowState() {
        if (isAnimDone()) {
            changeState((short) 0);
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    public final void handleCastState() {
        if (isAnimDone()) {
            changeState((short) 0);
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    /**
     * States 26, 27 and 31 chain into state 22 rather than back to idle, so they end through
     * handleFollowState.
     */
    public final void handleGuardState() {
        if (isAnimDone()) {
            changeState((short) 22);
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    public final void handleSpecialState() {
        if (isAnimDone()) {
            changeState((short) 22);
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    /**
     * States 33 and 34 end the stage. Once the animation finishes, flag 8192 is set and flags 16
     * and 8 are cleared, which makes canBeTargeted and canUse false. Then the stage is ended with
     * code 2 and the game state is switched to 5.
     */
    public final void handleSummonState() {
        if (isAnimDone()) {
            addFlag(8192);
            removeFlag(16);
            removeFlag(8);
            GameState.endStage(2);
            GameState.setState((byte) 5);
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    public final void handleAutoState() {
        moveTowardTarget();
    }

    /**
     * State 100 handler body. It picks an axis direction toward (homeX, homeY), x before y, and
     * keeps 1 when already there. For example, fields[8]=10 with homeX=40 picks 1. It moves with
     * zero speed arguments and counts failed moves in stuckCount.
     */
    public final void moveTowardTarget() {
        int dir = 1;
        if (fields[8] < homeX) {
            dir = 1;
        } else if (fields[8] > homeX) {
            dir = 0;
        } else if (fields[9] < homeY) {
            dir = 3;
        } else if (fields[9] > homeY) {
            dir = 2;
        }
        if (dir != fields[15]) {
            setDirection((short) dir);
        }
        facing = facingFor((short) dir);
        refreshFrame();
        if (!moveInDirection(fields[15], 0, 0)) {
            stuckCount++;
        }
        // If aimX or aimY already lies past home in the travel direction, the coordinate is
        // snapped to home so the actor cannot overshoot.
        switch (fields[15]) {
            case 0: // '\0'
                if (aimX < homeX) {
                    fields[8] = homeX;
                }
                break;

            case 1: // '\001'
                if (aimX > homeX) {
                    fields[8] = homeX;
                }
                break;

            case 2: // '\002'
                if (aimY < homeY) {
                    fields[9] = homeY;
                }
                break;

            case 3: // '\003'
                if (aimY > homeY) {
                    fields[9] = homeY;
                }
                break;
        }
        // Arrival ends the walk, as do four failed moves. The actor then goes idle, faces
        // pendingDir, and if flag 2048 is set, clears it and decrements pendingCount.
        if (stuckCount >= 4 || fields[8] == homeX && fields[9] == homeY) {
            changeState((short) 0);
            setDirection(pendingDir);
            facing = facingFor(pendingDir);
            refreshFrame();
            if (hasFlag(2048)) {
                removeFlag(2048);
                pendingCount--;
            }
        }
    }

    @Override
    public final void render(Graphics g, int x, int y) {
        // Runs on every draw. It writes the player's fields[4] from the training-mode flag and
        // adds GameState.secondTick to playTime, so play time advances per drawn frame rather than
        // per update.
        if (GameState.trainingMode) {
            GameState.player.fields[4] = 100;
        } else {
            GameState.player.fields[4] = 0;
        }
        addPlayTime(GameState.secondTick);
        if (transformed) {
            drawTransformed(g, x, y);
            return;
        }
        // With no drawable, the method returns before the level-up check below, so a pending
        // level-up waits for a frame that draws.
        Drawable pal = getDrawable();
        if (pal == null) {
            return;
        }

        
        if (!GameState.trainingMode) {
            pal.drawFrame(g, fields[7], animCounters[0], x, y, fields[16] == 0);
        } else {
            pal.drawFrameRaw(g, fields[7], animCounters[0], x, y, fields[16] == 0);
            Drawable pal2 = GameState.sprites[92];
            byte overlayFrame = 0;
            // The overlay frame from sprites[92] is 1 for animations 5, 6, 7 and 11 to 14, and 0
            // otherwise. frameData[0] is 0 in both branches.
            if (fields[7] == 5 || fields[7] == 6 || fields[7] == 7 || fields[7] == 11 || fields[7] == 12 || fields[7] == 13 || fields[7] == 14) {
                frameData = (new short[] {
                    0, 0
                });
                overlayFrame = 1;
            } else {
                frameData = (new short[] {
                    0, 0
                });
                overlayFrame = 0;
            }
            // Overlay height follows y. For y up to 80 it is drawn at a fixed 209, otherwise at
            // 180+y/3. For example, y=120 gives 220.
            if (y <= 80) {
                pal2.drawFrameRaw(g, overlayFrame, frameData[0], 60 + x, 189 + 20, false);
            } else if (y < 240) {
                pal2.drawFrameRaw(g, overlayFrame, frameData[0], 60 + x, 180 + (y / 3), false);
            } else {
                pal2.drawFrameRaw(g, overlayFrame, frameData[0], 60 + x, 180 + (y / 3), false);
            }
        }
        // Level-ups are triggered from drawing rather than from update(). levelUp zeroes exp, so
        // this check fires once per threshold crossing.
        if (exp >= expToNext) {
            levelUp();
            drawTicks = 0;
        }
        // shaking is set by levelUp. It is cleared, together with Actor.screenFlash, on a later
        // draw once no target is held, because drawTicks is reset to 0 on the level-up frame and
        // only increments after this check.
        if (shaking && !hasTarget && drawTicks != 0) {
            Actor.screenFlash = false;
            shaking = false;
        }
        drawTicks++;
        // showTimer is a one-shot request. The next draw consumes it and recomputes
        // displayedMinutes as ageTicks / tickRate / 10.
        if (showTimer) {
            showTimer = false;
            int secs = GameState.player.ageTicks / GameState.player.tickRate / 10;
            if (secs != displayedMinutes) {
                displayedMinutes = secs;
            }
        }
    }

    /**
     * Returns null, so callers get no frame bytes from this class.
     */
    public final byte[][] getFrames() {
        return null;
    }

    @Override
    public final boolean canBeTargeted() {
        // A current statValues[2] of exactly -1 disables targeting before any flag test.
        if (statValues != null && statValues[2] == -1) {
            return false;
        }
        // Targetable only with flags 16 and 8 set, flag 8192 clear, a state outside the listed
        // set, and cooldown at or below 0. changeState sets cooldown to 40 on entering states 20,
        // 23, 27, 33 or 34, and update counts it down.
        if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && fields[3] != 33 && fields[3] != 20 && fields[3] != 34 && fields[3] != 23 && fields[3] != 27 && fields[3] != 25 && fields[3] != 22 && fields[3] != 37 && fields[3] != 39 && fields[3] != 40 && fields[3] != 41 && fields[3] != 38 && cooldown <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean canUse() {
        if (statValues != null && statValues[2] == -1) {
            return false;
        }
        // Uses the same flag test as canBeTargeted, but excludes the whole range of states 22 to
        // 34 and ignores cooldown.
        if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && (fields[3] < 22 || fields[3] > 34)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the action code to facing (3, 5, 7, 11, 13, 15 give 0; 4, 6, 8, 12, 14, 16 give 1) and
     * to moveDir. Codes a and a+8 share a direction. Codes outside these lists, such as 0 and 18,
     * leave both unchanged.
     */
    public final void updateMoveMode() {
        blocked = false;
        switch (action) {
            case 3 : // '\003'
            case 5: // '\005'
            case 7: // '\007'
            case 11: // '\013'
            case 13: // '\r'
            case 15: // '\017'
                facing = 0;
                break;

            case 4 : // '\004'
            case 6: // '\006'
            case 8: // '\b'
            case 12: // '\f'
            case 14: // '\016'
            case 16: // '\020'
                facing = 1;
                break;
        }
        switch (action) {
            case 1 : // '\001'
            case 9: // '\t'
                moveDir = 2;
                break;

            case 2 : // '\002'
            case 10: // '\n'
                moveDir = 3;
                break;

            case 3 : // '\003'
            case 11: // '\013'
                moveDir = 0;
                break;

            case 4 : // '\004'
            case 12: // '\f'
                moveDir = 1;
                break;

            case 5 : // '\005'
            case 13: // '\r'
                moveDir = 4;
                break;

            case 6 : // '\006'
            case 14: // '\016'
                moveDir = 5;
                break;

            case 7 : // '\007'
            case 15: // '\017'
                moveDir = 6;
                break;

            case 8 : // '\b'
            case 16: // '\020'
                moveDir = 7;
                break;
        }
        // Reverse pairs are 2 and 3, 0 and 1, 4 and 7, 5 and 6. For example, with fields[15]=1,
        // action 3 sets moveDir to 0 and marks blocked. Walk or chase then drop to state 0, and
        // idle refreshes the direction on the next tick.
        if (moveDir == 2 && fields[15] == 3) {
            blocked = true;
            return;
        }
        if (moveDir == 3 && fields[15] == 2) {
            blocked = true;
            return;
        }
        if (moveDir == 0 && fields[15] == 1) {
            blocked = true;
            return;
        }
        if (moveDir == 1 && fields[15] == 0) {
            blocked = true;
            return;
        }
        if (moveDir == 4 && fields[15] == 7) {
            blocked = true;
            return;
        }
        if (moveDir == 7 && fields[15] == 4) {
            blocked = true;
            return;
        }
        if (moveDir == 5 && fields[15] == 6) {
            blocked = true;
            return;
        }
        if (moveDir == 6 && fields[15] == 5) {
            blocked = true;
            return;
        }
    }

    public final void updateSkillSlots() {
        // Outside game state 4, no input is turned into an action.
        if (GameState.currentState != 4) {
            action = 0;
            return;
        }
        int i = 0;
        action = 0;
        // Held keys are checked in a fixed order, so when several are held the first match wins.
        if (KeyInput.isHeld(65)) {
            action = 1;
        } else if (KeyInput.isHeld(4098)) {
            action = 2;
        } else if (KeyInput.isHeld(260)) {
            action = 3;
        } else if (KeyInput.isHeld(1032)) {
            action = 4;
        }
        // A completed slot (step -1) takes over when no action is set yet, or when its priority
        // beats that of slot i. Because i starts at 0, whose priority is -1, any completed slot
        // overrides a held-key action. The slot stays completed only while its hold column is 1
        // and its last key is still held, so the action repeats on each such tick.
        for (int j = 0; j < skillSlots.length; j++) {
            if (skillSlots[j][SLOT_STEP] == -1) {
                if (action == 0) {
                    action = skillSlots[j][SLOT_ACTION];
                    i = j;
                    if (skillSlots[j][SLOT_HOLD] != 1 || !KeyInput.isHeld(skillMasks[j][skillMasks[j].length - 1])) {
                        releaseSkillSlot(j);
                    }
                } else if (skillSlots[j][SLOT_PRIORITY] > skillSlots[i][SLOT_PRIORITY]) {
                    releaseSkillSlot(i);
                    action = skillSlots[j][SLOT_ACTION];
                    i = j;
                    if (skillSlots[j][SLOT_HOLD] != 1 || !KeyInput.isHeld(skillMasks[j][skillMasks[j].length - 1])) {
                        releaseSkillSlot(j);
                    }
                }
            } else if (skillSlots[j][SLOT_STEP] >= 0) {
                // In-progress slots count idle ticks and reset when the count is a multiple of
                // their timeout. With a timeout of 1, that happens on the first idle tick.
                skillSlots[j][SLOT_IDLE_FRAMES]++;
                if (skillSlots[j][SLOT_IDLE_FRAMES] % skillSlots[j][SLOT_TIMEOUT] == 0) {
                    releaseSkillSlot(j);
                }
            }
        }
    }

    /**
     * slot -1 resets every slot. Rows at step -2 are never touched, so row 0 stays disabled.
     */
    public final void releaseSkillSlot(int slot) {
        if (slot == -1) {
            for (int i = 0; i < skillSlots.length; i++) {
                if (skillSlots[i][SLOT_STEP] != -2) {
                    skillSlots[i][SLOT_STEP] = 0;
                    skillSlots[i][SLOT_IDLE_FRAMES] = 0;
                }
            }
            return;
        }
        int i = slot;
        if (skillSlots[i][SLOT_STEP] != -2) {
            skillSlots[i][SLOT_STEP] = 0;
            skillSlots[i][SLOT_IDLE_FRAMES] = 0;
        }
    }

    public final void checkSkillSlots() {
        for (int i = 0; i < skillSlots.length; i++) {
            int state;
            // Only slots with a step of 0 or more advance. Completed (-1) and disabled (-2) slots
            // are skipped.
            if ((state = skillSlots[i][SLOT_STEP]) >= 0) {
                // A press that does not include the expected mask resets the slot to step 0. A
                // one-mask row goes from step 0 to 1, which is at least its length, so it
                // completes on a single press.
                if (KeyInput.isHeld(skillMasks[i][state])) {
                    skillSlots[i][SLOT_STEP]++;
                    skillSlots[i][SLOT_IDLE_FRAMES] = 0;
                    if (skillSlots[i][SLOT_STEP] >= skillMasks[i].length) {
                        skillSlots[i][SLOT_STEP] = -1;
                    }
                } else {
                    releaseSkillSlot(i);
                }
            }
        }
    }

    @Override
    public final void changeState(short i) {
        // refreshPending runs before the state is overwritten, and prevState keeps the old code
        // for the switch below.
        refreshPending();
        prevState = fields[3];
        fields[3] = i;
        stateTimer = 0;
        refreshFrame();
        refreshDirection();
        // Leaving idle clears comboStep. Entering stage 5, 6 or 7 then sets it to 0, 1 or 2, so
        // the stage number and comboStep stay matched.
        switch (prevState) {
            case 0: // '\0'
                comboStep = 0;
                break;
        }
        switch (fields[3]) {
            case 1: // '\001'
                targetIndex = -1;
                break;

            case 5: // '\005'
                comboCount = 0;
                comboStep = 0;
                targetIndex = -1;
                break;

            case 6: // '\006'
                comboCount = 0;
                comboStep = 1;
                targetIndex = -1;
                break;

            case 7: // '\007'
                comboCount = 0;
                comboStep = 2;
                targetIndex = -1;
                break;

            case 23: // '\027'
            case 27: // '\033'
                cooldown = 40;
                break;

            case 20: // '\024'
                cooldown = 40;
                break;

            case 33:
                cooldown = 40;
                break;

            case 34:
                cooldown = 40;
                break;
        }
        // Entering a combo stage costs no stamina here, but it is refused when statValues[4] is
        // below statValues[17]. The refusal switches to state 0 and queues a HUD event at the
        // actor's position. The early return skips the refused stage's animation and speed, which
        // the nested call already set for state 0.
        switch (fields[3]) {
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                if (statValues[4] < statValues[17]) {
                    changeState((short) 0);
                    GameState.hudEvents.addElement(new HudEvent(9, -1, fields[8], fields[9]));
                    return;
                }
                break;
        }
        applyStateAnimation();
        // Speed is the average of getSpeed() and statValues[21], capped at 30. For example, 40 and
        // 10 give 25, while 60 and 10 give 35, which is cut to 30.
        statValues[1] = (short) ((getSpeed() + statValues[21]) / 2);
        if (statValues[1] > 30) {
            statValues[1] = 30;
        }
    }

    /**
     * Scans enemyIds in order and keeps the first live enemy that can be interacted with and whose
     * hit box meets the attack box. Type 0 also requires isHittable() and type 1 requires
     * canUse(). Returns whether one was found; any other type returns false with targetIndex at
     * -1.
     */
    public final boolean findTarget(int type) {
        targetIndex = -1;
        int i = 0;
        switch (type) {
            default:
                break;

            case 0: // '\0'
                for (int j = 0; j < GameState.enemyCount; j++) {
                    if (GameState.actors[GameState.enemyIds[j]] == null || !canInteract(GameState.actors[GameState.enemyIds[j]]) || !GameState.actors[GameState.enemyIds[j]].isAlive() || !GameState.actors[GameState.enemyIds[j]].isHittable() || !MathUtil.intersects(attackBox(), GameState.actors[GameState.enemyIds[j]].hitBox())) {
                        continue;
                    }
                    targetIndex = GameState.enemyIds[j];
                    i = 1;
                    break;
                }
                break;

            case 1: // '\001'
                for (int j = 0; j < GameState.enemyCount; j++) {
                    if (GameState.actors[GameState.enemyIds[j]] == null || !canInteract(GameState.actors[GameState.enemyIds[j]]) || !GameState.actors[GameState.enemyIds[j]].isAlive() || !GameState.actors[GameState.enemyIds[j]].canUse() || !MathUtil.intersects(attackBox(), GameState.actors[GameState.enemyIds[j]].hitBox())) {
                        continue;
                    }
                    targetIndex = GameState.enemyIds[j];
                    i = 1;
                    break;
                }
                break;
        }
        if (i != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void performAttacks() {
        if (frameAdvanced() && canAct()) {
            // Combo stages 5 to 7 cost statValues[17] stamina per attacking frame, unless training
            // mode is on with Soldier.flags[4]. When stamina is short the actor enters state 8 and
            // a HUD event is queued, but the hit loop below still runs on this frame.
            if (GameState.trainingMode && Soldier.flags[4] || (fields[3] != 5 && fields[3] != 6 && fields[3] != 7)) {
                ;
            } else if (statValues[4] < statValues[17]) {
                changeState((short) 8);
                GameState.hudEvents.addElement(new HudEvent(9, -1, fields[8], fields[9]));
            } else {
                adjustStamina(-statValues[17]);
            }
            attacked = false;
            for (int lp = 0; lp < GameState.enemyCount; lp++) {
                Actor target;
                if ((target = GameState.actors[GameState.enemyIds[lp]]) != null && canInteract(target) && target.isAlive() && target.isHittable() && MathUtil.intersects(attackBox(), target.hitBox())) {
                    // Dodge roll. It uses the target's statValues[13] percent, or a third of it
                    // while the target is in states 4 to 8; for example, 30 becomes 10 percent. A
                    // dodging target is put into state 9 and takes no damage.
                    if ((target.fields[3] == 4 || target.fields[3] == 5 || target.fields[3] == 6 || target.fields[3] == 7 || target.fields[3] == 8) && MathUtil.chance(target.statValues[13] / 3, 100) || (target.fields[3] != 4 && target.fields[3] != 5 && target.fields[3] != 6 && target.fields[3] != 7 && target.fields[3] != 8) && MathUtil.chance(target.statValues[13], 100)) {
                        target.setState((short) 9);
                        continue;
                    }
                    target.moveDir = headingToward(target.fields[8], fields[8]);
                    target.setState((short) (13 + hitType()));
                    int attackLevel = GameState.sprites[fields[6]].getAttackLevel(fields[7], animCounters[0]);
                    int roll = MathUtil.randomInt(10);
                    // Power is attack plus a random share of it. For example, attack 50 with roll
                    // 7 gives 50*7/100=3, so 53.
                    int bonus = (roll * statValues[6]) / 100;
                    int attackPower = bonus + statValues[6];
                    if (MathUtil.percentChance(statValues[8])) {
                        if (target instanceof Enemy) {
                            ((Enemy) target).criticalHit = true;
                        }
                    } else if (target instanceof Enemy) {
                        ((Enemy) target).criticalHit = false;
                    }
                    if (GameState.trainingMode) {
                        // In training mode the power ignores stats and grows by 2 for each full
                        // tickRate in ageTicks. For example, ageTicks 100 gives 57.
                        attackPower = 53 + (ageTicks / tickRate) * 2;
                    }
                    target.attackTarget(this, attackPower);
                    if (attackLevel > 4) {
                        GameState.vibrate(5, 400);
                    }
                    attacked = true;
                    // Each hit adds one tickRate and rounds down to a multiple. For example,
                    // ageTicks 30 becomes 80 and then 50, which feeds the bestMinutes check in
                    // update().
                    ageTicks += tickRate;
                    ageTicks = ageTicks / tickRate * tickRate;
                }
            }
            // After the enemies, props in the attack box are hit by attackNearby on the same
            // frame.
            attackNearby();
        }
    }

    @Override
    public final boolean takeHit(Actor attacker, int skillBonus) {
        // With flag 8192 set the hit is ignored and false is returned. Every other path returns
        // true.
        if (hasFlag(8192)) {
            return false;
        }
        int dmg;
        // Damage is attacker attack plus skillBonus minus own defence. If that is 0 or less,
        // MathUtil.randomInt(6) supplies it instead; for example, 30+5-40=-5 falls back to the
        // random value.
        if ((dmg = (attacker.statValues[6] + skillBonus) - statValues[7]) <= 0) {
            dmg = MathUtil.randomInt(6);
        }
        // While storyVars[31] is 5 or less, a hit larger than the current value leaves it at 1,
        // with no HUD event and no reflection.
        if (GameState.storyVars[31] <= 5 && statValues[2] < dmg) {
            statValues[2] = 1;
        } else {
            statValues[2] -= dmg;
            // With Soldier.flags[2] set and a living attacker, -dmg is passed to the attacker's
            // takeDamage.
            if (Soldier.flags[2] && attacker.statValues[2] > 0) {
                attacker.takeDamage(-dmg);
                if (attacker instanceof Enemy) {
                    GameState.hudEvents.addElement(new HudEvent(13, dmg, attacker.fields[8] - 20, attacker.fields[9]));
                }
            }
            GameState.hudEvents.addElement(new HudEvent(13, dmg, fields[8] - 20, fields[9]));
        }
        // damageTaken adds the computed damage even when the story guard above absorbed part of
        // it.
        damageTaken += dmg;
        if (statValues[2] <= 0) {
            changeState((short) 33);
            addFlag(16384);
        }
        // A held enemy is let go into state 1 whenever this actor is hit.
        if (targetIndex != -1) {
            GameState.actors[targetIndex].setState((short) 1);
            targetIndex = -1;
        }
        return true;
    }

    /**
     * Direct loss of statValues[2], skipping defence, the story guard, HUD events and releasing a
     * held enemy.
     */
    public final void receiveDamage(int dmg) {
        if (hasFlag(8192)) {
            return;
        }
        statValues[2] -= dmg;
        if (statValues[2] <= 0) {
            changeState((short) 33);
            addFlag(16384);
        }
    }

    private void attackNearby() {
        for (int i = 0; i < GameState.propCount; i++) {
            Actor enemy;
            if ((enemy = GameState.actors[GameState.propIds[i]]) != null && canInteract(enemy) && enemy.isHittable() && MathUtil.intersects(attackBox(), enemy.hitBox())) {
                // Prop damage comes from the current frame's attack level, as (level-1)*20. Level
                // 3 gives 40 and level 1 gives 0. There is no dodge roll.
                enemy.attackTarget(this, (GameState.sprites[fields[6]].getAttackLevel(fields[7], animCounters[0]) - 1) * 20);
                attacked = true;
            }
        }
    }

    @Override
    public final void levelUp() {
        // exp is zeroed rather than reduced by expToNext, so experience beyond the threshold is
        // dropped.
        exp = 0;
        // statValues[11] gains 2 per level. recalcStats with 0 then refills the current values to
        // the new maxima.
        statValues[11] += 2;
        statValues[0]++;
        recalcStats((byte) 0);
        shaking = true;
    }

    public final boolean addPet(Soldier mount) {
        if (mount == null) {
            return false;
        }
        // Overwrites the soldier's level with 6 plus the number already added, so the first gets
        // key "6" and the second "7". The soldier is stored but not attached.
        mount.level = 6 + petCount;
        pets.put(mount.level + "", mount);
        GameState.hudEvents.addElement(new HudEvent(4, mount.getLabel(), fields[8], fields[9]));
        petCount++;
        return true;
    }

    public final void releasePet() {
        if (mount == null) {
            return;
        }
        mount.attached = false;
        // Recalculated with 2 so that the current statValues[2] and [4] are kept rather than
        // refilled.
        recalcStats((byte) 2);
        mount.removeFlag(16);
        mount.removeFlag(8);
        mount.addFlag(8192);
        mount = null;
    }

    public final void attachPet() {
        if (mount == null) {
            return;
        }
        // The mount keeps its actors slot if fields[1] is in range and that slot still holds it.
        // Otherwise it takes a free slot. With no free slot the method returns early, leaving
        // mount set but not attached.
        if (mount.fields[1] < GameState.actors.length && GameState.actors[mount.fields[1]] == mount) {
            ;
        } else {
            int i;
            if ((i = GameState.findFreeSlot()) == -1) {
                return;
            }
            GameState.actors[i] = mount;
            mount.fields[1] = (short) i;
        }
        mount.removeFlag(8192);
        mount.attached = true;
        recalcStats((byte) 2);
        mount.addFlag(16);
        mount.addFlag(8);
        mount.changeState((short) 1);
        // The mount is placed 25 units left of this actor at the same height.
        mount.moveTo((short) (fields[8] - 25), fields[9]);
    }

    public final boolean setPet(Soldier pet) {
        // Refuses null or an already attached soldier. A current mount is released before the new
        // one is attached.
        if (pet == null || pet.attached) {
            return false;
        }
        if (mount != null) {
            releasePet();
        }
        mount = pet;
        attachPet();
        return true;
    }

    @Override
    public final void takeDamage(int amount) {
        // Adds the amount to statValues[2], so positive values heal and negative values hurt.
        // There is no cap against the maximum.
        statValues[2] += amount;
        GameState.hudEvents.addElement(new HudEvent(0, amount, fields[8], fields[9]));
        refreshStats();
    }

    public final void addEnergy(int amount) {
        // energy is first raised to statValues[10] if it lags behind, then the amount is added.
        if (energy < statValues[10]) {
            energy = statValues[10];
        }
        // The stored short is clamped at 32767 while energy keeps the full int. For example,
        // 32760+20 stores 32767 but energy stays 32780. Negative amounts lower it without a HUD
        // event.
        if ((energy += amount) < 32767) {
            statValues[10] = (short) energy;
        } else {
            statValues[10] = 32767;
        }
        if (amount > 0) {
            GameState.hudEvents.addElement(new HudEvent(3, amount, fields[8], fields[9]));
        }
    }

    public static final PlayerUnit selectCharacter(PlayerUnit p) {
        if (p == null) {
            return null;
        }
        // Copies the unit's sprite-set code fields[6] into GameState.selectedRole; null input
        // returns null and changes nothing.
        GameState.selectedRole = (byte) p.fields[6];
        return p;
    }

    public final void addPlayTime(int amount) {
        playTime += amount;
    }

    public final void setTransformed(boolean state) {
        if (state) {
            transformed = true;
            // The three images are static and loaded by name, with the previous image passed to
            // MathUtil.loadImage.
            imgMain = MathUtil.loadImage("luopan", imgMain);
            imgOverlay = MathUtil.loadImage("shan1", imgOverlay);
            imgEffect = MathUtil.loadImage("shan2", imgEffect);
            addFlag(16);
            addFlag(8);
            // Kind 2 selects sprite set 68, and any other kind selects 75.
            fields[6] = kind != 2 ? (short) 75 : (short) 68;
            // applyStateAnimation runs again after changeState, and the frame index is then reset
            // to 0, so the new sprite set starts at its first frame.
            changeState((short) 0);
            applyStateAnimation();
            fields[7] = 0;
            GameState.focusOn(this, 15);
            GameState.scrollTo(fields[8] - 64, fields[9] - 80);
            // When a saved role record exists for the current slot and its target array has the
            // same length, every saved -1 entry clears the matching target. SaveSlots.roleSlots is
            // indexed from currentSlot-1.
            if (SaveSlots.hasRecord("RMS_Role_XK", SaveSlots.currentSlot) && targets.length == SaveSlots.roleSlots[SaveSlots.currentSlot - 1].targets.length) {
                for (int i = 0; i < targets.length; i++) {
                    if (SaveSlots.roleSlots[SaveSlots.currentSlot - 1].targets[i] == -1) {
                        targets[i] = -1;
                    }
                }
            }
        } else {
            // Leaving transformed mode drops the images, reattaches the mount and restores the
            // sprite set from GameState.selectedRole.
            imgMain = null;
            imgOverlay = null;
            imgEffect = null;
            transformed = false;
            attachPet();
            fields[6] = (short) GameState.selectedRole;
            changeState((short) 0);
        }
    }

    public final void updateAi() {
        // Speed is fixed at 4 while transformed, whatever the stats give.
        statValues[1] = 4;
        if (KeyInput.isPressed()) {
            checkSkillSlots();
        }
        updateSkillSlots();
        if (aiActive) {
            // Targets are scanned in order and -1 entries are skipped. The distance is measured
            // from GameState.players[0], not from this instance. For example, dx=6 and dy=8 give
            // 10, which is within 64 but not within 9.
            for (int i = 0; targets != null && i < targets.length; i++) {
                if (targets[i] == -1) {
                    if (i == targets.length - 1 && aiState != 0 && aiState != 3 && aiState != 1) {
                        slideOffset = 0;
                        slideTarget = 18;
                        aiState = 3;
                    }
                } else {
                    int dx = GameState.actors[targets[i]].fields[8] - GameState.players[0].fields[8];
                    int dy = GameState.actors[targets[i]].fields[9] - GameState.players[0].fields[9];
                    int dist;
                    // Within 9 the overlay switches to the close display (aiState 4) and the scan
                    // stops.
                    if ((dist = MathUtil.sqrt(dx * dx + dy * dy)) <= 9) {
                        aiState = 4;
                        targetSlot = i;
                        break;
                    }
                    // Within 64 the distance is recorded. A new target slot restarts the slide-in
                    // (aiState 1), and coming out of the close display goes to 2.
                    if (dist <= 64) {
                        lastDistance = dist;
                        if (targetSlot != i) {
                            targetSlot = i;
                            slideOffset = 0;
                            slideTarget = 18;
                            aiState = 1;
                            break;
                        }
                        if (aiState == 4) {
                            aiState = 2;
                            break;
                        }
                        if (aiState == 0) {
                            aiState = 1;
                        }
                        break;
                    }
                    // When the last target is out of range, a panel that is showing (states 2 or
                    // 4) starts sliding out in state 3 from offset 0.
                    if (i == targets.length - 1 && aiState != 0 && aiState != 3 && aiState != 1) {
                        slideOffset = 0;
                        slideTarget = 18;
                        aiState = 3;
                    }
                }
            }
        }
        // Movement while transformed uses STEP_TABLE frames. Actions 0 and 18 return without
        // moving, and other unlisted codes move along the existing moveDir.
        switch (action) {
            default:
                break;

            case 0: // '\0'
                return;

            case 1: // '\001'
                fields[7] = STEP_TABLE[0];
                moveDir = 2;
                break;

            case 2: // '\002'
                fields[7] = STEP_TABLE[1];
                moveDir = 3;
                break;

            case 3: // '\003'
                fields[7] = STEP_TABLE[2];
                moveDir = 0;
                facing = facingFor(moveDir);
                refreshFrame();
                break;

            case 4: // '\004'
                fields[7] = STEP_TABLE[2];
                moveDir = 1;
                facing = facingFor(moveDir);
                refreshFrame();
                break;

            case 18: // '\022'
                return;
        }
        if (fields[15] != moveDir) {
            refreshDirection();
        }
        moveInDirection(fields[15], statValues[1], statValues[1]);
    }

    /**
     * Draws the normal actor first, then the aiState overlay. Anchor 24 is Graphics.TOP|RIGHT, so
     * x is the image's right edge.
     */
    public final void drawTransformed(Graphics g, int x, int y) {
        super.render(g, x, y);
        if (aiActive) {
            switch (aiState) {
                case 0: // '\0'
                    return;

                case 1: // '\001'
                    // Slide-in moves a third of the remaining gap each frame and snaps when the
                    // next step would be 0. From 0 toward 18 the offsets go 6, 10, 12, 14, 15, 18,
                    // so the image's right edge moves from x=146 to 128 in six frames before state
                    // 2.
                    g.drawImage(imgMain, 128 + slideTarget - slideOffset, 0, 24);
                    if (slideOffset != slideTarget) {
                        slideOffset += (slideTarget - slideOffset) / 3;
                        int remaining = (slideTarget - slideOffset) / 3;
                        if (remaining == 0) {
                            slideOffset = slideTarget;
                        }
                    }
                    if (slideOffset == slideTarget) {
                        aiState = 2;
                        slideOffset = 0;
                        return;
                    }
                    break;

                case 2 : // '\002'
                    blinkTimer++;
                    g.drawImage(imgMain, 128, 0, 24);
                    // The overlay blinks once every lastDistance/2 frames; for example, a distance
                    // of 40 gives every 20 frames. A distance of 0 draws it on every frame.
                    if (lastDistance == 0 || blinkTimer % (lastDistance / 2) == 0) {
                        g.drawImage(imgOverlay, 110, 12, 24);
                        blinkTimer = 0;
                        return;
                    }
                    break;

                case 3 : // '\003'
                    // Slide-out uses the same easing in the opposite direction, from x=128 to 146,
                    // and then hides the panel in state 0.
                    g.drawImage(imgMain, 128 + slideOffset, 0, 24);
                    if (slideOffset != slideTarget) {
                        slideOffset += (slideTarget - slideOffset) / 3;
                        int remaining = (slideTarget - slideOffset) / 3;
                        if (remaining == 0) {
                            slideOffset = slideTarget;
                        }
                    }
                    if (slideOffset == slideTarget) {
                        aiState = 0;
                        return;
                    }
                    break;

                case 4 : // '\004'
                    g.drawImage(imgMain, 128, 0, 24);
                    g.drawImage(imgEffect, 110, 15, 24);
                    break;
            }
        }
    }



    public short stats[];
    /**
     * Tick count inside the current cycle of tickRate. update() resets it at the end of each
     * cycle, and performAttacks adds a full tickRate per hit.
     */
    public int ageTicks;
    public int exp;
    /**
     * Threshold that render compares exp against. It comes from row 11 of the growth table.
     */
    public int expToNext;
    public int tickCounter;
    /**
     * Static, so all PlayerUnit instances share one value. changeState sets it to 40, update()
     * counts it down to -1, and canBeTargeted requires it to be at or below 0.
     */
    public static int cooldown = -1;
    public int tickRate;
    public int damageTaken;
    /**
     * Largest whole number of tickRate units seen in ageTicks when a cycle closed.
     */
    public int bestMinutes;
    public byte colorType;
    public boolean flagL;
    public boolean flagM;
    /**
     * True when the last attack pass hit something. It blocks animation-time accumulation in
     * update().
     */
    public boolean attacked;
    /**
     * Hits queued during a combo stage by action 18, consumed one per finished animation.
     */
    public int comboCount;
    /**
     * Combo stage index 0 to 2, so the current stage state is 5+comboStep.
     */
    private int comboStep;
    public short frameData[];
    private int displayedMinutes;
    /**
     * One-shot request, consumed by the next render call.
     */
    public static boolean showTimer;
    public boolean hasTarget;
    /**
     * Static draw counter, reset on level-up and used to delay clearing the screen flash by at
     * least one draw.
     */
    public static int drawTicks;

    // column indices into each skillSlots row: the key reached in its sequence (-1 all pressed, -2 never),
    // priority, frames since the last key, 1 if the last key must stay held, the action, frames before it resets
    public static int SLOT_STEP = 0;
    public static int SLOT_PRIORITY = SLOT_STEP + 1;
    public static int SLOT_IDLE_FRAMES = SLOT_PRIORITY + 1;
    public static int SLOT_HOLD = SLOT_IDLE_FRAMES + 1;
    public static int SLOT_ACTION = SLOT_HOLD + 1;
    public static int SLOT_TIMEOUT = SLOT_ACTION + 1;

    public int skillSlots[][];
    public int skillMasks[][];
    /**
     * Actor index of the enemy held by the walk state, or -1.
     */
    public int targetIndex;

    public boolean shaking;


    public Hashtable pets;
    /**
     * The single attached Soldier, or null. Only setPet assigns a new one, releasing the previous
     * mount first.
     */
    public Soldier mount;
    public int petCount;
    /**
     * Unclamped running total mirrored into the short statValues[10] by addEnergy.
     */
    public int energy;
    public int playTime;
    public short[][] entries = new short[4][];

    /**
     * When set, update() and render() hand over to updateAi and drawTransformed.
     */
    public boolean transformed;
    /**
     * Selects the transformed sprite set in setTransformed: 2 gives 68, anything else gives 75.
     */
    public short kind;
    static
    {
        FRAME_TABLE = new short[][] {
            new short[] {
                0
            }, new short[] {
                1
            }, new short[] {
                2
            }, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {
                16
            }, {
                17
            }, {
                18
            }, {
                19
            }, {
                20
            }, {
                21
            }, {
                22
            }, {
                23
            }, {
                24
            }, {
                25
            }, {
                26
            }, {
                27
            }, {
                28
            }, {
                29
            }, {
                30
            }, {
                31
            }, {
                32
            }, {
                33
            }, {
                34
            }, {
                35
            }, {
                36
            }, {
                37
            }, {
                38
            }, {
                39
            }, {
                40
            }, {
                41
            }, {
                42
            }, {
                43
            }
        };
    }


    /**
     * Current slide offset, moved toward slideTarget by a third of the gap per frame.
     */
    public int slideOffset;
    public int slideTarget;

    /**
     * Enables the distance scan in updateAi and the overlay in drawTransformed.
     */
    public boolean aiActive;
    /**
     * Actor indices to track while transformed. -1 marks an empty entry.
     */
    public int targets[];
    /**
     * Overlay phase: 0 hidden, 1 sliding in, 2 shown with blinking, 3 sliding out, 4 close
     * display.
     */
    private byte aiState;
    /**
     * Distance to the tracked target when it was last within 64. It sets the blink period in
     * drawTransformed.
     */
    private int lastDistance;
    private int blinkTimer;
    /**
     * Index in targets currently tracked, or -1. A change restarts the slide-in.
     */
    public int targetSlot;


    /**
     * Static images shared by all instances, loaded by setTransformed and cleared when transformed
     * mode ends.
     */
    public static Image imgMain;
    public static Image imgOverlay;
    public static Image imgEffect;

    /**
     * updateAi reads only entries 0 to 2, as the frame index for actions 1 to 4.
     */
    public static final short STEP_TABLE[] = {
        2, 1, 0, 0, 2, 1, 0, 0
    };
}
