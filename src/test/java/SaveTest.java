/*
 * Drives the running game through GameHarness to check saving, Continue, and New Game over an
 * existing save. Each test starts a new game and then moves on with key codes and Probe commands.
 * toMenu and toLevelOne are the shared routes to the menu and into level 1, and each asserts that
 * it arrived. Probe commands also set steps and play time and read back save flags, records,
 * messages and labels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Saving and Continue through the running game (records are kept for the run).
public class SaveTest {
    /**
     * Named key codes handed to GameHarness.key.
     */
    static final int RIGHT = -4, LEFT = -3, UP = -1, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Soft left, up and fire reach the menu, and state 2 in play()[0] confirms it.
     */
    static void toMenu() {
        GameHarness.key(SOFT_LEFT);
        GameHarness.key(UP);
        GameHarness.key(FIRE);
        assertEquals(2, PlayTest.play()[0]);
    }

    static void toLevelOne() {
        // After the Probe goto and fire, waiting for state 4 covers the load, and play()[12] then
        // holds level 1.
        GameHarness.call("Probe", "goto 360 78");
        GameHarness.key(FIRE);
        FlowTest.waitForState(4);
        assertEquals(1, PlayTest.play()[12]);
    }

    @Before
    public void setUp() {
        PlayTest.newGame();
    }

    @Test
    public void reachingALevelSavesTheHeroTheLevelAndThePublicRecord() {
        // Before any level is reached, the fourth saved flag is still 0, and reaching level 1 sets
        // it.
        assertArrayEquals(new int[] { 1, 1, 1, 0 }, (int[]) GameHarness.call("Probe", "saved"));
        toLevelOne();
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, (int[]) GameHarness.call("Probe", "saved"));
    }

    @Test
    public void continueLoadsTheSavedLevelWithTheSavedHeroAndItsPet() {
        // The 7 steps taken before the level are saved and the 20 set afterwards are not, which is
        // why experience comes back as 7.
        GameHarness.call("Probe", "steps 7");
        GameHarness.call("Probe", "playtime 100");
        toLevelOne();
        int[] saved = FightTest.hero();
        GameHarness.call("Probe", "steps 20");
        toMenu();
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        // The pause gives Continue time to load before state is read.
        GameHarness.sleep(200);
        int[] p = PlayTest.play();
        assertArrayEquals(new int[] { 4, 1, 40, 232 }, new int[] { p[0], p[12], p[1], p[2] });
        int[] hero = FightTest.hero();
        // A different hero[9] shows the hero was built anew from the records rather than kept.
        assertTrue("rebuilt from the records", hero[9] != saved[9]);
        assertEquals("level", saved[2], hero[2]);
        assertEquals("experience as saved", 7, hero[3]);
        assertEquals("HP", saved[0], hero[0]);
        // Play time resumes from 100 and keeps counting, hence the window up to 110.
        assertTrue("play time", hero[8] >= 100 && hero[8] < 110);
        assertArrayEquals("its pet, found again by its key", new int[] { 6, 1, 1 }, new int[] { hero[10], hero[11], hero[12] });
    }

    @Test
    public void newGameOverASaveAsksThenClearsOrKeepsIt() {
        toMenu();
        // Fire on New Game with a save present opens a question (menu()[6] is 1); soft right
        // declines it, and Continue still finds the save.
        GameHarness.key(FIRE);
        assertEquals("asks", 1, MenuTest.menu()[6]);
        GameHarness.key(SOFT_RIGHT);
        assertEquals(0, MenuTest.menu()[6]);
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        GameHarness.sleep(200);
        assertEquals("the save is kept", 4, PlayTest.play()[0]);
        toMenu();
        // This time fire twice answers yes, clearing the save so the first flag drops to 0.
        GameHarness.key(FIRE);
        GameHarness.key(FIRE);
        assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { MenuTest.menu()[6], ((int[]) GameHarness.call("Probe", "saved"))[0], 0 });
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        // Continue without a save shows a message instead of loading; fire dismisses it before New
        // Game is chosen.
        assertEquals("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef!", GameHarness.call("Probe", "message"));
        GameHarness.key(FIRE);
        GameHarness.key(LEFT);
        GameHarness.key(FIRE);
        GameHarness.sleep(200);
        int[] p = PlayTest.play();
        // A new game starts at level 0 at 56,168.
        assertArrayEquals("a new game", new int[] { 4, 0, 56, 168 }, new int[] { p[0], p[12], p[1], p[2] });
    }

    @Test
    public void recordsReadBackWhatWasWrittenAndClearingEmptiesOnlyItsSlot() {
        // new hero, experience, time, HP, x, base stat, pet key, pet's set, level, level data, public, cleared, records, slot 1,
        // a record with no data not saved
        assertArrayEquals(new int[] { 1, 11, 77, 50, 0, 0, 6, 2, 1, 42, 9, 1, 0, 1, 0 }, (int[]) GameHarness.call("Probe", "records"));
    }

    @Test
    public void theSavesLabelShowsTheTimePlayed() {
        // About 1.6 s of real time counts as one or two seconds played.
        GameHarness.sleep(1600);
        int played = FightTest.hero()[8];
        assertTrue("a second a second", played >= 1 && played <= 2);
        GameHarness.call("Probe", "playtime 3725");
        toLevelOne();
        toMenu();
        String label = (String) GameHarness.call("Probe", "label");
        // 3725 seconds splits into 1, 2 and 5, and these must appear in the label after some
        // leading text, since indexOf must be above 0.
        assertTrue(label, label.indexOf("1Gi\u1edd2Minute5") > 0);
    }
}
