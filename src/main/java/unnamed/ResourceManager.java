/*
 * Loads packed game resources and turns them into sprite frames, strings, font tables and sound
 * payloads, and also handles text layout, key flags, random numbers and zero-terminated byte
 * strings. initialize reads 1263 index entries, each packing an offset in bits 16..31, a run
 * length in bits 8..15 and a file slot in bits 0..6. readEntryInto uses an entry to pull a payload
 * out of the file cached in fileData, leaving it in currentData, dataOffset and dataLength. The
 * frame loaders decode payloads into frames, and the draw methods read them back through the
 * shared clipRect and drawOffset. Strings live in stringData at stringOffsets; initialize must run
 * first and release frees everything.
 */
package unnamed;

import com.ea.simsdj.main;

public final class ResourceManager {
    /**
     * Receives every decode, draw, font, audio and viewport call this class makes, and supplies
     * the screen size, seed and key table.
     */
    public FrameDecoder decoder;
    public ResourceCache effects;
    /**
     * Opened with 1 in initialize; every archive read in this class goes through it.
     */
    public ArchiveReader reader;
    /**
     * Opened with 2 in initialize; only writeInts and release use it.
     */
    public ArchiveReader writer;
    /**
     * currentData, dataOffset and dataLength describe the last entry read. When that entry was
     * served from fileData, dataOffset points inside that shared block, and the next read from
     * another file slot overwrites it.
     */
    public byte[] currentData;
    public int dataOffset;
    public int dataLength;
    /**
     * Set by readEntryInto to 1 for ids 1036..1211 and 0 for other ids.
     */
    public int pendingFlag;
    /**
     * The file slot currently held in fileData, or -1 when none is, so repeated reads from the
     * same slot skip the file access.
     */
    public int cachedFile;
    /**
     * Copied from the decoder in initialize; setViewport clips against this size and canvasHeight.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * One packed entry per resource id: the offset in the high 16 bits, the run length in bits
     * 8..15 and the file slot in the low 7 bits.
     */
    public int[] indexTable;
    /**
     * A nonzero byte stops releaseFrames from freeing that slot. ensureLoaded sets it, and release
     * clears all of them.
     */
    public byte[] pinned;
    /**
     * Holds frame ids 0..156; a slot counts as loaded only when it is non-null and its data is
     * non-null.
     */
    public SpriteFrame[] frames;
    /**
     * Start of each string in stringData. initialize fills ids 157..1014, and selectLayout
     * overwrites 157..917.
     */
    public int[] stringOffsets;
    /**
     * Indexed by id - 136, so loader 0 belongs to id 136.
     */
    public AnimationLoader[] loaders;
    public FontTable[] tables;
    public byte[] stringData;
    /**
     * Holds the whole file named by cachedFile, so later entries from the same slot are served
     * without another read.
     */
    public byte[] fileData;
    /**
     * Five layout records of 1530 bytes each, read once in initialize.
     */
    public byte[] layoutData;
    /**
     * Holds payloads larger than fileData; clearOverflow drops it at the start of each
     * readEntryInto.
     */
    public byte[] overflowBuffer;
    /**
     * Sound data: playEffect copies payloads here and playSong hands it to the decoder.
     */
    public byte[] scratchBuffer;
    /**
     * 256 CRC-32 lookup values built once by buildCrcTable.
     */
    public int[] crcTable;
    /**
     * State of the generator in nextRandom; initialize seeds it from the decoder.
     */
    public int randomSeed;
    public int loadDepth;
    public boolean soundOn;
    public boolean effectsOn;
    public boolean loopEnabled;
    public boolean mirrored;
    public boolean transparent;
    public byte[] version;
    public int activeFont;
    /**
     * Height returned by the last setFont, used when the font given to getLineHeight is not
     * 136..141.
     */
    public int lineHeight;
    public boolean usesLoader;
    /**
     * Stays -1 until a selectLayout call completes.
     */
    public int language;
    /**
     * Keys that went down during the last updateInputState, plus any auto-repeats added there.
     */
    public int activeFlags;
    /**
     * Keys currently held.
     */
    public int currentFlags;
    public int releasedFlags;
    /**
     * pendingFlags and pendingReleases collect addFlag events until the next updateInputState
     * consumes them.
     */
    public int pendingFlags;
    public int pendingReleases;
    /**
     * Milliseconds since the last repeat, or -1 to restart the repeat timer.
     */
    public int repeatCounter;
    public int repeatDelay;
    public byte[] intBuffer;
    /**
     * Intermediate result of the two-step join methods, so a format can be filled twice.
     */
    public byte[] stringBuffer;
    public byte[] placeholder;
    /**
     * Sixteen bytes hold the reversed digits, enough for the ten digits an int can have.
     */
    public byte[] digitBuffer;
    /**
     * clipRect and drawOffset come from the decoder in initialize and are overwritten by every
     * sprite draw.
     */
    public ClipRect clipRect;
    public DrawOffset drawOffset;

