package unnamed;

/**
 * The mixer on screen 11, where the player sets up the track for the battle on screen 14. Rows 0
 * to 3 hold the loop of channels 0 to 3 (GameController.loops, -1 = none yet) and row 4 the tempo
 * (GameController.tempoIndex). UP/DOWN pick a row, LEFT/RIGHT step its value, and every change
 * plays the mix. The screen's OK button shows once all four channels have a loop.
 */
public final class CombatMenu {
    /**
     * Four channel rows and the tempo row.
     */
    public static final int ROWS = 5;

    /**
     * 0 while the mixer is in use; 7 after the back button, while the screen closes.
     */
    public int mode;

    /**
     * Bit n is set while channel n has a loop, so 15 means the track is ready.
     */
    public int loopBits;

    public int row;

    /**
     * ms spent closing.
     */
    public int timer;

    public final void init(ResourceManager res) {
        this.mode = 0;
        this.loopBits = 0;
        this.row = 0;
        this.timer = 0;
    }

    /**
     * The loops start as the track being edited has them (GameController.trackLoops, all -1 for a
     * new track), and that mix plays at once.
     */
    public final void start(GameController ctx, ResourceManager res) {
        init(res);
        res.loadFrames(97);
        for (int i = 0; i < 4; i++) {
            ctx.loops[i] = ctx.trackLoops[i];
            if (ctx.loops[i] != -1) {
                this.loopBits |= 1 << i;
            }
        }
        // With no loop picked there is nothing to play.
        if (this.loopBits != 0) {
            ctx.buildOutput(true);
        }
    }

    public final void stop(ResourceManager res) {
        res.releaseFrames(97);
    }

    /**
     * In mode 7 the screen goes back to where it was opened from after 500 ms, the time the
     * closing animation of the kind 3 entity takes.
     */
    public final void tick(GameController ctx, ResourceManager res, Level level, int dt) {
        if (this.mode == 7) {
            this.timer += dt;
            if (this.timer >= 500) {
                // returnScreens[11] is the screen the mixer was opened from.
                ctx.state.setScreen(ctx.state.returnScreens[11]);
            }
            return;
        }
        // Each mask pairs a direction with a digit: 129 is UP or '2', 8194 DOWN or '8', 2052 RIGHT
        // or '6', 520 LEFT or '4'.
        if (res.isPressed(129)) {
            // Adding ROWS - 1 instead of subtracting 1 keeps the remainder non-negative, so UP on
            // row 0 moves to row 4.
            this.row = (this.row + ROWS - 1) % ROWS;
        } else if (res.isPressed(8194)) {
            this.row = (this.row + 1) % ROWS;
        } else if (res.isPressed(2052)) {
            handleCommand(ctx, res, level, dt);
        } else if (res.isPressed(520)) {
            step(ctx, level, -1);
        }
    }

    /**
     * The RIGHT command: steps the value of the cursor row forward. The tutorial also runs it once
     * to show the player a first loop.
     */
    public final void handleCommand(GameController ctx, ResourceManager res, Level level, int dt) {
        step(ctx, level, 1);
    }

    /**
     * A loop row moves to the next owned loop of its channel in direction dir, wrapping over the
     * 40 columns; from -1 it starts at column 0 (or 39 going back). The tempo row wraps over the
     * four tempos.
     */
    public final void step(GameController ctx, Level level, int dir) {
        if (this.row == 4) {
            // The + 4 keeps the result non-negative: tempo 0 stepped back becomes 3.
            ctx.tempoIndex = (ctx.tempoIndex + 4 + dir) % 4;
        } else {
            int col = ctx.loops[this.row];
            // Starting at 40 makes the first backward step land on 39. Forward from -1 the first
            // step gives (−1 + 40 + 1) % 40 = 0.
            if (col == -1 && dir < 0) {
                col = 40;
            }
            // After at most 40 steps every column has been tried, the current one last. When no
            // column is owned, the loop and loopBits stay as they were.
            for (int n = 0; n < 40; n++) {
                col = (col + 40 + dir) % 40;
                if (isOwned(ctx, level, this.row, col)) {
                    ctx.loops[this.row] = col;
                    this.loopBits |= 1 << this.row;
                    break;
                }
            }
        }
        if (this.loopBits != 0) {
            ctx.buildOutput(true);
        }
    }

    /**
     * Loop col of channel ch can be picked once the player owns it (Level.marks).
     */
    public final boolean isOwned(GameController ctx, Level level, int ch, int col) {
        // marks holds 40 entries per channel: channel 2, column 5 is index 85.
        return level.marks[ch * 40 + col] != 0;
    }

    /**
     * Draws the five rows inside the panel whose top left is x, y: a loop row shows the loop's
     * name and band as the results list does (strings 748 + col * 4 + ch, 908, 357 and 351 + band),
     * or nothing while it has no loop; the tempo row shows the beats per minute. The cursor row has
     * arrows at both sides.
     */
    public final void draw(GameController ctx, ResourceManager res, Level level, short x, short y) {
        int w = res.getFrameWidth(42);
        res.setFont(138);
        // Each row is one line plus 2 px.
        int h = res.getLineHeight(138) + 2;
        int top = y + 4;
        for (int i = 0; i < ROWS; i++) {
            int color = i == this.row ? 0xffff00 : 0xffffff;
            int ty = top + i * h;
            if (i == 4) {
                res.joinNumber(1012, 372, ctx.tempos[ctx.tempoIndex]);
                res.drawString(1012, x + w / 2, ty, color, 16);
            } else if (ctx.loops[i] != -1) {
                // Loop 3 of channel 1 names string 748 + 12 + 1 = 761.
                res.joinStrings(1011, 908, 748 + ctx.loops[i] * 4 + i);
                res.joinTwoStrings(1012, 357, 1011, 351 + ctx.findBand(ctx.loops[i]));
                res.drawString(1012, x + w / 2, ty, color, 16);
            }
            if (i == this.row) {
                res.drawSprite(97, 4, 6, x + 4, ty + h / 2, 10);
                res.drawSprite(97, 5, 6, x + w - 4, ty + h / 2, 0x22);
            }
        }
    }
}
