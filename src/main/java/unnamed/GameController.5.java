package unnamed;

public final class GameController {
    // ── Shared context ─────────────────────────────────────────────────────────
    public Display      context;
    // ── Subsystems ─────────────────────────────────────────────────────────────
    public Hud          encoder;
    public Settings     sprites;
    public BattleState  battle;
    public int          phase;
    public boolean      active;           // output was built while the player was not ready
    public boolean      counter;          // result of the last audio submission
    public boolean      active2;          // next written track also copies the file header
    public int[]        hist      = new int[4];
    public int[]        counts       = new int[4];
    public int             count;
    public int          cursorPos;
    public int[]        bases     = new int[4]; // tempo in beats per minute, indexed by cursorPos
    public SlotInfo[]  activeStates    = new SlotInfo[11];
    public SlotInfo[]  backupStates      = new SlotInfo[11]; // copied into activeStates by restoreState
    public SlotInfo[] bulletTiles   = new SlotInfo[6];
    public int                 channelCount;
    public int                 currentIndex;
    public int                 currentTrack;
    public int                 cursorCol;
    public int[]               channelMap     = new int[4];
    public int[]               bandLimits  = new int[6]; // end index of each band in frameData
    public int[][]             frameData      = new int[4][40];
    public byte[] inputBuffer = new byte[0x0D];
    public byte[] header = new byte[0x0D];
    public int     cycle;
    public int     frameCount;
    public int     lastY;
    public int     lastChar;
    public int     moveTicks              = 0;
    public int     idleTicks              = 0;
    public int     auxCounter;
    public int maxLevel;
    public boolean exitOnFinish;
    public int[]         fontWidths = new int[256];
    public int     fontHeight;
    public int[][] activeTable;
    public int           groupIndex                = 0;
    public int           clickCount                = 0;
    public int             lastKey               = 0;

    /**
     * Bit i of flags selects band i: the indices from bandLimits[i - 1] (0 for band 0) up to
     * bandLimits[i]. In all four rows, entries at or below maxTick are marked. bandLimits must
     * stay within the 40 columns of frameData.
     */
    public final void applyFlags(int flags, int maxTick) {
        encoder.flags |= flags;
        for (int i = 0; i < 0x06; ++i) {
            if ((flags & (0x01 << i)) == 0) {
                continue;
            }
            for (int j = 0; j < 0x04; ++j) {
                for (int startIndex = i > 0 ? bandLimits[i - 0x01] : 0x00; startIndex < bandLimits[i]; ++startIndex) {
                    if (frameData[j][startIndex] <= maxTick) {
                        encoder.markSlot(this, j, startIndex);
                    }
                }
            }
        }
    }

    /**
     * Copies field by field, so activeStates keeps its own objects and later changes do not reach
     * backupStates. All 11 entries of both arrays must be filled.
     */
    public final void restoreState() {
        for (int i = 0x00; i < 11; ++i) {
            activeStates[i].kind = backupStates[i].kind;
            activeStates[i].muted = backupStates[i].muted;
            activeStates[i].solo = backupStates[i].solo;
            for (int j = 0x00; j < 6; ++j) {
                activeStates[i].params[j] = backupStates[i].params[j];
            }
            activeStates[i].range[0] = backupStates[i].range[0];
            activeStates[i].range[0x01] = backupStates[i].range[0x01];
            activeStates[i].level = backupStates[i].level;
            // mode is not restored: entries 4 and 7 get 0x80 and the rest get 0.
            activeStates[i].mode = (byte) ((i == 0x04 || i == 0x07) ? 0x80 : 0x00);
        }
    }

    public final void saveTrack(int slot) {
        for (int i = 0; i < 0x04; ++i) {
            encoder.slots[slot].volumes[i] = (byte) hist[i];
            encoder.slots[slot].tones[i] = (byte) battle.channelSettings[i];
        }
        encoder.slots[slot].pan = (byte) cursorPos;
        encoder.slots[slot].lowKey = battle.lowKey;
        encoder.slots[slot].highKey = battle.highKey;
        encoder.attach(context);
        encoder.applyLayout(context, activeStates);
    }

