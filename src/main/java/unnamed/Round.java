package unnamed;

public final class Round {
    public int kind;
    public int variant;
    public int phase;
    public int lastPhase;
    public int[] frameIds = new int[3];
    public Drop grid;
    public boolean hasChanged;
    public int progress;
    public byte[] scoreDigits = new byte[12];
    public byte flags;
    public int target;
    public int state;
    public int dirty;
    public int pendingPoints;
    public int points;
    public int score;
    public int bankedScore;
    public int shownScore;
    public int prevShown;
    public int scoreAnim;
    public boolean isCleared;
    public int[] counts = new int[10];
    public int[] rates = new int[10];
    public int pending;
    public int[] queue = new int[40];
    public int queueTimer;
    public int slide;
    public int startY;
    public boolean noneLeft;
    public boolean needsInit;
    public int threshold;
    public int progressMark;
    public int cursorX;
    public int cursorY;
    public int areaW;
    public int areaH;
    public int bonus;
    public int hintType;
    public int hintArg;
    public int idleTimer;
    public int pauseTimer;
    public int nextToggle;
    public int lastSlot;
    public int accum;
    public int lastAccum;
    public int stepSize;
    public int bonusUnit;
    public int threshold2;
    public int limit;
    public int[] colors = new int[4];
    public Slot[] slots = new Slot[6];
    public DrawOffset[] slotPos = new DrawOffset[6];
    public DrawOffset[] tileTable = new DrawOffset[10];
    public int[] slotCost = new int[6];
    public int pendingGain;
    public int cursorIndex;
    public int totalWeight;
    public int shakeX;
    public int gainTimer;
    public int matchCount;
    public int slotCount;
    public int[] matchSlots = new int[4];
    public int level;
    public int animTick;
    public int[] hints = new int[8];
    public DrawOffset[] hintPos = new DrawOffset[8];
    public DrawOffset[][] stepTable = new DrawOffset[11][2];
    public int[] timers = new int[3];
    public int[] timerStep = new int[3];
    public int[][] fxTable = new int[2][2];
    public int flashTimer;
    public int animId;

    // Row of 11 pieces; entries 7 to 10 are the ones that can be locked and taken.
    static final class Drop {
        public int elapsed = -1;
        public int baseY;
        public int frame;
        public int[] pieceCounts = new int[6];
        public int[] pairCounts = new int[2];
        public int[] assigned = new int[11];
        public int[] assignedSide = new int[11];
        public DrawOffset[] basePos = new DrawOffset[11];
        public DrawOffset[] curPos = new DrawOffset[11];
        public DrawOffset[] offsets = new DrawOffset[11];
        public int[] lockState = new int[11];
        public int[] lockStart = new int[11];
        public int[] lockAge = new int[11];
        public int[] prevAssigned = new int[11];
        public int[] prevSide = new int[11];
        public boolean dirty;
        public boolean resetFlag;
        public int moves;
        public int prevMoves;
        public int totalPairs;
        public int pairLeft;
        public int pairPos;
        public int pairSize;
        public int mode;
        public int hitCount;

        /**
         * elapsed starts at -1 and setup sets it to 0, so the offsets are allocated only on the
         * first load and later loads reuse them. writeState releases these frames.
         */
        public final void loadTiles(ResourceManager res) {
            if (elapsed == -1) {
                for (int i = 0; i < 11; i++) {
                    DrawOffset[] offs = this.basePos;
                    int slot = i;
                    offs[slot] = res.decoder.newDrawOffset();
                    offs = this.curPos;
                    offs[slot] = res.decoder.newDrawOffset();
                    offs = this.offsets;
                    offs[slot] = res.decoder.newDrawOffset();
                }
            }
            res.loadFrames(108);
            res.loadFrames(102);
            res.loadFrames(103);
        }

        public final void setup(ResourceManager res, int mode, byte[] gems, byte[] pairs) {
            int i;
            this.mode = mode;
            this.hitCount = 0;
            for (i = 0; i < 6; i++) {
                this.pieceCounts[i] = gems[i];
            }
            this.pairCounts[0] = pairs[0];
            this.pairCounts[1] = pairs[1];
            this.totalPairs = this.pairCounts[0] + this.pairCounts[1];
            if (this.totalPairs > 0) {
                // Example: 24 pieces and 4 badged pieces give pairSize 6, so about one badge falls
                // in each run of 6 pieces dealt. Without badges this is skipped, so the division
                // never sees zero.
                this.pairSize = (totalCount() / this.totalPairs);
                this.pairLeft = res.randomInt(this.pairSize);
                this.pairPos = (this.pairSize - this.pairLeft) - 1;
            }
            // Width of one piece: frame 108 holds 6 pieces side by side.
            i = res.getFrameWidth(108) / 6;
            int rowHeight = res.getFrameHeight(109);
            // Slots 0 to 6 stack upward in a column at x 3, one row height plus 3 apart. Slots 7
            // to 10 sit in a line at 81, one piece width plus 2 apart. These y values count from
            // the bottom of the canvas.
            int[] xy = new int[]{3, 179, 3, 179 - ((rowHeight + 3) * 1), 3, 179 - ((rowHeight + 3) * 2), 3, 179 - ((rowHeight + 3) * 3), 3, 179 - ((rowHeight + 3) * 4), 3, 179 - ((rowHeight + 3) * 5), 3, 179 - ((rowHeight + 3) * 6), 76, 81, 76 + ((i + 2) * 1), 81, 76 + ((i + 2) * 2), 81, 76 + ((i + 2) * 3), 81};
            this.elapsed = 0;
            this.frame = 0;
            this.dirty = false;
            this.resetFlag = false;
            this.baseY = res.getFrameHeight(108);
            int index = 0;
            for (i = 0; i < 11; i++) {
                this.assigned[i] = -1;
                this.assignedSide[i] = -1;
                this.basePos[i].x = xy[index];
                index++;
                this.basePos[i].y = res.canvasHeight - xy[index];
                index++;
                this.offsets[i].y = 0;
                this.offsets[i].x = 0;
                this.lockState[i] = 0;
            }
        }

