/*
 * Checks the start sequence and each job of the main menu by pressing keys in the running game and
 * reading a Probe snapshot of the menu, in the order that assertMenu's comment gives. Each test
 * restarts the game and waits for state 2, the menu; leaving the game is detected when the
 * harness's current MIDlet is no longer CMIDlet. The screen test samples pixels because the menu's
 * state and its painting are not in step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

// The start and the main menu's jobs, through the running game.
public class MenuTest {
    /**
     * Device key codes as the harness lists them: -1 up, -3 left, -4 right, -5 select, -6 and -7
     * the soft keys.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static int[] menu() {
        return (int[]) GameHarness.call("Probe", "menu");
    }

    // state, menu mode, item, dialog, rate page, message, confirm
    static void assertMenu(int state, int mode, int item) {
        int[] m = menu();
        assertEquals("state", state, m[0]);
        assertEquals("mode", mode, m[1]);
        assertEquals("item", item, m[2]);
    }

    static boolean left() {
        return !"CMIDlet".equals(GameHarness.midlet().getClass().getName());
    }

    static void waitForMenu() {
        // Polls up to 10 s for state 2 and returns without failing on timeout.
        for (int i = 0; i < 100 && menu()[0] != 2; ++i) {
            GameHarness.sleep(100);
        }
    }

    @Before
    public void start() {
        GameHarness.start();
        // Straight after start the game must be in state 0, before the menu appears.
        assertEquals(0, menu()[0]);
        waitForMenu();
    }

    @Test
    public void startShowsLogosThenMenu() {
        assertMenu(2, 0, 0);
        // the menu's first frame may be painted a little after the state changes
        int red = 0;
        // Up to 3 s of tries, each counting pure red pixels (0xff0000 once alpha is masked off) in
        // rows 60 to 109; more than 50 counts as the title's outline being drawn.
        for (int tries = 0; tries < 30 && red <= 50; ++tries) {
            GameHarness.sleep(100);
            BufferedImage screen = GameHarness.screen();
            red = 0;
            for (int y = 60; y < 110; ++y) {
                for (int x = 0; x < 128; ++x) {
                    if ((screen.getRGB(x, y) & 0xffffff) == 0xff0000) {
                        red++;
                    }
                }
            }
        }
        assertTrue("the title's red outline is drawn", red > 50);
    }

    @Test
    public void leftAndRightStepThroughItemsSkippingEmptyOnesAndWrap() {
        // Items 3, 4 and 5 are skipped, and after item 8 the selection wraps to 0.
        int[] right = { 1, 2, 6, 7, 8, 0 };
        for (int i = 0; i < right.length; ++i) {
            GameHarness.key(RIGHT);
            assertEquals(right[i], menu()[2]);
        }
        GameHarness.key(LEFT);
        assertEquals(8, menu()[2]);
        // 52 is the '4' key, which steps left like LEFT; 54 is '6', which steps right.
        GameHarness.key(52);
        assertEquals(7, menu()[2]);
        GameHarness.key(LEFT);
        GameHarness.key(LEFT);
        assertEquals(2, menu()[2]);
        GameHarness.key(54);
        assertEquals(6, menu()[2]);
    }

    @Test
    public void helpAndAboutPageThroughAndGoBack() {
        int[] items = { 6, 7 };
        // Four steps left from item 0 go 8, 7, 6, 2, so one step right lands on 6; after coming
        // back, the next pass steps on to 7.
        for (int i = 0; i < 4; ++i) {
            GameHarness.key(LEFT);
        }
        for (int i = 0; i < 2; ++i) {
            GameHarness.key(RIGHT);
            assertEquals(items[i], menu()[2]);
            GameHarness.key(FIRE);
            // Select opens mode 5 for help and 6 for about, and item then counts pages from 0.
            assertMenu(2, 5 + i, 0);
            // The pages probe returns the number of page lines, and more than 5 lines is read as
            // at least two pages.
            assertTrue("two pages or more", ((int[]) GameHarness.call("Probe", "pages"))[0] > 5);
            GameHarness.key(LEFT);
            assertEquals("no page before the first", 0, menu()[2]);
            GameHarness.key(RIGHT);
            assertEquals(1, menu()[2]);
            GameHarness.key(SOFT_RIGHT);
            assertMenu(2, 0, items[i]);
        }
    }

    @Test
    public void moreGamesAsksForTheNetworkThenOpensTheChannel() {
        // Item 2 opens mode 8 first, and the right soft key backs out of it; select twice reaches
        // state 20 with a dialog up.
        GameHarness.key(RIGHT);
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        assertMenu(2, 8, 2);
        GameHarness.key(SOFT_RIGHT);
        assertMenu(2, 0, 2);
        GameHarness.key(FIRE);
        GameHarness.key(FIRE);
        assertEquals(20, menu()[0]);
        assertEquals(1, menu()[3]);
        GameHarness.key(SOFT_RIGHT);
        assertMenu(2, 0, 2);
        GameHarness.key(FIRE);
        // Two left soft keys go on, and the emulator then logs a platform request for the
        // channel's address and the game exits; the 200 ms wait covers the message arriving from
        // another thread.
        GameHarness.key(SOFT_LEFT);
        GameHarness.key(SOFT_LEFT);
        GameHarness.sleep(200);
        assertTrue(GameHarness.messages().toString().indexOf("http://portal.example") >= 0);
        assertTrue(left());
    }

    @Test
    public void exitDialogGoesBackOrToTheSecondPageAndLeaves() {
        // Left from item 0 wraps to 8, and select there opens state 21; the left soft key goes
        // back to the menu.
        GameHarness.key(LEFT);
        GameHarness.key(FIRE);
        assertEquals(21, menu()[0]);
        GameHarness.key(SOFT_LEFT);
        assertMenu(2, 0, 8);
        GameHarness.key(FIRE);
        GameHarness.key(SOFT_RIGHT);
        // The right soft key moves the dialog to its second page, which shows as the rate-page
        // flag at index 4; a further right soft key leaves.
        assertArrayEquals(new int[] { 21, 0, 8, 1, 1, 0, 0 }, menu());
        GameHarness.key(SOFT_RIGHT);
        assertTrue(left());
    }

    @Test
    public void rightSoftKeyOnTheMenuAsksBeforeLeaving() {
        // From the menu the right soft key opens mode 7 instead of leaving at once; right soft
        // closes it, and right soft then select leaves.
        GameHarness.key(SOFT_RIGHT);
        assertMenu(2, 7, 0);
        GameHarness.key(SOFT_RIGHT);
        assertMenu(2, 0, 0);
        GameHarness.key(SOFT_RIGHT);
        GameHarness.key(FIRE);
        assertTrue(left());
    }

    @Test
    public void continueWithoutSaveSaysSoAndOkClosesIt() {
        // Continue, item 1, with no save raises the message flag; select clears it and leaves item
        // 1 selected.
        GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
        assertEquals(1, menu()[5]);
        assertEquals("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef!", GameHarness.call("Probe", "message"));
        GameHarness.key(FIRE);
        assertArrayEquals(new int[] { 2, 0, 1, 0, 0, 0, 0 }, menu());
        assertFalse(left());
    }
}