    /**
     * Slots after level move down one by copying fields. The former last slot keeps its data but
     * lies beyond the lowered trackCount.
     */
    public final void removeTrack(int level) {
        int mappedIndex;
        if ((mappedIndex = findIndex(currentTrack)) != -1) {
            encoder.removeSlot(mappedIndex);
        }
        // Event references past the removed track are shifted down so they still name the same
        // track.
        for (int i = 0x00; i < encoder.eventCount; ++i) {
            if (encoder.eventTicks[i] > level) {
                --encoder.eventTicks[i];
            }
        }
        for (int i = level + 0x01; i < encoder.trackCount; ++i) {
            encoder.slots[i - 0x01].kind = encoder.slots[i].kind;
            encoder.slots[i - 0x01].pan = encoder.slots[i].pan;
            encoder.slots[i - 0x01].lowKey = encoder.slots[i].lowKey;
            encoder.slots[i - 0x01].highKey = encoder.slots[i].highKey;
            encoder.slots[i - 0x01].flag = encoder.slots[i].flag;
            for (int j = 0x00; j < 0x04; ++j) {
                encoder.slots[i - 0x01].volumes[j] = encoder.slots[i].volumes[j];
                encoder.slots[i - 0x01].tones[j] = encoder.slots[i].tones[j];
            }
            for (int j = 0x00; j < 0x0D; ++j) {
                encoder.slots[i - 0x01].data[j] = encoder.slots[i].data[j];
            }
        }
        --encoder.trackCount;
    }

    public final void reset2() {
        context.clearCrc();
        active = false;
        phase = 0;
    }

    public final void loadTrack(int slot) {
        for (int i = 0x00; i < 0x04; ++i) {
            // Bytes sign-extend, so a stored -1 comes back as -1 and still marks the channel as
            // skipped.
            hist[i] = encoder.slots[slot].volumes[i];
        }
        cursorPos = encoder.slots[slot].pan;
        // Plays at once with exitOnFinish set.
        buildOutput(true);
    }

    public final void buildOutput(boolean cursor) {
        int out = 0x00, chunkStart;
        int trackCount = 0x00;
        int ch = 0;
        int note = 0;
        byte[] buf = context.scratchBuffer;
        active = false;
        maxLevel = 0x00;
        exitOnFinish = cursor;
        // Standard MIDI file header: format 1, a track count left at 0 until it is patched at byte
        // 10, and 100 ticks per quarter note to match the rescaled deltas.
        buf[out++] = 'M';
        buf[out++] = 'T';
        buf[out++] = 'h';
        buf[out++] = 'd';
        out += writeBigEndian(buf, out, 6, 4);
        out += writeBigEndian(buf, out, 1, 2);
        out += writeBigEndian(buf, out, 0, 2);
        out += writeBigEndian(buf, out, 100, 2);
        // Microseconds per quarter note: 120 beats per minute gives 500000. bases[cursorPos] must
        // not be zero.
        int tempoMicros = 60000000 / bases[cursorPos];
        // The first channel that loads also copies its source's first chunk; if that channel
        // fails, the next one does.
        this.active2 = true;
        // Counts that copied chunk, so trackCount stays 1 when no channel loads, and then nothing
        // is submitted.
        trackCount++;
        for (ch = 0x00; ch < 0x04; ++ch) {
            if (hist[ch] == -1) {
                continue;
            }
            // Each channel owns 40 entries starting at 1052, so channel 2 with hist 5 loads 1137.
            // hist stays inside its channel's block only for 0 to 39; -1 leaves the channel out.
            chunkStart = writeTrack(1052 + ch * 40 + hist[ch], buf, out, ch, tempoMicros, cursor);
            if (chunkStart > 0) {
                out += chunkStart;
                ++trackCount;
            }
        }
        writeBigEndian(buf, 0x0A, trackCount, 2);
        if (trackCount > 0x01) {
            if (context.initialized) {
                counter = context.submitAudio(buf, out, exitOnFinish, 0x01);
            } else {
                active = true;
            }
        } else {
            reset2();
        }
        phase = 0;
    }

    // ── MIDI construction primitives ───────────────────
    public final int readBigEndian(byte[] data, int offset, int width) {
        // Reads width bytes, most significant first, each as unsigned. With width 4, a set top bit
        // gives a negative int.
        int i = 0x00;
        int value = 0;
        while (width-- > 0x00) {
            value |= (data[offset + i++] & 0xFF) << (8 * width);
        }
        return value;
    }

