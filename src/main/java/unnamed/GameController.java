package unnamed;

import com.ea.simsdj.main;

// Main game controller: owns the resource manager, the session state and the screen objects,
// and drives start-up, shutdown and the per-frame update.
public final class GameController {

    public ResourceManager context;

    public GameSession state;

    public Level encoder;

    public Renderer renderer;

    public ItemMenu sprites;

    public CombatMenu combatMenu;

    public StatsPanel battle;

    public Round actionSlot;

    public Point cursorPoint;

    public boolean fastMode;

    public int[] registers = new int[17];

    public int phase;

    public boolean active;

    public boolean counter;

    public boolean active2;

    public int[] hist = new int[4];

    public int[] history = new int[4];

    public int[] counts = new int[4];

    public int count;

    public int cursorPos;

    public int[] bases = new int[4];

    public SlotInfo[] activeStates = new SlotInfo[11];

    public SlotInfo[] backupStates = new SlotInfo[11];

    public SlotInfo[] bulletTiles = new SlotInfo[6];

    public int attemptCount;

    public int channelCount;

    public int currentIndex;

    public int currentTrack;

    public int cursorRow;

    public int cursorCol;

    public int[] channelMap = new int[4];

    public int[] savedLevels = new int[4];

    public int[] bandLimits = new int[6];

    public int[][] frameData = new int[4][40];

    public byte[] inputBuffer = new byte[13];

    public byte[] header = new byte[13];

    public int[] keyHold = new int[13];

    public int colorCode;

    public int cycle;

    public int frameCount;

    public int bonusTimer;

    public int lastY;

    public int lastChar;

    public int lastKeyCode;

    public int blinkTimer;

    public Entry entry;

    public int moveTicks = 0;

    public int idleTicks = 0;

    public int lastTicks = 0;

    public int currentLine;

    public int currentAction;

    public int comboCount2;

    public int auxCounter;

    public int alphaLevel;

    public int cameraX;

    public int bitCount;

    public boolean overflow;

    public int dialogIndex;

    public int dialogMax;

    public int hitCount;

    public int activeIndex;

    public int comboCount;

    public int hiScore;

    public int mouseX;

    public int itemId;

    public int maxLevel;

    public boolean exitOnFinish;

    public int[] fontWidths = new int[256];

    public int fontHeight;

    public int[] digits = new int[10];

    public Enemy[] enemies = new Enemy[1];

    public int[] pathX = new int[256];

    public int[] cosTable = new int[256];

    public DrawOffset bounds;

    public byte flags;

    public int countdown;

    public int anchorY;

    public int bossPhase;

    public int[] counts2 = new int[10];

    public int[] history2 = new int[40];

    public int[] hitPoints = new int[4];

    public int[] hitLevels = new int[4];

    public int index;

    public int pageCount;

    public int[] masks = new int[4];

    public boolean dirtyFlag = false;

    public boolean pendingDone = false;

    public boolean hasReady = false;

    public boolean godMode = false;

    public boolean pausePending = false;

    public boolean active3 = false;

    public boolean soundMuted = false;

    public boolean invertControls = false;

    public int currentMenu = -1;

    public int[][] activeTable;
    // Character tables for multi-tap text entry, one group per keypad key.
    public int[][] tileGroupsA = {
            {0}, {0},
            {97, 133, 132, 134, 135, 98, 99, 137, 50},
            {100, 101, 171, 172, 102, 51},
            {103, 104, 105, 178, 52},
            {106, 107, 108, 53},
            {109, 110, 111, 181, 182, 183, 54},
            {112, 113, 114, 115, 55},
            {116, 117, 188, 118, 56},
            {119, 120, 121, 122, 57},
            {65, 129, 128, 130, 131, 66, 67, 132, 50},
            {68, 69, 135, 136, 70, 51},
            {70, 72, 73, 253, 52},
            {74, 75, 76, 53},
            {77, 78, 79, 149, 150, 151, 54},
            {80, 81, 82, 83, 55},
            {84, 85, 156, 86, 56},
            {87, 88, 89, 90, 57}
    };

