/*
 * Follows the level's flow in the running game: zone 6 wakes its enemies when the hero enters and
 * touches them, clearing group A or running out of time changes the game state, and select on a
 * door loads the next level while keeping the hero. flow() gives a snapshot in the order listed
 * below, and waitForState polls for a game state because these changes happen on the game's
 * thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The level's flow through the running game: the battle zone, the objective, the exit door.
public class FlowTest {
    static final int FIRE = -5, LEFT = -3;

    static int[] probe(String what) {
        return (int[]) GameHarness.call("Probe", what);
    }

    // active zone id, area held, event battle, zone over, state, level
    static int[] flow() {
        return probe("flow");
    }

    static void waitForState(int state) {
        // Up to 60 polls 100 ms apart; on timeout it simply returns, so the caller's assertion is
        // what reports failure.
        for (int i = 0; i < 60 && flow()[4] != state; ++i) {
            GameHarness.sleep(100);
        }
    }

    @Before
    public void setUp() {
        PlayTest.newGame();
    }

    @Test
    public void theZoneWakesItsEnemiesHoldsTheHeroAndEndsWhenTheyAreGone() {
        assertArrayEquals("asleep", new int[] { 0, 0, 0 }, probe("flags 3"));
        // goto uses absolute map coordinates, unlike place, which is relative to the hero.
        GameHarness.call("Probe", "goto 260 250");
        GameHarness.sleep(200);
        // Expected: zone 6 active, area held, event battle, not over, game state 4, level 0.
        assertArrayEquals(new int[] { 6, 1, 1, 0, 4, 0 }, flow());
        assertArrayEquals("not touched yet", new int[] { 0, 0, 0 }, probe("flags 3"));
        GameHarness.hold(LEFT, 1500);
        // Holding left for 1.5 s must leave the hero no more than 15 pixels left of x 246.
        assertTrue("held in the area", PlayTest.play()[1] >= 246 - 15);
        GameHarness.call("Probe", "goto 300 230");
        GameHarness.sleep(200);
        assertArrayEquals("woken by the touch", new int[] { 1, 1, 0 }, probe("flags 3"));
        assertArrayEquals(new int[] { 0, 0, 0 }, probe("flags 4"));
        // kill activates the actor first, then the hero deals it 9999 damage.
        GameHarness.call("Probe", "kill 3");
        GameHarness.sleep(1000);
        assertArrayEquals("woken by the linked death", new int[] { 1, 1, 0 }, probe("flags 4"));
        GameHarness.call("Probe", "kill 4");
        GameHarness.sleep(1000);
        assertArrayEquals("over, area free", new int[] { -1, 0, 0, 1, 4, 0 }, flow());
    }

    @Test
    public void clearingGroupALeadsToLevelOneAndTheTimeLimitToGameOver() {
        GameHarness.call("Probe", "kill 2");
        GameHarness.call("Probe", "kill 3");
        GameHarness.call("Probe", "kill 4");
        waitForState(6);
        assertEquals("stage cleared", 6, flow()[4]);
        waitForState(4);
        assertEquals(1, flow()[5]);
        // 3 * 60 * 20 - 1 = 3599 frames, one frame short of three minutes at 20 frames a second.
        GameHarness.call("Probe", "time " + (3 * 60 * 20 - 1));
        waitForState(5);
        assertEquals("time ran out", 5, flow()[4]);
    }

    @Test
    public void fireInTheDoorLoadsTheNextLevelKeepingTheHeroAndTheLastDoorEndsTheGame() {
        // Experience 7 is a marker to check that the hero carries across the level change.
        GameHarness.call("Probe", "steps 7");
        int level = FightTest.hero()[2];
        GameHarness.call("Probe", "goto 360 78");
        GameHarness.key(FIRE);
        waitForState(4);
        int[] p = PlayTest.play();
        // Expected: state 4, hero at (40, 232), level 1.
        assertArrayEquals(new int[] { 4, 40, 232, 1 }, new int[] { p[0], p[1], p[2], p[12] });
        assertEquals(7, FightTest.hero()[3]);
        assertEquals(level, FightTest.hero()[2]);
        GameHarness.call("Probe", "goto 280 338");
        GameHarness.key(FIRE);
        GameHarness.sleep(200);
        assertEquals("no level after the last: the game is won", 5, flow()[4]);
    }
}
