package unnamed;

/**
 * The battle on screen 14: the track is played once per channel, in channel order, skipping
 * channels with loops -1. In each part channel is the channel played loud, and its notes
 * (filled by GameController.splitSegments) fall down a lane toward a hit line; FIRE or '5' hits
 * them. stage 0 is set up, 1 waits before a part, 2 plays a part, 3 shows the final word before
 * screen 15.
 */
public final class StatsPanel {
    // FIRE or '5'
    public static final int KEYS = 1040;
    // judgment k (0 miss, 1 ok, 2 good, 3 great, 4 perfect) is string 318 + k, shown by widget 312
    public static final int WORDS = 318;
    // crowd meter change per judgment
    public static final int[] CROWD = {-30, 0, 5, 10, 15};
    // hit windows in ms for perfect, great, good and ok
    public static final int[] WINDOWS = {50, 100, 150, 200};

    /**
     * 0 set up, 1 waiting, 2 playing, 3 final word.
     */
    public int stage;
    // 1 once the song of the current part has been built
    public int mode;
    // the crowd meter, 0..300
    public int crowd;
    // stage 1: 0..15, 15 once the part may be started
    public int tick;
    // ms a note takes to fall down the lane
    public int duration;
    // stage 1: widget 312 shows string 330 + offset, the name of the part
    public int offset;
    // overall result 0..100
    public int rating;
    public boolean refreshNeeded;
    public int[] channelRatings = new int[4];
    // result 0..100 of each part
    public int[] results = new int[4];
    // points of the whole battle
    public int score;
    // the rating again
    public int trackRating;
    public int channel;
    public int segmentCount;
    // the first segment not judged yet
    public int segmentBase;
    public int[] segmentStarts = new int[200];
    public int[] segmentTypes = new int[200];
    // ms spent in stage 1 or 3
    public int timer;
    // judgment sum and judged notes of the current part
    public int hits;
    public int notes;

    /**
     * Nothing to load: the screen loads frames 115, 122 and 124 with its widgets.
     */
    public final void init(ResourceManager res) {
    }

    /**
     * After the pause screen (refreshNeeded) the part that was stopped starts again, keeping the
     * parts already played; otherwise the battle starts over.
     */
    public final void begin(GameController ctx, ResourceManager res) {
        if (this.refreshNeeded) {
            this.refreshNeeded = false;
            if (this.stage == 1 || this.stage == 2) {
                // The points of the stopped part are taken back, since it is played again.
                this.score -= this.hits * 25;
                startPart(ctx, this.channel);
            } else if (this.stage == 3) {
                // The final word is shown again for the full 3 s.
                this.timer = 0;
            }
            return;
        }
        this.stage = 0;
        this.mode = 0;
        this.tick = 0;
        this.timer = 0;
        this.offset = 0;
        // The meter starts halfway up its 0..300 range.
        this.crowd = 150;
        this.rating = 0;
        this.score = 0;
        this.trackRating = 0;
        // A note stays in the lane for 1.5 s.
        this.duration = 1500;
        this.segmentCount = 0;
        this.segmentBase = 0;
        for (int i = 0; i < 4; i++) {
            this.results[i] = 0;
            this.channelRatings[i] = 0;
        }
    }

    /**
     * Returns false once the final word has been shown for 3 s.
     */
    public final boolean step(GameController ctx, ResourceManager res, int dt) {
        switch (this.stage) {
            case 0:
                startPart(ctx, 0);
                break;
            case 1:
                // The tutorial starts the part itself: it sets mode and builds the song.
                if (this.mode == 0) {
                    this.timer += dt;
                    // tick counts 100 ms steps, so the key is taken only after 1.5 s.
                    this.tick = ResourceManager.min(15, this.timer / 100);
                    if (this.tick == 15 && res.isPressed(KEYS | GameSession.LEFT_SOFT)) {
                        this.mode = 1;
                        ctx.buildOutput(false);
                    }
                }
                if (this.mode == 1) {
                    this.stage = 2;
                }
                break;
            case 2:
                // The song is over when neither the player nor the timing runs any more. Notes not
                // judged by then count as misses.
                if (!ctx.playing && res.decoder.songState != 2) {
                    // Unjudged notes add to notes but not to hits, which lowers the part's result.
                    this.notes += this.segmentCount - this.segmentBase;
                    this.segmentBase = this.segmentCount;
                    int ch = this.channel;
                    // All perfect gives 4 * notes * 25 / notes = 100. With 10 notes and 30 hits
                    // the result is 75.
                    this.results[ch] = this.notes > 0 ? this.hits * 25 / this.notes : 0;
                    this.channelRatings[ch] = this.results[ch];
                    startPart(ctx, ch + 1);
                }
                break;
            default:
                this.timer += dt;
                return this.timer < 3000;
        }
        return true;
    }

    /**
     * Starts the part of the first channel from ch on that has a pattern; after the last part the
     * results are summed up and stage 3 begins.
     */
    public final void startPart(GameController ctx, int ch) {
        // Channels with loops -1 are off and get no part.
        while (ch < 4 && ctx.loops[ch] == -1) {
            ch++;
        }
        this.timer = 0;
        this.tick = 0;
        this.mode = 0;
        if (ch < 4) {
            this.channel = ch;
            this.offset = 1 + ch;
            this.hits = 0;
            this.notes = 0;
            this.stage = 1;
            return;
        }
        int sum = 0;
        int played = 0;
        for (int i = 0; i < 4; i++) {
            if (ctx.loops[i] != -1) {
                sum += this.results[i];
                played++;
            }
        }
        // Only the played channels are averaged; with none, the rating is 0.
        this.rating = played > 0 ? sum / played : 0;
        this.trackRating = this.rating;
        this.stage = 3;
    }