    public int[][] tileGroupsB = {
            {0}, {0},
            {97, 133, 98, 99, 243, 50},
            {100, 245, 101, 171, 173, 102, 51},
            {103, 104, 105, 178, 52},
            {106, 107, 108, 53},
            {109, 110, 221, 111, 54},
            {112, 113, 114, 181, 115, 155, 55},
            {116, 180, 117, 188, 227, 118, 56},
            {119, 120, 121, 223, 122, 159, 57},
            {65, 129, 66, 67, 242, 50},
            {68, 244, 69, 139, 70, 141, 51},
            {70, 72, 73, 253, 52},
            {74, 75, 76, 53},
            {77, 78, 220, 79, 54},
            {80, 81, 82, 180, 83, 255, 55},
            {84, 85, 86, 156, 226, 56},
            {87, 88, 89, 191, 90, 158, 57}
    };

    public int[][] tileGroupsC = {
            {0}, {0},
            {97, 200, 98, 99, 231, 50},
            {100, 101, 143, 102, 51},
            {103, 104, 105, 52},
            {106, 107, 108, 233, 53},
            {109, 110, 235, 111, 181, 54},
            {112, 113, 114, 115, 237, 55},
            {116, 117, 118, 56},
            {119, 120, 121, 122, 239, 241, 57},
            {65, 199, 66, 67, 230, 50},
            {68, 69, 142, 70, 51},
            {70, 72, 73, 52},
            {74, 75, 76, 232, 53},
            {77, 78, 234, 79, 149, 54},
            {80, 81, 82, 83, 236, 55},
            {84, 85, 86, 56},
            {87, 88, 89, 90, 238, 240, 57}
    };

    public int[][] tileGroupsD = {
            {0}, {0},
            {97, 134, 98, 99, 137, 50},
            {100, 101, 102, 51},
            {103, 229, 104, 105, 179, 252, 176, 52},
            {106, 107, 108, 53},
            {109, 110, 111, 184, 54},
            {112, 113, 114, 115, 186, 55},
            {116, 117, 189, 222, 118, 56},
            {119, 120, 121, 122, 57},
            {65, 130, 66, 67, 136, 50},
            {68, 69, 70, 51},
            {70, 228, 72, 73, 254, 144, 175, 52},
            {74, 75, 76, 53},
            {77, 78, 79, 152, 54},
            {80, 81, 82, 83, 185, 55},
            {84, 85, 157, 190, 86, 56},
            {87, 88, 89, 90, 57}
    };

    public int[][] tileGroupsE = {
            {0}, {0},
            {97, 209, 251, 210, 50},
            {211, 101, 212, 213, 51},
            {214, 215, 250, 216, 52},
            {248, 249, 111, 217, 53},
            {112, 99, 109, 121, 54},
            {218, 120, 219, 246, 55},
            {192, 193, 194, 195, 56},
            {177, 196, 197, 198, 57},
            {65, 160, 66, 161, 50},
            {162, 69, 163, 164, 51},
            {165, 166, 75, 247, 52},
            {77, 72, 79, 168, 53},
            {80, 67, 84, 89, 54},
            {201, 88, 202, 203, 55},
            {204, 205, 124, 187, 56},
            {127, 206, 207, 208, 57}
    };

    public int tapKey = 0;

    public int tapIndex = 0;

    public int tapTime = 0;

    // Draws the bar along the bottom of the screen with an optional label and a number.
    public final void drawBottomBar(int value) {
        int x = this.context.screenWidth / 2;
        int screenHeight = this.context.screenHeight;
        // The bar is as tall as the larger of the number glyphs and the label font.
        int barHeight = ResourceManager.max(this.context.getNumberHeight(14), this.context.getFontHeight(138));
        this.context.fillRect(0, screenHeight - barHeight, this.context.screenWidth, barHeight, 0, 0);
        int y = screenHeight - barHeight / 2;
        if (fastMode && this.context.loadedSlot != -1) {
            this.context.drawText(489, x, y, 138, 16777215, 18);
            // The label is drawn around the old x, so x moves right by half the label width, plus
            // a 5-pixel gap below. Example: width 240 and a 60-pixel label give x = 150, and the
            // number starts at 155.
            x += this.context.getTextWidth(489, 138) / 2;
        }
        this.context.drawNumber(14, value, 4, x + 5, y, 10);
    }

