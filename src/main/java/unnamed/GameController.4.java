package unnamed;

public final class GameController
{

    public ResourceManager resources;

    public GameSession state;

    public Level     encoder;

    public Renderer  renderer;

    public ItemMenu    sprites;

    public CombatMenu      combatMenu;

    public StatsPanel  battle;

    public Round  actionSlot;

    public int[] registers = new int[17];

    public int phase;

    public boolean active;

    public boolean counter;

    public boolean active2;

    public int[] hist = new int[4];

    public int[] history = new int[4];

    public int count;

    public int cursorPos;

    public int[] bases = new int[4];

    public SlotInfo[] activeStates = new SlotInfo[11];

    public SlotInfo[] backupStates = new SlotInfo[11];

    public SlotInfo[] bulletTiles = new SlotInfo[6];

    public int currentIndex;

    public int currentTrack;

    public int cursorRow;

    public int cursorCol;

    public int[] channelMap = new int[4];

    public int[] savedLevels = new int[4];

    /**
     * Exclusive end column of each of the 6 bands in frameData, built in init.
     */
    public int[] bandLimits = new int[6];

    /**
     * 4 rows by 40 columns, filled from entry 1261 in init.
     */
    public int[][] frameData = new int[4][40];

    public int colorCode;

    public int cycle;

    public int frameCount;

    public int lastChar;

    public ClipRect       audioHandle;

    public int moveTicks = 0;

    public int idleTicks = 0;

    public int messageId;

    public int posX;

    public int activeIndex;

    public int targetIndex;

    // idList[0] holds the number of ids stored from index 1 on
    public int[] idList = new int[256];

    public int[] sinTable = new int[256];

    public int[] cosTable = new int[256];

    public DrawOffset bounds;

    public byte flags;

    public int  countdown;

    public int anchorY;

    public int bossPhase;

    public int[] counts2 = new int[10];

    public int[] entryList = new int[40];

    public int index;

    public int pageCount;

    public int[] masks = new int[4];

    public boolean dirtyFlag = false;

    public boolean hasReady = false;

    public boolean active3 = false;

