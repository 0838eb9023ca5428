/*
 * Runs one level of a round-based game: a row of 11 pieces (the nested Drop), a queue of pop-up
 * messages, a timing gauge, a pick menu and a score that is banked and shown with a lag.
 * loadAssets builds the Drop and reads the position tables, so it must run before loadLevel.
 * loadLevel then loads frames and either resumes or resets every counter before stopWith pauses on
 * an opening line. Each tick updateLevel moves the slides, the message queue, the gauge, the menu,
 * the level-end states, the countdown, tickScore and grid.step, while onInput starts rounds and
 * stops the gauge. The draw methods read the same fields, and leaveLevel releases the frames.
 */
package unnamed;

public final class Round {
    /**
     * Index into ctx.activeStates and hintCorners; the lineIds switch covers 2 to 10, and
     * hintCorners has rows only for those.
     */
    public int kind;
    /**
     * 64, 128 or 0, set by loadLevel from the level flags; 128 scales threshold by 100 and lets
     * banked score drive progressMark, while 64 picks other line ids and hint ids.
     */
    public int variant;
    /**
     * 0 means paused on a line from stopWith, 1 and 2 mean rounds are picked and played, 3 is the
     * timing gauge, 4 is the open pick menu and 5 is set when the menu closes.
     */
    public int phase;
    /**
     * Phase to return to after the phase 0 line (onInput restores it) and the phase the menu was
     * opened from.
     */
    public int lastPhase;
    public int[] lineIds = new int[3];
    /**
     * Row of pieces; created once in loadAssets and reused for every level.
     */
    public Drop grid;
    public boolean settled;
    /**
     * Rounds started so far; onInput adds one per round and the level-end states compare it with
     * roundCount.
     */
    public int progress;
    /**
     * One entry per round index: 0 until onInput starts that round, then 1.
     */
    public byte[] played = new byte[12];
    /**
     * Bits 0 to 5 mark which piece values the menu still offers; using one clears its bit.
     */
    public byte flags;
    public int roundCount;
    /**
     * Level-end state read by updateLevel: 0 playing, 2 goal reached, 3 goal reached with rounds
     * left, 4 rounds used up without the goal, 5 finished.
     */
    public int state;
    /**
     * Set to 1 when points must be banked; tickScore clears it.
     */
    public int dirty;
    /**
     * Points earned by the countdown on the latest tick; tickScore banks and clears them.
     */
    public int pendingPoints;
    /**
     * Points waiting to be banked from scoreHand and the gauge bonus.
     */
    public int points;
    public int score;
    /**
     * Running total of banked points, which the hint text and variant 128 progress read.
     */
    public int bankedScore;
    /**
     * shownScore follows bankedScore and prevShown follows shownScore once scoreAnim reaches 250,
     * so each change holds for 250 ms.
     */
    public int shownScore;
    public int prevShown;
    public int scoreAnim;
    /**
     * True while the phase 2 countdown runs and for about one second after it; state 0 waits on it
     * before ending the rounds.
     */
    public boolean countingDown;
    /**
     * How many times each bonusPoints index has been awarded.
     */
    public int[] counts = new int[10];
    public int[] bonusPoints = new int[10];
    /**
     * Number of queued message ids; drawHud shows queue[pending - 1], so the most recently queued
     * id shows first.
     */
    public int pending;
    public int[] queue = new int[40];
    /**
     * Milliseconds the top message has been shown; at 2000 it is popped.
     */
    public int queueTimer;
    /**
     * Animation counter that updateLevel brings toward 0 by dt; drawHud turns it into a sideways
     * or downward text offset.
     */
    public int slide;
    /**
     * Negative width of the scrolling text, so textX + slide / 25 starts off screen.
     */
    public int textX;
    /**
     * True when countEntries found nothing to pick; it blocks the menu from opening.
     */
    public boolean noneLeft;
    public boolean resuming;
    /**
     * Progress goal from the level state, multiplied by 100 in variant 128.
     */
    public int threshold;
    /**
     * Progress toward threshold; reaching it moves state 0 to 2.
     */
    public int progressMark;
    /**
     * Gauge markers in milliseconds, each running from 0 to its span; spans are drawn from 2000 to
     * 3000 when the gauge starts.
     */
    public int topMarker;
    public int bottomMarker;
    public int topSpan;
    public int bottomSpan;
    /**
     * Gauge bonus of 0, 25, 50 or 100; drawHud uses it for message 253.
     */
    public int bonus;
    /**
     * Message id of the scrolling hint, 0 when none; hintArg is the number joined into it.
     */
    public int hintId;
    public int hintArg;
    /**
     * Milliseconds left before showHint runs; drawHud arms it at 5000 when it draws the round
     * label.
     */
    public int idleTimer;
    /**
     * Nonzero once the gauge has stopped for the current round; nextToggle alternates the value
     * stored between 1 and 16.
     */
    public int gaugeStop;
    public int nextToggle;
    /**
     * Round index of the most recently started round, -1 before any.
     */
    public int lastRound;
    /**
     * Countdown clock in milliseconds; lastAccum is the clock at the last point payout.
     */
    public int accum;
    public int lastAccum;
    /**
     * Countdown constants set by initCountdown: 30 steps, score per step, seconds and the limit in
     * milliseconds capped to 3000.
     */
    public int stepSize;
    public int bonusUnit;
    public int seconds;
    public int limit;
    /**
     * Band of each of the current round's four loops, from ctx.findBand; these are the piece
     * values lockTiles and scoreHand look for.
     */
    public int[] colors = new int[4];
    public Slot[] slots = new Slot[6];
    public DrawOffset[] slotPos = new DrawOffset[6];
    public DrawOffset[] tileTable = new DrawOffset[10];
    /**
     * Cost per slot type, divided by tempoIndex + 1 to give a slot period.
     */
    public int[] basePeriods = new int[6];
    /**
     * Running sum of matchCount from refreshLayout; rollHints places up to 24 hint marks from it.
     */
    public int pendingGain;
    /**
     * Menu entry 0 to 8; 0 to 5 are piece values gated by flags and 6 to 8 are items 4 to 6 gated
     * by itemCounts.
     */
    public int cursorIndex;
    public int entryCount;
    public int arrowX;
    public int menuArrowX;
    /**
     * Pieces taken by the last scoreHand, 0 to 4; addSlot uses it to choose a tile run and
     * refreshLayout adds it to pendingGain.
     */
    public int matchCount;
    /**
     * Slots placed so far; only the first slotCount slots are ticked and drawn.
     */
    public int slotCount;
    public int[] matchValues = new int[4];
    /**
     * Progress band from refreshLayout: 0 to 3 for under 33, 66 and 99 percent of threshold and
     * full.
     */
    public int level;
    public int animTick;
    /**
     * Hint mark per position, 0 for none and up to 3; drawBoard draws frame set 111 + hints[i].
     */
    public int[] hints = new int[8];
    public DrawOffset[] hintPos = new DrawOffset[8];
    public DrawOffset[][] hintCorners = new DrawOffset[11][2];
    /**
     * Sparkle timers; updateLevel fires one effect each time timers[i] passes timerStep[i].
     */
    public int[] timers = new int[3];
    public int[] timerStep = new int[3];
    /**
     * Effect kind ranges: row 0 for sparkles, row 1 for the slot effects of levels 1 and above 1.
     */
    public int[][] fxTable = new int[2][2];
    /**
     * Milliseconds until output is rebuilt with ctx.buildOutput; 0 when nothing is pending.
     */
    public int musicDelay;
    /**
     * Frame set of the level backdrop, 81 for kind 2 up to 89 for kind 10.
     */
    public int animId;

    // Row of 11 pieces; entries 7 to 10 are the ones that can be locked and taken.
    static final class Drop {
        /**
         * Milliseconds since setup, -1 before the first setup; loadTiles uses that value to
         * allocate offsets once.
         */
        public int elapsed = -1;
        /**
         * Height a taken piece rises to, from the height of frame set 108.
         */
        public int liftHeight;
        /**
         * Lock overlay frame, cycling 0 to 3 every 62 ms.
         */
        public int frame;
        /**
         * Pieces left to deal per value 0 to 5; assignSlot decrements them and isEmpty stops
         * dealing at zero.
         */
        public int[] pieceCounts = new int[6];
        /**
         * Badged pieces left per side; badgesLeft is their sum.
         */
        public int[] badgeCounts = new int[2];
        /**
         * Piece value in each slot, -1 when empty; assignedSide holds its badge side or -1.
         */
        public int[] assigned = new int[11];
        public int[] assignedSide = new int[11];
        /**
         * basePos is each slot's resting point, curPos where its piece is now and offsets the lift
         * of a taken piece.
         */
        public DrawOffset[] basePos = new DrawOffset[11];
        public DrawOffset[] curPos = new DrawOffset[11];
        public DrawOffset[] offsets = new DrawOffset[11];
        /**
         * 0 free, 1 locked by lockTiles, 2 lifted and timing out; lockStart and lockAge time the
         * last state.
         */
        public int[] lockState = new int[11];
        public int[] lockStart = new int[11];
        public int[] lockAge = new int[11];
        /**
         * Row staged by applyMove or shuffle; step copies it into assigned one slot per call while
         * dirty.
         */
        public int[] nextAssigned = new int[11];
        public int[] nextSide = new int[11];
        public boolean dirty;
        /**
         * Any-piece mode: lockTiles and takeLock accept a piece of any value.
         */
        public boolean anyPiece;
        /**
         * Count of slots that moved on this step and on the one before; their values decide when
         * the row has come to rest.
         */
        public int moves;
        public int prevMoves;
        public int badgesLeft;
        /**
         * Pieces left before the next badge, the rest of the current badge window, and the window
         * size.
         */
        public int badgeWait;
        public int badgeRest;
        public int badgeGap;
        /**
         * Level kind passed in by loadLevel; kind 2 gets a fixed opening deal.
         */
        public int venue;
        /**
         * Pieces dealt under the venue 2 opening, which stops after 8.
         */
        public int dealt;