    public final boolean init(main m) {
        this.context = new ResourceManager();
        this.state = new GameSession();
        if (!context.initialize(m)) return false;
        state.setController(this);
        // The pendingIndex increment is undone once the options are applied at the decrement
        // below.
        this.context.pendingIndex = this.context.pendingIndex + 1;
        this.encoder = new Level();
        this.renderer = new Renderer();
        this.sprites = new ItemMenu();
        this.combatMenu = new CombatMenu();
        this.battle = new StatsPanel();
        this.actionSlot = new Round();
        this.cursorPoint = new Point();
        // Clears the values so that any entries readInts does not fill hold 0.
        for (int i = 0; i < 16; i++) this.registers[i] = 0;
        this.context.readInts(this.registers, 13);
        this.context.initialized = this.registers[5] == 1;
        this.context.dirty = this.registers[6] == 1;
        this.context.loadedSlot = this.registers[1];
        this.mouseX = this.registers[3];
        this.itemId = this.registers[4];
        this.applyOptions();
        this.context.pendingIndex--;
        int max;
        // When findMenuSlot reports -2 on the first run, the loaded slot is dropped. registers[2]
        // is among the 13 values stop() saves, so this fallback happens only once per saved state.
        if ((max = this.context.findMenuSlot()) == -2 && this.registers[2] == 0) {
            this.registers[2] = 1;
            context.loadedSlot = -1;
            max = -1;
        }
        if (this.context.loadedSlot == -1) {
            // The assignment stores the found slot in registers[1] even when it is -1. A result of
            // -1 then leads to screen 1 below.
            if ((this.registers[1] = max) != -1) {
                this.context.loadedSlot = this.registers[1];
            }
        }
        if (this.registers[1] == -1) this.state.setScreen(1);
        else {
            this.context.selectLayout(this.registers[1]);
            this.state.setScreen(2);
        }
        // init returns true only after every step above succeeded. update() keeps returning
        // fastMode, so the loop runs until stop() or registers[15] clears it.
        this.fastMode = true;
        return fastMode;
    }

    public final void stop() {
        this.fastMode = false;
        // Saves before anything is torn down. The renderer releases its frames through context, so
        // context.release() has to come last.
        this.context.writeInts(this.registers, 13);
        this.renderer.unload(this.context);
        this.state.shutdown();
        this.context.release();
    }

    public final boolean update(int i) {
        context.updateInputState(i);
        // Flips on every update that reports the held flag, so the setting alternates rather than
        // being set once.
        if (context.hasHeldFlag(32768)) invertControls = !invertControls;
        // This is a one-shot request armed by resume(). Screens 4 and 5 handle it through
        // buildOutput; any other screen is recorded in returnScreens[9] so screen 9 can return to
        // it.
        if (active3) {
            active3 = false;
            if (state.screen != 4 && state.screen != 5) {
                this.state.returnScreens[9] = this.state.screen;
                this.state.setScreen(9);
            } else buildOutput(true);
            // Clears the input so the input of the frame that triggered this is not handled again
            // by the new screen.
            context.clearInputState();
        }
        advance(i);
        this.state.update(i);
        if (this.registers[15] == 1) this.fastMode = false;
        return this.fastMode;
    }

    public final void advance(int i) {
        // The previous values are kept before the delta is added, so callers can compare this
        // frame's values with the last.
        idleTicks = moveTicks;
        lastTicks = phase;
        moveTicks += i;
        phase += i;
        if (state.screen == 5) {
            if (active && phase > maxLevel) {
                int i1 = 0;
                int[] is = {0x20, 0x15, 0x20, 0xd, 0x21, 0x12, 0x21, 0xd, 0xa, 0x9, 0xd, 0xd, 0x1b, 0xb, 0x21, 0xd};
                for (int i2 = 0; i2 < 4; i2++) hist[i2] = is[i1++];
                buildOutput(true);
            }
        } else {
            // A maxLevel of 0 or less disables the limit. With exitOnFinish, phase wraps to 0 and
            // the run goes on; otherwise the archive mode is reset and the run ends.
            if (phase >= maxLevel && maxLevel > 0) {
                if (active) {
                    if (exitOnFinish) phase = 0;
                    else {
                        context.archive.mode = 0;
                        active = false;
                        phase = 0;
                    }
                } else context.archive.mode = 0;
            }
        }
        // Screen 10 returns early, so the battle tick below runs only on screen 14 at stage 2.
        if (this.state.screen == 10) {
            this.actionSlot.tickSlots(this, this.context, i);
            return;
        }
        if (this.state.screen == 14 && this.battle.stage == 2)
            this.battle.tick(this, this.context, i);
    }

    public final void lateUpdate() {
        releaseTurn();
        this.state.paint();
    }

    public final void releaseTurn() {
        // Screen 10 draws the board under the slots; screen 5 draws the slots only.
        if (state.screen == 10 || state.screen == 5) {
            if (state.screen == 10) actionSlot.drawBoard(context);
            actionSlot.drawSlots(context);
        }
    }