    public final int writeBigEndian(byte[] buffer, int offset, int value, int width) {
        int j = 0x00;
        while (width-- > 0x00) {
            buffer[offset + (j++)] = (byte) ((value >> (8 * width)) & 0xFF);
        }
        return j;
    }

    /**
     * Encodes a MIDI variable-length number: seven bits per byte, high groups first, with bit 7
     * set on all but the last. 128 is written as 0x81 0x00. value must be non-negative, and values
     * from 2^28 up do not fit the four bytes of buffer2.
     */
    public final int writeVarLen(byte[] buffer, int offset, int value) {
        int k = 0x00;
        int buffer2 = value & 0x7F;
        while ((value >>= 7) != 0x00) {
            buffer2 <<= 8;
            buffer2 |= ((value & 0x7F) | 0x80);
        }
        while (true) {
            buffer[offset + (k++)] = (byte) (buffer2 & 0xFF);
            if ((buffer2 & 0x80) != 0x00) {
                buffer2 >>= 8;
            } else {
                break;
            }
        }
        return k;
    }

    /**
     * Decodes a variable-length number into out[0] and returns the bytes read: 0x81 0x00 gives 128
     * and returns 2.
     */
    public final int readVarLen(byte[] buffer, int offset, int[] out) {
        int k = 0x00;
        byte buffer2;
        ++k;
        if (((out[0x00] = buffer[offset + 0x00] & 0xFF) & 0x80) != 0x00) {
            out[0x00] &= 0x7F;
            do {
                out[0x00] = (out[0x00] << 0x07) + ((buffer2 = (byte) (buffer[offset + (k++)] & 0xFF)) & 0x7F);
            } while ((buffer2 & 0x80) != 0x00);
        }
        return k;
    }

    public final int writeTrack(int chunkOff, byte[] buf, int o, int ch, int tempo, boolean cur) {
        int n = 0x00;
        int ticksPerMeasure;
        int eventsStart;
        int trackEnd;
        int deltaStart;
        int oi = o;
        if (!context.loadEntry(chunkOff)) {
            return 0x00;
        }
        // Points at the source header's track-count field: ten bytes after the chunk start
        // (four-byte tag, four-byte length, two-byte format).
        eventsStart = context.dataOffset + 0x0A;
        deltaStart = readBigEndian(context.currentData, eventsStart, 0x02);
        ticksPerMeasure = readBigEndian(context.currentData, eventsStart + 0x02, 0x02);
        // Only sources with exactly three chunks are used. The first is copied once into the
        // output, the second is scanned for settings and the third becomes this channel's track.
        if (deltaStart != 0x03) {
            return 0;
        }
        eventsStart += 0x04;
        // End of the first chunk: its data length plus the eight-byte chunk header.
        trackEnd = eventsStart + readBigEndian(context.currentData, eventsStart + 0x04, 0x04) + 0x08;
        if (this.active2) {
            while (eventsStart < trackEnd) {
                buf[o++] = context.currentData[eventsStart++];
            }
            this.active2 = false;
        } else {
            eventsStart = trackEnd;
        }
        // Defaults for when the second chunk has no matching text event: an empty list and a 20 ms
        // minimum spacing.
        fontWidths[0x00] = 0x00;
        fontHeight = 0x14;
        trackEnd = scanTrackEvents(eventsStart, ticksPerMeasure, ch, tempo, true);
        if (ch == battle.selectedIndex) {
            splitSegments(trackEnd, ticksPerMeasure, tempo);
        }
        eventsStart = writeTrackEvents(trackEnd, ticksPerMeasure, buf, o, ch, tempo, cur);
        // The chunk header was copied with the source length, so it is patched to the rewritten
        // size. The size changes after rescaling and tempo replacement.
        writeBigEndian(buf, o + 0x04, eventsStart - o - 0x08, 0x04);
        // Includes the copied first chunk when one was written.
        n = eventsStart - oi;
        return n;
    }

    /**
     * Parse decimal number from MIDI data.
     */
    public final int parseDecimal(byte[] src, int pos) {
        int result = 0x00;
        while (src[pos] >= '0' && src[pos] <= '9') {
            result = (result * 0x0A) + (src[pos++] - '0');
        }
        return result;
    }