        /**
         * elapsed starts at -1 and setup sets it to 0, so the offsets are allocated only on the
         * first load and later loads reuse them. unloadTiles releases these frames.
         */
        public final void loadTiles(ResourceManager res) {
            if (elapsed == -1) {
                for (int i = 0; i < 11; i++) {
                    this.basePos[i] = res.decoder.newDrawOffset();
                    this.curPos[i] = res.decoder.newDrawOffset();
                    this.offsets[i] = res.decoder.newDrawOffset();
                }
            }
            res.loadFrames(108);
            res.loadFrames(102);
            res.loadFrames(103);
        }

        /**
         * Needs loadTiles first, since it writes into basePos and offsets. Copies the level's
         * piece and badge counts, sets up the badge windows and lays out the 11 resting points.
         */
        public final void setup(ResourceManager res, int venue, byte[] pieces, byte[] badges) {
            int i;
            this.venue = venue;
            this.dealt = 0;
            for (i = 0; i < 6; i++) {
                this.pieceCounts[i] = pieces[i];
            }
            this.badgeCounts[0] = badges[0];
            this.badgeCounts[1] = badges[1];
            this.badgesLeft = this.badgeCounts[0] + this.badgeCounts[1];
            if (this.badgesLeft > 0) {
                // Example: 24 pieces and 4 badged pieces give badgeGap 6, so about one badge falls
                // in each run of 6 pieces dealt. Without badges this is skipped, so the division
                // never sees zero.
                this.badgeGap = (totalCount() / this.badgesLeft);
                this.badgeWait = res.randomInt(this.badgeGap);
                this.badgeRest = (this.badgeGap - this.badgeWait) - 1;
            }
            // Tile width from frame set 108, which has 6 frames across; the row of slots 7 to 10
            // steps by that width plus 2.
            i = res.getFrameWidth(108) / 6;
            int rowHeight = res.getFrameHeight(109);
            // Pairs of x and distance from the bottom: slots 0 to 6 form a column at x 3 rising by
            // rowHeight + 3 from 179, and slots 7 to 10 form a row 81 above the bottom. Example:
            // rowHeight 12 puts slots 0 to 2 at 179, 164 and 149 above the bottom.
            int[] xy = new int[]{3, 179, 3, 179 - ((rowHeight + 3) * 1), 3, 179 - ((rowHeight + 3) * 2), 3, 179 - ((rowHeight + 3) * 3), 3, 179 - ((rowHeight + 3) * 4), 3, 179 - ((rowHeight + 3) * 5), 3, 179 - ((rowHeight + 3) * 6), 76, 81, 76 + ((i + 2) * 1), 81, 76 + ((i + 2) * 2), 81, 76 + ((i + 2) * 3), 81};
            this.elapsed = 0;
            this.frame = 0;
            this.dirty = false;
            this.anyPiece = false;
            this.liftHeight = res.getFrameHeight(108);
            int index = 0;
            for (i = 0; i < 11; i++) {
                this.assigned[i] = -1;
                this.assignedSide[i] = -1;
                this.basePos[i].x = xy[index];
                index++;
                // Subtracting from canvasHeight makes y grow with slot index, so pieces travel
                // down the column and then right along the row.
                this.basePos[i].y = res.canvasHeight - xy[index];
                index++;
                this.offsets[i].y = 0;
                this.offsets[i].x = 0;
                this.lockState[i] = 0;
            }
        }

        /**
         * Empties the slot first, so it stays empty once no pieces are left. Otherwise it deals a
         * random value weighted only by which values remain, and sometimes a badge side.
         */
        public final void assignSlot(ResourceManager res, int slot) {
            this.assigned[slot] = -1;
            this.assignedSide[slot] = -1;
            if (isEmpty()) {
                return;
            }
            int side;
            // Venue 2 deals a fixed opening of four pieces of value 0, then 1, 0, 1 and 0, none
            // with a side badge.
            if (this.venue == 2 && this.dealt < 8) {
                if (this.dealt < 4) {
                    side = 0;
                } else {
                    side = (this.dealt & 1) == 1 ? 0 : 1;
                }
                this.pieceCounts[side]--;
                this.assigned[slot] = side;
                this.dealt++;
                return;
            }
            int pick;
            // The retry ends because isEmpty ruled out an all-zero pieceCounts.
            do {
                pick = res.randomInt(6);
            } while (this.pieceCounts[pick] == 0);
            this.pieceCounts[pick]--;
            this.assigned[slot] = pick;
            // badgeWait is tested before it is decremented, so the piece dealt when it reaches 0
            // gets the badge. The side is drawn in proportion to the badges left on each side.
            // badgeRest holds what was left of the previous window, so the next gap is that
            // remainder plus a fresh random offset.
            if (this.badgesLeft > 0 && this.badgeWait-- == 0) {
                side = res.randomInt(this.badgesLeft) < this.badgeCounts[0] ? 0 : 1;
                this.assignedSide[slot] = side;
                this.badgeCounts[side]--;
                this.badgesLeft--;
                this.badgeWait = res.randomInt(this.badgeGap) + this.badgeRest;
                this.badgeRest = (this.badgeGap - (this.badgeWait - this.badgeRest)) - 1;
            }
        }

        public final int totalCount() {
            int total = 0;
            for (int i = 0; i < 6; i++) {
                total += this.pieceCounts[i];
            }
            return total;
        }

        public final boolean isEmpty() {
            return totalCount() == 0;
        }

        public final boolean clearFlag() {
            this.anyPiece = false;
            return true;
        }

        /**
         * Advances the row by dt and returns true only on the call where the row comes to rest,
         * which updateLevel uses to call selectTrack and lock pieces again.
         */
        public final boolean step(ResourceManager res, int dt) {
            int i;
            int steps;
            int prev = this.elapsed;
            this.elapsed += dt;
            // One pixel of travel per 4 ms of elapsed, counted from whole quarters so no fraction
            // is lost. Example: elapsed going from 10 to 17 gives 4 - 2 = 2 steps.
            steps = (this.elapsed / 4) - (prev / 4);
            this.frame = (this.elapsed / 62) % 4;
            this.prevMoves = this.moves;
            this.moves = 0;
            if (this.dirty) {
                // apply one pending change per step
                for (i = 0; i < 11; i++) {
                    if (this.assigned[i] != this.nextAssigned[i] || this.assignedSide[i] != this.nextSide[i]) {
                        this.assigned[i] = this.nextAssigned[i];
                        this.assignedSide[i] = this.nextSide[i];
                        // Returning false here holds every other update until the staged row is
                        // fully copied.
                        return false;
                    }
                }
                this.dirty = false;
                // Counting the copied row as movement lets the end test report rest on this same
                // call if nothing else moves.
                this.prevMoves = 11;
            }
            // Scanning from slot 10 down lets an emptied slot pull from the slot below it on the
            // same call, so a gap travels all the way back to slot 0, which deals a new piece from
            // x -12.
            for (i = 10; i >= 0; i--) {
                if (this.assigned[i] == -1) {
                    int j = i - 1;
                    if (j == -1) {
                        assignSlot(res, i);
                        this.curPos[i].x = -12;
                        this.curPos[i].y = this.basePos[0].y;
                        if (this.assigned[i] >= 0) {
                            this.moves++;
                        }
                    } else if (this.assigned[j] >= 0 && this.curPos[j].x == this.basePos[j].x && this.curPos[j].y == this.basePos[j].y) {
                        this.assigned[i] = this.assigned[j];
                        this.assignedSide[i] = this.assignedSide[j];
                        this.curPos[i].x = this.curPos[j].x;
                        this.curPos[i].y = this.curPos[j].y;
                        this.assigned[j] = -1;
                        this.assignedSide[j] = -1;
                        this.moves++;
                    }
                } else {
                    // Both axes are capped by min so a piece never overshoots its resting point.
                    if (this.curPos[i].x < this.basePos[i].x) {
                        this.curPos[i].x = ResourceManager.min(this.curPos[i].x + steps, this.basePos[i].x);
                        this.moves++;
                    }
                    if (this.curPos[i].y < this.basePos[i].y) {
                        this.curPos[i].y = ResourceManager.min(this.curPos[i].y + steps, this.basePos[i].y);
                        this.moves++;
                    }
                    // A nonzero offsets.y means takeLock has lifted the piece. It rises at half
                    // speed up to liftHeight; then a locked piece starts its timer and is removed when
                    // lockAge reaches 5. That keeps lockAge within frames 0 to 4, which drawBadges
                    // draws.
                    if (this.offsets[i].y != 0) {
                        if (this.offsets[i].y < this.liftHeight) {
                            this.offsets[i].y = ResourceManager.min(this.offsets[i].y + (steps / 2), this.liftHeight);
                        } else if (this.lockState[i] == 1) {
                            this.lockState[i] = 2;
                            this.lockAge[i] = 0;
                            this.lockStart[i] = this.elapsed;
                        } else {
                            this.lockAge[i] = (this.elapsed - this.lockStart[i]) / 62;
                            if (this.lockAge[i] >= 5) {
                                this.assigned[i] = -1;
                                this.assignedSide[i] = -1;
                                this.offsets[i].y = 0;
                                this.offsets[i].x = 0;
                                this.lockState[i] = 0;
                            }
                        }
                    }
                }
            }
            // True needs movement on the last call and none now, so a row that has been still for
            // several calls does not report again.
            if (this.prevMoves <= 0 || this.moves != 0) {
                return false;
            }
            return true;
        }

