package unnamed;

// The shop on screen 17 (filled in by issue 6).
public final class ItemMenu {

    public final void open(GameController ctx, ResourceManager res, Level level) {
    }

    public final void close(ResourceManager res) {
    }

    public final boolean canBuy(Level level) {
        return false;
    }

    public final void buy(GameController ctx, Level level) {
    }

    public final void tick(GameController ctx, ResourceManager res, Level level, int dt, int keys) {
    }

    public final void draw(GameController ctx, ResourceManager res, Level level, short x, short y) {
    }
}