    /**
     * Judges the notes of the current part against ctx.songTime, the position in the song. A tap or
     * hold start is judged by how far from its time the key is pressed, and missed 200 ms after
     * it; the parts of a hold are judged when reached, by whether the key is still down.
     */
    public final void tick(GameController ctx, ResourceManager res, int dt) {
        int now = ctx.songTime;
        while (this.segmentBase < this.segmentCount) {
            int t = this.segmentStarts[this.segmentBase];
            // Types 2 and up are hold parts, judged when reached: perfect if the key is held, a
            // miss if not.
            if (this.segmentTypes[this.segmentBase] >= 2) {
                if (now < t) {
                    break;
                }
                judge(ctx, res.isHeld(KEYS) ? 4 : 0);
            } else {
                // Segments are judged in order, so the first tap not yet 200 ms old stops the
                // loop.
                if (now - t <= WINDOWS[3]) {
                    break;
                }
                judge(ctx, 0);
            }
        }
        // One press judges at most the next tap. A press more than 200 ms off judges nothing, and
        // a press on a hold part is ignored.
        if (res.isPressed(KEYS) && this.segmentBase < this.segmentCount
                && this.segmentTypes[this.segmentBase] < 2) {
            int d = ResourceManager.abs(now - this.segmentStarts[this.segmentBase]);
            // WINDOWS ascend, so the first fit is the best judgment: 120 ms fails 50 and 100, fits
            // 150, and gives k = 2, good.
            for (int k = 0; k < 4; k++) {
                if (d <= WINDOWS[k]) {
                    judge(ctx, 4 - k);
                    break;
                }
            }
        }
    }

    /**
     * Scores the next segment with judgment k (0..4) and hands its word to widget 312 through
     * ctx.judgment, which then calls applyWord.
     */
    public final void judge(GameController ctx, int k) {
        this.hits += k;
        this.notes++;
        this.score += k * 25;
        // segmentBase only moves forward, so each segment is judged once.
        this.segmentBase++;
        ctx.judgment = WORDS + k;
    }

    /**
     * The lane: notes fall from 70 px above the hit line at y to it in duration ms.
     */
    public final void drawLane(GameController ctx, ResourceManager res, short x, short y) {
        // span is the drop from screen row 70 down to the hit line.
        int span = y - 70;
        res.drawBox(x - 12, y - span, 24, span + 8, 0x101030, 0x404080);
        res.drawBox(x - 12, y - 1, 24, 3, 0xffffff, 0xffffff);
        if (this.stage == 2) {
            for (int i = this.segmentBase; i < this.segmentCount; i++) {
                // With y 200, span is 130: a note 750 ms ahead with duration 1500 is drawn 65 px
                // above the line.
                int dy = (this.segmentStarts[i] - ctx.songTime) * span / this.duration;
                // The break assumes segmentStarts ascend; later notes would be above the lane too.
                if (dy > span) {
                    break;
                }
                int color = this.segmentTypes[i] == 0 ? 0xffff00 : 0x00ffff;
                // Hold parts are drawn thinner than taps and hold starts.
                int h = this.segmentTypes[i] >= 2 ? 4 : 6;
                res.drawBox(x - 8, y - dy - h / 2, 16, h, color, color);
            }
        }
        // Frame 115 has two cells; cell 1 shows while the key is held.
        res.drawSprite(115, res.isHeld(KEYS) ? 1 : 0, 2, x, y, 18);
    }

    /**
     * The crowd meter, with a face (cold, warm, hot) above it.
     */
    public final void drawCrowd(GameController ctx, ResourceManager res, short x, short y) {
        // crowd 150 fills 29 of the 58 px, and p = 50 picks the warm face.
        int fill = this.crowd * 58 / 300;
        int p = this.crowd * 100 / 300;
        res.drawBox(x - 5, y - 30, 10, 60, 0x202020, 0xffffff);
        res.drawBox(x - 4, y + 29 - fill, 8, fill, 0xff8000, 0xff8000);
        res.drawSprite(122, p < 45 ? 0 : (p < 85 ? 1 : 2), 3, x, y - 32, 20);
    }

    /**
     * The four parts: a bar with each part's result, the part being played outlined in yellow,
     * the track's saved result as a line, and the channel's icon below.
     */
    public final void drawParts(GameController ctx, ResourceManager res, Level level, short x, short y) {
        for (int i = 0; i < 4; i++) {
            int bx = x - 23 + i * 12;
            // In stage 3 no bar is outlined.
            int border = this.stage != 3 && i == this.channel ? 0xffff00 : 0xffffff;
            res.drawBox(bx, y - 30, 10, 60, 0x202020, border);
            int fill = this.results[i] * 58 / 100;
            res.drawBox(bx + 1, y + 29 - fill, 8, fill, 0x00c000, 0x00c000);
            if (ctx.currentTrack >= 0) {
                int old = y + 29 - level.tracks[ctx.currentTrack].values[i] * 58 / 100;
                res.drawLine(bx, old, bx + 9, old, 0xff0000);
            }
            res.drawSprite(124, i, 4, bx + 5, y + 32, 16);
        }
    }

    /**
     * Applies judgment word v (318..322) to the crowd meter.
     */
    public final void applyWord(GameController ctx, int word) {
        // word must be 318..322 to index CROWD; the meter is clamped to 0..300.
        this.crowd = ResourceManager.max(0, ResourceManager.min(300, this.crowd + CROWD[word - WORDS]));
    }

    /**
     * Called on leaving, after stopSong has stopped the song: a part resumed later waits for the
     * key again.
     */
    public final void finish(ResourceManager res) {
        // With mode 0, a resumed part waits in stage 1 for the key.
        this.mode = 0;
    }
}
