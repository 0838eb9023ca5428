package unnamed;

/**
 * The player's career and tracks. The tracks, their count and the play queue (order, orderCount,
 * capacity) are saved as record 1005, whose default is the shipped record 1006. The career (points,
 * cash, unlock masks, items, owned loops, player name and the 11 venue states) is saved as record
 * 1004. A loop is packed as row * 40 + column, row 0..3 being the channel and column 0..39 the
 * variant, the same packing lastRoll and fillList use.
 */
public final class Level {
    /**
     * init fills all 40 slots. loadRecord reuses the first trackCount of them.
     */
    public Track[] tracks = new Track[40];
    /**
     * The queue: positions 0..orderCount-1 hold track indices, at most capacity of them.
     */
    public byte[] order = new byte[12];
    public int orderCount;
    public int trackCount;
    public int capacity;
    /**
     * The six band powers of the round menu (bits 0..5).
     */
    public byte startFlags;
    /**
     * [1] random bonus points, [2] bonus per multi-match, [4..6] items used in rounds.
     */
    public byte[] itemCounts = new byte[7];
    /**
     * The unlocked bands (bits 0..5).
     */
    public int flags;
    public int points;
    public int bank;
    public int reserve;
    /**
     * String id of the player name.
     */
    public int nameId;
    public int lastRoll;
    /**
     * The ending shows it: the cash earned over the career, copied from reserve on save and on
     * load.
     */
    public int savedReserve;
    /**
     * 1 for each owned loop, indexed row * 40 + column.
     */
    public byte[] marks = new byte[160];
    /**
     * itemCounts as last saved or committed; reset returns to them.
     */
    public byte[] savedCounts = new byte[7];
    /**
     * The venue states saved with the career (GameController.activeStates).
     */
    public SlotInfo[] states;
    public ResourceManager context;

    /**
     * Keeps res for labelFor and the player name, which live in string slots 1014 and 1013.
     */
    public final void init(ResourceManager res) {
        this.context = res;
        this.nameId = 1013;
        for (int i = 0; i < 40; i++) {
            this.tracks[i] = new Track();
        }
    }

    public final void markOwned(GameController ctx, int row, int col) {
        // For example, row 2, column 5 is marks[85].
        this.marks[row * 40 + col] = 1;
    }

    /**
     * Drops queue position index; later positions move down one.
     */
    public final void removeSlot(int index) {
        // With order {3, 7, 9} and index 0 this gives {7, 9, 9} and orderCount 2. The stale last
        // byte lies past orderCount.
        for (int i = index + 1; i < this.orderCount; i++) {
            this.order[i - 1] = this.order[i];
        }
        this.orderCount--;
    }

    public final void clearItem(int index) {
        this.itemCounts[index] = 0;
    }

    public final void saveTracks(ResourceManager res) {
        saveRecord(res);
    }

    /**
     * Writes record 1004 with the venue states last passed to save or loadStates.
     */
    public final void store(ResourceManager res) {
        int pos = 0;
        // The size is 343 = five ints (20) + 7 items + 160 marks + 13 name bytes + 11 states of 13
        // bytes (143). loadStates reads the same layout.
        byte[] buf = new byte[343];
        pos += res.writer.putInt(buf, pos, this.points);
        pos += res.writer.putInt(buf, pos, this.bank);
        pos += res.writer.putInt(buf, pos, this.reserve);
        pos += res.writer.putInt(buf, pos, this.flags);
        // Written as an int and cut back to a byte by loadStates.
        pos += res.writer.putInt(buf, pos, this.startFlags);
        for (int i = 0; i < 7; i++) {
            buf[pos++] = this.itemCounts[i];
        }
        for (int i = 0; i < 160; i++) {
            buf[pos++] = this.marks[i];
        }
        // The name is cut to 12 bytes so that byte 13 always ends it.
        int name = res.stringOffsets[this.nameId];
        for (int i = 0; i < 12 && res.stringData[name + i] != 0; i++) {
            buf[pos + i] = res.stringData[name + i];
        }
        pos += 13;
        for (int i = 0; i < 11; i++) {
            // states must already hold 11 entries from save or loadStates, or this throws.
            buf[pos++] = this.states[i].flags;
            buf[pos++] = this.states[i].threshold;
            buf[pos++] = this.states[i].minPoints;
            buf[pos++] = this.states[i].reward;
            for (int k = 0; k < 6; k++) {
                buf[pos++] = this.states[i].pieceCounts[k];
            }
            buf[pos++] = this.states[i].badgeCounts[0];
            buf[pos++] = this.states[i].badgeCounts[1];
            buf[pos++] = this.states[i].hitMask;
        }
        if (res.writer.openFile(1004)) {
            res.writer.writeBytes(buf, pos);
            res.writer.close();
        }
        // Runs even when the file could not be opened.
        commit();
    }

    /**
     * Takes the current item counts as the ones reset returns to.
     */
    public final void commit() {
        for (int i = 0; i < 7; i++) {
            this.savedCounts[i] = this.itemCounts[i];
        }
    }

