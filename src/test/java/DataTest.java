/*
 * Checks the shipped level data and its loaders against known answers. Map, scrolling and movement
 * cases run inside GameHarness probes, whose int arrays are compared whole. The sprite-sheet tests
 * build a minimal indexed PNG by hand and pass it to SpriteSheet.load through a stream split in
 * two. The animation test reads the sets from /bin/sprites.bin, whose first byte is the number of
 * sets; sprites() is also used by FightRulesTest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The shipped level data and the code that reads it: the map, sprite sheets, animation sets, movement.
public class DataTest {

    @BeforeClass
    public static void device() {
        GameHarness.start(); // images need a device
    }

    @Test
    public void loadMapReadsSizesLayersAndTheTileSheets() {
        // cols, width, height, inner wall, floor, overlay, blocked, free, sheets loaded, map 1's cols and height
        assertArrayEquals(new int[] { 24, 384, 320, 1, 0, -1, 1, 0, 2, 20, 384 }, (int[]) GameHarness.call("Probe", "map"));
    }

    @Test
    public void aMapOneScreenWideIsDrawnWhenItScrollsWithThePlayer() {
        assertArrayEquals(new int[] { 0x6e6e6e, 0x3c8c3c }, (int[]) GameHarness.call("Probe", "follow"));
    }

    // an indexed 1x1 PNG with a two-colour palette
    static byte[] indexedPng() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The eight-byte PNG signature comes first, then the chunks in the order PNG requires:
        // IHDR, PLTE, IDAT, IEND. The image data is one filter byte and one palette index, both
        // zero, deflated.
        d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        chunk(d, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
        chunk(d, "PLTE", new byte[] { 0, 0, 0, 0, 0, 0 });
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream def = new java.util.zip.DeflaterOutputStream(z);
        def.write(new byte[] { 0, 0 });
        def.close();
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String kind, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(kind.getBytes("ISO-8859-1"));
        crc.update(data);
        // Each chunk is written as length, type, data and then a CRC over the type and data only,
        // which a PNG reader checks.
        d.writeInt(data.length);
        d.writeBytes(kind);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    @Test
    public void paletteIsPatchedIntoThePngWithItsCrc() throws Exception {
        byte[] png = indexedPng();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(0);
        d.writeShort(1);
        d.writeShort(1);
        d.writeShort(1);
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(3);
        d.writeShort(6);
        // Three palettes of six bytes each are given here. The assertions expect the pixel,
        // palette index 0, to take the first colour of the chosen palette: 10, 20, 30 gives
        // 0x0a141e and 200, 0, 0 gives 0xc80000.
        d.write(new byte[] { 10, 20, 30, 0, 0, 0, (byte) 200, 0, 0, 0, 0, 0, 0, (byte) 250, 0, 0, 0, 0 });
        d.writeInt(png.length);
        d.write(png);
        // The split falls halfway through the PNG, so the load passes only if SpriteSheet keeps
        // reading across the break.
        SpriteSheet sheet = SpriteSheet.load(split(out.toByteArray(), out.size() - png.length / 2));
        assertEquals(0x0a141e, pixel(sheet.image));
        sheet.setPalette(1);
        assertEquals(0xc80000, pixel(sheet.image));
        Field f = SpriteSheet.class.getDeclaredField("pngBytes");
        f.setAccessible(true);
        byte[] patched = (byte[]) f.get(sheet);
        // The signature takes 8 bytes and the IHDR chunk takes 25 (4 length, 4 type, 13 data, 4
        // CRC), so PLTE starts at 33. Its CRC covers 4 type bytes and 6 data bytes and is stored
        // 14 bytes past that start.
        int plte = 8 + 25;
        CRC32 crc = new CRC32();
        crc.update(patched, plte + 4, 4 + 6);
        assertEquals((int) crc.getValue(), new DataInputStream(new ByteArrayInputStream(patched, plte + 14, 4)).readInt());
        sheet.setPalette(2);
        assertNull("all palettes made: the bytes are let go", f.get(sheet));
    }

    // the bytes in two parts: one read stops at the end of the first
    static DataInputStream split(byte[] bytes, int at) {
        // A single read on a SequenceInputStream returns at most what the current part holds, so a
        // loader that relies on one read gets a short count here.
        return new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, at), new ByteArrayInputStream(bytes, at, bytes.length - at)));
    }

    @Test
    public void aSheetWithoutPalettesIsReadWholeWhenItsBytesComeInParts() throws Exception {
        byte[] png = indexedPng();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(1);
        d.writeShort(1);
        d.writeByte(0);
        d.writeShort(0);
        d.writeInt(png.length);
        d.write(png);
        SpriteSheet sheet = SpriteSheet.load(split(out.toByteArray(), out.size() - png.length / 2));
        assertEquals(1, sheet.image.getWidth());
        assertEquals(0, pixel(sheet.image));
    }

    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The alpha byte is masked off, so expected values are plain RGB.
        return rgb[0] & 0xffffff;
    }

    static Drawable[] sprites() throws Exception {
        DataInputStream in = new DataInputStream(DataTest.class.getResourceAsStream("/bin/sprites.bin"));
        Drawable[] sets = new Drawable[in.readByte()];
        for (int i = 0; i < sets.length; ++i) {
            sets[i] = Drawable.load(in);
        }
        return sets;
    }

    @Test
    public void animationFramesGiveTimesBoxesMirroredWhenFacingLeftAndHits() throws Exception {
        Drawable hero = sprites()[0];
        // Animation 99 does not exist and reports no frames.
        assertEquals(3, hero.frameCount(5));
        assertEquals(0, hero.frameCount(99));
        assertNull("wind-up has no attack box", hero.box(5, 0, Drawable.ATTACK_BOX, 100, 50, false));
        assertArrayEquals(new short[] { 104, 30, 124, 48 }, hero.box(5, 1, Drawable.ATTACK_BOX, 100, 50, false));
        // Facing left mirrors the box about x = 100: left 100 - (124 - 100) = 76 and right 100 -
        // (104 - 100) = 96, while y stays the same.
        assertArrayEquals(new short[] { 76, 30, 96, 48 }, hero.box(5, 1, Drawable.ATTACK_BOX, 100, 50, true));
        assertArrayEquals(new short[] { 94, 28, 106, 50 }, hero.box(0, 0, Drawable.BODY_BOX, 100, 50, false));
        assertEquals(1, hero.value(7, 1, Drawable.HIT_TYPE));
        assertEquals(5, hero.getAttackLevel(7, 1));
        assertEquals(6, hero.value(1, 0, Drawable.SPEED));
    }

    @Test
    public void actorsMoveUntilABlockedTileOrTheMapsEdge() {
        // blocked by the left wall, then right, then a diagonal sliding along the wall, then against the inner wall
        assertArrayEquals(new int[] { 0, 18, 1, 21, 1, 21, 171, 0, 191 }, (int[]) GameHarness.call("Probe", "move"));
    }
}
