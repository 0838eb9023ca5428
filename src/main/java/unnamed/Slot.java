package unnamed;

// A dancer on the floor (filled in by issue 6).
public final class Slot {
    public int x;
    public int frame;

    public final void load(ResourceManager res, int animId, int tableId) {
    }

    public final void setFrame(int column) {
    }

    public final int frameIndex(int base) {
        return frame - base;
    }

    public final void tick(int dt) {
    }

    public final void draw(ResourceManager res, int x, int y) {
    }

    public final void reset() {
    }
}