        /**
         * Draws two backing boxes and then each piece at its current point minus its lift. Pieces
         * in lock state 2 are not drawn here, so only their overlay from drawBadges shows while
         * they time out.
         */
        public final void draw(ResourceManager res, int ox, int oy) {
            res.drawBox(this.basePos[0].x + ox, this.basePos[0].y + oy, 12, 109, 2171970, 2171970);
            res.drawBox(this.basePos[7].x + ox, this.basePos[7].y + oy, 90, 21, 2171970, 2171970);
            for (int i = 0; i < 11; i++) {
                if (this.assigned[i] >= 0) {
                    int x = this.curPos[i].x + ox + this.offsets[i].x;
                    int y = this.curPos[i].y - this.offsets[i].y;
                    if (this.lockState[i] < 2) {
                        // Column slots use frame set 109 and row slots frame set 108, 6 frames
                        // each, one per value.
                        if (i < 7) {
                            res.drawSprite(109, this.assigned[i], 6, x, y, 9);
                        } else {
                            res.drawSprite(108, this.assigned[i], 6, x, y, 9);
                        }
                    }
                }
            }
        }

        /**
         * Badges are drawn only while a piece is not lifted. The lock overlay and the timing
         * frames appear only on row slots 7 to 10.
         */
        public final void drawBadges(ResourceManager res, int ox, int oy) {
            int width = res.getFrameWidth(109) / 6;
            for (int i = 0; i < 11; i++) {
                if (this.assigned[i] >= 0) {
                    int x = this.curPos[i].x + ox + this.offsets[i].x;
                    int y = this.curPos[i].y - this.offsets[i].y;
                    if (this.assignedSide[i] != -1 && this.offsets[i].y == 0) {
                        if (i < 7) {
                            res.drawSprite(111, this.assignedSide[i], 2, (x + width) + 5, y, 9);
                        } else {
                            res.drawSprite(110, this.assignedSide[i], 2, x, y - 3, 12);
                        }
                    }
                    if (i >= 7 && this.lockState[i] > 0) {
                        res.drawSprite(102, this.frame, 4, x, y, 9);
                        if (this.lockState[i] == 2) {
                            res.drawSprite(103, this.lockAge[i], 5, x + 10, y + 5, 18);
                        }
                    }
                }
            }
        }

        /**
         * Clears locks on the row only; the column never holds locks.
         */
        public final void clearLocks() {
            for (int i = 7; i < 11; i++) {
                this.lockState[i] = 0;
            }
        }

        /**
         * Locks at most one of slots 7 to 10 per call, scanning from slot 10 down. Side 1 pieces
         * are preferred when rating is 85 or more, then side 0 pieces at 45 or more, then pieces
         * with no badge at any rating. In any-piece mode the first unlocked slot is taken, whatever
         * it holds.
         */
        public final void lockTiles(int value, int rating) {
            int side = 1;
            // side runs 1, 0, then -1. Example: looking for value 3 at rating 50, a side 1 piece
            // of value 3 in slot 10 fails the 85 test, so with no side 0 piece the loop goes on to
            // lock a plain value 3 piece in slot 8.
            while (side >= -1) {
                for (int i = 10; i >= 7; i--) {
                    if (this.anyPiece) {
                        if (this.lockState[i] == 0) {
                            this.lockState[i] = 1;
                            return;
                        }
                    } else if (this.assigned[i] == value && this.lockState[i] == 0 && this.assignedSide[i] == side
                            && (side == -1 || rating >= (side == 0 ? 45 : 85))) {
                        this.lockState[i] = 1;
                        return;
                    }
                }
                side--;
            }
        }

        /**
         * Lifts a locked, not yet lifted piece when it matches value or any-piece mode is on, and
         * returns its value; otherwise it returns -1. Setting offsets.y to 1 starts the rise in
         * step.
         */
        public final int takeLock(int slot, int value) {
            if ((this.assigned[slot] == value || this.anyPiece) && this.offsets[slot].y == 0 && this.lockState[slot] == 1) {
                this.offsets[slot].x = 0;
                this.offsets[slot].y = 1;
                return this.assigned[slot];
            }
            return -1;
        }

        /**
         * Writes the changed row into nextAssigned and sets dirty; step then copies it back one
         * slot per call.
         */
        public final void applyMove(ResourceManager res, int target, int mode) {
            int count = 0;
            int i;
            int pick;
            switch (mode) {
                // Mode 5 turns every piece of one randomly chosen other value into target, leaving
                // empty slots and badges alone.
                case 5:
                    for (i = 0; i < 11; i++) {
                        this.nextAssigned[i] = this.assigned[i];
                        this.nextSide[i] = this.assignedSide[i];
                        if (!(this.nextAssigned[i] == target || this.nextAssigned[i] == -1)) {
                            count++;
                        }
                    }
                    // count > 0 guarantees the retry loop finds a piece of another value. Every
                    // piece holding the chosen value b turns into target.
                    if (count > 0) {
                        int b;
                        do {
                            pick = res.randomInt(this.nextAssigned.length);
                        } while (this.nextAssigned[pick] == target || this.nextAssigned[pick] == -1);
                        b = this.nextAssigned[pick];
                        for (i = 0; i < 11; i++) {
                            if (this.nextAssigned[i] == b) {
                                this.nextAssigned[i] = target;
                            }
                        }
                        break;
                    }
                    break;
                case 6:
                    // Any-piece mode changes no pieces, so dirty is not set and step has nothing
                    // to copy.
                    this.anyPiece = true;
                    return;
                default:
                    // Mode 0 from the menu and any other mode change up to three random pieces of
                    // other values. Example: five pieces of other values give three changes and
                    // two give two.
                    for (i = 0; i < 11; i++) {
                        this.nextAssigned[i] = this.assigned[i];
                        this.nextSide[i] = this.assignedSide[i];
                        if (!(this.nextAssigned[i] == -1 || this.nextAssigned[i] == target)) {
                            count++;
                        }
                    }
                    // At most 3 other pieces change. Each changed slot becomes target and stops
                    // qualifying, so capping by count lets the loop end.
                    int toPick = ResourceManager.min(count, 3);
                    while (toPick > 0) {
                        pick = res.randomInt(this.nextAssigned.length);
                        if (this.nextAssigned[pick] != -1 && this.nextAssigned[pick] != target) {
                            this.nextAssigned[pick] = target;
                            toPick--;
                        }
                    }
                    break;
            }
            this.dirty = true;
        }

        /**
         * Builds a random permutation of all 11 slots, empties included, carrying each piece's
         * badge side with it. -2 marks a free target and there are as many targets as sources, so
         * each retry loop ends.
         */
        public final void shuffle(ResourceManager res) {
            int i;
            int pick;
            for (i = 0; i < this.nextAssigned.length; i++) {
                this.nextAssigned[i] = -2;
            }
            for (i = 0; i < this.assigned.length; i++) {
                do {
                    pick = res.randomInt(this.nextAssigned.length);
                } while (this.nextAssigned[pick] != -2);
                this.nextAssigned[pick] = this.assigned[i];
                this.nextSide[pick] = this.assignedSide[i];
            }
            this.dirty = true;
        }

        public final void unloadTiles(ResourceManager res) {
            res.releaseFrames(108);
            res.releaseFrames(102);
            res.releaseFrames(103);
        }
    }

