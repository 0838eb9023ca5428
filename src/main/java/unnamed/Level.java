package unnamed;

// The player's career and tracks (filled in by issue 6).
public final class Level {
    public Track[] stages = new Track[40];
    public byte[] order = new byte[12];
    public int targetCount;
    public int trackCount;
    public int capacity;
    public byte startFlags;
    public byte[] itemCounts = new byte[7];
    public int flags;
    public int points;
    public int bank;
    public int reserve;
    public int selected;
    public int lastRoll;
    public int level;

    public final void init(ResourceManager res) {
    }

    public final void markSlot(GameController ctx, int row, int col) {
    }

    public final void removeSlot(int index) {
    }

    public final void clearSlot(int index) {
    }

    public final void attach(ResourceManager res) {
    }

    public final void store(ResourceManager res) {
    }

    public final void commit() {
    }

    public final void clear() {
    }

    public final void reset() {
    }

    public final void apply(ResourceManager res, SlotInfo[] states) {
    }

    public final void saveRecord(ResourceManager res) {
    }

    public final int loadRecord(ResourceManager res, int id) {
        return -1;
    }

    public final boolean loadStates(ResourceManager res, SlotInfo[] states) {
        return false;
    }

    public final void load(ResourceManager res, int track, byte[] name) {
    }

    public final void markPlayed(int track, int[] hist) {
    }

    public final int labelFor(int track) {
        return 0;
    }

    public final byte[] slotOf(int track) {
        return null;
    }

    public final int valueAt(int track, int channel) {
        return 0;
    }

    public final boolean hasPending() {
        return (itemCounts[4] | itemCounts[5] | itemCounts[6]) != 0;
    }

    public final boolean roll(GameController ctx, int chance) {
        return false;
    }

    public final int getSelection() {
        return 0;
    }

    public final int fillList(int[] list) {
        return 0;
    }
}
