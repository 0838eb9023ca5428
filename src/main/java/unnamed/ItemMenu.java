package unnamed;

/**
 * The shop on screen 17. It sells the three items a round can use (Level.itemCounts 4 to 6:
 * shuffle, all same, any piece; names 278..280, the ones the round's menu shows). UP/DOWN pick an
 * item; the screen's Buy button buys it while canBuy holds.
 */
public final class ItemMenu {
    public static final int[] PRICES = {100, 150, 200};

    /**
     * The most of one item the player can hold.
     */
    public static final int MAX_COUNT = 9;

    public int cursor;

    public final void open(GameController ctx, ResourceManager res, Level level) {
        this.cursor = 0;
    }

    /**
     * The shop loads nothing, so there is nothing to free.
     */
    public final void close(ResourceManager res) {
    }

    public final boolean canBuy(Level level) {
        // Cursor 0..2 maps to itemCounts 4..6. Buying needs the whole price in bank and fewer than
        // MAX_COUNT of that item held.
        return level.bank >= PRICES[this.cursor] && level.itemCounts[4 + this.cursor] < MAX_COUNT;
    }

    /**
     * The price leaves both bank and reserve, which every other change of money moves together.
     */
    public final void buy(GameController ctx, Level level) {
        // Nothing here checks the price or MAX_COUNT, so call it only while canBuy holds.
        level.bank -= PRICES[this.cursor];
        level.reserve -= PRICES[this.cursor];
        level.itemCounts[4 + this.cursor]++;
    }

    /**
     * keys holds this update's presses and repeats of the direction keys.
     */
    public final void tick(GameController ctx, ResourceManager res, Level level, int dt, int keys) {
        // Either bit of a mask moves the cursor; when both masks match, the upward move wins.
        if ((keys & 129) != 0) {
            // Adding length - 1 before the modulo keeps the result from going negative, so 0 wraps
            // to 2.
            this.cursor = (this.cursor + PRICES.length - 1) % PRICES.length;
        } else if ((keys & 8194) != 0) {
            // From 2 this wraps to 0.
            this.cursor = (this.cursor + 1) % PRICES.length;
        }
    }

    /**
     * One row per item inside the list panel whose top left is x, y: the name on the left, the
     * number held after it and the price (format 372) on the right. The picked item stands on the
     * focus bar.
     */
    public final void draw(GameController ctx, ResourceManager res, Level level, short x, short y) {
        int w = res.getFrameWidth(54);
        res.setFont(138);
        // The 2 extra pixels space the rows apart, and the focus bar uses the same height.
        int h = res.getLineHeight(138) + 2;
        for (int i = 0; i < PRICES.length; i++) {
            int color = i == this.cursor ? 0xffff00 : 0xffffff;
            int ty = y + 4 + i * h;
            if (i == this.cursor) ctx.state.drawBar(x + 2, ty - 1, w - 4, h);
            res.drawString(278 + i, x + 4, ty, color, 0);
            // Slot 1012 holds both numbers, so each joinNumber must come right before the
            // drawString that shows it.
            res.joinNumber(1012, 372, level.itemCounts[4 + i]);
            res.drawString(1012, x + w / 2, ty, color, 0);
            res.joinNumber(1012, 372, PRICES[i]);
            res.drawString(1012, x + w - 4, ty, color, 32);
        }
    }
}
