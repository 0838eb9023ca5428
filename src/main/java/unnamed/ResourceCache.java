package unnamed;

/**
 * A pool of 32 screen effects drawn with lines and boxes. An effect lasts life periods of 500 ms,
 * or until cleared when life is -1; speed scales its motion. Type 3 is a burst of eight rays,
 * types 4 and 5 a falling spark, types 6 and 7 a square that grows, or shrinks when placed with
 * dir -1.
 */
public final class ResourceCache {
    /**
     * Indexed by type & 7, so any type picks one of these eight.
     */
    public static final int[] COLORS = {16777215, 16777215, 16777215, 16776960, 16777215, 16777088, 8454143, 16744703};
    /**
     * Paired with RAY_Y: eight unit steps 45 degrees apart, starting along +x.
     */
    public static final int[] RAY_X = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final int[] RAY_Y = {0, 1, 1, 1, 0, -1, -1, -1};
    public boolean[] used = new boolean[32];
    public int[] posX = new int[32];
    public int[] posY = new int[32];
    public int[] types = new int[32];
    public int[] speeds = new int[32];
    public int[] lives = new int[32];
    public int[] ages = new int[32];
    public int[] dirs = new int[32];
    public int count;

    public final void init(ResourceManager rm) {
        clearAll();
    }

    public final void purge(ResourceManager rm) {
        clearAll();
    }

    public final void clearAll() {
        for (int i = 0; i < 32; i++) {
            this.used[i] = false;
        }
        this.count = 0;
    }

    public final int activeCount() {
        return this.count;
    }

    /**
     * Returns the effect's id, or -1 when the pool is full.
     */
    public final int emit(int x, int y, int type, int speed, int life) {
        // Takes the lowest free slot; count tracks how many slots are in use.
        for (int i = 0; i < 32; i++) {
            if (!this.used[i]) {
                this.used[i] = true;
                this.posX[i] = x;
                this.posY[i] = y;
                this.types[i] = type;
                this.speeds[i] = speed;
                this.lives[i] = life;
                this.ages[i] = 0;
                // Direction 1 makes type 6 and 7 squares grow; place can set -1.
                this.dirs[i] = 1;
                this.count++;
                return i;
            }
        }
        return -1;
    }

    /**
     * slot is not used. An id of -1 from a full pool is ignored, so emit's result can be passed
     * straight in.
     */
    public final void place(int id, int dir, int slot) {
        if (id >= 0) {
            this.dirs[id] = dir;
        }
    }

    public final void advance(int dt) {
        for (int i = 0; i < 32; i++) {
            if (this.used[i]) {
                this.ages[i] += dt;
                // Only life above 0 expires; life 3 ends at 1500 ms. Others stay until clearAll.
                if (this.lives[i] > 0 && this.ages[i] >= this.lives[i] * 500) {
                    this.used[i] = false;
                    this.count--;
                }
            }
        }
    }

    public final void drawAll(ResourceManager rm) {
        for (int i = 0; i < 32; i++) {
            if (!this.used[i]) {
                continue;
            }
            int x = this.posX[i];
            int y = this.posY[i];
            int color = COLORS[this.types[i] & 7];
            // r grows from 0 to speed / 4 in each period
            int r = (this.ages[i] % 500) * this.speeds[i] / 2000;
            if (this.types[i] < 4) {
                for (int k = 0; k < 8; k++) {
                    // Each ray is 3 pixels long and starts r out from the centre.
                    rm.drawLine(x + RAY_X[k] * r, y + RAY_Y[k] * r, x + RAY_X[k] * (r + 3), y + RAY_Y[k] * (r + 3), color);
                }
            } else if (this.types[i] < 6) {
                // Uses the whole age, not the period, so it keeps falling: age 1000 at speed 40 is
                // 10 pixels down.
                int fy = y + this.ages[i] * this.speeds[i] / 4000;
                rm.drawBox(x - 1, fy - 1, 3, 3, color, color);
            } else {
                // With speed 64, r runs 0..16 and a growing half-side runs 2..6. Shrinking runs
                // 6..2.
                int s = 2 + r / 4;
                if (this.dirs[i] < 0) {
                    s = 2 + this.speeds[i] / 16 - r / 4;
                }
                rm.drawLine(x - s, y - s, x + s, y - s, color);
                rm.drawLine(x + s, y - s, x + s, y + s, color);
                rm.drawLine(x + s, y + s, x - s, y + s, color);
                rm.drawLine(x - s, y + s, x - s, y - s, color);
            }
        }
    }
}
