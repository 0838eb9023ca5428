package unnamed;

/**
 * A dancer on the floor (screens 5 and 10). Frame animId (142..147, one per dancer type) is a
 * strip of STEPS equal cells, the poses of the dance. The dancer shows one cell and moves on to
 * the next every period ms.
 */
public final class Slot {
    /**
     * Each cell is one pose, so tick wraps step back to 0 after cell 3.
     */
    public static final int STEPS = 4;

    /**
     * Step period in ms.
     */
    public int period;

    /**
     * The animId last loaded; reset keeps it so that a level can rebuild its dancers from it.
     */
    public int frame;

    /**
     * The cell shown.
     */
    public int step;

    public int elapsed;

    public ResourceManager res;

    /**
     * Loading an animId that is already loaded costs nothing, so a slot can be loaded again at
     * any time. The table id is passed by every caller as 1212; the strip needs no table.
     */
    public final void load(ResourceManager res, int animId, int tableId) {
        this.res = res;
        this.frame = animId;
        res.loadFrames(animId);
    }

    /**
     * Column n starts the dance on cell n, so dancers of different types do not move in step.
     */
    public final void setStep(int column) {
        // The step stays in 0..3 for a column of 0 or more: column 5 starts on cell 1.
        this.step = column % STEPS;
        this.elapsed = 0;
    }

    /**
     * With base 142 the animIds 142..147 give 0..5, one per dancer type.
     */
    public final int frameIndex(int base) {
        return this.frame - base;
    }

    /**
     * Whole periods in elapsed advance the step and the remainder carries over, so period must be
     * above 0. With period 200, step 3, elapsed 150 and dt 300, the step goes to (3 + 2) % 4 = 1
     * and elapsed to 50.
     */
    public final void tick(int dt) {
        this.elapsed += dt;
        this.step = (this.step + this.elapsed / this.period) % STEPS;
        this.elapsed %= this.period;
    }

    /**
     * x is the centre of the dancer and y its foot line.
     */
    public final void draw(ResourceManager res, int x, int y) {
        res.drawSprite(this.frame, this.step, STEPS, x, y, 20);
    }

    /**
     * Stops the dance and frees the strip through the manager kept from load. Both callers reset
     * all six slots together, so no slot is left showing a freed strip.
     */
    public final void reset() {
        this.step = 0;
        this.elapsed = 0;
        this.res.releaseFrames(this.frame);
    }
}