    /**
     * Reads entry 1262 in order: 10 tile positions, then two corners for each kind from 2 to 10.
     * Each position is two 4-byte ints, 80 bytes and then 144. Rows 0 and 1 of hintCorners stay
     * null, so kind must be from 2 to 10.
     */
    public final void loadAssets(ResourceManager res) {
        int i;
        int corner;
        // A fresh Drop has elapsed -1, so the first loadTiles allocates its offsets.
        this.grid = new Drop();

        // loadEntry makes currentData the entry's bytes; reading then advances dataOffset 4 bytes
        // per int.
        res.loadEntry(1262);
        for (i = 0; i < 10; i++) {
            this.tileTable[i] = res.decoder.newDrawOffset();
            this.tileTable[i].x = res.readInt(res.currentData, res.dataOffset);
            res.dataOffset += 4;
            this.tileTable[i].y = res.readInt(res.currentData, res.dataOffset);
            res.dataOffset += 4;
        }

        for (i = 2; i < 11; i++) {
            for (corner = 0; corner < 2; corner++) {
                this.hintCorners[i][corner] = res.decoder.newDrawOffset();
                this.hintCorners[i][corner].x = res.readInt(res.currentData, res.dataOffset);
                res.dataOffset += 4;
                this.hintCorners[i][corner].y = res.readInt(res.currentData, res.dataOffset);
                res.dataOffset += 4;
            }
        }
        for (i = 0; i < this.hintPos.length; i++) {
            this.hintPos[i] = res.decoder.newDrawOffset();
            this.hintPos[i].y = 0;
            this.hintPos[i].x = 0;
        }
        for (i = 0; i < 6; i++) {
            this.slots[i] = new Slot();
            this.slotPos[i] = res.decoder.newDrawOffset();
        }
        // addSlot turns these costs into slot period: the cost divided by tempoIndex + 1, plus jitter.
        this.basePeriods[0] = 200;
        this.basePeriods[1] = 300;
        this.basePeriods[2] = 200;
        this.basePeriods[3] = 300;
        this.basePeriods[4] = 300;
        this.basePeriods[5] = 200;
        // The bonusPoints index matches addBonus. Indexes 0 to 2 are 2 to 4 taken pieces of one value, 3
        // is four different values, 4 to 6 are 2 to 4 matches, and 7 to 9 are 2 to 4 wild values.
        // Message ids 262 to 271 are these indexes plus 262.
        this.bonusPoints[0] = 100;
        this.bonusPoints[1] = 250;
        this.bonusPoints[2] = 1000;
        this.bonusPoints[3] = 500;
        this.bonusPoints[4] = 50;
        this.bonusPoints[5] = 100;
        this.bonusPoints[6] = 250;
        this.bonusPoints[7] = 50;
        this.bonusPoints[8] = 200;
        this.bonusPoints[9] = 500;
        for (i = 0; i < 3; i++) {
            this.timers[i] = 0;
        }
        // Sparkle period per timer in milliseconds; only index 2 runs, see updateLevel.
        this.timerStep[0] = 500;
        this.timerStep[1] = 1000;
        this.timerStep[2] = 2000;
        // Each fxTable row is a pair of effect kinds: row 0 bounds a random sparkle kind and row 1
        // holds the slot effects for level 1 and for levels above 1.
        this.fxTable[0][0] = 4;
        this.fxTable[0][1] = 5;
        this.fxTable[1][0] = 6;
        this.fxTable[1][1] = 7;
        // Cleared so the first loadLevel resets the level instead of resuming it.
        this.resuming = false;
    }

    /**
     * Bit 1 of flags forces variant 64 and rewrites the stored flags to bit 64 without bit
     * 128. Otherwise variant is 128 or 0, taken from bit 128.
     */
    public final void loadLevel(GameController ctx, ResourceManager res, Level data, int kind) {
        int i;
        int type;
        // Tiles are loaded before setup further down, which needs the allocated offsets.
        this.grid.loadTiles(res);
        this.kind = kind;
        if ((ctx.activeStates[this.kind].flags & 1) == 1) {
            this.variant = 64;
            ctx.activeStates[this.kind].flags &= -129;
            ctx.activeStates[this.kind].flags |= 64;
        } else {
            this.variant = ctx.activeStates[this.kind].flags & 128;
        }
        // The lineIds index matches the stopWith code: 0 at start, 1 when all rounds end below
        // the threshold, 2 when the threshold is reached. Kinds 9 and 10 ignore the variant.
        switch (this.kind) {
            case 2:
            case 3:
                this.lineIds[0] = this.variant != 64 ? 560 : 621;
                this.lineIds[2] = this.variant != 64 ? 562 : 623;
                this.lineIds[1] = this.variant != 64 ? 567 : 624;
                break;
            case 4:
                this.lineIds[0] = this.variant != 64 ? 569 : 625;
                this.lineIds[2] = this.variant != 64 ? 572 : 627;
                this.lineIds[1] = this.variant != 64 ? 575 : 628;
                break;
            case 5:
                this.lineIds[0] = this.variant != 64 ? 577 : 629;
                this.lineIds[2] = this.variant != 64 ? 579 : 631;
                this.lineIds[1] = this.variant != 64 ? 581 : 632;
                break;
            case 6:
                this.lineIds[0] = this.variant != 64 ? 583 : 633;
                this.lineIds[2] = this.variant != 64 ? 585 : 635;
                this.lineIds[1] = this.variant != 64 ? 587 : 636;
                break;
            case 7:
                this.lineIds[0] = this.variant != 64 ? 589 : 637;
                this.lineIds[2] = this.variant != 64 ? 597 : 639;
                this.lineIds[1] = this.variant != 64 ? 599 : 640;
                break;
            case 8:
                this.lineIds[0] = this.variant != 64 ? 602 : 641;
                this.lineIds[2] = this.variant != 64 ? 604 : 642;
                this.lineIds[1] = this.variant != 64 ? 606 : 643;
                break;
            case 9:
                this.lineIds[0] = 608;
                this.lineIds[2] = 609;
                this.lineIds[1] = 612;
                break;
            case 10:
                this.lineIds[0] = 614;
                this.lineIds[2] = 618;
                this.lineIds[1] = 620;
                break;
        }
        // Backdrop frame set per kind: kind 2 gives 81 and kind 10 gives 89.
        this.animId = (kind - 2) + 81;
        res.loadFrames(this.animId);
        res.loadFrames(104);
        res.loadFrames(99);
        res.loadFrames(112);
        // resuming continues a level in progress: slots are rebuilt from their current frames and
        // nothing else is reset.
        if (this.resuming) {
            if (this.phase == 2) {
                ctx.buildOutput(true);
            }
            this.resuming = false;
            this.musicDelay = 0;
            this.settled = false;
            for (i = 0; i < 6; i++) {
                // A slot's frame is 142 plus its type, as addSlot loads it, so the type is
                // recovered from the frame and the period recomputed at the current tempo.
                type = this.slots[i].frameIndex(142);
                this.slots[i].load(res, type + 142, 1212);
                this.slots[i].setStep(type);
                this.slots[i].period = (this.basePeriods[type] / (ctx.tempoIndex + 1)) + ctx.context.randomRange(-10, 10);
            }
        } else {
            // A fresh level loads frames 142 to 147 into the slots, but slotCount is reset to 0
            // below, so none are ticked or drawn until addSlot places them.
            for (i = 0; i < 6; i++) {
                this.slots[i].load(res, i + 142, 1212);
            }
            this.phase = 1;
            this.progress = 0;
            this.roundCount = data.orderCount;
            for (i = 0; i < 12; i++) {
                this.played[i] = 0;
            }
            for (i = 0; i < 10; i++) {
                this.counts[i] = 0;
            }
            this.flags = data.startFlags;
            this.entryCount = countEntries(data);
            this.cursorIndex = 0;
            // With step 0 the cursor stays on entry 0 if it is available, otherwise it moves to
            // the next one.
            advanceCursor(res, data, 0);
            this.countingDown = false;
            this.dirty = 0;
            this.score = 0;
            this.prevShown = 0;
            this.shownScore = 0;
            this.bankedScore = 0;
            this.gaugeStop = 0;
            this.nextToggle = 1;
            this.points = 0;
            this.threshold = ctx.activeStates[this.kind].threshold;
            if (this.variant == 128) {
                this.threshold *= 100;
            }
            this.progressMark = 0;
            this.pendingGain = 0;
            this.lastRound = -1;
            this.state = 0;
            this.arrowX = 0;
            this.menuArrowX = 0;
            this.matchCount = 0;
            this.slotCount = 0;
            this.pending = 0;
            this.queueTimer = 0;
            this.slide = 0;
            this.hintId = 0;
            this.idleTimer = 0;
            this.settled = false;
            this.musicDelay = 0;
            resetHints();
            // refreshLayout reads threshold, progressMark and slotCount, so it runs after they are
            // set; with slotCount 0 it only sets level and clears effects.
            refreshLayout(res);
            this.grid.setup(res, this.kind, ctx.activeStates[this.kind].pieceCounts, ctx.activeStates[this.kind].badgeCounts);
            // Starts the opening line in phase 0 with lastPhase 1, so the first key 1 returns to
            // round picking.
            stopWith(ctx, 0);
        }
    }

    /**
     * Releases what loadTiles and loadLevel loaded, and stops the song and all effects.
     */
    public final void leaveLevel(GameController ctx, ResourceManager res) {
        this.grid.unloadTiles(res);
        ctx.stopSong();
        res.effects.clearAll();
        for (int i = 0; i < 6; i++) {
            this.slots[i].reset();
        }
        res.releaseFrames(this.animId);
        res.releaseFrames(104);
        res.releaseFrames(99);
        res.releaseFrames(112);
    }

