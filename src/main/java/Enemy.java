/*
 * Drives one enemy actor on a fixed-step tick. reset copies spawn attributes from attr into stats
 * and builds level-scaled stats; update applies status ticks and airborne physics, lets
 * decideAction pick an aiMode from range boxes around the player, then runs the handler for the
 * state held in attr[3]. Handlers move the actor and change state through setState, which also
 * reselects the animation and movement speed. Combat runs through attackPlayer and hitActors into
 * takeHit and takeDamage, which lower stats[2] and push the enemy into dying states. Static
 * counters and the six spawnSlots are shared by every enemy whose stats[34] is 2; each such enemy
 * is admitted, parked or counted as escaped.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {

	/**
	 * Indexed by state number (attr[3]) to give the animation for that state; applyStateAnimation
	 * skips an empty row, so those states keep whatever animation is already set.
	 */
	public static final short[][] animFrames = {
		{ 0 },
		{ 0 },
		{ 1 },
		{ 2 },
		{ 3 },
		{ 4 },
		{ 5 },
		{ 6 },
		{ 7 },
		{ 8 },
		{ 9 },
		{ },
		{ 11 },
		{ 12 },
		{ 13 },
		{ 14 },
		{ 14 },
		{ 15 },
		{ 16 },
		{ 17 },
		{ 18 },
		{ },
		{ 20 },
		{ 21 },
		{ 22 },
		{ 24 },
		{ },
		{ 27 },
		{ 28 },
		{ 29 },
		{ 30 },
		{ 31 },
		{ 32 },
};
	/**
	 * Doubles the net damage in takeHit; poison ticks clear it first so they are never doubled.
	 */
	public boolean criticalHit;

	public final void reset() {
		// stats needs 51 slots because index 50 is written below.
		setStats(new short[50 + 1]);
		
		this.moveDir = this.attr[15];
		this.facing = this.attr[16];
		
		stats[16] = attr[25];
		stats[17] = attr[26];
		// A missing or non-positive size falls back to a 600 by 200 box; decideAction halves these
		// values to centre the close-range box on the enemy.
		if (stats[16] <= 0)
			stats[16] = 600;
		if (stats[17] <= 0)
			stats[17] = 200;
		
		stats[18] = attr[27];
		stats[19] = attr[28];
		stats[20] = attr[29];
		stats[21] = attr[30];
		stats[22] = attr[31];
		stats[23] = attr[32];

		stats[24] = attr[33];
		stats[25] = attr[34];
		stats[26] = attr[35];
		stats[27] = attr[36];
		stats[28] = attr[37];
		stats[31] = attr[40];

		stats[32] = attr[41];
		stats[29] = attr[38];
		stats[30] = attr[39];

		stats[13] = attr[23];
		
		stats[33] = attr[42];
		stats[34] = attr[43];
		stats[38] = attr[44];
		stats[39] = attr[47];
		stats[40] = attr[48];
		stats[41] = attr[49];
		
		stats[42] = attr[50];
		stats[43] = attr[51];

		stats[47] = attr[52];
		
		stats[44] = attr[45];
		stats[45] = attr[46];
		
		stats[46] = attr[55];
		stats[48] = attr[56];
		stats[49] = attr[53];
		// Stored one lower than the spawn attribute.
		stats[50] = (short) (attr[54] - 1);
		
		// -1 marks each decideAction timer as idle, so the first decision starts from a clean
		// state.
		this.midRangeTimer = -1;
		this.closeRangeTimer = -1;
		this.leftTimer = -1;
		this.rightTimer = -1;
		this.longRangeTimer = -1;
		this.downTimer = -1;
		this.upTimer = -1;
		
		computeStats();
		
		resumeIfIdle();
		
		// Enemies of this kind claim the first free spawn slot (value <= 0), storing their attr[9]
		// and themselves as owner, and are then either admitted to play or parked.
		if (stats[34] == 2) {
			for (int i = 0; i < spawnSlots.length; i++) {
				if (spawnSlots[i] <= 0) {
					spawnSlots[i] = attr[9];
					spawnSlotOwners[i] = this;
					break;
				}
			}
			// The cap on admitted enemies is drawn only while it is 0: 2 to 4 during rounds 0 to
			// 5, and 4 to 6 during rounds 6 to 10.
			if (Enemy.friendRounds <= 5 && Enemy.friendCap == 0) {
				Enemy.friendCap = MathUtil.randomInt(2, 4);
			} else if (Enemy.friendRounds > 5 && Enemy.friendRounds <= 10 && Enemy.friendCap == 0) {
				Enemy.friendCap = MathUtil.randomInt(4, 6);
			}

			if (Enemy.friendCount < Enemy.friendCap) {
				// On a coin flip, up to 6 - friendCap enemies are parked instead of admitted. With
				// a cap of 4, sequenceCount values 0 and 1 pass, so at most two are parked this
				// way. Parking sets flag 8192 and clears 16 and 8, which canUse and canBeTargeted
				// both reject.
				if (MathUtil.randomInt(0, 1) != 0 && Enemy.sequenceCount < 6 - Enemy.friendCap) {
					sequenceCount += 1;
					setFlag(8192);
					clearFlag(16);
					clearFlag(8);
					return;
				}
				this.activate();
				stats[37] = 1;
				if (MathUtil.randomInt(0, 1) == 0) {
					setState((short) 3);
					this.aiMode = 11;
				} else {
					setState((short) 2);
					this.aiMode = 3;
				}
				Enemy.friendCount += 1;
				// A round ends when the admitted count reaches the cap; the cap is not reset here.
				if (friendCount == friendCap) {
					friendRounds += 1;
				}
			} else {
				setFlag(8192);
				clearFlag(16);
				clearFlag(8);
				return;
			}
			
 		}
	}

	/**
	 * Fills the 12 scaledStats from the growth row chosen by stats[44], using the level in
	 * stats[45], then copies the results into the live stat slots.
	 */
	public final void computeStats() {
		
		short level = stats[45];
		
		for (int i = 0; i < 12; i++) {
			short small = StatTable.growth[stats[44]][i][0];
			short medium = StatTable.growth[stats[44]][i][1];
			short big = StatTable.growth[stats[44]][i][2];
			short base = StatTable.growth[stats[44]][i][3];
			
			// cubic growth curve over the enemy level
			int value = ( ( level * level * level * small ) / 100
					+ ( level * level * medium ) / 100
					+ ( level * big ) / 100
					+ ( base / 100 ) );
			
			// The cast to short truncates any value above the short range.
			scaledStats[i] = (short) value;
		}

		// Example: at level 3, entry 1 gains 100 + 2 * 70 = 240 on top of its curve value, and
		// that total becomes both HP and max HP.
		scaledStats[1] += 100;
		scaledStats[1] += (level - 1) * 70;
		
		stats[2] = stats[3] = scaledStats[1]; // HP, max HP
		stats[4] = stats[5] = scaledStats[3];
		stats[6] = scaledStats[4]; // DMG
		stats[7] = scaledStats[5]; // DEF
		stats[8] = scaledStats[6];
		stats[1] = scaledStats[7]; // SPEED

	}

	public final void applyStateAnimation() {
		// State 100 (following a target) always uses animation 1.
		if (attr[3] == 100) {
			super.setAnimation((short) 1);
			return;
		}
		if (attr[3] < animFrames.length && animFrames[attr[3]].length > 0) {
			// Category-18 types that are not enraged and have at least half their HP use
			// animations 28 to 31. With max HP 200 and HP 100 the check 100 >= 100 still passes.
			// States outside the four groups leave the animation unchanged in that case.
			if (GameState.typeCategories[attr[0]] == 18 && !enraged && stats[2] >= stats[3] / 2) {
				if (attr[3] == 1) {
					super.setAnimation((short) 28);
				} else if (attr[3] == 2 || attr[3] == 3) {
					super.setAnimation((short) 29);
				} else if (attr[3] == 4 || attr[3] == 5 || attr[3] == 6) {
					super.setAnimation((short) 30);
				} else if (attr[3] == 13 || attr[3] == 14) {
					super.setAnimation((short) 31);
				}
			} else {
				super.setAnimation(animFrames[attr[3]][0]);
			}
		}
		
	}

	/**
	 * The amount is signed, so callers pass a negative value to deal damage.
	 */
	public final void takeDamage(int amount) {
		stats[2] += amount;
		
		onHealthChanged();
	
		// Enraging happens once, the first time HP drops below half while still positive; state 32
		// idles until its animation finishes. In state 20 a lethal hit is not handled here,
		// because stateBlast moves to state 26 itself.
		if (GameState.typeCategories[attr[0]] == 18 && !enraged && stats[2] < stats[3] / 2 && stats[2] > 0) {
			enraged = true;
			setState((short) 32);
		} else if (stats[2] <= 0 && attr[3] != 20) {
			this.setState((short) 12);
			setFlag(16384);
		}
	}

	/**
	 * Always returns false. The poison and freeze tick runs first: a frozen enemy sets halted and
	 * skips the rest of the tick while the cooldown is below cooldownMax.
	 */
	public final boolean update() {

		halted = false;
		if (cooldown < cooldownMax) {
			cooldown += 1;
			if (poisoned) {
				if (cooldown % GameState.statusInterval == 0) {
					criticalHit = false;
					takeDamage(-damage);
				}
			} else if (frozen) {
				halted = true;
				return false;
			}
		}

		if (airborne) {
			// A step is applied only when the new height would not be negative. Landing happens
			// once attr[9] is back at or below savedY; states 14 and 15 are clamped exactly onto
			// savedY, and in those states a ceiling at 20 turns the actor back down with velocity
			// 1.
			if (attr[9] + velocity >= 0) {
				attr[9] += velocity;
				velocity += gravity;
			}
			if (attr[9] >= savedY) {
				if (attr[3] == 15 || attr[3] == 14)
					attr[9] = savedY;
				
				attr[4] = 0;
				airborne = false;
			} else if (attr[9] <= 20) {
				if (attr[3] == 15 || attr[3] == 14) {
					attr[9] = 20;
					velocity = 1;
				}
			}
		} else
			savedY = attr[9];

		if (resetPending) {
			if (attr[3] != 12 && attr[3] != 13 && attr[3] != 14 && attr[3] != 15
					&& attr[3] != 16 && attr[3] != 22 && attr[3] != 26) {
				this.setState((short) 1);
			}
		}

		// An inactive enemy (stats[37] is 0) is reactivated and re-enters stats[38], but does
		// nothing else this tick.
		if (stats[37] == 0) {
			resume();
			return false;
		}

		if (isDeactivated()) {
			return false;
		}
		
		stateTicks += 1;
		sinceHit += 1;
		
		// Slot-managed enemies keep the aiMode they were given in reset instead of choosing a new
		// one each tick.
		if (stats[34] != 2) {
			this.decideAction();
		}
		this.updateDirection();
		if (frameAdvanced()) {
			onFrameAdvanced();
		}

		switch (attr[3]) {
		case 0:
			this.stateSpawn();
			break;
		case 1:
			this.stateApproach();
			break;
		case 2:
			this.stateAttack();
			break;
		case 3:
			this.stateChase();
			break;
		case 4:
		case 5:
		case 6:
			this.stateRetreat();
			break;
		case 7:
			this.stateCharge();
			break;
		case 8:
			this.stateCast();
			break;
		case 9:
			this.stateWander();
			break;
		case 10:
			this.stateDespawn();
			break;
		case 12:
		case 26:
			this.stateDying();
			break;
		case 13: 
			this.stateShoot();
			break;
		case 14: 
			this.stateFollow();
			break;
		case 15: 
			this.stateSlide();
			break;
		case 16: 
			this.stateStrike();
			break;
		case 17:
		case 18:
			this.stateStun();
			break;
		case 19: 
			this.stateAim();
			break;
		case 20: 
			this.stateBlast();
			break;
		case 22:
			this.stateWait();
			break;
		case 23: 
			this.stateSpecial();
			break;
		case 32:
			idleUntilDone();
			break;
		case 100:
			stateFollowPlayer();
			break;
		}

		// The frame timer is not advanced on a tick where attackPlayer landed a hit.
		if (frameAdvanced() && !attacking) {
			frameInfo[1] += frameDuration();
		}
		return false;
	}
	
	private void idleUntilDone() {
		if (this.animationDone())
			this.setState((short) 1);
	}
	
	/**
	 * Holds the spawn state for 40 ticks, then moves to state 1.
	 */
	public final void stateSpawn() {
		if (stateTicks > 40) {
			this.setState((short) 1);
		}
	}
	
	/**
	 * aiMode 1 to 8 moves to state 2 once the move direction matches attr[15], restarting the
	 * animation until it does; 9 to 16 go to state 3; 17 goes to 8; 18 goes to one of the states 4
	 * to 6 via variant; 19 goes to 24.
	 */
	public final void stateApproach() {
		
		switch (this.aiMode) {
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			
			if (attr[15] != moveDir) {
				this.restartAnimation();
				syncAnimation();
				break;
			}
			setState((short) 2);
			break;
		
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			setState((short) 3);
			break;
			
		case 0:

			// An idle enemy waits 40 ticks, then attacks with 70% odds or otherwise uses state 23.
			if (stateTicks > 40) {
				if (MathUtil.chance(70, 100)) {
					this.setState((short) 2);
				} else {
					this.setState((short) 23);
				}
			}
			move(-1, 0, 0);
			break;
		case 17:
			this.setState((short) 8);
			break;
		case 18:
			this.setState((short) (4 + variant));
			break;
		case 19:
			this.setState((short) 24);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only enemies with attr[21] equal to -1 are activated during reset.
	 */
	public final void resumeIfIdle() {
		if (attr[21] != -1)
			return;
		
		stats[37] = 1;
		this.setState(stats[38]);
	}
	
	public final void resume() {
		stats[37] = 1;
		this.setState(stats[38]);
	}

	public final void stateAttack() {
		
		// reversing is set by updateDirection when the wanted direction opposes attr[15]; the
		// enemy falls back to state 1 instead of walking backwards.
		if (reversing) {
			this.setState((short) 1);
			return;
		}
		
		switch (this.aiMode) {
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			
			if (attr[15] != moveDir) {
				this.restartAnimation();
				syncAnimation();
			}

			// Slot-managed enemies are forced to head and face direction 0, which lowers attr[8],
			// with no vertical speed. Once attr[8] is within one step of 0 they count as escaped
			// and are parked.
			if (stats[34] == 2) {
				attr[15] = 0;
				attr[16] = 0;
				move(attr[15], stats[1], 0);
				if (attr[8] <= stats[1] ) {
					Enemy.escapedCount += 1;
					setFlag(8192);
					clearFlag(16);
					clearFlag(8);
					return;
				}
			} else {
				move(attr[15], stats[1], stats[1]);
			}
			break;
		
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			setState((short) 3);
			break;
			
		case 0:
			this.setState((short) 1);
			break;
		case 17:
			this.setState((short) 8);
			break;
		case 18:
			this.setState((short) (4 + variant));
			break;
		case 19:
			this.setState((short) 24);
			break;
		default:
			break;
		}
	}
	
	public final void stateChase() {
		
		if (reversing) {
			this.setState((short) 1);
			return;
		}
		
		switch (this.aiMode) {
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			
			if (attr[15] != moveDir) {
				this.restartAnimation();
				syncAnimation();
			}
			move(attr[15], stats[1], stats[1]);
			break;
			
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			
			if (attr[15] != moveDir) {
				this.restartAnimation();
				syncAnimation();
			}
			
			if (stats[34] == 2) {
				attr[15] = 0;
				attr[16] = 0;
				move(attr[15], stats[1], 0);
				if (attr[8] <= stats[1] ) {
					Enemy.escapedCount += 1;
					setFlag(8192);
					clearFlag(16);
					clearFlag(8);
					return;
				}
			} else {
				move(attr[15], stats[1], stats[1]);
			}
			
			break;
			
		case 0:
			this.setState((short) 1);
			break;
		case 17:
			this.setState((short) 8);
			break;
		case 18:
			this.setState((short) 7);
			break;
		case 19:
			this.setState((short) 24);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Walks along the chosen heading and tests for a hit on each new frame. When the animation
	 * ends, it returns to the state that matches the aiMode group.
	 */
	public final void stateRetreat() {
		
		this.moveDir = headingFor(attr[16]);
		syncAnimation();
		
		move(attr[15], stats[1], stats[1]);
		
		if (frameAdvanced()) {
			this.attackPlayer();
		}
		
		switch (this.aiMode) {
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			
			if (this.animationDone()) {
				this.setState((short) 2);
			}
			if (attr[15] != moveDir) {
				this.restartAnimation();
				this.syncAnimation();
			}
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			
			if (this.animationDone()) {
				this.setState((short) 3);
			}
			if (attr[15] != moveDir) {
				this.restartAnimation();
				this.syncAnimation();
			}
			break;
			
		case 0:
			
			if (this.animationDone()) {
				this.setState((short) 1);
			}
			break;
		case 17:
			this.setState((short) 8);
			break;
		case 18:
			
			if (this.animationDone()) {
				this.setState((short) 1);
			}
			break;
		case 19:
			this.setState((short) 24);
			break;
		default:
			break;
		}
	}
	
	public final void stateCharge() {
		
		if (this.animationDone()) {
			this.setState((short) 1);
		}
		
		move(attr[15], stats[1], stats[1]);
		
		if (frameAdvanced()) {
			this.attackPlayer();
		}
	}
	
	public final void stateCast() {
		
		if (this.animationDone()) {
			this.setState((short) 1);
		}
		
		move(attr[15], stats[1], stats[1]);
		
		if (frameAdvanced()) {
			this.attackPlayer();
		}
	}
	
	/**
	 * Re-aims toward the player every tick, using the 8-sector direction.
	 */
	public final void stateWander() {
		
		this.moveDir = headingFor(this.facingFor(this.directionTo(
				GameState.player.attr[8],
				GameState.player.attr[9],
				8)));
		syncAnimation();
		
		if (this.animationDone()) {
			this.setState((short) 1);
		}
		
		move(attr[15], stats[1], stats[1]);
	}
	
	public final void stateDespawn() {
		
		// Ends after 30 ticks, or at once when the player has no target, and also returns the
		// player to state 0.
		if (stateTicks > 30 || GameState.player.targetIndex == -1) {
			this.setState((short) 1);
			this.notifyPlayer((short) 0);
		}
	}
	
	public final void stateDying() {
		// Experience is granted once, on the first dying tick. A player 15 or more levels above
		// the enemy gets only 1 point outside event and boss battles: at player level 40, an enemy
		// of level 25 gives 1 and an enemy of level 26 gives scaledStats[11].
		if (!expGiven) {
			short passiveExp = this.scaledStats[11];
			
			if (GameState.players[0].stats[0] - 15 >= stats[45]
					&& !GameState.eventBattle
					&& !GameState.bossBattle) {
				GameState.player.exp += 1;
			} else {
				GameState.player.exp += passiveExp;
			}
			stateTicks = 2;
			expGiven = true;
		} else if (this.animationDone()) {
			// When the death animation ends, the enemy is parked through the same flags used for
			// slot parking.
			setFlag(8192);
			clearFlag(16);
			clearFlag(8);
		}
		
		move(attr[15], stats[1], stats[1]);
	}
	
	public final void stateShoot() {
		
		// Landing is deferred until the actor is no longer airborne, and the height is then
		// snapped to the ground line.
		if (this.animationDone() && !airborne) {
			attr[9] = savedY;
			this.setState((short) 1);
		}
		
		move(attr[15], moveSpeed(), stats[1]);
		
		// The current frame's speed, when non-zero, overrides the movement speed set by setState.
		if (frameAdvanced() && frameSpeed() != 0)
			stats[1] = (short) frameSpeed();
	}
	
	public final void stateFollow() {
		
		if (this.animationDone() && !airborne) {
			attr[9] = savedY;
			this.setState((short) 1);
		}
		
		move(attr[15], moveSpeed(), stats[1]);
	}
	
	public final void stateSlide() {
		
		if (this.animationDone()) {
			this.setState((short) 22);
		}
		
		this.hitActors();
		
		move(attr[15], stats[1], stats[1]);
		
		// On top of move, directions 0 and 1 push attr[8] by moveSpeed, and the result is clamped
		// inside the map: attr[8] = -3 becomes 8.
		if (attr[15] == 0)
			attr[8] -= this.moveSpeed();
		else if (attr[15] == 1)
			attr[8] += this.moveSpeed();
		
		if (attr[8] <= 0)
			attr[8] = 8;
		else if (attr[8] >= GameState.tileMap.pixelWidth)
			attr[8] = (short) (GameState.tileMap.pixelWidth - 8);
	}
	
	public final void stateStrike() {
		
		if (this.animationDone()) {
			this.setState((short) 22);
		}
		
		this.hitActors();
		
		move(attr[15], stats[1], stats[1]);
	}
	
	/**
	 * Both stun states lead into state 10 when their animation finishes.
	 */
	public final void stateStun() {
		if (this.animationDone()) {
			this.setState((short) 10);
		}
	}
	
	public final void stateAim() {
		if (this.animationDone()) {
			this.setState((short) 22);
		}
		
		move(attr[15], stats[1], stats[1]);
	}
	
	public final void stateBlast() {
		if (this.animationDone()) {
			// Death is resolved here instead of in takeDamage: with no HP left the enemy goes to
			// state 26 with flag 16384, otherwise to state 22.
			if (stats[2] <= 0) {
				this.setState((short) 26);
				setFlag(16384);
			} else
				this.setState((short) 22);
		}
		
		this.hitActors();
		
		move(attr[15], stats[1], stats[1]);
	}
	
	public final void stateWait() {
		if (this.animationDone()) {
			this.setState((short) 1);
		}
		
		move(-1, 0, 0);
	}
	
	public final void stateSpecial() {
		if (stateTicks > 40) {
			this.setState((short) 1);
		}
	}
	
	public final void stateFollowPlayer() {
		moveTowardTarget();
	}
	
	/**
	 * Steps toward (targetX, targetY) one axis at a time, horizontal first. If both coordinates
	 * already match, the direction stays 1.
	 */
	public final void moveTowardTarget() {
		
		int dir = 1;
		
		if (attr[8] < targetX)
			dir = 1;
		else if (attr[8] > targetX)
			dir = 0;
		else {
			if (attr[9] < targetY)
				dir = 3;
			else if (attr[9] > targetY)
				dir = 2;
		}
		
		if (dir != attr[15]) {
			setDirection((short) dir);
			facing = facingFor((short) dir);
			restartAnimation();
		}
		
		// A failed move counts as blocked; four blocked steps end the walk.
		if (!move(attr[15], 0, 0))
			blockedSteps += 1;
		// snap onto the target once it has been passed
		switch (attr[15]) {
		case 0:
			if (prevX < targetX)
				attr[8] = targetX;
			break;
		case 1:
			if (prevX > targetX)
				attr[8] = targetX;
			break;
		case 2:
			if (prevY < targetY)
				attr[9] = targetY;
			break;
		case 3:
			if (prevY > targetY)
				attr[9] = targetY;
			break;
		default:
	 		break;
		}
		
		// On arrival or after four blocked steps, the enemy returns to state 1, takes targetDir,
		// and releases flag 2048 by decrementing pendingCount once.
		if (blockedSteps >= 4 || (attr[8] == targetX && attr[9] == targetY)) {
			this.setState((short) 1);
			setDirection(targetDir);
			facing = facingFor(targetDir);
			restartAnimation();
			if (hasFlag(2048)) {
				clearFlag(2048);
				pendingCount -= 1;
			}
		}
	}
	
	public final void render(
			Graphics g,
			int renderX,
			int renderY) {
		
		Drawable d;
		if ((d = this.getDrawable()) == null) {
			return;
		}
		
		// The last argument is true when attr[16] is 0, which picks the mirrored drawing for that
		// facing.
		d.draw(g,
				attr[7],
				frameInfo[0],
				renderX,
				renderY,
				attr[16] == 0);
		
		// When the enemy is visible, halted or forced, and the player is not shaking, the same
		// cooldown, poison and freeze tick as in update runs here. Animation 11 also calls update
		// from render.
		if ((visible || halted || forceUpdate)
				&& !GameState.player.shaking) {
			if (attr[7] == 11) {
				this.update();
			}
			halted = false;
			if (cooldown < cooldownMax) {
				cooldown += 1;
				if (poisoned) {
					if (cooldown % GameState.statusInterval == 0) {
						criticalHit = false;
						takeDamage(-damage);
					}
				} else if (frozen) {
					halted = true;
				}
			}
		}
		
		// Parked enemies are drawn without a health bar.
		if (!hasFlag(8192))
			drawHealthBar(g, stats[2], stats[3]);
	}

	public final byte[][] getFrames() {return null;}

	public final boolean canBeTargeted() {
		
		// HP of -1 or lower and the two dying states always block targeting. HP of exactly 0
		// passes this first check.
		if ( (stats != null && stats[2] <= -1)
				|| attr[3] == 12
				|| attr[3] == 26) {
			return false;
		}
		
		// States 13 and 14 are targetable only within their last 8 frames: with a length of 20,
		// frame 13 gives 7 and passes. States 15 and 16 need a negative remainder. A frozen enemy
		// is targetable even when this test fails.
		if (hasFlag(16)
				&& hasFlag(8)
				&& !hasFlag(8192)
				&& attr[3] != 12
				&& (attr[3] != 13 || animLength() - animFrame() < 8)
				&& (attr[3] != 14 || animLength() - animFrame() < 8)
				&& (attr[3] != 15 || animLength() - animFrame() < 0)
				&& (attr[3] != 16 || animLength() - animFrame() < 0)
				&& attr[3] != 22
				&& attr[3] != 26
				&& attr[3] != 20
				&& attr[3] != 32) {
			return true;
		} else if (frozen)
			return true;
		
		return false;
	}
	
	public final boolean canUse() {
		
		// Only HP of exactly -1 is rejected here; the flag and state checks below decide the rest.
		if (stats != null && stats[2] == -1) {
			return false;
		}
		
		if (hasFlag(16)
				&& hasFlag(8)
				&& !hasFlag(8192)
				&& attr[3] != 12
				&& attr[3] != 15
				&& attr[3] != 16
				&& attr[3] != 22) {
			return true;
		}
			
			return false;
	}
	
	/**
	 * Recomputes facing toward the player and maps aiMode to moveDir: groups 1 to 8 and 9 to 16
	 * share the same eight headings.
	 */
	public final void updateDirection() {
		reversing = false;
		facing = this.facingFor(this.directionTo(
				GameState.player.attr[8],
				GameState.player.attr[9],
				8));
		
		switch (this.aiMode) {
		case 1:
		case 9:
			moveDir = 2;
			break;
		case 2:
		case 10:
			moveDir = 3;
			break;
		case 3:
		case 11:
			moveDir = 0;
			break;
		case 4:
		case 12:
			moveDir = 1;
			break;
		case 5:
		case 13:
			moveDir = 4;
			break;
		case 6:
		case 14:
			moveDir = 5;
			break;
		case 7:
		case 15:
			moveDir = 6;
			break;
		case 8:
		case 16:
			moveDir = 7;
			break;
		}
		
		// moveDir points against the current direction
		if (moveDir == 2 && attr[15] == 3) {
			reversing = true;
		} else if (moveDir == 3 && attr[15] == 2) {
			reversing = true;
		} else if (moveDir == 0 && attr[15] == 1) {
			reversing = true;
		} else if (moveDir == 1 && attr[15] == 0) {
			reversing = true;
		} else if (moveDir == 4 && attr[15] == 7) {
			reversing = true;
		} else if (moveDir == 7 && attr[15] == 4) {
			reversing = true;
		} else if (moveDir == 5 && attr[15] == 6) {
			reversing = true;
		} else if (moveDir == 6 && attr[15] == 5) {
			reversing = true;
		}
		
		// Growth row 5 always faces and heads in direction 1.
		if (stats[44] == 5) {
			facing = 1;
			moveDir = 1;
		}
	}
	
	/**
	 * Chooses aiMode from nested range boxes around the enemy. Each branch runs one timer: -1
	 * means idle, and a started timer counts down by one per call. While a timer is the only one
	 * running, its branch is selected again without any overlap or chance test. A timer set to 15
	 * keeps its branch until it passes 0 back to -1.
	 */
	public final void decideAction() {
		
		this.aiMode = 0;
		int distSq;
		int diffX, diffY;
		diffX = Math.abs((attr[8] - GameState.player.attr[8]) * (attr[8] - GameState.player.attr[8])
				+ (attr[9] - GameState.player.attr[9]) * (attr[9] - GameState.player.attr[9]));
		
		// distSq receives the square root of the summed squares, so it holds the straight-line
		// distance.
		distSq = MathUtil.sqrt(
				 diffX);
		diffX = Math.abs(attr[8] - GameState.player.attr[8]);
		diffY = Math.abs(attr[9] - GameState.player.attr[9]);
		
		// Off screen (the view widened by 10 on each side), the enemy heads toward the player: 80%
		// use the group 9 to 16, 16% the group 1 to 8, and the rest use aiMode 18.
		if (!MathUtil.containsPoint(attr[8], attr[9],
				new short[] {
						(short) (GameState.viewBounds[0] - 10),
						GameState.viewBounds[1],
						(short) (GameState.viewBounds[2] + 10),
						GameState.viewBounds[3]
				})) {
			this.midRangeTimer = -1;
			this.leftTimer = -1;
			this.rightTimer = -1;
			this.longRangeTimer = -1;
			this.upTimer = -1;
			this.downTimer = -1;
			
			short dir;
			if (closeRangeTimer <= -1) {
				closeRangeTimer = 15;
			} else
				if (closeRangeTimer > -1)
					closeRangeTimer -= 1;
			
			dir = this.directionTo(
					GameState.player.attr[8],
					GameState.player.attr[9],
					8);
			
			if (MathUtil.chance(80, 100)) {
				
				if (GameState.tileMap.isBlocked(
						attr[8] + 16,
						attr[9])
					|| GameState.tileMap.isBlocked(
							attr[8] - 16,
							attr[9]))
					this.aiMode = 2;
				
				switch (dir) {
				case 0:
					this.aiMode = 11;
					break;
				case 1:
					this.aiMode = 12;
					break;
				case 2:
					this.aiMode = 9;
					break;
				case 3:
					this.aiMode = 10;
					break;
				case 4:
					this.aiMode = 13;
					break;
				case 5:
					this.aiMode = 14;
					break;
				case 6:
					this.aiMode = 15;
					break;
				case 7:
					this.aiMode = 16;
					break;
				}
			} else {
				
				if (MathUtil.chance(80, 100)) {
					
					switch (dir) {
					case 0:
						this.aiMode = 3;
						break;
					case 1:
						this.aiMode = 4;
						break;
					case 2:
						this.aiMode = 1;
						break;
					case 3:
						this.aiMode = 2;
						break;
					case 4:
						this.aiMode = 5;
						break;
					case 5:
						this.aiMode = 6;
						break;
					case 6:
						this.aiMode = 7;
						break;
					case 7:
						this.aiMode = 8;
						break;
					}
						
					} else {
						this.aiMode = 18;
					}
				}
			
			return;
		}
			
		// The close range is taken when only its timer runs, or when the player's 10 by 20 box
		// above the feet overlaps the stats[16] by stats[17] box and a stats[28] percent roll
		// succeeds with no other timer running.
		if ((closeRangeTimer > -1
				&& midRangeTimer <= -1
				&& leftTimer <= -1
				&& rightTimer <= -1
				&& longRangeTimer <= -1
				&& upTimer <= -1
				&& downTimer <= -1)
				
			|| MathUtil.intersects(
					new short[] {
						(short) (GameState.player.attr[8] - 5),
						(short) (GameState.player.attr[9] - 20),
						(short) (GameState.player.attr[8] + 5),
						GameState.player.attr[9]
					},
					new short[] {
						(short) (attr[8] - stats[16] / 2),
						(short) (attr[9] - stats[17] / 2),
						(short) (attr[8] + stats[16] / 2),
						(short) (attr[9] + stats[17] / 2)
					}
			) && MathUtil.percentChance(stats[28])
			
				&& midRangeTimer <= -1
				&& leftTimer <= -1
				&& rightTimer <= -1
				&& longRangeTimer <= -1
				&& upTimer <= -1
				&& downTimer <= -1) {
			// Within 16 pixels and 4 rows of height, the enemy starts a one-step long-range timer
			// and picks a random variant for states 4 to 6; otherwise it walks toward the player
			// and restarts the close timer.
			if (distSq <= 16
					&& diffY <= 4) {
				
				closeRangeTimer = -1;
				midRangeTimer = -1;
				leftTimer = -1;
				rightTimer = -1;
				downTimer = -1;
				upTimer = -1;
				if (longRangeTimer <= -1) {
					longRangeTimer = 1;
				} else if (longRangeTimer > -1) {
					longRangeTimer -= 1;
				}
				
				this.aiMode = 18;
				variant = MathUtil.randomInt(3);
			} else {
				this.midRangeTimer = -1;
				this.leftTimer = -1;
				this.rightTimer = -1;
				this.longRangeTimer = -1;
				this.upTimer = -1;
				this.downTimer = -1;
			
				short dir;
				if (closeRangeTimer <= -1) {
					closeRangeTimer = 15;
				} else
					if (closeRangeTimer > -1)
						closeRangeTimer -= 1;
				
				dir = this.directionTo(
						GameState.player.attr[8],
						GameState.player.attr[9],
						8);
				
				switch (dir) {
				case 0:
					this.aiMode = 3;
					break;
				case 1:
					this.aiMode = 4;
					break;
				case 2:
					this.aiMode = 1;
					break;
				case 3:
					this.aiMode = 2;
					break;
				case 4:
					this.aiMode = 5;
					break;
				case 5:
					this.aiMode = 6;
					break;
				case 6:
					this.aiMode = 7;
					break;
				case 7:
					this.aiMode = 8;
					break;
				}
				
			}
		} else if ((midRangeTimer > -1
				&& closeRangeTimer <= -1
				&& leftTimer <= -1
				&& rightTimer <= -1
				&& longRangeTimer <= -1
				&& upTimer <= -1
				&& downTimer <= -1)
				
			|| MathUtil.intersects(
					new short[] {
						(short) (GameState.player.attr[8] - 5),
						(short) (GameState.player.attr[9] - 20),
						(short) (GameState.player.attr[8] + 5),
						GameState.player.attr[9]
					},
					new short[] {
						(short) (attr[8] - stats[18] / 2),
						(short) (attr[9] - stats[19] / 2),
						(short) (attr[8] + stats[18] / 2),
						(short) (attr[9] + stats[19] / 2)
			}) && MathUtil.percentChance(stats[31])
				
				&& closeRangeTimer <= -1
				&& leftTimer <= -1
				&& rightTimer <= -1
				&& longRangeTimer <= -1
				&& upTimer <= -1
				&& downTimer <= -1) {
			
			this.closeRangeTimer = -1;
			this.leftTimer = -1;
			this.rightTimer = -1;
			this.longRangeTimer = -1;
			this.downTimer = -1;
			this.upTimer = -1;
			
			if (midRangeTimer <= -1) {
				midRangeTimer = 15;
			} else if (midRangeTimer > -1) {
				midRangeTimer -= 1;
			}
			
			byte dir = this.directionIndex(this.directionTo(
					GameState.player.attr[8],
					GameState.player.attr[9],
					8));
			
			switch (dir) {
			case 0:
				this.aiMode = 3;
				break;
			case 1:
				this.aiMode = 4;
				break;
			case 2:
				this.aiMode = 1;
				break;
			case 3:
				this.aiMode = 2;
				break;
			case 4:
				this.aiMode = 5;
				break;
			case 5:
				this.aiMode = 6;
				break;
			case 6:
				this.aiMode = 7;
				break;
			case 7:
				this.aiMode = 8;
				break;
			}
		} else if ((longRangeTimer > -1
				&& midRangeTimer <= -1
				&& leftTimer <= -1
				&& rightTimer <= -1
				&& closeRangeTimer <= -1
				&& upTimer <= -1
				&& downTimer <= -1)
		
				|| MathUtil.intersects(
						new short[] {
							(short) (GameState.player.attr[8] - 5),
							(short) (GameState.player.attr[9] - 20),
							(short) (GameState.player.attr[8] + 5),
							GameState.player.attr[9]
						},
						new short[] {
							(short) (attr[8] - stats[20] / 2),
							(short) (attr[9] - stats[21] / 2),
							(short) (attr[8] + stats[20] / 2),
							(short) (attr[9] + stats[21] / 2)
						}) && MathUtil.percentChance(stats[32])

					&& midRangeTimer <= -1
					&& leftTimer <= -1
					&& rightTimer <= -1
					&& closeRangeTimer <= -1
					&& upTimer <= -1
					&& downTimer <= -1) {
				if (distSq > 16
						|| diffY > 4) {
					
					closeRangeTimer = -1;
					midRangeTimer = -1;
					leftTimer = -1;
					rightTimer = -1;
					downTimer = -1;
					upTimer = -1;
					if (longRangeTimer <= -1) {
						longRangeTimer = 5;
					} else if (longRangeTimer > -1) {
						longRangeTimer -= 1;
					}
					this.aiMode = 18;
					variant = MathUtil.randomInt(3);
				} else {
					closeRangeTimer = -1;
					leftTimer = -1;
					rightTimer = -1;
					longRangeTimer = -1;
					downTimer = -1;
					upTimer = -1;
					if (midRangeTimer <= -1) {
						midRangeTimer = 15;
					} else if (midRangeTimer > -1) {
						midRangeTimer -= 1;
					}
					
					return;
				}
			} else {
				// Outside every box, a far player starts the two-step downTimer with aiMode 0, and
				// a near player restarts the mid-range timer.
				if (distSq > 16
						|| diffY > 4) {
					
					closeRangeTimer = -1;
					midRangeTimer = -1;
					leftTimer = -1;
					longRangeTimer = -1;
					upTimer = -1;
					rightTimer = -1;
					if (downTimer <= -1) {
						downTimer = 2;
					} else if (downTimer > -1) {
						downTimer -= 1;
					}
					
					this.aiMode = 0;
					return;
				}
				
				closeRangeTimer = -1;
				leftTimer = -1;
				rightTimer = -1;
				longRangeTimer = -1;
				downTimer = -1;
				upTimer = -1;
				if (midRangeTimer <= -1) {
					midRangeTimer = 15;
				} else if (midRangeTimer > -1) {
					midRangeTimer -= 1;
				}
			}
	}
	
	/**
	 * Offset from state 4 used for aiMode 18; cleared whenever state 1 is left.
	 */
	private int variant;
	private boolean reversing;
	private boolean enraged = false;
	
	private int aiMode;
	public int midRangeTimer = -1;
	public int closeRangeTimer = -1;
	public int leftTimer = -1;
	public int rightTimer = -1;
	public int longRangeTimer = -1;
	public int upTimer = -1;
	public int downTimer = -1;
	public int sinceHit;
	
	/**
	 * Resets stateTicks and the animation before choosing the new animation, then reads the
	 * movement speed into stats[1] after that animation is set.
	 */
	public final void setState(short state) {
		
		prevState = attr[3];
		attr[3] = state;
		
		stateTicks = 0;
		restartAnimation();
		syncAnimation();
		switch (prevState) {
		case 1: // approach
			
			variant = 0;
			break;
		}
		
		switch (attr[3]) {
		// Entering state 10 marks the enemy active.
		case 10: //despawn
			stats[37] = 1;
			break;
		}
		
		applyStateAnimation();
		stats[1] = (short) this.moveSpeed();
	}
	
	public final void notifyPlayer(short state) {
		GameState.player.setState(state);
	}
	
	/**
	 * On an attack frame, every other listed enemy that can be hit, can be targeted and overlaps
	 * the attack box is turned toward this enemy, put into state 13 + hitType, and hit for
	 * stats[6] - 5. Props are then hit for 0.
	 */
	public final void hitActors() {
		if (frameAdvanced()
				&& hasAttackFrame()) {
			Actor f;
			for (int i = 0; i < GameState.enemyCount; i += 1) {
				if (((f = GameState.actors[GameState.enemyIds[i]]) != null)
						&& f != this
						&& canInteract(f)
						&& f.isHittable()
						&& f.canBeTargeted()
								&& MathUtil.intersects(
										attackBox(),
										f.hitBox())) {
					
					
					f.moveDir = headingToward(f.attr[8], attr[8]);
					f.facing = attr[16];
					
					f.setState((short) (13 + hitType()));
					f.takeHit(this, stats[6] - 5);
				}
			}
			damageOthers();
		}
	}
	
	private void damageOthers() {
		Actor f;
		for (int i = 0; i < GameState.propCount; i += 1) {
			if (((f = GameState.actors[GameState.propIds[i]]) != null)
					&& canInteract(f)
					&& f.canBeTargeted()
							&& MathUtil.intersects(
									attackBox(),
									f.hitBox())) {
				f.takeHit(this, 0);
			}
		}
	}
	
	public final void attackPlayer() {
		if (frameAdvanced()
				&& hasAttackFrame()) {
			// attacking stays true only when this frame's hit lands, which stops update from
			// advancing frameInfo[1].
			attacking = false;
			if (GameState.player != null
					&& GameState.player.canBeTargeted()
					&& canInteract(GameState.player)
					&& MathUtil.intersects(
							attackBox(),
							GameState.player.hitBox())) {
				
				GameState.player.moveDir = headingToward(GameState.player.attr[8], attr[8]);
				GameState.player.facing = mirrorFacing(attr[16]);
				
				// The player reacts with state 23 + hitType. An attack level above 1 on the
				// current sprite frame also vibrates.
				GameState.player.setState((short) (23 + hitType()));
				final int attackLevel = GameState.sprites[attr[6]].getAttackLevel(
						attr[7],
						frameInfo[0]);
				GameState.player.takeHit(this, stats[6]);
				if (attackLevel > 1)
					GameState.vibrate(1, 400);
				attacking = true;
			}
			damageOthers();
		}
	}
	
	public static int friendRounds = 0;
	public static int friendCap = 0;
	public static int friendCount = 0;
	public static int sequenceCount = 0;
	public static int escapedCount = 0;
	
	/**
	 * Six shared slots for slot-managed enemies; a slot counts as free while its value is 0 or
	 * less.
	 */
	public static int[] spawnSlots;
	public static Enemy[] spawnSlotOwners;
	
	static {
		Enemy.spawnSlots = new int[6];
		Enemy.spawnSlotOwners = new Enemy[6];
	}
	
	/**
	 * Returns false when the hit is ignored or kills the enemy. A non-zero launch velocity lifts a
	 * grounded enemy, recording the ground line first.
	 */
	public final boolean takeHit(final Actor attacker, final int damage) {

		velocity = (short) launchVelocity();
		gravity = (short) launchGravity();

		if (!airborne && velocity != 0) {
			airborne = true;
			attr[4] = 100;
			savedY = attr[9];
		}
		
		if (hasFlag(8192)
				|| hasFlag(16384)) {
			this.setState((short) 12);
			return false;
		}
		
		if (stats[37] == 0) {
			stats[37] = 1;
		}
		
		// Net damage is damage - DEF, doubled on a critical hit; anything at or below 0 deals 1.
		// Example: 50 - 20 = 30; with Soldier.flags[0] set, 6 is added, and ageTicks / tickRate =
		// 45 gives rc 4, which adds 30 * 4 / 100 = 1, so HP drops by 37.
		int val = damage;
		
		val -= stats[7];
		if (criticalHit)
			val <<= 1;
		if (val <= 0)
			this.takeDamage(-1);
		else {
			int convert = 0;
			if (Soldier.flags[0]) {
				convert += val / 5;
			} else if (Soldier.flags[3]) {
				GameState.players[0].takeDamage(val + val / 5);
			}
			
			int rc = GameState.player.ageTicks / GameState.player.tickRate;
			rc /= 10;
			if (rc != 0) {
				convert += (val * rc) / 100;
			}
			this.takeDamage(-(val + convert));
		}
		PlayerUnit.showTimer = true;
		

		if (stats[2] <= 0) {
			this.cooldown = 0;
			frozen = false;
			return false;
		}
		
		if (GameState.players[0].stats[22] == -1) {
			this.damage = 0;
		}

		PlayerUnit.showTimer = true;
		// stats[15] refills from stats[14] once more than 5 ticks have passed since the last hit,
		// then drops by the attacker's stats[6].
		if (sinceHit > 5) {
			stats[15] = stats[14];
		}
		sinceHit = 0;
		stats[15] -= attacker.stats[6];
		
		return true;
	}
	
	/**
	 * Per-level values from the growth table; entry 11 is the experience awarded on death.
	 */
	public final short[] scaledStats = new short[12];
	
	public static final short[] limits = {
		0, 30
	};

	public boolean attacking;
	private boolean expGiven;

	public final short directionTo(final int x2, final int y2, final int n) {
		return sectorFromAngle(
				x2 - attr[8],
				y2 - attr[9],
				n);
	}
	
	public final byte directionIndex(final int dir) {
		return this.facingFor(dir);
	}
	
	// maps the angle of the offset to one of eight direction sectors
	public final static short sectorFromAngle(
			final int xDiff, final int yDiff, final int n) {
		final int angle = MathUtil.angleOf(xDiff, yDiff);
		switch (n) {
		case 8: {
			if (16 < angle && angle <= 48) {
				return 7;
			} else if (48 < angle && angle <= 80) {
				return 3;
			} else if (80 < angle && angle <= 112) {
				return 6;
			} else if (112 < angle && angle <= 144) {
				return 0;
			} else if (144 < angle && angle <= 176) {
				return 4;
			} else if (176 < angle && angle <= 208) {
				return 2;
			} else if (208 < angle && angle <= 240) {
				return 5;
			} else {
				return 1;
			}
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Ground height saved when the enemy leaves the ground; landing and the shoot and follow
	 * states snap back to it.
	 */
	public short savedY;
	
	public boolean airborne;
	public short velocity;
	public short gravity;

	/**
	 * cooldown counts up to cooldownMax; while it is lower, poison deals damage every
	 * statusInterval ticks or freezing halts the enemy.
	 */
	public short cooldownMax;
	public short damage;
	public short cooldown;
	public boolean frozen;

	public boolean poisoned;
}