    /**
     * Scan a track chunk and return its end offset. When instruments is set,
     * a text event supplies the listed values and the minimum spacing.
     */
    public final int scanTrackEvents(int offset, int ticksPerMeasure, int ch, int tempo, boolean instruments) {
        int e = offset + readBigEndian(context.currentData, offset + 0x04, 0x04) + 0x08;
        offset += 0x08;
        int stride;
        int status = 0x00; // running status
        int mpos;
        final int[] tmpBuf = new int[0x01]; // reusable out-param
        while (offset < e) {
            offset += readVarLen(context.currentData, offset, tmpBuf);
            stride = readBigEndian(context.currentData, offset++, 0x01);
            if (stride == 0xFF) {
                int metaType = readBigEndian(context.currentData, offset++, 0x01);
                int textStart = offset + readVarLen(context.currentData, offset, tmpBuf);
                if (metaType == 0x01 && instruments) {
                    // The text holds a count followed by comma-separated values after string 1009,
                    // and a spacing in ms after string 1010.
                    mpos = context.indexOfStringAt(context.currentData, textStart, 1009) + context.getCStringLength(1009);
                    fontWidths[0x00] = parseDecimal(context.currentData, mpos);
                    // fontWidths[0] holds the count and entries 1 onward hold the values; 256
                    // entries leave room for 255 values.
                    for (int k = 0x00; k < fontWidths[0x00]; ++k) {
                        while (context.currentData[mpos] != ',') {
                            ++mpos;
                        }
                        int value = parseDecimal(context.currentData, ++mpos);
                        if (!isListed(value)) {
                            // A value for which isListed is true leaves its entry unchanged.
                            fontWidths[k + 0x01] = value;
                        }
                    }
                    mpos = context.indexOfStringAt(context.currentData, textStart, 1010) + context.getCStringLength(1010);
                    fontHeight = parseDecimal(context.currentData, mpos);
                }
                offset = textStart + tmpBuf[0x00];
            } else if (stride >= 0xF0) {
                offset = offset + readVarLen(context.currentData, offset, tmpBuf) + tmpBuf[0x00];
                status = 0x00;
            } else {
                if (stride >= 0x80) {
                    status = stride;
                    // Skips the first data byte; under running status the stride byte already was
                    // that byte.
                    ++offset;
                }
                // Only messages outside C0 to DF carry a second data byte. Status 0 after a sysex
                // or meta event means there is none.
                if ((status < 0xC0 || status >= 0xE0) && status != 0x00) {
                    tmpBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
                }
            }
        }
        // End of this chunk, which is where the next chunk begins.
        return e;
    }