    public final void handleEvent(int i, int slotIndex, int event)
    {
        // Read before the event is checked, so slotIndex must be a valid index into state.slots
        // for every event, even those that never use the slot.
        GameObject slot
                = state.slots[slotIndex];
        if (event == 4) {
            state.overlayActive
                    = true;
            resources.loadFrames(24);
            resources
                    .loadFrames(20);
            renderer.show(resources, registers[7],
                    registers[8], registers[9]);
            for (int k = 0; k < 10; k++)
                counts2[k] = (k > 6 ? -1 : 0);
            counts2[7]
                    = encoder.level;
            counts2[8]
                    = encoder.getSelection();
            counts2[9]
                    = encoder.fillList(entryList);
            // Start values for event 8: offsetX 15 counts as settled, and bossPhase 6 leaves three
            // sounded steps before 10.
            flags = (byte) 0;
            bounds.offsetX = 15;
            bounds.offsetY = 70;
            countdown = 65;
            anchorY = resources.screenHeight - 18;
            bossPhase = 6;
            loadTrack(counts2[8]);
        } else if (event == 16) {
            state.overlayActive
                    = false;
            // Undoes event 4: clears the overlay flag and the cache, and releases both frame sets
            // it loaded.
            reset2();
            resources.resourceCache.clear();
            resources.releaseFrames(24);
            resources.releaseFrames(20);
            renderer.hide(resources);
        } else if (event == 8) {
            // 15 is the settled position set by event 4. Below it, offsetX goes through
            // adjustPitch with 15 and 3 on each update, and the phase cannot advance until offsetX
            // is at 15 again.
            if (bounds.offsetX >= 15) {
                // advance one phase at a time, only while nothing is playing
                if (bossPhase < 10 && resources.resourceCache.activeCount() == 0
                        && ++bossPhase < 10) {
                    // The increment is the last test, so bossPhase changes only while it is under
                    // 10 and no sound is active. From the starting 6 this gives 7, 8 and 9, each
                    // with one sound and a new slide. The step to 10 plays nothing and leaves
                    // offsetX alone.
                    if (bossPhase == 7)
                        resources.resourceCache.playSound(150, 75, 3, 100, 1);
                    else if (bossPhase == 8)
                        resources.resourceCache.playSound(110, 100, 3, 100, 1);
                    else if (bossPhase == 9)
                        resources.resourceCache.playSound(100, 150, 3, 100, 1);
                    // Half a screen to the left: with a 240-pixel wide screen, offsetX restarts at
                    // -120.
                    bounds.offsetX = -resources.screenWidth / 2;
                }
            } else
                bounds.offsetX = adjustPitch(bounds.offsetX, 15, 3);
            // Phase 10 is never left here. Each update then has a 10 in 100 chance of one extra
            // sound while fewer than 5 are active. Its x comes from 20..width-20 and its y from
            // 60..height-40.
            if (bossPhase == 10
                    && resources.resourceCache.activeCount() < 5) {
                if (resources.randomInt(100) < 10)
                    resources.resourceCache.playSound(resources.randomRange(20, (resources.screenWidth - 20)),
                            (resources.randomRange(60, (resources.screenHeight - 40))),
                            3, 100, 1);
            }
            resources.resourceCache.update(state.input);
            // 8323 is 1 | 2 | 128 | 8192, exactly the four values tested below. The tests use ==,
            // so two of these held together match neither branch and offsetY stays put.
            int held = resources.getHeldFlags(8323, state.input);
            // Bit 0 of flags allows the increase and bit 1 the decrease. Event 4 sets flags to 0,
            // so neither applies until a bit is set.
            if (((flags & 0x1)
                    == 1)
                    && ((held == 1)
                    || (held == 128)))
                bounds.offsetY += resources.getAdvance(138);
            if (((flags & 0x2)
                    == 2)
                    && ((held == 2)
                    || (held == 8192)))
                bounds.offsetY -= resources.getAdvance(138);
        } else if (event == 1) {
            if (slot.typeId == 5) {
                // With flags 0 the slot only gains bit 0x4. Otherwise the bit is cleared and timer
                // reset, once, on the update where the bit was still set.
                if (flags == 0)
                    slot.statusBits |= 0x4;
                else {
                    if ((slot.statusBits & 0x4) == 4) {
                        // 0xfffffffb is ~4, so only bit 0x4 is cleared.
                        slot.statusBits &= 0xfffffffb;
                        slot.timer = 0;
                    }
                    // The values cross over: flags 2 gives direction 1 and flags 1 gives direction
                    // 2. Any other value, such as 3, gives 0.
                    if (flags == 2)
                        slot.direction
                                = 1;
                    else if (flags == 1)
                        slot.direction
                                = 2;
                    else
                        slot.direction
                                = 0;
                }
            }
        } else if (event == 2 && slot.typeId == 176) {
            resources.resourceCache.draw(resources);
            renderer.drawBadge(resources, (resources.screenWidth - 8),
                    (resources.screenHeight - 19), 32);
            // Chat lines come only in modes 4 and 8, and they are drawn after the cache and the
            // badge.
            if (state.mode == 4
                    || state.mode == 8)
                drawChatLines(bounds.offsetX,
                        bounds.offsetY, 15);
        }
    }

    /**
     * Gives the position of i among the first orderCount entries of encoder.order; the first match
     * wins, and -1 means absent. After encodeAll, any i below size maps to itself.
     */
    public final int findIndex(int i)
    {
        for (int k = 0; k < encoder.orderCount; k++) {
            if (encoder.order[k] == i)
                return k;
        }
        return -1;
    }

    public final void reset()
    {
        currentTrack = -1;
        currentIndex = -2;
        for (int i = 0; i < 4; i++) {
            history[i] = 0;
            channelMap[i] = -1;
            savedLevels[i] = -1;
        }
        cursorPos = 2;
    }

