/*
 * Loads one map and its two tile sets from a packed resource, keeps the shared sprite sheets
 * loaded to match, and draws through an off-screen ring buffer just larger than the 128 by 160
 * view. updateWindow draws newly exposed tile rows and columns into the buffer with renderRegion,
 * and render copies the visible part to the screen in up to four pieces where it wraps, may draw
 * overlay tiles straight on top with renderTiles, then applies full-screen fills. The buffer, its
 * window and the sprite sheets are static, so every TileMap shares them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Sheets indexed by sprite number and shared across maps; loadMap releases and loads entries
     * in place.
     */
    public static SpriteSheet[] sprites;
    /**
     * One bit per sprite sheet, set while it is loaded; spriteCount / 64 + 1 longs.
     */
    public static long[] loadedFlags;

    public int tileCols;
    private int tileRows;
    public byte tileWidth;
    public byte tileHeight;

    public short pixelWidth;
    public short pixelHeight;

    /**
     * layer0 holds base tile numbers, layer1 overlay tile numbers, layer2 the values isBlocked
     * tests; layer3 is allocated at the same size but not filled from the file.
     */
    public byte[] layer0;
    private byte[] layer1;
    public byte[] layer2;
    private byte[] layer3;
    private short[] tileIds;
    private short[][] tileAnimFrames;
    /**
     * Byte pairs, sprite sheet index then frame index, addressed by frame key times 2.
     */
    private byte[] frameTable;
    /**
     * Byte pairs, frame key then flip flags, addressed by tile number times 2.
     */
    private byte[] frameRefs;
    private byte entryCount;
    public int mapPixelWidth;
    public int mapPixelHeight;
    private short[] tileIds2;
    private short[][] tileAnimFrames2;
    private byte[] frameTable2;
    private byte[] frameRefs2;
    private byte entryCount2;
    private static byte halfTilesX;
    private static byte halfTilesY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Inclusive tile columns and rows currently drawn in the buffer, kept by updateWindow.
     */
    private static int windowX0;
    private static int windowX1;
    private static int windowY0;
    private static int windowY1;
    public static boolean followPlayer = true;
    public static boolean drawOverlay = true;
    public static int screenWidth;
    public static int screenHeight;

    public static byte layerA = 0;
    public static byte layerB = 1;

    public final void loadMap(int mapIndex, String fileName) {

        try {
            if (loadedFlags == null) loadedFlags = new long[GameState.spriteCount / 64 + 1];
            
            long[] flags = new long[loadedFlags.length];
            long[] unloadFlags = new long[loadedFlags.length];
            long[] loadFlags = new long[loadedFlags.length];

            // Read tilemap data
            InputStream stream = "".getClass().getResourceAsStream("/bin/" + fileName);
            DataInputStream dataStream = new DataInputStream(stream);
            // Each offset table has one entry more than its count byte, relative to the table's
            // end, so its last entry is the size of the whole section.
            int[] addresses = new int[dataStream.readByte() + 1];
            for (int i = 0; i < addresses.length; ++i) addresses[i] = dataStream.readInt();
            int[] mapAddresses = new int[dataStream.readByte() + 1];
            for (int i = 0; i < mapAddresses.length; ++i) mapAddresses[i] = dataStream.readInt();
            // tileCols and tileRows keep only the low 8 bits, so at most 255 tiles each way.
            dataStream.skip(mapAddresses[mapIndex]); // move to map data
            tileCols = dataStream.readShort() & 255;
            tileRows = dataStream.readShort() & 255;
            tileWidth = dataStream.readByte();
            this.tileHeight = dataStream.readByte();
            pixelWidth = (short) (tileCols * tileWidth);
            pixelHeight = (short) (tileRows * this.tileHeight);
            mapPixelWidth = tileCols * tileWidth;
            mapPixelHeight = tileRows * this.tileHeight;
            byte baseTileSetIndex = dataStream.readByte();
            byte overlayTileSetIndex = dataStream.readByte();
            layer0 = new byte[tileCols * tileRows];
            dataStream.readFully(layer0);
            layer1 = new byte[tileCols * tileRows];
            dataStream.readFully(layer1);
            layer2 = new byte[tileCols * tileRows];
            dataStream.readFully(layer2);
            layer3 = new byte[layer2.length];
            // After reading map mapIndex the stream sits at mapAddresses[mapIndex + 1], so this
            // skips the rest of the section; for offsets 0, 100, 250, 400 and mapIndex 1 it skips
            // 100, reads 150 bytes, then skips 150.
            dataStream.skip(mapAddresses[mapAddresses.length - 1] - mapAddresses[mapIndex + 1]);


            // Read base layer tile set
            addresses = new int[(dataStream.readByte() & 255) + 1];
            for (int i = 0; i < addresses.length; ++i) addresses[i] = dataStream.readInt();

            dataStream.skip(addresses[baseTileSetIndex]);

            entryCount = dataStream.readByte();
            tileIds = new short[entryCount];
            tileAnimFrames = new short[entryCount][];
            
            for (int i = 0; i < entryCount; ++i) {
                // Each tile set entry marks the bit of a sprite sheet, building in flags the set
                // of sheets this map needs.
                tileIds[i] = dataStream.readShort();
                flags[tileIds[i] / 64] |= 1L << tileIds[i] % 64;
            }
            
            for (int i = 0; i < entryCount; ++i) {
                short count = dataStream.readShort();
                tileAnimFrames[i] = new short[count];
                for (int j = 0; j < count; ++j)
                    tileAnimFrames[i][j] = dataStream.readShort();
            }
            
            // Count byte read unsigned and doubled, as each entry is a byte pair.
            frameTable = new byte[(dataStream.readByte() & 255) << 1];
            dataStream.readFully(frameTable);

            frameRefs = new byte[(dataStream.readByte() & 255) << 1];
            dataStream.readFully(frameRefs);

            dataStream.skip(addresses[addresses.length - 1] - addresses[baseTileSetIndex + 1]);

            // Read overlay layer tile set
            addresses = new int[(dataStream.readByte() & 255) + 1];
            for (int i = 0; i < addresses.length; ++i) addresses[i] = dataStream.readInt();

            dataStream.skip(addresses[overlayTileSetIndex]);

            entryCount2 = dataStream.readByte();
            tileIds2 = new short[entryCount2];
            tileAnimFrames2 = new short[entryCount2][];
            
            for (int i = 0; i < entryCount2; ++i) {
                tileIds2[i] = dataStream.readShort();
                flags[tileIds2[i] / 64] |= 1L << tileIds2[i] % 64;
            }
            
            for (int i = 0; i < entryCount2; ++i) {
                short count = dataStream.readShort();
                tileAnimFrames2[i] = new short[count];
                for (int j = 0; j < count; ++j)
                    tileAnimFrames2[i][j] = dataStream.readShort();
            }
            
            frameTable2 = new byte[(dataStream.readByte() & 255) << 1];
            dataStream.readFully(frameTable2);

            frameRefs2 = new byte[(dataStream.readByte() & 255) << 1];
            dataStream.readFully(frameRefs2);

            dataStream.skip(addresses[addresses.length - 1] - addresses[overlayTileSetIndex + 1]);

            // Read sprite sheets
            addresses = new int[GameState.spriteCount + 1];
            for (int i = 0; i < addresses.length; ++i) addresses[i] = dataStream.readInt();

            // loading flags
            for (int i = 0; i < loadedFlags.length; ++i) {
                // unload = loaded & ~needed, load = needed & ~loaded, and loadedFlags ends equal
                // to flags: loaded 0110 and needed 0011 give unload 0100, load 0001, loaded 0011.
                unloadFlags[i] = (loadedFlags[i] ^ flags[i]) & loadedFlags[i];
                loadFlags[i] = (loadedFlags[i] ^ flags[i]) & flags[i];
                loadedFlags[i] |= loadFlags[i];
                loadedFlags[i] &= ~unloadFlags[i];
            }
            
            // release sprites from previous level
            for (int i = 0; i < GameState.spriteCount; ++i)   
                if ((unloadFlags[i / 64] & 1L << i % 64) != 0L) sprites[i].release();
            
            // load sprites that are not on memory
            for (int i = 0; i < GameState.spriteCount; ++i) {
                // Sheets lie back to back in sprite order, so each one not loaded is skipped by
                // its offset span; SpriteSheet.load must consume exactly its own span for later
                // sheets to line up.
                if ((loadFlags[i / 64] & 1L << i % 64) != 0L) {
                    sprites[i] = SpriteSheet.load(dataStream);
                    if (GameState.preloadFrames) sprites[i].extractFrames(true);
                } else dataStream.skip(addresses[i + 1] - addresses[i]);
            }

            dataStream.close();
            updateViewSize();

        } catch (Exception err) {
            // A read error leaves the map as far as it got, and updateViewSize does not run.
            err.printStackTrace();
        }

    }

    private void updateViewSize() {
        // Tiles covering the view rounded up, plus one: 16-pixel tiles give 9 by 11, 12-pixel
        // tiles 12 by 15.
        halfTilesX = (byte)(128 / tileWidth);
        halfTilesY = (byte)(160 / tileHeight);
        if (128 % tileWidth != 0) ++halfTilesX;
        if (160 % tileHeight != 0) ++halfTilesY;
        
        ++halfTilesX;
        ++halfTilesY;
        allocateBuffer();
    }

    public final int getTile(byte layer, int x, int y) {
        // Pixel position to flat index, unchecked: x 40, y 33, 16-pixel tiles and 20 columns give
        // 2 * 20 + 2 = 42.
        return getTileValue(layer, y / tileHeight * tileCols + x / tileWidth);
    }

    public final int getTileValue(byte layer, int index) {
        switch (layer) {
            // Only layer0 reads unsigned, 0 to 255; other layers keep the sign, and an unknown
            // layer gives -1.
            case 0: return layer0[index] & 0xff;
            case 1: return layer1[index];
            case 2: return layer2[index];
            case 3: return layer3[index];
            default: return -1;
        }
    }

    public final short setTileAt(byte layer, int x, int y, byte value) {
        int index = y / tileHeight * tileCols + x / tileWidth;
        setLayerValue(layer, value, index);
        return (short) index;
    }

    public final short setTileIndex(byte layer, int x, int y, byte value) {
        // Tile coordinates here, unlike the pixel coordinates of setTileAt.
        int index = y * tileCols + x;
        setLayerValue(layer, value, index);
        return (short) index;
    }

    private void setLayerValue(byte layer, byte value, int index) {
        switch (layer) {
            case 0: layer0[index] = value; break;
            case 1: layer1[index] = value; break;
            case 2: layer2[index] = value; break;
            case 3: layer3[index] = value;
            default:
        }
    }

    public final boolean isBlocked(int x, int y) {
        int index;
        // Only the flat index is range-checked; outside the array counts as blocked, inside only a
        // layer2 value of 1 blocks.
        if ((index = y / tileHeight * tileCols + x / tileWidth) >= 0 && index < layer0.length) {
            byte value;
            if ((value = layer2[index]) == 1)
                return true;
            return false;
        }

        return true;
    }

    public final void releaseData() {
        // Drops per-map arrays; sprite sheets, the buffer and the map sizes stay.
        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;
        tileIds = null;
        tileAnimFrames = null;
        frameTable = null;
        frameRefs = null;
        tileIds2 = null;
        tileAnimFrames2 = null;
        frameTable2 = null;
        frameRefs2 = null;
    }

    public final void render(Graphics graphics, int x, int y) {
        int wrapY = 0;
        int originalY = y;
        int originalX = x;
        int srcX;
        int wrapX;
        int srcY;
        if (followPlayer) {
            // Follow mode scales the map's scroll range onto screenWidth - 128: with screenWidth
            // 256 and mapPixelWidth 512, x 384 becomes 384 * 128 / 385 = 127.
            int scrolledX = x * (screenWidth - 128) / (mapPixelWidth + 1 - 128);
            y = y * (screenHeight - 160) / (mapPixelHeight + 1 - 160);
            // srcX is where the view starts in the ring buffer and wrapX where it ends; wrapX not
            // above srcX means the view crosses the buffer's right edge.
            srcX = scrolledX % bufferWidth;
            wrapX = (scrolledX + 128) % bufferWidth;
        } else {
            srcX = x % bufferWidth;
            wrapX = (x + 128) % bufferWidth;
        }

        if (followPlayer) {
            // In follow mode y is not reduced modulo bufferHeight; from screenHeight - 160 on it
            // is held there with wrapY 0, which takes the split branches with a zero-height second
            // piece.
            if (y >= screenHeight - 160) {
                srcY = screenHeight - 160;
            } else {
                srcY = y;
                wrapY = (y + 160) % bufferHeight;
            }
        } else {
            srcY = y % bufferHeight;
            wrapY = (y + 160) % bufferHeight;
        }

        if (drawOverlay) {
            if (wrapX > srcX) {
                if (wrapY > srcY) {
                    this.drawBuffer(graphics, srcX, srcY, 128, 160, 0, 0);
                } else {
                    this.drawBuffer(graphics, srcX, srcY, 128, 160 - wrapY, 0, 0);
                    this.drawBuffer(graphics, srcX, 0, 128, wrapY, 0, 160 - wrapY);
                }
            } else if (wrapY > srcY) {
                // A crossing splits the view: bufferWidth 144 and srcX 100 give wrapX 84, so 44
                // columns come from buffer x 100 and 84 from x 0, placed at screen x 44.
                this.drawBuffer(graphics, srcX, srcY, 128 - wrapX, 160, 0, 0);
                this.drawBuffer(graphics, 0, srcY, wrapX, 160, 128 - wrapX, 0);
            } else {
                this.drawBuffer(graphics, srcX, srcY, 128 - wrapX, 160 - wrapY, 0, 0);
                this.drawBuffer(graphics, srcX, 0, 128 - wrapX, wrapY, 0, 160 - wrapY);
                this.drawBuffer(graphics, 0, srcY, wrapX, 160 - wrapY, 128 - wrapX, 0);
                this.drawBuffer(graphics, 0, 0, wrapX, wrapY, 128 - wrapX, 160 - wrapY);
            }
        }

        // Overlay tiles use the unscaled position, so in follow mode they move at full rate over
        // the scaled base.
        if (followPlayer && drawOverlay) {
            short tileY = (short)(originalY / this.tileHeight);
            short tileX = (short)(originalX / tileWidth);
            byte offsetY = (byte)(originalY % this.tileHeight);
            byte offsetX = (byte)(originalX % tileWidth);
            this.renderTiles(graphics, tileX, tileY, offsetX, offsetY);
        }

        // Fills draw in order, white over red over black; the flashes show only on even
        // frameCount.
        if (Actor.blackout) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
        }

        if (Actor.flashRed && GameState.frameCount % 2 == 0) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
        }

        if (Actor.flashWhite && GameState.frameCount % 2 == 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
        }

    }

    public static final boolean hasFlag(byte mask) {
        if ((GameState.scrollFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void updateDrawFlag(int value) {
        // Follow mode is on while bit 2 or 4 of GameState.scrollFlags is set.
        if (!hasFlag((byte)2) && !hasFlag((byte)4)) {
            followPlayer = false;
        } else {
            followPlayer = true;
        }
    }

    private void renderTiles(Graphics graphics, int tileX0, int tileY0, int offsetX, int offsetY) {
        int tileIndex = 0;
        int rowStart = tileY0;
        // Loops run inclusive, one row and column past what fits, to fill the part uncovered by
        // the offsets; 16-pixel tiles give rows tileY0 to tileY0 + 10.
        int rowEnd = tileY0 + ((((160 % tileHeight == 0)? 160 : (160 / tileHeight + 1) * tileHeight) / tileHeight));
        int colStart = tileX0;
        int colEnd = tileX0 + ((((128 % tileWidth  ==  0)? 128 : (128 / tileWidth + 1) * tileWidth) / tileWidth));

        for (int row = rowStart; row <= rowEnd; ++row) {
            if (row >= 0) {
                if (row >= tileRows) break;

                for (int col = colStart; col <= colEnd; ++col) {
                    if (col >= 0) {
                        if (col >= tileCols) break;

                        int drawX = (col - tileX0) * tileWidth - offsetX;
                        int drawY = (row - tileY0) * tileHeight - offsetY;
                        
                        // Byte -1 marks an empty cell; other values become 0 to 254.
                        if ((tileIndex = layer0[row * tileCols + col]) != -1) 
                            tileIndex &= 255;

                        if (!followPlayer && tileIndex > -1) {
                            byte frameKey = frameRefs[tileIndex << 1];
                            byte flipFlags = frameRefs[(tileIndex << 1) + 1];
                            int lookup = (frameKey << 1);
                            byte spriteIdx = frameTable[lookup++];
                            byte frameIdx = frameTable[lookup];
                            sprites[spriteIdx].drawFrame(graphics, frameIdx, drawX, drawY, 20, flipFlags);
                        }

                        if ((tileIndex = layer1[row * tileCols + col]) != -1)
                            tileIndex &= 255;

                        // The tile number picks a frame key and flip flags in frameRefs2, and the
                        // key picks sprite sheet and frame in frameTable2.
                        if (tileIndex > -1) {
                            byte frameKey = frameRefs2[tileIndex << 1];
                            int lookup = frameKey & 0xFF;
                            byte flipFlags = frameRefs2[(tileIndex << 1) + 1];
                            lookup <<= 1;
                            byte spriteIdx = frameTable2[lookup++];
                            byte frameIdx = frameTable2[lookup];
                            lookup = frameIdx & 0xFF;
                            tileIndex = 0;
                            sprites[spriteIdx].drawFrame(graphics, lookup, drawX, drawY, 20, flipFlags);
                        }
                    }
                }
            }
        }
    }

    private void drawBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        // Drawing the whole buffer shifted by dst - src under a clip puts buffer pixel srcX, srcY
        // at dstX, dstY; the full-view clip is then restored.
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        graphics.setClip(0, 0, 128, 160);
    }

    public final void updateWindow(int x, int y, boolean refresh) {
        if (followPlayer) {
            x = x * (screenWidth - 128) / (mapPixelWidth + 1 - 128);
            y = y * (screenHeight - 160) / (mapPixelHeight + 1 - 160);
        }

        int col0;
        // The window spans exactly the columns and rows the buffer holds, so new strips never
        // overwrite visible tiles: 16-pixel tiles give 9 columns and 12 rows in a 144 by 192
        // buffer.
        int col1 = (col0 = x / tileWidth) + (128 + tileWidth - 1) / tileWidth;
        int row0;
        int row1 = (row0 = y / tileHeight) + 160 / tileHeight + 1;

        // A refresh redraws and stores the whole window, so the strip updates below find nothing
        // changed.
        if (refresh) {
            this.renderRegion(col0, row0, col1, row1);
            windowX0 = col0;
            windowY0 = row0;
            windowX1 = col1;
            windowY1 = row1;
        }

        // Horizontal scroll update
        if (windowX0 != col0 || windowX1 != col1) {
            int startX, endX;
            // Moving right draws columns past the old right edge, moving left those before the old
            // left edge, over the new rows.
            if (windowX0 < col0) {
                startX = windowX1 + 1;
                endX = col1;
            } else {
                startX = col0;
                endX = windowX0 - 1;
            }

            this.renderRegion(startX, row0, endX, row1);
            windowX0 = col0;
            windowX1 = col1;
        }

        // Vertical scroll update
        if (windowY0 != row0 || windowY1 != row1) {
            int startY, endY;
            if (windowY0 < row0) {
                startY = windowY1 + 1;
                endY = row1;
            } else {
                startY = row0;
                endY = windowY0 - 1;
            }

            this.renderRegion(col0, startY, col1, endY);
            windowY0 = row0;
            windowY1 = row1;
        }
    }

    public final void renderRegion(int startCol, int startRow, int endCol, int endRow) {
        int tileIndex = 0;
        int value = 0;

        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol >= tileCols) endCol = tileCols - 1;
        if (endRow >= tileRows) endRow = tileRows - 1;

        // Tiles map into the ring buffer modulo its size; drawX and drawY wrap to 0 at its edges.
        int drawY = startRow * tileHeight % bufferHeight;

        for (int row = startRow; row <= endRow; ++row) {
            int drawX = startCol * tileWidth % bufferWidth;

            for (int col = startCol; col <= endCol; ++col) {
                for (int layer = 0; layer < 3; ++layer) {
                    int idx = tileCols * row + col;

                    // Bytes below -1 become 128 to 254; -1 stays empty.
                    if (layer == layerA) {
                        if ((tileIndex = layer0[idx]) < -1)
                            tileIndex &= 255;
                    } else if (layer == layerB && (tileIndex = layer1[idx]) < -1) {
                        tileIndex &= 255;
                    }

                    if (tileIndex >= 0) {
                        // layerA and layerB pick the array read, but the pass number picks the
                        // tile set: pass 0 the base tables, pass 1 the overlay ones.
                        if (layer == 0) {
                            try {
                                value = frameRefs[tileIndex << 1] & 0xFF;
                                byte flipFlags = frameRefs[(tileIndex << 1) + 1];
                                tileIndex = value << 1;
                                value = frameTable[tileIndex++];
                                int frameIdx = frameTable[tileIndex] & 0xFF;
                                sprites[value].drawFrame(bufferGraphics, frameIdx, drawX, drawY, 20, flipFlags);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                        } else if (layer == 1) {
                            // In follow mode the overlay stays out of the buffer, since render
                            // draws it every frame through renderTiles.
                            if (!followPlayer) {
                                value = frameRefs2[tileIndex << 1] & 0xFF;
                                byte flipFlags = frameRefs2[(tileIndex << 1) + 1];
                                tileIndex = value << 1;
                                value = frameTable2[tileIndex++];
                                int frameIdx = frameTable2[tileIndex] & 0xFF;
                                sprites[value].drawFrame(bufferGraphics, frameIdx, drawX, drawY, 20, flipFlags);
                            }
                        }
                    }
                }

                if ((drawX += tileWidth) >= bufferWidth) 
                    drawX -= bufferWidth;
            }

            if ((drawY += tileHeight) >= bufferHeight) 
                drawY -= bufferHeight;
        }
    }

    private void allocateBuffer() {
        int bufW;
        // Width is one tile over the view when tiles divide 128 evenly, else two tiles over the
        // whole tiles that fit; height adds two tiles either way. 12-pixel tiles give 144 by 180.
        if (128 % tileWidth == 0) {
            bufW = 128 + tileWidth;
        } else {
            bufW = (128 / tileWidth + 2) * tileWidth;
        }

        int bufH;
        if (160 % tileHeight == 0) {
            bufH = 160 + 2 * tileHeight;
        } else {
            bufH = (160 / tileHeight + 2) * tileHeight;
        }

        // A new image is made only when the size changes; otherwise the old image and its contents
        // stay.
        if (bufW != bufferWidth || bufH != bufferHeight) {
            bufferWidth  = bufW;
            bufferHeight = bufH;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            clearBuffer();
        }
    }

    public final void clearBuffer() {
        // bufferGraphics is set only here, so this must run once a buffer exists before
        // renderRegion draws.
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }
}
