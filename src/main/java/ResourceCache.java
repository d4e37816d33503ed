/*
 * Loads the five resource archives from the classpath and keeps their decoded contents in static
 * tables shared by the whole program. Archives read through readHeader start with a 2-byte
 * little-endian entry count and a table of 4-byte offsets; entries are then read by skipping
 * forward through one open stream per type, and the stream is reopened when an earlier entry is
 * wanted. loadType is called again and again for each type, and each call loads one batch and
 * advances that type's cursor. Type 0 produces the layout rows that decodeParams unpacks and that
 * createObject and updateObject turn into drawables, and it also marks which images must keep
 * their pixels. Type 4 produces the raw bytes that decodeRecords splits; refreshUsage,
 * resetCounters and loadNextImage then use those records, in that order, to drop unused images and
 * load missing ones one per call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static loader for the five resource archives "/ani.res", "/snd.res", "/gfx.res", "/txt.res" and
 * "/fsm.res"; every per-type array below is indexed by the same type number 0..4, in the order of
 * archiveNames.
 */
public final class ResourceCache {
    /**
     * openStream builds the path "/" + name + ".res" from this table, so an archive's position
     * here is its type number.
     */
    private static final String[] archiveNames = {
        "ani", "snd", "gfx", "txt", "fsm"
    };

    /**
     * For each type, the byte offset within the archive of the next unread byte of the open
     * stream; loadEntry compares it with an entry's offset to decide whether to skip forward or
     * reopen.
     */
    private static int[] streamPos = new int[5];
    /**
     * cache[type][i] holds the raw bytes of entry i; loadEntry allocates one slot fewer than there
     * are offsets, because the last offset only marks the end of the final entry.
     */
    private static byte[][][] cache = new byte[5][][];
    /**
     * Absolute archive offsets: entry i spans entryOffsets[type][i] up to entryOffsets[type][i +
     * 1].
     */
    private static int[][] entryOffsets = new int[5][];
    private static InputStream[] streams = new InputStream[5];
    /**
     * The next entry number each type's batch loading will process; hasMoreItems compares it with
     * counts.
     */
    private static int[] cursors = new int[5];
    /**
     * Total item counts that batch loading walks for each type; type 1's value matches the fixed
     * loop of ten in loadType.
     */
    private static int[] counts = { 0x35, 0x0A, 0x39, 0x387, 1 };
    public static int loadStepEstimate = 0xD3;
    /**
     * Entries loaded per loadType call; only the values for types 2 and 3 are read in this class.
     */
    private static int[] batchSizes = { 0x35, 1, 5, 0x0A, 1 };

    /**
     * One flag per image id 0..0x38; refreshUsage sets a flag for each image the current record
     * needs, and resetCounters clears the flags of images already loaded.
     */
    private static boolean[] inUse = new boolean[0x39];
    /**
     * nextIndex, loadedCount and pendingCount track the incremental loading that resetCounters
     * starts and loadNextImage advances.
     */
    private static short nextIndex;
    private static short loadedCount;
    private static short pendingCount;
    /**
     * Ids below 0x39 hold the main images; loadImage fills slots 57 to 60 with a second variant of
     * images 1, 2, 3 and 5.
     */
    public static Image[] images = new Image[0x3F];
    public static int[][] imagePixels = new int[0x39][];
    public static byte[][][] frameData = new byte[0x39][][];
    /**
     * paneFrames[group][row] holds three header bytes followed by the row's element bytes, with
     * each byte stored in a short.
     */
    public static short[][][] paneFrames;
    /**
     * Variable-length entries stored back to back; decodeParams finds entry n by walking from the
     * start and summing entryLengths.
     */
    private static short[] sharedEntries;
    /**
     * Byte length of an element, indexed by the 4-bit code in the high nibble of the element's
     * first byte.
     */
    private static short[] entryLengths;
    /**
     * Two ints give 64 bits, one per image id from 0 to 63.
     */
    private static int[] keepPixelFlags = new int[2];
    /**
     * The type 4 archive body; it is held only until decodeRecords splits it into records.
     */
    private static byte[] rawData;
    private static byte[][] records;