    public final void setSound(int i, boolean b) {
        context.addFlag(i, b);
    }

    public final void prepareFrame() {
        // Screen 9 is excluded so that resuming while it is already shown does not open it again.
        this.pausePending = (this.active || this.context.archive.mode == 2) && this.state.screen != 9;
        reset2();
        this.context.clearInputState();
    }

    public final void resume() {
        this.active3 = this.pausePending;
        this.context.clearInputState();
    }

    public final void tryAdvance() {
        // A negative phase blocks advancing, as does screen 14 outside stage 2 or audio that is
        // not ready.
        if ((this.state.screen == 14 && this.battle.stage != 2)
                || this.phase < 0 || !this.context.isAudioReady()) return;
        // counter turns into active at most once. Later calls only reset phase.
        if (this.counter) {
            this.active = true;
            this.counter = false;
        }
        this.phase = 0;
    }

    /**
     * Draws a character from three frame groups per kind: a base at 63+kind, an overlay at 69+kind
     * recolored by paletteA[variant], and another at 75+kind recolored by paletteB[colorIndex].
     * Kind must be 0..5 and variant and colorIndex 0..3, the sizes of the offset, color and
     * palette arrays.
     */
    public final class Renderer {

        private final GameController owner;
        public int kind;
        public int variant;
        public int colorIndex;
        public boolean loaded;
        public DrawOffset[] offsetsA;
        public DrawOffset[] offsetsB;
        public int[][] colorsA;
        public int[][] colorsB;
        public byte[][] paletteA;
        public byte[][] paletteB;

        public Renderer() {
            owner = GameController.this;
            loaded = false;
            offsetsA = new DrawOffset[6];
            offsetsB = new DrawOffset[6];
            colorsA = new int[6][4];
            colorsB = new int[6][4];
            paletteA = new byte[4][];
            paletteB = new byte[4][];
            kind = -1;
            int i1;
            for (i1 = 0; i1 < 4; i1++) {
                paletteA[i1] = null;
            }

            for (i1 = 0; i1 < 4; i1++) {
                paletteB[i1] = null;
            }

            this.loaded = false;
        }

        public final void reset() {
            // Four values per kind, in the order A.x, A.y, B.x, B.y. For example, kind 1 gets
            // offsetsA (5, 82) and offsetsB (-6, 73). draw() subtracts the y values, so a larger y
            // places the overlay higher.
            int[] offsetData = new int[]{
                    15, 83, 18, 77, 5, 82, -6, 73, 6, 90, 10, 60, 12, 82, 0, 77, 7, 80, -8, 63, 17, 82, 0, 67
            };
            int i = 0;
            int i1 = 0;
            while (i1 < 6) {
                this.offsetsA[i1] = this.owner.context.archive.createOffset();
                this.offsetsB[i1] = this.owner.context.archive.createOffset();
                this.offsetsA[i1].x = offsetData[i++];
                this.offsetsA[i1].y = offsetData[i++];
                this.offsetsB[i1].x = offsetData[i++];
                this.offsetsB[i1].y = offsetData[i++];
                i1++;
            }

            // Twenty-four colors, read as six kinds of four, indexed by [kind][variant].
            // colorDataB below is laid out the same way, indexed by [kind][colorIndex].
            int[] colorDataA = new int[]{
                    6225920, 7500288, 7480320, 3421236, 16721703, 13265664, 4013373, 12171705, 16631954,
                    5681919, 16767314, 9772572, 16776081, 9263942, 16753464, 12788512, 7032832, 5374464,
                    10439680, 3815994, 6888220, 1782364, 1793336, 9175137
            };
            i1 = 0;
            int i2 = 0;
            while (i2 < 6) {
                for (int i3 = 0; i3 < 4; i3++) {
                    this.colorsA[i2][i3] = colorDataA[i1++];
                }

                i2++;
            }

            int[] colorDataB = new int[]{
                    16764456, 16724004, 4240383, 12069119, 11213600, 1419543, 1776555, 10775496, 11600643,
                    223409, 242019, 11636995, 6140619, 12283218, 6047660, 5421934, 5185820, 1527380,
                    1192281, 6160491, 14197673, 11381723, 13148021, 7327853
            };
            i2 = 0;
            int i4 = 0;
            while (i4 < 6) {
                for (int i5 = 0; i5 < 4; i5++) {
                    this.colorsB[i4][i5] = colorDataB[i2++];
                }

                i4++;
            }

            this.kind = -1;
            this.loaded = false;
        }