    /**
     * Empties the career and the track list for a new game. capacity comes with record 1006.
     */
    public final void clear() {
        this.points = 0;
        this.bank = 0;
        this.reserve = 0;
        this.savedReserve = 0;
        this.flags = 0;
        this.startFlags = 0;
        for (int i = 0; i < 7; i++) {
            this.itemCounts[i] = 0;
        }
        for (int i = 0; i < 160; i++) {
            this.marks[i] = 0;
        }
        // Writing a 0 at the first byte makes the name empty.
        this.context.stringData[this.context.stringOffsets[this.nameId]] = 0;
        this.trackCount = 0;
        this.orderCount = 0;
    }

    /**
     * Gives back the items used since the last save, as when a venue is left from the pause menu.
     */
    public final void reset() {
        for (int i = 0; i < 7; i++) {
            this.itemCounts[i] = this.savedCounts[i];
        }
    }

    /**
     * Saves the career with these venue states, then the tracks.
     */
    public final void save(ResourceManager res, SlotInfo[] states) {
        this.states = states;
        // savedReserve takes reserve before store writes the record.
        this.savedReserve = this.reserve;
        store(res);
        saveRecord(res);
    }

    /**
     * Writes record 1005: trackCount, capacity, orderCount, order[12], then per track tempo,
     * loops[4], values[4], score, rating, kind and flag as int32 and the name in 16 bytes.
     */
    public final void saveRecord(ResourceManager res) {
        int pos = 0;
        // The header is 60 bytes: three ints plus 12 order ints. Each track takes 68: 13 ints plus
        // a 16-byte name. For 3 tracks, 60 + 204 = 264.
        byte[] buf = new byte[60 + this.trackCount * 68];
        pos += res.writer.putInt(buf, pos, this.trackCount);
        pos += res.writer.putInt(buf, pos, this.capacity);
        pos += res.writer.putInt(buf, pos, this.orderCount);
        for (int i = 0; i < 12; i++) {
            pos += res.writer.putInt(buf, pos, this.order[i]);
        }
        for (int i = 0; i < this.trackCount; i++) {
            Track t = this.tracks[i];
            pos += res.writer.putInt(buf, pos, t.tempo);
            for (int k = 0; k < 4; k++) {
                pos += res.writer.putInt(buf, pos, t.loops[k]);
            }
            for (int k = 0; k < 4; k++) {
                pos += res.writer.putInt(buf, pos, t.values[k]);
            }
            pos += res.writer.putInt(buf, pos, t.score);
            pos += res.writer.putInt(buf, pos, t.rating);
            pos += res.writer.putInt(buf, pos, t.kind);
            pos += res.writer.putInt(buf, pos, t.flag);
            for (int k = 0; k < 13; k++) {
                // Only 13 name bytes are written; the last 3 of the 16-byte field stay zero.
                buf[pos + k] = t.name[k];
            }
            pos += 16;
        }
        if (res.writer.openFile(1005)) {
            res.writer.writeBytes(buf, pos);
            res.writer.close();
        }
    }

    /**
     * Reads the tracks and the queue from record id (1005 saved, 1006 default). Returns the track
     * count, or -1 when the record is missing.
     */
    public final int loadRecord(ResourceManager res, int id) {
        // Sized for the 40-track maximum whatever trackCount the record holds.
        byte[] buf = new byte[60 + 40 * 68];
        if (!res.reader.openFile(id)) {
            return -1;
        }
        res.reader.readAll(buf, buf.length);
        res.reader.close();
        int pos = 0;
        this.trackCount = res.readInt(buf, pos);
        this.capacity = res.readInt(buf, pos + 4);
        this.orderCount = res.readInt(buf, pos + 8);
        pos += 12;
        for (int i = 0; i < 12; i++) {
            // The fields are bytes, so a stored int outside -128..127 wraps.
            this.order[i] = (byte) res.readInt(buf, pos);
            pos += 4;
        }
        for (int i = 0; i < this.trackCount; i++) {
            Track t = this.tracks[i];
            t.tempo = (byte) res.readInt(buf, pos);
            pos += 4;
            for (int k = 0; k < 4; k++) {
                t.loops[k] = (byte) res.readInt(buf, pos);
                pos += 4;
            }
            for (int k = 0; k < 4; k++) {
                t.values[k] = (byte) res.readInt(buf, pos);
                pos += 4;
            }
            t.score = res.readInt(buf, pos);
            t.rating = res.readInt(buf, pos + 4);
            t.kind = (byte) res.readInt(buf, pos + 8);
            t.flag = (byte) res.readInt(buf, pos + 12);
            pos += 16;
            for (int k = 0; k < 13; k++) {
                t.name[k] = buf[pos + k];
            }
            // Forced to 0 so the name ends even when the record's 13th byte is not zero.
            t.name[12] = 0;
            pos += 16;
        }
        return this.trackCount;
    }

