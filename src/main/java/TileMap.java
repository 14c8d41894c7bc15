/*
 * Loads a tile map and draws it on a MIDP Graphics. loadMap reads the catalogue once from /in.bin:
 * palettes, tile records, cell and sprite tables and section offsets. loadSection then fills the
 * grids and placements for one section and flags the tiles it needs. markAnimationDirty and
 * markDirty also set flags, and loadDirtyTiles decodes the flagged tiles from their sheet
 * resources and clears every flag. Because unloadClean drops each image whose flag is false, it
 * must run after the flags are set and before loadDirtyTiles clears them. All state is static, and
 * drawing subtracts the shared scrollX and scrollY.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static scrolling-map loader and renderer.
 *
 * <p>Map data is read from the packed {@code /in.bin} resource; tile images are
 * decoded from per-sheet {@code .bin} resources when they are flagged dirty.
 */
public final class TileMap {

    /** Tile width in pixels. */
    public static int tileWidth;

    /** Tile height in pixels. */
    public static int tileHeight;

    // ------------------------------------------------------------------
    // Tile catalogue
    // ------------------------------------------------------------------

    private static int[][] palettes;
    /**
     * Parallel per-tile arrays filled by loadMap; a tile's code character c names its sheet
     * resource "/c.bin".
     */
    private static byte[] tileSetCodes;
    private static boolean[] tileHasAlpha;
    /**
     * Unsigned 16-bit byte offset of the tile's data inside its sheet, paired with the length in
     * tileDataLengths.
     */
    private static int[] tileDataOffsets;
    private static short[] tileDataLengths;
    private static short[] tileWidths;
    private static short[] tileHeights;
    /**
     * A non-negative value selects a palette for indexed bytes; a negative value or an empty
     * palette means the bytes are a runtime-decoded image.
     */
    private static byte[] tilePaletteIndex;

    /** Decoded images, one per tile, stored at {@code tileIndex * 8}. */
    private static Image[] tileImages;

    // ------------------------------------------------------------------
    // Chunk / cell / sprite definition tables
    // ------------------------------------------------------------------

    /** Byte offset of each section body relative to {@link #dataStart}. */
    private static int[] sectionOffsets;
    /** Byte offset of each chunk's tile layers, counted like {@link #sectionOffsets}. */
    private static int[] chunkOffsets;
    /** A {@code [start, count]} pair per section, followed by the tile indices they select. */
    private static short[] dirtyRanges;
    /** A {@code [start, count]} pair per animation; the entries at start are frame ids. */
    private static short[] cellRanges;
    /** {@code [start, count]} ranges into {@link #spriteIds} per frame. */
    private static short[] cellSpriteRanges;
    /** Sprite ids for cell placements (low bits carry the transform id). */
    private static short[] spriteIds;
    /** Per-placement x offset from the cell origin. */
    private static byte[] spriteOffsetX;
    /** Per-placement y offset from the cell origin. */
    private static byte[] spriteOffsetY;
    /** Offset in {@code /in.bin} where section data begins. */
    private static int dataStart;
    /** Sprite id to draw in place of each sprite id when a cell is drawn mirrored. */
    private static short[] spriteRemap;

    /** Map size in tiles. */
    public static int mapWidth, mapHeight;

    /** Back / front tile grids, indexed {@code [layer][y * mapWidth + x]}. */
    public static short[][] backLayer, frontLayer;
    /**
     * One byte per map cell and layer, -1 where no run covers the cell, rebuilt by loadSection
     * from run-length entries.
     */
    public static byte[][] tileRows;

    /** Back / front sprite placements for the current section. */
    public static short[] backSpriteIds, backXs, backYs;
    /**
     * A negative id here is an animation, drawn as animation -1 - id; a non-negative id is a
     * packed tile id.
     */
    public static short[] frontSpriteIds, frontXs, frontYs;

    /**
     * The section's length-prefixed byte block, stored as read and not interpreted by this class.
     */
    private static byte[] rawBytes;

    /** Camera scroll offset in pixels. */
    public static int scrollX, scrollY;

    /**
     * One flag per tile, set by loadSection, markAnimationDirty and markDirty and read by
     * loadDirtyTiles and unloadClean.
     */
    private static boolean[] dirty;

    // ------------------------------------------------------------------
    // Internal state
    // ------------------------------------------------------------------

