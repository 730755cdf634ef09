/*
 * Covers a new game started from the menu: the start position and contents of level 0, walking
 * with wall stops and the camera that follows, and the pause menu. setUp starts the game and then
 * calms the enemies so they do not interfere; play() returns a Probe snapshot of the game state,
 * the hero, the camera and the map in the order of its comment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// A new game: the level, walking, the camera and pause, through the running game.
public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // state, x, y, hero state, animation, facing, camera x, camera y, pet, enemies shown, map width, height, level
    static int[] play() {
        return (int[]) GameHarness.call("Probe", "play");
    }

    static int[] newGame() {
        // Select on item 0 of the menu starts the game, and the 300 ms wait lets the first frame
        // of play begin before the snapshot is taken.
        GameHarness.start();
        MenuTest.waitForMenu();
        GameHarness.key(FIRE);
        GameHarness.sleep(300);
        return play();
    }

    int[] start;

    @Before
    public void setUp() {
        start = newGame();
        // calm clears flag 8 on every enemy, which the flow tests read as awake.
        GameHarness.call("Probe", "calm");
    }

    @Test
    public void newGameShowsTheLevelTheHeroItsPetAndTheEnemies() {
        assertEquals(4, start[0]);
        assertEquals(56, start[1]);
        assertEquals(168, start[2]);
        assertEquals("pet", 1, start[8]);
        assertEquals("enemies (those of the battle zone appear when it wakes them)", 1, start[9]);
        assertTrue("map larger than the screen", start[10] > 128 && start[11] > 160);
        assertEquals(0, start[12]);
    }

    @Test
    public void heroWalksWhileHeldStopsAtWallsAndTheCameraFollows() {
        GameHarness.hold(RIGHT, 600);
        int[] p = play();
        assertTrue("moved right", p[1] > start[1] + 15);
        // The hero moves 3 pixels a step, so the distance covered is a multiple of 3.
        assertEquals("in steps of 3", 0, (p[1] - start[1]) % 3);
        assertEquals(start[2], p[2]);
        assertEquals("faces right", 1, p[5]);
        assertEquals("idle after release", 0, p[3]);
        // The camera keeps the hero 64 pixels from the left of the 128-wide screen, clamped at 0;
        // for example, x 80 gives camera x 16.
        assertEquals("camera", Math.max(0, p[1] - 64), p[6]);
        // Key '4' (52) walks left for 2 s, and the wall must stop the hero at x 16 to 18.
        GameHarness.hold(52, 2000);
        p = play();
        assertTrue("stopped by the wall at the map's left edge", p[1] >= 16 && p[1] < 19);
        assertEquals("faces left", 0, p[5]);
        // Key '8' (56) walks here in the direction where the camera follows at y - 90, and DOWN
        // then runs to the bottom wall, where the camera stops at 160.
        GameHarness.hold(56, 700);
        p = play();
        assertEquals("camera follows down", p[2] - 90, p[7]);
        GameHarness.hold(DOWN, 2500);
        p = play();
        assertTrue("stopped by the bottom wall", p[2] >= 301 && p[2] < 304);
        assertEquals("camera at the map's bottom", 160, p[7]);
    }

    @Test
    public void pauseKeepsTheHeroAndComesBackFromHelp() throws Exception {
        GameHarness.hold(UP, 300);
        int[] before = play();
        GameHarness.key(SOFT_LEFT);
        // The left soft key pauses (state 7); down then select opens help in mode 5, and the right
        // soft key goes back to the pause.
        assertEquals(7, play()[0]);
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        assertEquals(5, ((int[]) GameHarness.call("Probe", "menu"))[1]);
        GameHarness.key(SOFT_RIGHT);
        assertEquals(7, play()[0]);
        GameHarness.key(FIRE);
        int[] after = play();
        assertEquals(4, after[0]);
        assertEquals(before[1], after[1]);
        assertEquals(before[2], after[2]);
        // pauseApp is called by reflection because CMIDlet is loaded by the emulator's own class
        // loader.
        GameHarness.midlet().getClass().getMethod("pauseApp").invoke(GameHarness.midlet());
        assertEquals("the host's pause pauses the game", 7, play()[0]);
        GameHarness.key(UP);
        // From the pause, up and then select lead to the menu, state 2.
        GameHarness.key(FIRE);
        assertEquals(2, play()[0]);
    }
}