    /**
     * Build the selected track's segment list from its notes. A note starts a
     * segment when at least fontHeight ms (and over 50 ms) have passed since the
     * last one; notes held 600 ms or longer are split into 200 ms parts. At most
     * 200 segments are stored.
     */
    public final void splitSegments(int offset, int ticksPerMeasure, int tempo) {
        int status = 0x00;
        int accTicks = 0x00;
        int heldNote = -0x01;
        int holdMs = 0x00;
        int lastMs = -10000;
        battle.segmentCount = 0x00;
        battle.segmentBase = 0x00;
        int e = readBigEndian(context.currentData, offset + 0x04, 0x04) + offset + 0x08;
        offset += 0x08;
        final int[] tmpBuf = new int[0x01];
        while (offset < e) {
            offset += readVarLen(context.currentData, offset, tmpBuf);
            int scaled = (accTicks += tmpBuf[0x00]) * 100 / ticksPerMeasure;
            // Converts scaled time (hundredths of a quarter note) to milliseconds using tempo (µs
            // per quarter). It adds whole groups of four quarters, then the remaining quarters,
            // then the fraction, which keeps each product about 100 times below scaled * tempo. At
            // 500000 µs, scaled 150 gives (0 + 500000 + 250000) / 1000 = 750 ms.
            int nowMs = (scaled / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100) / 1000;
            int event = readBigEndian(context.currentData, offset++, 0x01);
            if (event == 0xFF) {
                ++offset;
                offset = offset + readVarLen(context.currentData, offset, tmpBuf) + tmpBuf[0x00];
                continue;
            }
            if (event >= 0xF0) {
                offset = offset + readVarLen(context.currentData, offset, tmpBuf) + tmpBuf[0x00];
                status = 0x00;
                continue;
            }
            int note = event;
            // Under running status the event byte is itself the first data byte.
            if (event >= 0x80) {
                status = event;
                note = readBigEndian(context.currentData, offset++, 0x01);
            }
            // C0 to DF carry a single data byte, already read as note. Status 0 means a sysex or
            // meta event cleared running status.
            if ((status >= 0xC0 && status < 0xE0) || status == 0x00) {
                continue;
            }
            tmpBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
            if ((status & 0xF0) == 0x90 && tmpBuf[0x00] > 0x00 && !isListed(note)) {
                if (heldNote != -0x01) {
                    heldNote = -0x01;
                    int count = battle.segmentCount;
                    // A note-on while a note is held ends that hold first.
                    if (nowMs - holdMs >= 600) {
                        // For a long hold, the last stored segment becomes type 1, the 200 ms
                        // parts after it type 2, and the final part type 3. A hold from 1000 to
                        // 1700 ms gives parts at 1000, 1200 and 1400 of types 1, 2 and 3; 1600 is
                        // not below 1500.
                        battle.segmentTypes[count - 1] = 1;
                        for (holdMs = battle.segmentStarts[count - 1] + 200; holdMs < nowMs - 200 && battle.segmentCount < 200; holdMs += 200) {
                            battle.segmentStarts[count] = holdMs;
                            battle.segmentTypes[count++] = 2;
                            battle.segmentCount++;
                        }
                        battle.segmentTypes[count - 1] = 3;
                        // The next note's spacing is measured from 200 ms before this note.
                        lastMs = nowMs - 200;
                        if (battle.segmentCount >= 200) {
                            return;
                        }
                    }
                }
                int count = battle.segmentCount;
                int next = count;
                // lastMs starts at -10000, so the first note always passes both checks. A note
                // that passes the spacing but not the 50 ms check can still start a hold without
                // adding a segment.
                if (nowMs - lastMs >= fontHeight) {
                    if (nowMs - lastMs > 50) {
                        battle.segmentStarts[next] = nowMs;
                        battle.segmentTypes[next++] = 0;
                        lastMs = nowMs;
                    }
                    if (heldNote == -0x01) {
                        heldNote = note;
                        holdMs = lastMs;
                    }
                }
                if (count != next) {
                    battle.segmentCount++;
                    if (battle.segmentCount >= 200) {
                        return;
                    }
                }
                continue;
            }
            // Only a note-off, or a note-on with velocity 0, for the held note ends the hold.
            if (((status & 0xF0) != 0x90 || tmpBuf[0x00] != 0x00) && (status & 0xF0) != 0x80 || isListed(note) || note != heldNote) {
                continue;
            }
            heldNote = -0x01;
            int count = battle.segmentCount;
            if (nowMs - holdMs < 600) {
                continue;
            }
            battle.segmentTypes[count - 1] = 1;
            for (holdMs = battle.segmentStarts[count - 1] + 200; holdMs < nowMs - 200 && battle.segmentCount < 200; holdMs += 200) {
                battle.segmentStarts[count] = holdMs;
                battle.segmentTypes[count++] = 2;
                battle.segmentCount++;
            }
            battle.segmentTypes[count - 1] = 3;
            // After the loop, holdMs - 200 is the start of the last stored part.
            lastMs = holdMs - 200;
            if (battle.segmentCount >= 200) {
                break;
            }
        }
    }

