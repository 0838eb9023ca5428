package unnamed;

// Screen 11 (filled in by issue 6).
public final class CombatMenu {
    public int mode;
    public int kind;

    public final void init(ResourceManager res) {
    }

    public final void start(GameController ctx, ResourceManager res) {
    }

    public final void stop(ResourceManager res) {
    }

    public final void tick(GameController ctx, ResourceManager res, Level level, int dt) {
    }

    public final void handleCommand(GameController ctx, ResourceManager res, Level level, int dt) {
    }

    public final void draw(GameController ctx, ResourceManager res, Level level, short x, short y) {
    }
}