        public final void load(ResourceManager h1, int newKind, int newVariant, int newColor) {
            // Returns early when the same combination is already loaded, so calling this every
            // frame costs nothing.
            if (this.loaded && this.kind == newKind && this.variant == newVariant && this.colorIndex == newColor) {
                return;
            }

            // The pendingIndex increment here is matched by the decrement at the end, the same
            // bracket init() puts around its own loading.
            h1.pendingIndex = h1.pendingIndex + 1;
            this.unload(h1);
            this.kind = newKind;
            this.variant = newVariant;
            this.colorIndex = newColor;

            int i;
            for (i = 0; i < 4; ++i) {
                // Each kind owns four consecutive palette entries. For kind 2 these are 1221..1224
                // here and 1245..1248 in the loop below.
                h1.readEntryInto(1213 + this.kind * 4 + i, (byte[]) null, true);
                this.paletteA[i] = h1.currentData;
            }

            for (i = 0; i < 4; ++i) {
                h1.readEntryInto(1237 + this.kind * 4 + i, (byte[]) null, true);
                this.paletteB[i] = h1.currentData;
            }

            h1.loadFrames(75 + this.kind);
            // Only the palette selected by variant or colorIndex is applied. The others stay
            // loaded so update() can switch without reading entries again.
            h1.replaceColors(69 + this.kind, 0, 255, this.paletteA[this.variant], 54, true);
            h1.replaceColors(63 + this.kind, 0, 255, this.paletteB[this.colorIndex], 54, true);
            this.loaded = true;
            h1.pendingIndex = h1.pendingIndex - 1;
        }

        public final void unload(ResourceManager h1) {
            if (!this.loaded) {
                return;
            }
            h1.releaseFrames(75 + this.kind);
            h1.releaseFrames(69 + this.kind);
            h1.releaseFrames(63 + this.kind);
            int i1;
            for (i1 = 0; i1 < 4; ++i1) {
                this.paletteA[i1] = null;
            }

            for (i1 = 0; i1 < 4; ++i1) {
                this.paletteB[i1] = null;
            }

            this.kind = -1;
            this.loaded = false;
        }

        /**
         * Does nothing until load() has run. At most one change is applied per call, checked in
         * the order kind, variant, color. A new color passed together with a new variant is
         * applied on a later call that passes it again.
         */
        public final void update(ResourceManager h1, int newKind, int newVariant, int newColor) {
            if (!this.loaded) {
                return;
            }

            if (this.kind != newKind) {
                this.unload(h1);
                this.load(h1, newKind, newVariant, newColor);
            } else if (this.variant != newVariant) {
                this.variant = newVariant;
                // The frames are released before recoloring so replaceColors starts from freshly
                // loaded frames rather than the previous palette.
                h1.releaseFrames(69 + this.kind);
                h1.replaceColors(69 + this.kind, 0, 255, this.paletteA[this.variant], 54, true);
            } else if (this.colorIndex != newColor) {
                this.colorIndex = newColor;
                h1.releaseFrames(63 + this.kind);
                h1.replaceColors(63 + this.kind, 0, 255, this.paletteB[this.colorIndex], 54, true);
            }
        }

        public final void draw(ResourceManager h1, int x, int y, int flags) {
            if (!this.loaded) {
                return;
            }

            // With flags 8 a negative overlay offset would reach left of x, so x is moved right by
            // that amount first.
            if (this.offsetsB[this.kind].x < 0 && flags == 8) {
                x -= this.offsetsB[this.kind].x;
            }

            h1.drawFrame(63 + this.kind, x, y, 4 + flags);
            // Flags 32 and 16 move x back by the full or half base width, so the overlay offsets
            // always count from the base frame's left edge.
            if (flags == 32) {
                x -= h1.getFrameWidth(63 + this.kind);
            } else if (flags == 16) {
                x -= h1.getFrameWidth(63 + this.kind) / 2;
            }

            h1.drawFrame(69 + this.kind, x + this.offsetsA[this.kind].x, y - this.offsetsA[this.kind].y, 9);
            h1.drawFrame(75 + this.kind, x + this.offsetsB[this.kind].x, y - this.offsetsB[this.kind].y, 9);
        }

        public final int getColor() {
            // Returns 0 when nothing is loaded, because kind is then -1 and cannot index the
            // table.
            return this.loaded ? this.colorsA[this.kind][this.variant] : 0;
        }

        public final int getAltColor() {
            return this.loaded ? this.colorsB[this.kind][this.colorIndex] : 0;
        }
    }
}