    /**
     * Integer.MIN_VALUE comes back unchanged because its negation overflows.
     */
    public static final int abs(int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    public static final int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    public static final int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    /**
     * Only fixed-size tables are allocated here; the large data buffers stay null until initialize
     * allocates them.
     */
    public ResourceManager() {
        indexTable = new int[1263];
        language = -1;
        reader = new ArchiveReader();
        writer = new ArchiveReader();
        pinned = new byte[1263];
        frames = new SpriteFrame[158];
        stringOffsets = new int[1015];
        loaders = new AnimationLoader[22];
        tables = new FontTable[2];
        stringData = null;
        fileData = null;
        layoutData = null;
        overflowBuffer = null;
        scratchBuffer = null;
        crcTable = new int[256];
        loadDepth = 0;
        version = new byte[20];
        intBuffer = new byte[4];
        stringBuffer = new byte[256];
        placeholder = new byte[3];
        digitBuffer = new byte[16];
        decoder = new FrameDecoder();
        effects = new ResourceCache();
    }

    /**
     * Returns false as soon as any archive step fails. The decoder is initialized first because
     * the canvas size, viewport, clip objects, seed and flags all come from it.
     */
    public final boolean initialize(main midlet) {
        decoder.initialize(midlet);
        buildCrcTable();
        // "%i" placeholder; the middle byte is switched to 's' for "%s"
        placeholder[0] = 37;
        placeholder[1] = 105;
        placeholder[2] = 0;
        canvasWidth = decoder.screenWidth;
        canvasHeight = decoder.screenHeight;
        // Zero width and height make setViewport use the full canvas.
        setViewport(0, 0, 0, 0);
        reader.open(midlet, 1);
        writer.open(midlet, 2);
        clipRect = decoder.newClipRect();
        drawOffset = decoder.newDrawOffset();
        for (int i = 0; i < 1015; i++) {
            stringOffsets[i] = 0;
        }
        for (int i = 0; i < 157; i++) {
            frames[i] = null;
        }
        for (int i = 0; i < 21; i++) {
            loaders[i] = null;
        }
        for (int i = 0; i < 1; i++) {
            tables[i] = null;
        }
        for (int i = 0; i < 1263; i++) {
            pinned[i] = 0;
        }
        // The large buffers are allocated before reading because every read below fills them in
        // place.
        stringData = new byte[36399];
        fileData = new byte[27514];
        scratchBuffer = new byte[15000];
        layoutData = new byte[7650];
        if (stringData != null && fileData != null && scratchBuffer != null) {
            // Zero-terminated name of the file that holds the index, layout records and base
            // strings.
            byte[] nameBuf = {105, 110, 105, 116, 46, 100, 97, 116, 0};
            if (!reader.selectFile(nameBuf, 0)) {
                return false;
            }
            // 5052 bytes are exactly the 1263 four-byte index entries.
            if (!reader.readBlock(fileData, 5052)) {
                return false;
            }
            int pos = 0;
            // Entries are little-endian. String ids 157..1014 also get their offset into
            // stringData copied into stringOffsets.
            for (int id = 0; id < 1263; id++) {
                indexTable[id] = readInt(fileData, pos);
                if (id >= 157 && id <= 1014) {
                    // For example, the entry 0x01230005 gives a string offset of 0x0123, which is
                    // 291.
                    stringOffsets[id] = (indexTable[id] >> 16) & 65535;
                }
                pos += 4;
            }
            // The layout records and the string block are read after the index, and any failed
            // read makes initialize return false.
            if (!reader.readBlock(layoutData, 7650)) {
                return false;
            }
            if (!reader.readRange(stringData, 34560, 815)) {
                return false;
            }
            reader.close();
            // No slot matches -1, so the first readEntryInto always loads its file.
            cachedFile = -1;
            randomSeed = decoder.getSeed();
            soundOn = false;
            effectsOn = false;
            loopEnabled = decoder.loop;
            mirrored = decoder.isMirrored();
            transparent = decoder.isTransparent();
            decoder.readVersion(version);
            return true;
        }
        return false;
    }

    /**
     * Pins are cleared first because releaseFrames skips pinned slots; without that step no pinned
     * frame would be freed.
     */
    public final void release() {
        for (int i = 0; i < 1263; i++) {
            pinned[i] = 0;
        }
        for (int i = 0; i < 21; i++) {
            releaseLoader(i);
        }
        for (int i = 0; i < 157; i++) {
            releaseFrames(i);
        }
        for (int i = 0; i < 1; i++) {
            releaseTable(i);
        }
        stopAudio();
        clearOverflow();
        stringData = null;
        fileData = null;
        scratchBuffer = null;
        layoutData = null;
        // Both archive handles are closed and the cache and decoder are released after all
        // resources are freed.
        reader.close();
        writer.close();
        this.effects.purge(this);
        this.decoder.release();
    }

    /**
     * Pins every slot in the run before loading. For example, a run length of 3 at id 10 pins 10,
     * 11 and 12, so releaseFrames no longer frees them.
     */
    public final boolean ensureLoaded(int id) {
        int count = getFrameCount(id);
        // The post-decrement loop runs count times, visiting count-1 down to 0.
        while (true) {
            int i = count;
            count--;
            if (i <= 0) {
                break;
            }
            this.pinned[id + count] = 1;
        }
        if (id >= 0 && id <= 135) {
            return loadFrames(id);
        }
        if (id >= 157 && id <= 1014) {
            return isStringEntry(id);
        }
        return false;
    }

    /**
     * Reads the layout's file into stringData and patches offsets from its 1530-byte record in
     * layoutData. The 7650 bytes hold five records, so layout 2 starts at 3060. A record holds a
     * first index, a count of replacement offsets, the offsets themselves, then the string offsets
     * for ids 157..917. On a failed read it returns early and language keeps its old value.
     */
    public final void selectLayout(int layout) {
        // The layout file sits in the same slot range as entries: string entry 157's slot bits
        // plus 918 plus layout. For example, slot bits 3 and layout 2 give file 923.
        int fileIndex = (this.indexTable[157] & 0x7f) + 918 + layout;
        if (!this.reader.openFile(fileIndex)) {
            return;
        }
        if (this.reader.readAll(this.stringData, 34560) == 0) {
            return;
        }
        this.reader.close();
        int pos = layout * 1530;
        // The first value is the first index to patch, and the next is how many consecutive
        // entries get new offsets.
        int count = readShort(this.layoutData, pos);
        int pos2 = pos + 2;
        int remaining = readShort(this.layoutData, pos2);
        int pos3 = pos2 + 2;
        while (true) {
            int i = remaining;
            remaining--;
            if (i <= 0) {
                break;
            }
            // The low 16 bits, which hold the run length and slot, are kept; only the offset is
            // replaced.
            this.indexTable[count] = (this.indexTable[count] & 65535) | (readShort(this.layoutData, pos3) << 16);
            pos3 += 2;
            count++;
        }
        // The 761 offsets for ids 157..917 take the next 1522 bytes of the record.
        for (int id = 157; id < 918; id++) {
            this.stringOffsets[id] = readShort(this.layoutData, pos3);
            pos3 += 2;
        }
        this.language = layout;
    }

    public final void clearOverflow() {
        this.overflowBuffer = null;
    }

    /**
     * Ids outside 0..1262 give 0, so the run loops built on this do nothing for them.
     */
    public final int getFrameCount(int id) {
        if (id > -1 && id < 1263) {
            return (this.indexTable[id] >> 8) & 255;
        }
        return 0;
    }

    /**
     * Reads with no target array, so the payload is used in place in fileData or copied into
     * overflowBuffer.
     */
    public final boolean loadEntry(int id) {
        return readEntryInto(id, null, false);
    }

    /**
     * Each payload sits in fileData at the entry's offset, preceded by a 4-byte little-endian
     * size. The target is dest if given, a new array if allocate is set, fileData itself when the
     * size fits, and overflowBuffer otherwise. After a copy dataOffset is 0; when the payload is
     * read in place, dataOffset points just past the size.
     */
    public final boolean readEntryInto(int id, byte[] dest, boolean allocate) {
        byte[] buffer;
        if (id > -1 && id < 1263) {
            // String ids live in stringData and are never read here, so currentData is left
            // unchanged.
            if (id >= 157 && id <= 1014) {
                return true;
            }
            clearOverflow();
            // The offset comes from the high 16 bits, so a payload must start within the first
            // 65536 bytes of its file.
            int offset = (this.indexTable[id] >> 16) & 65535;
            // The seven slot bits map onto files 918..1045.
            int fileSlot = (this.indexTable[id] & 0x7f) + 918;
            // fileData is reloaded only when the entry lives in a different file slot than the
            // one cached.
            if (fileSlot != this.cachedFile) {
                if (!this.reader.openFile(fileSlot)) {
                    return false;
                }
                // cachedFile is updated only after a read succeeds, so a failed load is tried
                // again on the next request.
                if (this.reader.readAll(this.fileData, 27514) == 0) {
                    return false;
                }
                this.cachedFile = fileSlot;
                this.reader.close();
            }
            this.dataOffset = offset;
            int size = readInt(this.fileData, this.dataOffset);
            this.dataOffset += 4;
            if (dest != null) {
                buffer = dest;
            } else if (allocate) {
                buffer = new byte[size];
            } else if (size <= 27514) {
                buffer = this.fileData;
            } else {
                this.overflowBuffer = new byte[size];
                buffer = this.overflowBuffer;
            }
            if (buffer == null) {
                return false;
            }
            // When a copy is made, the payload starts at index 0 of the target, so callers must
            // always index through dataOffset.
            if (buffer != this.fileData) {
                System.arraycopy(this.fileData, this.dataOffset, buffer, 0, size);
                this.dataOffset = 0;
            }
            // pendingFlag is later passed to decoder.playEffect by playEffect.
            if (id >= 1036 && id <= 1211) {
                this.pendingFlag = 1;
            } else {
                this.pendingFlag = 0;
            }
            this.currentData = buffer;
            this.dataLength = size;
            return true;
        }
        return false;
    }

    /**
     * Does the same as ensureLoaded without pinning. Ids 136..156 and ids from 1015 up return
     * false.
     */
    public final boolean prepareEntry(int id) {
        if (id >= 0 && id <= 135) {
            return loadFrames(id);
        }
        if (id >= 157 && id <= 1014) {
            return isStringEntry(id);
        }
        return false;
    }

    /**
     * Only frame ids 0..135 are released here; loader-backed ids need releaseLoader.
     */
    public final void releaseEntry(int id) {
        if (id >= 0 && id <= 135) {
            releaseFrames(id);
        }
    }

    public final boolean isStringEntry(int id) {
        return true;
    }

    /**
     * Loads the whole run of frames that starts at id.
     */
    public final boolean loadFrames(int id) {
        return loadFrameSet(id, true);
    }

    /**
     * A run counts as loaded when its base frame has data. Only then are all slots of the run
     * decoded, from the last slot to the first. The return value reflects the base frame alone.
     */
    public final boolean loadFrameSet(int baseIndex, boolean allocate) {
        if (baseIndex >= 0 && baseIndex < 157) {
            if (this.frames[baseIndex] == null) {
                this.frames[baseIndex] = this.decoder.newFrame();
            }
            if (this.frames[baseIndex].data == null) {
                int count = getFrameCount(baseIndex);
                while (true) {
                    int i = count;
                    count--;
                    if (i <= 0) {
                        break;
                    }
                    int slot = baseIndex + count;
                    if (this.frames[slot] == null) {
                        this.frames[slot] = this.decoder.newFrame();
                    }
                    // The decode result is not checked here; success is judged from the base
                    // frame's data afterwards.
                    decodeFrame(slot, this.frames[slot], allocate);
                }
            }
            return this.frames[baseIndex].data != null;
        }
        return false;
    }

    public final boolean decodeFrame(int id, SpriteFrame frame, boolean allocate) {
        // The && short-circuits, so the decoder is never called with stale currentData after a
        // failed load.
        return loadEntry(id) && this.decoder.decode(this.currentData, this.dataOffset, this.dataLength, frame);
    }

    /**
     * Builds the byte table for the reflected CRC-32 polynomial, written here as a signed int.
     */
    public final void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = (c >>> 1) ^ (-306674912);
                } else {
                    c >>>= 1;
                }
            }
            this.crcTable[n] = c;
        }
    }

    /**
     * Standard CRC-32: the register starts at all ones and is inverted at the end, so a length of
     * 0 returns 0.
     */
    public final int crc32(byte[] data, int offset, int len) {
        int pos = offset;
        int crc = -1;
        int remaining = len;
        while (true) {
            int i = remaining;
            remaining--;
            if (i <= 0) {
                return crc ^ (-1);
            }
            crc = (crc >>> 8) ^ this.crcTable[(crc ^ (data[pos] & 255)) & 255];
            pos++;
        }
    }

    /**
     * Writes color as 0xRRGGBB into palette entry index and re-decodes the frame. The palette
     * starts 41 bytes into the payload at 3 bytes per entry, so index 2 lands on bytes 47..49.
     * When the payload was served in place from fileData, the change stays in that shared block
     * until the file slot is reloaded.
     */
    public final boolean setPaletteEntry(int id, SpriteFrame frame, int color, int index, boolean allocate) {
        if (!loadEntry(id)) {
            return false;
        }
        int rgbOffset = (index * 3) + this.dataOffset;
        this.currentData[41 + rgbOffset + 0] = (byte) ((color >> 16) & 255);
        this.currentData[41 + rgbOffset + 1] = (byte) ((color >> 8) & 255);
        this.currentData[41 + rgbOffset + 2] = (byte) ((color >> 0) & 255);
        // recompute the checksum stored after the palette
        int paletteSize = (1 << this.currentData[24 + this.dataOffset]) * 3;
        // The checksum covers the four bytes just before the palette plus the palette itself.
        int checksum = crc32(this.currentData, 37 + this.dataOffset, paletteSize + 4);
        int pos = paletteSize + this.dataOffset;
        // The checksum is stored big-endian right after the palette. With a 48-byte palette it
        // fills bytes 89..92 past dataOffset.
        this.currentData[41 + pos + 0] = (byte) ((checksum >> 24) & 255);
        this.currentData[41 + pos + 1] = (byte) ((checksum >> 16) & 255);
        this.currentData[41 + pos + 2] = (byte) ((checksum >> 8) & 255);
        this.currentData[41 + pos + 3] = (byte) ((checksum >> 0) & 255);
        // The frame is decoded from the patched bytes, and the decode result is what this method
        // returns.
        return this.decoder.decode(this.currentData, this.dataOffset, this.dataLength, frame);
    }

    /**
     * Replaces palette entries first through last inclusive in every frame of the run, then
     * decodes each frame. Frames that already have data are skipped, so they must be released
     * first for the change to show. Channels are taken in reverse order: palette[p] goes to the
     * third byte and palette[p+2] to the first.
     */
    public final boolean replaceColors(int id, int first, int last, byte[] palette, int paletteOffset, boolean isIndexed) {
        if (id >= 0 && id < 157) {
            int loadCount = getFrameCount(id);
            while (true) {
                int i = loadCount;
                loadCount--;
                if (i <= 0) {
                    break;
                }
                int slot = id + loadCount;
                if (this.frames[slot] == null) {
                    this.frames[slot] = this.decoder.newFrame();
                }
                // A slot is skipped when it already holds data or when its entry fails to load.
                if (this.frames[slot].data == null && loadEntry(slot)) {
                    int pos = paletteOffset;
                    for (int entry = first; entry <= last; entry++) {
                        int rgbOffset = (entry * 3) + this.dataOffset;
                        this.currentData[41 + rgbOffset + 2] = palette[pos];
                        int pos2 = pos + 1;
                        this.currentData[41 + rgbOffset + 1] = palette[pos2];
                        int pos3 = pos2 + 1;
                        this.currentData[41 + rgbOffset + 0] = palette[pos3];
                        // source entries are four bytes wide; the fourth is skipped
                        pos = pos3 + 2;
                    }
                    int paletteSize = (1 << this.currentData[24 + this.dataOffset]) * 3;
                    int checksum = crc32(this.currentData, 37 + this.dataOffset, paletteSize + 4);
                    int pos4 = paletteSize + this.dataOffset;
                    this.currentData[41 + pos4 + 0] = (byte) ((checksum >> 24) & 255);
                    this.currentData[41 + pos4 + 1] = (byte) ((checksum >> 16) & 255);
                    this.currentData[41 + pos4 + 2] = (byte) ((checksum >> 8) & 255);
                    this.currentData[41 + pos4 + 3] = (byte) ((checksum >> 0) & 255);
                    this.decoder.decode(this.currentData, this.dataOffset, this.dataLength, this.frames[slot]);
                }
            }
            // Only the base frame decides the result, just as in loadFrameSet.
            return this.frames[id].data != null;
        }
        return false;
    }

    /**
     * Follows the same rules as replaceColors: entries first..last inclusive, and only frames
     * without data. Each written byte is the entry's first byte divided by the matching tint; a
     * tint of 0 or below leaves that byte alone. For example, a first byte of 200 and tint[1] = 2
     * set the second byte to 100.
     */
    public final boolean tintFrames(int id, int first, int last, byte[] tint, boolean isIndexed) {
        if (id >= 0 && id < 157) {
            int loadCount = getFrameCount(id);
            while (true) {
                int i = loadCount;
                loadCount--;
                if (i <= 0) {
                    break;
                }
                int slot = id + loadCount;
                if (this.frames[slot] == null) {
                    this.frames[slot] = this.decoder.newFrame();
                }
                if (this.frames[slot].data == null && loadEntry(slot)) {
                    for (int entry = first; entry <= last; entry++) {
                        int rgbOffset = (entry * 3) + this.dataOffset;
                        int r = this.currentData[41 + rgbOffset + 0] & 255;
                        // Tint bytes are signed, so values of 128 and above read as negative and
                        // leave their channel unchanged.
                        if (tint[0] > 0) {
                            this.currentData[41 + rgbOffset + 0] = (byte) (r / tint[0]);
                        }
                        if (tint[1] > 0) {
                            this.currentData[41 + rgbOffset + 1] = (byte) (r / tint[1]);
                        }
                        if (tint[2] > 0) {
                            this.currentData[41 + rgbOffset + 2] = (byte) (r / tint[2]);
                        }
                    }
                    // The checksum is recomputed after changing the palette, as in
                    // setPaletteEntry.
                    int paletteSize = (1 << this.currentData[24 + this.dataOffset]) * 3;
                    int checksum = crc32(this.currentData, 37 + this.dataOffset, paletteSize + 4);
                    int pos = paletteSize + this.dataOffset;
                    this.currentData[41 + pos + 0] = (byte) ((checksum >> 24) & 255);
                    this.currentData[41 + pos + 1] = (byte) ((checksum >> 16) & 255);
                    this.currentData[41 + pos + 2] = (byte) ((checksum >> 8) & 255);
                    this.currentData[41 + pos + 3] = (byte) ((checksum >> 0) & 255);
                    this.decoder.decode(this.currentData, this.dataOffset, this.dataLength, this.frames[slot]);
                }
            }
            return this.frames[id].data != null;
        }
        return false;
    }

    /**
     * Frees each frame in the run unless its pinned entry is set. The array slot is nulled,
     * so the next load creates a fresh frame.
     */
    public final void releaseFrames(int id) {
        int count = getFrameCount(id);
        while (true) {
            int i = count;
            count--;
            if (i > 0) {
                int slot = id + count;
                if (this.frames[slot] != null && this.pinned[slot] == 0) {
                    if (this.frames[slot].data != null) {
                        this.decoder.releaseFrame(this.frames[slot]);
                    }
                    this.frames[slot] = null;
                }
            } else {
                return;
            }
        }
    }

    /**
     * The loader receives this manager for its own release work, and its slot is then nulled so
     * startLoader or loadFrameRange create a new one.
     */
    public final void releaseLoader(int id) {
        if (this.loaders[id] != null) {
            this.loaders[id].release(this);
            this.loaders[id] = null;
        }
    }

    /**
     * Returns null for ids outside 0..156 and for frames that have not been decoded.
     */
    public final SpriteFrame getFrame(int id) {
        if (id < 0 || id >= 157) {
            return null;
        }
        if (this.frames[id] == null || this.frames[id].data == null) {
            return null;
        }
        return this.frames[id];
    }

    /**
     * Ids 136..141 draw text through an AnimationLoader; any other id uses the decoder's font and
     * clears usesLoader. When startLoader fails it returns 0, and usesLoader and activeFont keep
     * their earlier values.
     */
    public final void setFont(int font) {
        if (font >= 136 && font <= 141) {
            this.lineHeight = startLoader(font);
        } else {
            this.usesLoader = false;
            this.lineHeight = this.decoder.selectFont(font);
            this.activeFont = font;
        }
    }

    /**
     * Expects an id of 136..141 so that id - 136 indexes loaders. It creates the loader and the
     * frame slot if needed and returns the loader's line height, or 0 when loading fails.
     */
    public final int startLoader(int id) {
        int loaderIndex = id - 136;
        if (this.loaders[loaderIndex] == null) {
            this.loaders[loaderIndex] = new AnimationLoader();
        }
        if (this.frames[id] == null) {
            this.frames[id] = this.decoder.newFrame();
        }
        if (!this.loaders[loaderIndex].load(id, this, true)) {
            return 0;
        }
        this.usesLoader = true;
        this.activeFont = id;
        return this.loaders[loaderIndex].lineHeight;
    }

    /**
     * For ids 136..141, loaders[font - 136] must already exist, which startLoader ensures.
     */
    public final int getLineHeight(int font) {
        if (font >= 136 && font <= 141) {
            return this.loaders[font - 136].lineHeight;
        }
        return this.lineHeight;
    }

    /**
     * Counts lines the same way drawWrappedText would lay them out. A string that wraps into 3
     * lines with a line height of 12 gives 36, and a width of 0 or below counts as one line.
     */
    public final int calcStringHeight(int id, int font, int width) {
        int linePos = this.stringOffsets[id];
        int totalHeight = 0;
        int lineHeight = getLineHeight(font);
        byte[] lineBuffer = new byte[256];
        while (linePos >= 0) {
            if (width > 0) {
                int newPos = wrapText(this.stringData, linePos, lineBuffer, 0, width, font);
                // When wrapText makes no progress the loop stops and that line is not counted,
                // which avoids an endless loop.
                if (newPos == linePos) {
                    break;
                }
                linePos = newPos;
            } else {
                linePos = -1;
            }
            totalHeight += lineHeight;
        }
        return totalHeight;
    }

    /**
     * Uses the active font, full alpha and no wrapping.
     */
    public final int drawString(int id, int x, int y, int color, int anchor) {
        return drawStringWrapped(id, x, y, color, 255, anchor, 0);
    }

    /**
     * Ids outside the string range draw nothing and return y unchanged.
     */
    public final int drawStringWrapped(int id, int x, int y, int color, int alpha, int anchor, int width) {
        if (id >= 157 && id <= 1014) {
            return drawTextAt(id, x, y, this.activeFont, color, alpha, anchor, width);
        }
        return y;
    }

    public final int drawTextLines(int id, int x, int y, int font, int color, int anchor) {
        if (id >= 157 && id <= 1014) {
            return drawTextAt(id, x, y, font, color, 255, anchor, 0);
        }
        return y;
    }

    public final int drawTextAt(int id, int x, int y, int font, int color, int alpha, int anchor, int width) {
        return drawWrappedText(this.stringData, this.stringOffsets[id], x, y, font, color, alpha, anchor, width);
    }

    /**
     * Returns the y just below the last drawn line, shifted back by the vertical anchor. Two lines
     * drawn at y 100 with a line height of 10 and anchor 0 return 120.
     */
    public final int drawWrappedText(byte[] text, int textPos, int x, int y, int font, int color, int alpha, int anchor, int width) {
        int curPos = textPos;
        int curX = x;
        int curY = y;
        int lineHeight = getLineHeight(font);
        // Anchor bit 4 moves the first line up by a full line height; bit 2 without bit 4 moves it
        // up by half.
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                curY -= lineHeight;
            } else {
                curY -= lineHeight >> 1;
            }
        }
        byte[] lineBuffer = new byte[256];
        while (curPos >= 0) {
            if (width > 0) {
                int newPos = wrapText(text, curPos, lineBuffer, 0, width, font);
                if (newPos == curPos) {
                    break;
                }
                curPos = newPos;
                // curX is reset for each wrapped line so horizontal alignment never adds up across
                // lines.
                curX = x;
            } else {
                copyCStringTo(lineBuffer, 0, text, curPos);
                curPos = -1;
            }
            // Anchor bit 32 right-aligns each line on x; bit 16 without bit 32 centres it.
            if ((anchor & 48) != 0) {
                int lineWidth = measureStringBytes(lineBuffer, 0, font);
                if ((anchor & 32) == 32) {
                    curX -= lineWidth;
                } else {
                    curX -= lineWidth >> 1;
                }
            }
            // usesLoader comes from setFont; while it is set, font must be 136..141 so the
            // loader index stays valid.
            if (this.usesLoader) {
                this.loaders[font - 136].draw(curX, curY, lineBuffer, this);
            } else {
                int lineLen = strlen(lineBuffer, 0);
                this.decoder.drawChars(curX, curY, lineBuffer, lineLen, color);
            }
            curY += lineHeight;
        }
        // Undoing the start shift makes the returned y relative to the same anchor the caller
        // used.
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                curY += lineHeight;
            } else {
                curY += lineHeight >> 1;
            }
        }
        return curY;
    }

    /**
     * Returns the next-line start relative to the start of string id, or -1 when the rest fits.
     */
    public final int findTextIndex(int id, int offset, int destId, int maxWidth, int font) {
        int pos = wrapText(this.stringData, this.stringOffsets[id] + offset, this.stringData, this.stringOffsets[destId], maxWidth, font);
        if (pos != -1) {
            pos -= this.stringOffsets[id];
        }
        return pos;
    }

    /**
     * Works like findTextIndex but writes the line into buffer instead of into another string.
     */
    public final int findTextOffset(int id, int offset, byte[] buffer, int maxWidth, int font) {
        int pos = wrapText(this.stringData, this.stringOffsets[id] + offset, buffer, 0, maxWidth, font);
        if (pos != -1) {
            pos -= this.stringOffsets[id];
        }
        return pos;
    }

    /**
     * Copies into dest the longest line, ending at a word boundary, whose width stays below
     * maxWidth, and returns where the next line starts, or -1 when the rest fits. With 10-pixel
     * characters and maxWidth 50, "ab cd ef" yields "ab" and returns the position of "cd".
     */
    public final int wrapText(byte[] src, int srcPos, byte[] dest, int destPos, int maxWidth, int font) {
        byte[] newlineStr = {10, 0};
        int w = measureStringBytes(src, srcPos, font);
        if (w < maxWidth && indexOfString(src, srcPos, newlineStr) == -1) {
            copyCStringTo(dest, destPos, src, srcPos);
            return -1;
        }
        int segStart = srcPos;
        int segLen = 0;
        boolean done = false;
        while (!done) {
            // advance to the next space, end, newline or hyphen
            while (src[srcPos] != 32 && src[srcPos] != 0) {
                int i = srcPos;
                srcPos++;
                byte c = src[i];
                if (c == 10 || c == 45) {
                    break;
                }
            }
            // A segment that ends in a newline closes the line. The newline byte stays in dest,
            // and the next line starts after it.
            done = src[srcPos - 1] == 10;
            int prevLen = segLen;
            segLen = srcPos - segStart;
            copyBytes(dest, destPos, src, segStart, segLen);
            dest[destPos + segLen] = 0;
            // Only one space is skipped, so extra spaces end up at the start of the next segment.
            if (src[srcPos] == 32) {
                srcPos++;
            }
            w = measureStringBytes(dest, destPos, font);
            // A line fits only while its width is strictly below maxWidth.
            if (w >= maxWidth) {
                // A single word wider than the line is cut one byte at a time until it fits, and
                // the next line resumes at the first cut byte.
                if (prevLen == 0) {
                    while (w >= maxWidth) {
                        segLen--;
                        dest[destPos + segLen] = 0;
                        w = measureStringBytes(dest, destPos, font);
                    }
                    prevLen = segLen;
                    srcPos = segStart + prevLen;
                } else if (srcPos != -1) {
                    // The line falls back to the previous segment, and the next line starts after
                    // the space that followed it; after a hyphen there is no space to skip.
                    srcPos = segStart + prevLen;
                    if (src[srcPos - 1] != 45) {
                        srcPos++;
                    }
                }
                copyBytes(dest, destPos, src, segStart, prevLen);
                dest[destPos + prevLen] = 0;
                return srcPos;
            }
        }
        return srcPos;
    }

    public final int getTextWidth(int id, int font) {
        return measureStringAt(id, 0, font);
    }

    /**
     * Measures string id in the active font, through its loader when usesLoader is set.
     */
    public final int getStringWidth(int id) {
        if (id >= 157 && id <= 1014) {
            return measureString(this.stringData, this.stringOffsets[id]);
        }
        return 0;
    }

    public final int measureString(byte[] text, int textPos) {
        if (this.usesLoader) {
            return this.loaders[this.activeFont - 136].measure(text, textPos);
        }
        return this.decoder.measure(text, textPos, strlen(text, textPos));
    }

    public final int measureStringAt(int id, int offset, int font) {
        if (id >= 157 && id <= 1014) {
            return measureStringBytes(this.stringData, this.stringOffsets[id] + offset, font);
        }
        return 0;
    }

    public final int measureStringBytes(byte[] text, int textPos, int font) {
        // Fonts 136..141 are measured by their loader, which must already exist; other fonts go to
        // the decoder with the string's byte length.
        if (font >= 136 && font <= 141) {
            return this.loaders[font - 136].measure(text, textPos);
        }
        int lineLen = strlen(text, textPos);
        return this.decoder.measure(text, textPos, lineLen);
    }

    /**
     * Wraps the byte as a one-character zero-terminated string so the string measurers can be
     * reused.
     */
    public final int measureByte(byte ch, int font) {
        byte[] buf = {ch, 0};
        return measureStringBytes(buf, 0, font);
    }

    /**
     * Draws with full alpha.
     */
    public final void drawSprite(int id, int cell, int cells, int x, int y, int anchor) {
        drawSpriteAligned(id, cell, cells, x, y, 255, anchor);
    }

    /**
     * cells splits the frame width into equal cells and cell picks one. A width of 96 with
     * cells 4 and cell 2 draws the 24-pixel cell starting at x 48 of the sheet. clipRect and
     * drawOffset are shared fields reused by every draw call.
     */
    public final void drawSpriteAligned(int id, int cell, int cells, int x, int y, int alpha, int anchor) {
        if (id >= 0 && id < 157) {
            SpriteFrame src;
            if ((src = this.frames[id]) == null || src.data == null) {
                return;
            }
            // Integer division leaves any remainder pixels at the right of the sheet undrawn; a
            // width of 100 with 3 cells gives 33-pixel cells.
            int width = src.width / cells;
            if ((anchor & 48) != 0) {
                if ((anchor & 32) == 32) {
                    x -= width;
                } else {
                    x -= width >> 1;
                }
            }
            // Vertical anchoring uses the full frame height because cells split only the width.
            if ((anchor & 6) != 0) {
                if ((anchor & 4) == 4) {
                    y -= src.height;
                } else {
                    y -= src.height >> 1;
                }
            }
            this.clipRect.x = x;
            this.clipRect.y = y;
            this.clipRect.width = width;
            this.clipRect.height = src.height;
            this.drawOffset.x = cell * width;
            this.drawOffset.y = 0;
            drawClipped(id, alpha, this.clipRect, this.drawOffset);
        }
    }

    public final void drawClipped(int id, int alpha, ClipRect clip, DrawOffset offset) {
        if (id >= 0 && id < 157 && this.frames[id] != null && this.frames[id].data != null) {
            this.decoder.drawFrame(this.frames[id], alpha, clip, offset, false);
        }
    }

    /**
     * Same as drawClipped but asks the decoder for a mirrored draw.
     */
    public final void drawFlippedClipped(int id, int alpha, ClipRect clip, DrawOffset offset) {
        if (id >= 0 && id < 157 && this.frames[id] != null && this.frames[id].data != null) {
            this.decoder.drawFrame(this.frames[id], alpha, clip, offset, true);
        }
    }

    public final void drawFrame(int id, int x, int y, int anchor) {
        drawFrameAt(id, x, y, 255, anchor, false);
    }

    /**
     * Draws the whole frame, anchored like drawSpriteAligned, and mirror is passed through to the
     * decoder.
     */
    public final void drawFrameAt(int id, int x, int y, int alpha, int anchor, boolean mirror) {
        if (id >= 0 && id < 157) {
            SpriteFrame src;
            if ((src = this.frames[id]) == null || src.data == null) {
                return;
            }
            if ((anchor & 48) != 0) {
                if ((anchor & 32) == 32) {
                    x -= src.width;
                } else {
                    x -= src.width >> 1;
                }
            }
            if ((anchor & 6) != 0) {
                if ((anchor & 4) == 4) {
                    y -= src.height;
                } else {
                    y -= src.height >> 1;
                }
            }
            this.clipRect.x = x;
            this.clipRect.y = y;
            this.clipRect.width = src.width;
            this.clipRect.height = src.height;
            this.drawOffset.x = 0;
            this.drawOffset.y = 0;
            this.decoder.drawFrame(src, alpha, this.clipRect, this.drawOffset, mirror);
        }
    }

    /**
     * Returns 0 when the frame is missing or not decoded, so callers that divide by it see a zero
     * width.
     */
    public final int getFrameWidth(int id) {
        if (id >= 0 && id < 157) {
            if (this.frames[id] == null || this.frames[id].data == null) {
                return 0;
            }
            return this.frames[id].width;
        }
        return 0;
    }

    /**
     * Draws value in decimal with the ten digit cells of frame id, zero-padded to at least minDigits
     * digits. Anchor bits 32 and 16 align the whole number right or centre on x.
     */
    public final void drawNumber(int id, int value, int minDigits, int x, int y, int anchor) {
        // The frame is treated as ten equal cells, with digit d in cell d.
        int cell = getFrameWidth(id) / 10;
        int count = 1;
        // Counts decimal digits; 305 gives 3, and 0 gives 1 because counting starts at one.
        for (int v = value / 10; v > 0; v /= 10) {
            count++;
        }
        // Padding comes from drawing the extra leading cells with value already reduced to 0, so 7
        // with minDigits 3 draws 007.
        count = max(count, minDigits);
        if ((anchor & 32) == 32) {
            // For example, an 8-pixel cell and 3 digits with anchor 32 move x left by 24.
            x -= cell * count;
        } else if ((anchor & 16) == 16) {
            x -= (cell * count) >> 1;
        }
        for (int i = count - 1; i >= 0; i--, value /= 10) {
            // Digits are drawn right to left. The horizontal anchor bits are cleared because x is
            // already adjusted, while the vertical bits still reach drawSprite.
            drawSprite(id, value % 10, 10, x + cell * i, y, anchor & ~48);
        }
    }

    /**
     * Digits share the full frame height, so the frame height is returned.
     */
    public final int getNumberHeight(int id) {
        return getFrameHeight(id);
    }

    public final int getFrameHeight(int id) {
        if (id >= 0 && id < 157) {
            if (this.frames[id] == null || this.frames[id].data == null) {
                return 0;
            }
            return this.frames[id].height;
        }
        return 0;
    }

    /**
     * Only id 1212 exists. The payload holds a 2-byte little-endian count, then that many 2-byte
     * little-endian widths, then a 2-byte little-endian cellMap length and the cellMap bytes. All
     * sizes are read as signed 16-bit values. A table that is already loaded returns true without
     * rereading.
     */
    public final boolean loadTable(int id) {
        if (id == 1212) {
            // Always 0, since only id 1212 gets this far.
            int idx = id - 1212;
            if (this.tables[idx] == null) {
                this.tables[idx] = new FontTable();
            }
            if (this.tables[idx].widths != null) {
                return true;
            }
            if (!loadEntry(idx + 1212)) {
                return false;
            }
            int pos = this.dataOffset;
            // A count of 32768 or more reads as negative, and the array allocation then throws
            // NegativeArraySizeException.
            int count = (short) (((this.currentData[pos + 1] & 255) << 8) + (this.currentData[pos] & 255));
            int pos2 = pos + 2;
            this.tables[idx].widths = new short[count];
            for (int i = 0; i < count; i++) {
                this.tables[idx].widths[i] = (short) (((this.currentData[pos2 + 1] & 255) << 8) + (this.currentData[pos2] & 255));
                pos2 += 2;
            }
            int cellMapLength = (short) (((this.currentData[pos2 + 1] & 255) << 8) + (this.currentData[pos2] & 255));
            int pos3 = pos2 + 2;
            this.tables[idx].cellMap = new byte[cellMapLength];
            for (int i = 0; i < cellMapLength; i++) {
                this.tables[idx].cellMap[i] = this.currentData[pos3++];
            }
            // The table now holds its own copies, so any overflow copy of the payload is no longer
            // needed.
            clearOverflow();
            return true;
        }
        return false;
    }

    public final void releaseTable(int id) {
        if (this.tables[id] != null) {
            this.tables[id].widths = null;
            this.tables[id].cellMap = null;
            this.tables[id] = null;
        }
    }

    /**
     * Accepts ids 136..156, with loaders indexed by id - 136. The run is loaded only when the base
     * loader's loadState is 0. Each frame gets a loader and a frame slot, and the first failed
     * load returns false, leaving earlier loaders loaded.
     */
    public final boolean loadFrameRange(int baseIndex, boolean preload) {
        if (baseIndex >= 136 && baseIndex <= 156) {
            int loaderIndex = baseIndex - 136;
            if (this.loaders[loaderIndex] == null) {
                this.loaders[loaderIndex] = new AnimationLoader();
            }
            if (this.loaders[loaderIndex].loadState == 0) {
                int count = getFrameCount(baseIndex);
                for (int i = 0; i < count; i++) {
                    if (this.loaders[loaderIndex + i] == null) {
                        this.loaders[loaderIndex + i] = new AnimationLoader();
                    }
                    if (this.frames[baseIndex + i] == null) {
                        this.frames[baseIndex + i] = this.decoder.newFrame();
                    }
                    if (!this.loaders[loaderIndex + i].load(baseIndex + i, this, preload)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final boolean playEffect(int id) {
        // The payload is copied into scratchBuffer because a target is given; nothing is read
        // while the sound is off.
        if (this.soundOn && readEntryInto(id, this.scratchBuffer, true)) {
            // dataLength and pendingFlag were just set by readEntryInto for this id.
            this.decoder.playEffect(id, this.scratchBuffer, this.dataLength, this.pendingFlag);
            return true;
        }
        return false;
    }

    /**
     * Returns false without asking the decoder while the sound is off.
     */
    public final boolean verifyData(byte[] data, int offset, int length) {
        if (this.soundOn) {
            return this.decoder.verify(data, offset, length);
        }
        return false;
    }

    public final void stopAudio() {
        this.decoder.stopAudio();
    }

    /**
     * Reads count little-endian ints from file slot 1003 into buf[0..count-1] and returns false at
     * the first failed read.
     */
    public final boolean readInts(int[] buf, int count) {
        if (!this.reader.openFile(1003)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!this.reader.readBlock(this.intBuffer, 4)) {
                return false;
            }
            buf[i] = readInt(this.intBuffer, 0);
        }
        this.reader.close();
        return true;
    }

    /**
     * putInt returns the number of bytes it put into tmp. The buffer is written in one call
     * after all values are encoded.
     */
    public final boolean writeInts(int[] buf, int count) {
        if (!this.writer.openFile(1003)) {
            return false;
        }
        int pos = 0;
        // Four bytes are reserved per value, so count 5 allocates 20 bytes.
        byte[] tmp = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            pos += this.writer.putInt(tmp, pos, buf[i]);
        }
        this.writer.writeBytes(tmp, pos);
        this.writer.close();
        return true;
    }

    /**
     * Linear congruential step; int overflow wraps it modulo 2^32. Bits 16..30 are returned,
     * giving 0..32767. A seed of 0 yields 0 and then 346.
     */
    public final int nextRandom() {
        this.randomSeed = (this.randomSeed * 22695477) + 1;
        return (this.randomSeed >> 16) & 32767;
    }

    /**
     * Returns 0..limit-1 for a positive limit.
     */
    public final int randomInt(int limit) {
        return randomRange(0, limit - 1);
    }

    /**
     * Both ends are included, so (3, 5) gives 3..5. When hi is below lo the results start at lo
     * and go up: (5, 3) gives 5..7.
     */
    public final int randomRange(int lo, int hi) {
        int range = abs(hi - lo) + 1;
        return (nextRandom() % range) + lo;
    }

    /**
     * True only on the update when the key went down or auto-repeated.
     */
    public final boolean isPressed(int flag) {
        return (this.activeFlags & flag) != 0;
    }

    public final boolean isHeld(int flag) {
        return (this.currentFlags & flag) != 0;
    }

    /**
     * Should be called once per update with the milliseconds since the last one. Presses are added
     * before releases are removed, so a key pressed and released between two updates is reported
     * pressed but not held.
     */
    public final void updateInputState(int elapsed) {
        int prevFlags = this.currentFlags;
        this.activeFlags = this.pendingFlags;
        this.currentFlags |= this.activeFlags;
        this.pendingFlags = 0;
        this.releasedFlags = this.pendingReleases;
        this.pendingReleases = 0;
        // XOR with -1 inverts the bits, so this clears every released key from the held set.
        this.currentFlags &= this.releasedFlags ^ (-1);
        // held keys in this mask auto-repeat: first after 500, then every 125
        int held = this.currentFlags & 0x2a8f;
        // Any change in the held set restarts the repeat timer.
        if (held == 0 || this.currentFlags != prevFlags) {
            this.repeatCounter = -1;
        }
        if (held != 0) {
            // With updates every 100 ms, the first repeat comes on the 7th update after the press,
            // then every second update.
            if (this.repeatCounter == -1) {
                this.repeatDelay = 500;
            } else if (this.repeatCounter >= this.repeatDelay) {
                this.activeFlags |= held;
                this.repeatDelay = 125;
                this.repeatCounter = 0;
            }
            this.repeatCounter += elapsed;
        }
    }

    /**
     * Drops queued events as well; the repeat counter and delay are left as they are.
     */
    public final void clearInputState() {
        this.activeFlags = 0;
        this.currentFlags = 0;
        this.pendingFlags = 0;
        this.releasedFlags = 0;
        this.pendingReleases = 0;
    }

    /**
     * Returns the pressed bits within mask.
     */
    public final int getPressedFlags(int mask, int elapsed) {
        return this.activeFlags & mask;
    }

    /**
     * Maps the key through the decoder's table of key and flag pairs, using the first match. An
     * unmapped key gives flag 0 and has no effect, and every event waits for the next
     * updateInputState.
     */
    public final void addFlag(int keyCode, boolean pressed) {
        int flag = 0;
        for (int i = 0; i < this.decoder.flagCount; i++) {
            if (this.decoder.flagTable[i][0] == keyCode) {
                flag = this.decoder.flagTable[i][1];
                break;
            }
        }
        if (pressed) {
            this.pendingFlags |= flag;
        } else {
            this.pendingReleases |= flag;
        }
    }

    /**
     * A zero width or height means the full canvas. The rectangle is clipped to the canvas, so x
     * -10 with width 50 becomes x 0 with width 40, and on a 240 canvas x 200 with width 60 becomes
     * width 40. It is stored even when it lies wholly off the canvas, which returns false.
     */
    public final boolean setViewport(int x, int y, int width, int height) {
        if (width == 0) {
            width = this.canvasWidth;
        }
        if (height == 0) {
            height = this.canvasHeight;
        }
        if (x >= this.canvasWidth) {
            width = 0;
        }
        if (y >= this.canvasHeight) {
            height = 0;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width >= this.canvasWidth) {
            width -= (x + width) - this.canvasWidth;
        }
        if (y + height >= this.canvasHeight) {
            height -= (y + height) - this.canvasHeight;
        }
        this.decoder.viewport.x = x;
        this.decoder.viewport.y = y;
        this.decoder.viewport.width = width;
        this.decoder.viewport.height = height;
        if (x >= this.canvasWidth || y >= this.canvasHeight || x + width < 0 || y + height < 0) {
            return false;
        }
        return true;
    }

    public final void setVolume(int volume) {
        this.decoder.setVolume(volume);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        this.decoder.drawLine(x1, y1, x2, y2, color);
    }

    public final void drawBox(int x, int y, int width, int height, int fill, int border) {
        this.decoder.drawBox(x, y, width, height, fill, border);
    }

    /**
     * Queues scratchBuffer, which playEffect fills. Returns true without queuing while the
     * sound is off.
     */
    public final boolean playSong(byte[] rawData, int length, boolean loop, int type) {
        if (this.soundOn) {
            // Any playing sound is stopped before the new song starts.
            stopAudio();
            return this.decoder.playSong(this.scratchBuffer, length, loop, type);
        }
        return true;
    }

    public final boolean isAudioReady() {
        return this.decoder.isReady();
    }

    /**
     * Little-endian and unsigned, so the bytes 0x34, 0x12 give 0x1234.
     */
    public final int readShort(byte[] buf, int pos) {
        return ((buf[pos + 1] & 255) << 8) | (buf[pos] & 255);
    }

    /**
     * Little-endian, and the top byte's high bit makes the result negative.
     */
    public final int readInt(byte[] buf, int pos) {
        return ((buf[pos + 3] & 255) << 24) | ((buf[pos + 2] & 255) << 16)
                | ((buf[pos + 1] & 255) << 8) | (buf[pos] & 255);
    }

    // The property value that asks for the language menu instead of naming a language.
    public static final byte[] MENU_TAG = {109, 101, 110, 117};

    /**
     * Returns -2 when the slot read with true starts with the fixed 4-byte tag. Otherwise it
     * returns the matchLanguage match for that slot, then for the slot read with false, and -1
     * when neither matches.
     */
    public final int findLanguage() {
        int index = -1;
        // Ten bytes hold the language code read from the decoder.
        byte[] code = new byte[10];
        if (this.decoder.readLanguage(code, true)) {
            if (compareBytes(MENU_TAG, 0, code, 0, 4) == 0) {
                return -2;
            }
            index = matchLanguage(code);
            if (index != -1) {
                return index;
            }
        }
        if (this.decoder.readLanguage(code, false)) {
            index = matchLanguage(code);
        }
        return index;
    }

    /**
     * Compares the first two bytes of buf with the first two bytes of strings 157..161 and returns
     * the index 0..4 of the first match, or -1.
     */
    public final int matchLanguage(byte[] buf) {
        int idx = -1;
        for (int i = 0; i < 5; i++) {
            if (compareString(157 + i, buf, 2) == 0) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Writes a zero-terminated decimal at pos: -305 becomes '-', '3', '0', '5' and a 0 byte, and 0
     * becomes "0" because the digit loop runs at least once.
     */
    public final void writeDecimal(byte[] buf, int pos, int value) {
        int p = pos;
        int len = 0;
        if (value < 0) {
            buf[p] = 45;
            p++;
            value = -value;
        }
        // digits are collected in reverse order, then copied out
        do {
            this.digitBuffer[len] = (byte) ((value % 10) + 48);
            len++;
            value /= 10;
        } while (value != 0);
        while (true) {
            int n = len;
            len--;
            if (n > 0) {
                buf[p] = this.digitBuffer[len];
                p++;
            } else {
                buf[p] = 0;
                return;
            }
        }
    }

    /**
     * Fills the first %s of string fmtId with string srcId and writes the result into buf.
     */
    public final void joinStringsInto(byte[] buf, int fmtId, int srcId) {
        replaceSubstring(buf, 0, this.stringData, this.stringOffsets[fmtId], this.stringData, this.stringOffsets[srcId]);
    }

    public final void joinStrings(int dstId, int fmtId, int srcId) {
        replaceSubstring(this.stringData, this.stringOffsets[dstId], this.stringData, this.stringOffsets[fmtId], this.stringData, this.stringOffsets[srcId]);
    }

    public final void joinStringsFrom(int dstId, byte[] fmt, int srcId) {
        replaceSubstring(this.stringData, this.stringOffsets[dstId], fmt, 0, this.stringData, this.stringOffsets[srcId]);
    }

    public final void copyStringPair(int dstId, int fmtId, byte[] src) {
        replaceSubstring(this.stringData, this.stringOffsets[dstId], this.stringData, this.stringOffsets[fmtId], src, 0);
    }

    /**
     * Replaces only the first %s: the prefix is copied, then src, then the rest of fmt after the
     * two placeholder bytes. "Hi %s!" with "Bo" gives "Hi Bo!", and a format without %s is copied
     * unchanged.
     */
    public final void replaceSubstring(byte[] dest, int destPos, byte[] fmt, int fmtPos, byte[] src, int srcPos) {
        // look for "%s"
        this.placeholder[1] = 115;
        int templatePos = indexOfString(fmt, fmtPos, this.placeholder);
        if (templatePos == -1) {
            copyCStringTo(dest, destPos, fmt, fmtPos);
            return;
        }
        int substLen = templatePos - fmtPos;
        copyBytes(dest, destPos, fmt, fmtPos, substLen);
        copyCStringTo(dest, destPos + substLen, src, srcPos);
        // strlen finds the end of prefix plus src because copyCStringTo just wrote its terminator
        // there.
        copyCStringTo(dest, destPos + strlen(dest, destPos), fmt, (fmtPos + substLen) + 2);
    }

    public final void joinNumberFrom(int dstId, byte[] fmt, int value) {
        replaceWithNumber(this.stringData, this.stringOffsets[dstId], fmt, 0, value);
    }

    public final void joinNumberInto(byte[] dest, int fmtId, int value) {
        replaceWithNumber(dest, 0, this.stringData, this.stringOffsets[fmtId], value);
    }

    public final void joinNumber(int dstId, int fmtId, int value) {
        replaceWithNumber(this.stringData, this.stringOffsets[dstId], this.stringData, this.stringOffsets[fmtId], value);
    }

    /**
     * Replaces the first %i with value in decimal; "Score: %i" with 42 gives "Score: 42".
     */
    public final void replaceWithNumber(byte[] dest, int destPos, byte[] fmt, int fmtPos, int value) {
        // look for "%i"
        this.placeholder[1] = 105;
        int templatePos = indexOfString(fmt, fmtPos, this.placeholder);
        if (templatePos == -1) {
            copyCStringTo(dest, destPos, fmt, fmtPos);
            return;
        }
        int substLen = templatePos - fmtPos;
        copyBytes(dest, destPos, fmt, fmtPos, substLen);
        writeDecimal(dest, destPos + substLen, value);
        copyCStringTo(dest, destPos + strlen(dest, destPos), fmt, (fmtPos + substLen) + 2);
    }

    /**
     * A format with two %s is filled in two passes, the first into stringBuffer, because each pass
     * replaces only the first placeholder.
     */
    public final void joinTwoStrings(int dstId, int fmtId, int firstId, int secondId) {
        joinStringsInto(this.stringBuffer, fmtId, firstId);
        joinStringsFrom(dstId, this.stringBuffer, secondId);
    }

    /**
     * For example, "%i/%i" with 3 and 10 gives "3/10".
     */
    public final void joinTwoNumbers(int dstId, int fmtId, int first, int second) {
        joinNumberInto(this.stringBuffer, fmtId, first);
        joinNumberFrom(dstId, this.stringBuffer, second);
    }

    /**
     * String dstId holds the partly filled result between passes, so its space must fit the final
     * string.
     */
    public final void joinThreeStrings(int dstId, int fmtId, int firstId, int secondId, int thirdId) {
        joinStrings(dstId, fmtId, firstId);
        joinStringsInto(this.stringBuffer, dstId, secondId);
        joinStringsFrom(dstId, this.stringBuffer, thirdId);
    }

    public final void joinNumberAndString(int dstId, int fmtId, int value, int srcId) {
        joinNumberInto(this.stringBuffer, fmtId, value);
        joinStringsFrom(dstId, this.stringBuffer, srcId);
    }

    public final void copyCString(byte[] dest, byte[] src) {
        copyCStringTo(dest, 0, src, 0);
    }

    public final void copyStringFrom(int dstId, int srcId) {
        copyCStringTo(this.stringData, this.stringOffsets[dstId], this.stringData, this.stringOffsets[srcId]);
    }

    public final void copyStringInto(int dstId, byte[] buf) {
        copyCStringTo(this.stringData, this.stringOffsets[dstId], buf, 0);
    }

    /**
     * Copies up to and including the zero terminator, so an empty string copies just the 0 byte.
     */
    public final void copyCStringTo(byte[] dest, int destPos, byte[] src, int srcPos) {
        int dst = destPos;
        int s = srcPos;
        do {
            dest[dst++] = src[s];
        } while (src[s++] != 0);
    }

    /**
     * Copies exactly len bytes with no terminator; a len of 0 or below copies nothing.
     */
    public final void copyBytes(byte[] dest, int destPos, byte[] src, int srcPos, int len) {
        int dst = destPos;
        int s = srcPos;
        while (true) {
            int n = len;
            len--;
            if (n > 0) {
                dest[dst] = src[s];
                dst++;
                s++;
            } else {
                return;
            }
        }
    }

    public final int indexOfString(byte[] haystack, int haystackPos, byte[] needle) {
        return findSubstring(haystack, haystackPos, needle, 0);
    }

    /**
     * Searches for string needleId of stringData.
     */
    public final int indexOfStringAt(byte[] haystack, int haystackPos, int needleId) {
        return findSubstring(haystack, haystackPos, this.stringData, this.stringOffsets[needleId]);
    }

    /**
     * Returns the absolute index in haystack of the first match, or -1 for an empty needle or no
     * match; "a%s" searched for "%s" from 0 gives 1. Both strings must be zero-terminated.
     */
    public final int findSubstring(byte[] haystack, int hPos, byte[] needle, int nPos) {
        int i = 0;
        int hpos = hPos;
        if (needle[nPos] == 0) {
            return -1;
        }
        int nlen = strlen(needle, nPos);
        do {
            int start = hpos;
            while (haystack[hpos] == needle[nPos + i++]) {
                if (i == nlen || needle[nPos + i] == 0) {
                    return start;
                }
                hpos++;
                if (haystack[hpos] == 0) {
                    return -1;
                }
            }
            i = 0;
        } while (haystack[hpos++] != 0);
        return -1;
    }

    public final int getCStringLength(int id) {
        return strlen(this.stringData, this.stringOffsets[id]);
    }

    public final int getLength(byte[] str) {
        return strlen(str, 0);
    }

    /**
     * Counts bytes up to the first zero, which must exist before the end of the array.
     */
    public final int strlen(byte[] str, int pos) {
        int len = 0;
        int p = pos;
        while (str[p++] != 0) {
            len++;
        }
        return len;
    }

    /**
     * Compares only the first len bytes of string id with buf.
     */
    public final int compareString(int id, byte[] buf, int len) {
        return compareBytes(this.stringData, this.stringOffsets[id], buf, 0, len);
    }

    /**
     * Checks from the last byte back to the first and returns 0 when all len bytes match, -1
     * otherwise; a len of 0 always matches.
     */
    public final int compareBytes(byte[] a, int aPos, byte[] b, int bPos, int len) {
        int remaining = len;
        while (true) {
            int i = remaining;
            remaining--;
            if (i <= 0) {
                return 0;
            }
            if (a[aPos + remaining] != b[bPos + remaining]) {
                return -1;
            }
        }
    }
}