    /**
     * Returns false only when the level has finished, in state 5 once the last message has slid
     * out; every other path returns true.
     */
    public final boolean updateLevel(GameController ctx, ResourceManager res, Level data, int dt) {
        int inset;
        if (this.phase == 4) {
            inset = -10;
        } else {
            inset = 0;
        }
        // arrowX eases toward -10 while the menu is open and back to 0 otherwise. drawHud uses it
        // as the inset of the arrow sprites.
        if (this.arrowX != inset) {
            this.arrowX = ctx.approach(this.arrowX, inset, 25);
        }
        // When the idle time runs out, showHint moves to the next hint in its cycle.
        if (this.idleTimer > 0) {
            this.idleTimer = ResourceManager.max(this.idleTimer - dt, 0);
            if (this.idleTimer == 0) {
                showHint(res);
            }
        }
        if (this.slide != 0) {
            // A positive slide counts down and a negative one counts up, so either direction
            // reaches 0 after that many milliseconds.
            if (this.slide > 0) {
                this.slide = ResourceManager.max(this.slide - dt, 0);
            } else {
                this.slide = ResourceManager.min(this.slide + dt, 0);
            }
            if (this.slide == 0) {
                if (this.phase == 4) {
                    // drawHud draws at textX + slide / 25, so the text starts at the right edge
                    // and moves one pixel per 25 units of dt until it is fully off the left.
                    // Example: width 240 and text 100 wide give slide 8500.
                    this.slide = (res.canvasWidth - this.textX) * 25;
                } else {
                    // In other phases a finished slide with a hint showing moves on to the next
                    // hint, which restarts the scroll.
                    if (this.hintId != 0) {
                        showHint(res);
                    }
                }
            }
        }
        // Each message stays 2000 ms; popping it sets slide 240 so the next one drops in.
        if (this.pending > 0) {
            this.queueTimer += dt;
            if (this.queueTimer > 2000) {
                this.pending--;
                this.queueTimer = 0;
                this.slide = 240;
            }
        }
        // When the key masked by debugKeys bit 16384 is pressed outside kind 2, the goal and all
        // rounds are marked done and the hints get a full threshold of gain.
        if (res.isPressed(ctx.debugKeys & 16384) && this.kind != 2) {
            this.progressMark = this.threshold;
            this.pendingGain += this.threshold;
            this.progress = this.roundCount;
            refreshLayout(res);
        }
        // This is the phase 3 timing gauge: both markers run with dt, and reaching either end
        // scores with no bonus. nextToggle swaps between 1 and 16, and a nonzero gaugeStop blocks
        // key 1 in phase 3.
        if (this.phase == 3) {
            if (this.gaugeStop == 0) {
                this.topMarker = ResourceManager.min(this.topMarker + dt, this.topSpan);
                this.bottomMarker = ResourceManager.min(this.bottomMarker + dt, this.bottomSpan);
                if (this.topMarker == this.topSpan || this.bottomMarker == this.bottomSpan) {
                    ctx.stopSong();
                    // Stopping on either end stores gaugeStop and flips nextToggle, with no bonus
                    // added.
                    this.gaugeStop = this.nextToggle;
                    this.nextToggle ^= 17;
                    scoreHand(ctx, res, data, ctx.currentTrack);
                    this.musicDelay = 1;
                    queueMessage(res, 255);
                }
            } else if (ctx.songTime > 250) {
                this.entryCount = countEntries(data);
                this.phase = 2;
            }
        } else {
            if (this.phase == 4) {
                // The first two key masks step the cursor back and forth and restart the centered
                // scroll of its label; the third closes the menu.
                if (res.isPressed(520)) {
                    advanceCursor(res, data, -1);
                    this.textX = -res.getStringWidth(281 + this.cursorIndex);
                    this.slide = (res.canvasWidth / 2 - this.textX) * 25;
                } else if (res.isPressed(2052)) {
                    advanceCursor(res, data, 1);
                    this.textX = -res.getStringWidth(281 + this.cursorIndex);
                    this.slide = (res.canvasWidth / 2 - this.textX) * 25;
                } else if (res.isPressed(8194)) {
                    this.phase = 5;
                    this.slide = 2 * ctx.context.canvasWidth;
                } else if (res.isPressed(StatsPanel.KEYS)) {
                    this.grid.clearLocks();
                    if (this.cursorIndex < 6) {
                        int bit = (1 << this.cursorIndex);
                        this.flags = (byte) (this.flags ^ bit);
                        int piece = 0;
                        // Shifting the single set bit down to 1 counts cursorIndex back into
                        // piece. Example: cursor 3 gives bit 8 and three shifts, so piece 3.
                        while (bit != 1) {
                            bit >>= 1;
                            piece++;
                        }
                        queueMessage(res, piece + 272);
                        this.grid.applyMove(res, piece, 0);
                        ctx.stopSong();
                        res.playEffect(piece + 1044);
                        // A pick from phase 2 rebuilds output one second later through musicDelay.
                        if (this.lastPhase == 2) {
                            this.musicDelay = 1000;
                        }
                    } else {
                        // Entries 6 to 8 use itemCounts 4 to 6. Item 4 shuffles the row, 5 turns
                        // all of one value into the venue's band, and 6 enters any-piece mode and
                        // reselects the round so its locks are placed again.
                        int item = 4 + (this.cursorIndex - 6);
                        // The cursor only stops on an item with a nonzero count, so this uses one
                        // of them.
                        data.itemCounts[item] = (byte) (data.itemCounts[item] - 1);
                        queueMessage(res, (item - 4) + 278);
                        if (item == 4) {
                            this.grid.shuffle(res);
                        } else {
                            this.grid.applyMove(res, ctx.activeStates[this.kind].band, item);
                            if (item == 6) {
                                selectTrack(ctx, data, ctx.currentIndex, 0);
                            }
                        }
                        ctx.stopSong();
                        res.playEffect(res.randomRange(1036, 1038));
                        if (this.lastPhase == 2) {
                            this.musicDelay = 1000;
                        }
                    }
                    // noneLeft keeps the menu shut until countEntries runs again.
                    this.noneLeft = true;
                    advanceCursor(res, data, 0);
                    this.phase = 5;
                    this.slide = 2 * ctx.context.canvasWidth;
                }
            } else if (this.phase != 5) {
                // The menu opens only outside phases 0, 3, 4 and 5, in state 0 or 3, with entries
                // left, the panel docked and no message on screen.
                if (this.phase != 0 && this.phase != 3) {
                    if ((this.state == 0 || this.state == 3) && !this.noneLeft) {
                        if (ctx.panelDocked && this.pending == 0) {
                            if (res.isPressed(129)) {
                                this.lastPhase = this.phase;
                                this.phase = 4;
                                this.textX = -res.getStringWidth(281 + this.cursorIndex);
                                this.slide = (res.canvasWidth / 2 - this.textX) * 25;
                                this.hintId = 0;
                                this.idleTimer = 0;
                            }
                        }
                    }
                }
            }
            // These checks run only with no message showing and no line playing, so each level-end
            // message and line finishes before the next state.
            if (this.pending == 0 && this.phase != 0) {
                if (this.state == 0) {
                    // Reaching the goal plays lineIds[2]. Using all rounds first queues message
                    // 260 and moves to state 4, which plays lineIds[1] on a later tick.
                    if (this.progressMark >= this.threshold) {
                        this.state = 2;
                        stopWith(ctx, 2);
                    } else if (this.progress == this.roundCount && !this.countingDown) {
                        this.state = 4;
                        queueMessage(res, 260);
                    }
                } else if (this.state == 2) {
                    if (this.progress < this.roundCount) {
                        this.state = 3;
                        queueMessage(res, 261);
                    } else {
                        this.state = 5;
                        queueMessage(res, 259);
                    }
                } else if (this.state == 3) {
                    if (this.progress == this.roundCount) {
                        this.state = 5;
                        queueMessage(res, 259);
                    }
                } else if (this.state == 4) {
                    this.state = 5;
                    stopWith(ctx, 1);
                    ctx.stopSong();
                } else {
                    if (this.state == 5) {
                        // In state 5, false is returned once the last message has finished
                        // sliding.
                        if (this.slide == 0) {
                            return false;
                        }
                    }
                }
            }
        }
        if (this.phase == 2) {
            this.accum += dt;
            // The tick that crosses limit is clamped onto it, so the last payout lands exactly at
            // the limit.
            if (this.lastAccum < this.limit && this.accum >= this.limit) {
                this.accum = this.limit;
            }
            if (this.accum <= this.limit && this.limit > 0) {
                // points flow fastest in the middle of the countdown
                int pct = ResourceManager.abs((this.limit / 2) - this.accum) * 1000 / (this.limit / 2);
                // A payout happens only after pct ms have passed since the last one, so payouts
                // come every tick near the middle and rarely near the ends.
                if (this.accum - this.lastAccum >= pct || this.accum == this.limit) {
                    int scale = (this.bonusUnit * (1000 - pct)) / 1000;
                    // Pays the points between the clock at the last payout and now at the current
                    // rate. Example: bonusUnit 20 and pct 0 give scale 20, so 100 ms pay 2 points.
                    this.pendingPoints = ResourceManager.max(((this.accum * scale) / 1000) - ((this.lastAccum * scale) / 1000), 0);
                    this.lastAccum = this.accum;
                    this.dirty = 1;
                }
                this.countingDown = true;
                this.phase = 2;
            } else if ((this.accum - this.limit) / 1000 != (this.lastAccum - this.limit) / 1000) {
                this.countingDown = false;
                this.lastAccum = this.accum;
            }
        }
        tickScore(res, dt);
        // Without a selected round the row stays still. When it comes to rest, the round is
        // selected again so lockTiles can lock the pieces that arrived.
        if (ctx.currentIndex != -1 && this.grid.step(res, dt)) {
            selectTrack(ctx, data, ctx.currentIndex, 0);
        }
        // level is at most 3, so only index 2 runs, and only at the top level: one sparkle each
        // timerStep.
        for (int i = 2; i < this.level; i++) {
            this.timers[i] += dt;
            if (this.timers[i] >= this.timerStep[i]) {
                this.timers[i] -= this.timerStep[i];
                int px = res.randomInt(res.canvasWidth);
                int py = res.randomRange(0, this.hintCorners[this.kind][0].y);
                res.effects.emit(px, py, res.randomRange(this.fxTable[0][0], this.fxTable[0][1]), 100, res.randomRange(5, 10));
            }
        }
        // Drives the hint mark frames in drawBoard, one frame per second.
        this.animTick += dt;
        res.effects.advance(dt);
        if (this.musicDelay > 0) {
            // When the delay expires, output is rebuilt once and the delay cleared.
            this.musicDelay -= dt;
            if (this.musicDelay <= 0) {
                ctx.buildOutput(true);
                this.musicDelay = 0;
            }
        }
        return true;
    }

