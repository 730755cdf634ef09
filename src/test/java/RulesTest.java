/*
 * Checks the rules other screens build on: the key queue and per-frame pressed and held state in
 * KeyInput, MenuScreen's index cycling, and MathUtil's angle, box, random, time, stream and
 * text-wrapping helpers. A device is started once before all tests because font measuring needs
 * one. Key tests go through frame, so each call stands for one frame with exactly those keys down.
 * Tests that use KeyInput reset it first, since its fields are static and carry over between
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the menu's jobs rest on: keys, MathUtil, the menu's cycling.
public class RulesTest {

    @BeforeClass
    public static void device() {
        GameHarness.start(); // fonts need a device
    }

    /**
     * Queues the mask and then runs one update, standing for a single frame with those keys down;
     * frame(0) releases every key.
     */
    static void frame(int held) {
        KeyInput.push(held);
        KeyInput.update();
    }

    @Test
    public void keyQueueKeepsOrderHoldsFiveAndFallsBackToHeldKeys() {
        KeyInput.reset();
        for (int i = 1; i <= 5; ++i) {
            assertTrue(KeyInput.push(i));
        }
        // The queue holds five entries, and a sixth push is refused rather than overwriting the
        // oldest, since pops still return 1 to 5 in order.
        assertFalse("full", KeyInput.push(6));
        for (int i = 1; i <= 5; ++i) {
            assertEquals(i, KeyInput.pop());
        }
        // Once the queue is empty, pop falls back to idleKeys.
        KeyInput.idleKeys = 8;
        assertEquals(8, KeyInput.pop());
    }

    @Test
    public void aKeyIsPressedOnTheFrameItGoesDownAndHeldWhileDown() {
        KeyInput.reset();
        frame(1);
        assertTrue(KeyInput.isPressedMask(1) && KeyInput.isHeld(1) && KeyInput.isPressed());
        // Setting idleKeys keeps key 1 down for the next update without pushing it again, so it
        // stays held but is no longer a fresh press.
        KeyInput.idleKeys = 1;
        KeyInput.update();
        assertTrue(KeyInput.isHeld(1));
        assertFalse(KeyInput.isPressedMask(1) || KeyInput.isPressed());
        // A zero mask counts as pressed when no key went down this frame.
        assertTrue("no key pressed", KeyInput.isPressedMask(0));
        // Adding bit 262144 while 1 stays down makes only the newly set bit pressed, and 1 stays
        // held.
        frame(1 | 262144);
        assertTrue(KeyInput.isPressedMask(262144) && !KeyInput.isPressedMask(1) && KeyInput.isHeld(1));
        frame(0);
        assertFalse(KeyInput.isHeld(1) || KeyInput.isHeld(262144));
    }

    @Test
    public void cycleSkipsEmptyItemsBothWaysAndWraps() {
        String[] items = { "a", "", null, "b" };
        KeyInput.reset();
        // With only indices 0 and 3 valid, either direction lands on the other one, skipping the
        // empty string and null and wrapping at both ends.
        frame(8);
        assertEquals(3, MenuScreen.cycleValidIndex(items, 0));
        assertEquals(0, MenuScreen.cycleValidIndex(items, 3));
        // Releasing first makes the next mask a fresh press.
        frame(0);
        frame(4);
        assertEquals(3, MenuScreen.cycleValidIndex(items, 0));
        assertEquals(0, MenuScreen.cycleValidIndex(items, 3));
        frame(0);
        // With no key pressed the index comes back unchanged.
        assertEquals(3, MenuScreen.cycleValidIndex(items, 3));
    }

    @Test
    public void anglesTurnFromRightToDownAndScaleBack() {
        // A full turn is 256 units counted from +x towards +y, so (0,10) is a quarter turn at 64
        // and (0,-10) is 192.
        assertEquals(0, MathUtil.angleOf(10, 0));
        assertEquals(32, MathUtil.angleOf(10, 10));
        assertEquals(64, MathUtil.angleOf(0, 10));
        assertEquals(128, MathUtil.angleOf(-10, 0));
        assertEquals(192, MathUtil.angleOf(0, -10));
        assertEquals(8, MathUtil.scaleX(8, 0));
        assertEquals(8, MathUtil.scaleY(8, 64));
        assertEquals(-8, MathUtil.scaleX(8, 128));
        // At 32 units, a 45 degree turn, 100 scales to 70 and not 71; sqrt likewise rounds down,
        // 24 giving 4.
        assertEquals(70, MathUtil.scaleX(100, 32));
        assertEquals(4, MathUtil.sqrt(24));
        assertEquals(5, MathUtil.sqrt(25));
    }

    @Test
    public void boxesAreInclusiveAndNullIsNoBox() {
        short[] a = { 0, 0, 10, 10 };
        // Edges are inclusive: boxes sharing only the corner (10,10) intersect, while one starting
        // at x 11 misses a box ending at 10.
        assertTrue(MathUtil.intersects(a, new short[] { 10, 10, 20, 20 }));
        assertFalse(MathUtil.intersects(a, new short[] { 11, 0, 20, 10 }));
        assertFalse(MathUtil.intersects(a, null));
        assertTrue(MathUtil.containsPoint(10, 0, a));
        assertFalse(MathUtil.containsPoint(5, 11, a));
    }

    @Test
    public void randomStaysInItsRangeAndReachesBothEnds() {
        boolean[] seen = new boolean[5];
        // Over 2000 draws, seen collects 2 to 4 from the two-argument form and 0 to 1 from the
        // one-argument form, so every slot must be reached.
        for (int i = 0; i < 2000; ++i) {
            int r = MathUtil.randomInt(2, 4);
            assertTrue(r >= 2 && r <= 4);
            seen[r] = true;
            int s = MathUtil.randomInt(2);
            assertTrue(s == 0 || s == 1);
            seen[s] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true, true, true }, seen);
        // The extremes are fixed: 0 in 100 never hits and 100 percent always does.
        assertFalse(MathUtil.chance(0, 100));
        assertTrue(MathUtil.percentChance(100));
    }

    @Test
    public void timeSplitsIntoHoursMinutesSeconds() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; selector 2 picks hours, 1 minutes and 0
        // seconds.
        assertEquals(1, MathUtil.timePart((byte) 2, 3725));
        assertEquals(2, MathUtil.timePart((byte) 1, 3725));
        assertEquals(5, MathUtil.timePart((byte) 0, 3725));
    }

    @Test
    public void arraysRoundTripAndNullStaysNull() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Negative and above-255 values must survive, and null must come back as null, not as the
        // empty array written after it.
        MathUtil.writeArray(new short[] { 3, -1, 300 }, out);
        MathUtil.writeArray(null, out);
        MathUtil.writeArray(new short[0], out);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[] { 3, -1, 300 }, MathUtil.readArray(in));
        assertEquals(null, MathUtil.readArray(in));
        assertEquals(0, MathUtil.readArray(in).length);
    }

    @Test
    public void textWrapsAtAmpersandsAndWithinTheWidth() {
        Font font = UiFonts.smallFont;
        // An ampersand splits the text into lines and is itself dropped.
        assertArrayEquals(new String[] { "ab", "cd" }, MathUtil.wrapText("ab&cd", font, 108));
        // A longer accented text must break into more than two lines, each no wider than 40 when
        // measured with the same font.
        String[] lines = MathUtil.wrapText("m\u1ed9t hai ba b\u1ed1n n\u0103m s\u00e1u b\u1ea3y t\u00e1m ch\u00edn m\u01b0\u1eddi", font, 40);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 40);
        }
    }
}
