package unnamed;

// The battle on screen 14 (filled in by issue 6).
public final class StatsPanel {
    public int stage;
    public int mode;
    public int level;
    public int tick;
    public int duration;
    public int offset;
    public int rating;
    public boolean refreshNeeded;
    public int[] channelSettings = new int[4];
    public int[] widths = new int[4];
    public int lowKey;
    public int highKey;
    public int selectedIndex;
    public int segmentCount;
    public int segmentBase;
    public int[] segmentStarts = new int[200];
    public int[] segmentTypes = new int[200];

    public final void init(ResourceManager res) {
    }

    public final void begin(GameController ctx, ResourceManager res) {
    }

    public final boolean step(GameController ctx, ResourceManager res, int dt) {
        return false;
    }

    public final void tick(GameController ctx, ResourceManager res, int dt) {
    }

    public final void strike(GameController ctx, ResourceManager res, short x, short y) {
    }

    public final void guard(GameController ctx, ResourceManager res, short x, short y) {
    }

    public final void cast(GameController ctx, ResourceManager res, Level level, short x, short y) {
    }

    public final void spend(GameController ctx, int amount) {
    }

    public final void finish(ResourceManager res) {
    }
}