    /**
     * Pieces are locked only for a round not yet played; played holds 0 at an unplayed index
     * and 1 once the round starts.
     */
    public final void selectTrack(GameController ctx, Level data, int roundIndex, int direction) {
        ctx.currentIndex = roundIndex;
        ctx.currentTrack = data.order[ctx.currentIndex];
        // direction 1 or -1 slides the round label in from that side; 0 shows it in place.
        this.slide = (2 * ctx.context.canvasWidth) * direction;
        this.hintId = 0;
        this.idleTimer = 0;
        this.grid.clearLocks();
        for (int i = 0; i < 4; i++) {
            this.colors[i] = ctx.findBand(data.tracks[ctx.currentTrack].loops[i]);
            if (this.played[ctx.currentIndex] == 0) {
                this.grid.lockTiles(this.colors[i], data.tracks[ctx.currentTrack].values[i]);
            }
        }
    }

    /**
     * Spreads score over 30 steps. Example: rating 50 gives seconds 15 and limit 15000,
     * capped to 3000. A rating below 4 gives limit 0, which skips the countdown in updateLevel.
     */
    public final void initCountdown(ResourceManager res, Level data, int track) {
        this.accum = 0;
        // -1 makes the first payout test in updateLevel pass on the first tick.
        this.lastAccum = -1;
        this.stepSize = 30;
        this.bonusUnit = data.tracks[track].score / this.stepSize;
        this.seconds = (data.tracks[track].rating * this.stepSize) / 100;
        this.limit = this.seconds * 1000;
        this.limit = ResourceManager.min(this.limit, 3000);
    }

    /**
     * Each of the 4 colors takes at most one lifted piece, scanning from slot 10 down, so found is
     * at most 4 and fits matchValues. matched counts taken pieces by value, 0 to 5.
     */
    public final void scoreHand(GameController ctx, ResourceManager res, Level data, int trackIdx) {
        int[] matched = new int[6];
        // The message counts the rounds still to play; 258 is used when exactly one is left.
        if (this.progress < this.roundCount) {
            queueMessage(res, this.progress == this.roundCount - 1 ? 258 : 257);
        }
        int found = 0;
        int wild = 0;
        for (int i = 0; i < 4; i++) {
            // Loop values of 255 or more count as wild.
            if (data.tracks[trackIdx].values[i] >= 255) {
                wild++;
            }
            int color = this.colors[i];
            for (int j = 10; j >= 7; j--) {
                int value = this.grid.takeLock(j, color);
                if (value != -1) {
                    this.matchValues[found++] = value;
                    matched[value]++;
                    break;
                }
            }
        }
        // Example: 3 wild values use bonusPoints[8]; 2 to 4 matches use indexes 4 to 6, plus
        // itemCounts[2].
        if (wild >= 2) {
            this.points += addBonus(res, 7 + wild - 2);
        }
        if (found >= 2) {
            this.points += addBonus(res, 4 + found - 2);
            this.points += data.itemCounts[2];
        }
        int singles = 0;
        for (int i = 0; i < 6; i++) {
            if (matched[i] >= 2) {
                this.points += addBonus(res, matched[i] - 2);
            } else if (matched[i] == 1) {
                singles++;
            }
        }
        if (singles == 4) {
            this.points += addBonus(res, 3);
        }
        // A 10 percent chance adds itemCounts[1].
        if (res.randomInt(100) < 10) {
            this.points += data.itemCounts[1];
        }
        // points are not cleared here; tickScore clears them when it banks them.
        if (this.points > 0) {
            this.score += this.points;
            this.dirty = 1;
        }
        this.matchCount = found;
        this.slotCount = 0;
        // Taking no piece resets songTime to 0.
        if (this.matchCount == 0) {
            ctx.songTime = 0;
        }
    }