    /**
     * Copy a track chunk into dst, rescaling delta times to 100 ticks per
     * quarter note, replacing tempo events with the selected tempo and setting
     * note-on velocities.
     */
    public final int writeTrackEvents(int offset, int ticksPerMeasure, byte[] dst, int o, int ch, int tempo, boolean cur) {
        int e = offset + readBigEndian(context.currentData, offset + 0x04, 0x04) + 0x08;
        int outIdx = o;
        int k;
        final int[] varLenBuf = new int[0x01];
        k = 0x00;
        // Copies the eight-byte chunk header; writeTrack patches its length afterwards.
        while (k < 0x08) {
            dst[(outIdx++)] = context.currentData[(offset++)];
            ++k;
        }
        int status = 0x00; // running status
        int accTicks = 0x00;
        int lastScaled = 0x00;
        while (offset < e) {
            offset += readVarLen(context.currentData, offset, varLenBuf);
            accTicks += varLenBuf[0x00];
            int scaled = (accTicks * 0x64) / ticksPerMeasure;
            // Same millisecond conversion as in splitSegments. maxLevel keeps the latest event
            // time over all tracks of one buildOutput.
            int elapsed = (scaled / 400 * 0x04 * tempo + scaled / 100 % 0x04 * tempo + scaled % 100 * tempo / 0x64) / 1000;
            if (elapsed > maxLevel) {
                maxLevel = elapsed;
            }
            // Deltas are differences of rounded absolute times, so truncation never accumulates.
            // With a source division of 480, each 3-tick delta would rescale to 0 on its own, but
            // after 160 of them the absolute time reaches 100.
            outIdx += writeVarLen(dst, outIdx, scaled - lastScaled);
            lastScaled = scaled;
            int stride = readBigEndian(context.currentData, offset, 0x01);
            dst[(outIdx++)] = context.currentData[(offset++)];
            if (stride == 0xFF) {
                int note = readBigEndian(context.currentData, offset, 0x01);
                dst[(outIdx++)] = (context.currentData[(offset++)]);
                // k counts the length bytes plus the data.
                k = readVarLen(context.currentData, offset, varLenBuf) + varLenBuf[0x00];
                // Tempo events are replaced by a three-byte tempo from bases[cursorPos], whatever
                // their original length.
                if (note == 0x51) {
                    while (k-- > 0x00) {
                        ++offset;
                    }
                    int tempoMicros = 60000000 / bases[cursorPos];
                    dst[(outIdx++)] = 0x03;
                    outIdx += writeBigEndian(dst, outIdx, tempoMicros, 0x03);
                } else {
                    while (k-- > 0x00) {
                        dst[(outIdx++)] = (context.currentData[(offset++)]);
                    }
                }
                // Meta and sysex events clear running status, so a following data byte without a
                // status is copied alone.
                status = 0x00;
                continue;
            }
            if (stride >= 0xF0) {
                k = readVarLen(context.currentData, offset, varLenBuf);
                for (k += varLenBuf[0x00]; k-- > 0x00;) {
                    dst[(outIdx++)] = (context.currentData[(offset++)]);
                }
                status = 0x00;
                continue;
            }
            if (stride >= 0x80) {
                status = stride;
                dst[(outIdx++)] = (context.currentData[(offset++)]);
            }
            if ((status < 0xC0 || status >= 0xE0) && status != 0x00) {
                varLenBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
                // Velocity 0 is kept, since it acts as a note-off. Other velocities become 0x7F
                // when cur is set or for the selected channel, and 0x3F otherwise.
                if ((status & 0xF0) == 0x90 && varLenBuf[0x00] > 0x00) {
                    varLenBuf[0x00] = cur || (ch == battle.selectedIndex) ? 0x7F : 0x3F;
                }
                outIdx += writeBigEndian(dst, outIdx, varLenBuf[0x00], 0x01);
            }
        }
        dst[(outIdx++)] = 0x00;
        dst[(outIdx++)] = (byte) 0xFF;
        dst[(outIdx++)] = 0x2F;
        dst[(outIdx++)] = 0x00;
        return outIdx;
    }

    /**
     * Move a value toward its target by the tick difference divided by scale.
     */
    public final int adjustPitch(int beat, int threshold, int scale) {
        // A scale below 1 becomes 1, so neither division is by zero.
        scale = Display.max(scale, 0x01);
        // Each tick count is divided separately: moveTicks 8, idleTicks 5 and scale 4 give 2 - 1 =
        // 1, not 3 / 4 = 0.
        int adjust = moveTicks / scale - idleTicks / scale;
        if (beat < threshold) {
            beat = Display.min(beat + adjust, threshold);
        } else if (beat > threshold) {
            beat = Display.max(beat - adjust, threshold);
        }
        return beat;
    }

    /**
     * Find the first band whose limit lies above the index; 5 if none.
     */
    public final int findBand(int startNote) {
        int band = 0x00;
        while (band < 0x06 && startNote >= bandLimits[band]) {
            ++band;
        }
        // Indices at or past bandLimits[5] also count as band 5.
        return band < 0x06 ? band : 0x05;
    }