    private static final short[] slotIds = new short[20];
    /**
     * Set before reading, so a failed read still turns later loadMap calls into no-ops.
     */
    private static boolean loaded;

    /**
     * Fills every slot with -1; loadMap calls this after a complete read.
     */
    private static void clearSlots() {
        for (int i = slotIds.length; --i >= 0;) {
            slotIds[i] = -1;
        }
    }

    /**
     * Only static members, so no instances are made.
     */
    private TileMap() {
    }

    // ------------------------------------------------------------------
    // Resource loading
    // ------------------------------------------------------------------

    /**
     * Decodes every tile flagged dirty that has no image yet, clearing the flags.
     */
    public static final void loadDirtyTiles() {
        // sheet, pos, rawData and off describe the currently open sheet stream: which sheet it is,
        // how many bytes have been consumed, and which offset the cached bytes came from.
        int[][] pals = palettes;
        char sheet = '0';
        int pos = -1;
        byte[] rawData = null;
        int off = -1;

        InputStream in = null;
        DataInputStream stream = null;
        try {
            boolean[] d = dirty;
            for (int i = 0; i < d.length; i++) {
                // The flag is cleared before the checks, so after a full pass every flag is false.
                boolean keep = d[i];
                d[i] = false;
                // Images are stored at tile * 8; a tile that already has an image is not decoded
                // again.
                if (!keep || tileImages[i << 3] != null) {
                    continue;
                }

                char s = (char) tileSetCodes[i];
                // A new sheet code closes the previous stream and opens the new resource,
                // resetting the position and cache to their start values.
                if (in == null || s != sheet) {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                    sheet = s;
                    pos = 0;
                    rawData = null;
                    off = -1;
                    in = "".getClass().getResourceAsStream("/" + sheet + ".bin");
                    stream = new DataInputStream(in);
                }

                // Consecutive tiles with the same offset reuse the cached bytes. Otherwise the
                // stream skips from pos to the tile's offset, so within one open sheet it only
                // moves forward.
                if (off != tileDataOffsets[i]) {
                    stream.skipBytes(tileDataOffsets[i] - pos);
                    rawData = new byte[tileDataLengths[i]];
                    stream.readFully(rawData);
                    off = tileDataOffsets[i];
                    // pos now marks the end of the bytes just read, ready for the next skip.
                    pos = off + rawData.length;
                }

                int size = rawData.length;
                // Each data byte is a palette index, masked to 0..255 so that byte 0xFF selects
                // entry 255, not -1.
                int pi = tilePaletteIndex[i];
                if (pi >= 0 && pals[pi].length > 0) {
                    int[] pal = pals[pi];
                    int[] argb = new int[size];
                    for (int k = 0; k < size; k++) {
                        argb[k] = pal[rawData[k] & 0xFF];
                    }
                    // The ARGB pixels are laid out at the tile's stored width and height, and
                    // alpha is processed only when the tile's alpha flag is set.
                    tileImages[i << 3] = Image.createRGBImage(argb,
                            tileWidths[i], tileHeights[i], tileHasAlpha[i]);
                } else {
                    // No palette: the bytes are an encoded image the runtime decodes.
                    tileImages[i << 3] = Image.createImage(rawData, 0, rawData.length);
                }
            }
        } catch (Throwable t) {
            // An exception stops the loop, leaving the flags of later tiles still set and their
            // images missing.
            t.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Drops decoded images of tiles not flagged dirty.
     */
    public static final void unloadClean() {
        Image[] images = tileImages;
        // i walks the image slots eight at a time while slot counts tiles, so slot i corresponds
        // to tile i / 8.
        for (int i = 0, slot = 0; i < images.length; i += 8, slot++) {
            if (!dirty[slot]) {
                images[i] = null;
            }
        }
    }

    /** Loads the map catalogue from {@code /in.bin}. Subsequent calls are no-ops. */
    public static final void loadMap() {
        if (loaded) {
            return;
        }
        loaded = true;

        // The String class serves only to reach getResourceAsStream, with an absolute resource
        // path.
        InputStream in = "".getClass().getResourceAsStream("/in.bin");
        DataInputStream stream = new DataInputStream(in);

        try {
            // The leading int is read and discarded.
            stream.readInt();

            tileWidth = stream.readUnsignedByte();
            tileHeight = stream.readUnsignedByte();

            int[] palette;
            // Up to 255 palettes, each given as an int count followed by that many ARGB ints.
            int[][] pals = new int[stream.readUnsignedByte()][];
            for (int p = 0; p < pals.length; p++) {
                palette = new int[stream.readInt()];
                for (int c = 0; c < palette.length; c++) {
                    palette[c] = stream.readInt();
                }
                pals[p] = palette;
            }
            palettes = pals;

            short tileCount = stream.readShort();
            dirty = new boolean[tileCount];
            // Eight image slots per tile, matching the packed id layout; loadDirtyTiles fills only
            // the first slot of each group.
            tileImages = new Image[tileCount * 8];

            tileSetCodes = new byte[tileCount];
            tileDataOffsets = new int[tileCount];
            tileDataLengths = new short[tileCount];
            tileWidths = new short[tileCount];
            tileHeights = new short[tileCount];
            tilePaletteIndex = new byte[tileCount];
            tileHasAlpha = new boolean[tileCount];
            // Each tile record is 11 bytes: sheet code, offset, length, width, height, palette
            // index and alpha flag.
            for (int i = 0; i < tileCount; i++) {
                tileSetCodes[i] = stream.readByte();
                tileDataOffsets[i] = stream.readUnsignedShort();
                tileDataLengths[i] = stream.readShort();
                tileWidths[i] = stream.readShort();
                tileHeights[i] = stream.readShort();
                tilePaletteIndex[i] = stream.readByte();
                tileHasAlpha[i] = stream.readBoolean();
            }

            // Each tile owns 8 consecutive ids whose low 3 bits are the transform;
            // the mirrored id keeps the tile and swaps the transform.
            spriteRemap = new short[tileCount * 8];
            // spriteRemap depends only on the tile count and the fixed mirroredTransforms table.
            for (int k = spriteRemap.length; --k >= 0;) {
                // Example: k = 19 is tile 2 with transform 3; mirroredTransforms[3] = 1, so the
                // mirrored id is 16 + 1 = 17, still tile 2.
                spriteRemap[k] = (short) (mirroredTransforms[k & 7] + (k & -8));
            }

            // Up to 255 sections, each with an int offset counted from dataStart.
            sectionOffsets = new int[stream.readUnsignedByte()];
            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = stream.readInt();
            }

            chunkOffsets = new int[stream.readUnsignedByte()];
            for (int i = 0; i < chunkOffsets.length; i++) {
                chunkOffsets[i] = stream.readInt();
            }

            // Read as plain shorts; the pair-then-entries layout is applied only when the values
            // are used.
            cellRanges = new short[stream.readShort()];
            for (int i = 0; i < cellRanges.length; i++) {
                cellRanges[i] = stream.readShort();
            }

            cellSpriteRanges = new short[stream.readShort()];
            for (int i = 0; i < cellSpriteRanges.length; i++) {
                cellSpriteRanges[i] = stream.readShort();
            }

            // Each placement is 4 bytes: a packed sprite id and signed x and y offsets.
            spriteIds = new short[stream.readShort()];
            spriteOffsetX = new byte[spriteIds.length];
            spriteOffsetY = new byte[spriteIds.length];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = stream.readShort();
                spriteOffsetX[i] = stream.readByte();
                spriteOffsetY[i] = stream.readByte();
            }

            dirtyRanges = new short[stream.readShort()];
            for (int i = 0; i < dirtyRanges.length; i++) {
                dirtyRanges[i] = stream.readShort();
            }

            // Absolute offset in /in.bin; loadSection adds the section offset to it.
            dataStart = stream.readInt();
            clearSlots();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------
    // Section loading
    // ------------------------------------------------------------------

    /**
     * Loads a section's map size, sprite placements, tile rows and tile layers,
     * then flags the tiles the section uses as dirty.
     *
     * @param id section index
     */
    public static final void loadSection(int id) {
        // The resource is reopened for each call and skipped from its start, so sections can load
        // in any order.
        InputStream in = "".getClass().getResourceAsStream("/in.bin");
        DataInputStream stream = new DataInputStream(in);

        try {
            stream.skipBytes(dataStart + sectionOffsets[id]);

            // Selects the entry in chunkOffsets that holds this section's tile layers.
            int chunk = stream.readUnsignedByte();
            mapWidth = stream.readUnsignedByte();
            mapHeight = stream.readUnsignedByte();

            int spriteTotal = stream.readShort();
            int startOffset = stream.readShort();
            // The last startOffset placements come right after this header and are read here. The
            // first backSpriteCount are read after the layers. Example: total 10, startOffset 4
            // gives entries 6 to 9 now and 0 to 5 later.
            int backSpriteCount = spriteTotal - startOffset;
            backSpriteIds = new short[spriteTotal];
            backXs = new short[spriteTotal];
            backYs = new short[spriteTotal];
            int scaleX = tileWidth;
            int scaleY = tileHeight;
            for (int i = backSpriteCount; i < spriteTotal; i++) {
                backSpriteIds[i] = stream.readShort();
                // Positions are stored in tile units as unsigned bytes and scaled to pixels; byte
                // 200 with 8-pixel tiles becomes 1600.
                backXs[i] = (short) ((stream.readByte() & 255) * scaleX);
                backYs[i] = (short) ((stream.readByte() & 255) * scaleY);
            }

            spriteTotal = stream.readShort();
            startOffset = stream.readShort();
            int frontSpriteCount = spriteTotal - startOffset;
            frontSpriteIds = new short[spriteTotal];
            frontXs = new short[spriteTotal];
            frontYs = new short[spriteTotal];
            for (int i = frontSpriteCount; i < spriteTotal; i++) {
                frontSpriteIds[i] = stream.readShort();
                frontXs[i] = (short) ((stream.readByte() & 255) * scaleX);
                frontYs[i] = (short) ((stream.readByte() & 255) * scaleY);
            }

            tileRows = new byte[stream.readUnsignedByte()][];
            int cellCount = mapWidth * mapHeight;
            for (int layer = 0; layer < tileRows.length; layer++) {
                int entries = stream.readUnsignedShort();
                byte[] row = new byte[cellCount];
                for (int k = 0; k < cellCount; k++) {
                    row[k] = -1;
                }
                // Each entry fills a run: tile 3 with first 10 and length 4 sets cells 10 to 13;
                // later runs overwrite earlier ones.
                while (--entries >= 0) {
                    byte tile = stream.readByte();
                    int first = stream.readUnsignedShort();
                    int last = first + stream.readUnsignedByte();
                    while (first < last) {
                        row[first++] = tile;
                    }
                }
                tileRows[layer] = row;
            }

            short len = stream.readShort();
            rawBytes = new byte[len];
            stream.readFully(rawBytes);
            // Jump to the back-layer chunk.
            int delta = stream.readShort();
            // The stream sits past the section bytes read so far, so the skip lands on the chunk
            // only when delta equals the bytes consumed since the section start.
            stream.skipBytes(chunkOffsets[chunk] - sectionOffsets[id] - delta);

            backLayer = new short[stream.readUnsignedByte()][];
            for (int layer = 0; layer < backLayer.length; layer++) {
                // Every layer holds mapWidth * mapHeight entries, with -1 marking empty cells when
                // sparse.
                backLayer[layer] = readSparseShorts(stream, cellCount);
            }

            frontLayer = new short[stream.readUnsignedByte()][];
            for (int layer = 0; layer < frontLayer.length; layer++) {
                frontLayer[layer] = readSparseShorts(stream, cellCount);
            }

            // The leading placements of both lists follow the chunk's layers.
            for (int i = 0; i < backSpriteCount; i++) {
                // Uses the same 4-byte layout and tile scaling as the trailing placements read
                // earlier.
                backSpriteIds[i] = stream.readShort();
                backXs[i] = (short) ((stream.readByte() & 255) * scaleX);
                backYs[i] = (short) ((stream.readByte() & 255) * scaleY);
            }
            for (int i = 0; i < frontSpriteCount; i++) {
                frontSpriteIds[i] = stream.readShort();
                frontXs[i] = (short) ((stream.readByte() & 255) * scaleX);
                frontYs[i] = (short) ((stream.readByte() & 255) * scaleY);
            }

            // This runs after both halves of each list are read. Every animation placement is then
            // shifted by half a tile right and a full tile down; with 16-pixel tiles that is +8
            // and +16.
            int cx = scaleX / 2;
            int cy = scaleY;
            for (int i = 0; i < backSpriteIds.length; i++) {
                if (backSpriteIds[i] < 0) {
                    backXs[i] += cx;
                    backYs[i] += cy;
                }
            }
            for (int i = 0; i < frontSpriteIds.length; i++) {
                if (frontSpriteIds[i] < 0) {
                    frontXs[i] += cx;
                    frontYs[i] += cy;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // dirtyRanges holds a start and count at 2 * id. Example: id 3 reads entries 6 and 7, and
        // each indexed entry is a tile number. This runs even when the read above failed.
        int slot = id << 1;
        int start = dirtyRanges[slot];
        int end = start + dirtyRanges[slot + 1];
        while (start < end) {
            dirty[dirtyRanges[start]] = true;
            start++;
        }
    }

    /**
     * Reads a flag-prefixed array: {@code 0xFFFF} means raw, anything else means
     * sparse with that many {@code (value, index)} pairs.
     */
    private static final short[] readSparseShorts(
            DataInputStream stream, int count) throws IOException {
        short[] out = new short[count];
        // Masking makes the flag unsigned, so 0xFFFF reads as 65535 and any other value is a pair
        // count.
        int packed = stream.readShort() & 0xFFFF;

        if (packed == 0xFFFF) {
            for (int i = 0; i < count; i++) {
                out[i] = stream.readShort();
            }
        } else {
            // Entries not listed stay empty (-1).
            for (int i = count; --i >= 0;) {
                out[i] = -1;
            }
            for (int i = 0; i < packed; i++) {
                short value = stream.readShort();
                // The value comes before its index, and the index is unsigned, so cells up to
                // 65535 are addressable.
                out[stream.readUnsignedShort()] = value;
            }
        }
        return out;
    }

    /** Marks every tile used by any frame of animation {@code id} as dirty. */
    public static final void markAnimationDirty(int id) {
        int slot = id << 1;
        // The animation's pair sits at 2 * id. Its entries are frame ids, and each frame has its
        // own pair at 2 * frame in cellSpriteRanges.
        int cell = cellRanges[slot];
        int cellEnd = cell + cellRanges[slot + 1];
        while (cell < cellEnd) {
            slot = cellRanges[cell] << 1;
            int sprite = cellSpriteRanges[slot];
            int spriteEnd = sprite + cellSpriteRanges[slot + 1];
            while (sprite < spriteEnd) {
                // Shifting a packed id right by 3 drops the transform: id 19 belongs to tile 2.
                dirty[spriteIds[sprite] >> 3] = true;
                sprite++;
            }
            cell++;
        }
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    public static final void markDirty(int index) {
        // Takes a packed id and marks its tile, so ids 16 to 23 all mark tile 2.
        dirty[index >> 3] = true;
    }

    /** Draws a tile by its packed index (high bits tile id, low 3 bits transform). */
    public static final void drawTile(Graphics g, int tile, int x, int y, int anchor) {
        // Masking with -8 clears the transform bits and leaves tile * 8, the slot where
        // loadDirtyTiles stores the image. The low bits are passed to drawRegion as the MIDP
        // transform constant.
        Image img = tileImages[tile & -8];
        int transform = tile & 7;
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    transform, x, y, anchor);
        }
    }

    /**
     * Draws one frame of an animation at a map position and returns the next frame index, wrapping
     * to 0.
     */
    public static final int drawCell(Graphics g, int anim, int flip, int frame,
            int posX, int posY) {
        int vx = posX - scrollX;
        int vy = posY - scrollY;

        int slot = anim << 1;
        int frameCount = cellRanges[slot + 1];

        // The view used by drawLayer is 176 by 208, widened by 60 on each side, which gives 236
        // and 268. A culled cell still advances its frame.
        if (vx < -60 || vy < -60 || vx > 236 || vy > 268) {
            return ++frame >= frameCount ? 0 : frame;
        }

        int firstFrame = cellRanges[slot];
        // The entries starting at firstFrame are frame ids, and doubling the chosen id indexes
        // that frame's sprite range.
        slot = cellRanges[firstFrame + frame] << 1;

        int s = cellSpriteRanges[slot];
        int e = s + cellSpriteRanges[slot + 1];
        short[] map = spriteRemap;
        Image[] images = tileImages;
        short[] ids = spriteIds;
        Image img;
        int transform;

        if (flip == 0) {
            while (s < e) {
                img = images[ids[s] & -8];
                transform = ids[s] & 7;

                if (transform == 0) {
                    g.drawImage(img, vx + spriteOffsetX[s], vy + spriteOffsetY[s], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                            vx + spriteOffsetX[s], vy + spriteOffsetY[s], Graphics.TOP | Graphics.LEFT);
                }
                s++;
            }
        } else {
            while (s < e) {
                // Mirrored drawing looks up each id in spriteRemap, which keeps the tile and swaps
                // the transform for its horizontal mirror, for example 0 (none) to 2 (mirror).
                img = images[map[ids[s]] & -8];
                transform = map[ids[s]] & 7;

                if (transform == 0) {
                    // Mirrored cells negate the x offset and use the TOP | RIGHT anchor instead of
                    // TOP | LEFT, so each part's right edge lands where its left edge would be.
                    g.drawImage(img, vx - spriteOffsetX[s], vy + spriteOffsetY[s], Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                            vx - spriteOffsetX[s], vy + spriteOffsetY[s], Graphics.TOP | Graphics.RIGHT);
                }
                s++;
            }
        }
        // Example: with 4 frames, frame 3 becomes 4, which reaches the count and wraps to 0.
        return ++frame >= frameCount ? 0 : frame;
    }

    private static void drawAnimation(Graphics g, int anim, int flip, int px, int py) {
        int slot = (anim << 1) + 1;
        // Index 2 * anim + 1 holds the animation's frame count.
        int frameCount = cellRanges[slot];

        // The frame comes from GCanvas.loop modulo the count, so every placement of one animation
        // shows the same frame. The next frame that drawCell returns is not used.
        int index = GCanvas.loop % frameCount;
        drawCell(g, anim, flip, index, px, py);
    }

    private static void drawLayer(short[][] layer, Graphics g) {
        int w = mapWidth;
        // Only the tiles under the 176 by 208 view are visited. Example: scrollX 20 with 16-pixel
        // tiles gives columns 1 to 12, since (20 + 175) / 16 + 1 = 13 is exclusive.
        int startX = scrollX / tileWidth;
        int startY = scrollY / tileHeight;
        int endX = (scrollX + 176 - 1) / tileWidth + 1;
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (endX < 0) {
            endX = 0;
        }
        int endY = (scrollY + 208 - 1) / tileHeight + 1;
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        if (endY < 0) {
            endY = 0;
        }
        // Division rounds toward zero, so a negative scroll is clamped here to column or row 0.
        startX = startX < 0 ? 0 : startX;
        startY = startY < 0 ? 0 : startY;

        int tw = tileWidth;
        int th = tileHeight;
        // Layers draw in array order, so later layers cover earlier ones; negative cells are empty
        // and skipped.
        for (int l = 0; l < layer.length; l++) {
            short[] mark = layer[l];
            for (int y = startY; y < endY; y++) {
                int row = y * w;
                int oy = y * th;
                for (int x = startX; x < endX; x++) {
                    short index = mark[row + x];
                    if (index < 0) {
                        continue;
                    }
                    Image img = tileImages[index & -8];
                    int transform = index & 7;
                    if (transform == 0) {
                        g.drawImage(img, x * tw - scrollX, oy - scrollY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                                transform, x * tw - scrollX, oy - scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /** Back tile layers plus the back sprites. */
    public static final void drawBack(Graphics g) {
        // Tile layers are drawn first, so back sprites appear over the back tiles.
        drawLayer(backLayer, g);
        drawSprites(g, backSpriteIds, backXs, backYs);
    }

    /** Front tile layers plus the front sprites. */
    public static final void drawFront(Graphics g) {
        // Drawn after the back pass, the front tiles and sprites cover everything drawn before
        // them.
        drawLayer(frontLayer, g);
        drawSprites(g, frontSpriteIds, frontXs, frontYs);
    }

    private static final void drawSprites(Graphics g, short[] sprites, short[] x, short[] y) {
        Image[] images = tileImages;
        for (int i = 0, l = sprites.length; i < l; i++) {
            short id = sprites[i];
            Image img;
            // Non-negative ids are packed tile ids drawn at scrolled pixel positions; negative ids
            // are animations.
            if (id >= 0) {
                img = images[id & -8];
                int transform = id & 7;
                if (transform == 0) {
                    g.drawImage(img, x[i] - scrollX, y[i] - scrollY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                            x[i] - scrollX, y[i] - scrollY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Example: id -3 draws animation 2, unmirrored, at the placement position, which
                // loadSection already shifted by half a tile and a full tile.
                drawAnimation(g, -1 - id, 0, x[i], y[i]);
            }
        }
    }

    /** Transform used in place of each transform id when a cell is drawn mirrored. */
    private static final int[] mirroredTransforms = {
        2, 3, 0, 1, 6, 7, 4, 5
    };
}