    /**
     * Maps 3..10 to a message id and starts it. Any other value leaves messageId unchanged, so the
     * previous message starts again.
     */
    public final void setSpeed(int i)
    {
        switch (i) {
            case 3:
                messageId = 644;
                break;
            case 4:
                messageId = 649;
                break;
            case 5:
                messageId = 655;
                break;
            case 6:
                messageId = 662;
                break;
            case 7:
                messageId = 667;
                break;
            case 8:
                messageId = 671;
                break;
            case 9:
                messageId = 676;
                break;
            case 10:
                messageId = 686;
                break;
            default:
                break;
        }
        initLine(messageId, -1);
    }

    /**
     * Values 5 and 6 pick their id from encoder.progress. As in setSpeed, an unlisted value
     * restarts the previous message.
     */
    public final void selectSound(int i)
    {
        switch (i) {
            case 3:
                messageId = 687;
                break;
            case 4:
                messageId = 691;
                break;
            case 5:
            case 6:
                if (encoder.progress < 5)
                    messageId = 694;
                else
                    messageId = 697;
                break;
            case 7:
            case 8:
                messageId = 701;
                break;
            case 9:
                messageId = 720;
                break;
            case 10:
                messageId = 723;
                break;
            default:
                break;
        }
        initLine(messageId, -1);
    }

    /**
     * Scans entries 1..idList[0]. A count of 0 always gives false, and a count over 255 would run
     * past the array.
     */
    public final boolean isListed(int i)
    {
        for (int k = 1; k <= idList[0]; k++) {
            if (i == idList[k])
                return true;
        }
        return false;
    }