        /**
         * Deals a new piece into slot, or leaves it at -1 once every piece count is zero.
         */
        public final void assignSlot(ResourceManager res, int slot) {
            this.assigned[slot] = -1;
            this.assignedSide[slot] = -1;
            if (isEmpty()) {
                return;
            }
            int side;
            // Mode 2 deals a fixed opening of four pieces of value 0, then 1, 0, 1 and 0, none
            // with a side badge.
            if (this.mode == 2 && this.hitCount < 8) {
                if (this.hitCount < 4) {
                    side = 0;
                } else {
                    side = (this.hitCount & 1) == 1 ? 0 : 1;
                }
                this.pieceCounts[side]--;
                this.assigned[slot] = side;
                this.hitCount++;
                return;
            }
            int pick;
            // This ends because isEmpty returned false: a positive sum means at least one count is
            // above zero.
            do {
                pick = res.randomInt(6);
            } while (this.pieceCounts[pick] == 0);
            this.pieceCounts[pick]--;
            this.assigned[slot] = pick;
            // pairLeft is tested before it is decremented, so the piece dealt when it reaches 0
            // gets the badge. The side is drawn in proportion to the badges left on each side.
            // pairPos holds what was left of the previous window, so the next gap is that
            // remainder plus a fresh random offset.
            if (this.totalPairs > 0 && this.pairLeft-- == 0) {
                side = res.randomInt(this.totalPairs) < this.pairCounts[0] ? 0 : 1;
                this.assignedSide[slot] = side;
                this.pairCounts[side]--;
                this.totalPairs--;
                this.pairLeft = res.randomInt(this.pairSize) + this.pairPos;
                this.pairPos = (this.pairSize - (this.pairLeft - this.pairPos)) - 1;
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
            if (totalCount() == 0) {
                return true;
            }
            return false;
        }

        /**
         * Always returns true; it only ends the any-piece mode set by applyMove mode 6.
         */
        public final boolean clearFlag() {
            this.resetFlag = false;
            return true;
        }

        /**
         * Advances the row by dt. Returns true only on the step where the row comes to rest: the
         * previous step moved something and this one moved nothing.
         */
        public final boolean step(ResourceManager res, int dt) {
            int i;
            int steps;
            int prev = this.elapsed;
            this.elapsed += dt;
            // The distance moved is the number of 4-unit boundaries crossed, so short dt values
            // still add up. Example: elapsed 6 plus dt 5 gives 11 / 4 - 6 / 4 = 1.
            steps = (this.elapsed / 4) - (prev / 4);
            this.frame = (this.elapsed / 62) % 4;
            this.prevMoves = this.moves;
            this.moves = 0;
            if (this.dirty) {
                // apply one pending change per step
                for (i = 0; i < 11; i++) {
                    if (this.assigned[i] != this.prevAssigned[i] || this.assignedSide[i] != this.prevSide[i]) {
                        this.assigned[i] = this.prevAssigned[i];
                        this.assignedSide[i] = this.prevSide[i];
                        return false;
                    }
                }
                this.dirty = false;
                // Setting prevMoves to 11 lets the next quiet step report that the row has settled
                // after the change.
                this.prevMoves = 11;
            }
            // Runs from slot 10 down, so a piece handed into slot i is not handed on again in the
            // same step.
            for (i = 10; i >= 0; i--) {
                if (this.assigned[i] == -1) {
                    int j = i - 1;
                    // Slot 0 is fed from the supply. A new piece starts at x -12 at row 0's height
                    // and slides in from there.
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
                    if (this.curPos[i].x < this.basePos[i].x) {
                        this.curPos[i].x = ResourceManager.min(this.curPos[i].x + steps, this.basePos[i].x);
                        this.moves++;
                    }
                    if (this.curPos[i].y < this.basePos[i].y) {
                        this.curPos[i].y = ResourceManager.min(this.curPos[i].y + steps, this.basePos[i].y);
                        this.moves++;
                    }
                    // A nonzero offsets.y means takeLock has lifted the piece. It rises at half
                    // speed up to baseY; then a locked piece starts its timer and is removed when
                    // lockAge reaches 5. That keeps lockAge within frames 0 to 4, which drawBadges
                    // draws.
                    if (this.offsets[i].y != 0) {
                        if (this.offsets[i].y < this.baseY) {
                            this.offsets[i].y = ResourceManager.min(this.offsets[i].y + (steps / 2), this.baseY);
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
            if (this.prevMoves <= 0 || this.moves != 0) {
                return false;
            }
            return true;
        }

        /**
         * Pieces in lock state 2 are hidden here while drawBadges shows their timer. Slots 0 to 6
         * use frame 109, slots 7 to 10 use frame 108.
         */
        public final void draw(ResourceManager res, int ox, int oy) {
            res.drawBox(this.basePos[0].x + ox, this.basePos[0].y + oy, 12, 109, 2171970, 2171970);
            res.drawBox(this.basePos[7].x + ox, this.basePos[7].y + oy, 90, 21, 2171970, 2171970);
            for (int i = 0; i < 11; i++) {
                if (this.assigned[i] >= 0) {
                    int x = ((this.curPos[i].x + ox) + this.offsets[i].x) + 0;
                    int y = (this.curPos[i].y - this.offsets[i].y) + 0;
                    if (this.lockState[i] < 2) {
                        if (i < 7) {
                            res.drawSprite(109, this.assigned[i], 6, x, y, 9);
                        } else {
                            res.drawSprite(108, this.assigned[i], 6, x, y, 9);
                        }
                    }
                }
            }
        }

        public final void drawBadges(ResourceManager res, int ox, int oy) {
            int ga = res.getFrameWidth(109) / 6;
            for (int i = 0; i < 11; i++) {
                if (this.assigned[i] >= 0) {
                    int x = ((this.curPos[i].x + ox) + this.offsets[i].x) + 0;
                    int y = (this.curPos[i].y - this.offsets[i].y) + 0;
                    // Side badges show only while the piece is not lifted.
                    if (this.assignedSide[i] != -1 && this.offsets[i].y == 0) {
                        if (i < 7) {
                            res.drawSprite(111, this.assignedSide[i], 2, (x + ga) + 5, y, 9);
                        } else {
                            res.drawSprite(110, this.assignedSide[i], 2, x + 0, y - 3, 12);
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

        public final void clearLocks() {
            for (int i = 7; i < 11; i++) {
                this.lockState[i] = 0;
            }
        }

        /**
         * Locks at most one of slots 7 to 10 per call, scanning from slot 10 down. Side 1 pieces
         * are preferred when value is 85 or more, then side 0 pieces at 45 or more, then pieces
         * with no badge at any value. In any-piece mode the first unlocked slot is taken, whatever
         * it holds.
         */
        public final void lockTiles(int pri, int value) {
            int order = 1;
            while (order >= -1) {
                for (int i = 10; i >= 7; i--) {
                    if (this.resetFlag) {
                        if (this.lockState[i] == 0) {
                            this.lockState[i] = 1;
                            return;
                        }
                    } else if (this.assigned[i] == pri && this.lockState[i] == 0 && this.assignedSide[i] == order
                            && (order == -1 || value >= (order == 0 ? 45 : 85))) {
                        this.lockState[i] = 1;
                        return;
                    }
                }
                order--;
            }
        }

        /**
         * Starts the lift of a locked piece that is not yet lifted and returns its value.
         * offsets.y of 1 is what step reads as lifted. Returns -1 otherwise.
         */
        public final int takeLock(int slot, int pri) {
            if ((this.assigned[slot] == pri || this.resetFlag) && this.offsets[slot].y == 0 && this.lockState[slot] == 1) {
                this.offsets[slot].x = 0;
                this.offsets[slot].y = 1;
                return this.assigned[slot];
            }
            return -1;
        }

        /**
         * Writes the changed row into prevAssigned and sets dirty; step then copies it back one
         * slot per call.
         */
        public final void applyMove(ResourceManager res, int pri, int mode) {
            int count = 0;
            int i;
            int pick;
            switch (mode) {
                case 5:
                    for (i = 0; i < 11; i++) {
                        this.prevAssigned[i] = this.assigned[i];
                        this.prevSide[i] = this.assignedSide[i];
                        if (!(this.prevAssigned[i] == pri || this.prevAssigned[i] == -1)) {
                            count++;
                        }
                    }
                    // count > 0 guarantees the retry loop finds a piece of another value. Every
                    // piece holding the chosen value b turns into pri.
                    if (count > 0) {
                        int b;
                        do {
                            pick = res.randomInt(this.prevAssigned.length);
                        } while (this.prevAssigned[pick] == pri || this.prevAssigned[pick] == -1);
                        b = this.prevAssigned[pick];
                        for (i = 0; i < 11; i++) {
                            if (this.prevAssigned[i] == b) {
                                this.prevAssigned[i] = pri;
                            }
                        }
                        break;
                    }
                    break;
                // Mode 6 changes no piece. It makes lockTiles and takeLock accept any piece until
                // clearFlag runs.
                case 6:
                    this.resetFlag = true;
                    return;
                default:
                    for (i = 0; i < 11; i++) {
                        this.prevAssigned[i] = this.assigned[i];
                        this.prevSide[i] = this.assignedSide[i];
                        if (!(this.prevAssigned[i] == -1 || this.prevAssigned[i] == pri)) {
                            count++;
                        }
                    }
                    // At most 3 other pieces change. Each changed slot becomes pri and stops
                    // qualifying, so capping by count lets the loop end.
                    int toPick = ResourceManager.min(count, 3);
                    while (toPick > 0) {
                        pick = res.randomInt(this.prevAssigned.length);
                        if (this.prevAssigned[pick] != -1 && this.prevAssigned[pick] != pri) {
                            this.prevAssigned[pick] = pri;
                            toPick--;
                        }
                    }
                    break;
            }
            this.dirty = true;
        }

        /**
         * Shuffles the whole row. -2 marks free targets, and each piece goes to a random free one,
         * so all 11 are placed exactly once. This relies on assigned never holding -2.
         */
        public final void readState(ResourceManager res) {
            int i;
            int pick;
            for (i = 0; i < this.prevAssigned.length; i++) {
                this.prevAssigned[i] = -2;
            }
            for (i = 0; i < this.assigned.length; i++) {
                do {
                    pick = res.randomInt(this.prevAssigned.length);
                } while (this.prevAssigned[pick] != -2);
                this.prevAssigned[pick] = this.assigned[i];
                this.prevSide[pick] = this.assignedSide[i];
            }
            this.dirty = true;
        }

        public final void writeState(ResourceManager res) {
            res.releaseFrames(108);
            res.releaseFrames(102);
            res.releaseFrames(103);
        }
    }

    /**
     * Reads entry 1262 in order: 10 tile positions, then two corners for each kind from 2 to 10.
     * Each position is two 4-byte ints, 80 bytes and then 144. Rows 0 and 1 of stepTable stay
     * null, so kind must be from 2 to 10.
     */
    public final void loadAssets(ResourceManager res) {
        int i;
        int i2;
        this.grid = new Drop();

        res.loadEntry(1262);
        for (i = 0; i < 10; i++) {
            DrawOffset[] drawOffsetArr = this.tileTable;
            drawOffsetArr[i] = res.decoder.newDrawOffset();
            this.tileTable[i].y = 0;
            this.tileTable[i].x = 0;
            this.tileTable[i].x = res.readInt(res.currentData, res.dataOffset);
            res.dataOffset += 4;
            this.tileTable[i].y = res.readInt(res.currentData, res.dataOffset);
            res.dataOffset += 4;
        }

        for (i = 2; i < 11; i++) {
            for (i2 = 0; i2 < 2; i2++) {
                this.stepTable[i][i2] = res.decoder.newDrawOffset();
                this.stepTable[i][i2].y = 0;
                this.stepTable[i][i2].x = 0;
                this.stepTable[i][i2].x = res.readInt(res.currentData, res.dataOffset);
                res.dataOffset += 4;
                this.stepTable[i][i2].y = res.readInt(res.currentData, res.dataOffset);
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
        // addSlot turns these costs into slot x: the cost divided by cursorPos + 1, plus jitter.
        this.slotCost[0] = 200;
        this.slotCost[1] = 300;
        this.slotCost[2] = 200;
        this.slotCost[3] = 300;
        this.slotCost[4] = 300;
        this.slotCost[5] = 200;
        // The rates index matches useSlot. Indexes 0 to 2 are 2 to 4 taken pieces of one value, 3
        // is four different values, 4 to 6 are 2 to 4 matches, and 7 to 9 are 2 to 4 wild values.
        // Message ids 262 to 271 are these indexes plus 262.
        this.rates[0] = 100;
        this.rates[1] = 250;
        this.rates[2] = 1000;
        this.rates[3] = 500;
        this.rates[4] = 50;
        this.rates[5] = 100;
        this.rates[6] = 250;
        this.rates[7] = 50;
        this.rates[8] = 200;
        this.rates[9] = 500;
        for (i = 0; i < 3; i++) {
            this.timers[i] = 0;
        }
        this.timerStep[0] = 500;
        this.timerStep[1] = 1000;
        this.timerStep[2] = 2000;
        // Row 0 is the effect range used in updateLevel; row 1 holds the two effects placed by
        // refreshLayout.
        this.fxTable[0][0] = 4;
        this.fxTable[0][1] = 5;
        this.fxTable[1][0] = 6;
        this.fxTable[1][1] = 7;
        this.needsInit = false;
    }

    /**
     * Bit 1 of flags forces variant 64 and rewrites the stored flags to bit 64 without bit
     * 128. Otherwise variant is 128 or 0, taken from bit 128.
     */
    public final void loadLevel(GameController ctx, ResourceManager res, Level data, int kind) {
        int i;
        int i2;
        this.grid.loadTiles(res);
        this.kind = kind;
        if ((ctx.activeStates[this.kind].flags & 1) == 1) {
            this.variant = 64;
            ctx.activeStates[this.kind].flags &= -129;
            ctx.activeStates[this.kind].flags |= 64;
        } else {
            this.variant = ctx.activeStates[this.kind].flags & 128;
        }
        // The frameIds index matches the stopWith code: 0 at start, 1 when all rounds end below
        // the threshold, 2 when the threshold is reached. Kinds 9 and 10 ignore the variant.
        switch (this.kind) {
            case 2:
            case 3:
                this.frameIds[0] = this.variant != 64 ? 560 : 621;
                this.frameIds[2] = this.variant != 64 ? 562 : 623;
                this.frameIds[1] = this.variant != 64 ? 567 : 624;
                break;
            case 4:
                this.frameIds[0] = this.variant != 64 ? 569 : 625;
                this.frameIds[2] = this.variant != 64 ? 572 : 627;
                this.frameIds[1] = this.variant != 64 ? 575 : 628;
                break;
            case 5:
                this.frameIds[0] = this.variant != 64 ? 577 : 629;
                this.frameIds[2] = this.variant != 64 ? 579 : 631;
                this.frameIds[1] = this.variant != 64 ? 581 : 632;
                break;
            case 6:
                this.frameIds[0] = this.variant != 64 ? 583 : 633;
                this.frameIds[2] = this.variant != 64 ? 585 : 635;
                this.frameIds[1] = this.variant != 64 ? 587 : 636;
                break;
            case 7:
                this.frameIds[0] = this.variant != 64 ? 589 : 637;
                this.frameIds[2] = this.variant != 64 ? 597 : 639;
                this.frameIds[1] = this.variant != 64 ? 599 : 640;
                break;
            case 8:
                this.frameIds[0] = this.variant != 64 ? 602 : 641;
                this.frameIds[2] = this.variant != 64 ? 604 : 642;
                this.frameIds[1] = this.variant != 64 ? 606 : 643;
                break;
            case 9:
                this.frameIds[0] = 608;
                this.frameIds[2] = 609;
                this.frameIds[1] = 612;
                break;
            case 10:
                this.frameIds[0] = 614;
                this.frameIds[2] = 618;
                this.frameIds[1] = 620;
                break;
        }
        // Kinds 2 to 10 map to frames 81 to 89.
        this.animId = (kind - 2) + 81;
        res.loadFrames(this.animId);
        res.loadFrames(104);
        res.loadFrames(99);
        res.loadFrames(112);
        // needsInit resumes a level in progress: slots are rebuilt from their current frames and
        // nothing else is reset.
        if (this.needsInit) {
            if (this.phase == 2) {
                ctx.buildOutput(true);
            }
            this.needsInit = false;
            this.flashTimer = 0;
            this.hasChanged = false;
            for (i = 0; i < 6; i++) {
                i2 = this.slots[i].frameIndex(142);
                this.slots[i].load(res, i2 + 142, 1212);
                this.slots[i].setFrame(i2 + 0);
                this.slots[i].x = (this.slotCost[i2] / (ctx.cursorPos + 1)) + ctx.context.randomRange(-10, 10);
            }
        } else {
            for (i = 0; i < 6; i++) {
                this.slots[i].load(res, i + 142, 1212);
            }
            this.phase = 1;
            this.progress = 0;
            this.target = data.targetCount;
            for (i = 0; i < 12; i++) {
                this.scoreDigits[i] = (byte) 0;
            }
            for (i = 0; i < 10; i++) {
                this.counts[i] = 0;
            }
            this.flags = data.startFlags;
            this.totalWeight = countFlags(data);
            this.cursorIndex = 0;
            advanceCursor(res, data, 0);
            this.isCleared = false;
            this.dirty = 0;
            this.score = 0;
            this.prevShown = 0;
            this.shownScore = 0;
            this.bankedScore = 0;
            this.pauseTimer = 0;
            this.nextToggle = 1;
            this.points = 0;
            this.threshold = ctx.activeStates[this.kind].type;
            // In variant 128 progressMark follows banked score rather than hits, so the threshold
            // is scaled by 100 to match.
            if (this.variant == 128) {
                this.threshold *= 100;
            }
            this.progressMark = 0;
            this.pendingGain = 0;
            this.lastSlot = -1;
            this.state = 0;
            this.shakeX = 0;
            this.gainTimer = 0;
            this.matchCount = 0;
            this.slotCount = 0;
            this.pending = 0;
            this.queueTimer = 0;
            this.slide = 0;
            this.hintType = 0;
            this.idleTimer = 0;
            this.hasChanged = false;
            this.flashTimer = 0;
            resetSlots();
            refreshLayout(res);
            this.grid.setup(res, this.kind, ctx.activeStates[this.kind].pattern, ctx.activeStates[this.kind].pair);
            // This leaves phase 0 with lastPhase 1, so the opening line plays and key 1 then
            // returns to phase 1.
            stopWith(ctx, 0);
        }
    }

    public final void leaveLevel(GameController ctx, ResourceManager res) {
        this.grid.writeState(res);
        ctx.reset2();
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
     * Returns false only once state 5 is reached with no queued message and the slide finished.
     */
    public final boolean updateLevel(GameController ctx, ResourceManager res, Level data, int dt) {
        int adj;
        if (this.phase == 4) {
            adj = -10;
        } else {
            adj = 0;
        }
        // shakeX eases toward -10 while the menu is open and back to 0 otherwise. drawHud uses it
        // as the inset of the arrow sprites.
        if (this.shakeX != adj) {
            this.shakeX = ctx.adjustPitch(this.shakeX, adj, 25);
        }
        if (this.idleTimer > 0) {
            this.idleTimer = ResourceManager.max(this.idleTimer - dt, 0);
            if (this.idleTimer == 0) {
                showHint(res);
            }
        }
        if (this.slide != 0) {
            if (this.slide > 0) {
                this.slide = ResourceManager.max(this.slide - dt, 0);
            } else {
                this.slide = ResourceManager.min(this.slide + dt, 0);
            }
            // In the menu the label scroll restarts from the right edge when it finishes, so it
            // keeps repeating.
            if (this.slide == 0) {
                if (this.phase == 4) {
                    // drawHud draws at startY + slide / 25, so the text starts at the right edge
                    // and moves one pixel per 25 units of dt until it is fully off the left.
                    // Example: width 240 and text 100 wide give slide 8500.
                    this.slide = (res.canvasWidth - this.startY) * 25;
                } else {
                    if (this.hintType != 0) {
                        showHint(res);
                    }
                }
            }
        }
        // Queued messages show newest first. Each stays 2000 units, then the next one rises in
        // from 20 pixels lower (240 / 12).
        if (this.pending > 0) {
            this.queueTimer += dt;
            if (this.queueTimer > 2000) {
                this.pending--;
                this.queueTimer = 0;
                this.slide = 240;
            }
        }
        if (res.isPressed(ctx.pageCount & 16384) && this.kind != 2) {
            this.progressMark = this.threshold;
            this.pendingGain += this.threshold;
            this.progress = this.target;
            refreshLayout(res);
        }
        // This is the phase 3 timing gauge: both markers run with dt, and reaching either end
        // scores with no bonus. nextToggle swaps between 1 and 16, and a nonzero pauseTimer blocks
        // key 1 in phase 3.
        if (this.phase == 3) {
            if (this.pauseTimer == 0) {
                this.cursorX = ResourceManager.min(this.cursorX + dt, this.areaW);
                this.cursorY = ResourceManager.min(this.cursorY + dt, this.areaH);
                if (this.cursorX == this.areaW || this.cursorY == this.areaH) {
                    ctx.reset2();
                    this.pauseTimer = this.nextToggle;
                    this.nextToggle ^= 17;
                    scoreHand(ctx, res, data, ctx.currentTrack);
                    this.flashTimer = 1;
                    pushEvent(res, 255);
                }
            } else if (ctx.phase > 250) {
                this.totalWeight = countFlags(data);
                this.phase = 2;
            }
        } else {
            if (this.phase == 4) {
                if (res.isPressed(520)) {
                    advanceCursor(res, data, -1);
                    this.startY = -res.getStringWidth(281 + this.cursorIndex);
                    this.slide = (res.canvasWidth / 2 - this.startY) * 25;
                } else if (res.isPressed(2052)) {
                    advanceCursor(res, data, 1);
                    this.startY = -res.getStringWidth(281 + this.cursorIndex);
                    this.slide = (res.canvasWidth / 2 - this.startY) * 25;
                } else if (res.isPressed(8194)) {
                    this.phase = 5;
                    this.slide = 2 * ctx.context.canvasWidth;
                } else if (res.isPressed(1040)) {
                    this.grid.clearLocks();
                    // Entries 0 to 5 are the set bits of flags. The cursor rests only on set bits,
                    // so this toggle clears one. The loop turns the bit back into its index.
                    if (this.cursorIndex < 6) {
                        int bit = (1 << this.cursorIndex);
                        this.flags = (byte) (this.flags ^ bit);
                        int piece = 0;
                        while (bit != 1) {
                            bit >>= 1;
                            piece++;
                        }
                        pushEvent(res, piece + 272);
                        this.grid.applyMove(res, piece, 0);
                        ctx.reset2();
                        res.playEffect(piece + 1044);
                        if (this.lastPhase == 2) {
                            this.flashTimer = 1000;
                        }
                    } else {
                        // Entries 6 to 8 use itemCounts 4 to 6. Item 4 shuffles the row, 5 turns
                        // all of one value into extra, and 6 enters any-piece mode and
                        // reselects the round so its locks are placed again.
                        int item = 4 + (this.cursorIndex - 6);
                        data.itemCounts[item] = (byte) (data.itemCounts[item] - 1);
                        pushEvent(res, (item - 4) + 278);
                        if (item == 4) {
                            this.grid.readState(res);
                        } else {
                            this.grid.applyMove(res, ctx.activeStates[this.kind].extra, item);
                            if (item == 6) {
                                selectTrack(ctx, data, ctx.currentIndex, 0);
                            }
                        }
                        ctx.reset2();
                        res.playEffect(res.randomRange(1036, 1038));
                        if (this.lastPhase == 2) {
                            this.flashTimer = 1000;
                        }
                    }
                    // noneLeft keeps the menu shut until countFlags runs again.
                    this.noneLeft = true;
                    advanceCursor(res, data, 0);
                    this.phase = 5;
                    this.slide = 2 * ctx.context.canvasWidth;
                }
            } else if (this.phase != 5) {
                if (this.phase != 0 && this.phase != 3) {
                    // The menu opens only while no message is queued and the state is 0 or 3.
                    if ((this.state == 0 || this.state == 3) && !this.noneLeft) {
                        if (ctx.soundMuted && this.pending == 0) {
                            if (res.isPressed(129)) {
                                this.lastPhase = this.phase;
                                this.phase = 4;
                                this.startY = -res.getStringWidth(281 + this.cursorIndex);
                                this.slide = (res.canvasWidth / 2 - this.startY) * 25;
                                this.hintType = 0;
                                this.idleTimer = 0;
                            }
                        }
                    }
                }
            }
            // The state machine waits until queued messages have shown. State 0 goes to 2 when the
            // threshold is reached (line 2), or to 4 when every round is played outside a
            // countdown. State 2 queues continue (261) if rounds remain, otherwise finish (259).
            // State 3 finishes once all rounds are played. State 4 plays line 1 and finishes. In
            // state 5 the level ends once the slide is done.
            if (this.pending == 0 && this.phase != 0) {
                if (this.state == 0) {
                    if (this.progressMark >= this.threshold) {
                        this.state = 2;
                        stopWith(ctx, 2);
                    } else if (this.progress == this.target && !this.isCleared) {
                        this.state = 4;
                        pushEvent(res, 260);
                    }
                } else if (this.state == 2) {
                    if (this.progress < this.target) {
                        this.state = 3;
                        pushEvent(res, 261);
                    } else {
                        this.state = 5;
                        pushEvent(res, 259);
                    }
                } else if (this.state == 3) {
                    if (this.progress == this.target) {
                        this.state = 5;
                        pushEvent(res, 259);
                    }
                } else if (this.state == 4) {
                    this.state = 5;
                    stopWith(ctx, 1);
                    ctx.reset2();
                } else {
                    if (this.state == 5) {
                        if (this.slide == 0) {
                            return false;
                        }
                    }
                }
            }
        }
        if (this.phase == 2) {
            this.accum += dt;
            // The first tick past limit is clamped to it, so the final payout lands exactly on
            // limit.
            if (this.lastAccum < this.limit && this.accum >= this.limit) {
                this.accum = this.limit;
            }
            if (this.accum <= this.limit && this.limit > 0) {
                // points flow fastest in the middle of the countdown
                int pct = ResourceManager.abs((this.limit / 2) - this.accum) * 1000 / (this.limit / 2);
                if (this.accum - this.lastAccum >= pct || this.accum == this.limit) {
                    int scale = (this.bonusUnit * (1000 - pct)) / 1000;
                    this.pendingPoints = ResourceManager.max(((this.accum * scale) / 1000) - ((this.lastAccum * scale) / 1000), 0);
                    this.lastAccum = this.accum;
                    this.dirty = 1;
                }
                this.isCleared = true;
                this.phase = 2;
            } else if ((this.accum - this.limit) / 1000 != (this.lastAccum - this.limit) / 1000) {
                this.isCleared = false;
                this.lastAccum = this.accum;
            }
        }
        tickScore(res, dt);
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
                int py = res.randomRange(0, this.stepTable[this.kind][0].y);
                res.effects.emit(px, py, res.randomRange(this.fxTable[0][0], this.fxTable[0][1]), 100, res.randomRange(5, 10));
            }
        }
        this.animTick += dt;
        res.effects.advance(dt);
        if (this.flashTimer > 0) {
            this.flashTimer -= dt;
            if (this.flashTimer <= 0) {
                ctx.buildOutput(true);
                this.flashTimer = 0;
            }
        }
        return true;
    }

    /**
     * Pieces are locked only for a round not yet played; scoreDigits holds 0 at an unplayed index
     * and 1 once the round starts.
     */
    public final void selectTrack(GameController ctx, Level data, int trackIndex, int multiplier) {
        ctx.currentIndex = trackIndex;
        ctx.currentTrack = data.order[ctx.currentIndex];
        this.slide = (2 * ctx.context.canvasWidth) * multiplier;
        this.hintType = 0;
        this.idleTimer = 0;
        this.grid.clearLocks();
        for (int i = 0; i < 4; i++) {
            this.colors[i] = ctx.findBand(data.stages[ctx.currentTrack].cards[i]);
            if (this.scoreDigits[ctx.currentIndex] == (byte) 0) {
                this.grid.lockTiles(this.colors[i], data.stages[ctx.currentTrack].values[i]);
            }
        }
    }

    /**
     * Spreads lowKey over 30 steps. Example: highKey 50 gives threshold2 15 and limit 15000,
     * capped to 3000. A highKey below 4 gives limit 0, which skips the countdown in updateLevel.
     */
    public final void initCountdown(ResourceManager res, Level data, int stage) {
        this.accum = 0;
        this.lastAccum = -1;
        this.stepSize = 30;
        this.bonusUnit = data.stages[stage].lowKey / this.stepSize;
        this.threshold2 = (data.stages[stage].highKey * this.stepSize) / 100;
        this.limit = this.threshold2 * 1000;
        this.limit = ResourceManager.min(this.limit, 3000);
    }

    /**
     * Each of the 4 colors takes at most one lifted piece, scanning from slot 10 down, so found is
     * at most 4 and fits matchSlots. matched counts taken pieces by value, 0 to 5.
     */
    public final void scoreHand(GameController ctx, ResourceManager res, Level data, int trackIdx) {
        int[] matched = new int[6];
        for (int i = 0; i < matched.length; i++) {
            matched[i] = 0;
        }
        if (this.progress < this.target) {
            // 257 and 258 report the rounds left, 258 when only one remains.
            pushEvent(res, this.progress == this.target - 1 ? 258 : 257);
        }
        int found = 0;
        int wild = 0;
        for (int i = 0; i < 4; i++) {
            // A value of 255 or more counts as wild.
            if (data.stages[trackIdx].values[i] >= 255) {
                wild++;
            }
            int color = this.colors[i];
            for (int j = 10; j >= 7; j--) {
                int slot = this.grid.takeLock(j, color);
                if (slot != -1) {
                    this.matchSlots[found++] = slot;
                    matched[slot]++;
                    break;
                }
            }
        }
        // Example: 3 wild values use rates[8]; 2 to 4 matches use indexes 4 to 6, plus
        // itemCounts[2].
        if (wild >= 2) {
            this.points += useSlot(res, 7 + wild - 2);
        }
        if (found >= 2) {
            this.points += useSlot(res, 4 + found - 2);
            this.points += data.itemCounts[2];
        }
        int singles = 0;
        for (int i = 0; i < 6; i++) {
            if (matched[i] >= 2) {
                this.points += useSlot(res, matched[i] - 2);
            } else if (matched[i] == 1) {
                singles++;
            }
        }
        if (singles == 4) {
            this.points += useSlot(res, 3);
        }
        if (res.randomInt(100) < 10) {
            this.points += data.itemCounts[1];
        }
        if (this.points > 0) {
            this.score += this.points;
            this.dirty = 1;
        }
        this.matchCount = found;
        this.slotCount = 0;
        if (this.matchCount == 0) {
            ctx.phase = 0;
        }
    }

    public final void tickSlots(GameController ctx, ResourceManager res, int dt) {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].tick(dt);
        }
    }

    public final void drawBoard(ResourceManager res) {
        int topY = res.getFrameHeight(this.animId) - 1;
        res.drawFrame(this.animId, 0, 0, 9);
        res.drawBox(0, topY, res.canvasWidth, res.canvasHeight - topY, 0, 997713);
        res.effects.drawAll(res);
        for (int i = 0; i < 8; i++) {
            if (this.hints[i] > 0) {
                int frame = this.hints[i] - 1;
                res.drawSprite(112 + frame, ((this.animTick / 1000) + i) % 3, 3, this.hintPos[i].x, this.hintPos[i].y, 20);
            }
        }
    }

    public final void drawSlots(ResourceManager res) {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].draw(res, this.slotPos[i].x, this.slotPos[i].y);
        }
    }

    public final int useSlot(ResourceManager res, int slot) {
        this.counts[slot]++;
        pushEvent(res, slot + 262);
        return this.rates[slot];
    }

    /**
     * points is banked only when dirty is set, countdown points on every tick. shownScore jumps to
     * the new total and prevShown follows 250 units later.
     */
    public final void tickScore(ResourceManager res, int dt) {
        if (this.dirty != 0) {
            this.bankedScore += this.points;
            this.points = 0;
            this.dirty = 0;
        }
        this.bankedScore += this.pendingPoints;
        this.pendingPoints = 0;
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
        if (this.phase == 4) {
            res.setFont(138);
            pivot = this.startY + (this.slide / 25);
            res.drawString(281 + this.cursorIndex, pivot, oy + 8, 16777215, 10);
            return;
        }
        if (this.pending > 0) {
            res.setFont(137);
            id = this.queue[this.pending - 1];
            // Bonus messages carry their points, and 257 or 258 carry the rounds left. 253 carries
            // the timing bonus and becomes 254 at the full 100.
            if (id >= 262 && id < 272) {
                res.joinNumber(1012, id, this.rates[id - 262]);
                id = 1012;
            } else if (id == 257 || id == 258) {
                res.joinNumber(1012, id, this.target - this.progress);
                id = 1012;
            } else if (id == 253) {
                if (this.bonus == 100) {
                    id = 254;
                }
                res.joinNumber(1012, id, this.bonus);
                id = 1012;
            }
            int off = oy + (8 + (this.slide / 12));
            res.drawString(id, res.canvasWidth / 2, off, 16777215, 18);
            return;
        }
        if (oy < res.canvasHeight && ctx.currentIndex != -1) {
            if (this.phase == 3) {
                res.setFont(137);
                res.drawString(252, res.canvasWidth / 2, oy + 8, 16777215, 18);
            } else if (this.hintType != 0) {
                res.setFont(138);
                pivot = this.startY + (this.slide / 25);
                res.joinNumber(1012, this.hintType, this.hintArg);
                res.drawString(1012, pivot, oy + 8, 16777215, 10);
            } else if (this.state != 5) {
                // The idle hint is armed only while the plain round line is shown.
                if (this.idleTimer == 0 && this.phase != 0) {
                    this.idleTimer = 5000;
                }
                res.setFont(138);
                res.joinStrings(1012, this.scoreDigits[ctx.currentIndex] == (byte) 0 ? 250 : 251, data.labelFor(ctx.currentTrack));
                res.drawString(1012, res.canvasWidth / 2 + this.slide / 2, oy + 8, 16777215, 18);
            }
            if (this.progress < this.target && this.phase != 0) {
                res.drawSprite(97, 2, 6, this.shakeX, oy + 8, 10);
                res.drawSprite(97, 3, 6, res.canvasWidth - this.shakeX, oy + 8, 34);
            }
        }
    }

    public final void drawTitle(ResourceManager res, int ox, int oy) {
        res.setFont(138);
        res.joinTwoNumbers(1012, 249, this.progressMark, this.threshold);
        if (this.variant == 128) {
            res.drawString(1012, ox + 64, 12, 16777215, 18);
        } else {
            res.drawString(1012, ox + 32, 12, 16777215, 18);
        }
        this.grid.drawBadges(res, ox, oy);
        // hasChanged is true only when the title is drawn without horizontal offset; onInput needs
        // it to start a round.
        this.hasChanged = ox == 0;
    }

    public final void drawOverlay(GameController ctx, ResourceManager res, Level data, int ox, int oy) {
        int sx;
        int sy;
        if (oy < res.canvasHeight && ctx.currentIndex != -1) {
            int beat = 60000 / ctx.bases[data.stages[ctx.currentTrack].tempo];
            int barTop = 10;
            // pulse falls from 10 toward 0 across each beat of ctx.phase. Each bar shows values[i]
            // percent of barHeight, and the viewport clips the hidden part from the top.
            int pulse = 10 - ctx.phase % beat * 10 / beat;
            int barHeight = res.getFrameHeight(104) - 10;
            sx = ox + ((res.getFrameWidth(90) / 2) - 16);
            // A round other than the last one started, or the timing gauge, shows full-height bars
            // with a fixed pulse.
            if (ctx.currentIndex != this.lastSlot || this.phase == 3) {
                barHeight += 10;
                pulse = 5;
                barTop = 0;
            }
            for (int i = 0; i < 4; i++) {
                int bandHeight = data.stages[ctx.currentTrack].values[i] * barHeight / 100;
                int width = res.getFrameWidth(104 + i) / 7;
                int clip = barHeight - (bandHeight + pulse);
                res.setViewport(sx, oy + 19 + barTop + clip, width, barHeight - clip);
                res.drawSprite(104 + i, this.scoreDigits[ctx.currentIndex] == (byte) 0 ? this.colors[i] : 6, 7, sx, oy + 18, 9);
                sx += width;
            }
            res.setViewport(0, 0, 0, 0);
        }
        // The top marker moves right with cursorX and the bottom marker moves left with cursorY,
        // both in percent of their span.
        if (this.phase == 3) {
            sx = res.canvasWidth / 2;
            sy = (res.canvasHeight / 2) - 40;
            int bandHeight = (100 * this.cursorX) / this.areaW;
            int ex = (100 * this.cursorY) / this.areaH;
            res.drawFrame(99, sx, sy, 18);
            res.setViewport(sx - 50, 0, bandHeight, 0);
            res.drawFrame(100, sx, sy - 3, 18);
            res.setViewport(sx - 50, 0, 100 - ex, 0);
            res.drawFrame(100, sx, sy + 3, 18);
            res.setViewport(0, 0, 0, 0);
            res.drawFrame(101, (sx - 50) + bandHeight, sy - 3, 18);
            res.drawFrame(101, (sx + 50) - ex, sy + 3, 18);
        }
    }

    public final void onInput(GameController ctx, ResourceManager res, Level data, int keyCode) {
        if (keyCode == 1) {
            if (this.phase == 0) {
                // Key 1 in phase 0 returns to the phase saved by stopWith.
                if (ctx.mouseX == 0 && ctx.nextLine()) {
                    this.phase = this.lastPhase;
                    return;
                }
            } else if (this.phase != 1 && this.phase != 2) {
                if (this.phase == 3) {
                    if (this.pauseTimer != 0) {
                        return;
                    }
                    int canvasX = (100 * this.cursorX) / this.areaW;
                    int canvasY = (100 * this.cursorY) / this.areaH;
                    // The markers sit at sx - 50 + canvasX and sx + 50 - canvasY, so diff is how
                    // many percent apart they are. Example: 40 and 57 give |-10 - -7| = 3, which
                    // earns a bonus of 50.
                    int diff = ResourceManager.abs((canvasX - 50) - (50 - canvasY));
                    this.bonus = 0;
                    if (diff == 0) {
                        this.bonus = 100;
                    } else if (diff < 5) {
                        this.bonus = 50;
                    } else if (diff < 10) {
                        this.bonus = 25;
                    }
                    this.points += this.bonus;
                    this.dirty = 1;
                    scoreHand(ctx, res, data, ctx.currentTrack);
                    ctx.reset2();
                    res.playEffect(res.randomRange(1039, 1040));
                    this.pauseTimer = this.nextToggle;
                    this.nextToggle ^= 17;
                    this.flashTimer = 1000;
                    if (this.bonus > 0) {
                        pushEvent(res, 253);
                        return;
                    }
                    pushEvent(res, 255);
                    return;
                }
            } else {
                if (this.state == 2 && (this.progressMark < this.threshold || this.progress == this.target)) {
                    ctx.state.setScreen(25);
                    return;
                }
                // A round starts only if it is unplayed and the title was drawn without offset. It
                // is marked played first, so it cannot start twice.
                if (this.scoreDigits[ctx.currentIndex] == (byte) 0 && this.hasChanged) {
                    this.pauseTimer = 0;
                    ctx.currentTrack = data.order[ctx.currentIndex];
                    data.markPlayed(ctx.currentTrack, ctx.hist);
                    ctx.cursorPos = data.stages[ctx.currentTrack].tempo;
                    this.scoreDigits[ctx.currentIndex] = (byte) 1;
                    this.progress++;
                    this.lastSlot = ctx.currentIndex;
                    initCountdown(res, data, ctx.currentTrack);
                    // The first round scores at once and goes straight to phase 2. Later rounds go
                    // through the phase 3 gauge, with a random span for each marker.
                    if (this.phase == 1) {
                        scoreHand(ctx, res, data, ctx.currentTrack);
                        this.pauseTimer = this.nextToggle;
                        this.nextToggle ^= 17;
                        this.totalWeight = countFlags(data);
                        ctx.buildOutput(true);
                        ctx.phase = -1000;
                        this.phase = 2;
                        return;
                    }
                    this.cursorY = 0;
                    this.cursorX = 0;
                    this.areaW = res.randomRange(2000, 3000);
                    this.areaH = res.randomRange(2000, 3000);
                    this.phase = 3;
                    this.hintType = 0;
                    this.idleTimer = 0;
                    rollHints(res);
                    return;
                }
            }
        } else if (keyCode == 2) {
            res.playEffect(1043);
        }
    }

    /**
     * progressMark counts hits on pieces whose bit is set in flag. This happens only
     * outside variant 128, where tickScore drives progressMark instead.
     */
    public final int countHit(GameController ctx, int index) {
        int bit;
        if (this.variant != 128) {
            bit = 1 << this.matchSlots[index];
            if ((ctx.activeStates[this.kind].flag & bit) == bit) {
                this.progressMark++;
            }
        }
        return this.matchSlots[index];
    }

    /**
     * Counts the menu entries still usable: set bits 0 to 5 of flags plus itemCounts 4 to 6. Sets
     * noneLeft when there are none.
     */
    public final int countFlags(Level data) {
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

    /**
     * Moves the cursor over the 9 entries, wrapping, to the next usable one. A step of 0 checks
     * the current entry first, then moves forward. Does nothing when flags is 0 and data reports
     * nothing pending.
     */
    public final void advanceCursor(ResourceManager res, Level data, int step) {
        while (this.flags != (byte) 0 || data.hasPending()) {
            this.cursorIndex += step;
            if (step == 0) {
                step = 1;
            }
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
                if (data.itemCounts[i] != (byte) 0) {
                    return;
                }
            }
        }
    }

    public final boolean canExit() {
        return this.grid.clearFlag();
    }

    /**
     * Spreads 8 hint positions from the first corner of stepTable[kind] toward the second. step is
     * a seventh of the gap, so x 10 and 80 give 10, 20, ... 80.
     */
    public final void resetSlots() {
        int i;
        int startX = this.stepTable[this.kind][0].x;
        int startY = this.stepTable[this.kind][0].y;
        int step = (this.stepTable[this.kind][1].x - startX) / 7;
        for (i = 0; i < 8; i++) {
            this.hints[i] = 0;
            this.hintPos[i].x = startX;
            this.hintPos[i].y = startY;
            startX += step;
        }
        this.animTick = 0;
    }

    public final void rollHints(ResourceManager res) {
        int i;
        // Each hint holds 0 to 3. The count is capped at 24, which is 8 times 3, so the loop below
        // always finds a hint under 3.
        int count = ResourceManager.min(this.pendingGain, 24);
        int placed = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            placed += this.hints[i2];
        }
        // Kind 2 only marks the two end hints.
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
        // level is the share of the threshold reached, in thirds, from 0 to 3. Example:
        // progressMark 20 of 30 gives 66 / 33 = 2.
        this.level = ((ResourceManager.min(this.progressMark, this.threshold) * 100) / this.threshold) / 33;
        res.effects.clearAll();
        for (int i = 0; i < this.slotCount; i++) {
            int x = this.slotPos[i].x;
            int y = this.slotPos[i].y;
            if (this.level == 1) {
                int id = res.effects.emit(x, y, this.fxTable[1][0], 100, -1);
                res.effects.place(id, dir, i);
            }
            if (this.level > 1) {
                if (this.state == 3) {
                    for (int k = 0; k < 4; k++) {
                        // Four effects sit around the slot, 20 pixels left and right and 10 above
                        // and below.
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
        // matchCount moves into pendingGain, which rollHints reads.
        this.pendingGain += this.matchCount;
        this.matchCount = 0;
    }

    public final void addSlot(GameController ctx, int frame) {
        int i = this.slotCount;
        this.slotCount = i + 1;
        this.slots[i].load(ctx.context, frame + 142, 1212);
        this.slots[i].setFrame(frame + 0);
        // x is slotCost divided by cursorPos + 1, plus up to 10 of jitter. Example: cost 300 and
        // cursorPos 2 give about 100. The + 1 keeps a cursorPos of 0 from dividing by zero.
        this.slots[i].x = (this.slotCost[frame] / (ctx.cursorPos + 1)) + ctx.context.randomRange(-10, 10);
        boolean duplicate = true;
        // sv is 0 + 1 + ... + (matchCount - 1), so each matchCount draws from its own run of
        // tileTable. A count of 1 uses entry 0, 2 uses entries 1 and 2, 3 uses entries 3 to 5, and
        // 4 uses entries 6 to 9, which together fill all 10 entries.
        int sv = 0;
        for (int i2 = 1; i2 < this.matchCount; i2++) {
            sv += i2;
        }
        int pickCount;
        // pick a free tile position, retrying while it is already taken
        while (duplicate) {
            pickCount = sv + ctx.context.randomInt(this.matchCount);
            this.slotPos[i].x = this.tileTable[pickCount].x;
            this.slotPos[i].y = this.tileTable[pickCount].y;
            duplicate = false;
            for (int i3 = 0; i3 < i && !duplicate; i3++) {
                if (this.slotPos[i].x == this.slotPos[i3].x && this.slotPos[i].y == this.slotPos[i3].y) {
                    duplicate = true;
                }
            }
        }
        // sort slots by y so they are drawn back to front
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i4 = 0; i4 < this.slotCount - 1; i4++) {
                if (this.slotPos[i4].y > this.slotPos[i4 + 1].y) {
                    // Frames are swapped rather than Slot objects, and x is recomputed with fresh
                    // jitter. The pass restarts after every swap.
                    int f1 = this.slots[i4].frame - 142;
                    int f2 = this.slots[i4 + 1].frame - 142;
                    this.slots[i4].load(ctx.context, f2 + 142, 1212);
                    this.slots[i4 + 1].load(ctx.context, f1 + 142, 1212);
                    this.slots[i4].setFrame(f2 + 0);
                    this.slots[i4 + 1].setFrame(f1 + 0);
                    this.slots[i4].x = (this.slotCost[f2] / (ctx.cursorPos + 1)) + ctx.context.randomRange(-10, 10);
                    this.slots[i4 + 1].x = (this.slotCost[f1] / (ctx.cursorPos + 1)) + ctx.context.randomRange(-10, 10);
                    int tx = this.slotPos[i4].x;
                    int ty = this.slotPos[i4].y;
                    this.slotPos[i4].x = this.slotPos[i4 + 1].x;
                    this.slotPos[i4].y = this.slotPos[i4 + 1].y;
                    this.slotPos[i4 + 1].x = tx;
                    this.slotPos[i4 + 1].y = ty;
                    swapped = true;
                    break;
                }
            }
        }
    }

    /**
     * Plays frameIds[code] and pauses in phase 0; key 1 restores lastPhase.
     */
    public final void stopWith(GameController ctx, int code) {
        ctx.initLine(this.frameIds[code], -1);
        this.lastPhase = this.phase;
        this.phase = 0;
        this.hintType = 0;
        this.idleTimer = 0;
    }

    /**
     * The queue is read newest first; a slide of 240 starts the message 20 pixels low.
     */
    public final void pushEvent(ResourceManager res, int id) {
        this.queue[this.pending++] = id;
        this.slide = 240;
    }

    /**
     * Cycles the idle hint from score (256) to threshold (209) to rounds left (257) and back to
     * score. It skips score in phase 1, the threshold once state has moved on, and rounds left
     * when all are played.
     */
    public final void showHint(ResourceManager res) {
        int id;
        int i = this.hintType;
        if (i == 0) {
            id = 256;
        } else if (i == 256) {
            id = 209;
        } else if (i >= 209 && i <= 218) {
            id = 257;
        } else if (i == 257 || i == 258) {
            id = 256;
        } else {
            id = i;
        }
        if (id == 256 && this.phase == 1) {
            id = 209;
        }
        if (id == 209 && this.state != 0) {
            id = 257;
        }
        if (id == 257 && this.progress == this.target) {
            id = 256;
        }
        this.hintArg = 0;
        this.hintType = id;
        if (this.hintType == 256) {
            this.hintArg = this.bankedScore;
        } else if (this.hintType == 209) {
            // Threshold text 209 becomes 210 in variant 128 and 209 + kind - 1 in variant 64.
            if (this.variant == 128) {
                this.hintType++;
            } else if (this.variant == 64) {
                this.hintType += (this.kind - 2) + 1;
            }
            this.hintArg = this.threshold;
        } else if (this.hintType == 257) {
            if (this.progress == this.target - 1) {
                this.hintType = 258;
            }
            this.hintArg = this.target - this.progress;
        }
        res.joinNumber(1012, this.hintType, this.hintArg);
        // Starts the text at the right edge, as in updateLevel.
        this.startY = -res.getStringWidth(1012);
        this.slide = (res.canvasWidth - this.startY) * 25;
    }
}