    /**
     * Map a key's flag bits to a character: the digit in mode 3, otherwise an
     * entry of the key's group, advancing on repeated presses of the same key.
     */
    public final int selectGlyph(int flags) {
        int ci = 0x00;
        int base = 0;
        int glyph = 0;
        if ((flags & 0x20) == 0x20) {
            return 0x30;
        }
        if ((flags & 0x40) == 0x40) {
            return 0x31;
        }
        // The lowest set bit among 0x80 to 0x4000 wins. These bits map to groups 2 to 9 and
        // characters '2' to '9'.
        if ((flags & 0x80) == 0x80) {
            // lookupBase also selects activeTable for the loaded slot, which nextEntry and
            // lookupOffset then read.
            base = lookupBase(0x02);
            ci = 0x32;
            glyph = 0x02;
        } else if ((flags & 0x100) == 0x100) {
            base = lookupBase(0x03);
            ci = 0x33;
            glyph = 0x03;
        } else if ((flags & 0x200) == 0x200) {
            base = lookupBase(0x04);
            ci = 0x34;
            glyph = 0x04;
        } else if ((flags & 0x400) == 0x400) {
            base = lookupBase(0x05);
            ci = 0x35;
            glyph = 0x05;
        } else if ((flags & 0x800) == 0x800) {
            base = lookupBase(0x06);
            ci = 0x36;
            glyph = 0x06;
        } else if ((flags & 0x1000) == 0x1000) {
            base = lookupBase(0x07);
            ci = 0x37;
            glyph = 0x07;
        } else if ((flags & 0x2000) == 0x2000) {
            base = lookupBase(0x08);
            ci = 0x38;
            glyph = 0x08;
        } else if ((flags & 0x4000) == 0x4000) {
            base = lookupBase(0x09);
            ci = 0x39;
            glyph = 0x09;
        } else {
            if ((flags & 0x10000) == 0x10000) {
                return 0x20;
            }
            base = 0x00;
            glyph = ci;
        }
        if (glyph == 0x00) {
            return glyph;
        }
        if (lastY == 0x03) {
            return ci;
        }
        // Repeating the previous flags cycles through the group; a different key restarts at the
        // group's first entry.
        int isPress = flags == lastChar ? 0x01 : 0x00;
        int result;
        if (isPress == 0x00) {
            clickCount = 0x00;
            result = base;
        } else {
            result = nextEntry(glyph);
        }
        // In mode 2, or in mode 0 at the start of inputBuffer or after a space, the entry comes
        // from row 8 + group at the same position. activeTable therefore needs rows up to 17 that
        // match the group lengths.
        if (result != ci && (lastY == 0x02 || (lastY == 0x00 && (cycle == 0x00 || inputBuffer[(cycle - 0x01)] == 0x20)))) {
            result = lookupOffset(glyph);
        }
        return result;
    }

    /**
     * Select the table for the loaded slot and return the group's first entry.
     */
    public final int lookupBase(int groupIdx) {
        // The table is cached per slot, and groupIndex records which slot it belongs to. Slots
        // other than 0 to 4 keep the table selected before.
        if (activeTable == null || groupIndex != context.loadedSlot) {
            groupIndex = context.loadedSlot;
            switch (context.loadedSlot) {
                case 0:
                    activeTable = tileGroupsA;
                    break;
                case 1:
                    activeTable = tileGroupsB;
                    break;
                case 2:
                    activeTable = tileGroupsC;
                    break;
                case 3:
                    activeTable = tileGroupsD;
                    break;
                case 4:
                    activeTable = tileGroupsE;
                    break;
            }
        }
        return activeTable[groupIdx][0x00];
    }

    public final int nextEntry(int groupIdx) {
        if (lastKey != groupIdx) {
            clickCount = 0x00;
            lastKey = groupIdx;
        }
        // Wraps after the last entry: a group of four yields 1, 2, 3, 0 on successive repeats.
        if (++clickCount > activeTable[groupIdx].length - 0x01) {
            clickCount = 0x00;
        }
        return activeTable[groupIdx][clickCount];
    }

    public final int lookupOffset(int groupIdx) {
        return activeTable[0x08 + groupIdx][clickCount];
    }
}