    public final void init()
    {

        /* 初始化三角函数 */
        int[] sinValues = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785,
                14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557,
                28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039,
                40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624,
                50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162,
                63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457,
                65516, 65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571,
                64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547,
                59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581,
                52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011,
                42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302,
                30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024,
                17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215,
                1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204,
                -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586,
                -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061,
                -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189,
                -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581,
                -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913,
                -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943,
                -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516,
                -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571,
                -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144,
                -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368,
                -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464,
                -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736,
                -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557,
                -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359,
                -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};
        int[] cosValues = {65536, 65516, 65457, 65358, 65220, 65043, 64826,
                64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144,
                60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491,
                53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189,
                44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692,
                32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557,
                19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423,
                4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616,
                -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078,
                -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692,
                -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011,
                -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639,
                -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243,
                -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571,
                -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457,
                -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826,
                -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705,
                -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212,
                -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558,
                -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039,
                -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020,
                -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923,
                -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215,
                -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785,
                14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557,
                28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039,
                40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624,
                50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162,
                63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457,
                65516};
        // The tables are copied into fields. Callers must keep indexes in 0..255, because nothing
        // here wraps them.
        for (int i = 0; i < 256; i++) {
            sinTable[i] = sinValues[i];
            cosTable[i] = cosValues[i];
        }
        phase = 0;
        active = false;
        bases[0] = 70;
        bases[1] = 95;
        bases[2] = 115;
        bases[3] = 140;
        cursorPos = 2;
        bounds = resources.archive.createOffset();
        audioHandle = resources.archive.createClip();
        // The sizes add up to 40, the column count of frameData, giving limits 8, 17, 24, 29, 35
        // and 40. Band i covers bandLimits[i-1] up to bandLimits[i]-1, so band 1 is columns 8..16.
        int[] bandSizes = {8, 9, 7, 5, 6, 5};
        // running totals: each band ends where the next one starts
        for (int i = 0; i < 6; i++)
            bandLimits[i] = bandSizes[i] + (i > 0 ? bandLimits[i - 1] : 0);
        // The entry is read column by column, four row values per column, moving dataOffset on by
        // 160 in all. If the entry does not load, frameData keeps its zeros.
        if (resources.loadEntry(1261)) {
            for (int i = 0; i < 40; i++) {
                for (int row = 0; row < 4; row++)
                    frameData[row][i] = (resources.currentData[resources.dataOffset++]);
            }
        }
        loadSettings();
        resources.resourceCache.init(resources);
        actionSlot.init(resources);
        combatMenu.init(resources);
        battle.init(resources);
        encoder.init(resources);
        moveTicks = 0;
        idleTicks = 0;
        idList[0] = 0;
        cursorRow = -1;
        targetIndex = -1;
        dirtyFlag = false;
        hasReady = false;
        active3 = false;
        activeIndex = -1;
        index = 0;
        pageCount = 0;
        int[] maskValues
                = {64, 256, 16384, 4096};
        for (int i = 0; i < 4; i++)
            masks[i] = maskValues[i];
        // 11 records of 20 values each
        int[] stateData
                = {0, 0, 0, 12, 0, 0, 0, 0,
                0, 0, 0, 0, 63, 0, 75, 214,
                7, 1, -1, 4, 0, 0, 0, 6,
                0, 0, 0, 0, 0, 0, 0, 0,
                63, 0, 144, 288, 0, -1, 2, 3,
                8, 0, 1, 7, 15, 15, 0, 0,
                0, 0, 0, 0, 63, 0, 36, 347,
                -1, -1, -1, 1, 12, 1, 1, 11,
                20, 10, 0, 0, 0, 0, 0, 0,
                63, 0, 215, 333, 4, -1, 1, 10,
                25, 2, 1, 17, 10, 20, 0, 0,
                0, 0, 0, 0, 63, 1, 235, 225,
                6, 3, 0, -1, 15, 3, 1, 20,
                5, 5, 0, 5, 0, 20, 5, 0,
                63, 5, 155, 10, -1, 6, 9, 8,
                15, 3, 1, 12, 5, 5, 0, 20,
                0, 5, 5, 0, 63, 3, 247, 116,
                5, 4, 7, 8, 30, 5, 1, 19,
                5, 5, 20, 5, 5, 5, 7, 3,
                63, 2, 70, 114, 9, 0, -1, 6,
                18, 5, 1, 18, 5, 5, 5, 5,
                20, 5, 7, 3, 63, 4, 325, 21,
                -1, 6, 5, -1, 22, 7, 1, 4,
                10, 10, 10, 10, 10, 10, 15, 10,
                63, 0, 33, 18, -1, 7, -1, 5,
                26, 8, 1, 6, 10, 10, 10, 10,
                10, 10, 20, 20, 63, 0, 321, 361,
                -1, -1, 3, -1};
        // 6 records of 12 values each
        int[] tileData
                = {16, 1, 0, 10, 5, 10, 5, 10,
                5, 0, 0, 21, 12, 2, 0, 5,
                20, 5, 5, 5, 5, 0, 0, 2,
                16, 3, 0, 5, 10, 5, 10, 5,
                10, 5, 0, 42, 12, 3, 0, 5,
                5, 5, 20, 5, 5, 5, 0, 8,
                15, 5, 0, 5, 5, 22, 5, 5,
                5, 5, 5, 63, 15, 5, 0, 5,
                5, 5, 5, 22, 5, 5, 5, 16};
        int pos = 0;
        // Reads follow the 20-value record layout: type, variant, stage, rank, six pattern, two
        // pair, flag, extra, offsetX, offsetY, four values. Everything but the offsets is cast to
        // byte and must stay within -128..127. Offsets such as 288 and 347 stay ints.
        for (int i = 0; i < 11; i++) {
            backupStates[i] = new SlotInfo();
            activeStates[i] = new SlotInfo();
            backupStates[i].drawOffset
                    = resources.archive.createOffset();
            activeStates[i].drawOffset
                    = resources.archive.createOffset();
            backupStates[i].type = (byte) stateData[pos++];
            backupStates[i].variant = (byte) stateData[pos++];
            backupStates[i].stage = (byte) stateData[pos++];
            activeStates[i].rank = (byte) stateData[pos++];
            for (int k = 0; k < 6; k++)
                backupStates[i].pattern[k] = (byte) stateData[pos++];
            backupStates[i].pair[0] = (byte) stateData[pos++];
            backupStates[i].pair[1] = (byte) stateData[pos++];
            backupStates[i].flag = (byte) stateData[pos++];
            activeStates[i].extra = (byte) stateData[pos++];
            activeStates[i].drawOffset.offsetX = stateData[pos++];
            activeStates[i].drawOffset.offsetY = stateData[pos++];
            for (int k = 0; k < 4; k++)
                activeStates[i].values[k] = (byte) stateData[pos++];
        }
        restoreState();
        int tilePos = 0;
        // Same layout without rank, extra, offsets and values: 12 values per tile.
        for (int i = 0; i < 6; i++) {
            bulletTiles[i] = new SlotInfo();
            bulletTiles[i].drawOffset
                    = resources.archive.createOffset();
            bulletTiles[i].type
                    = (byte) tileData[tilePos++];
            bulletTiles[i].variant = (byte) tileData[tilePos++];
            bulletTiles[i].stage = (byte) tileData[tilePos++];
            for (int k = 0; k < 6; k++)
                bulletTiles[i].pattern[k] = (byte) tileData[tilePos++];
            bulletTiles[i].pair[0] = (byte) tileData[tilePos++];
            bulletTiles[i].pair[1] = (byte) tileData[tilePos++];
            bulletTiles[i].flag = (byte) tileData[tilePos++];
        }
        renderer.reset();
        // If record 1005 is missing (-1), the default teams are rebuilt. States that fail to load
        // trigger encodeAll, which rebuilds the teams again and saves everything.
        if (encoder.loadRecord(resources, 1005)
                == -1)
            encodeTable();
        if (!encoder.loadStates(resources,
                activeStates))
            encodeAll();
    }

    /**
     * Returns the column of band i in this row whose frameData value is smallest and under 4,
     * skipping excluded. Ties keep the earlier column. If no column qualifies, best stays 0, even
     * when column 0 lies outside band i. encoder.assign receives the result in every case.
     */
    public final int pickLowest(int i, int row, int excluded)
    {
        int lowest = 4;
        int best = 0;
        int k = i > 0 ? bandLimits[i - 1] : 0;
        for (; k < bandLimits[i]; k++) {
            if (frameData[row][k] < lowest
                    && k != excluded) {
                lowest = frameData[row][k];
                best = k;
            }
        }
        encoder.assign(this, row, best);
        return best;
    }

    /**
     * Team 0 takes band 0 for all four rows. Team 1 takes band 1 for rows 0 and 2, and band 0
     * again for rows 1 and 3 with team 0's pick excluded. The two teams therefore get different
     * columns there whenever another column qualifies.
     */
    public final void encodeTable()
    {
        encoder.loadRecord(resources, 1006);
        encoder.teams[0].members[0] = (byte) pickLowest(0, 0, -1);
        encoder.teams[0].members[1] = (byte) pickLowest(0, 1, -1);
        encoder.teams[0].members[2] = (byte) pickLowest(0, 2, -1);
        encoder.teams[0].members[3] = (byte) pickLowest(0, 3, -1);
        encoder.teams[1].members[0] = (byte) pickLowest(1, 0, -1);
        encoder.teams[1].members[1]
                = (byte) pickLowest(0, 1,
                encoder.teams[0].members[1]);
        encoder.teams[1].members[2] = (byte) pickLowest(1, 2, -1);
        encoder.teams[1].members[3]
                = (byte) pickLowest(0, 3,
                encoder.teams[0].members[3]);
        encoder.commit();
    }

    /**
     * Rebuilds everything: teams from the restored states, then the order 0..size-1. Order entries
     * and orderCount are cast to byte, so size must stay below 128. The states and the record are
     * saved last.
     */
    public final void encodeAll()
    {
        encoder.clear();
        restoreState();
        applyFlags(3, 1);
        encodeTable();
        encoder.commit();
        for (int i = 0; i < encoder.size; i++)
            encoder.order[i] = (byte) i;
        encoder.orderCount = (byte) encoder.size;
        encoder.saveStates(resources, activeStates);
        encoder.saveRecord(resources);
    }

}