    /**
     * Does nothing if the stream is already open, so it never rewinds an open stream; a new stream
     * starts at the beginning of the archive, which is why streamPos is reset.
     */
    public static void openStream(int type) {
        if (streams[type] != null) {
            return;
        }
        try {
            streams[type] = "".getClass().getResourceAsStream(
                new StringBuffer().append("/").append(archiveNames[type]).append(".res").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamPos[type] = 0;
    }

    /**
     * Nulling the reference lets openStream open a fresh stream at the archive start; if close
     * throws, the reference is kept.
     */
    public static void closeStream(int type) {
        try {
            if (streams[type] != null) {
                streams[type].close();
                streams[type] = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Type 2 is read by random access through ArchiveReader: the offset table is built on the
     * first call, and each call reads into a new array that is not cached. Other types return the
     * cached entry or load it. The stream is closed afterwards only if this call opened it, so a
     * stream held open by batch loading stays open.
     */
    public static byte[] getData(byte type, int index) {
        if (type == 2) {
            // Graphics entries are read through the archive reader instead of a stream
            if (entryOffsets[type] == null) {
                // For example, first bytes 0x39, 0x00 give 57 offsets.
                int count = ArchiveReader.readUnsignedByte(0, (byte)2) + (ArchiveReader.readUnsignedByte(1, (byte)2) << 8);
                entryOffsets[2] = new int[count];
                // Entry data begins after the 2-byte count and count 4-byte table slots; 57
                // offsets give base 2 + 228 = 230.
                int base = 2 + (count << 2);
                byte[] buffer = new byte[4];

                for (int i = 0; i < count; ++i) {
                    ArchiveReader.readBytes(2 + (i << 2), 4, (byte)2, buffer);
                    entryOffsets[2][i] = base + DataUtil.readInt(buffer, 0, false);
                }
            }

            // The length is the gap between consecutive offsets, so index must be below count - 1.
            byte[] data = new byte[entryOffsets[type][index + 1] - entryOffsets[type][index]];
            ArchiveReader.readBytes(entryOffsets[type][index], data.length, (byte)2, data);
            return data;
        } else {
            if (cache[type] != null && cache[type][index] != null) {
                return cache[type][index];
            } else {
                // opened records whether this call opened the stream, so that it closes only what
                // it opened.
                boolean opened;
                if (streams[type] == null) {
                    openStream(type);
                    opened = true;
                } else {
                    opened = false;
                }

                // readHeader calls openStream again, which does nothing here because the stream
                // was just opened.
                if (entryOffsets[type] == null) {
                    readHeader(type);
                }

                loadEntry(type, index);
                if (opened) {
                    closeStream(type);
                }

                return cache[type][index];
            }
        }
    }

    /**
     * Runs one loading step for the type and returns that type's cursor after it is incremented.
     * Type 0 reads streams[0] directly, so that stream must already be open and positioned at the
     * start of the archive. Types 1 and 4 do all their work in one call; types 2 and 3 load up to
     * batchSizes entries per call.
     */
    public static int loadType(byte type) {
        switch (type) {
            case 0:
                try {
                    int count = streams[0].read();
                    // The initial value is replaced on the first pass, when i is 0.
                    int packed = count;
                    entryLengths = new short[count];

                    // Code lengths are packed two per byte, high nibble first
                    for (int i = 0; i < count; ++i) {
                        if ((i & 1) == 0) {
                            packed = streams[0].read();
                        }

                        // Even i take the high nibble and odd i take the low nibble; byte 0x57
                        // gives entryLengths[0] = 5 and entryLengths[1] = 7.
                        entryLengths[i] = (short)(packed >> ((i & 1) == 0 ? 4 : 0) & 15);
                    }

                    // Scratch space for one row's element bytes, reused by every row; a row longer
                    // than 6000 bytes would not fit.
                    short[] buffer = new short[6000];
                    // The sharedEntries entry count is a 2-byte little-endian value.
                    int commonCount = (streams[0].read() & 255) | (streams[0].read() & 255) << 8;
                    // With a count of zero, sharedEntries keeps whatever value it already had.
                    if (commonCount > 0) {
                        int offset = 0;
                        int total = 0;
                        short[][] entries = new short[commonCount][];

                        for (int i = 0; i < commonCount; ++i) {
                            short first = (short)streams[0].read();
                            // The high nibble of an entry's first byte is its code, and
                            // entryLengths[code] gives the entry length in bytes, counting this
                            // first byte.
                            int code = (first >> 4) & 15;
                            entries[i] = new short[entryLengths[code]];
                            total += entries[i].length;
                            entries[i][0] = first;

                            for (int k = 1; k < entries[i].length; ++k) {
                                entries[i][k] = (short)streams[0].read();
                            }

                            switch (code) {
                                case 1:
                                    // Bits 24..33 hold the image id and bits 42..49 the byte that
                                    // decodeParams returns as params[5] for code 1; any value
                                    // other than 0xFF marks that image to keep its pixels when it
                                    // is loaded.
                                    short imageId = (short)DataUtil.readBits(10, entries[i], 24);
                                    if ((byte)DataUtil.readBits(8, entries[i], 42) != -1) {
                                        markKeepPixels(imageId);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The per-entry arrays are flattened into one array, so that each entry's
                        // offset can be found by summing lengths in decodeParams.
                        sharedEntries = new short[total];

                        for (int i = 0; i < commonCount; ++i) {
                            System.arraycopy(entries[i], 0, sharedEntries, offset, entries[i].length);
                            offset += entries[i].length;
                        }
                    }

                    // groupCount and rowCount are single bytes, so there are at most 255 groups,
                    // each with at most 255 rows.
                    int groupCount = streams[0].read();
                    paneFrames = new short[groupCount][][];

                    for (int group = 0; group < groupCount; ++group) {
                        int rowCount = streams[0].read();
                        paneFrames[group] = new short[rowCount][];
                        // Slot 0 is first set to sharedEntries, but the row loop below replaces it,
                        // since row 0 is always read.
                        paneFrames[group][0] = sharedEntries;

                        for (int row = 0; row < rowCount; ++row) {
                            // Each row has three header bytes; the last gives the operation count,
                            // and getElementCount returns the third.
                            short[] header = new short[3];

                            for (int k = 0; k < header.length; ++k) {
                                header[k] = (short)streams[0].read();
                            }

                            // For example, an element count of 4 means four elements follow, each
                            // either 3 bytes long or entryLengths[code] bytes long.
                            short opCount = header[header.length - 1];
                            int length = 0;

                            for (int op = 0; op < opCount; ++op) {
                                // A reference element is the flagged byte plus two more bytes, 3
                                // in all; decodeParams steps over it by the same 3.
                                buffer[length++] = (short)streams[0].read();
                                // A set high bit marks a reference into sharedEntries
                                if ((buffer[length - 1] & 128) != 0) {
                                    buffer[length++] = (short)streams[0].read();
                                    buffer[length++] = (short)streams[0].read();
                                } else {
                                    int code = (buffer[length - 1] >> 4) & 15;
                                    int start = length - 1;
                                    // The first byte is already stored, so one fewer byte is read;
                                    // code 0 with length 6 reads 5 more bytes.
                                    int remaining = entryLengths[code] - 1;

                                    for (int k = 0; k < remaining; ++k) {
                                        buffer[length++] = (short)streams[0].read();
                                    }

                                    switch (code) {
                                        case 1:
                                            // start is a byte index, so start << 3 turns it into a
                                            // bit offset; the field offsets match the ones read
                                            // for sharedEntries.
                                            short imageId = (short)DataUtil.readBits(10, buffer, (start << 3) + 24);
                                            if ((byte)DataUtil.readBits(8, buffer, (start << 3) + 42) != -1) {
                                                markKeepPixels(imageId);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // Element data is stored after the three header bytes, which is why
                            // decodeParams starts scanning at position 3.
                            paneFrames[group][row] = new short[length + header.length];
                            System.arraycopy(header, 0, paneFrames[group][row], 0, header.length);
                            System.arraycopy(buffer, 0, paneFrames[group][row], header.length, length);
                        }
                    }

                    // Type 0 finishes in one call; with counts[0] = 0x35, the return below yields
                    // 0x36.
                    cursors[0] = counts[0];
                } catch (IOException e) {
                }
                break;
            case 1:
                if (entryOffsets[1] == null) {
                    readHeader(1);
                }

                for (int i = 0; i < 0x0A; ++i) {
                    loadEntry((byte)1, i);
                }

                // All ten sound entries must be in the cache before Sound reads them;
                // afterwards the cache and offsets are dropped to free memory.
                new Sound();
                Sound.loadSounds();
                Sound.initVolumeSteps();
                cache[1] = null;
                entryOffsets[1] = null;
                break;
            case 2:
                if (entryOffsets[2] == null) {
                    readHeader(2);
                }

                // At most 5 images are loaded per call, and loading stops at image 0x39.
                for (int i = 0; i < batchSizes[2] && hasMoreItems(2); ++i) {
                    loadEntry((byte)2, cursors[2]);
                    // Marks set while type 0 was parsed decide this, so type 0 must be loaded
                    // first for pixels to be kept.
                    if (keepsPixels(cursors[2])) {
                        loadImage(cursors[2], true);
                    } else {
                        loadImage(cursors[2], false);
                    }

                    // The encoded entry bytes are released once the image has been built.
                    cache[2][cursors[2]] = null;
                    ++cursors[2];
                }

                // The loop leaves the cursor one past the last processed entry; this decrement and
                // the increment in the return cancel out, so the call returns the next unprocessed
                // index. With no items left the cursor is unchanged.
                --cursors[2];
                break;
            case 3:
                if (entryOffsets[3] == null) {
                    readHeader(3);
                }

                // Text entries stay in the cache, so getString and getBytes can later return them
                // without reading the stream.
                for (int i = 0; i < batchSizes[3] && hasMoreItems(3); ++i) {
                    loadEntry((byte)3, cursors[3]);
                    ++cursors[3];
                }

                --cursors[3];
                break;
            case 4:
                if (rawData == null) {
                    try {
                        // The size is a 2-byte little-endian value; bytes 0x10, 0x02 give 0x0210 =
                        // 528.
                        short size = (short)((short)streams[4].read() | (short)(streams[4].read() << 8));
                        rawData = new byte[size];
                        readFully(streams[4], rawData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        return ++cursors[type];
    }

    private static boolean hasMoreItems(int type) {
        return cursors[type] >= counts[type] ? false : true;
    }

    /**
     * Builds image id through ImageLoader; withInfo also keeps the decoded pixel array. Ids 1, 2,
     * 3 and 5 get a second variant in slots 57 to 60. The frame table and font data are copied out
     * of ImageLoader before release, and any exception is swallowed, which can leave these slots
     * partly filled.
     */
    public static void loadImage(int id, boolean withInfo) {
        try {
            if (withInfo) {
                images[id] = ImageLoader.loadImage(id, 0, 8, true, null);
                imagePixels[id] = ImageLoader.getPixels();
            } else {
                images[id] = ImageLoader.loadImage(id, 0, 0, false, null);
            }

            switch (id) {
                case 1:
                    images[57] = ImageLoader.loadImage(id, 1, 0, false, null);
                    break;
                case 2:
                    images[59] = ImageLoader.loadImage(id, 1, 0, false, null);
                    break;
                case 3:
                    images[58] = ImageLoader.loadImage(id, 1, 0, false, null);
                    break;
                case 5:
                    images[60] = ImageLoader.loadImage(id, 1, 0, false, null);
                    break;
                default:
                    break;
            }

            byte[] paletteData = ImageLoader.getFontData();
            byte[] frameBytes;
            if ((frameBytes = ImageLoader.getFrameData()) != null) {
                int pos = 0;
                // The frame table is a count byte followed by one record per frame, each 4 + 8 * n
                // bytes, where n is the record's first byte; n = 2 gives a 20-byte record.
                byte frames = frameBytes[pos++];
                byte[][] parsed = new byte[frames][];

                for (int frame = 0; frame < frames; ++frame) {
                    int length = 4 + (frameBytes[pos] << 3);
                    parsed[frame] = new byte[length];

                    for (int k = pos; k < pos + length; ++k) {
                        parsed[frame][k - pos] = frameBytes[k];
                    }

                    pos += length;
                }

                frameData[id] = parsed;
            }

            if (paletteData != null) {
                int slot;
                // Uses the BitmapFont slot whose id matches this image; with no match, slot ends
                // at 6.
                for (slot = 0; slot < 6 && id != BitmapFont.fontSpriteIds[slot]; ++slot) {
                }

                BitmapFont.loadFont(paletteData, slot, 0);
            }

            ImageLoader.release();
        } catch (Exception e) {
        }
    }

    /**
     * The 12-bit width is all of byte 1 followed by the high nibble of byte 2; bytes 0x01 and 0x40
     * give 0x014 = 20.
     */
    public static int getFrameWidth(int id, int frame) {
        return (frameData[id][frame][1] & 255) << 4 | (frameData[id][frame][2] & 240) >> 4;
    }

    /**
     * The 12-bit height is the low nibble of byte 2 followed by byte 3; bytes 0x40 and 0x20 give
     * 0x020 = 32.
     */
    public static int getFrameHeight(int id, int frame) {
        return (frameData[id][frame][2] & 15) << 8 | frameData[id][frame][3] & 255;
    }

    public static int getLowWord(int value) {
        return value & 65535;
    }

    public static int getHighWord(int value) {
        return (value >> 16) & 65535;
    }

    /**
     * Maps the eight listed codes to distinct values in 0..7; code 3 and every unlisted code give
     * 0.
     */
    public static int toSpriteTransform(int value) {
        switch (value) {
            case 1:
                return 1;
            case 3:
                return 0;
            case 4:
                return 6;
            case 6:
                return 7;
            case 9:
                return 3;
            case 11:
                return 2;
            case 12:
                return 4;
            case 14:
                return 5;
            default:
                return 0;
        }
    }

    // keepPixelFlags is a bit set indexed by image id
    private static void markKeepPixels(int id) {
        // For example, id 37 sets bit 5 of keepPixelFlags[1].
        keepPixelFlags[(id) >> 5] |= 1 << ((id) & 31);
    }

    private static boolean keepsPixels(int id) {
        return (keepPixelFlags[(id) >> 5] & (1 << ((id) & 31))) != 0;
    }

    /**
     * The bytes are decoded with the platform's default charset.
     */
    public static String getString(int index) {
        return new String(getData((byte)3, index));
    }

    public static byte[] getBytes(int index) {
        return getData((byte)3, index);
    }

    public static int getFrameCount(int group) {
        return paneFrames[group].length;
    }

    public static int getElementCount(int group, int row) {
        // The count is header byte 2, the element count that loadType stored; a null row gives 0.
        return paneFrames[group][row] == null ? 0 : paneFrames[group][row][2];
    }

    /**
     * params follows the layout from decodeParams: kind, left, top, then kind-specific fields, and
     * the layer always last. An 8-bit frame field of 0xFF casts to -1 and means no frame; any
     * other frame f is stored as f + 1 in the high 16 bits. For example, image 12 with frame 3
     * gives 0x4000C. Kinds other than 0 to 3, or any exception, give null.
     */
    public static Drawable createObject(int[] params) {
        int kind = params[0];
        int left = params[1];
        int top = params[2];
        int layer = params[params.length - 1];
        Drawable object = null;

        try {
            switch (kind) {
                case 0: {
                    int imageRef = params[3];
                    byte frame;
                    if ((frame = (byte)params[4]) >= 0) {
                        imageRef |= (frame + 1) << 16;
                    }

                    object = new SpriteItem((short)left, (short)top, imageRef, (byte)layer);
                    break;
                }
                case 1: {
                    int imageRef = params[3];
                    byte frame;
                    if ((frame = (byte)params[4]) >= 0) {
                        imageRef |= (frame + 1) << 16;
                    }

                    byte opacity = (byte)params[5];
                    object = new SpriteItem((short)left, (short)top, imageRef, opacity, (byte)layer);
                    break;
                }
                case 2: {
                    int width = params[3];
                    int height = params[4];
                    object = new RectElement((short)left, (short)top, (short)width, (short)height, 0xFF00FF);
                    object.depth = (byte)layer;
                    break;
                }
                case 3: {
                    int width = params[3];
                    int height = params[4];
                    byte font = (byte)params[5];
                    byte alignment = (byte)params[6];
                    object = new Widget((short)left, (short)top, (short)width, (short)height, -1, font, alignment, (byte)layer);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Resets an existing drawable in place from params, without allocating a new one. The object
     * must already be of the class that matches the kind, or the cast throws.
     */
    public static void updateObject(Drawable object, int[] params) {
        int kind = params[0];
        int left = params[1];
        int top = params[2];
        int layer = params[params.length - 1];
        switch (kind) {
            case 0: {
                int imageRef = params[3];
                byte frame;
                if ((frame = (byte)params[4]) >= 0) {
                    imageRef |= (frame + 1) << 16;
                }

                SpriteItem sprite = (SpriteItem)object;
                short y = (short)top;
                short x = (short)left;
                // Bounds use the full image size; when a frame is given, resize then applies the
                // frame's two 12-bit values.
                sprite.bounds = new Rect(x, y, x + images[imageRef & 0xffff].getWidth(), y + images[imageRef & 0xffff].getHeight());
                sprite.depth = (byte)layer;
                sprite.imageIndex = (short)imageRef;
                sprite.spriteIndex = (short)(imageRef >> 16);
                // A high word of 0 means no frame and becomes -1; any other value is decremented
                // back to the frame number.
                if (sprite.spriteIndex == 0) {
                    sprite.spriteIndex = -1;
                } else {
                    --sprite.spriteIndex;
                    // For example, image 12 with reference 0x4000C gives frame 3, and the bounds
                    // take that frame's width and height.
                    sprite.bounds.resize(getFrameWidth(sprite.imageIndex, sprite.spriteIndex), getFrameHeight(sprite.imageIndex, sprite.spriteIndex));
                }

                sprite.opacity = -1;
                // The 3 here, and the 5 set for widgets below, are the values toElementType
                // returns for those kinds.
                sprite.elementType = 3;
                return;
            }
            case 1: {
                int imageRef = params[3];
                byte frame;
                if ((frame = (byte)params[4]) >= 0) {
                    imageRef |= (frame + 1) << 16;
                }

                byte opacity = (byte)params[5];
                ((SpriteItem)object).reset((short)left, (short)top, imageRef, opacity, (byte)layer);
                return;
            }
            case 2: {
                int width = params[3];
                int height = params[4];
                RectElement area = (RectElement)object;
                // The color is saved before the bounds are replaced and written back afterwards.
                int savedId = ((RectElement)object).color;
                short h = (short)height;
                short w = (short)width;
                short y = (short)top;
                short x = (short)left;
                // The bounds run from (x, y) to (x + w, y + h), the same corner form used for
                // sprites.
                area.bounds = new Rect(x, y, w + x, h + y);
                area.color = savedId;
                area.frame = -1;
                object.depth = (byte)layer;
                break;
            }
            case 3: {
                int width = params[3];
                int height = params[4];
                byte font = (byte)params[5];
                byte alignment = (byte)params[6];
                Widget actor = (Widget)object;
                short h = (short)height;
                short w = (short)width;
                short y = (short)top;
                short x = (short)left;
                actor.bounds = new Rect(x, y, x + w, y + h);
                actor.font = font;
                actor.textId = -1;
                actor.alignment = alignment;
                actor.depth = (byte)layer;
                actor.elementType = 5;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Kinds 0 and 1 map to 3 and kind 3 maps to 5, matching the elementType that updateObject
     * sets; any kind outside 0 to 5 gives -1.
     */
    public static int toElementType(int value) {
        switch (value) {
            case 0:
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
            case 5:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Returns the unpacked fields of element index in the given row. A reference element takes its
     * fields from the shared entry and replaces the last field with the reference's third byte.
     */
    public static int[] decodeParams(int group, int row, int index) {
        short override = -1;
        int pos = 3;

        // Elements differ in length, so the scan must step over each earlier one: 3 bytes for a
        // reference, or entryLengths[code] bytes for an inline element.
        for (int i = 0; i < index; ++i) {
            if ((paneFrames[group][row][pos] & 128) != 0) {
                pos += 3;
            } else {
                int code = paneFrames[group][row][pos] >> 4;
                pos += entryLengths[code];
            }
        }

        int code;
        short[] bits;
        // A set high bit marks a reference into sharedEntries
        if ((paneFrames[group][row][pos] & 128) != 0) {
            // A 15-bit index taken from the flagged byte and the next byte; sharedEntries has to be
            // walked entry by entry to find it, since entries differ in length.
            int ref = (paneFrames[group][row][pos++] & ~0x80) << 8 | paneFrames[group][row][pos] & 255;
            int offset = 0;

            for (int i = 0; i < ref; ++i) {
                int entryCode = sharedEntries[offset] >> 4;
                offset += entryLengths[entryCode];
            }

            code = sharedEntries[offset] >> 4;
            bits = new short[entryLengths[code]];
            System.arraycopy(sharedEntries, offset, bits, 0, bits.length);
            // The reference's third byte overrides the last field, which createObject and
            // updateObject read as the layer.
            override = paneFrames[group][row][pos + 1];
        } else {
            code = paneFrames[group][row][pos] >> 4;
            bits = new short[entryLengths[code]];
            System.arraycopy(paneFrames[group][row], pos, bits, 0, bits.length);
        }

        int[] params = null;
        // Field widths must match entryLengths for each code; code 5 reads up to bit 64, so it
        // needs 8 bytes. Any other code leaves params null, and the override below would then
        // throw.
        switch (code) {
            // Fields are contiguous from bit 0: kind 4 bits, left 10, top 10, image 10, frame 8
            // and layer 6, ending at bit 48, so the element is 6 bytes long.
            case 0:
                params = new int[6];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(10, bits, 24);
                params[4] = DataUtil.readBits(8, bits, 34);
                params[5] = DataUtil.readBits(6, bits, 42);
                break;
            case 1:
                params = new int[7];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(10, bits, 24);
                params[4] = DataUtil.readBits(8, bits, 34);
                params[5] = DataUtil.readBits(8, bits, 42);
                params[6] = DataUtil.readBits(6, bits, 50);
                break;
            case 2:
                params = new int[6];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(9, bits, 24);
                params[4] = DataUtil.readBits(9, bits, 33);
                params[5] = DataUtil.readBits(6, bits, 42);
                break;
            case 3:
                params = new int[8];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(9, bits, 24);
                params[4] = DataUtil.readBits(9, bits, 33);
                params[5] = DataUtil.readBits(5, bits, 42);
                params[6] = DataUtil.readBits(3, bits, 47);
                params[7] = DataUtil.readBits(6, bits, 50);
                break;
            case 4:
                params = new int[6];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(10, bits, 24);
                params[4] = DataUtil.readBits(8, bits, 34);
                params[5] = DataUtil.readBits(6, bits, 42);
                break;
            case 5:
                params = new int[9];
                params[0] = DataUtil.readBits(4, bits, 0);
                params[1] = DataUtil.readBits(10, bits, 4);
                params[2] = DataUtil.readBits(10, bits, 14);
                params[3] = DataUtil.readBits(9, bits, 24);
                params[4] = DataUtil.readBits(9, bits, 33);
                params[5] = DataUtil.readBits(4, bits, 42);
                params[6] = DataUtil.readBits(4, bits, 46);
                params[7] = DataUtil.readBits(8, bits, 50);
                params[8] = DataUtil.readBits(6, bits, 58);
                break;
            default:
                break;
        }

        if (override != -1) {
            params[params.length - 1] = override;
        }
        return params;
    }

    /**
     * Reads repeatedly, because one read call can return fewer bytes than asked for.
     */
    private static void readFully(InputStream stream, byte[] buffer) {
        try {
            int pos = 0;

            while (pos < buffer.length) {
                pos += stream.read(buffer, pos, buffer.length - pos);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects the stream to be at the archive start, which holds when openStream opens it fresh; a
     * stream already advanced would yield a wrong table.
     */
    public static void readHeader(int type) {
        try {
            openStream(type);
            int count = (streams[type].read() & 255) + ((streams[type].read() & 255) << 8);
            entryOffsets[type] = new int[count];
            byte[] table = new byte[count << 2];
            readFully(streams[type], table);
            // With 11 offsets, base is 2 + 44 = 46, the first byte after the table.
            int base = 2 + (count << 2);

            for (int i = 0; i < count; ++i) {
                entryOffsets[type][i] = base + DataUtil.readInt(table, i << 2, false);
            }

            // The stream now sits right after the table, so loadEntry can skip forward from there.
            streamPos[type] = base;
        } catch (Exception e) {
        }
    }

    /**
     * Reads one entry into the cache, or every entry in order when index is -1. entryOffsets[type]
     * must be loaded first.
     */
    public static void loadEntry(byte type, int index) {
        if (cache[type] == null) {
            cache[type] = new byte[entryOffsets[type].length - 1][];
        }

        boolean loadAll = false;
        if (index == -1) {
            index = 0;
            loadAll = true;
        }

        do {
            cache[type][index] = new byte[entryOffsets[type][index + 1] - entryOffsets[type][index]];
            // A stream can only move forward, so an entry before the current position requires
            // reopening at offset 0 and skipping from there.
            if (streamPos[type] > entryOffsets[type][index]) {
                closeStream(type);
                openStream(type);
            }

            try {
                // skip may skip fewer bytes than asked, so it is repeated until the entry is reached.
                for (long toSkip = entryOffsets[type][index] - streamPos[type]; toSkip > 0; toSkip -= streams[type].skip(toSkip)) {
                }
                readFully(streams[type], cache[type][index]);
            } catch (IOException e) {
            }

            // Entries are contiguous, so the next entry in loadAll mode needs no skip.
            streamPos[type] = entryOffsets[type][index + 1];
            ++index;
        } while (index < cache[type].length && loadAll);

        if (loadAll) {
            // After a full load, the offsets are dropped; a later getData for an uncached entry
            // then reads the header again.
            entryOffsets[type] = null;
        }

    }

    /**
     * Splits rawData, which type 4 of loadType must have filled, into self-contained records. Each
     * record is a header byte; 2 more bytes if bit 7 is set; a length byte and that many bytes if
     * bit 0 is set; and a 2-byte count and that many 2-byte values if bit 1 is set. Header 0x83
     * with 3 bytes and 2 values spans 1 + 2 + 1 + 3 + 2 + 4 = 13 bytes.
     */
    public static void decodeRecords() {
        int pos = 0;
        short count = DataUtil.readShort(rawData, 0);
        pos += 2;
        records = new byte[count][];

        for (int i = 0; i < count; ++i) {
            int start = pos;
            byte header;
            // Masking with ~0x7f leaves a nonzero result exactly when bit 7 of the header is set.
            if (((header = rawData[pos++]) & ~0x7f) != 0) {
                pos += 2;
            }

            if ((header & 1) != 0) {
                byte length = rawData[pos++];
                pos += length;
            }

            if ((header & 2) != 0) {
                short valueCount = DataUtil.readShort(rawData, pos);
                pos += 2;
                pos += valueCount << 1;
            }

            int size = pos - start;
            records[i] = new byte[size];
            System.arraycopy(rawData, start, records[i], 0, size);
        }

        // The raw buffer is released now that each record holds its own copy.
        rawData = null;
        System.gc();
    }

    /**
     * Field 2 gives the header, field 3 the 2-byte value after a bit-7 header, field 0 the byte
     * list and field 1 the short list. A field the header does not carry, or any other field
     * number, gives an empty array. The walk skips earlier sections exactly as decodeRecords sizes
     * them.
     */
    public static short[] getRecordValues(int id, int field) {
        short header = (short)records[id][0];
        if (field == 2) {
            return new short[]{header};
        } else {
            short[] result;
            int pos = 1;
            if ((header & ~0x7f) != 0) {
                if (field == 3) {
                    result = new short[1];
                    result[0] = DataUtil.readShort(records[id], 1);
                    return result;
                }

                pos += 2;
            }

            if ((header & 1) != 0) {
                byte length = records[id][pos++];
                if (field == 0) {
                    result = new short[length];

                    for (int i = 0; i < length; ++i) {
                        result[i] = (short)records[id][i + pos];
                    }

                    return result;
                }

                pos += length;
            }

            if ((header & 2) != 0) {
                short valueCount = DataUtil.readShort(records[id], pos);
                pos += 2;
                if (field == 1) {
                    result = new short[valueCount];

                    for (int i = 0; i < valueCount; ++i) {
                        result[i] = DataUtil.readShort(records[id], (i << 1) + pos);
                    }

                    return result;
                }
            }

            return new short[0];
        }
    }

    /**
     * Marks as in use the images listed by record 0, by this record and by each ancestor reached
     * through field 3, stopping at a record without bit 7. Unless header bit 2 is set, it frees
     * loaded images that are not marked. It returns true if any marked image is still missing.
     */
    public static boolean refreshUsage(short id) {
        int keepLoaded = 0;
        short[] header = getRecordValues(id, 2);
        boolean needsLoad = false;
        if ((header[0] & 4) != 0) {
            keepLoaded = 1;
        }

        // Flags are cleared first, so no marks from the previous record remain.
        for (int i = 0; i < inUse.length; ++i) {
            inUse[i] = false;
        }

        short[] common = getRecordValues(0, 1);

        for (int i = 0; i < common.length; i++) {
            inUse[common[i]] = true;
        }

        short[] own = getRecordValues(id, 1);

        for (int i = 0; i < own.length; i++) {
            inUse[own[i]] = true;
        }

        for (short[] parent = getRecordValues(id, 3); parent.length > 0; parent = getRecordValues(parent[0], 3)) {
            short[] inherited = getRecordValues(parent[0], 1);

            for (int i = 0; i < inherited.length; i++) {
                inUse[inherited[i]] = true;
            }
        }

        // Only ids below 0x39 are checked, so slots 57 to 60 are never freed here.
        for (int i = 0; i < inUse.length; ++i) {
            if (keepLoaded == 0 && images[i] != null && !inUse[i]) {
                images[i] = null;
                imagePixels[i] = null;
                frameData[i] = null;
            } else if (!needsLoad && inUse[i] && images[i] == null) {
                System.gc();
                needsLoad = true;
            }
        }

        System.gc();
        return needsLoad;
    }

    /**
     * Must follow refreshUsage: it counts the marked images that still need loading and clears the
     * flags of those already loaded, so loadNextImage visits only missing ones.
     */
    public static void resetCounters() {
        nextIndex = 0;
        loadedCount = 0;
        pendingCount = 0;

        for (int i = 0; i < inUse.length; ++i) {
            if (inUse[i]) {
                if (images[i] == null) {
                    ++pendingCount;
                } else {
                    inUse[i] = false;
                }
            }
        }

    }

    /**
     * Loads at most one pending image per call and returns false once pendingCount images have
     * been handled. Call it repeatedly after resetCounters.
     */
    public static boolean loadNextImage() {
        if (loadedCount == pendingCount) {
            return false;
        } else {
            // While loadedCount is below pendingCount, a set flag lies at or after nextIndex, so
            // this scan stops within the array.
            while (!inUse[nextIndex]) {
                ++nextIndex;
            }

            if (images[nextIndex] == null) {
                loadImage(nextIndex, keepsPixels(nextIndex));
            }

            ++nextIndex;
            ++loadedCount;
            return true;
        }
    }

    /**
     * Only the image is cleared; its pixels and frame data stay in their tables.
     */
    public static void unloadImage(int id) {
        images[id] = null;
        System.gc();
    }
}
