/*
 * Drives fights in a live game that is started fresh before each test: key presses go in through
 * the harness display, and Probe reads or moves actors, the hero and the HUD event list. Each test
 * places actor 2, an enemy, or another actor at an offset from the hero, lets the game run in real
 * time with sleeps, then checks hit points, states, the gone flag and levels in the int arrays
 * probe returns. Waits poll in loops because the game advances on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

// Fighting through the running game: the hero's attacks, enemies, the pet, props, dying.
public class FightTest {
    /**
     * Device key codes that the harness passes to keyPressed: -5 is select and -6 is the left soft
     * key.
     */
    static final int FIRE = -5, SOFT_LEFT = -6;

    /**
     * Only Probe commands that return an int array may go through here, or the cast fails.
     */
    static int[] probe(String what) {
        return (int[]) GameHarness.call("Probe", what);
    }

    // hp, state, gone, x, y
    static int[] actor(int id) {
        // Index 2 is 1 once the actor carries flag 8192.
        return probe("actor " + id);
    }

    // hp, mp, level, experience, experience to the next level, state, attack, max hp
    static int[] hero() {
        return probe("hero");
    }

    @Before
    public void setUp() {
        PlayTest.newGame();
    }

    @Test
    public void fireChainsTheComboHitsAnEnemyInReachAndCostsMp() {
        // Offsets are taken from the hero, so the enemy stands 14 pixels along x from it at the
        // same height.
        GameHarness.call("Probe", "place 2 14 0");
        int hp = actor(2)[0];
        int mp = hero()[1];
        Set<Integer> states = new HashSet<Integer>();
        int numbers = 0;
        // The key stays down through the whole loop, 25 samples 60 ms apart (about 1.5 s), so the
        // combo can run through hero states 5, 6 and 7.
        GameHarness.display().keyPressed(FIRE);
        for (int i = 0; i < 25; ++i) {
            states.add(hero()[5]);
            // Counts HUD events of type 13 at each sample; the assertion below reads any nonzero
            // total as a floating number having been shown.
            numbers += probe("events")[13];
            GameHarness.sleep(60);
        }
        GameHarness.display().keyReleased(FIRE);
        assertTrue(states.toString(), states.contains(5) && states.contains(6) && states.contains(7));
        assertTrue("enemy hurt", actor(2)[0] < hp);
        assertTrue("floating number", numbers > 0);
        assertTrue("MP spent", hero()[1] < mp);
        // The enemy goes 200 pixels up out of reach and the wait lets the combo end, so the next
        // press starts from idle.
        GameHarness.call("Probe", "place 2 0 -200");
        GameHarness.sleep(500);
        // "mp 2" sets MP from the second word, so the hero has 2 MP; the test expects the attack
        // to be refused (state 0) and an event of type 9 queued.
        GameHarness.call("Probe", "mp 2");
        GameHarness.key(FIRE);
        assertEquals("too little MP: no attack", 0, hero()[5]);
        assertTrue(probe("events")[9] > 0);
    }

    @Test
    public void anEnemyAtNoHpDiesAndItsExperienceLevelsTheHeroUp() {
        GameHarness.call("Probe", "place 2 14 0");
        // One HP means a single hit kills, and experience is set one below the amount needed, so
        // the kill's reward crosses the threshold.
        GameHarness.call("Probe", "hp 2 1");
        int[] before = hero();
        GameHarness.call("Probe", "steps " + (before[4] - 1));
        GameHarness.hold(FIRE, 800);
        // Polls for up to 2 s until the gone flag appears.
        for (int i = 0; i < 20 && actor(2)[2] == 0; ++i) {
            GameHarness.sleep(100);
        }
        assertEquals("gone", 1, actor(2)[2]);
        int[] after = hero();
        assertEquals("level up", before[2] + 1, after[2]);
        assertTrue("experience counted again from 0", after[3] < before[4]);
        assertTrue("stronger", after[6] > before[6]);
    }

    @Test
    public void anEnemyNearTheHeroAttacksAndHurtsIt() {
        GameHarness.call("Probe", "place 2 14 0");
        // No "calm" here, so the enemy is left awake; the loop polls up to 5 s for hero states 23
        // to 26, read as hurt.
        int hp = hero()[0];
        boolean hurt = false;
        for (int i = 0; i < 100 && !hurt; ++i) {
            int state = hero()[5];
            hurt = state >= 23 && state <= 26;
            GameHarness.sleep(50);
        }
        assertTrue("hurt state", hurt);
        assertTrue(hero()[0] < hp);
    }

    @Test
    public void theHeroDiesAtNoHpThenGameOverThenTheMenu() {
        // "strike" makes actor 2 hit the hero for 5000; on the first stage the test expects the
        // hero to be left at exactly 1 HP.
        GameHarness.call("Probe", "strike 2 5000");
        assertEquals("the first stage keeps the hero alive", 1, hero()[0]);
        // With story variable 31 set to 10 the same blow must put the hero in state 33; about 1.5
        // s later the game state must be 5, and select must lead to state 2.
        GameHarness.call("Probe", "story 10");
        GameHarness.call("Probe", "strike 2 5000");
        assertEquals(33, hero()[5]);
        GameHarness.sleep(1500);
        assertEquals(5, PlayTest.play()[0]);
        GameHarness.key(FIRE);
        assertEquals(2, PlayTest.play()[0]);
    }

    @Test
    public void thePetFollowsTheHeroAndAttacksAnEnemyNearIt() {
        // -4 is the right key; walking for 1.2 s makes the pet follow.
        GameHarness.hold(-4, 1200);
        int[] pet = actor(1);
        int hero = PlayTest.play()[1];
        assertTrue("followed", Math.abs(pet[3] - hero) < 45);
        int hp = actor(2)[0];
        // place adds the hero's position back, so subtracting it first leaves the enemy at the
        // pet's x plus 8 and at the pet's y.
        GameHarness.call("Probe", "place 2 " + (pet[3] - hero + 8) + " " + (pet[4] - PlayTest.play()[2]));
        GameHarness.call("Probe", "state 2 1");
        GameHarness.sleep(1500);
        assertTrue("the pet hit it", actor(2)[0] < hp);
    }

    @Test
    public void aPropBreaksUnderTheHerosAndEnemiesHits() {
        // Actor 5 is the prop; the enemy is moved away first so that only the hero's hit can reach
        // the prop at 14 pixels.
        int[] prop = actor(5);
        GameHarness.call("Probe", "place 2 0 -200");
        GameHarness.call("Probe", "place 5 14 0");
        GameHarness.hold(FIRE, 300);
        GameHarness.sleep(300);
        assertTrue("the hero's hit", actor(5)[0] < prop[0]);
        int hp = actor(5)[0];
        // Next the enemy is put 28 pixels from the hero's spot and actor 0 is moved 80 pixels up,
        // so the hit that follows can only come from the enemy in state 4.
        GameHarness.call("Probe", "place 2 28 0");
        GameHarness.call("Probe", "place 0 0 -80");
        GameHarness.call("Probe", "state 2 4");
        GameHarness.sleep(600);
        assertTrue("the enemy's hit", actor(5)[0] < hp);
        // At 1 HP, one more enemy hit must set the prop's gone flag.
        GameHarness.call("Probe", "hp 5 1");
        GameHarness.call("Probe", "place 2 28 80");
        GameHarness.call("Probe", "state 2 4");
        GameHarness.sleep(1200);
        assertEquals("broken", 1, actor(5)[2]);
    }
}
