/*
 * Exercises combat rules on real Enemy and PlayerUnit objects. The GameState statics they share
 * are reset before each test, so no test sees another's hero, stage or actor list. Each enemy is
 * built from one record by enemy() and then reset. Private state such as aiMode is read by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules fighting rests on: damage taken by enemies and the hero, directions, the AI's choice, levels.
public class FightRulesTest {
    PlayerUnit hero;

    @BeforeClass
    public static void device() {
        GameHarness.start(); // the animation sets' sheets need a device
    }

    @Before
    public void world() {
        // Sprites are cleared so that only the test that loads them has animation data.
        // storyVars[31] of 10 is the stage where the hero can die; the guarded test sets it to 5.
        GameState.sprites = null;
        GameState.typeCategories = new byte[] { 0, 1 };
        GameState.storyVars[31] = 10;
        hero = new PlayerUnit();
        hero.setValues(new short[28]);
        hero.setStats(new short[33]);
        hero.tickRate = 50;
        GameState.player = hero;
        GameState.players[0] = hero;
        GameState.viewBounds = new short[] { 0, 0, 127, 159 };
    }

    Enemy enemy(int x, int y) {
        Enemy e = new Enemy();
        short[] rec = new short[57];
        rec[0] = 1;
        rec[8] = (short) x;
        rec[9] = (short) y;
        rec[21] = -1;
        rec[25] = 80;
        rec[26] = 40;
        rec[37] = 100;
        rec[44] = 1;
        rec[45] = 1;
        rec[46] = 1;
        rec[54] = 1;
        e.setValues(rec);
        e.reset();
        e.hpShown = e.stats[2];
        return e;
    }

    @Test
    public void enemiesTakeAttackLessDefenceDoubledWhenHastedAtLeastOneAndLosePoise() {
        Enemy e = enemy(60, 80);
        assertEquals(100, e.stats[2]);
        assertEquals(3, e.stats[7]);
        hero.statValues[6] = 20;
        e.stats[14] = 50;
        e.sinceHit = 6;
        // Damage is the hit less defence 3, so 30 leaves 73 HP. Poise 50 refills and then loses
        // the hero's statValues[6] of 20, because sinceHit is 6; right after that hit it only
        // drops to 10.
        assertTrue(e.takeHit(hero, 30));
        assertEquals(73, e.stats[2]);
        assertEquals("poise refilled, then less the attack", 30, e.stats[15]);
        e.takeHit(hero, 30);
        assertEquals("poise not refilled right after a hit", 10, e.stats[15]);
        e.criticalHit = true;
        // A critical doubles the damage after defence, (13 - 3) * 2 = 20, taking 46 HP to 26; the
        // following hit of 2 still costs 1.
        e.takeHit(hero, 13);
        assertEquals(26, e.stats[2]);
        e.criticalHit = false;
        e.takeHit(hero, 2);
        assertEquals(25, e.stats[2]);
        // Death sets state 12 and flag 16384, and a dead enemy answers false to later hits.
        assertFalse("killed", e.takeHit(hero, 100));
        assertEquals(12, e.attr[3]);
        assertTrue(e.hasFlag(16384));
        assertFalse(e.takeHit(hero, 100));
    }

    @Test
    public void anEnemyStruckIntoAnotherHitsItWithItsAttackLessFive() throws Exception {
        GameState.sprites = DataTest.sprites();
        Enemy e = enemy(60, 80);
        Enemy other = enemy(50, 80);
        other.activate();
        GameState.actors = new Actor[] { e, other };
        GameState.enemyIds = new short[] { 0, 1 };
        GameState.enemyCount = 2;
        GameState.propCount = 0;
        e.attr[6] = other.attr[6] = 1;
        e.setAnimation((short) 3);
        e.frameInfo[0] = 1; // the strike's frame with an attack box
        e.stats[6] = 20;
        e.hitActors();
        // The struck enemy's attack of 20, less five, less the other's defence of 3, costs the
        // other 12 HP.
        assertEquals(100 - (20 - 5 - 3), other.stats[2]);
        assertEquals("staggered", 13, other.attr[3]);
    }

    @Test
    public void aKillingBlowKillsAnEnemyInItsBlastAndABossBeforeItEnrages() {
        Enemy e = enemy(60, 80);
        e.stats[2] = 0;
        e.stateBlast();
        assertEquals(26, e.attr[3]);
        assertTrue(e.hasFlag(16384));
        GameState.typeCategories = new byte[] { 0, 18 };
        Enemy boss = enemy(60, 80);
        // For category 18, a fall from 100 to 40 passes half HP and enrages (state 32), while a
        // fall past zero goes straight to dying.
        boss.takeDamage(-60);
        assertEquals("enraged under half HP", 32, boss.attr[3]);
        boss = enemy(60, 80);
        boss.takeDamage(-150);
        assertEquals("dying, not enraged", 12, boss.attr[3]);
        assertTrue(boss.hasFlag(16384));
    }

    @Test
    public void theHeroIsKeptAliveOnlyInTheGuardedStageAndTakesAtLeastARandomBit() {
        Enemy e = enemy(60, 80);
        hero.statValues[2] = 10;
        hero.statValues[7] = 4;
        GameState.storyVars[31] = 5;
        // At storyVars[31] of 5, a blow of 14 against defence 4 would empty the hero's 10 HP, but
        // the hero is left on 1 and not flagged dead.
        hero.takeHit(e, 14);
        assertEquals(1, hero.statValues[2]);
        assertFalse(hero.hasFlag(16384));
        hero.statValues[2] = 100;
        e.stats[6] = 0;
        hero.takeHit(e, 0);
        // With the attacker's attack at 0, the loss is random and stays between 0 and 5 here.
        assertTrue(hero.statValues[2] > 94 && hero.statValues[2] <= 100);
        GameState.storyVars[31] = 10;
        e.stats[6] = 14;
        hero.statValues[2] = 10;
        hero.takeHit(e, 14);
        // At stage 10 the loss is 24, leaving -14; the hero enters state 33 and is flagged dead.
        assertEquals(10 - 24, hero.statValues[2]);
        assertEquals(33, hero.fields[3]);
        assertTrue(hero.hasFlag(16384));
    }

    @Test
    public void offsetsFallInTheEightDirectionSectors() {
        int[][] cases = { { 10, 0, 1 }, { -10, 0, 0 }, { 0, 10, 3 }, { 0, -10, 2 }, { 10, 10, 7 }, { -10, -10, 4 }, { 10, -10, 5 }, { -10, 10, 6 } };
        for (int i = 0; i < cases.length; ++i) {
            assertEquals(cases[i][2], Enemy.sectorFromAngle(cases[i][0], cases[i][1], 8));
        }
        assertEquals(-1, Enemy.sectorFromAngle(10, 0, 4));
    }

    @Test
    public void anEnemyWalksTowardAHeroInReachAndAttacksOneRightBesideIt() throws Exception {
        java.lang.reflect.Field mode = Enemy.class.getDeclaredField("aiMode");
        mode.setAccessible(true);
        Enemy e = enemy(60, 80);
        hero.moveTo((short) 30, (short) 80);
        e.decideAction();
        // A hero 30 pixels to the left is in reach but not beside the enemy, so it walks (mode 3);
        // a hero 10 pixels to the right is close enough for mode 18.
        assertEquals("walk left", 3, mode.getInt(e));
        Enemy f = enemy(60, 80);
        hero.moveTo((short) 70, (short) 80);
        f.decideAction();
        assertEquals("attack", 18, mode.getInt(f));
    }

    @Test
    public void levelUpTakesTheNextLevelsStatsFromTheGrowthTable() {
        hero.statValues[0] = 1;
        hero.recalcStats((byte) 0);
        // The values match row 0 of StatTable.growth at L = 1: stat 1 gives 1000/100 + 10000/100 =
        // 110, stat 4 gives 300/100 + 2500/100 = 28, and stat 11 gives 1*1*1000/100 + 2000/100 =
        // 30.
        assertEquals(110, hero.statValues[3]);
        assertEquals(28, hero.statValues[6]);
        assertEquals(30, hero.expToNext);
        hero.exp = 30;
        hero.levelUp();
        // At L = 2 these become 120, 31 and 60; HP is set to the new 120, and the experience spent
        // on the level is cleared.
        assertEquals(2, hero.statValues[0]);
        assertEquals(120, hero.statValues[3]);
        assertEquals(120, hero.statValues[2]);
        assertEquals(31, hero.statValues[6]);
        assertEquals(60, hero.expToNext);
        assertEquals(0, hero.exp);
    }
}