    public final void tickSlots(GameController ctx, ResourceManager res, int dt) {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].tick(dt);
        }
    }

    /**
     * Draws the backdrop, a box below it to the bottom edge, the effects and then each hint mark.
     */
    public final void drawBoard(ResourceManager res) {
        int topY = res.getFrameHeight(this.animId) - 1;
        res.drawFrame(this.animId, 0, 0, 9);
        res.drawBox(0, topY, res.canvasWidth, res.canvasHeight - topY, 0, 997713);
        res.effects.drawAll(res);
        for (int i = 0; i < 8; i++) {
            if (this.hints[i] > 0) {
                int frame = this.hints[i] - 1;
                // Frame set 112 to 114 by mark count; ((animTick / 1000) + i) % 3 offsets each
                // mark's frame by its position and steps it each second.
                res.drawSprite(112 + frame, ((this.animTick / 1000) + i) % 3, 3, this.hintPos[i].x, this.hintPos[i].y, 20);
            }
        }
    }

    public final void drawSlots(ResourceManager res) {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].draw(res, this.slotPos[i].x, this.slotPos[i].y);
        }
    }

    /**
     * Records the award, queues message 262 + index and returns the points for the caller to add.
     */
    public final int addBonus(ResourceManager res, int index) {
        this.counts[index]++;
        queueMessage(res, index + 262);
        return this.bonusPoints[index];
    }

    /**
     * Banks the pending points, then animates the shown value: a new banked value is picked up
     * only after the previous change has held 250 ms.
     */
    public final void tickScore(ResourceManager res, int dt) {
        if (this.dirty != 0) {
            this.bankedScore += this.points;
            this.points = 0;
            this.dirty = 0;
        }
        this.bankedScore += this.pendingPoints;
        this.pendingPoints = 0;
        // In variant 128, progress is the banked score itself, which is why threshold was scaled
        // by 100.
        if (this.variant == 128 && this.progressMark < this.bankedScore) {
            this.progressMark = this.bankedScore;
        }
        if (this.shownScore != this.prevShown) {
            if (this.scoreAnim >= 250) {
                this.prevShown = this.shownScore;
            } else {
                this.scoreAnim = ResourceManager.min(this.scoreAnim + dt, 250);
            }
        } else if (this.shownScore != this.bankedScore) {
            this.shownScore = this.bankedScore;
            this.scoreAnim = 0;
        }
    }

    public final void drawHud(GameController ctx, ResourceManager res, Level data, int ox, int oy) {
        int pivot;
        int id;
        // The open menu shows only the scrolling label of the cursor entry.
        if (this.phase == 4) {
            res.setFont(138);
            pivot = this.textX + (this.slide / 25);
            res.drawString(281 + this.cursorIndex, pivot, oy + 8, 16777215, 10);
            return;
        }
        // A queued message hides everything else and drops in by slide / 12, 20 pixels at slide
        // 240.
        if (this.pending > 0) {
            res.setFont(137);
            id = this.queue[this.pending - 1];
            if (id >= 262 && id < 272) {
                res.joinNumber(1012, id, this.bonusPoints[id - 262]);
                id = 1012;
            } else if (id == 257 || id == 258) {
                res.joinNumber(1012, id, this.roundCount - this.progress);
                id = 1012;
            } else if (id == 253) {
                // A full bonus of 100 uses message 254 instead of 253.
                if (this.bonus == 100) {
                    id = 254;
                }
                res.joinNumber(1012, id, this.bonus);
                id = 1012;
            }
            res.drawString(id, res.canvasWidth / 2, oy + 8 + this.slide / 12, 16777215, 18);
            return;
        }
        if (oy < res.canvasHeight && ctx.currentIndex != -1) {
            if (this.phase == 3) {
                res.setFont(137);
                res.drawString(252, res.canvasWidth / 2, oy + 8, 16777215, 18);
            } else if (this.hintId != 0) {
                res.setFont(138);
                pivot = this.textX + (this.slide / 25);
                res.joinNumber(1012, this.hintId, this.hintArg);
                res.drawString(1012, pivot, oy + 8, 16777215, 10);
            } else if (this.state != 5) {
                // Drawing the round label arms the idle timer, so the first hint appears after 5 s
                // without input.
                if (this.idleTimer == 0 && this.phase != 0) {
                    this.idleTimer = 5000;
                }
                res.setFont(138);
                // Message 250 for a round not yet played and 251 for a played one, joined with the
                // track label.
                res.joinStrings(1012, this.played[ctx.currentIndex] == 0 ? 250 : 251, data.labelFor(ctx.currentTrack));
                res.drawString(1012, res.canvasWidth / 2 + this.slide / 2, oy + 8, 16777215, 18);
            }
            // The side arrows show only while rounds remain, inset by arrowX while the menu is
            // open.
            if (this.progress < this.roundCount && this.phase != 0) {
                res.drawSprite(97, 2, 6, this.arrowX, oy + 8, 10);
                res.drawSprite(97, 3, 6, res.canvasWidth - this.arrowX, oy + 8, 34);
            }
        }
    }

    /**
     * Shows progressMark against threshold, shifted right in variant 128, and draws the row badges
     * at the same offset.
     */
    public final void drawTitle(ResourceManager res, int ox, int oy) {
        res.setFont(138);
        res.joinTwoNumbers(1012, 249, this.progressMark, this.threshold);
        if (this.variant == 128) {
            res.drawString(1012, ox + 64, 12, 16777215, 18);
        } else {
            res.drawString(1012, ox + 32, 12, 16777215, 18);
        }
        this.grid.drawBadges(res, ox, oy);
        // settled is true only when the title is drawn without horizontal offset; onInput needs
        // it to start a round.
        this.settled = ox == 0;
    }

    public final void drawOverlay(GameController ctx, ResourceManager res, Level data, int ox, int oy) {
        int sx;
        int sy;
        if (oy < res.canvasHeight && ctx.currentIndex != -1) {
            // Milliseconds per beat at the track tempo. Example: 120 gives 500.
            int beat = 60000 / ctx.tempos[data.tracks[ctx.currentTrack].tempo];
            int barTop = 10;
            // pulse falls from 10 toward 0 across each beat of ctx.songTime. Each bar shows values[i]
            // percent of barHeight, and the viewport clips the hidden part from the top.
            int pulse = 10 - ctx.songTime % beat * 10 / beat;
            int barHeight = res.getFrameHeight(104) - 10;
            sx = ox + ((res.getFrameWidth(90) / 2) - 16);
            // Before the current round starts, or during the gauge, the bars use full height with
            // a fixed pulse and no top gap.
            if (ctx.currentIndex != this.lastRound || this.phase == 3) {
                barHeight += 10;
                pulse = 5;
                barTop = 0;
            }
            for (int i = 0; i < 4; i++) {
                int bandHeight = data.tracks[ctx.currentTrack].values[i] * barHeight / 100;
                int width = res.getFrameWidth(104 + i) / 7;
                int clip = barHeight - (bandHeight + pulse);
                res.setViewport(sx, oy + 19 + barTop + clip, width, barHeight - clip);
                // Played rounds draw frame 6 instead of the band frames.
                res.drawSprite(104 + i, this.played[ctx.currentIndex] == 0 ? this.colors[i] : 6, 7, sx, oy + 18, 9);
                sx += width;
            }
            // A zero viewport removes the clip for later drawing.
            res.setViewport(0, 0, 0, 0);
        }
        // The top marker moves right with topMarker and the bottom marker moves left with bottomMarker,
        // both in percent of their span.
        if (this.phase == 3) {
            sx = res.canvasWidth / 2;
            sy = (res.canvasHeight / 2) - 40;
            // Marker positions in percent of their spans; the drawn bars and markers are 100
            // pixels wide around the center.
            int topPct = (100 * this.topMarker) / this.topSpan;
            int bottomPct = (100 * this.bottomMarker) / this.bottomSpan;
            res.drawFrame(99, sx, sy, 18);
            res.setViewport(sx - 50, 0, topPct, 0);
            res.drawFrame(100, sx, sy - 3, 18);
            res.setViewport(sx - 50, 0, 100 - bottomPct, 0);
            res.drawFrame(100, sx, sy + 3, 18);
            res.setViewport(0, 0, 0, 0);
            res.drawFrame(101, (sx - 50) + topPct, sy - 3, 18);
            res.drawFrame(101, (sx + 50) - bottomPct, sy + 3, 18);
        }
    }

    /**
     * Action 1 advances a line in phase 0, stops the gauge in phase 3 and starts a round in phases
     * 1 and 2; action 2 only plays an effect.
     */
    public final void onInput(GameController ctx, ResourceManager res, Level data, int action) {
        if (action == 1) {
            if (this.phase == 0) {
                // The line ends only when no tutorial scene runs and ctx.nextLine reports true;
                // then the paused phase resumes.
                if (ctx.tutorialScene == 0 && ctx.nextLine()) {
                    this.phase = this.lastPhase;
                    return;
                }
            } else if (this.phase != 1 && this.phase != 2) {
                if (this.phase == 3) {
                    // Once stopped, the gauge ignores key 1 until the next round resets gaugeStop.
                    if (this.gaugeStop != 0) {
                        return;
                    }
                    int topPct = (100 * this.topMarker) / this.topSpan;
                    int bottomPct = (100 * this.bottomMarker) / this.bottomSpan;
                    // The markers sit at sx - 50 + topPct and sx + 50 - bottomPct, so diff is how
                    // many percent apart they are. Example: 40 and 57 give |-10 - -7| = 3, which
                    // earns a bonus of 50.
                    int diff = ResourceManager.abs((topPct - 50) - (50 - bottomPct));
                    this.bonus = 0;
                    if (diff == 0) {
                        this.bonus = 100;
                    } else if (diff < 5) {
                        this.bonus = 50;
                    } else if (diff < 10) {
                        this.bonus = 25;
                    }
                    // The bonus banks through dirty together with scoreHand's points.
                    this.points += this.bonus;
                    this.dirty = 1;
                    scoreHand(ctx, res, data, ctx.currentTrack);
                    ctx.stopSong();
                    res.playEffect(res.randomRange(1039, 1040));
                    this.gaugeStop = this.nextToggle;
                    this.nextToggle ^= 17;
                    this.musicDelay = 1000;
                    if (this.bonus > 0) {
                        queueMessage(res, 253);
                        return;
                    }
                    queueMessage(res, 255);
                    return;
                }
            } else {
                // In state 2, key 1 here switches to screen 25 when progressMark is below
                // threshold or all rounds are played.
                if (this.state == 2 && (this.progressMark < this.threshold || this.progress == this.roundCount)) {
                    ctx.state.setScreen(25);
                    return;
                }
                // A round starts only if it has not been played and the title was last drawn
                // without offset.
                if (this.played[ctx.currentIndex] == 0 && this.settled) {
                    this.gaugeStop = 0;
                    ctx.currentTrack = data.order[ctx.currentIndex];
                    data.loadLoops(ctx.currentTrack, ctx.loops);
                    ctx.tempoIndex = data.tracks[ctx.currentTrack].tempo;
                    this.played[ctx.currentIndex] = 1;
                    this.progress++;
                    this.lastRound = ctx.currentIndex;
                    initCountdown(res, data, ctx.currentTrack);
                    // In phase 1 the round scores at once, marks the gauge as stopped and enters
                    // phase 2 with songTime at -1000.
                    if (this.phase == 1) {
                        scoreHand(ctx, res, data, ctx.currentTrack);
                        this.gaugeStop = this.nextToggle;
                        this.nextToggle ^= 17;
                        this.entryCount = countEntries(data);
                        ctx.buildOutput(true);
                        ctx.songTime = -1000;
                        this.phase = 2;
                        return;
                    }
                    this.bottomMarker = 0;
                    this.topMarker = 0;
                    // In phase 2 the gauge starts with both markers at 0 and random spans, and
                    // rollHints places marks from the gain so far.
                    this.topSpan = res.randomRange(2000, 3000);
                    this.bottomSpan = res.randomRange(2000, 3000);
                    this.phase = 3;
                    this.hintId = 0;
                    this.idleTimer = 0;
                    rollHints(res);
                    return;
                }
            }
        } else if (action == 2) {
            res.playEffect(1043);
        }
    }

    /**
     * progressMark counts hits on pieces whose bit is set in hitMask. This happens only
     * outside variant 128, where tickScore drives progressMark instead.
     */
    public final int countHit(GameController ctx, int index) {
        int bit;
        if (this.variant != 128) {
            bit = 1 << this.matchValues[index];
            if ((ctx.activeStates[this.kind].hitMask & bit) == bit) {
                this.progressMark++;
            }
        }
        return this.matchValues[index];
    }

    /**
     * Counts set bits 0 to 5 of flags plus itemCounts 4 to 6. Example: flags 5 and item counts 1,
     * 0 and 2 give 2 + 3 = 5.
     */
    public final int countEntries(Level data) {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (i < 6) {
                if ((this.flags & (1 << i)) != 0) {
                    count++;
                }
            } else {
                count += data.itemCounts[4 + (i - 6)];
            }
        }
        this.noneLeft = count == 0;
        return count;
    }

    public final void advanceCursor(ResourceManager res, Level data, int step) {
        // The loop runs only while something can be picked, so with nothing left the cursor stays
        // put.
        while (this.flags != 0 || data.hasItems()) {
            this.cursorIndex += step;
            // Step 0 tests the current entry first and then moves forward.
            if (step == 0) {
                step = 1;
            }
            // The cursor wraps within 0 to 8. Example: 8 plus 1 becomes 0.
            if (this.cursorIndex < 0) {
                this.cursorIndex = 8;
            }
            if (this.cursorIndex >= 9) {
                this.cursorIndex = 0;
            }
            int i;
            if (this.cursorIndex < 6) {
                i = 1 << this.cursorIndex;
                if ((this.flags & i) != 0) {
                    return;
                }
            } else {
                i = 4 + (this.cursorIndex - 6);
                if (data.itemCounts[i] != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Clears any-piece mode on the row and always allows the exit.
     */
    public final boolean canExit() {
        return this.grid.clearFlag();
    }

    /**
     * Spreads 8 hint positions from the first corner of hintCorners[kind] toward the second. step is
     * a seventh of the gap, so x 10 and 80 give 10, 20, ... 80.
     */
    public final void resetHints() {
        int i;
        int startX = this.hintCorners[this.kind][0].x;
        int startY = this.hintCorners[this.kind][0].y;
        int step = (this.hintCorners[this.kind][1].x - startX) / 7;
        for (i = 0; i < 8; i++) {
            this.hints[i] = 0;
            this.hintPos[i].x = startX;
            this.hintPos[i].y = startY;
            startX += step;
        }
        // Restarts the mark animation from its first frame.
        this.animTick = 0;
    }

    /**
     * Adds hint marks until their total matches pendingGain capped at 24. Each position holds at
     * most 3 and 8 positions hold 24, so the retry loop always finds room.
     */
    public final void rollHints(ResourceManager res) {
        int i;
        int count = ResourceManager.min(this.pendingGain, 24);
        int placed = 0;
        for (int k = 0; k < 8; k++) {
            placed += this.hints[k];
        }
        // Kind 2 only marks the two end positions: 3 when the gain reaches threshold, 2 when there
        // is some gain.
        if (this.kind == 2) {
            if (count >= this.threshold) {
                this.hints[0] = 3;
                this.hints[7] = 3;
                return;
            } else if (count > 0) {
                this.hints[0] = 2;
                this.hints[7] = 2;
                return;
            }
            return;
        }
        while (placed < count) {
            do {
                i = res.randomInt(8);
            } while (this.hints[i] == 3);
            this.hints[i]++;
            placed++;
        }
    }

    public final void refreshLayout(ResourceManager res) {
        int dir = 1;
        // Percent of threshold reached, in thirds. Example: 50 of 100 gives 50 / 33 = 1; a full
        // goal gives 3.
        this.level = ((ResourceManager.min(this.progressMark, this.threshold) * 100) / this.threshold) / 33;
        // Effects are rebuilt from scratch for each slot, alternating direction 1 and -1 from slot
        // to slot.
        res.effects.clearAll();
        for (int i = 0; i < this.slotCount; i++) {
            int x = this.slotPos[i].x;
            int y = this.slotPos[i].y;
            if (this.level == 1) {
                int id = res.effects.emit(x, y, this.fxTable[1][0], 100, -1);
                res.effects.place(id, dir, i);
            }
            if (this.level > 1) {
                // Above level 1, state 3 surrounds each slot with four effects 20 pixels to the
                // sides and 10 above and below.
                if (this.state == 3) {
                    for (int k = 0; k < 4; k++) {
                        int dx = k == 1 ? 20 : k == 3 ? -20 : 0;
                        int dy = k == 0 ? 10 : k == 2 ? -10 : 0;
                        int id = res.effects.emit(x + dx, y + dy, this.fxTable[1][1], 300, -1);
                        res.effects.place(id, dir, i);
                    }
                } else {
                    int id = res.effects.emit(x, y, this.fxTable[1][1], 100, -1);
                    res.effects.place(id, dir, i);
                }
            }
            dir = -dir;
        }
        // The last match count joins pendingGain once, then is cleared so later calls add nothing.
        this.pendingGain += this.matchCount;
        this.matchCount = 0;
    }

    /**
     * Places a slot of the given type at a free tile position chosen by matchCount, then keeps the
     * slots sorted by y.
     */
    public final void addSlot(GameController ctx, int type) {
        int i = this.slotCount++;
        this.slots[i].load(ctx.context, type + 142, 1212);
        this.slots[i].setStep(type);
        // period is basePeriods divided by tempoIndex + 1, plus up to 10 of jitter. Example: cost 300 and
        // tempoIndex 2 give about 100. The + 1 keeps a tempoIndex of 0 from dividing by zero.
        this.slots[i].period = (this.basePeriods[type] / (ctx.tempoIndex + 1)) + ctx.context.randomRange(-10, 10);
        boolean duplicate = true;
        // first is 0 + 1 + ... + (matchCount - 1), so each matchCount draws from its own run of
        // tileTable. A count of 1 uses entry 0, 2 uses entries 1 and 2, 3 uses entries 3 to 5, and
        // 4 uses entries 6 to 9, which together fill all 10 entries.
        int first = 0;
        for (int n = 1; n < this.matchCount; n++) {
            first += n;
        }
        int pick;
        // pick a free tile position, retrying while it is already taken
        while (duplicate) {
            // matchCount must be 1 to 4 here: 0 would make randomInt(0) the bound and 5 would read
            // past tileTable.
            pick = first + ctx.context.randomInt(this.matchCount);
            this.slotPos[i].x = this.tileTable[pick].x;
            this.slotPos[i].y = this.tileTable[pick].y;
            duplicate = false;
            for (int j = 0; j < i && !duplicate; j++) {
                if (this.slotPos[i].x == this.slotPos[j].x && this.slotPos[i].y == this.slotPos[j].y) {
                    duplicate = true;
                }
            }
        }
        // sort slots by y so they are drawn back to front
        boolean swapped = true;
        // After each swap the scan restarts from the first slot. A swap moves type, step and
        // period by reloading both slots and swaps their positions.
        while (swapped) {
            swapped = false;
            for (int k = 0; k < this.slotCount - 1; k++) {
                if (this.slotPos[k].y > this.slotPos[k + 1].y) {
                    int f1 = this.slots[k].frame - 142;
                    int f2 = this.slots[k + 1].frame - 142;
                    this.slots[k].load(ctx.context, f2 + 142, 1212);
                    this.slots[k + 1].load(ctx.context, f1 + 142, 1212);
                    this.slots[k].setStep(f2);
                    this.slots[k + 1].setStep(f1);
                    this.slots[k].period = (this.basePeriods[f2] / (ctx.tempoIndex + 1)) + ctx.context.randomRange(-10, 10);
                    this.slots[k + 1].period = (this.basePeriods[f1] / (ctx.tempoIndex + 1)) + ctx.context.randomRange(-10, 10);
                    int tx = this.slotPos[k].x;
                    int ty = this.slotPos[k].y;
                    this.slotPos[k].x = this.slotPos[k + 1].x;
                    this.slotPos[k].y = this.slotPos[k + 1].y;
                    this.slotPos[k + 1].x = tx;
                    this.slotPos[k + 1].y = ty;
                    swapped = true;
                    break;
                }
            }
        }
    }

    /**
     * Plays lineIds[code] and pauses in phase 0; key 1 restores lastPhase.
     */
    public final void stopWith(GameController ctx, int code) {
        ctx.initLine(this.lineIds[code], -1);
        this.lastPhase = this.phase;
        this.phase = 0;
        this.hintId = 0;
        this.idleTimer = 0;
    }

    /**
     * Pushes the id on top of the queue and starts the 240 ms drop-in.
     */
    public final void queueMessage(ResourceManager res, int id) {
        this.queue[this.pending++] = id;
        this.slide = 240;
    }

    /**
     * Moves to the next hint in the cycle 256, then 209 (goal), then 257 (rounds left), then back
     * to 256, skipping entries that do not fit the current phase, state or progress.
     */
    public final void showHint(ResourceManager res) {
        int id;
        int last = this.hintId;
        if (last == 0) {
            id = 256;
        } else if (last == 256) {
            id = 209;
        } else if (last >= 209 && last <= 218) {
            id = 257;
        } else if (last == 257 || last == 258) {
            id = 256;
        } else {
            id = last;
        }
        if (id == 256 && this.phase == 1) {
            id = 209;
        }
        if (id == 209 && this.state != 0) {
            id = 257;
        }
        if (id == 257 && this.progress == this.roundCount) {
            id = 256;
        }
        this.hintArg = 0;
        this.hintId = id;
        if (this.hintId == 256) {
            this.hintArg = this.bankedScore;
        } else if (this.hintId == 209) {
            if (this.variant == 128) {
                // Goal hints: 210 in variant 128, and 209 + kind - 1 in variant 64, for example
                // 213 for kind 5.
                this.hintId++;
            } else if (this.variant == 64) {
                this.hintId += (this.kind - 2) + 1;
            }
            this.hintArg = this.threshold;
        } else if (this.hintId == 257) {
            if (this.progress == this.roundCount - 1) {
                this.hintId = 258;
            }
            this.hintArg = this.roundCount - this.progress;
        }
        res.joinNumber(1012, this.hintId, this.hintArg);
        // Starts the text just off the right edge so it scrolls across; the slide ending then
        // calls showHint again.
        this.textX = -res.getStringWidth(1012);
        this.slide = (res.canvasWidth - this.textX) * 25;
    }
}
