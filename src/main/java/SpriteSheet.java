/*
 * Decodes a sprite atlas from a data stream and draws frame regions from it, optionally
 * recolouring the atlas by rewriting its PNG palette. In the palette case, setPalette patches the
 * PLTE chunk, decodes the result and caches one Image per palette, freeing the raw bytes once all
 * are cached. extractFrames can then cut every frame of every palette into separate Images, which
 * drawFrame uses whenever no atlas image is held.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private boolean hasRegions;
    private short frameCount;
    /**
     * sizes and offsets hold (width, height) and (x, y) pairs, with frame n at 2n and 2n + 1. Both
     * exist only when the stream's first byte is 0.
     */
    private short[] sizes;
    private short[] offsets;
    private byte paletteCount;
    /**
     * Used as the stride between palette slices in indexData; 0 or less means the sheet has no
     * palettes.
     */
    private short frameHeight;
    private byte[] indexData;
    private byte[] pngBytes;
    private Image[] paletteImages;
    private Image[] frames;
    /**
     * Indexes paletteImages and the frames block; -1 forces the next setPalette to reselect.
     */
    private int currentPalette;
    public Image image;
    private boolean keepPixels;
    private static int[] crcTable;

    public final void setPalette(final int index) {
        if (this.frameHeight <= 0) {
            return;
        }
        if (index == this.currentPalette) {
            return;
        }
        if (index < 0 || index >= this.paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if (index != this.currentPalette) {
            this.currentPalette = index;
            this.image = null;
            // With keepPixels set, the atlas data is gone, so image stays null and drawFrame falls
            // back to the extracted frames.
            if (this.keepPixels) {
                return;
            }
            if (this.paletteImages[this.currentPalette] != null) {
                this.image = this.paletteImages[this.currentPalette];
                return;
            }
            // pngBytes is patched in place, so each decode reuses one buffer and only the cached
            // Image keeps each palette's colours.
            this.patchPalette(this.pngBytes, this.indexData, this.currentPalette, this.frameHeight);
            this.image = (this.paletteImages[this.currentPalette] = Image.createImage(this.pngBytes, 0, this.pngBytes.length));
            for (int i = 0; i < this.paletteCount; ++i) {
                if (this.paletteImages[i] == null) {
                    return;
                }
            }
            this.indexData = null;
            this.pngBytes = null;
        }
    }
    
    // Walks the PNG chunks until PLTE, then overwrites its data and recomputes its CRC
    private void patchPalette(final byte[] png, final byte[] palettes, final int paletteIndex, final int paletteSize) {
        // Chunks start after the 8-byte PNG signature. Each is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so the next chunk starts 12 + length bytes
        // later.
        int offset = 8;
        int scanned = 0;
        while (true) {
            final int length = ((png[offset] & 0xFF) << 24) + ((png[offset + 1] & 0xFF) << 16) + ((png[offset + 2] & 0xFF) << 8) + (png[offset + 3] & 0xFF);
            if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
                // length bytes are copied from the slice at paletteIndex * paletteSize, and the
                // CRC is computed over the type plus the data.
                System.arraycopy(palettes, paletteIndex * paletteSize, png, offset + 4 + 4, length);
                writeCrc(png, offset + 4, 4 + length);
                return;
            }
            offset += 8 + length + 4;
        }
    }
    
    /**
     * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, the checksum that PNG
     * chunks carry; writeCrc builds it on first use.
     */
    private static void buildCrcTable() {
        SpriteSheet.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int value = i;
            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 0x1) == 0x1) {
                    value = (0xEDB88320 ^ value >>> 1);
                }
                else {
                    value >>>= 1;
                }
            }
            SpriteSheet.crcTable[i] = value;
        }
    }
    
    private static void writeCrc(final byte[] data, final int start, final int length) {
        // Starts at all ones and inverts at the end, as CRC-32 requires. The result is stored
        // big-endian in the four bytes right after the checked range, which for a chunk is its CRC
        // field.
        int crc = -1;
        final int end = length + start;
        if (SpriteSheet.crcTable == null) {
            buildCrcTable();
        }
        for (int i = start; i < end; ++i) {
            crc = (SpriteSheet.crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8);
        }
        final int result = ~crc;
        data[end] = (byte)((result & 0xFF000000) >> 24);
        data[end + 1] = (byte)((result & 0xFF0000) >> 16);
        data[end + 2] = (byte)((result & 0xFF00) >> 8);
        data[end + 3] = (byte)(result & 0xFF);
    }
    
    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int anchor) {
        final short width = this.sizes[frame << 1];
        final short height = this.sizes[(frame << 1) + 1];
        if (this.image == null) {
            // frames holds each palette's frames in a block of frameCount, so frame 3 under
            // palette 2 with 10 frames is frames[23].
            GameState.drawImageRegion(graphics, this.frames[frame + this.frameCount * this.currentPalette], 0, 0, width, height, x, y, transform, anchor);
            return;
        }
        final short srcX = this.offsets[frame << 1];
        final short srcY = this.offsets[(frame << 1) + 1];
        GameState.drawImageRegion(graphics, this.image, srcX, srcY, width, height, x, y, transform, anchor);
    }
    
    public final Image[] extractFrames(final boolean keepPixels) {
        int index = 0;
        // setPalette decodes each palette in turn, and region n of that atlas becomes its own
        // Image. frames must already exist, and load allocates it only in the palette case.
        for (int palette = 0; palette < this.paletteCount; ++palette) {
            this.setPalette(palette);
            for (int frame = 0; frame < this.frameCount; ++frame) {
                final short srcX = this.offsets[frame << 1];
                final short srcY = this.offsets[(frame << 1) + 1];
                final short width = this.sizes[frame << 1];
                final short height = this.sizes[(frame << 1) + 1];
                this.frames[index++] = Image.createImage(this.image, srcX, srcY, width, height, 0);
            }
        }
        if ((this.keepPixels = keepPixels)) {
            this.offsets = null;
            this.indexData = null;
            this.pngBytes = null;
            this.paletteImages = null;
            this.image = null;
        }
        // currentPalette is reset to -1 so setPalette(0) is not skipped as a repeat. With
        // keepPixels set it leaves image null; otherwise it restores the cached palette 0 atlas.
        this.currentPalette = -1;
        this.setPalette(0);
        return this.frames;
    }
    
    public final int getFrameWidth(final int frame) {
        return this.sizes[frame << 1];
    }
    
    public final int getFrameHeight(final int frame) {
        return this.sizes[(frame << 1) + 1];
    }
    
    public static final SpriteSheet load(final DataInputStream stream) throws Exception {
        final SpriteSheet spriteSheet = new SpriteSheet();
        // Stream layout: a region flag byte, the frame count, optional sizes then offsets, the
        // palette count and palette size, then either palette bytes followed by an int-length PNG
        // or, when the size is not positive, an int-length PNG alone.
        spriteSheet.hasRegions = (stream.readByte() == 0);
        spriteSheet.frameCount = stream.readShort();
        if (spriteSheet.hasRegions) {
            spriteSheet.sizes = new short[spriteSheet.frameCount << 1];
            for (int i = 0; i < spriteSheet.frameCount; ++i) {
                spriteSheet.sizes[i << 1] = stream.readShort();
                spriteSheet.sizes[(i << 1) + 1] = stream.readShort();
            }
            spriteSheet.offsets = new short[spriteSheet.frameCount << 1];
            for (int j = 0; j < spriteSheet.frameCount; ++j) {
                spriteSheet.offsets[j << 1] = stream.readShort();
                spriteSheet.offsets[(j << 1) + 1] = stream.readShort();
            }
        }
        spriteSheet.paletteCount = stream.readByte();
        spriteSheet.paletteImages = new Image[spriteSheet.paletteCount];
        spriteSheet.frameHeight = stream.readShort();
        if (spriteSheet.frameHeight > 0) {
            spriteSheet.indexData = new byte[spriteSheet.paletteCount * spriteSheet.frameHeight];
            stream.readFully(spriteSheet.indexData);
            spriteSheet.pngBytes = new byte[stream.readInt()];
            stream.readFully(spriteSheet.pngBytes);
            spriteSheet.frames = new Image[spriteSheet.frameCount * spriteSheet.paletteCount];
            spriteSheet.currentPalette = -1;
            spriteSheet.setPalette(0);
        }
        else {
            final byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            spriteSheet.image = Image.createImage(data, 0, data.length);
        }
        return spriteSheet;
    }
    
    /**
     * Drops every array and image, so the sheet cannot draw afterwards.
     */
    public final void release() {
        this.sizes = null;
        this.offsets = null;
        this.indexData = null;
        this.pngBytes = null;
        this.paletteImages = null;
        this.frames = null;
        this.image = null;
    }
}
