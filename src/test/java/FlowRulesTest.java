/*
 * Unit tests of flow rules that build the game's own classes directly, with no running game: each
 * test resets the static actor table and player, makes actors from zeroed short records, then
 * drives SpellEntity (the battle zone) and DailyQuest (the objective) by setting their fields. The
 * checks read flag bits as the other tests do, with 8 and 16 for woken and 8192 for gone or done,
 * plus the zone's state and the quest's static status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules of the level's flow: the battle zone's end and wake modes, the objective, the comparisons.
public class FlowRulesTest {

    /**
     * Record slot 1 holds the id, and the actor is stored under that id so that lookups by id find
     * it; length sets the record size, and the 36 stats start at zero.
     */
    static Actor actor(int id, int length) {
        Actor a = new StaticEntity();
        short[] rec = new short[length];
        rec[1] = (short) id;
        a.setValues(rec);
        a.setStats(new short[36]);
        GameState.actors[id] = a;
        return a;
    }

    @Before
    public void world() {
        // GameState is static and shared by every test in this JVM, so each test starts with a
        // fresh table of 8 slots and a blank player.
        GameState.actors = new Actor[8];
        GameState.player = new PlayerUnit();
        GameState.player.setValues(new short[28]);
    }

    SpellEntity zone(Actor... targets) {
        // Order matters here: the values are set, reset runs, and only then are targets added.
        SpellEntity zone = new SpellEntity();
        zone.setValues(new short[34]);
        zone.reset();
        for (int i = 0; i < targets.length; ++i) {
            zone.addTarget(targets[i]);
        }
        return zone;
    }

    @Test
    public void aZoneEndsWhenItsTargetsAreGoneOrOneOfItsTimesRunsOut() {
        assertFalse("no targets: never over", zone().checkCondition());
        Actor a = actor(1, 20);
        a.setFlag(512);
        SpellEntity zone = zone(a);
        assertFalse(zone.checkCondition());
        assertEquals(-1, zone.state);
        // vars 17 and 18 are two separate timers, and state tells which one ended the zone: 1 for
        // the first, 2 for the second.
        zone.vars[17] = 10;
        assertTrue(zone.checkCondition());
        assertEquals("time A", 1, zone.state);
        zone.vars[17] = 0;
        zone.vars[18] = 10;
        assertTrue(zone.checkCondition());
        assertEquals("time B", 2, zone.state);
        // vars[18] is still 10 at this point, yet state becomes 0, so a gone target takes
        // precedence over the second timer.
        a.setFlag(8192);
        assertTrue(zone.checkCondition());
        assertEquals("targets gone", 0, zone.state);
    }

    @Test
    public void targetsWakeByTheirModeWhenALinkedActorDiesAfterATimeOrUnderAnHp() {
        Actor link = actor(1, 20);
        // Actor 1 is the link; vars[2] at 100 is the value the HP mode compares with its
        // threshold.
        link.vars[2] = 100;
        Actor byDeath = actor(2, 20);
        // params[17] picks the wake mode (2 on the link's death, 3 after a time, 4 under an HP
        // level), params[19] names the linked actor and params[18] holds the limit.
        byDeath.params[17] = 2;
        byDeath.params[19] = 1;
        Actor byTime = actor(3, 20);
        byTime.params[17] = 3;
        byTime.params[18] = 2;
        Actor byHp = actor(4, 20);
        byHp.params[17] = 4;
        byHp.params[18] = 60;
        byHp.params[19] = 1;
        SpellEntity zone = zone(byDeath, byTime, byHp);
        // With a limit of 2 the timed target must stay asleep at 39 ticks and wake at 40.
        zone.ticks = 39;
        zone.applyTargets(false);
        assertFalse(byDeath.hasFlag(8) || byTime.hasFlag(8) || byHp.hasFlag(8));
        zone.ticks = 40;
        // 59 is below the HP target's limit of 60.
        link.vars[2] = 59;
        // Passing true runs the pending pass, in which only a touch may wake a target.
        zone.applyTargets(true);
        assertFalse("only touch wakes in the pending pass", byTime.hasFlag(8) || byHp.hasFlag(8));
        zone.applyTargets(false);
        assertTrue(byTime.hasFlag(8) && byHp.hasFlag(16));
        assertFalse(byDeath.hasFlag(8));
        // Once the link has flag 8192, the death-mode target must get both bits 8 and 16.
        link.setFlag(8192);
        zone.applyTargets(false);
        assertTrue(byDeath.hasFlag(8 | 16));
    }

    /**
     * Builds a 35-short quest record: odd slots 19 to 33 start at -1, 21 and 22 hold the success
     * comparison and its reference, and 27 set to 5 with 28 in minutes turns the time limit on,
     * while -1 turns it off. Group A is actor 1 alone, and the frame count starts at 0.
     */
    DailyQuest objective(int successOp, int successRef, int failMinutes) {
        DailyQuest quest = new DailyQuest();
        short[] rec = new short[35];
        for (int i = 19; i <= 33; i += 2) {
            rec[i] = -1;
        }
        rec[21] = (short) successOp;
        rec[22] = (short) successRef;
        rec[27] = (short) (failMinutes < 0 ? -1 : 5);
        rec[28] = (short) failMinutes;
        quest.setValues(rec);
        quest.reset();
        GameState.groupAIndices = new short[] { 1 };
        GameState.groupACount = 1;
        GameState.frameCount = 0;
        return quest;
    }

    @Test
    public void theObjectiveSucceedsWhenGroupAIsClearedAndFailsOnTimeOrADeadHero() {
        Actor enemy = actor(1, 20);
        DailyQuest quest = objective(0, 0, 1);
        assertFalse(quest.update());
        assertEquals(0, DailyQuest.status);
        enemy.setFlag(8192);
        assertTrue(quest.update());
        assertEquals(1, DailyQuest.status);
        assertTrue("done", quest.hasFlag(8192));
        enemy.clearFlag(8192);
        quest = objective(0, 0, 1);
        // 60000 / 50 = 1200 frames, one minute at 50 ms a frame, which matches the one-minute
        // limit.
        GameState.frameCount = 60000 / 50;
        assertTrue(quest.update());
        assertEquals("time ran out", -1, DailyQuest.status);
        // Op 0 against reference 1 holds with one enemy alive, yet the status must be -1, so the
        // hero's death is checked before success.
        quest = objective(0, 1, -1);
        GameState.player.setFlag(8192);
        assertTrue(quest.update());
        assertEquals("hero dead, though group A is as asked", -1, DailyQuest.status);
    }

    @Test
    public void comparisonsFollowTheirOperationCodes() {
        // Worked case: for 1 against 2, ops 1 to 3 hold and ops 0, 4 and 5 fail; for 2 against 2,
        // ops 0 and 5 hold, and for 3 against 2, op 4 holds.
        boolean[] expected = { false, true, true, true, false, false };
        for (int op = 0; op < 6; ++op) {
            assertEquals("op " + op, expected[op], GameState.compare(1, op, 2));
        }
        assertTrue(GameState.compare(2, 0, 2) && GameState.compare(2, 5, 2) && GameState.compare(3, 4, 2));
    }
}