    /**
     * Reads record 1004 into the career and the venue states; false when it was never saved.
     */
    public final boolean loadStates(ResourceManager res, SlotInfo[] states) {
        byte[] buf = new byte[343];
        this.states = states;
        if (!res.reader.openFile(1004)) {
            return false;
        }
        res.reader.readAll(buf, 343);
        res.reader.close();
        int pos = 0;
        this.points = res.readInt(buf, 0);
        this.bank = res.readInt(buf, 4);
        this.reserve = res.readInt(buf, 8);
        this.flags = res.readInt(buf, 12);
        this.startFlags = (byte) res.readInt(buf, 16);
        // Keeps savedReserve equal to reserve, as save does.
        this.savedReserve = this.reserve;
        pos += 20;
        for (int i = 0; i < 7; i++) {
            this.itemCounts[i] = buf[pos++];
        }
        for (int i = 0; i < 160; i++) {
            this.marks[i] = buf[pos++];
        }
        // The name starts right after the marks, in the 13-byte field store wrote.
        res.copyCStringTo(res.stringData, res.stringOffsets[this.nameId], buf, pos);
        pos += 13;
        for (int i = 0; i < 11; i++) {
            states[i].flags = buf[pos++];
            states[i].threshold = buf[pos++];
            states[i].minPoints = buf[pos++];
            states[i].reward = buf[pos++];
            for (int k = 0; k < 6; k++) {
                states[i].pieceCounts[k] = buf[pos++];
            }
            states[i].badgeCounts[0] = buf[pos++];
            states[i].badgeCounts[1] = buf[pos++];
            states[i].hitMask = buf[pos++];
        }
        // After a load, reset returns to these counts.
        commit();
        return true;
    }

    /**
     * Names track t after name, cut to 12 bytes. Saving is left to the caller.
     */
    public final void setName(ResourceManager res, int track, byte[] name) {
        byte[] data = this.tracks[track].name;
        int i = 0;
        // Reads at most 12 bytes. name must contain a 0 byte or be at least 12 long.
        for (; i < 12 && name[i] != 0; i++) {
            data[i] = name[i];
        }
        // Zeroes through index 12, so no bytes of a longer earlier name remain.
        for (; i < 13; i++) {
            data[i] = 0;
        }
    }

    /**
     * Puts the track's four loop columns into hist.
     */
    public final void loadLoops(int track, int[] hist) {
        Track t = this.tracks[track];
        for (int i = 0; i < 4; i++) {
            hist[i] = t.loops[i];
        }
    }

    /**
     * Copies the name of track into string 1014 and returns that id.
     */
    public final int labelFor(int track) {
        // Slot 1014 is shared, so each call overwrites the previous label.
        this.context.copyStringInto(1014, this.tracks[track].name);
        return 1014;
    }

    public final byte[] nameOf(int track) {
        return this.tracks[track].name;
    }

    public final int loopAt(int track, int channel) {
        return this.tracks[track].loops[channel];
    }

    public final boolean hasItems() {
        return (itemCounts[4] | itemCounts[5] | itemCounts[6]) != 0;
    }

    /**
     * Hits one time in chance (always when chance is -1). A hit gives a random loop not yet owned
     * from an unlocked band and puts it in lastRoll. Returns false on a miss or when no such loop
     * is left.
     */
    public final boolean roll(GameController ctx, int chance) {
        if (chance > 0 && ctx.context.randomInt(chance) != 0) {
            return false;
        }
        int count = 0;
        for (int i = 0; i < 160; i++) {
            // Column i % 40 gives the band. A loop counts only while unowned and with its band's
            // bit set in flags.
            if (this.marks[i] == 0 && (this.flags & (1 << ctx.findBand(i % 40))) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        // The second pass must use exactly the first pass's test, or pick can run past every match
        // and nothing is marked.
        int pick = ctx.context.randomInt(count);
        for (int i = 0; i < 160; i++) {
            if (this.marks[i] == 0 && (this.flags & (1 << ctx.findBand(i % 40))) != 0) {
                // Post-decrement: pick 0 takes the first match and pick 2 the third.
                if (pick-- == 0) {
                    this.marks[i] = 1;
                    this.lastRoll = i;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Returns the track with the best battle rating, the first one on a tie. Gives 0 when there are no tracks.
     */
    public final int bestTrack() {
        // Strict > keeps the earlier track on a tie. With trackCount 0 the loop is skipped and 0
        // returns.
        int best = 0;
        for (int i = 0; i < this.trackCount; i++) {
            if (this.tracks[i].rating > this.tracks[best].rating) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Lists the loops of the best track, skipping channels set to -1; returns how many.
     */
    public final int fillList(int[] list) {
        int count = 0;
        Track t = this.tracks[bestTrack()];
        for (int row = 0; row < 4; row++) {
            // For example, row 2 with loop 7 lists 87.
            if (t.loops[row] >= 0) {
                list[count++] = row * 40 + t.loops[row];
            }
        }
        return count;
    }
}
