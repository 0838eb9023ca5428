/*
 * Runs the game's top level. init builds the resource manager, the session and the screen helpers,
 * reads 13 saved integers into registers and picks the first screen. The caller then calls update
 * and paint repeatedly, and stop writes registers back and releases everything. Screen behaviour
 * goes through dispatch, which switches on the screen number and event code and edits shared
 * fields such as registers, activeStates, loops and the round, battle and career objects; tutorial
 * scenes are asked first through onTutorialEvent. Songs are built in memory: buildOutput writes a
 * MIDI header and calls writeTrack per channel, and the same shared fields feed the message
 * banner, the result list and a multi-tap text input line.
 */
package unnamed;

import com.ea.simsdj.main;

// Main game controller: owns the resource manager, the session state and the screen objects,
// and drives start-up, shutdown and the per-frame update.
public final class GameController {

    /**
     * Created in init before anything else. The screen handlers below draw, load and read input
     * through it, and stop releases it last, after the registers are written and the avatar is
     * unloaded.
     */
    public ResourceManager context;

    /**
     * The session: current screen, entity array, focus, scroll and per-screen return slots.
     * dispatch and every on...Event handler read state.entities[entityIndex] for the entity an
     * event concerns.
     */
    public GameSession state;

    /**
     * Career data: bank and reserve, points, tracks, the play queue in order and orderCount, and
     * its capacity. Most handlers that change activeStates end with career.save so the change is
     * stored at once.
     */
    public Level career;

    /**
     * Avatar frame sets and palettes. The avatar, results, preview and ending screens load it on
     * entry and unload it on exit, and loadSpeaker loads it for listed messages.
     */
    public Renderer renderer;

    /**
     * Used only on screen 0x11: opened on event 4, closed on 16, ticked on 8, drawn by entity 54
     * and bought from on 0x40.
     */
    public ItemMenu shop;

    /**
     * Driven by screen 0xB and read by tutorial scene 2 through loopBits and handleCommand;
     * initData calls its init.
     */
    public CombatMenu combatMenu;

    /**
     * Battle state for screen 14: stage, channel, segments, ratings, results and crowd. writeTrack
     * fills its segment list for the channel equal to battle.channel.
     */
    public StatsPanel battle;

    /**
     * Round state shared by screens 5 and 10 and the results screens: slots, phase, counts,
     * threshold, progressMark and bankedScore.
     */
    public Round round;

    public Point cursorPoint;

    /**
     * Set true at the end of init and returned by update; stop clears it, as does update when
     * registers[15] is 1, so the caller can end its loop.
     */
    public boolean running;

    /**
     * 17 saved integers, of which only the first 13 are read and written. Index 0 is the screen
     * that continue goes to, 1 the language slot (-1 for none), 2 a once-only fallback marker, 3
     * and 4 the tutorial scene and step, 5 and 6 the sound and effects switches, 7 to 9 the avatar
     * kind, variant and colour, 10 the venue index into activeStates, 11 and 12 a saved scroll and
     * focus. Indices 14 and 15 are a screen type and a stop request and are not saved.
     */
    public int[] registers = new int[17];

    /**
     * Milliseconds since the current song started, advanced in advance. It is zeroed when a song
     * is built, started, stopped or wraps; tutorial scene 3 sets it to -2000 as a one-shot marker,
     * and songStarted does nothing while it is negative.
     */
    public int songTime;

    /**
     * True while a song counts as running. buildOutput sets it directly when sound is off;
     * otherwise songStarted sets it from startPending once audio is ready, and stopSong clears it.
     */
    public boolean playing;

    /**
     * Holds playSong's result from buildOutput until songStarted turns it into playing;
     * songStarted clears it so the change happens once per song.
     */
    public boolean startPending;

    /**
     * Set by buildOutput so that only the first channel written copies its entry's first track
     * chunk into the song. writeTrack clears it after the copy, and every later channel skips that
     * chunk.
     */
    public boolean copyFirstChunk;

    /**
     * Per channel, a column from 0 to 39 choosing one of that channel's 40 stored entries; -1
     * leaves the channel out of the song. It is filled from a track, a preset or fixed values
     * before buildOutput runs.
     */
    public int[] loops = new int[4];

    /**
     * Filled from career.loopAt when a track is picked for editing; reset zeroes it.
     */
    public int[] history = new int[4];

    /**
     * Snapshot of loops that the tutorial scenes compare against to notice a change. Filling it
     * with -1 makes the next comparison find no matching position.
     */
    public int[] lastLoops = new int[4];

    /**
     * A pending word for the battle. In stage 2 onBattleEvent applies it once through
     * battle.applyWord and clears it; entering the battle also clears it.
     */
    public int judgment;

    /**
     * Index 0 to 3 into tempos. It is stored with each track, reset and initData set it to 2, and
     * on screen 5 the slot periods are divided by tempoIndex + 1.
     */
    public int tempoIndex;

    /**
     * Beats per minute for the four tempo choices, set in initData. buildOutput and
     * writeTrackEvents divide 60000000 by the chosen one to get microseconds per quarter note.
     */
    public int[] tempos = new int[4];

    /**
     * The 11 venue records in use, indexed by registers[10]. Bits 4 and 8 are flipped together
     * when an intro message run finishes and bits 16 and 32 when an outro run finishes.
     * restoreState resets every field except rank, band, drawOffset and values.
     */
    public SlotInfo[] activeStates = new SlotInfo[11];

    /**
     * Default venue values read from stateData in initData; restoreState copies them into
     * activeStates.
     */
    public SlotInfo[] backupStates = new SlotInfo[11];

    /**
     * Six replacement records for venues 3 to 8, at index venue - 3; onResultsEvent copies one
     * into activeStates when a round at that venue is passed.
     */
    public SlotInfo[] nextStates = new SlotInfo[6];

    /**
     * The round the player is moving to on screen 10. While it differs from currentIndex, each
     * update calls selectTrack.
     */
    public int nextIndex;

    /**
     * -1 or 1, the direction nextIndex last moved, passed on to selectTrack.
     */
    public int direction;

    /**
     * Queue position of the current track: -2 asks the name screen to append a new queue entry, -1
     * means not queued. On screen 10 it is the selected round instead, compared with nextIndex.
     */
    public int currentIndex;

    /**
     * Index into career.tracks of the track being viewed or edited; -1 means none, and the name
     * entry screen then takes a new track slot.
     */
    public int currentTrack;

    /**
     * Focus and scroll of the track list, saved when a row is chosen on screen 0x10 and restored
     * once on that screen's next event 0x1000; -1 means nothing is saved.
     */
    public int savedFocus;

    public int savedScroll;

    /**
     * Copied from history when a track is picked on screen 12; reset fills it with -1.
     */
    public int[] channelMap = new int[4];

    /**
     * The picked track's loop columns; reset fills it with -1.
     */
    public int[] trackLoops = new int[4];

    /**
     * Cumulative end columns of the six bands, built in initData as 8, 17, 24, 29, 35 and 40.
     * findBand, pickLowest and unlockBands all read band ranges from it.
     */
    public int[] bandLimits = new int[6];

    /**
     * Four rows of 40 tier values, one per column, read from entry 1261 in initData. pickLowest
     * looks for the smallest tier and unlockBands marks columns at or below a tier.
     */
    public int[][] loopTiers = new int[4][40];

    /**
     * Twelve text bytes plus index 12, which initInput clears and the editing code never writes,
     * so the text always ends with a zero.
     */
    public byte[] inputBuffer = new byte[13];

    /**
     * Text that initInput copies into inputBuffer; set from a track name before renaming, or
     * emptied with a leading 0.
     */
    public byte[] initialText = new byte[13];

    /**
     * Pixel width of each inputBuffer character, each counted with a one-pixel gap except at index
     * 0; cursor movement adds and subtracts these.
     */
    public int[] charWidths = new int[13];

    /**
     * Font the input line is measured and drawn in, set by initInput.
     */
    public int inputFont;

    /**
     * Byte index in inputBuffer where the next character is written.
     */
    public int cursor;

    /**
     * Pixel offset of the cursor. cursorEndX lies past it by the width of a pending multi-tap
     * character; the two are equal when nothing is pending.
     */
    public int cursorX;

    public int cursorEndX;

    /**
     * 0 to 3, cycled by key 32768. Mode 3 types digits directly, mode 2 always takes the
     * upper-case entry, and mode 0 takes it at the start or after a 0x20 byte.
     */
    public int inputMode;

    /**
     * Key flags of the last handled key, compared by selectGlyph to detect repeated taps; zeroed
     * whenever a character is committed.
     */
    public int lastKey;

    /**
     * Last byte a character key produced.
     */
    public int lastKeyCode;

    /**
     * Milliseconds since the last key; drives the cursor blink and commits a pending character
     * once it reaches 2000.
     */
    public int blinkTimer;

    public Entry entry;

    /**
     * Running total of elapsed time added in advance. approach moves values by how much clock /
     * scale grew since lastClock.
     */
    public int clock = 0;

    /**
     * clock before the latest advance; also read directly for blink and frame timing.
     */
    public int lastClock = 0;

    /**
     * songTime before the latest advance.
     */
    public int lastSongTime = 0;

    /**
     * Id of the message shown in the banner; drawBanner draws nothing while it equals endLine.
     */
    public int currentLine;

    /**
     * One past the last message id of the current run, set by initLine; nextLine finishes when the
     * next id reaches it.
     */
    public int endLine;

    public int comboCount2;

    /**
     * Offset the banner text eases towards: 0 shows the top, negative values move the text up.
     */
    public int scrollTarget;

    /**
     * Wrap width of banner text, set to 104 by initLine.
     */
    public int textWidth;

    /**
     * Visible banner height: four line heights of font 138.
     */
    public int viewHeight;

    /**
     * Height of the current message wrapped at textWidth.
     */
    public int textHeight;

    /**
     * True while the text still reaches below the view after scrolling; nextLine does not advance
     * while it is set.
     */
    public boolean overflow;

    public int dialogIndex;

    public int dialogMax;

    public int hitCount;

    /**
     * Kind of the speaker frame set held, -1 for none; the set number is 32 + kind - 1.
     */
    public int loadedSpeaker;

    public int comboCount;

    /**
     * 0 after a new line starts, 1 once drawBanner has shown it, -1 after the next scroll update
     * or when the last line ends.
     */
    public int bannerState;

    /**
     * Current tutorial scene, 0 for none; mirrored into registers[3] and routed by
     * onTutorialEvent.
     */
    public int tutorialScene;

    /**
     * Step within the scene, mirrored into registers[4].
     */
    public int tutorialStep;

    /**
     * Time of the latest event over all tracks of the current song, computed by writeTrackEvents;
     * 0 disables the end check in advance.
     */
    public int songLength;

    /**
     * Whether the current song wraps at songLength instead of ending; set from buildOutput's
     * argument.
     */
    public boolean looping;

    /**
     * Index 0 is a count and entries 1 onward are note numbers read from a track's text event;
     * isListed searches them and splitSegments ignores those notes.
     */
    public int[] ignoredNotes = new int[256];

    /**
     * Minimum milliseconds between segment starts in splitSegments; writeTrack sets 20 before each
     * scan and a text event may replace it.
     */
    public int noteSpacing;

    /**
     * The three avatar choices saved on entering the avatar screen, so a kind 2 entity can restore
     * them.
     */
    public int[] savedAvatar = new int[10];

    public Enemy[] enemies = new Enemy[1];

    /**
     * Filled from the literal tables in initData.
     */
    public int[] sinTable = new int[256];

    public int[] cosTable = new int[256];

    /**
     * Position of the result list: x slides in from the right, y moves with the scroll keys.
     */
    public DrawOffset listPos;

    /**
     * Bit 1 is set when the result list starts above clipTop and bit 2 when it ends below
     * clipBottom. drawResultLines writes it, and the key handling uses it to allow scrolling only
     * where there is more to see.
     */
    public byte flags;

    /**
     * Vertical clip range of the result list, set when a results, preview or ending screen starts.
     */
    public int clipTop;

    public int clipBottom;

    /**
     * Index of the result line currently sliding in; 10 means every line is shown, and -1 asks
     * onResultsEvent to play its pass or fail sound first.
     */
    public int shownLine;

    public int[] resultValues = new int[10];

    /**
     * Packed row * 40 + column values, collected by rolls or by fillList and drawn by
     * drawResultLines; resultValues[4] or [9] holds the count.
     */
    public int[] loopList = new int[40];

    /**
     * The current track's four values, copied during setup for drawing its rating icons.
     */
    public int[] trackRatings = new int[4];

    /**
     * Band of each of the current track's four loop columns, computed once during setup.
     */
    public int[] loopBands = new int[4];

    /**
     * How many keys of debugCode have matched so far, 0 to 3.
     */
    public int debugCodePos;

    /**
     * Set to 32704 by the screen 0x1D options; initData sets 0.
     */
    public int debugKeys;

    /**
     * Four key flags, filled in initData, that checkDebugCode expects in order.
     */
    public int[] debugCode = new int[4];

    /**
     * Set when screen 12 loads a track's loops as a preset; screen 0x1C turns it into pendingDone
     * and clears it on exit.
     */
    public boolean dirtyFlag = false;

    /**
     * Set when screen 0x1C confirms a pending preset.
     */
    public boolean pendingDone = false;

    /**
     * The decoder's readiness, cached on screen 0x16 and consumed on screen 0x1C.
     */
    public boolean hasReady = false;

    /**
     * Set when screen 0x1C confirms with hasReady.
     */
    public boolean godMode = false;

    /**
     * Set by pause when a song was running outside the pause screen; resume copies it into
     * pauseRequested.
     */
    public boolean pausePending = false;

    /**
     * Consumed by the next update, which shows the pause screen or rebuilds the song.
     */
    public boolean pauseRequested = false;

    /**
     * True while the screen 10 panel's target is the 10 px strip position.
     */
    public boolean panelDocked = false;

    /**
     * Toggled by update each time key flag 32768 is pressed.
     */
    public boolean invertControls = false;

    /**
     * Starts at -1; the screen 0x12 effects option sets it to 500.
     */
    public int currentMenu = -1;

    /**
     * Chosen by lookupBase from the tapChars tables; nextEntry and upperCaseEntry read it, so
     * lookupBase must run first in selectGlyph.
     */
    public int[][] activeTable;
    // Character tables for multi-tap text entry, one group per keypad key.
    public int[][] tapCharsA = {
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
            {71, 72, 73, 253, 52},
            {74, 75, 76, 53},
            {77, 78, 79, 149, 150, 151, 54},
            {80, 81, 82, 83, 55},
            {84, 85, 156, 86, 56},
            {87, 88, 89, 90, 57}
    };

    /**
     * Selected by lookupBase for language slot 1. As in the other tables, groups 0 and 1 hold a
     * single 0 and groups 2 to 9 are cycled by their keys. upperCaseEntry reads group 8 + g at the
     * same tapIndex, so groups g and 8 + g must have the same length.
     */
    public int[][] tapCharsB = {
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
            {71, 72, 73, 253, 52},
            {74, 75, 76, 53},
            {77, 78, 220, 79, 54},
            {80, 81, 82, 180, 83, 255, 55},
            {84, 85, 86, 156, 226, 56},
            {87, 88, 89, 191, 90, 158, 57}
    };

    /**
     * Selected by lookupBase for language slot 2; same group layout.
     */
    public int[][] tapCharsC = {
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
            {71, 72, 73, 52},
            {74, 75, 76, 232, 53},
            {77, 78, 234, 79, 149, 54},
            {80, 81, 82, 83, 236, 55},
            {84, 85, 86, 56},
            {87, 88, 89, 90, 238, 240, 57}
    };

    /**
     * Selected by lookupBase for language slot 3; same group layout.
     */
    public int[][] tapCharsD = {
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
            {71, 228, 72, 73, 254, 144, 175, 52},
            {74, 75, 76, 53},
            {77, 78, 79, 152, 54},
            {80, 81, 82, 83, 185, 55},
            {84, 85, 157, 190, 86, 56},
            {87, 88, 89, 90, 57}
    };

    /**
     * Selected by lookupBase for language slot 4; same group layout.
     */
    public int[][] tapCharsE = {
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

    /**
     * Group of the last repeated tap; nextEntry restarts at index 0 when it changes.
     */
    public int tapKey = 0;

    /**
     * Position within the current group's cycle; selectGlyph zeroes it for a new key, and so does
     * a deletion.
     */
    public int tapIndex = 0;

    /**
     * Language slot that activeTable was chosen for.
     */
    public int tableSlot = 0;

    // Draws the bar along the bottom of the screen with an optional label and a number.
    public final void drawBottomBar(int value) {
        // x starts at the screen centre. When the label is drawn, x moves to the label's right
        // edge, so the number follows the label instead of sitting in the middle.
        int x = this.context.canvasWidth / 2;
        int screenHeight = this.context.canvasHeight;
        // The bar is as tall as the taller of number font 14 and font 138's line height.
        int barHeight = ResourceManager.max(this.context.getNumberHeight(14), this.context.getLineHeight(138));
        this.context.drawBox(0, screenHeight - barHeight, this.context.canvasWidth, barHeight, 0, 0);
        // y is the bar's vertical middle, used for both the label and the number.
        int y = screenHeight - barHeight / 2;
        // The label is drawn only while running and once a language slot is set.
        if (running && this.context.language != -1) {
            this.context.drawTextLines(489, x, y, 138, 16777215, 18);
            x += this.context.getTextWidth(489, 138) / 2;
        }
        // The number sits 5 px right of x.
        this.context.drawNumber(14, value, 4, x + 5, y, 10);
    }

    public final boolean init(main m) {
        // Both objects are made before initialize; if initialize fails, init returns false before
        // any screen helper exists.
        this.context = new ResourceManager();
        this.state = new GameSession();
        if (!context.initialize(m)) return false;
        state.setController(this);
        // The loadDepth increment is undone once the options are applied at the decrement
        // below.
        this.context.loadDepth = this.context.loadDepth + 1;
        // The helpers must exist before initData, which loads data through round, combatMenu,
        // battle and career and resets renderer.
        this.career = new Level();
        this.renderer = new Renderer();
        this.shop = new ItemMenu();
        this.combatMenu = new CombatMenu();
        this.battle = new StatsPanel();
        this.round = new Round();
        this.cursorPoint = new Point();
        // Indices 0 to 15 are cleared before readInts fills the first 13, so the unsaved indices
        // 14 and 15 start at 0.
        for (int i = 0; i < 16; i++) this.registers[i] = 0;
        // 13 is also the count that stop and every writeInts call use, so the same values
        // round-trip.
        this.context.readInts(this.registers, 13);
        // The sound and effects switches, the language slot and the tutorial position are taken
        // from the saved registers.
        this.context.soundOn = this.registers[5] == 1;
        this.context.effectsOn = this.registers[6] == 1;
        this.context.language = this.registers[1];
        this.tutorialScene = this.registers[3];
        this.tutorialStep = this.registers[4];
        // initData runs while loadDepth is raised, before the language is settled below.
        this.initData();
        this.context.loadDepth--;
        int slot;
        // When findLanguage reports -2 on the first run, the loaded slot is dropped. registers[2]
        // is among the 13 values stop() saves, so this fallback happens only once per saved state.
        if ((slot = this.context.findLanguage()) == -2 && this.registers[2] == 0) {
            this.registers[2] = 1;
            context.language = -1;
            slot = -1;
        }
        // Only when no language is set does the slot from findLanguage apply. The assignment
        // stores it in registers[1], and a slot other than -1 also becomes the language.
        if (this.context.language == -1) {
            if ((this.registers[1] = slot) != -1) {
                this.context.language = this.registers[1];
            }
        }
        // Without a language slot the game opens on screen 1; otherwise the slot's layout is
        // selected and screen 2 is shown.
        if (this.registers[1] == -1) this.state.setScreen(1);
        else {
            this.context.selectLayout(this.registers[1]);
            this.state.setScreen(2);
        }
        // init returns true only after every step above succeeded. update() keeps returning
        // running, so the loop runs until stop() or registers[15] clears it.
        this.running = true;
        return running;
    }

    public final void stop() {
        // Cleared first, so update also reports false from here on.
        this.running = false;
        // The registers are written before the resources are released, because writing goes
        // through context.
        this.context.writeInts(this.registers, 13);
        this.renderer.unload(this.context);
        // The session shuts down after the avatar frames are unloaded and before context is
        // released.
        this.state.shutdown();
        this.context.release();
    }

    public final boolean update(int elapsed) {
        // Input is refreshed before anything in this update reads key presses.
        context.updateInputState(elapsed);
        // Key flag 32768 toggles invertControls on each press.
        if (context.isPressed(32768)) invertControls = !invertControls;
        if (pauseRequested) {
            pauseRequested = false;
            // Screens 4 and 5 rebuild their looping song instead of showing the pause screen. Any
            // other screen records itself in returnScreens[9], which screen 9 reads to pick its
            // buttons and its way back.
            if (state.screen != 4 && state.screen != 5) {
                this.state.returnScreens[9] = this.state.screen;
                this.state.setScreen(9);
            } else buildOutput(true);
            // Input is cleared so the key held at resume does not act on the screen now shown.
            context.clearInputState();
        }
        // Timers advance before the session updates, so handlers see this update's clock and
        // songTime.
        advance(elapsed);
        this.state.update(elapsed);
        // registers[15] is a stop request: update then returns false.
        if (this.registers[15] == 1) this.running = false;
        return this.running;
    }

    public final void advance(int elapsed) {
        // The previous values are kept before adding elapsed; approach and the blink tests read
        // the pair.
        lastClock = clock;
        lastSongTime = songTime;
        clock += elapsed;
        songTime += elapsed;
        // Screen 5 has its own rule: past songLength the song is rebuilt with fixed loop columns
        // and keeps looping, instead of stopping.
        if (state.screen == 5) {
            if (playing && songTime > songLength) {
                // Only the first four values are copied, one per channel.
                int[] titleLoops = {0x20, 0x15, 0x20, 0xd, 0x21, 0x12, 0x21, 0xd, 0xa, 0x9, 0xd, 0xd, 0x1b, 0xb, 0x21, 0xd};
                for (int ch = 0; ch < 4; ch++) loops[ch] = titleLoops[ch];
                buildOutput(true);
            }
        } else {
            // A songLength of 0 or less disables the limit. With looping, songTime wraps to 0 and
            // the run goes on; otherwise the archive mode is reset and the run ends.
            if (songTime >= songLength && songLength > 0) {
                if (playing) {
                    if (looping) songTime = 0;
                    else {
                        // decoder.songState is reset when the song runs out; pause treats
                        // songState 2 like playing.
                        context.decoder.songState = 0;
                        playing = false;
                        songTime = 0;
                    }
                } else context.decoder.songState = 0;
            }
        }
        // Screen 10 ticks the round's slots and returns early, so the battle check below is not
        // reached.
        if (this.state.screen == 10) {
            this.round.tickSlots(this, this.context, elapsed);
            return;
        }
        // Screen 14 ticks the battle only in stage 2.
        if (this.state.screen == 14 && this.battle.stage == 2)
            this.battle.tick(this, this.context, elapsed);
    }

    public final void paint() {
        // The round is drawn first, then the session's own drawing.
        drawRound();
        this.state.paint();
    }

    public final void drawRound() {
        // Screen 10 draws the board and then the slots; screen 5 draws the slots alone.
        if (state.screen == 10 || state.screen == 5) {
            if (state.screen == 10) round.drawBoard(context);
            round.drawSlots(context);
        }
    }

    public final void onKey(int keyCode, boolean pressed) {
        // Only records the key in context; the handlers act on it during update.
        context.addFlag(keyCode, pressed);
    }

    public final void pause() {
        // pausePending remembers that a song was running, unless the pause screen is already
        // shown; the song is then stopped.
        this.pausePending = (this.playing || this.context.decoder.songState == 2) && this.state.screen != 9;
        stopSong();
        this.context.clearInputState();
    }

    public final void resume() {
        // resume arms pauseRequested, which the next update turns into the pause screen or a song
        // rebuild.
        this.pauseRequested = this.pausePending;
        this.context.clearInputState();
    }

    public final void songStarted() {
        // A negative songTime blocks advancing, as does screen 14 outside stage 2 or audio that is
        // not ready.
        if ((this.state.screen == 14 && this.battle.stage != 2)
                || this.songTime < 0 || !this.context.isAudioReady()) return;
        // startPending turns into playing at most once. Later calls only reset songTime.
        if (this.startPending) {
            this.playing = true;
            this.startPending = false;
        }
        // Reached only once audio is ready, so the song clock restarts at 0 here.
        this.songTime = 0;
    }

    /**
     * Loads and draws one avatar from three frame sets: 63 + kind as the base, recoloured with
     * paletteB[colorIndex]; 69 + kind, recoloured with paletteA[variant]; and 75 + kind as loaded.
     * kind is -1 whenever nothing is loaded, and loaded guards every draw and colour query.
     */
    public final class Renderer {

        /**
         * The enclosing controller, through which reset reaches the decoder.
         */
        private final GameController owner;
        /**
         * Avatar kind 0 to 5, or -1 when nothing is loaded; it is added to 63, 69 and 75 to get
         * the frame set numbers.
         */
        public int kind;
        /**
         * Index 0 to 3 into paletteA and colorsA[kind].
         */
        public int variant;
        /**
         * Index 0 to 3 into paletteB and colorsB[kind].
         */
        public int colorIndex;
        public boolean loaded;
        /**
         * Per kind, where the 69 + kind overlay sits relative to the base frame's left edge; draw
         * subtracts y, so positive y raises the overlay. offsetsB does the same for the 75 + kind
         * overlay.
         */
        public DrawOffset[] offsetsA;
        public DrawOffset[] offsetsB;
        /**
         * Six kinds by four colours, filled by reset; getColor returns colorsA[kind][variant] and
         * getAltColor colorsB[kind][colorIndex].
         */
        public int[][] colorsA;
        public int[][] colorsB;
        /**
         * The four palette entries of the loaded kind, read by load; null when nothing is loaded.
         */
        public byte[][] paletteA;
        public byte[][] paletteB;

        /**
         * The arrays are sized for six kinds. The offset slots start null until reset fills them,
         * which initData does.
         */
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
            int i;
            for (i = 0; i < 4; i++) {
                paletteA[i] = null;
            }

            for (i = 0; i < 4; i++) {
                paletteB[i] = null;
            }

            this.loaded = false;
        }

        public final void reset() {
            // 24 values in six groups of four, one group per kind: offsetsA x and y, then offsetsB
            // x and y. Kind 0 gets offsetsA (15, 83) and offsetsB (18, 77).
            int[] offsetData = new int[]{
                    15, 83, 18, 77, 5, 82, -6, 73, 6, 90, 10, 60, 12, 82, 0, 77, 7, 80, -8, 63, 17, 82, 0, 67
            };
            int pos = 0;
            int k = 0;
            while (k < 6) {
                // New offset objects come from the decoder, so reset replaces any earlier ones.
                this.offsetsA[k] = this.owner.context.decoder.newDrawOffset();
                this.offsetsB[k] = this.owner.context.decoder.newDrawOffset();
                this.offsetsA[k].x = offsetData[pos++];
                this.offsetsA[k].y = offsetData[pos++];
                this.offsetsB[k].x = offsetData[pos++];
                this.offsetsB[k].y = offsetData[pos++];
                k++;
            }

            // 24 colours read four at a time, one group per kind, into colorsA[kind][0..3].
            int[] colorDataA = new int[]{
                    6225920, 7500288, 7480320, 3421236, 16721703, 13265664, 4013373, 12171705, 16631954,
                    5681919, 16767314, 9772572, 16776081, 9263942, 16753464, 12788512, 7032832, 5374464,
                    10439680, 3815994, 6888220, 1782364, 1793336, 9175137
            };
            pos = 0;
            k = 0;
            while (k < 6) {
                for (int j = 0; j < 4; j++) {
                    this.colorsA[k][j] = colorDataA[pos++];
                }

                k++;
            }

            // Read the same way into colorsB.
            int[] colorDataB = new int[]{
                    16764456, 16724004, 4240383, 12069119, 11213600, 1419543, 1776555, 10775496, 11600643,
                    223409, 242019, 11636995, 6140619, 12283218, 6047660, 5421934, 5185820, 1527380,
                    1192281, 6160491, 14197673, 11381723, 13148021, 7327853
            };
            pos = 0;
            k = 0;
            while (k < 6) {
                for (int j = 0; j < 4; j++) {
                    this.colorsB[k][j] = colorDataB[pos++];
                }

                k++;
            }

            // reset leaves nothing marked loaded, so a following load always loads.
            this.kind = -1;
            this.loaded = false;
        }

        public final void load(ResourceManager res, int newKind, int newVariant, int newColor) {
            // Asking again for what is already loaded does nothing, so load can be called on every
            // screen entry.
            if (this.loaded && this.kind == newKind && this.variant == newVariant && this.colorIndex == newColor) {
                return;
            }

            // The loadDepth increment here is matched by the decrement at the end, the same
            // bracket init() puts around its own loading.
            res.loadDepth = res.loadDepth + 1;
            // Anything loaded before is released first, so only one kind's frames are held.
            this.unload(res);
            this.kind = newKind;
            this.variant = newVariant;
            this.colorIndex = newColor;

            int i;
            for (i = 0; i < 4; ++i) {
                // Each call leaves the entry in currentData; with kind 2 the entries read are 1221
                // to 1224.
                res.readEntryInto(1213 + this.kind * 4 + i, null, true);
                this.paletteA[i] = res.currentData;
            }

            for (i = 0; i < 4; ++i) {
                // With kind 2 the entries read are 1245 to 1248.
                res.readEntryInto(1237 + this.kind * 4 + i, null, true);
                this.paletteB[i] = res.currentData;
            }

            // The 75 + kind overlay is loaded with its own colours.
            res.loadFrames(75 + this.kind);
            // The other two sets are loaded recoloured: 69 + kind with the variant's palette, 63 +
            // kind with the colour's palette. variant and colorIndex must therefore be 0 to 3.
            res.replaceColors(69 + this.kind, 0, 255, this.paletteA[this.variant], 54, true);
            res.replaceColors(63 + this.kind, 0, 255, this.paletteB[this.colorIndex], 54, true);
            this.loaded = true;
            res.loadDepth = res.loadDepth - 1;
        }

        public final void unload(ResourceManager res) {
            if (!this.loaded) {
                return;
            }
            // All three sets are released, matching the three loads in load.
            res.releaseFrames(75 + this.kind);
            res.releaseFrames(69 + this.kind);
            res.releaseFrames(63 + this.kind);
            int i;
            for (i = 0; i < 4; ++i) {
                this.paletteA[i] = null;
            }

            for (i = 0; i < 4; ++i) {
                this.paletteB[i] = null;
            }

            // kind returns to -1 so later calls know nothing is held.
            this.kind = -1;
            this.loaded = false;
        }

        /**
         * Does nothing until load() has run. A new kind loads everything again; otherwise a new
         * variant and a new color are each applied.
         */
        public final void update(ResourceManager res, int newKind, int newVariant, int newColor) {
            if (!this.loaded) {
                return;
            }

            // A new kind needs new palettes, so everything is reloaded.
            if (this.kind != newKind) {
                this.unload(res);
                // load stores the new variant and colour, so the tests below find nothing more to
                // change.
                this.load(res, newKind, newVariant, newColor);
            } else if (this.variant != newVariant) {
                this.variant = newVariant;
                // The set is released first so that replaceColors reloads it with the new palette.
                res.releaseFrames(69 + this.kind);
                res.replaceColors(69 + this.kind, 0, 255, this.paletteA[this.variant], 54, true);
            }
            if (this.colorIndex != newColor) {
                this.colorIndex = newColor;
                res.releaseFrames(63 + this.kind);
                res.replaceColors(63 + this.kind, 0, 255, this.paletteB[this.colorIndex], 54, true);
            }
        }

        public final void draw(ResourceManager res, int x, int y, int anchor) {
            if (!this.loaded) {
                return;
            }

            // With anchor 8 a negative overlay offset would reach left of x, so x is moved right by
            // that amount first.
            if (this.offsetsB[this.kind].x < 0 && anchor == 8) {
                x -= this.offsetsB[this.kind].x;
            }

            // The base frame is drawn first, with 4 added to the caller's anchor.
            res.drawFrame(63 + this.kind, x, y, 4 + anchor);
            // Anchor 32 and 16 move x back by the full or half base width, so the overlay offsets
            // always count from the base frame's left edge.
            if (anchor == 32) {
                x -= res.getFrameWidth(63 + this.kind);
            } else if (anchor == 16) {
                x -= res.getFrameWidth(63 + this.kind) / 2;
            }

            // Both overlays are drawn with anchor 9 at x plus the offset and y minus it. Kind 0 at
            // (100, 200) puts the 69 overlay at (115, 117) and the 75 overlay at (118, 123).
            res.drawFrame(69 + this.kind, x + this.offsetsA[this.kind].x, y - this.offsetsA[this.kind].y, 9);
            res.drawFrame(75 + this.kind, x + this.offsetsB[this.kind].x, y - this.offsetsB[this.kind].y, 9);
        }

        public final int getColor() {
            // Both colour queries return 0 while nothing is loaded, and index by the current kind
            // otherwise.
            return this.loaded ? this.colorsA[this.kind][this.variant] : 0;
        }

        public final int getAltColor() {
            return this.loaded ? this.colorsB[this.kind][this.colorIndex] : 0;
        }
    }


    /**
     * Milliseconds a focused track title has been shown. Setups put -1000 here, so scrolling waits
     * a second; after each full scroll cycle it restarts at 0.
     */
    public int scrollTicks;

    /**
     * Handles one event (a bit code such as 4, 16, 256, 8, 1, 2, 64, 128, 1024 or 4096)
     * for the entity at {@code entityIndex} on screen {@code screen}.
     */
    public final void dispatch(int screen, int entityIndex, int event) {
        // The entity is read before the switch, so entityIndex must be valid for every event, even
        // those that ignore it.
        Entity entity = state.entities[entityIndex];
        // Each case is one screen number. Across the cases, event 4 locks or loads for a screen
        // and 16 undoes it, 8 runs per-update logic, 1 adjusts one entity's flags, 2 and 0x400
        // draw, 0x100 and 0x1000 adjust entities, 0x80 formats an entity's text, and 0x40 acts on
        // a chosen entity. Screens without a case ignore everything.
        switch (screen) {
            case 1: {
                if (event == 16) {
                    // The layout is switched only when it differs, so the write below happens with
                    // registers[1]'s layout selected.
                    if (context.language != registers[1]) {
                        context.selectLayout(registers[1]);
                    }
                    // The registers, with the chosen language slot in registers[1], are saved when
                    // the screen ends.
                    context.writeInts(registers, 13);
                } else if (event == 0x100) {
                    // Before a language is chosen, the kind 3 entity leads to screen 2 and the
                    // kind 2 entity gets flags 6.
                    if (entity.kind == 3) {
                        if (registers[1] == -1) {
                            entity.nextScreen = 2;
                        } else {
                            entity.nextScreen = -1;
                        }
                    } else if (entity.kind == 2) {
                        if (registers[1] == -1) {
                            entity.flags |= 6;
                        }
                    }
                }
                break;
            }

            case 2: {
                if (event == 4) {
                    // canContinue returns true, so this always goes to the screen saved in
                    // registers[0].
                    if (canContinue()) {
                        state.setScreen(registers[0]);
                    }
                }
                break;
            }

            case 3: {
                if (event == 16) {
                    // The sound switch follows registers[5] when the options screen ends.
                    context.soundOn = registers[5] == 1;
                }
                break;
            }

            case 4: {
                if (event == 4) {
                    // loops is overwritten with fixed values before the output is built, discarding
                    // earlier contents.
                    loops[0] = 32;
                    loops[1] = 21;
                    loops[2] = 32;
                    loops[3] = 13;
                    buildOutput(true);
                } else if (event == 16) {

                } else if (event == 0x100 && entity.typeId == 2) {
                    // The typeId 2 entity restarts its tick at 0 on setup.
                    entity.tick = 0;
                }
                break;
            }

            case 5: {
                if (event == 4) {
                    // Slot i shows column types[i]. Example: slot 1 shows column 3. The value is the
                    // cost divided by tempoIndex + 1, so tempoIndex 0 keeps the full cost and
                    // 1 halves it. tempoIndex must not be -1, or the division throws.
                    int[] types = { 0, 3, 4, 1, 2, 5 };
                    for (int i = 0; i < 6; i++) {
                        int type = types[i];
                        // Each slot loads frame set 0x8E + type, so slot 1 with type 3 loads 0x91.
                        round.slots[i].load(context, 0x8E + type, 1212);
                        round.slots[i].setStep(type);
                        round.slots[i].period = round.basePeriods[type] / (tempoIndex + 1);
                        // The six slots sit at one to six sevenths of the width, 20 px above the
                        // bottom. Width 240 gives x 34, 68, 102, 136, 170 and 204.
                        round.slotPos[i].x = (i + 1) * (context.canvasWidth / 7);
                        round.slotPos[i].y = context.canvasHeight - 20;
                    }
                } else if (event == 16) {
                    for (int i = 0; i < 6; i++) {
                        round.slots[i].reset();
                    }
                } else if (event == 8) {
                    for (int i = 0; i < 6; i++) {
                        round.slots[i].tick(state.elapsed);
                    }
                } else if (event == 2) {
                    if (entity.typeId == 3) {
                        // Even slots are drawn before odd ones, so odd slots end up drawn over
                        // their neighbours.
                        for (int i = 0; i < 6; i += 2) {
                            round.slots[i].draw(context, round.slotPos[i].x, round.slotPos[i].y);
                        }
                        for (int i = 1; i < 6; i += 2) {
                            round.slots[i].draw(context, round.slotPos[i].x, round.slotPos[i].y);
                        }
                    }
                } else if (event == 1) {
                    if (entity.typeId == 0xA8) {
                        if (state.mode == 4) {
                            // blink every 500 ms
                            if (lastClock / 500 % 2 == 0) {
                                entity.flags &= ~0x4;
                            } else {
                                entity.flags |= 0x4;
                            }
                            // In mode 4 any key stops the song and moves to screen 6.
                            if (context.isPressed(-1)) {
                                stopSong();
                                state.setScreen(6);
                            }
                        } else {
                            // Outside mode 4 lastClock is held at 0.
                            lastClock = 0;
                        }
                    }
                }
                break;
            }

            case 6: {
                if (event == 4) {

                }
                break;
            }

            case 7: {
                onAvatarEvent(screen, entityIndex, event);
                break;
            }
            case 0x8: {
                // When onTutorialEvent reports the event as handled, none of the screen-specific
                // handling below runs.
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    state.locked = true;
                    debugCodePos = 0;
                    // registers[10] indexes activeStates in the handlers below, so -1 is replaced by
                    // slot 0 on entry.
                    if (registers[10] == -1) {
                        registers[10] = 0;
                    }
                    if (registers[11] <= -1) {
                        registers[10] = 0;
                    }
                    // Entry 12 is prepared on entry and released on event 16.
                    context.prepareEntry(12);
                } else if (event == 16) {
                    context.releaseEntry(12);
                    state.locked = false;
                    // Leaving the venue map also drops the avatar frames, which the intro and
                    // outro messages may have loaded through loadSpeaker.
                    renderer.unload(context);
                } else if (event == 0x100) {
                    if (entity.kind == 3) {
                        int slot = entity.slot;
                        // A kind 3 entity becomes typeId 183 while its venue needs more points, or
                        // 182 once the venue has flag bit 2.
                        if (career.points < activeStates[slot].minPoints) {
                            entity.typeId = 183;
                        } else if ((activeStates[slot].flags & 2) == 2) {
                            entity.typeId = 182;
                        }
                    }
                } else if (event == 0x1000) {
                    if (registers[12] > -1) {
                        // Restores the focus saved by event 64, with registers[11] as the scroll
                        // and registers[12] as the index.
                        state.focusAt(registers[11], registers[12]);
                    }
                } else if (event == 8) {
                    // registers[10] follows the focused entity's slot on every tick, so
                    // state.focusIndex must point at a valid entity.
                    registers[10] = state.entities[state.focusIndex].slot;
                    if (context.isPressed(-1)) {
                        // Any key runs the debug sequence check, so the four keys must come on
                        // consecutive presses.
                        checkDebugCode();
                    }
                } else if (event == 1) {
                    // The kind 1 entity gets bit 4 while the selected venue needs more points or
                    // has flag bit 2, and loses it otherwise.
                    if (entity.kind == 1) {
                        int slot = registers[10];
                        if (career.points < activeStates[slot].minPoints) {
                            entity.flags |= 0x4;
                        } else {
                            if ((activeStates[slot].flags & 2) != 2) {
                                entity.flags &= ~0x4;
                            } else {
                                entity.flags |= 0x4;
                            }
                        }
                    } else if (entity.typeId == 30) {
                        int slot;
                        // Venues 0 and 1 never run the intro or outro here; the banner entity just
                        // keeps bit 4.
                        if ((slot = registers[10]) == 0 || slot == 1) {
                            entity.flags |= 4;
                        } else if (career.orderCount == 0) {
                            if ((activeStates[slot].flags & 4) == 4) {
                                // Two-phase handling. While the entity still has flag 4, this tick
                                // resets its tick counter, starts the action and clears the flag.
                                // Later ticks wait for a press of StatsPanel.KEYS and a true nextLine(), and
                                // scroll in the meantime.
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    // Message 910 runs until its frame count is used up.
                                    initLine(910, -1);
                                    entity.flags &= ~0x4;
                                } else if (context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        // Bit 4 was set, so the XOR clears it and the venue stops
                                        // asking for the message.
                                        activeStates[slot].flags ^= 0x4;
                                        entity.flags |= 4;
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            }
                        } else {
                            if ((activeStates[slot].flags & 4) == 4) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    // startIntro picks the venue's message and runs initLine, so
                                    // endLine and currentLine are set on return.
                                    startIntro(slot);
                                    entity.slot = endLine;
                                    // shift is the number of lines in the run; startIntro at 644
                                    // with endLine 649 gives 5.
                                    entity.shift = (byte) (entity.slot - currentLine);
                                    entity.flags &= ~0x4;
                                } else if (context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        // The XOR clears bit 4 and flips bit 8, moving the venue
                                        // from wanting its intro to having seen it; the change is
                                        // saved at once.
                                        activeStates[slot].flags ^= 0xc;
                                        entity.flags |= 4;
                                        career.save(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            } else if ((activeStates[slot].flags & 0x10) == 16) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    entity.flags &= ~0x4;
                                    // startOutro chooses the venue's outro message and starts it.
                                    startOutro(slot);
                                    entity.slot = endLine;
                                    entity.shift = (byte) (entity.slot - currentLine);
                                } else if (context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        // The XOR clears bit 16 and flips bit 32, the outro
                                        // counterpart of the intro's 0xc.
                                        activeStates[slot].flags ^= 0x30;
                                        entity.flags |= 4;
                                        // Slot 10 is the last of the 11 activeStates entries, so
                                        // it is handled on its own: slot 0 has bits 0x14 cleared
                                        // and 0x28 set. Any other slot advances registers[10] to the
                                        // next one, so slot + 1 stays within the array here.
                                        if (slot == 10) {
                                            activeStates[0].flags &= ~0x14;
                                            activeStates[0].flags |= 0x28;
                                        } else {
                                            // Advance to the next slot. If career.points has not
                                            // reached that slot's cost, step back two, which lands
                                            // one slot before the starting one. If the next slot
                                            // has any of bits 1 or 2 set, skip one further, but
                                            // not past slot 10, the last entry.
                                            // Example from slot 4: registers[10] becomes 5, 3 or 6.
                                            slot++;
                                            if (career.points < activeStates[slot].minPoints) {
                                                slot -= 2;
                                            } else {
                                                if ((activeStates[slot].flags & 3) != 0 && slot < 10) {
                                                    slot += 1;
                                                }
                                            }
                                            registers[10] = slot;
                                        }
                                        career.save(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            } else {
                                // A venue with neither message pending leaves the banner entity
                                // with bit 4.
                                entity.flags |= 4;
                            }
                        }
                    }
                } else if (event == 0x80) {
                    // The selected venue's threshold is formatted into text buffer 1012 for this
                    // entity.
                    context.joinNumber(1012, entity.typeId, activeStates[registers[10]].threshold);
                } else if (event == 2) {
                    if (entity.kind == 3) {
                        int slot = entity.slot;
                        if (state.mode == 4
                                && (activeStates[slot].flags & 3) == 0
                                && career.points >= activeStates[slot].minPoints && activeStates[slot].reward > 0) {
                            // The marker sprite goes 3 px past the entity's right edge, shown in
                            // mode 4 for an open venue that can be entered and still has a reward.
                            int x = entity.x + entity.span + 3;
                            context.drawSprite(12, 1, 2, x, entity.y, 9);
                        }
                    }
                    if (entity.typeId == 30) {
                        // Only the banner entity, typeId 30, draws the message box.
                        drawBanner(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 64) {
                    // The focus is saved in registers[11] and registers[12], so event 0x1000 can restore it
                    // through focusAt when registers[12] > -1.
                    if (entity.kind == 1) {
                        registers[12] = state.focusIndex;
                        registers[11] = state.scroll;
                        int slot;
                        // Slot 0 gets bit 16 when points ≥ 8 and bit 32 is clear. Otherwise it
                        // gets bit 4 when points ≥ 3 and bit 8 is clear.
                        if ((slot = registers[10]) == 0) {
                            // Venue 0 leads to screen 16 and venue 1 to screen 17; any other venue
                            // leads to screen 0 or 10 below.
                            entity.nextScreen = 16;
                            if (career.points >= 8 && (activeStates[slot].flags & 32) == 0) {
                                activeStates[slot].flags |= 16;
                            } else {
                                if (career.points >= 3 && (activeStates[slot].flags & 8) == 0) {
                                    activeStates[slot].flags |= 4;
                                }
                            }
                        } else if (slot == 1) {
                            entity.nextScreen = 17;
                            // Venue 1 asks for its intro only when the bank is above 0 and bit 8
                            // is clear.
                            if (career.bank > 0 && (activeStates[slot].flags & 8) == 0) {
                                activeStates[slot].flags |= 4;
                            }
                        } else if (career.points >= activeStates[slot].minPoints && (activeStates[slot].flags & 18) == 0) {
                            // With an empty queue the intro is requested and the game stays on
                            // screen 0.
                            if (career.orderCount == 0) {
                                activeStates[slot].flags |= 4;
                                entity.nextScreen = 0;
                            } else {
                                // Slot 2, or a slot with bit 8, is applied at once and moves to
                                // nextScreen 10. Other slots are marked with bit 4.
                                if ((activeStates[slot].flags & 8) == 8 || slot == 2) {
                                    career.save(context, activeStates);
                                    entity.nextScreen = 10;
                                } else {
                                    activeStates[slot].flags |= 4;
                                    entity.nextScreen = 0;
                                }
                            }
                        } else {
                            entity.nextScreen = 0;
                        }
                    }
                }
                break;
            }
            case 0x9: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                    // On leaving, the next page is flagged for setup: nextScreen 10 sets
                    // round.resuming and 14 sets battle.refreshNeeded.
                    if (state.nextScreen == 10) {
                        round.resuming = true;
                    } else if (state.nextScreen == 14) {
                        battle.refreshNeeded = true;
                    }
                } else if (event == 256) {

                    // state.screen is 9 here, so returnScreens[state.screen] is the screen update
                    // stored before showing the pause page. Each button below gets flags 6 unless
                    // it fits that screen.
                    if (entity.typeId == 220) {
                        if (!context.transparent) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 235) {
                        // Button 235 gets flags 6 in tutorial scene 2 or when the pause came from
                        // anywhere but screen 11.
                        if (tutorialScene == 2 || state.returnScreens[state.screen] != 11) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 409) {
                        // Button 409 is kept only when the pause came from screen 10, 11 or 14.
                        if (state.returnScreens[state.screen] != 11 && state.returnScreens[state.screen] != 10
                                && state.returnScreens[state.screen] != 14) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 224) {
                        // && binds tighter than ||. The button gets flags 6 either in stage 4 with
                        // tutorialStep below 8, or when the cursor slot is not kind 10.
                        if (tutorialScene == 4 && tutorialStep < 8 || state.returnScreens[state.screen] != 10) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 222) {
                        if (state.returnScreens[state.screen] != 10) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 223) {
                        if (state.returnScreens[state.screen] != 14) {
                            entity.flags |= 6;
                        }
                    }
                } else if (event == 64) {
                    if (entity.nextScreen == 8) {
                        // Leaving the pause page for screen 8 through this entity resets the
                        // career's round state first.
                        career.reset();
                    }
                }
                break;
            }

            case 0xA: {
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    // When resuming was set on leaving a page (screen 9, nextScreen 10), currentIndex
                    // and nextIndex keep their previous values on re-entry.
                    if (!round.resuming) {
                        currentIndex = -1;
                        nextIndex = 0;
                    }
                    // Entering venue 3 ends the tutorial by setting scene and step to 0.
                    if (registers[10] == 3) {
                        setTutorial(0, 0);
                    }
                    // The round loads for the selected venue; currentIndex and nextIndex must be
                    // set before this.
                    round.loadLevel(this, context, career, registers[10]);
                } else if (event == 16) {
                    renderer.unload(context);
                    round.leaveLevel(this, context);
                } else if (event == 8) {
                    // When updateLevel reports false, the round is over and the results screen 25
                    // follows.
                    if (!round.updateLevel(this, context, career, state.elapsed)) {
                        state.setScreen(25);
                    } else if (round.matchCount > 0) {
                        if (!round.canExit()) {
                            // wait until the round can be left
                        } else {
                            // Each match found is scored and added as a slot before the layout is
                            // refreshed.
                            for (int i = 0; i < round.matchCount; i++) {
                                round.addSlot(this, round.countHit(this, i));
                            }
                            round.refreshLayout(context);
                        }
                    } else if (currentIndex != nextIndex) {
                        // A pending move is applied before any new key is read.
                        round.selectTrack(this, career, nextIndex, direction);
                    } else if (round.phase == 4 || round.phase == 0) {

                    } else {
                        if (context.isPressed(2572)) {
                            // Key flags 2572 cancel the queued action: pending, queueTimer and
                            // slide return to 0.
                            round.pending = 0;
                            round.queueTimer = 0;
                            round.slide = 0;
                        }
                        // step over occupied slots in the chosen direction
                        do {
                            // Moving left from 0 wraps to roundCount - 1; with roundCount 5, index
                            // 0 goes to 4.
                            if (context.isPressed(520)) {
                                nextIndex--;
                                direction = -1;
                                if (nextIndex < 0) {
                                    nextIndex = round.roundCount - 1;
                                }
                            } else if (context.isPressed(2052)) {
                                // Moving right past the last round wraps to 0.
                                nextIndex++;
                                direction = 1;
                                if (nextIndex >= round.roundCount) {
                                    nextIndex = 0;
                                }
                            } else {
                                break;
                            }
                        } while (nextIndex != round.lastRound && round.played[nextIndex] != 0);
                    }
                } else if (event == 0x100) {
                    if (entity.typeId == 30) {
                        if (tutorialScene == 0) {
                            // Outside the tutorial the banner's scroll state restarts and bit 4 is
                            // cleared on setup.
                            comboCount2 = 0;
                            scrollTarget = 0;
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 1) {
                    if (entity.kind == 2) {
                        // The kind 2 entity gets bit 4 only in phase 4.
                        if (round.phase == 4) {
                            entity.flags |= 0x4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.kind == 1) {
                        // && binds tighter than ||. The currentIndex test counts only when phase is
                        // not 3.
                        if (round.phase == 4 || round.pending > 0 || currentIndex == round.lastRound
                                && round.phase != 3) {
                            entity.flags |= 0x4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.typeId == 0x60) {
                        // The panel uses three resting heights. canvasHeight is below the screen,
                        // canvasHeight - 1 - stripHeight is a strip 10 px high, and canvasHeight - h is
                        // fully shown. Example: height 320 and frame height 80 give 320, 309 and
                        // 240.
                        int stripHeight = 10;
                        boolean snap;
                        boolean sliding;
                        // h is the panel frame's height, the amount shown when fully open.
                        int h = context.getFrameHeight(0x60);

                        if (round.phase == 5) {
                            // Phase 5 snaps once the panel target is fully shown.
                            snap = entity.targetY == context.canvasHeight - h;
                        } else if (round.phase == 4) {
                            snap = entity.targetY == (context.canvasHeight - 1) - stripHeight;
                            entity.flags &= ~0x4;
                        } else if (!round.noneLeft) {
                            if (round.phase == 3 || round.pending > 0) {
                                snap = entity.targetY < context.canvasHeight;
                            } else {
                                snap = entity.targetY == context.canvasHeight;
                            }
                            entity.flags &= ~0x4;
                        } else {
                            snap = entity.targetY < context.canvasHeight;
                        }
                        // panelDocked is true exactly when the target is the strip position.
                        panelDocked = entity.targetY == context.canvasHeight - 1 - stripHeight;

                        if (snap) {
                            entity.tick = 0;
                            // Phase 5 moves from fully shown to the strip and then hands over to
                            // lastPhase. Phase 4 moves from the strip up to fully shown. prevPos
                            // always keeps the old target.
                            if (round.phase == 5) {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) ((context.canvasHeight - 1) - stripHeight);
                                round.phase = round.lastPhase;
                            } else if (round.phase == 4) {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) (context.canvasHeight - h);
                            } else if (!round.noneLeft) {
                                if (round.phase == 3 || round.pending > 0) {
                                    entity.prevPos = entity.targetY;
                                    entity.targetY = (short) context.canvasHeight;
                                } else {
                                    entity.prevPos = entity.targetY;
                                    entity.targetY = (short) ((context.canvasHeight - 1) - stripHeight);
                                }
                            } else {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) context.canvasHeight;
                            }
                        }

                        // Sliding happens only in phase 4, with more than one stage, and only
                        // after the panel has actually reached its fully shown height. Otherwise
                        // menuArrowX parks at -10.
                        sliding = round.phase == 4 && round.entryCount > 1
                                && entity.y == context.canvasHeight - h;

                        if (sliding) {
                            if (round.menuArrowX < 5) {
                                // Scale 25 moves the arrow one pixel per 25 units of clock,
                                // stopping at 5.
                                round.menuArrowX = approach(round.menuArrowX, 5, 25);
                            }
                        } else {
                            round.menuArrowX = -10;
                        }
                    } else if (entity.typeId == 30) {
                        if (tutorialScene == 0) {
                            if (round.phase == 0) {
                                if ((entity.flags & 4) == 4) {
                                    comboCount2 = 0;
                                    scrollTarget = 0;
                                    entity.tick = 0;
                                    entity.flags &= ~0x4;
                                }
                                if (context.isPressed(StatsPanel.KEYS)) {
                                    // Any key in phase 0 passes input 1 to the round.
                                    round.onInput(this, context, career, 1);
                                }
                                updateScrollOffset();
                                if (entity.x == entity.startX) {
                                    // While the banner is in place, entity.slot eases to 0 three
                                    // clock units per pixel; off place, it is reset to the screen
                                    // width.
                                    entity.slot = approach(entity.slot, 0, 3);
                                } else {
                                    entity.slot = context.canvasWidth;
                                }
                            } else {
                                entity.flags |= 0x4;
                            }
                        }
                    } else if (entity.typeId == 91) {
                        // Entity 91 loses bit 4 outside phase 0.
                        if (round.phase != 0) {
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 0x40) {
                    // The chosen entity's kind tells the round which input it is.
                    round.onInput(this, context, career, entity.kind);
                } else if (event == 0x400) {
                    if (entity.typeId == 91) {
                        // The grid is drawn at the entity's x from the top of the screen.
                        round.grid.draw(context, entity.x, 0);
                    } else if (entity.typeId == 90) {
                        round.drawHud(this, context, career, entity.x, entity.y - 10);
                    }
                } else if (event == 2) {
                    if (entity.typeId == 0x60) {
                        if (round.phase == 4) {
                            int h = context.getFrameHeight(0x60);
                            int x = context.canvasWidth / 2;
                            int y = entity.y + h / 2;
                            // The first six stages use cell 0 of sprite 98 and the rest cell 1.
                            int cell = round.cursorIndex < 6 ? 0 : 1;
                            context.setFont(138);
                            context.drawSprite(98, cell, 2, x - 50, y + 1, 34);
                            // The stage string id is offset by cursorIndex. Example: stage 3 draws
                            // string 275.
                            context.drawString(272 + round.cursorIndex, x, y + 3, 0xFFFFFF,
                                    18);
                            context.drawSprite(97, 1, 6, x, entity.y, 0x11);
                            context.drawSprite(97, 4, 6, round.menuArrowX, y + 3, 10);
                            // The side sprites mirror each other about the centre: the left one
                            // sits at menuArrowX and the right one at canvasWidth - menuArrowX.
                            context.drawSprite(97, 5, 6, context.canvasWidth - round.menuArrowX, y + 3, 0x22);
                        } else {
                            context.drawSprite(97, 0, 6, context.canvasWidth / 2, entity.y, 0x11);
                        }
                    } else if (entity.typeId == 90) {
                        round.drawOverlay(this, context, career, entity.x, entity.y - 6);
                    } else if (entity.typeId == 91) {
                        context.drawFrame(92, entity.x, entity.y + 16, 0xc);
                        // Round variant 128 draws frames 93 and 94 at the entity's x; other
                        // variants draw 93 60 px further left and 95 at x.
                        if (round.variant == 128) {
                            context.drawFrame(93, entity.x, 0, 0x9);
                            context.drawFrame(94, entity.x, 0, 0x9);
                        } else {
                            context.drawFrame(93, entity.x - 60, 0, 0x9);
                            context.drawFrame(95, entity.x, 0, 0x9);
                        }
                        round.drawTitle(context, entity.x, entity.y);
                    } else if (entity.typeId == 30) {
                        if (tutorialScene == 0)
                            drawBanner(entity.x, entity.y, entity.startX);
                    }
                }
                break;
            }
            case 0xB: {
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    // The combat menu starts on entry and stops on exit, and is ticked and drawn
                    // between.
                    combatMenu.start(this, context);
                } else if (event == 16) {
                    combatMenu.stop(context);
                } else if (event == 8) {
                    combatMenu.tick(this, context, career, state.elapsed);
                } else if (event == 2) {
                    if (entity.typeId == 0x2A) {
                        combatMenu.draw(this, context, career, entity.x, entity.y);
                    }
                } else if (event == 1) {

                    if (entity.kind == 3) {
                        // The kind 3 entity gets bit 4 except in mode 7, where it is cleared once
                        // and bit 16 set.
                        if (combatMenu.mode == 7) {
                            if ((entity.flags & 4) == 4) {
                                entity.flags &= ~0x4;
                                entity.tick = 0;
                                entity.flags |= 0x10;
                            }
                        } else {
                            entity.flags |= 0x4;
                        }
                    } else if (entity.kind == 1) {
                        // loopBits 15 has all four low bits set; only then is the kind 1 entity
                        // shown without bit 4.
                        if (combatMenu.loopBits == 15) {
                            entity.flags &= ~0x4;
                            // The frame alternates every second. Example: lastClock 1500 gives
                            // frame 1.
                            entity.frame = (byte) (lastClock / 1000 & 1);
                        } else
                            entity.flags |= 0x4;
                    }
                } else if (event == 0x40) {
                    // Any chosen entity stops the song. A kind 2 entity also plays effect 1043 and
                    // leads to screen 8 with no venue selected, or sets mode 7 otherwise.
                    stopSong();
                    if (entity.kind == 2) {
                        context.playEffect(1043);
                        if (registers[10] == -1) {
                            entity.nextScreen = 8;
                        } else {
                            combatMenu.mode = 7;
                        }
                    }
                }
                break;
            }
            case 0xC: {

                if (event == 4) {
                    // Frame set 20 is loaded on entry and released on exit, and the current track
                    // plays at once through loadTrack.
                    context.loadFrames(20);
                    loadTrack(currentTrack);
                } else if (event == 16) {
                    stopSong();
                    context.releaseFrames(20);
                } else if (event == 0x100) {
                    // Every setup restarts the title scroll pause at -1000.
                    scrollTicks = -1000;
                    if (entity.typeId == 241) {
                        // Button 241 shows frame 1 when the track is queued, and gets flags 6 when
                        // it is not queued and the queue is full.
                        if (findIndex(currentTrack) != -1) {
                            entity.frame = 1;
                        } else if (career.orderCount == career.capacity) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 239) {
                        // Entity 239 keeps the queue count in slot for its text.
                        entity.slot = career.orderCount;
                        for (int i = 0; i < 4; i++) {
                            // trackRatings and loopBands are copied here once so the draw pass does
                            // not read the track again.
                            trackRatings[i] = career.tracks[currentTrack].values[i];
                        }
                    } else if (entity.typeId == 0x1E1) {
                        // Entity 0x1E1 keeps the track's queue position, -1 if absent, and copies
                        // the track name into buffer 1014.
                        entity.slot = findIndex(currentTrack);
                        context.copyStringInto(1014, career.nameOf(currentTrack));
                        for (int i = 0; i < 4; i++) {
                            loopBands[i] = findBand(career.tracks[currentTrack].loops[i]);
                        }
                    } else if (entity.typeId == 0xF5) {
                        // Entity 0xF5 gets flags 6 when effects are off.
                        if (!context.effectsOn) {
                            entity.flags |= 6;
                        }
                    }
                } else if (event == 8) {
                    // scrollTicks grows with elapsed time while the screen runs.
                    scrollTicks += state.elapsed;
                } else if (event == 0x80) {
                    if (entity.typeId == 239) {
                        // Formats orderCount and capacity into buffer 1012.
                        context.joinTwoNumbers(1012, entity.typeId, entity.slot, career.capacity);
                    } else if (entity.typeId == 0x1E1) {
                        context.copyStringFrom(1012, 1014);
                    }
                } else if (event == 1) {
                    // Kinds 3 and 7 get flags 6 when no track is chosen.
                    if (entity.kind == 3 || entity.kind == 7) {
                        if (currentTrack == -1) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 246) {
                        if (currentTrack == -1) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 4;
                        }
                    } else if (entity.typeId == 5) {
                        if (currentTrack == -1) {
                            entity.flags |= 4;
                        }
                    }
                } else if (event == 0x400) {
                    if (entity.typeId == 0x1E1) {
                        // The bar spans from half the entity height above y down one line height
                        // plus the full entity height, plus one pixel.
                        int barBase = entity.y - entity.height / 2;
                        int barMax = barBase + context.lineHeight + entity.height;
                        context.drawBox(8, barBase, context.canvasWidth - 16, barMax - barBase + 1, 0xB83D, 0x1B2256);
                        int sepX = 0;
                        int bodyColor = 0x1B2256;
                        int capX = 30;

                        // pipStep is a sixth of frame 21's width plus 1, matching the 6 cells
                        // passed to drawSprite for the pips.
                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        // The divider at capX separates the icon column from the title.
                        context.drawLine(capX, barBase, capX, barMax, bodyColor);

                        for (int i = 1; i <= 4; i++) {
                            sepX = context.canvasWidth - 9 - pipStep * i;
                            context.drawLine(sepX, barBase, sepX, barMax, bodyColor);
                        }

                        // sepX holds the leftmost separator after the loop, at i = 4. Example:
                        // canvasWidth 240 and pipStep 13 give sepX 179 and titleMaxW 148. The
                        // viewport then starts at 31, one pixel right of capX.
                        int titleMaxW = sepX - capX - 1;

                        // scroll a title that does not fit its column
                        if (scrollTicks >= 0) {
                            int tw = context.getTextWidth(1014, entity.font);
                            if (tw >= titleMaxW) {
                                // Scroll speed is one pixel per 25 ms, 40 px per second. Once the
                                // step passes twice the text width, scrollTicks restarts at 0.
                                // Between tw and 2·tw the step is shifted down by 2·tw and goes
                                // negative, so the title comes back in from the other side.
                                // Example: tw 100, scrollTicks 3000 gives step 120, then -80.
                                int scrollStep = scrollTicks / 25;
                                if (scrollStep > tw * 2) {
                                    scrollTicks = 0;
                                }
                                if (scrollStep > tw) {
                                    scrollStep -= tw * 2;
                                }
                                entity.x -= scrollStep;
                            }
                        }

                        // The title is clipped to the column between the icon divider and the
                        // pips.
                        context.setViewport(31, 0, titleMaxW, 0);
                    }
                } else if (event == 0x2) {
                    if (entity.typeId == 239) {
                        // orbStep is a third of frame 20's width plus 1, matching the 3 cells
                        // passed to drawSprite.
                        int orbStep = context.getFrameWidth(20) / 3 + 1;
                        context.drawString(240, context.canvasWidth / 4, entity.y, 0xffff00, 0x11);
                        for (int i = 0; i < 4; i++) {
                            int level = trackRatings[3 - i];
                            // Thresholds: below 45 uses icon 0, 45 to 84 uses icon 1, 85 and above
                            // uses icon 2. Index 3 - i puts trackRatings[0] leftmost.
                            int icon = level < 45 ? 0 : (level < 85 ? 1 : 2);
                            context.drawSprite(20, icon, 3, context.canvasWidth - 9 - orbStep * i,
                                    entity.y + context.lineHeight, 0x24);
                        }
                    } else if (entity.typeId == 0x1E1) {
                        // The viewport set by event 0x400 is cleared before the icons are drawn.
                        context.setViewport(0, 0, 0, 0);
                        // Icon 1 marks a queued track, icon 0 one that is not queued.
                        int icon = entity.slot == -1 ? 0 : 1;
                        context.drawSprite(22, icon, 2, 13, entity.y + context.lineHeight / 2, 0xa);

                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        for (int i = 0; i < 4; i++) {
                            // loopBands[3 - i] puts band 0's pip leftmost, as with the orbs.
                            int level = loopBands[3 - i];
                            context.drawSprite(21, level, 6, context.canvasWidth - 9 - pipStep * i,
                                    entity.y + context.lineHeight / 2,
                                    34);
                        }
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 2) {
                        // The kind 2 entity only plays effect 1043.
                        context.playEffect(1043);
                    } else if (entity.typeId == 241) {
                        int found;
                        // Toggles queue membership. A track that is not queued is appended at
                        // orderCount, which then increases; a queued one is removed. Appending relies
                        // on event 256 giving this button flags 6 once orderCount equals capacity.
                        if ((found = findIndex(currentTrack)) == -1) {
                            career.order[career.orderCount++] = (byte) currentTrack;
                        } else {
                            career.removeSlot(found);
                        }
                    } else if (entity.typeId == 295) {
                        // The track's values feed both history and channelMap, its weights go to
                        // trackLoops, and its cost becomes tempoIndex.
                        currentIndex = findIndex(currentTrack);
                        for (int i = 0; i < 4; i++) {
                            history[i] = career.loopAt(currentTrack, i);
                            channelMap[i] = history[i];
                            trackLoops[i] = career.tracks[currentTrack].loops[i];
                        }
                        tempoIndex = career.tracks[currentTrack].tempo;
                    } else if (entity.typeId == 0xF3) {
                        // removeTrack takes the track out of the queue and the track list.
                        removeTrack(currentTrack);
                    } else if (entity.typeId == 0xF4) {
                        // Renaming keeps the track's queue position and puts its name into
                        // initialText for the input line.
                        currentIndex = findIndex(currentTrack);
                        context.copyCString(initialText, career.nameOf(currentTrack));
                    } else if (entity.typeId == 0xF5) {
                        for (int i = 0; i < 4; i++) {
                            // Loads the track's weights into loops as a preset. dirtyFlag is
                            // consumed on screen 0x1C.
                            loops[i] = career.tracks[currentTrack].loops[i];
                        }
                        tempoIndex = career.tracks[currentTrack].tempo;
                        dirtyFlag = true;
                    }
                }
                break;
            }
            case 0xD: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x40) {
                    if (entity.kind == 1) {
                        // A kind 1 entity starts a new empty track and moves the tutorial to scene
                        // 1, step 0.
                        reset();
                        setTutorial(1, 0);
                    }
                }
                break;
            }
            case 0xE: {
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                // Screen 14's events go to onBattleEvent once the tutorial has passed on them.
                onBattleEvent(screen, entityIndex, event);
                break;
            }
            case 0xF: {
                if (event == 4) {
                    state.locked = true;
                    // The song is rebuilt, looping, when the battle results screen opens and
                    // stopped when it closes.
                    buildOutput(true);
                } else if (event == 16) {
                    state.locked = false;
                    stopSong();
                } else if (event == 0x100) {
                    if (entity.typeId == 0x17)
                    {
                        // Entities 0x17, 299 and 302 share the 45 and 85 thresholds: rating 50
                        // gives frame 1.
                        entity.frame = (byte) (battle.rating < 45 ? 0 : (battle.rating < 85 ? 1 : 2));
                        entity.flags |= 0x10;
                    } else if (entity.typeId == 299)
                    {
                        entity.frame = (byte) (battle.rating < 45 ? 0 : (battle.rating < 85 ? 1 : 2));
                        entity.flags |= 0x10;
                    } else if (entity.typeId == 302) {
                        entity.frame = (byte) (battle.rating < 45 ? 0 : (battle.rating < 85 ? 1 : 2));
                        entity.flags |= 0x10;
                    }
                } else if (event == 0x1000) {
                    // First pass: formats each rating label (typeIds 305 to 308) and keeps the
                    // widest. word is 312 + result / 17, so results 0 to 16 give 312 and 17 gives 313.
                    int x = 0;
                    for (int i = 0; i < state.entityCount; i++) {
                        // rating entities (305-308)
                        Entity e = state.entities[i];
                        if (e.typeId >= 305 && e.typeId <= 308) {
                            int result = battle.results[e.typeId - 305];
                            int word = 312 + result / 0x11;
                            context.joinNumberAndString(1012, e.typeId, result, word);
                            int textW = 0;
                            if ((textW = context.getTextWidth(1012, e.font)) > x) {
                                x = textW;
                            }
                        }
                    }
                    // The widest label is centred, and every label uses the same left edge. Width
                    // 240 and widest label 100 give x 70.
                    x = context.canvasWidth / 2 - x / 2;
                    for (int i = 0; i < state.entityCount; i++) {
                        Entity e = state.entities[i];
                        if (e.typeId >= 305 && e.typeId <= 308) {
                            // The shared x is stored in slot and applied on event 1024.
                            e.slot = x;
                        }
                    }
                } else if (event == 0x80) {
                    // Valid only for typeIds 305 to 308, because the result index is typeId - 305.
                    int result = battle.results[entity.typeId - 305];
                    int word = 312 + result / 0x11;
                    context.joinNumberAndString(1012, entity.typeId, result, word);
                } else if (event == 1024) {
                    if (entity.typeId >= 305 && entity.typeId <= 308) {
                        entity.x = (short) entity.slot;
                    }
                } else if (event == 64) {
                    if (entity.kind == 1) {
                        if (currentTrack == -1) {
                            // With no track chosen the name entry starts empty; otherwise it
                            // starts with the track's name.
                            initialText[0] = 0;
                        } else {
                            context.copyCString(initialText, career.nameOf(currentTrack));
                        }
                    }
                }
                break;
            }
            case 0x10: {
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    state.locked = true;
                    // Frame set 20 is loaded on entry and released on exit.
                    context.loadFrames(20);
                } else if (event == 16) {
                    state.locked = false;
                    context.releaseFrames(20);
                } else if (event == 0x100) {
                    if (entity.kind == 3) {
                        if (entity.typeId == 298) {
                            // The entry with typeId 298 gets flags 6 once trackCount reaches 40.
                            if (career.trackCount == 40) {
                                entity.flags |= 0x6;
                            }
                        } else {
                            // Row typeIds from 481 upwards stand for list positions: typeId 481 +
                            // n shows track n when n < trackCount. Example: 484 becomes typeId 481
                            // with slot 3. Rows past trackCount are given flags 6.
                            entity.typeId -= 481;
                            if (entity.typeId < career.trackCount) {
                                entity.slot = entity.typeId;
                                entity.typeId = 481;
                            } else {
                                entity.flags |= 0x6;
                                // The typeId is given back, so that row 30 is not taken for the
                                // message box (typeId 30).
                                entity.typeId += 481;
                            }
                        }
                        // listBottom sits 20 px above the screen bottom.
                        state.listBottom = context.canvasHeight - 20;
                    }
                } else if (event == 0x1000) {
                    // The list returns to the row last chosen, once.
                    if (savedFocus > -1) {
                        state.focusAt(savedScroll, savedFocus);
                        savedFocus = -1;
                    }
                    scrollTicks = -1000;
                } else if (event == 8) {
                    scrollTicks += state.elapsed;
                    // Any of key flags 8323 restarts the one-second title pause.
                    if (context.isPressed(8323)) {
                        scrollTicks = -1000;
                    }
                } else if (event == 1) {
                    // s holds venue 0's intro bit 4 and outro bit 16; a nonzero s means a message
                    // is waiting.
                    int s = activeStates[0].flags & (4 | 16);
                    if (entity.typeId == 30) {
                        if (state.mode == 4 && s != 0) {
                            if ((entity.flags & 4) == 4) {
                                entity.tick = 0;
                                // Bit 4 runs message 731 and otherwise message 743.
                                initLine(s == 4 ? 731 : 743, -1);
                                // The test reads currentLine, not s.
                                if (currentLine == 743) {
                                    // Only bit 4 of venue 10's flags survives the AND, then bit 8
                                    // is added.
                                    activeStates[10].flags &= 4;
                                    activeStates[10].flags |= 8;
                                }
                                entity.flags &= ~0x4;
                            } else {
                                if (context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        if (s == 4) {
                                            // Finishing the message flips the pair that matches s,
                                            // bits 4 and 8 or bits 16 and 32, then saves.
                                            activeStates[0].flags ^= 0xc;
                                        } else {
                                            activeStates[0].flags ^= 0x30;
                                        }
                                        entity.flags |= 4;
                                        renderer.unload(context);
                                        career.save(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            }
                        }
                    } else if (entity.kind == 1 || entity.kind == 2) {
                        // While a message is waiting in mode 4, kinds 1 and 2 get bit 4.
                        if (state.mode == 4 && s != 0) {
                            entity.flags |= 4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 0x80) {
                    if (entity.typeId == 239) {
                        context.joinTwoNumbers(1012, entity.typeId, career.orderCount, career.capacity);
                    } else if (entity.typeId == 0x1E1) {
                        // Each row formats the name of the track its slot points at.
                        context.copyStringInto(1012, career.nameOf(entity.slot));
                    }
                } else if (event == 0x400) {
                    if (entity.kind == 3) {
                        int barBase = entity.y - entity.height / 2;
                        int barMax = barBase + context.lineHeight + entity.height;

                        if (entityIndex == state.focusIndex || entity.typeId == 0x1E1) {
                            // focused rows are highlighted, other rows alternate colours
                            int color = entityIndex == state.focusIndex ? 0xB83D
                                    : ((entity.slot & 1) == 0 ? 0x5499 : 0x6679C2);
                            context.drawBox(8, barBase, context.canvasWidth - 16, barMax - barBase + 1, color,
                                    0x1B2256);
                        }

                        if (entity.typeId == 0x1E1) {
                            int sepX = 0;
                            int bodyColor = 0x1B2256;
                            int capX = 30;

                            int pipStep = context.getFrameWidth(21) / 6 + 1;

                            context.drawLine(capX, barBase, capX, barMax, bodyColor);

                            for (int i = 1; i <= 4; i++) {
                                sepX = context.canvasWidth - 9 - pipStep * i;
                                context.drawLine(sepX, barBase, sepX, barMax, bodyColor);
                            }

                            int titleMaxW = sepX - capX - 1;

                            if (entityIndex == state.focusIndex && scrollTicks >= 0) {
                                // The focused row measures its name straight from career rather
                                // than from a buffer.
                                int tw = context.measureStringBytes(career.nameOf(entity.slot), 0, entity.font);

                                if (tw >= titleMaxW) {
                                    int scrollStep = scrollTicks / 25;
                                    if (scrollStep > tw * 2) {
                                        scrollTicks = 0;
                                    }
                                    if (scrollStep > tw) {
                                        scrollStep -= tw * 2;
                                    }
                                    entity.x -= scrollStep;
                                }
                            }

                            context.setViewport(31, 0, titleMaxW, 0);
                        }
                    }
                } else if (event == 0x2) {
                    if (entity.typeId == 239) {
                        // The ratings shown are those of the focused row's track.
                        Entity focused = state.entities[state.focusIndex];
                        int track = focused.slot;
                        int orbStep = context.getFrameWidth(20) / 3 + 1;
                        context.drawString(240, context.canvasWidth / 4, entity.y, 0xffff00, 0x11);
                        // The orbs are skipped when the focus sits on the entity right after this
                        // one.
                        if (state.focusIndex != entityIndex + 1) {
                            for (int i = 0; i < 4; i++) {
                                byte level = career.tracks[track].values[3 - i];
                                int icon = level < 45 ? 0 : (level < 85 ? 1 : 2);
                                context.drawSprite(20, icon, 3, context.canvasWidth - 9 - orbStep * i,
                                        entity.y + context.lineHeight, 0x24);
                            }
                        }
                    } else if (entity.typeId == 0x1E1) {
                        context.setViewport(0, 0, 0, 0);
                        // The icon follows whether the row's track is in the queue.
                        int icon = findIndex(entity.slot) == -1 ? 0 : 1;
                        context.drawSprite(22, icon, 2, 13, entity.y + context.lineHeight / 2, 0xa);
                        int slot = entity.slot;

                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        for (int i = 0; i < 4; i++) {
                            // Each pip shows the band of one loop column, with band 0's column
                            // leftmost.
                            int level = findBand(career.tracks[slot].loops[3 - i]);
                            context.drawSprite(21, level, 6, context.canvasWidth - 9 - pipStep * i,
                                    entity.y + context.lineHeight / 2,
                                    34);
                        }
                    } else if (entity.typeId == 30) {
                        drawBanner(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 3) {
                        if (entity.typeId == 298) {
                            // The typeId 298 row starts a new empty track.
                            reset();
                        } else if (entity.typeId == 0x1E1) {
                            // Choosing a row selects its track and remembers where the list was.
                            currentTrack = entity.slot;
                            savedFocus = state.focusIndex;
                            savedScroll = state.scroll;
                        }
                    } else if (entity.kind == 2) {
                        // The track list and the venue states are both saved.
                        career.saveTracks(context);
                        career.save(context, activeStates);
                    }
                }

                break;
            }

            case 0x11: {
                if (event == 4) {
                    // The shop opens on entry and, on exit, closes and saves the career.
                    shop.open(this, context, career);
                } else if (event == 16) {
                    shop.close(context);
                    career.save(context, activeStates);
                } else if (event == 0x1) {
                    if (entity.kind == 1) {
                        // The buy button gets bit 4 when buying is not possible.
                        if (shop.canBuy(career)) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 0x4;
                        }
                    } else if (entity.kind == 2) {
                        // The kind 2 entity gets bit 4 while venue 1's intro is waiting.
                        if ((activeStates[1].flags & 4) == 0) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 0x4;
                        }
                    } else if (entity.typeId == 55) {

                        // Entity 55 gets bit 4 while venue 1's intro waits; otherwise bit 4 is
                        // cleared once and its tick restarts.
                        if ((activeStates[1].flags & 4) != 0) {
                            entity.flags |= 0x4;
                        } else if ((entity.flags & 4) == 4) {
                            entity.tick = 0;
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.typeId == 30) {
                        if (state.mode == 4) {
                            if ((activeStates[1].flags & 4) == 4) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    // Venue 1's intro is message 401, and frame set 41 is loaded
                                    // for it and released when it ends.
                                    initLine(401, -1);
                                    context.loadFrames(41);
                                    entity.flags &= ~0x4;
                                } else {
                                    if (context.isPressed(StatsPanel.KEYS)) {
                                        if (nextLine()) {
                                            // Finishing flips venue 1's bits 4 and 8 and saves.
                                            activeStates[1].flags ^= 0xc;
                                            entity.flags |= 4;
                                            renderer.unload(context);
                                            context.releaseFrames(41);
                                            career.save(context, activeStates);
                                        }
                                    } else {
                                        updateScrollOffset();
                                    }
                                }
                            }
                        }
                    }
                } else if (event == 0x8) {
                    if ((activeStates[1].flags & 0x4) == 0) {
                        // The shop receives only the key flags in 10895, and only while no intro
                        // is waiting.
                        int keys = context.getPressedFlags(10895, state.elapsed);
                        shop.tick(this, context, career, state.elapsed, keys);
                    }
                } else if (event == 0x2) {
                    if (entity.typeId == 54) {
                        if ((activeStates[1].flags & 4) == 0) {
                            // The shop is not drawn while venue 1's intro waits.
                            shop.draw(this, context, career, entity.x, entity.y);
                        }
                    } else if (entity.typeId == 56) {
                        int w = context.getFrameWidth(56);
                        context.setFont(136);
                        context.drawString(186, entity.x + w - 65,
                                entity.y + 15, 0xffffff, 18);
                        // The bank is formatted into buffer 1012 and drawn under the label.
                        context.joinNumber(1012, 372, career.bank);
                        // The bank amount is right-aligned 14 px inside the frame's right edge.
                        context.drawString(1012, entity.x + w - 14,
                                entity.y + 36, 0xffffff,
                                34);
                    } else if (entity.typeId == 30) {
                        drawBanner(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 1) {
                        if ((activeStates[1].flags & 4) == 0) {
                            // Buying is blocked while venue 1's intro waits.
                            shop.buy(this, career);
                        }
                    } else if (entity.kind == 2) {
                        context.playEffect(1043);
                    }
                }
                break;
            }

            case 0x12: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                    // The options are saved when the screen ends.
                    context.writeInts(registers, 13);
                } else if (event == 0x100) {
                    if (entity.typeId == 167) {
                        return;
                    }
                } else if (event == 0x40) {
                    if (entity.typeId == 226) {
                        // Both switches are applied as soon as their entity is chosen; the effects
                        // switch also sets currentMenu and unlocks the screen.
                        context.soundOn = registers[5] == 1;
                    } else if (entity.typeId == 228) {
                        context.effectsOn = registers[6] == 1;
                        currentMenu = 500;

                        state.locked = false;
                    }
                }
                break;
            }
            case 0x13: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                }
                break;
            }
            case 0x14: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x100) {

                    if (entity.kind == 10) {

                        // registers[14] picks the kind 10 entity's typeId: 0 gives 415, 1 gives
                        // 421, up to 5 giving 450. Any other value keeps the typeId.
                        int screenType = registers[14];
                        if (screenType == 0)
                            entity.typeId = 415;
                        if (screenType == 1)
                            entity.typeId = 421;
                        if (screenType == 2)
                            entity.typeId = 426;
                        if (screenType == 3)
                            entity.typeId = 435;
                        if (screenType == 4)
                            entity.typeId = 443;
                        if (screenType == 5)
                            entity.typeId = 450;
                    }
                } else if (event == 1) {
                    // The scroll entity loses bit 4 and then shows which way more content lies.
                    if (entity.typeId == 5) {

                        entity.flags &= ~0x4;

                        // scrollArrows 0 sets flag 4 with the frame unchanged. scrollArrows 2 gives frame
                        // 1, 1 gives frame 2, and 3 gives frame 0.
                        if ((state.scrollArrows & 3) == 0) {
                            entity.flags |= 4;
                        } else if ((state.scrollArrows & 3) == 2) {
                            entity.frame = 1;
                        } else if ((state.scrollArrows & 3) == 1) {
                            entity.frame = 2;
                        } else {
                            entity.frame = 0;
                        }
                    }
                }
                break;
            }

            case 0x15: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x1) {
                    if (entity.typeId == 5) {
                        entity.flags &= ~0x4;

                        if ((state.scrollArrows & 3) == 0) {
                            entity.flags |= 4;
                        } else if ((state.scrollArrows & 3) == 2) {
                            entity.frame = 1;
                        } else if ((state.scrollArrows & 3) == 1) {
                            entity.frame = 2;
                        } else {
                            entity.frame = 0;
                        }
                    }
                } else if (event == 0x80) {
                    // Formats the entity's text together with context.version into buffer 1012.
                    context.copyStringPair(1012, entity.typeId, context.version);
                }
                break;
            }
            case 0x16: {
                if (event == 4) {
                    state.locked = true;
                    // The screen type always starts at 0.
                    registers[14] = 0;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x8) {
                    // Left and right cycle the type through 0, 1 and 2, wrapping: 0 left becomes 2
                    // and 2 right becomes 0.
                    int screenType = registers[14];
                    if (context.isPressed(520)) {
                        screenType--;
                        if (screenType < 0)
                            screenType = 2;
                    } else if (context.isPressed(2052)) {
                        screenType++;
                        if (screenType >= 3)
                            screenType = 0;
                    }
                    registers[14] = screenType;
                } else if (event == 0x100) {
                    if (entity.typeId == 0x393) {
                        // Entity 0x393 is given value 1 on setup.
                        entity.value = 1;
                    }
                } else if (event == 0x1) {
                    int screenType = registers[14];
                    if (entity.typeId == 912) {
                        // The frame follows the type, and bit 16 is set only when it changes.
                        if (entity.frame != screenType) {
                            entity.frame = (byte) screenType;
                            entity.flags |= 0x10;
                        }
                    } else if (entity.typeId == 0x393) {
                        if (entity.frame != screenType) {
                            entity.frame = (byte) screenType;
                            entity.flags |= 0x10;
                        }
                    }
                } else if (event == 0x40) {
                    if (entity.typeId == 911) {
                        // The result is cached in hasReady and consumed by screen 0x1C.
                        hasReady = context.decoder.isReady();
                        if (hasReady) {

                            entity.nextScreen = 28;
                        }
                    }
                }
                break;
            }
            case 0x17: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                }
                break;
            }
            case 0x18: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x100) {
                    if ((entity.flags & 0x1) == 1) {
                        // An entity with flags bit 1 defines the input box: it spans startX to
                        // endX and targetY to prevPos.
                        int w = entity.endX - entity.startX;
                        int h = entity.prevPos - entity.targetY;
                        initInput(entity.startX, entity.targetY, w, h, 136);
                    }
                } else if (event == 0x1) {
                    if (entity.kind == 1) {
                        // The confirm entity leads to screen 16 only when text was typed, and gets
                        // bit 4 otherwise.
                        if (context.getLength(inputBuffer) > 0) {
                            entity.flags &= ~0x4;
                            entity.nextScreen = 16;
                        } else {
                            entity.flags |= 0x4;
                            entity.nextScreen = 0;
                        }
                    } else if (entity.typeId == 471) {
                        // Typing is handled on every update of entity 471, and its frame shows the
                        // input mode.
                        handleInput(state.elapsed);
                        entity.frame = (byte) inputMode;
                    }
                } else if (event == 0x2) {
                    if ((entity.flags & 0x1) == 1) {
                        // Only an entity with flags bit 1 draws the input line.
                        drawInputLine();
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 1) {
                        if (context.getLength(inputBuffer) > 0) {
                            // A new track takes trackCount, which then increases. currentIndex -2 appends
                            // when there is room, -1 leaves the track unqueued, and 0 or more
                            // overwrites that queue position.
                            if (currentTrack == -1) {
                                currentTrack = career.trackCount++;
                            }

                            if (currentIndex == -2) {
                                if (career.orderCount < career.capacity) {
                                    currentIndex = career.orderCount++;
                                }
                            }
                            if (currentIndex > -1) {
                                // The queue stores track numbers as bytes.
                                career.order[currentIndex] = (byte) currentTrack;
                            }

                            // stores the typed name for the track
                            career.setName(context, currentTrack, inputBuffer);
                            // When entry 24 is kind 12, the whole career is committed instead of
                            // only this track.
                            if (state.returnScreens[24] == 12) {
                                career.saveTracks(context);
                            } else {
                                saveTrack(currentTrack);
                            }
                            // The song is stopped once the name is saved.
                            stopSong();
                        }
                    }
                }
                break;
            }
            case 0x19: {
                if (onTutorialEvent(screen, entityIndex, event)) {
                    break;
                }
                // Screen 25's events go to onResultsEvent once the tutorial has passed on them.
                onResultsEvent(screen, entityIndex, event);
                break;
            }
            case 0x1A: {
                onPreviewEvent(screen, entityIndex, event);
                break;
            }
            case 0x1B: {
                onEndingEvent(screen, entityIndex, event);
                break;
            }
            case 0x1C: {
                if (event == 4) {
                    state.locked = true;
                    context.loadFrames(20);
                } else if (event == 16) {
                    // Leaving clears both pending flags, so each is offered on only one visit.
                    dirtyFlag = false;
                    hasReady = false;
                    state.locked = false;
                    context.releaseFrames(20);
                } else if (event == 256) {
                    if (entity.typeId == 172) {
                        if (!(dirtyFlag || hasReady)) {
                            // nothing pending
                        } else {
                            // Entity 172 shows frame 1 when either flag is pending.
                            entity.frame = 1;
                        }
                    }
                } else if (event == 64) {
                    if (entity.kind == 1) {
                        // dirtyFlag is checked before hasReady, so one activation consumes only
                        // one of them.
                        if (dirtyFlag) {
                            entity.nextScreen = 0;
                            dirtyFlag = false;
                            pendingDone = true;
                        } else if (hasReady) {
                            entity.nextScreen = 0;
                            hasReady = false;
                            godMode = true;
                        }
                    }
                }
                break;
            }
            case 0x1D: {
                if (event == 64) {
                    if (entity.typeId == 0x1DB) {
                        // Combines the effects of 0x1DE, 0x1DF and 0x1E0, and also resets
                        // debugKeys and the stage. store runs before saveTracks, as in 0x1E0.
                        career.bank = 1_000_000;
                        career.reserve = career.bank;
                        restoreState();
                        career.points = 9;
                        // unlockBands(63, 3) selects all six bands and marks every column of tier
                        // 3 or lower.
                        unlockBands(63, 3);
                        for (int i = 0; i < 7; i++) {
                            career.clearItem(i);
                        }
                        career.startFlags |= 0x3f;
                        // Capacity 12 allows twelve queued tracks.
                        career.capacity = 12;
                        career.store(context);
                        career.saveTracks(context);
                        // The same debugKeys value as option 0x1DD.
                        debugKeys = 32704;
                        tutorialScene = 0;
                        // The stage is mirrored into registers[3] before registers is written out.
                        registers[3] = tutorialScene;
                        context.writeInts(registers, 13);
                        activeStates[0].flags &= ~0x14;
                        activeStates[0].flags |= 0x28;
                        career.save(context, activeStates);
                    } else if (entity.typeId == 0x1DC) {
                        career.points = 1;
                        // Venue 2 no longer needs any points.
                        activeStates[2].minPoints = 0;
                        tutorialScene = 0;
                        registers[3] = tutorialScene;
                        context.writeInts(registers, 13);
                        activeStates[0].flags &= ~0x14;
                        activeStates[0].flags |= 0x28;
                        career.save(context, activeStates);
                    } else if (entity.typeId == 0x1DD) {
                        debugKeys = 32704;
                    } else if (entity.typeId == 0x1DE) {
                        career.bank = 1_000_000;
                        career.reserve = career.bank;
                        career.save(context, activeStates);
                    } else if (entity.typeId == 0x1DF) {
                        restoreState();
                        career.points = 9;
                        unlockBands(63, 3);
                        for (int i = 0; i < 7; i++) {
                            career.clearItem(i);
                        }
                        career.startFlags |= 0x3f;
                        career.capacity = 12;
                        career.save(context, activeStates);
                    } else if (entity.typeId == 0x1E0) {
                        career.store(context);
                        career.saveTracks(context);
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    // Scrolling text lines and per-screen widget event handlers
    public final boolean canContinue()
    {
        // Returns true unconditionally, so screen 2's event 4 always moves on.
        return true;
    }
    // Starts showing lines from 'from' up to 'to'; -1 takes the frame count of 'from'
    public final void initLine(int from, int to)
    {
        // endLine takes the old currentLine until the new range is set at the end.
        endLine = currentLine;
        int     buffer = 1014;

        if(to == -1)
        {
            // -1 asks for the whole run: from 490 with a frame count of 3, the run is 490 to 493.
            to = from + context.getFrameCount(from);
        }

        // The scroll and banner state restart for the new message.
        comboCount2 = 0;
        scrollTarget = 0;
        bannerState = 0;
        textWidth = 104;
        // The view shows four lines of font 138; overflow becomes true when the message needs
        // more.
        viewHeight = context.getLineHeight(138) * 4;

        // formatMessage fills buffer 1014 when the message takes a parameter and returns the id to
        // measure.
        int     textId = formatMessage(from, buffer);
        textHeight = context.calcStringHeight(textId, 138, textWidth);
        overflow = textHeight > viewHeight;


        // The speaker's frames are loaded before the range is stored, so drawBanner finds them.
        loadSpeaker(from);

        currentLine = from;
        endLine = to;
        // state.busy stays true until nextLine passes the last line.
        state.busy = true;
    }
    // Returns true once the last line has been passed
    public final boolean nextLine()
    {
        // While overflow is set the line does not advance, and scrollTarget gets the negative
        // excess. For example, viewHeight 40 and textHeight 52 give -12.
        if(overflow)
        {
            scrollTarget = viewHeight - textHeight;
            return false;
        }

        // stopAudio is skipped on screen 14 and while playing is set.
        if(!playing && state.screen != 14)
        {
            context.stopAudio();
        }

        // topLine is the next message id in the run.
        int     topLine = currentLine + 1;

        // currentLine is set to endLine before the end test; when the run finishes it stays there,
        // and drawBanner then draws nothing. With initLine(490, 492), the first call shows 491 and
        // returns false, and the second returns true.
        currentLine = endLine;

        if(topLine >= endLine)
        {
            bannerState = -1;
            state.busy = false;

            if(loadedSpeaker != -1)
            {
                // The frame set released is 32 + loadedSpeaker - 1, so loadedSpeaker 3 releases 34.
                context.releaseFrames(32 + loadedSpeaker - 1);
            }

            loadedSpeaker = -1;
            return true;
        }

        comboCount2 = 0;
        scrollTarget = 0;
        bannerState = 0;

        // The next message is formatted and measured the same way initLine does.
        int     textId = formatMessage(topLine, 1014);

        textHeight = context.calcStringHeight(textId, 138, textWidth);
        overflow = textHeight > viewHeight;

        loadSpeaker(topLine);
        // Only a line that is actually shown replaces endLine in currentLine.
        currentLine = topLine;

        return false;
    }
    /**
     * This returns true while the keys of debugCode are held on consecutive calls in order. The fourth match switches to
     * screen 29 and restarts at debugCode[0], and any miss restarts the sequence.
     */
    public final boolean checkDebugCode()
    {
        // debugCodePos advances even on a miss, but the else branch puts it back to 0.
        if(context.isPressed(debugCode[debugCodePos++]))
        {
            // On a match, the fourth key switches to screen 29.
            if(debugCodePos == 4)
            {
                debugCodePos = 0;
                state.setScreen(29);
            }

            return true;
        }
        else
        {
            debugCodePos = 0;
            return false;
        }
    }
    public final void onResultsEvent(int screen, int entityIndex, int event)
    {
        Entity entity = state.entities[entityIndex];

        // Event 4 locks and loads frames 24. Event 16 unlocks and releases them, so the two branches
        // must stay paired.
        if(event == 4)
        {
            state.locked = true;
            context.loadFrames(24);
            // The avatar is loaded from the saved choices for the results display.
            renderer.load(context, registers[7], registers[8], registers[9]);

            Round         played = round;
            int     venue;

            // Entries 0 to 6 start at 0 and entries 7 to 9 at -1.
            for(int k = 0; k < 10; k++)
            {
                // Entries 0 to 6 start at 0 and entries 7 to 9 start at -1. The scroll in the event
                // 8 branch skips any entry not above 0.
                resultValues[k] = k > 6 ? -1 : 0;
            }

            for(int k = 0; k < 10; k++)
            {
                if(k >= 4 && k <= 6)
                {
                    // Entries 4 to 6 are summed into resultValues[3]. Entry 6 is also rolled below.
                    resultValues[3] += played.counts[k];
                }

                switch(k)
                {
                    case 1: case 2: case 3:
                        // Counts 1 to 3 roll with 10 per item; each successful roll appends
                        // career.lastRoll to loopList.
                        for(int n = 0; n < played.counts[k]; n++)
                        {
                            if(career.roll(this, 10))
                            {
                                // resultValues[4] is the write cursor into loopList, which has 40
                                // slots. More than 40 successful rolls in one call would run past
                                // its end.
                                loopList[resultValues[4]++] = career.lastRoll;
                            }
                        }
                        break;
                    case 6:
                        for(int n = 0; n < played.counts[k]; n++)
                        {
                            // Count 6 rolls with 5 per item instead.
                            if(career.roll(this, 5))
                            {
                                loopList[resultValues[4]++] = career.lastRoll;
                            }
                        }
                        break;
                    case 9:
                        for(int n = 0; n < played.counts[k]; n++)
                        {
                            // Count 9 rolls with -1 per item.
                            if(career.roll(this, -1))
                            {
                                loopList[resultValues[4]++] = career.lastRoll;
                            }
                        }
                        break;
                }
            }

            // The banked score is added to both bank and reserve.
            career.bank += played.bankedScore;
            career.reserve += played.bankedScore;
            resultValues[0] = played.threshold;
            // resultValues[1] holds the points before any reward, so the gain can be worked out
            // below.
            resultValues[1] = career.points;
            resultValues[5] = played.bankedScore;
            resultValues[6] = career.bank;

            venue = registers[10];
            // A round is passed when progressMark reaches the threshold.
            if(played.progressMark >= played.threshold)
            {
                if(venue == 4)
                {
                    // unlockBands(40, 1) selects bands 3 and 5, the bits of 40; 4 selects band 2,
                    // 16 band 4 and 63 every band.
                    unlockBands(40, 1);
                }

                if(venue == 5)
                {
                    unlockBands(4, 1);
                }

                if(venue == 6)
                {
                    unlockBands(16, 1);
                }

                if(venue == 10)
                {
                    unlockBands(63, 3);
                }

                // The reward is added and capped at 9: 7 points plus reward 3 gives 9.
                career.points = (byte) ResourceManager.min(career.points + activeStates[venue].reward, 9);

                // Each reward is paid once.
                activeStates[venue].reward = 0;

                if((activeStates[venue].flags & 3) == 0)
                {
                    // Venue 2 is marked with bit 2 and the selection moves on to venue 3.
                    if(venue == 2)
                    {
                        activeStates[venue].flags |= 2;
                        registers[10]++;
                    }
                    else if(venue == 9 || venue == 10)
                    {
                        // Venues 9 and 10 get bits 2 and 16 together.
                        activeStates[venue].flags |= 2;
                        activeStates[venue].flags |= 16;
                    }
                    else
                    {
                        // Bit 32 set skips all the bit changes below, but not the copy that
                        // follows.
                        if((activeStates[venue].flags & 32) == 0)
                        {
                            if(venue == 7 || venue == 8)
                            {
                                if(career.points == 7)
                                {
                                    activeStates[venue].flags |= 16;
                                }
                                else
                                {
                                    // XOR with 15 swaps venues 7 and 8: 7 becomes 8 and 8 becomes
                                    // 7.
                                    registers[10] ^= 15;
                                }

                                // Venues 7 and 8 get bit 1 in either case.
                                activeStates[venue].flags |= 1;
                            }
                            else if(venue == 5 || venue == 6)
                            {
                                // Below 5 points venue 5 or 6 gets bit 2; with 5 or more, venues 3
                                // to 6 all trade bit 2 for bit 1.
                                if(career.points < 5)
                                {
                                    activeStates[venue].flags |= 2;
                                }
                                else
                                {
                                    for(int n = 3; n <= 6; n++)
                                    {
                                        activeStates[n].flags &= ~2;
                                        activeStates[n].flags |= 1;
                                    }
                                }

                                activeStates[venue].flags |= 16;
                            }
                            else
                            {
                                // The remaining venues get bits 16 and 2.
                                activeStates[venue].flags |= 16;
                                activeStates[venue].flags |= 2;
                            }
                        }

                        // nextStates holds 6 entries, so this copy is only in range for venue 3 to
                        // 8. The branches above keep venue 2, 9 and 10 out. The copy runs even when
                        // flag 32 is set.
                        int     groupIndex = venue - 3;

                        // The copy leaves flags alone, so the bits set just above survive. The
                        // reward zeroed above is replaced here.
                        activeStates[venue].threshold = nextStates[groupIndex].threshold;
                        activeStates[venue].minPoints = nextStates[groupIndex].minPoints;
                        activeStates[venue].reward = nextStates[groupIndex].reward;
                        for(int m = 0; m < 6; m++)
                        {
                            activeStates[venue].pieceCounts[m] = nextStates[groupIndex].pieceCounts[m];
                        }
                        activeStates[venue].badgeCounts[0] = nextStates[groupIndex].badgeCounts[0];
                        activeStates[venue].badgeCounts[1] = nextStates[groupIndex].badgeCounts[1];
                        activeStates[venue].hitMask = nextStates[groupIndex].hitMask;
                        // resultValues[2] is the venue's band plus 1, so band 0 still shows as a
                        // line.
                        resultValues[2] = activeStates[venue].band + 1;
                    }
                }
            }

            // Each venue from 3 to 8 with bit 1 or bit 2 sets the startFlags bit of its band; band
            // 2 sets 4.
            for(int k = 3; k <= 8; k++)
            {
                if((activeStates[k].flags & 3) != 0)
                {
                    // Each state from 3 to 8 with bit 1 or bit 2 set marks its index in the
                    // startFlags mask before save runs.
                    career.startFlags |= 1 << activeStates[k].band;
                }
            }

            // All result changes are saved before the list is shown.
            career.save(context, activeStates);

            flags = 0;
            // The list starts 10 px past the right edge and slides in.
            listPos.x = context.canvasWidth + 10;
            listPos.y = 40;
            // resultValues[1] becomes the points gained: 4 before and 6 after gives 2.
            resultValues[1] = career.points - resultValues[1];
            shownLine = -1;
            clipTop = 30;
            // The list is clipped between 30 px and 18 px above the bottom.
            clipBottom = context.canvasHeight - 18;
        }
        else if(event == 16)
        {
            state.locked = false;
            renderer.unload(context);
            // Releases what event 4 loaded, in reverse order.
            context.releaseFrames(24);
        }
        else if(event == 256)
        {
            // Passing venue 10 sends the kind 1 entity to screen 27 instead of its usual next
            // screen.
            if(entity.kind == 1 && registers[10] == 10)
            {
                if(round.progressMark >= round.threshold)
                {
                    entity.nextScreen = 27;
                }
            }
        }
        else if(event == 8)
        {
            if(state.mode == 4)
            {
                // A shownLine of -1, set in the event 4 branch, means the result message is still to
                // be decoded. The decode happens once, then scrolling starts at entry 0.
                if(shownLine < 0)
                {
                    if(round.progressMark >= round.threshold)
                    {
                        // Effect 1051 plays for a pass and 1050 for a fail.
                        context.playEffect(1051);
                    }
                    else
                    {
                        context.playEffect(1050);
                    }

                    shownLine = 0;
                }

                // curWidth is where a sliding line stops: frame 28's width plus 20.
                int     curWidth = context.getFrameWidth(28) + 20;

                if(listPos.x <= curWidth)
                {
                    // Skip to the next non-empty entry; stop scrolling after the last one
                    do
                    {
                        if(shownLine >= 10)
                        {
                            break;
                        }

                        shownLine++;
                    } while(shownLine < 10 && resultValues[shownLine] <= 0);

                    // Only a new entry restarts at the right edge. After the last entry, listPos.x
                    // stays where it stopped.
                    if(shownLine < 10)
                    {
                        listPos.x = context.canvasWidth + 10;
                    }
                }
                else
                {
                    // Scale 3 moves the line one pixel per three clock units.
                    listPos.x =
                        approach(listPos.x, curWidth, 3);
                }

                // Keys move the list only while tutorialScene is 0.
                if(tutorialScene == 0)
                {
                    int     keyEvent = context.
                                           getPressedFlags(8323,
                                                           state.elapsed);

                    // Bit 1 of flags allows listPos.y to grow and bit 2 allows it to shrink. Both
                    // bits are cleared in the event 4 branch.
                    if((flags & 1) == 1)
                    {
                        // With bit 1 set, key flags 1 or 128 move the list down by one line.
                        if(keyEvent == 1 || keyEvent == 128)
                        {
                            listPos.y += context.lineHeight;
                        }
                    }

                    if((flags & 2) == 2)
                    {
                        // With bit 2 set, key flags 2 or 8192 move the list up by one line.
                        if(keyEvent == 2 || keyEvent == 8192)
                        {
                            listPos.y -= context.lineHeight;
                        }
                    }
                }
            }
        }
        else if(event == 1)
        {
            if(entity.kind == 10)
            {
                if(state.mode == 4)
                {
                    // Kind 10 entities lose bit 4 once the screen reaches mode 4.
                    entity.flags &= ~4;
                }
            }
            else if(entity.typeId == 18)
            {
                // entity.value drives the slide drawn in the event 2 branch and is clamped at 1000, the
                // end position.
                entity.value = ResourceManager.
                    min(entity.value + state.elapsed, 1000);
            }
            else if(entity.typeId == 5)
            {
                // Entity 5 stays with bit 4 while the list fits the clip range.
                if(flags == 0)
                {
                    entity.flags |= 4;
                }
                else
                {
                    // The tick is reset only on the call that clears bit 4.
                    if((entity.flags & 4) == 4)
                    {
                        entity.flags &= ~4;
                        entity.tick = 0;
                    }

                    // A flags value of 2 gives frame 1 and 1 gives frame 2; any other nonzero
                    // value, including 3, gives frame 0.
                    if(flags == 2)
                    {
                        entity.frame = 1;
                    }
                    else if(flags == 1)
                    {
                        entity.frame = 2;
                    }
                    else
                    {
                        entity.frame = 0;
                    }
                }
            }
        }
        else if(event == 2)
        {
            if(entity.typeId == 18)
            {
                // The avatar is drawn at (8, 107) with anchor 8.
                renderer.draw(context, 8, 107, 8);

                // The list is drawn in modes 4 and 8 only.
                if(state.mode == 4 || state.mode == 8)
                {
                    drawResultLines(listPos.x, listPos.y, context.
                                      getFrameWidth(28) + 20);
                }

                int     markerY;
                int     destY;

                // The points marker is drawn only once points are above 0.
                if(career.points > 0)
                {
                    if(entity.x == entity.startX)
                    {
                        // The target is 7 px per missing point from 5: 9 points gives 5 and 1
                        // point gives 61.
                        markerY = 9 - career.points;
                        markerY = markerY * 7 + 5;
                        destY = 58;
                        // The position moves from destY + 10 toward the target as entity.value climbs
                        // to 1000. With 4 points the target is 40, so value 0 gives 68, 500 gives
                        // 54 and 1000 gives 40.
                        markerY = (markerY - (destY + 10)) *
                                   entity.value / 1000 + (destY + 10);
                        // The viewport clips from the marker row down.
                        context.setViewport(0, entity.y + markerY, 0, 0);

                        context.drawFrame(19, entity.x + 13, entity.y + 6, 9);
                    }
                }

                // state.dirty marks the screen for redrawing.
                state.dirty = true;
            }
        }
    }
    public final void onBattleEvent(int screen, int entityIndex, int event)
    {
        Entity entity = state.entities[entityIndex];

        if(event == 4)
        {
            state.locked = true;
            // The battle begins on entry; on exit the song stops and the battle finishes.
            battle.begin(this, context);
            judgment = 0;
        }
        else if(event == 16)
        {
            state.locked = false;
            // stopSong runs before battle.finish.
            stopSong();
            battle.finish(context);
        }
        else if(event == 8)
        {
            // When step reports false the battle is over and screen 15 shows its results.
            if(!battle.step(this, context, state.elapsed))
            {
                state.setScreen(15);
            }
        }
        else if(event == 1024)
        {}
        else if(event == 2)
        {
            if(entity.typeId == 115)
            {
                // Entities 115, 122 and 124 each draw one part of the battle.
                battle.drawLane(this, context, entity.x, entity.y);
            }
            else if(entity.typeId == 122)
            {
                battle.drawCrowd(this, context, entity.x, entity.y);
            }
            else if(entity.typeId == 124)
            {
                battle.drawParts(this, context, career, entity.x, entity.y);
            }
        }
        else if(event == 1)
        {
            if(entity.typeId == 330)
            {
                // Entity 330 is left alone in stage 1; in any other stage its charge is zeroed and
                // it gets bit 4.
                switch(battle.stage)
                {
                    case 1:
                        break;
                    default:
                        entity.charge = 0;
                        entity.flags |= 4;
                        break;
                }
            }
            else if(entity.typeId == 312)
            {
                switch(battle.stage)
                {
                    case 1:
                        // entity.typeId is 312 here, so the frame is 18 + battle.offset. The tick and
                        // flags reset only when the frame changes.
                        if(entity.frame != 330 + battle.offset - entity.typeId)
                        {
                            // The byte cast wraps frame values above 127.
                            entity.frame = (byte)(330 + battle.offset - entity.typeId);
                            entity.tick = 0;
                            entity.flags &= ~4;
                            entity.flags |= 16;
                        }
                        break;
                    case 2:
                        // judgment is used once: spending clears it and starts a 500 timer, which is
                        // counted down below while charge is 0.
                        if(judgment != 0)
                        {
                            // The frame is judgment minus 312, the offset of the word ids from
                            // this entity's typeId.
                            entity.frame = (byte)(judgment - entity.typeId);
                            battle.applyWord(this, judgment);
                            entity.charge = 0;
                            // tick 500 starts the timer that clears the word after 500 ms.
                            entity.tick = 500;
                            entity.flags &= ~4;
                            entity.flags |= 16;
                            judgment = 0;
                            break;
                        }
                        else if(entity.tick != 0 && entity.charge == 0)
                        {
                            // The timer counts down only while charge is 0; at 0 the entity gets
                            // bit 4.
                            entity.tick -= state.elapsed;
                            if(entity.tick <= 0)
                            {
                                entity.tick = 0;
                                entity.flags |= 4;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // With entity.typeId 312 this reads frame >= 6.
                        if(entity.frame >= StatsPanel.WORDS - entity.typeId)
                        {
                            // This uses integer division: crowd 153 gives 15300 / 300 = 51, then
                            // 51 / 17 = 3.
                            entity.frame = (byte)(battle.crowd * 100 / 300 / 17);
                            // charge 4 keeps the countdown above from running.
                            entity.charge = 4;
                            entity.tick = 0;
                            entity.flags &= ~4;
                            entity.flags |= 16;
                            break;
                        }
                        break;
                    default:
                        // Outside stages 1 to 3 the entity shows frame 0 with bit 4.
                        entity.frame = 0;
                        entity.flags |= 4;
                        break;
                }
            }
            else if(entity.kind == 1)
            {
                if(battle.stage == 1)
                {
                    // Kind 1 entities show only in stage 1 while battle.tick is 15.
                    if(battle.tick == 15)
                    {
                        entity.flags &= ~4;
                    }
                    else
                    {
                        entity.flags |= 4;
                    }
                }
                else
                {
                    entity.flags |= 4;
                }
            }
        }
    }
    public final void onAvatarEvent(int screen, int entityIndex, int event)
    {
        Entity entity = state.entities[entityIndex];

        if(event == 4)
        {
            state.locked = true;

            // -1 becomes 0 so the wrap in the event 64 branch starts inside 0 to 5.
            if(registers[7] == -1)
            {
                registers[7] = 0;
            }

            // This saves the three choices; a kind 2 widget in the event 64 branch restores them.
            savedAvatar[0] = registers[7];
            savedAvatar[1] = registers[8];
            savedAvatar[2] = registers[9];

            // The avatar loads with the current choices so the screen can preview them.
            renderer.load(context, registers[7], registers[8], registers[9]);
        }
        else if(event == 16)
        {
            state.locked = false;
            renderer.unload(context);
            // The registers, with the avatar choices, are saved when the screen ends.
            context.writeInts(registers, 13);
        }
        else if(event == 8)
        {
            // Key flag 65536 picks all three choices at random and applies them.
            if(context.isPressed(65536))
            {
                // The bounds 6, 4 and 4 match the limits the event 64 branch wraps at.
                registers[7] = context.randomInt(6);
                registers[8] = context.randomInt(4);
                registers[9] = context.randomInt(4);
                renderer.update(context, registers[7], registers[8], registers[9]);
            }
        }
        else if(event == 256)
        {
            if(entity.typeId == 1011)
            {
                // The player name is copied into buffer 1011 for entity 1011.
                context.copyStringFrom(1011, career.nameId);
            }
        }
        else if(event == 1)
        {
            if(entity.typeId == 13)
            {
                // Entity 13 holds screenTime at 0.
                state.screenTime = 0;
            }
        }
        else if(event == 1024)
        {
            if(entity.typeId == 13)
            {
                context.setViewport(0, 0, 0, 0);
                // Entity 13 is pinned 103 px from the right edge.
                entity.startX = (short)(context.canvasWidth - 103);
                entity.x = entity.startX;
                context.drawFrame(132, context.canvasWidth - 8, entity.y + 3, 33);
                context.drawFrame(133, entity.x + 12, entity.y + 17, 9);
                // The viewport is set to entity 13's box for what it draws next.
                context.setViewport(entity.x, entity.y, entity.width, entity.height);
            }
        }
        else if(event == 2)
        {
            if(entity.typeId == 130)
            {
                // The avatar is drawn 3 px right of and 86 px below the entity's origin.
                renderer.draw(context, entity.x + 3, entity.y + 86, 8);
            }
            else if(entity.typeId == 359)
            {
                if(state.mode == 4)
                {
                    int     clothesId = registers[7];
                    int     barX = context.canvasWidth - 53;
                    int     barY = entity.y + context.lineHeight - 3;

                    context.setFont(138);
                    // The text id is 360 + clothesId / 3, and the number simplifies to clothesId %
                    // 3 + 1; clothesId 4 gives text 361 with 2.
                    context.joinNumber(1012, 360 + clothesId / 3, (clothesId / 3 + 1) * (clothesId % 3 + 1) - (clothesId / 3) *
                                        (clothesId % 3 + 1));
                    context.drawString(1012, barX, barY, 16777215, 17);
                }
            }
            else if(entity.typeId == 362)
            {
                if(state.mode == 4)
                {
                    int     barX = context.canvasWidth - 53 - 7;
                    int     barY = entity.y + context.lineHeight - 3;

                    // The colour swatch is 15 px square, 7 px left of the label column.
                    context.drawBox(barX, barY, 15, 15, renderer.getColor(), 8421504);
                }
            }
            else if(entity.typeId == 363)
            {
                if(state.mode == 4)
                {
                    int     barX = context.canvasWidth - 53 - 7;
                    int     barY = entity.y + context.lineHeight - 3;

                    context.drawBox(barX, barY, 15, 15, renderer.getAltColor(), 8421504);
                }
            }
        }
        else if(event == 64)
        {
            if(entity.typeId == 359 ||
                entity.typeId == 362 ||
                entity.typeId == 363)
            {
                // With key flags 2052 the choice goes up by one, with any other flag in 2572 down
                // by one.
                if(context.isPressed(2572))
                {
                    int     delta = -1;
                    int     reg;

                    if(context.isPressed(2052))
                    {
                        delta = 1;
                    }

                    if(entity.typeId == 359)
                    {
                        reg = 7;
                    }
                    else if(entity.typeId == 362)
                    {
                        reg = 8;
                    }
                    else
                    {
                        reg = 9;
                    }

                    int     max;
                    if(entity.typeId == 359)
                    {
                        max = 6;
                    }
                    else if(entity.typeId == 362)
                    {
                        max = 4;
                    }
                    else
                    {
                        max = 4;
                    }

                    // Out-of-range values wrap: kind 5 plus 1 gives 0, and variant 0 minus 1 gives
                    // 3.
                    registers[reg] += delta;

                    if(registers[reg] >= max)
                    {
                        registers[reg] = 0;
                    }

                    if(registers[reg] < 0)
                    {
                        registers[reg] = max - 1;
                    }

                    // Changing any choice reloads only what changed through renderer.update.
                    renderer.update(context, registers[7], registers[8], registers[9]);
                }
            }
            else if(entity.kind == 2)
            {
                // A kind 2 entity puts back the choices saved on entry.
                registers[7] = savedAvatar[0];
                registers[8] = savedAvatar[1];
                registers[9] = savedAvatar[2];
            }
        }
    }
    public final void onPreviewEvent(int screen, int entityIndex, int event)
    {
        Entity entity = state.entities[entityIndex];

        if(event == 4)
        {
            state.locked = true;
            // The preview loads the same frames and avatar as onResultsEvent but leaves the career
            // unchanged.
            context.loadFrames(24);
            renderer.load(context, registers[7], registers[8], registers[9]);

            Round         played = round;

            for(int k = 0; k < 10; k++)
            {
                resultValues[k] = k > 6 ? -1 : 0;
            }

            resultValues[0] = played.threshold;
            resultValues[5] = played.bankedScore;
            // This shows the bank as it would be after the round without adding to career.bank,
            // unlike onResultsEvent.
            resultValues[6] = career.bank + resultValues[5];
            flags = 0;
            listPos.x = context.canvasWidth + 10;
            listPos.y = 40;
            // Starting at 0 rather than -1 skips the message decode that onResultsEvent does.
            shownLine = 0;
            clipTop = 30;
            clipBottom = context.canvasHeight - 18;
        }
        else if(event == 16)
        {
            state.locked = false;
            renderer.unload(context);
            context.releaseFrames(24);
        }
        else if(event == 8)
        {
            if(state.mode == 4)
            {
                // The slide works as in onResultsEvent.
                int     curWidth = context.getFrameWidth(28) + 20;

                if(listPos.x <= curWidth)
                {
                    // Skip to the next non-empty entry; stop scrolling after the last one
                    do
                    {
                        if(shownLine >= 10)
                        {
                            break;
                        }

                        shownLine++;
                    } while(shownLine < 10 && resultValues[shownLine] <= 0);

                    if(shownLine < 10)
                    {
                        listPos.x = context.canvasWidth + 10;
                    }
                }
                else
                {
                    listPos.x =
                        approach(listPos.x, curWidth, 3);
                }
            }

            // Unlike onResultsEvent, keys are read every frame whatever the mode or tutorialScene.
            int     keyEvent = context.
                                   getPressedFlags(8323,
                                                   state.elapsed);

            if((flags & 1) == 1)
            {
                if(keyEvent == 1 || keyEvent == 128)
                {
                    listPos.y += context.lineHeight;
                }
            }

            if((flags & 2) == 2)
            {
                if(keyEvent == 2 || keyEvent == 8192)
                {
                    listPos.y -= context.lineHeight;
                }
            }
        }
        else if(event == 1)
        {
            if(entity.kind == 10)
            {
                if(state.mode == 4)
                {
                    // Kind 10 entities lose bit 4 once the screen reaches mode 4.
                    entity.flags &= ~4;
                }
            }
        }
        else if(event == 2)
        {
            if(entity.typeId == 18)
            {
                // The avatar is drawn at (8, 107) with anchor 8.
                renderer.draw(context, 8, 107, 8);

                if(state.mode == 4 || state.mode == 8)
                {
                    drawResultLines(listPos.x, listPos.y, context.
                                      getFrameWidth(28) + 20);
                }

                int     markerY;

                // The marker is drawn at its final position at once, without the entity.value slide.
                if(career.points > 0)
                {
                    markerY = 9 - career.points;
                    markerY = markerY * 7 + 5;
                    context.setViewport(0, entity.y + markerY, 0, 0);

                    context.drawFrame(19, entity.x + 13, entity.y + 6, 9);
                }

                // state.dirty marks the screen for redrawing.
                state.dirty = true;
            }
        }
    }


    public int messageId;

    public int posX;

    public int targetIndex;

    public final void onEndingEvent(int screen, int entityIndex, int event)
    {
        // Read before the event is checked, so entityIndex must be a valid index into state.entities
        // for every event, even those that never use the entity.
        Entity entity
                = state.entities[entityIndex];
        if (event == 4) {
            state.locked
                    = true;
            // Frame sets 24 and 20 are both loaded here and both released on event 16.
            context.loadFrames(24);
            context
                    .loadFrames(20);
            renderer.load(context, registers[7],
                    registers[8], registers[9]);
            for (int k = 0; k < 10; k++)
                resultValues[k] = (k > 6 ? -1 : 0);
            resultValues[7]
                    = career.savedReserve;
            resultValues[8]
                    = career.bestTrack();
            resultValues[9]
                    = career.fillList(loopList);
            // Start values for event 8: x 15 counts as settled, and shownLine 6 leaves three
            // sounded steps before 10.
            flags = 0;
            listPos.x = 15;
            listPos.y = 70;
            clipTop = 65;
            clipBottom = context.canvasHeight - 18;
            shownLine = 6;
            // The best track plays, looping, while the ending is shown.
            loadTrack(resultValues[8]);
        } else if (event == 16) {
            state.locked
                    = false;
            stopSong();
            // Particle effects are cleared on exit so none carry into the next screen.
            context.effects.clearAll();
            context.releaseFrames(24);
            context.releaseFrames(20);
            renderer.unload(context);
        } else if (event == 8) {
            // 15 is the settled position set by event 4. Below it, x goes through
            // approach with 15 and 3 on each update, and the phase cannot advance until x
            // is at 15 again.
            if (listPos.x >= 15) {
                // advance one phase at a time, only while nothing is playing
                if (shownLine < 10 && context.effects.activeCount() == 0
                        && ++shownLine < 10) {
                    // The increment is the last test, so shownLine changes only while it is under
                    // 10 and no sound is active. From the starting 6 this gives 7, 8 and 9, each
                    // with one sound and a new slide. The step to 10 plays nothing and leaves
                    // x alone.
                    if (shownLine == 7)
                        context.effects.emit(150, 75, 3, 100, 1);
                    else if (shownLine == 8)
                        context.effects.emit(110, 100, 3, 100, 1);
                    else if (shownLine == 9)
                        context.effects.emit(100, 150, 3, 100, 1);
                    // Half a screen to the left: with a 240-pixel wide screen, x restarts at
                    // -120.
                    listPos.x = -context.canvasWidth / 2;
                }
            } else
                listPos.x = approach(listPos.x, 15, 3);
            if (shownLine == 10
                    && context.effects.activeCount() < 5) {
                // While all lines are shown and fewer than 5 effects are active, each update has a
                // 10 in 100 chance to emit one more at a random spot.
                if (context.randomInt(100) < 10)
                    context.effects.emit(context.randomRange(20, (context.canvasWidth - 20)),
                            (context.randomRange(60, (context.canvasHeight - 40))),
                            3, 100, 1);
            }
            // Effects advance every update, whatever the phase.
            context.effects.advance(state.elapsed);
            // 8323 is 1 | 2 | 128 | 8192, exactly the four values tested below. The tests use ==,
            // so two of these held together match neither branch and y stays put.
            int held = context.getPressedFlags(8323, state.elapsed);
            if (((flags & 0x1)
                    == 1)
                    && ((held == 1)
                    || (held == 128)))
                listPos.y += context.getLineHeight(138);
            if (((flags & 0x2)
                    == 2)
                    && ((held == 2)
                    || (held == 8192)))
                listPos.y -= context.getLineHeight(138);
        } else if (event == 1) {
            if (entity.typeId == 5) {
                // With flags 0 the entity only gains bit 0x4. Otherwise the bit is cleared and tick
                // reset, once, on the update where the bit was still set.
                if (flags == 0)
                    entity.flags |= 0x4;
                else {
                    if ((entity.flags & 0x4) == 4) {
                        entity.flags &= ~0x4;
                        entity.tick = 0;
                    }
                    // The values cross over: flags 2 gives frame 1 and flags 1 gives frame
                    // 2. Any other value, such as 3, gives 0.
                    if (flags == 2)
                        entity.frame
                                = 1;
                    else if (flags == 1)
                        entity.frame
                                = 2;
                    else
                        entity.frame
                                = 0;
                }
            }
        } else if (event == 2 && entity.typeId == 176) {
            context.effects.drawAll(context);
            // The avatar is anchored at the bottom right, 8 px and 19 px inside the edges.
            renderer.draw(context, (context.canvasWidth - 8),
                    (context.canvasHeight - 19), 32);
            // Lines are drawn with their resting x at 15.
            if (state.mode == 4
                    || state.mode == 8)
                drawResultLines(listPos.x,
                        listPos.y, 15);
        }
    }

    /**
     * Gives the position of track among the first orderCount entries of career.order; the first match
     * wins, and -1 means absent. After rebuildAll, any track below trackCount maps to itself.
     */
    public final int findIndex(int track)
    {
        for (int k = 0; k < career.orderCount; k++) {
            if (career.order[k] == track)
                return k;
        }
        return -1;
    }

    public final void reset()
    {
        // currentIndex -2 asks the name entry screen to append the new track to the queue.
        currentTrack = -1;
        currentIndex = -2;
        for (int i = 0; i < 4; i++) {
            history[i] = 0;
            channelMap[i] = -1;
            trackLoops[i] = -1;
        }
        // Tempo index 2 selects tempos[2], 115 beats per minute.
        tempoIndex = 2;
    }

    /**
     * Picks the intro message for venues 3 to 10 and starts it with initLine; any other venue
     * reuses the last messageId.
     */
    public final void startIntro(int venue)
    {
        switch (venue) {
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
     * Values 5 and 6 pick their id from career.points. As in startIntro, an unlisted value
     * restarts the previous message.
     */
    public final void startOutro(int venue)
    {
        switch (venue) {
            case 3:
                messageId = 687;
                break;
            case 4:
                messageId = 691;
                break;
            case 5:
            case 6:
                if (career.points < 5)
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
     * Scans entries 1..ignoredNotes[0]. A count of 0 always gives false, and a count over 255 would run
     * past the array.
     */
    public final boolean isListed(int note)
    {
        for (int k = 1; k <= ignoredNotes[0]; k++) {
            if (note == ignoredNotes[k])
                return true;
        }
        return false;
    }

    public final void initData()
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
                50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162,
                63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457,
                65516};
        // The two literal tables are copied one-for-one into sinTable and cosTable.
        for (int i = 0; i < 256; i++) {
            sinTable[i] = sinValues[i];
            cosTable[i] = cosValues[i];
        }
        // The song state starts stopped.
        songTime = 0;
        playing = false;
        // Beats per minute for the four tempo choices.
        tempos[0] = 70;
        tempos[1] = 95;
        tempos[2] = 115;
        tempos[3] = 140;
        tempoIndex = 2;
        // Both objects come from the decoder.
        listPos = context.decoder.newDrawOffset();
        inputRect = context.decoder.newClipRect();
        // The sizes add up to 40, the column count of loopTiers, giving limits 8, 17, 24, 29, 35
        // and 40. Band i covers bandLimits[i-1] up to bandLimits[i]-1, so band 1 is columns 8..16.
        int[] bandSizes = {8, 9, 7, 5, 6, 5};
        // running totals: each band ends where the next one starts
        for (int i = 0; i < 6; i++)
            bandLimits[i] = bandSizes[i] + (i > 0 ? bandLimits[i - 1] : 0);
        // The entry is read column by column, four row values per column, moving dataOffset on by
        // 160 in all. If the entry does not load, loopTiers keeps its zeros.
        if (context.loadEntry(1261)) {
            for (int i = 0; i < 40; i++) {
                for (int row = 0; row < 4; row++)
                    loopTiers[row][i] = (context.currentData[context.dataOffset++]);
            }
        }
        // The fonts and common frame sets are loaded before the helpers load their own assets.
        preloadFrames();
        context.effects.init(context);
        round.loadAssets(context);
        combatMenu.init(context);
        battle.init(context);
        career.init(context);
        clock = 0;
        lastClock = 0;
        // No ignored notes until a track's text event lists some.
        ignoredNotes[0] = 0;
        // No saved list focus, so screen 0x10's first event 0x1000 does not move the focus.
        savedFocus = -1;
        targetIndex = -1;
        dirtyFlag = false;
        hasReady = false;
        pauseRequested = false;
        loadedSpeaker = -1;
        debugCodePos = 0;
        debugKeys = 0;
        // The four key flags checkDebugCode expects, in order.
        int[] maskValues
                = {64, 256, 16384, 4096};
        for (int i = 0; i < 4; i++)
            debugCode[i] = maskValues[i];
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
        // pos steps through stateData in 20-value records.
        int pos = 0;
        // Reads follow the 20-value record layout: threshold, minPoints, reward, rank, six pieceCounts, two
        // badgeCounts, hitMask, band, x, y, four values. Everything but the offsets is cast to
        // byte and must stay within -128..127. Offsets such as 288 and 347 stay ints.
        for (int i = 0; i < 11; i++) {
            backupStates[i] = new SlotInfo();
            activeStates[i] = new SlotInfo();
            backupStates[i].drawOffset
                    = context.decoder.newDrawOffset();
            activeStates[i].drawOffset
                    = context.decoder.newDrawOffset();
            // Fields that restoreState copies go into backupStates; rank, band, drawOffset and
            // values go straight into activeStates because restoreState does not touch them.
            // Record 0 gives rank 12, hitMask 63, band 0 and offset (75, 214).
            backupStates[i].threshold = (byte) stateData[pos++];
            backupStates[i].minPoints = (byte) stateData[pos++];
            backupStates[i].reward = (byte) stateData[pos++];
            activeStates[i].rank = (byte) stateData[pos++];
            for (int k = 0; k < 6; k++)
                backupStates[i].pieceCounts[k] = (byte) stateData[pos++];
            backupStates[i].badgeCounts[0] = (byte) stateData[pos++];
            backupStates[i].badgeCounts[1] = (byte) stateData[pos++];
            backupStates[i].hitMask = (byte) stateData[pos++];
            activeStates[i].band = (byte) stateData[pos++];
            activeStates[i].drawOffset.x = stateData[pos++];
            activeStates[i].drawOffset.y = stateData[pos++];
            for (int k = 0; k < 4; k++)
                activeStates[i].values[k] = (byte) stateData[pos++];
        }
        // activeStates receives the backup values, with flags reset.
        restoreState();
        // tilePos steps through tileData in 12-value records.
        int tilePos = 0;
        // Same layout without rank, band, offsets and values: 12 values per state.
        for (int i = 0; i < 6; i++) {
            nextStates[i] = new SlotInfo();
            nextStates[i].drawOffset
                    = context.decoder.newDrawOffset();
            nextStates[i].threshold
                    = (byte) tileData[tilePos++];
            nextStates[i].minPoints = (byte) tileData[tilePos++];
            nextStates[i].reward = (byte) tileData[tilePos++];
            for (int k = 0; k < 6; k++)
                nextStates[i].pieceCounts[k] = (byte) tileData[tilePos++];
            nextStates[i].badgeCounts[0] = (byte) tileData[tilePos++];
            nextStates[i].badgeCounts[1] = (byte) tileData[tilePos++];
            nextStates[i].hitMask = (byte) tileData[tilePos++];
        }
        // reset fills the avatar offsets and colours and leaves nothing loaded.
        renderer.reset();
        // If record 1005 is missing (-1), the default teams are rebuilt. States that fail to load
        // trigger rebuildAll, which rebuilds the teams again and saves everything.
        if (career.loadRecord(context, 1005)
                == -1)
            buildDefaultTracks();
        if (!career.loadStates(context,
                activeStates))
            rebuildAll();
    }

    /**
     * Returns the column of the given band in this row whose loopTiers value is smallest and under 4,
     * skipping excluded. Ties keep the earlier column. If no column qualifies, best stays 0, even
     * when column 0 lies outside that band. career.markOwned receives the result in every case.
     */
    public final int pickLowest(int band, int row, int excluded)
    {
        // lowest starts at 4, so only tiers 0 to 3 can be picked.
        int lowest = 4;
        int best = 0;
        // Band 0 starts at column 0; band 2 starts at bandLimits[1], column 17.
        int k = band > 0 ? bandLimits[band - 1] : 0;
        for (; k < bandLimits[band]; k++) {
            if (loopTiers[row][k] < lowest
                    && k != excluded) {
                lowest = loopTiers[row][k];
                best = k;
            }
        }
        // The chosen column is marked owned even when no column qualified and 0 was kept.
        career.markOwned(this, row, best);
        return best;
    }

    public final void buildDefaultTracks()
    {
        // Record 1006 is loaded as the base for the two default tracks.
        career.loadRecord(context, 1006);
        // Track 0 takes band 0's cheapest column in all four rows.
        career.tracks[0].loops[0] = (byte) pickLowest(0, 0, -1);
        career.tracks[0].loops[1] = (byte) pickLowest(0, 1, -1);
        career.tracks[0].loops[2] = (byte) pickLowest(0, 2, -1);
        career.tracks[0].loops[3] = (byte) pickLowest(0, 3, -1);
        // Track 1 uses band 1 in rows 0 and 2 and band 0 in rows 1 and 3, excluding track 0's
        // column there so the two differ.
        career.tracks[1].loops[0] = (byte) pickLowest(1, 0, -1);
        career.tracks[1].loops[1]
                = (byte) pickLowest(0, 1,
                career.tracks[0].loops[1]);
        career.tracks[1].loops[2] = (byte) pickLowest(1, 2, -1);
        career.tracks[1].loops[3]
                = (byte) pickLowest(0, 3,
                career.tracks[0].loops[3]);
        // The new tracks are committed to the career.
        career.commit();
    }

    /**
     * Rebuilds everything: teams from the restored states, then the order 0..trackCount-1. Order entries
     * and orderCount are cast to byte, so trackCount must stay below 128. The states and the record are
     * saved last.
     */
    public final void rebuildAll()
    {
        career.clear();
        restoreState();
        // unlockBands(3, 1) selects bands 0 and 1 and marks every column of tier 1 or lower.
        unlockBands(3, 1);
        buildDefaultTracks();
        career.commit();
        for (int i = 0; i < career.trackCount; i++)
            career.order[i] = (byte) i;
        career.orderCount = (byte) career.trackCount;
        career.save(context, activeStates);
        career.saveRecord(context);
    }



    /**
     * Bit i of flags selects band i: the indices from bandLimits[i - 1] (0 for band 0) up to
     * bandLimits[i]. In all four rows, entries at or below maxLevel are marked. bandLimits must
     * stay within the 40 columns of loopTiers.
     */
    public final void unlockBands(int flags, int maxLevel) {
        // The band bits are kept in career.flags as well.
        career.flags |= flags;
        for (int i = 0; i < 0x06; ++i) {
            if ((flags & (0x01 << i)) == 0) {
                continue;
            }
            for (int j = 0; j < 0x04; ++j) {
                for (int col = i > 0 ? bandLimits[i - 0x01] : 0x00; col < bandLimits[i]; ++col) {
                    if (loopTiers[j][col] <= maxLevel) {
                        career.markOwned(this, j, col);
                    }
                }
            }
        }
    }

    public final void restoreState() {
        for (int i = 0x00; i < 11; ++i) {
            activeStates[i].threshold = backupStates[i].threshold;
            activeStates[i].minPoints = backupStates[i].minPoints;
            activeStates[i].reward = backupStates[i].reward;
            for (int j = 0x00; j < 6; ++j) {
                activeStates[i].pieceCounts[j] = backupStates[i].pieceCounts[j];
            }
            activeStates[i].badgeCounts[0] = backupStates[i].badgeCounts[0];
            activeStates[i].badgeCounts[0x01] = backupStates[i].badgeCounts[0x01];
            activeStates[i].hitMask = backupStates[i].hitMask;
            // flags is not restored: entries 4 and 7 get 0x80 and the rest get 0.
            activeStates[i].flags = (byte) ((i == 0x04 || i == 0x07) ? 0x80 : 0x00);
        }
    }

    public final void saveTrack(int slot) {
        for (int i = 0; i < 0x04; ++i) {
            // The current loops and the battle's channel ratings are stored as the track's four
            // pairs.
            career.tracks[slot].loops[i] = (byte) loops[i];
            career.tracks[slot].values[i] = (byte) battle.channelRatings[i];
        }
        // Tempo, score and rating are stored along with them, then both the track list and the
        // venue states are saved.
        career.tracks[slot].tempo = (byte) tempoIndex;
        career.tracks[slot].score = battle.score;
        career.tracks[slot].rating = battle.trackRating;
        career.saveTracks(context);
        career.save(context, activeStates);
    }

    /**
     * Slots after track move down one by copying fields. The former last slot keeps its data but
     * lies beyond the lowered trackCount.
     */
    public final void removeTrack(int track) {
        int mappedIndex;
        // The queue entry removed is the one holding currentTrack.
        if ((mappedIndex = findIndex(currentTrack)) != -1) {
            career.removeSlot(mappedIndex);
        }
        for (int i = 0x00; i < career.orderCount; ++i) {
            // Queue entries above the removed track move down by one: with track 3 removed, 5
            // becomes 4.
            if (career.order[i] > track) {
                --career.order[i];
            }
        }
        for (int i = track + 0x01; i < career.trackCount; ++i) {
            career.tracks[i - 0x01].kind = career.tracks[i].kind;
            career.tracks[i - 0x01].tempo = career.tracks[i].tempo;
            career.tracks[i - 0x01].score = career.tracks[i].score;
            career.tracks[i - 0x01].rating = career.tracks[i].rating;
            career.tracks[i - 0x01].flag = career.tracks[i].flag;
            for (int j = 0x00; j < 0x04; ++j) {
                career.tracks[i - 0x01].loops[j] = career.tracks[i].loops[j];
                career.tracks[i - 0x01].values[j] = career.tracks[i].values[j];
            }
            // All 13 name bytes are copied, including the terminator.
            for (int j = 0x00; j < 0x0D; ++j) {
                career.tracks[i - 0x01].name[j] = career.tracks[i].name[j];
            }
        }
        --career.trackCount;
    }

    public final void stopSong() {
        // Audio is stopped before the flags, so nothing plays with playing false.
        context.stopAudio();
        playing = false;
        songTime = 0;
    }

    public final void loadTrack(int slot) {
        for (int i = 0x00; i < 0x04; ++i) {
            loops[i] = career.tracks[slot].loops[i];
        }
        tempoIndex = career.tracks[slot].tempo;
        // Plays at once with looping set.
        buildOutput(true);
    }

    public final void buildOutput(boolean loop) {
        // buf is context's shared scratch buffer; out is the write position.
        int out = 0x00, written;
        int trackCount = 0x00;
        int ch = 0;
        byte[] buf = context.scratchBuffer;
        playing = false;
        // songLength restarts at 0 and grows as writeTrackEvents writes each event.
        songLength = 0x00;
        looping = loop;
        // The standard MIDI header: 'MThd', length 6, format 1, a track count patched below, and
        // 100 ticks per quarter note.
        buf[out++] = 'M';
        buf[out++] = 'T';
        buf[out++] = 'h';
        buf[out++] = 'd';
        out += writeBigEndian(buf, out, 6, 4);
        out += writeBigEndian(buf, out, 1, 2);
        out += writeBigEndian(buf, out, 0, 2);
        out += writeBigEndian(buf, out, 100, 2);
        // Microseconds per quarter note: 120 beats per minute gives 500000. tempos[tempoIndex] must
        // not be zero.
        int tempoMicros = 60000000 / tempos[tempoIndex];
        this.copyFirstChunk = true;
        // trackCount starts at 1 for the first chunk copied from the first channel written.
        trackCount++;
        for (ch = 0x00; ch < 0x04; ++ch) {
            if (loops[ch] == -1) {
                continue;
            }
            // Each channel owns 40 entries starting at 1052, so channel 2 with loops 5 loads 1137.
            // loops stays inside its channel's block only for 0 to 39; -1 leaves the channel out.
            written = writeTrack(1052 + ch * 40 + loops[ch], buf, out, ch, tempoMicros, loop);
            // A channel whose entry is missing or not three chunks writes 0 bytes and is not
            // counted.
            if (written > 0) {
                out += written;
                ++trackCount;
            }
        }
        // The real track count goes into the header's count field at offset 10.
        writeBigEndian(buf, 0x0A, trackCount, 2);
        // A count of 1 means no channel was written, and the song is stopped instead.
        if (trackCount > 0x01) {
            if (context.soundOn) {
                // With sound on, playSong decides whether the song will start; with sound off the
                // song counts as playing silently, so timers still run.
                startPending = context.playSong(buf, out, looping, 0x01);
            } else {
                playing = true;
            }
        } else {
            stopSong();
        }
        songTime = 0;
    }

    // ── MIDI construction primitives ───────────────────
    public final int readBigEndian(byte[] data, int offset, int width) {
        // Reads width bytes, most significant first: bytes 0x01 0x02 with width 2 give 258.
        int i = 0x00;
        int value = 0;
        while (width-- > 0x00) {
            value |= (data[offset + i++] & 0xFF) << (8 * width);
        }
        return value;
    }

    /**
     * Writes the low width bytes of value, most significant first, and returns width.
     */
    public final int writeBigEndian(byte[] buffer, int offset, int value, int width) {
        int j = 0x00;
        while (width-- > 0x00) {
            buffer[offset + (j++)] = (byte) ((value >> (8 * width)) & 0xFF);
        }
        return j;
    }

    /**
     * Encodes a MIDI variable-length number: seven bits per byte, high groups first, with bit 7
     * set on all but the last. 128 is written as 0x81 0x00. value must be non-negative, and values
     * from 2^28 up do not fit the four bytes of packed.
     */
    public final int writeVarLen(byte[] buffer, int offset, int value) {
        int k = 0x00;
        // Groups are stacked so the highest ends up in the lowest byte, which is written first.
        int packed = value & 0x7F;
        while ((value >>= 7) != 0x00) {
            packed <<= 8;
            packed |= ((value & 0x7F) | 0x80);
        }
        while (true) {
            buffer[offset + (k++)] = (byte) (packed & 0xFF);
            // Bit 7 marks that another byte follows, so the loop stops after the group without it.
            if ((packed & 0x80) != 0x00) {
                packed >>= 8;
            } else {
                break;
            }
        }
        return k;
    }

    /**
     * Decodes one variable-length number into out[0] and returns how many bytes it used: 0x81 0x00
     * gives 128 and 2.
     */
    public final int readVarLen(byte[] buffer, int offset, int[] out) {
        int k = 0x00;
        byte next;
        ++k;
        if (((out[0x00] = buffer[offset + 0x00] & 0xFF) & 0x80) != 0x00) {
            out[0x00] &= 0x7F;
            do {
                out[0x00] = (out[0x00] << 0x07) + ((next = buffer[offset + (k++)]) & 0x7F);
            } while ((next & 0x80) != 0x00);
        }
        return k;
    }

    public final int writeTrack(int entryId, byte[] buf, int out, int ch, int tempo, boolean loop) {
        int ticksPerQuarter;
        int pos;
        int chunkEnd;
        int chunkCount;
        int start = out;
        // A missing entry contributes nothing and leaves copyFirstChunk set for the next channel.
        if (!context.loadEntry(entryId)) {
            return 0x00;
        }
        // Offset 10 of the entry's header is its chunk count, followed by ticks per quarter note.
        pos = context.dataOffset + 0x0A;
        chunkCount = readBigEndian(context.currentData, pos, 0x02);
        ticksPerQuarter = readBigEndian(context.currentData, pos + 0x02, 0x02);
        // Entries must have exactly three chunks; any other count is skipped before anything is
        // copied.
        if (chunkCount != 0x03) {
            return 0;
        }
        // pos moves to the first chunk, 14 bytes into the entry.
        pos += 0x04;
        chunkEnd = pos + readBigEndian(context.currentData, pos + 0x04, 0x04) + 0x08;
        // The first chunk is copied verbatim, header and length included, only for the first
        // channel written.
        if (this.copyFirstChunk) {
            while (pos < chunkEnd) {
                buf[out++] = context.currentData[pos++];
            }
            this.copyFirstChunk = false;
        } else {
            pos = chunkEnd;
        }
        // The ignored notes and spacing are reset before the second chunk's text event can set
        // them.
        ignoredNotes[0x00] = 0x00;
        noteSpacing = 0x14;
        // The second chunk is only scanned; its end is where the third chunk starts.
        chunkEnd = scanTrackEvents(pos, ticksPerQuarter, ch, tempo, true);
        // Only battle.channel's notes become battle segments.
        if (ch == battle.channel) {
            splitSegments(chunkEnd, ticksPerQuarter, tempo);
        }
        // The third chunk is rewritten into the song; its length field is patched right after.
        pos = writeTrackEvents(chunkEnd, ticksPerQuarter, buf, out, ch, tempo, loop);
        writeBigEndian(buf, out + 0x04, pos - out - 0x08, 0x04);
        // Returns all bytes written, including the copied first chunk.
        return pos - start;
    }

    /**
     * Parse decimal number from MIDI data.
     */
    public final int parseDecimal(byte[] src, int pos) {
        int result = 0x00;
        // Stops at the first non-digit; no digits give 0.
        while (src[pos] >= '0' && src[pos] <= '9') {
            result = (result * 0x0A) + (src[pos++] - '0');
        }
        return result;
    }

    /**
     * Scan a track chunk and return its end offset. When parseText is set,
     * a text event supplies the listed values and the minimum spacing.
     */
    public final int scanTrackEvents(int offset, int ticksPerQuarter, int ch, int tempo, boolean parseText) {
        // end is the chunk start plus its length field plus the 8-byte header.
        int end = offset + readBigEndian(context.currentData, offset + 0x04, 0x04) + 0x08;
        offset += 0x08;
        int event;
        int status = 0x00; // running status
        int pos;
        final int[] varLenBuf = new int[0x01]; // reusable out-param
        while (offset < end) {
            // Delta times are read only to move past them.
            offset += readVarLen(context.currentData, offset, varLenBuf);
            event = readBigEndian(context.currentData, offset++, 0x01);
            if (event == 0xFF) {
                int metaType = readBigEndian(context.currentData, offset++, 0x01);
                int textStart = offset + readVarLen(context.currentData, offset, varLenBuf);
                if (metaType == 0x01 && parseText) {
                    // The count follows string 1009 inside the text, and each value follows a
                    // comma.
                    pos = context.indexOfStringAt(context.currentData, textStart, 1009) + context.getCStringLength(1009);
                    ignoredNotes[0x00] = parseDecimal(context.currentData, pos);
                    // ignoredNotes[0] holds the count and entries 1 onward hold the values; 256
                    // entries leave room for 255 values.
                    for (int k = 0x00; k < ignoredNotes[0x00]; ++k) {
                        while (context.currentData[pos] != ',') {
                            ++pos;
                        }
                        int value = parseDecimal(context.currentData, ++pos);
                        if (!isListed(value)) {
                            ignoredNotes[k + 0x01] = value;
                        }
                    }
                    // The spacing follows string 1010 in the same text.
                    pos = context.indexOfStringAt(context.currentData, textStart, 1010) + context.getCStringLength(1010);
                    noteSpacing = parseDecimal(context.currentData, pos);
                }
                // Every meta event is skipped by its stated length.
                offset = textStart + varLenBuf[0x00];
            } else if (event >= 0xF0) {
                // System exclusive data is skipped and running status is cleared.
                offset = offset + readVarLen(context.currentData, offset, varLenBuf) + varLenBuf[0x00];
                status = 0x00;
            } else {
                if (event >= 0x80) {
                    status = event;
                    // Skips the first data byte; under running status the event byte already was
                    // that byte.
                    ++offset;
                }
                // Status bytes 0xC0 to 0xDF carry one data byte, the rest two, so only the others
                // read a second byte.
                if ((status < 0xC0 || status >= 0xE0) && status != 0x00) {
                    varLenBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
                }
            }
        }
        return end;
    }

    /**
     * Build the selected track's segment list from its notes. A note starts a
     * segment when at least noteSpacing ms (and over 50 ms) have passed since the
     * last one; notes held 600 ms or longer are split into 200 ms parts. At most
     * 200 segments are stored.
     */
    public final void splitSegments(int offset, int ticksPerQuarter, int tempo) {
        int status = 0x00;
        int accTicks = 0x00;
        int heldNote = -0x01;
        int holdMs = 0x00;
        // lastMs starts far in the past, so the first note always opens a segment.
        int lastMs = -10000;
        battle.segmentCount = 0x00;
        battle.segmentBase = 0x00;
        int end = readBigEndian(context.currentData, offset + 0x04, 0x04) + offset + 0x08;
        offset += 0x08;
        final int[] varLenBuf = new int[0x01];
        while (offset < end) {
            offset += readVarLen(context.currentData, offset, varLenBuf);
            // scaled counts hundredths of a quarter note: with 480 ticks per quarter, 960 ticks
            // give 200.
            int scaled = (accTicks += varLenBuf[0x00]) * 100 / ticksPerQuarter;
            // The time is built from whole groups of four quarters, whole quarters and hundredths,
            // keeping each product far below scaled * tempo. Scaled 250 at tempo 500000 gives 1250
            // ms.
            int nowMs = (scaled / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100) / 1000;
            int event = readBigEndian(context.currentData, offset++, 0x01);
            if (event == 0xFF) {
                ++offset;
                offset = offset + readVarLen(context.currentData, offset, varLenBuf) + varLenBuf[0x00];
                continue;
            }
            if (event >= 0xF0) {
                offset = offset + readVarLen(context.currentData, offset, varLenBuf) + varLenBuf[0x00];
                status = 0x00;
                continue;
            }
            int note = event;
            if (event >= 0x80) {
                status = event;
                note = readBigEndian(context.currentData, offset++, 0x01);
            }
            // Program change, channel pressure and unknown status carry no note to track.
            if ((status >= 0xC0 && status < 0xE0) || status == 0x00) {
                continue;
            }
            varLenBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
            // A note-on with velocity above 0 for a note not in ignoredNotes starts or continues a
            // segment.
            if ((status & 0xF0) == 0x90 && varLenBuf[0x00] > 0x00 && !isListed(note)) {
                // A new note ends the one held. If it was held 600 ms or more, the last segment
                // becomes type 1, type 2 parts follow every 200 ms, and the last part becomes type
                // 3.
                if (heldNote != -0x01) {
                    heldNote = -0x01;
                    int count = battle.segmentCount;
                    if (nowMs - holdMs >= 600) {
                        battle.segmentTypes[count - 1] = 1;
                        for (holdMs = battle.segmentStarts[count - 1] + 200; holdMs < nowMs - 200 && battle.segmentCount < 200; holdMs += 200) {
                            battle.segmentStarts[count] = holdMs;
                            battle.segmentTypes[count++] = 2;
                            battle.segmentCount++;
                        }
                        battle.segmentTypes[count - 1] = 3;
                        lastMs = nowMs - 200;
                        if (battle.segmentCount >= 200) {
                            return;
                        }
                    }
                }
                int count = battle.segmentCount;
                int next = count;
                // A segment starts only when both the spacing and the 50 ms minimum have passed
                // since the last one.
                if (nowMs - lastMs >= noteSpacing) {
                    if (nowMs - lastMs > 50) {
                        battle.segmentStarts[next] = nowMs;
                        battle.segmentTypes[next++] = 0;
                        lastMs = nowMs;
                    }
                    // The first note after a release becomes the held note, timed from the last
                    // segment start.
                    if (heldNote == -0x01) {
                        heldNote = note;
                        holdMs = lastMs;
                    }
                }
                if (count != next) {
                    battle.segmentCount++;
                    if (battle.segmentCount >= 200) {
                        return;
                    }
                }
                continue;
            }
            // What is left is a note-off, either 0x80 or 0x90 with velocity 0, for the held note;
            // anything else is skipped.
            if (((status & 0xF0) != 0x90 || varLenBuf[0x00] != 0x00) && (status & 0xF0) != 0x80 || isListed(note) || note != heldNote) {
                continue;
            }
            heldNote = -0x01;
            int count = battle.segmentCount;
            // Holds under 600 ms leave the segment as it is.
            if (nowMs - holdMs < 600) {
                continue;
            }
            // A hold from 1000 to 1900 ms makes the start type 1, adds type 2 parts at 1200 and
            // 1400, and ends with a type 3 part at 1600.
            battle.segmentTypes[count - 1] = 1;
            for (holdMs = battle.segmentStarts[count - 1] + 200; holdMs < nowMs - 200 && battle.segmentCount < 200; holdMs += 200) {
                battle.segmentStarts[count] = holdMs;
                battle.segmentTypes[count++] = 2;
                battle.segmentCount++;
            }
            battle.segmentTypes[count - 1] = 3;
            // lastMs is placed at the last part, so the spacing test counts from there.
            lastMs = holdMs - 200;
            if (battle.segmentCount >= 200) {
                break;
            }
        }
    }

    /**
     * Copy a track chunk into dst, rescaling delta times to 100 ticks per
     * quarter note, replacing tempo events with the selected tempo and setting
     * note-on velocities.
     */
    public final int writeTrackEvents(int offset, int ticksPerQuarter, byte[] dst, int start, int ch, int tempo, boolean loop) {
        int end = offset + readBigEndian(context.currentData, offset + 0x04, 0x04) + 0x08;
        int outIdx = start;
        int k;
        final int[] varLenBuf = new int[0x01];
        k = 0x00;
        // The 8-byte chunk header is copied as is; writeTrack replaces its length afterwards.
        while (k < 0x08) {
            dst[(outIdx++)] = context.currentData[(offset++)];
            ++k;
        }
        int status = 0x00; // running status
        int accTicks = 0x00;
        int lastScaled = 0x00;
        while (offset < end) {
            offset += readVarLen(context.currentData, offset, varLenBuf);
            accTicks += varLenBuf[0x00];
            // Times are rescaled to 100 ticks per quarter, matching the song header.
            int scaled = (accTicks * 0x64) / ticksPerQuarter;
            // Same millisecond conversion as in splitSegments. songLength keeps the latest event
            // time over all tracks of one buildOutput.
            int elapsed = (scaled / 400 * 0x04 * tempo + scaled / 100 % 0x04 * tempo + scaled % 100 * tempo / 0x64) / 1000;
            // songLength keeps the largest event time seen.
            if (elapsed > songLength) {
                songLength = elapsed;
            }
            // Deltas are taken between rescaled totals, so rounding does not build up across
            // events.
            outIdx += writeVarLen(dst, outIdx, scaled - lastScaled);
            lastScaled = scaled;
            int event = readBigEndian(context.currentData, offset, 0x01);
            dst[(outIdx++)] = context.currentData[(offset++)];
            if (event == 0xFF) {
                int metaType = readBigEndian(context.currentData, offset, 0x01);
                dst[(outIdx++)] = (context.currentData[(offset++)]);
                k = readVarLen(context.currentData, offset, varLenBuf) + varLenBuf[0x00];
                // Tempo events are replaced by a three-byte tempo from tempos[tempoIndex], whatever
                // their original length.
                if (metaType == 0x51) {
                    while (k-- > 0x00) {
                        ++offset;
                    }
                    // The tempo comes from tempos[tempoIndex] rather than from the tempo argument.
                    int tempoMicros = 60000000 / tempos[tempoIndex];
                    dst[(outIdx++)] = 0x03;
                    outIdx += writeBigEndian(dst, outIdx, tempoMicros, 0x03);
                } else {
                    while (k-- > 0x00) {
                        dst[(outIdx++)] = (context.currentData[(offset++)]);
                    }
                }
                status = 0x00;
                continue;
            }
            if (event >= 0xF0) {
                k = readVarLen(context.currentData, offset, varLenBuf);
                for (k += varLenBuf[0x00]; k-- > 0x00;) {
                    dst[(outIdx++)] = (context.currentData[(offset++)]);
                }
                status = 0x00;
                continue;
            }
            if (event >= 0x80) {
                status = event;
                dst[(outIdx++)] = (context.currentData[(offset++)]);
            }
            // Only two-byte messages read a second byte; it is the velocity for note-ons.
            if ((status < 0xC0 || status >= 0xE0) && status != 0x00) {
                varLenBuf[0x00] = readBigEndian(context.currentData, offset++, 0x01);
                // Velocity 0 is kept, since it acts as a note-off. Other velocities become 0x7F
                // when loop is set or for the selected channel, and 0x3F otherwise.
                if ((status & 0xF0) == 0x90 && varLenBuf[0x00] > 0x00) {
                    varLenBuf[0x00] = loop || (ch == battle.channel) ? 0x7F : 0x3F;
                }
                outIdx += writeBigEndian(dst, outIdx, varLenBuf[0x00], 0x01);
            }
        }
        // Every written track ends with an end-of-track meta event at delta 0.
        dst[(outIdx++)] = 0x00;
        dst[(outIdx++)] = (byte) 0xFF;
        dst[(outIdx++)] = 0x2F;
        dst[(outIdx++)] = 0x00;
        return outIdx;
    }

    /**
     * Move a value toward its target by the tick difference divided by scale.
     */
    public final int approach(int value, int target, int scale) {
        // scale is raised to at least 1, so there is no division by zero.
        scale = ResourceManager.max(scale, 0x01);
        // Each tick count is divided separately: clock 8, lastClock 5 and scale 4 give 2 - 1 =
        // 1, not 3 / 4 = 0.
        int adjust = clock / scale - lastClock / scale;
        if (value < target) {
            // The value never passes the target from either side.
            value = ResourceManager.min(value + adjust, target);
        } else if (value > target) {
            value = ResourceManager.max(value - adjust, target);
        }
        return value;
    }

    /**
     * Find the first band whose limit lies above the index; 5 if none.
     */
    public final int findBand(int column) {
        int band = 0x00;
        // Columns 0 to 7 give band 0 and 8 to 16 band 1; 40 and above give 5.
        while (band < 0x06 && column >= bandLimits[band]) {
            ++band;
        }
        return band < 0x06 ? band : 0x05;
    }

    /**
     * Map a key's flag bits to a character: the digit in mode 3, otherwise an
     * entry of the key's group, advancing on repeated presses of the same key.
     */
    public final int selectGlyph(int flags) {
        int digit = 0x00;
        int base = 0;
        int group = 0;
        // Key flags 0x20 and 0x40 return fixed codes before any mode or repeat handling.
        if ((flags & 0x20) == 0x20) {
            return 0x30;
        }
        if ((flags & 0x40) == 0x40) {
            return 0x31;
        }
        if ((flags & 0x80) == 0x80) {
            // lookupBase also selects activeTable for the loaded slot, which nextEntry and
            // upperCaseEntry then read.
            base = lookupBase(0x02);
            digit = 0x32;
            group = 0x02;
        } else if ((flags & 0x100) == 0x100) {
            base = lookupBase(0x03);
            digit = 0x33;
            group = 0x03;
        } else if ((flags & 0x200) == 0x200) {
            base = lookupBase(0x04);
            digit = 0x34;
            group = 0x04;
        } else if ((flags & 0x400) == 0x400) {
            base = lookupBase(0x05);
            digit = 0x35;
            group = 0x05;
        } else if ((flags & 0x800) == 0x800) {
            base = lookupBase(0x06);
            digit = 0x36;
            group = 0x06;
        } else if ((flags & 0x1000) == 0x1000) {
            base = lookupBase(0x07);
            digit = 0x37;
            group = 0x07;
        } else if ((flags & 0x2000) == 0x2000) {
            base = lookupBase(0x08);
            digit = 0x38;
            group = 0x08;
        } else if ((flags & 0x4000) == 0x4000) {
            base = lookupBase(0x09);
            digit = 0x39;
            group = 0x09;
        } else {
            // Key flag 0x10000 returns 0x20 directly.
            if ((flags & 0x10000) == 0x10000) {
                return 0x20;
            }
            base = 0x00;
            // With no key bit, group stays 0 and the method returns 0, which handleInput treats as
            // no character.
            group = digit;
        }
        if (group == 0x00) {
            return group;
        }
        // Mode 3 returns the key's digit code with no cycling.
        if (inputMode == 0x03) {
            return digit;
        }
        // A key counts as repeated only when its flags equal lastKey exactly.
        int repeated = flags == lastKey ? 0x01 : 0x00;
        int result;
        if (repeated == 0x00) {
            tapIndex = 0x00;
            result = base;
        } else {
            // nextEntry advances within the group's cycle.
            result = nextEntry(group);
        }
        // The digit entry is never replaced by its upper-case twin.
        if (result != digit && (inputMode == 0x02 || (inputMode == 0x00 && (cursor == 0x00 || inputBuffer[(cursor - 0x01)] == 0x20)))) {
            result = upperCaseEntry(group);
        }
        return result;
    }

    /**
     * Select the table for the loaded slot and return the group's first entry.
     */
    public final int lookupBase(int groupIdx) {
        // The table is cached per slot, and tableSlot records which slot it belongs to. Slots
        // other than 0 to 4 keep the table selected before.
        if (activeTable == null || tableSlot != context.language) {
            tableSlot = context.language;
            switch (context.language) {
                case 0:
                    activeTable = tapCharsA;
                    break;
                case 1:
                    activeTable = tapCharsB;
                    break;
                case 2:
                    activeTable = tapCharsC;
                    break;
                case 3:
                    activeTable = tapCharsD;
                    break;
                case 4:
                    activeTable = tapCharsE;
                    break;
            }
        }
        // Returns the first entry of the group, the character a single tap gives.
        return activeTable[groupIdx][0x00];
    }

    public final int nextEntry(int groupIdx) {
        // A different group restarts its cycle at index 0.
        if (tapKey != groupIdx) {
            tapIndex = 0x00;
            tapKey = groupIdx;
        }
        // The cycle wraps past the last entry: with 5 entries, index 4 goes back to 0.
        if (++tapIndex > activeTable[groupIdx].length - 0x01) {
            tapIndex = 0x00;
        }
        return activeTable[groupIdx][tapIndex];
    }

    public final int upperCaseEntry(int groupIdx) {
        // Reads the twin group 8 + groupIdx at the same tapIndex.
        return activeTable[0x08 + groupIdx][tapIndex];
    }

    public ClipRect inputRect;

    /**
     * Routes an input event for the current scene (tutorialScene) and its step (tutorialStep); returns true
     * when the event is handled here.
     */
    public final boolean onTutorialEvent(int screen, int selected, int event) {
        // tutorialScene 0 means no scene, and every event is left unhandled.
        if (tutorialScene == 0) {
            return false;
        }
        // Short-circuit order matters here: checkDebugCode() runs only for screen 8 with
        // event 8 and the held flag -1, and a true result ends the event before any slot is
        // read.
        if (screen == 8 && event == 8 && this.context.isPressed(-1) && checkDebugCode()) {
            return true;
        }
        // The slot is read for every event past the two early exits, so selected must be a valid
        // index into state.entities even when the branch never uses slot.
        Entity slot = this.state.entities[selected];
        // Across scenes, the text flow on a slot with typeId 30 follows one pattern. While
        // flags bit 4 is set, event 1 starts a line range with initLine and clears the bit,
        // so each range starts once per set. With the bit clear and isPressed(StatsPanel.KEYS) true, a true
        // nextLine() moves on and usually sets the bit again for the next range. Otherwise
        // updateScrollOffset runs, and event 2 draws the highlight.
        switch (tutorialScene) {
            case 1:
                // Scene 1 handles only screen 8; other screens return false and use their normal
                // handling.
                if (screen != 8) {
                    return false;
                }
                if (tutorialStep == 0) {
                    if (event == 4) {
                        // The first name entry starts empty.
                        this.initialText[0] = 0;
                        buildDefaultTracks();
                        // Scene 1 step 0 sets this minPoints to 1. Scene 3 leaving at step 3 and scene
                        // 4 on event 4 in screen 8 set it back to 0.
                        this.activeStates[2].minPoints = 1;
                        return false;
                    }
                    if (event == 256) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.typeId == 196) {
                                slot.flags &= ~4;
                            } else if (slot.kind == 3) {
                                // slot.slot indexes activeStates, so it must lie in 0..10. Frame
                                // 183 is chosen while career.points is below that entry's minPoints, 182
                                // once the minPoints is reached and flag bit 2 is set; otherwise
                                // typeId is unchanged.
                                int venue = slot.slot;
                                if (career.points < this.activeStates[venue].minPoints) {
                                    slot.typeId = 183;
                                } else if ((this.activeStates[venue].flags & 2) == 2) {
                                    slot.typeId = 182;
                                }
                            }
                        } else {
                            // Kinds 1 and 2 are given bit 4 during step 0.
                            slot.flags |= 4;
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        // registers[10] takes the selected entity's slot. Scene 1 step 7 turns 0
                        // into nextScreen 11 and 1 into nextScreen 17, and scene 4 step 0 needs it to equal
                        // 2 before moving on.
                        this.registers[10] = current.slot;
                        tutorialStep++;
                    } else if (event == 1024 && slot.typeId == 196) {
                        // Integer halving: an advance of 20 or 21 gives halfAdvance 10, a box starting
                        // 15 above y and 51 high.
                        int halfAdvance = this.context.getLineHeight(slot.font) / 2;
                        this.context.drawBox(0, slot.y - halfAdvance - 5, this.context.canvasWidth, halfAdvance * 4 + 11, 0, 0);
                    }
                    return true;
                }
                if (tutorialStep == 1) {
                    if (event == 1) {
                        if (slot.typeId == 196) {
                            slot.flags |= 4;
                        } else if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                // Messages 490 and 491 run first.
                                initLine(490, 492);
                                slot.flags &= ~4;
                            } else if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    initLine(492, 493);
                                    // The input box lands at x + 59 and y + 25 + 2 ×
                                    // advance(137). For example, x 10, y 40 and advance
                                    // 12 give (69, 89), 100 by 20.
                                    int px = slot.x + 34;
                                    int py = slot.y + 25;
                                    int lineHeight = this.context.getLineHeight(137);
                                    initInput(px + 25, py + (lineHeight * 2), 100, 20, 137);
                                    tutorialStep++;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    } else if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    return true;
                }
                if (tutorialStep == 2) {
                    if (event == 1) {
                        if (slot.typeId == 30) {
                            // handleInput runs on every event 1 at this step, before the held
                            // flag is checked, so typing is taken even when no line advances.
                            this.handleInput(this.state.elapsed);
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                // getLength is tested first, so nextLine() is not reached while
                                // the input buffer is empty. The entered text is copied into
                                // career.nameId before career.save runs.
                                if (this.context.getLength(this.inputBuffer) > 0 && nextLine()) {
                                    // The name is copied into the career only when nextLine also
                                    // finishes the line.
                                    this.context.copyStringInto(this.career.nameId, this.inputBuffer);
                                    this.career.save(this.context, this.activeStates);
                                    tutorialStep++;
                                    // Messages 493 to 495 follow the name entry.
                                    initLine(493, 496);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    } else if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                        // The string id shifts with inputMode, the input mode 0 to 3 that handleInput
                        // cycles, so ids 471 to 474.
                        this.context.drawString(471 + this.inputMode, this.inputRect.x + this.inputRect.width,
                                this.inputRect.y, 16776960, 36);
                        this.context.drawBox(this.inputRect.x, this.inputRect.y, this.inputRect.width,
                                this.inputRect.height, 0, 16777215);
                        this.drawInputLine();
                    }
                    return true;
                }
                if (tutorialStep == 3) {
                    if (event == 1) {
                        if (slot.typeId == 30) {
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    tutorialStep++;
                                    // After those messages the avatar screen 7 opens.
                                    this.state.setScreen(7);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    } else if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    return true;
                }
                if (tutorialStep == 4) {
                    // At step 4 only event 16 does anything. It moves to step 5 and passes
                    // the new step to setTutorial; every other code falls through to false.
                    if (event == 16) {
                        tutorialStep++;
                        this.setTutorial(tutorialScene, tutorialStep);
                        return false;
                    }
                    break;
                }
                if (tutorialStep == 5) {
                    // Unlike step 0, event 4 here returns without clearing initialText or calling
                    // buildDefaultTracks.
                    if (event == 4) {
                        return false;
                    }
                    if (event == 256) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.kind == 3) {
                                int venue = slot.slot;
                                if (career.points < this.activeStates[venue].minPoints) {
                                    slot.typeId = 183;
                                } else if ((this.activeStates[venue].flags & 2) == 2) {
                                    slot.typeId = 182;
                                }
                            }
                        } else {
                            slot.flags |= 4;
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    } else if (event == 1) {
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                // Messages 496 to 498 run first, then the run starting at 499.
                                initLine(496, 499);
                                slot.flags &= ~4;
                            } else if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    initLine(499, -1);
                                    tutorialStep++;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    return true;
                }
                if (tutorialStep == 6) {
                    if (event == 16) {
                        return false;
                    }
                    if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    } else if (event == 1) {
                        if (slot.typeId == 30) {
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    // Finishing sets bit 4 again and moves to step 7, which is
                                    // saved.
                                    slot.flags |= 4;
                                    tutorialStep++;
                                    setTutorial(tutorialScene, tutorialStep);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    return true;
                }
                if (tutorialStep == 7) {
                    if (event == 16) {
                        // Leaving for screen 11 moves the tutorial to scene 2.
                        if (this.state.nextScreen == 11) {
                            setTutorial(2, 0);
                        }
                        break;
                    }
                    if (event == 1) {
                        if (slot.kind == 2) {
                            slot.flags &= ~4;
                        }
                        break;
                    }
                    if (event == 64 && slot.kind == 1) {
                        this.registers[12] = this.state.focusIndex;
                        this.registers[11] = this.state.scroll;
                        // Any registers[10] other than 0 or 1 leaves nextScreen as it is, but the event
                        // is still reported handled.
                        if (this.registers[10] == 0) {
                            // registers[10] 0 leads to screen 11 and 1 to screen 17.
                            slot.nextScreen = 11;
                        } else if (this.registers[10] == 1) {
                            slot.nextScreen = 17;
                        }
                        return true;
                    }
                }
                break;
            case 2:
                // A screen that belongs to another scene sends control back: screen 8
                // returns to scene 1 at step 7.
                if (screen != 11) {
                    if (screen == 8) {
                        setTutorial(1, 7);
                    }
                    return false;
                }
                if (event == 4) {
                    // step 0 resets, step 1 drops to 0 and resets, and step 3 drops to 2 with
                    // lastLoops refilled with -1 so the loops comparison starts over.
                    if (tutorialStep == 0) {
                        // Both steps 0 and 1 start from an empty track.
                        this.reset();
                    }
                    switch (tutorialStep) {
                        case 1:
                            tutorialStep = 0;
                            this.reset();
                            break;
                        case 3:
                            tutorialStep = 2;
                            for (int i = 0; i < 4; i++) {
                                this.lastLoops[i] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (event == 16) {
                    // Leaving for screen 14 moves the tutorial to scene 3.
                    if (this.state.nextScreen == 14) {
                        setTutorial(3, 0);
                    }
                    break;
                }
                if (event == 8) {
                    // Except at step 2, the scene discards input each update so the player cannot
                    // act yet.
                    if (tutorialStep != 2) {
                        this.context.clearInputState();
                    }
                    break;
                }
                if (event == 1) {
                    if (slot.kind != 1 && slot.kind != 2) {
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                if (tutorialStep == 0) {
                                    // Step 0 runs messages 500 and 501.
                                    initLine(500, 502);
                                    slot.flags &= ~4;
                                    break;
                                }
                                // At step 2 the check waits until all four loop bits are set.
                                if (tutorialStep == 2 && this.combatMenu.loopBits == 15) {
                                    int flag = 0;
                                    int i = 0;
                                    // stops at the first position where the two arrays agree
                                    while ((i < 4) && (flag == 0)) {
                                        flag = this.loops[i] == this.lastLoops[i] ? 1 : 0;
                                        i++;
                                    }
                                    // A flag of 0 means no position matched, so every loop column
                                    // changed.
                                    if (flag == 0) {
                                        for (i = 0; i < 4; i++) {
                                            this.lastLoops[i] = this.loops[i];
                                        }
                                        slot.flags &= ~4;
                                        // Unless endLine is 509, currentLine is forced to
                                        // 514 before initLine. With 509, whatever currentLine
                                        // already holds is started.
                                        if (this.endLine != 509) {
                                            this.currentLine = 514;
                                        }
                                        initLine(this.currentLine, -1);
                                        slot.tick = 0;
                                        tutorialStep++;
                                    }
                                }
                                break;
                            }
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    if (this.endLine == 502) {
                                        // After 502 the combat menu runs one command before the
                                        // next message.
                                        this.combatMenu.handleCommand(this, this.context, this.career, this.state.elapsed);
                                        initLine(502, 503);
                                        tutorialStep++;
                                        break;
                                    }
                                    if (this.endLine == 503) {
                                        // After 503 the run continues up to 509.
                                        initLine(503, 509);
                                        break;
                                    }
                                    // This test reads currentLine, while the two above read
                                    // endLine. Any other value sets bit 4 and moves step
                                    // back by one instead of forward.
                                    if (this.currentLine == 509) {
                                        for (int i = 0; i < 4; i++) {
                                            this.lastLoops[i] = -1;
                                        }
                                        slot.flags |= 4;
                                        this.context.clearInputState();
                                        tutorialStep++;
                                        break;
                                    }
                                    slot.flags |= 4;
                                    this.context.clearInputState();
                                    // Going back one step lets the player retry.
                                    tutorialStep--;
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (tutorialStep != 2) {
                        slot.flags |= 4;
                        return true;
                    }
                    if (slot.kind == 2) {
                        slot.flags &= ~4;
                    }
                    break;
                }
                if (event == 2 && slot.typeId == 30) {
                    this.drawBanner(slot.x, slot.y, slot.startX);
                }
                break;
            case 3:
                // screen 8 returns to scene 4 from step 3 and to scene 1 step 7 otherwise. Only
                // menuStates 14 and 16 are handled here.
                if (screen != 14 && screen != 16) {
                    if (screen == 8) {
                        if (tutorialStep == 3) {
                            setTutorial(4, 0);
                            this.activeStates[2].minPoints = 0;
                        } else {
                            setTutorial(1, 7);
                        }
                    }
                    return false;
                }
                // The scene is saved when its screen opens at steps 2 and 3.
                if (event == 4) {
                    switch (tutorialStep) {
                        case 1:
                            tutorialStep = 0;
                            break;
                        case 2:
                            this.career.save(this.context, this.activeStates);
                            this.context.writeInts(this.registers, 13);
                            break;
                        case 3:
                            this.career.save(this.context, this.activeStates);
                            this.context.writeInts(this.registers, 13);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (event == 16) {
                    if (tutorialStep == 3) {
                        // Leaving at step 3 moves the tutorial to scene 4.
                        this.setTutorial(4, 0);
                    }
                    break;
                }
                if (event == 8) {
                    if (tutorialStep == 0) {
                        // At step 0 the update is taken, so the battle does not run yet.
                        return true;
                    }
                    // Setting songTime to -2000 makes songTime > -2000 false on the next event, so this
                    // branch fires once until songTime is raised above -2000 again. state.dirty set
                    // here is what step 1 waits for below before starting lines 518 to 527.
                    if (tutorialStep == 1 && this.battle.stage != 0 && this.songTime > -2000) {
                        this.songTime = -2000;
                        this.state.dirty = true;
                        return true;
                    }
                    break;
                }
                if (event == 1) {
                    if (slot.kind != 1 && slot.kind != 2) {
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                if (tutorialStep == 0) {
                                    // Step 0 runs messages 515 to 517.
                                    initLine(515, 518);
                                    slot.flags &= ~4;
                                    break;
                                }
                                if (tutorialStep == 1) {
                                    // The bit stays set until state.dirty is true, so every
                                    // event 1 at step 1 retries this check.
                                    if (this.state.dirty) {
                                        slot.flags &= ~4;
                                        initLine(518, 527);
                                        slot.tick = 0;
                                    }
                                    break;
                                }
                                if (tutorialStep == 2 && screen == 16) {
                                    slot.flags &= ~4;
                                    // At step 2 on screen 16, the run from 529 starts.
                                    initLine(529, -1);
                                }
                                break;
                            }
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    slot.flags |= 4;
                                    // The battle settings and buildOutput(false) are applied
                                    // before step moves from 1 to 2. Reaching step 3 passes the
                                    // new step to setTutorial.
                                    if (tutorialStep == 1) {
                                        this.battle.duration = 2000;
                                        this.battle.mode = 1;
                                        buildOutput(false);
                                    }
                                    tutorialStep++;
                                    if (tutorialStep == 3) {
                                        setTutorial(tutorialScene, tutorialStep);
                                    }
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (this.state.dirty) {
                        slot.flags |= 4;
                    } else {
                        if (tutorialStep >= 2) {
                            slot.flags &= ~4;
                        }
                        // This runs after the clear above, so slots 8 and 9 of kind 1 in screen
                        // 16 end with bit 4 set even at step 2 or later.
                        if (screen == 16 && slot.kind == 1 && (this.state.focusIndex == 8 || this.state.focusIndex == 9)) {
                            slot.flags |= 4;
                        }
                    }
                    // Other entities get bit 4 while state.dirty is set, and the event is reported
                    // handled.
                    return true;
                }
                if (event == 2) {
                    if (slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    break;
                }
                // The slot tested is state.entities[selected] from the argument, while the index
                // tested is state.focusIndex. Both must match for state to be reset.
                if (event == 64 && screen == 16 && slot.kind == 3 && (this.state.focusIndex == 8 || this.state.focusIndex == 9)) {
                    slot.nextScreen = 0;
                    return true;
                }
                break;
            case 4:
                // Scene 4 takes screens 8, 10 and 25. A screen of 16 returns to scene 3 at
                // step 3.
                if (screen != 8 && screen != 10 && screen != 25) {
                    if (screen == 16) {
                        setTutorial(3, 3);
                    }
                    return false;
                }
                if (event == 4) {
                    if (screen == 8) {
                        // At step 9 event 4 leaves to scene 0; at any other step it restarts
                        // scene 4 from step 0.
                        if (tutorialStep == 9) {
                            setTutorial(0, 0);
                            return false;
                        }
                        tutorialStep = 0;
                        // Restarting also frees venue 2.
                        this.activeStates[2].minPoints = 0;
                        break;
                    }
                    if (screen == 10) {
                        switch (tutorialStep) {
                            case 3:
                                tutorialStep = 2;
                                break;
                            case 5:
                                // currentLine is pulled back to 544 only while it is below 548.
                                // round.phase becomes 2 in either case.
                                if (this.currentLine < 548) {
                                    this.currentLine = 544;
                                    this.state.dirty = true;
                                }
                                // Re-entering the round at steps 5 to 7 sets phase 2.
                                round.phase = 2;
                                break;
                            case 6:
                                // This copies lastLoops into loops, the reverse of the copy made
                                // when step 4 advances.
                                for (int i = 0; i < 4; i++) {
                                    this.loops[i] = this.lastLoops[i];
                                }
                                round.phase = 2;
                                break;
                            case 7:
                                round.phase = 2;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // event 16 is never handled in scene 4.
                if (event == 16) {
                    break;
                }
                if (tutorialStep == 0) {
                    // Step 0 moves on once venue 2 is chosen.
                    if (event == 64 && slot.kind == 1 && this.registers[10] == 2) {
                        tutorialStep++;
                        return true;
                    }
                    break;
                }
                if (tutorialStep == 1) {
                    if (event == 1) {
                        if (slot.kind == 1 || slot.kind == 2) {
                            slot.flags |= 4;
                            return true;
                        }
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                // Messages 531 and 532 run, then the round screen opens.
                                initLine(531, 533);
                                slot.flags &= ~4;
                            } else if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    slot.flags |= 4;
                                    tutorialStep++;
                                    this.state.setScreen(10);
                                    return true;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (event == 2) {
                        if (slot.typeId == 30) {
                            this.drawBanner(slot.x, slot.y, slot.startX);
                        }
                    } else if (event == 8) {
                        Entity current = this.state.entities[this.state.focusIndex];
                        this.registers[10] = current.slot;
                    }
                    return true;
                }
                if (tutorialStep == 2) {
                    if (event == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.typeId == 30) {
                                if ((slot.flags & 4) == 4) {
                                    // The round is held in phase 0 while messages 533 to 539 run.
                                    initLine(533, 540);
                                    round.phase = 0;
                                    round.hintId = 0;
                                    round.idleTimer = 0;
                                    slot.flags &= ~4;
                                    break;
                                }
                                if (this.context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        slot.flags |= 4;
                                        tutorialStep++;
                                        // Phase 1 lets the round run after the messages.
                                        round.phase = 1;
                                        this.state.dirty = true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        slot.flags |= 4;
                        return true;
                    }
                    if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    break;
                }
                if (tutorialStep == 3) {
                    if (event == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.typeId == 30) {
                                if ((slot.flags & 4) == 4) {
                                    // The next messages wait until the round is settled.
                                    if (this.round.settled) {
                                        slot.tick = 0;
                                        initLine(540, 543);
                                        round.phase = 0;
                                        round.hintId = 0;
                                        round.idleTimer = 0;
                                        slot.flags &= ~4;
                                    }
                                    break;
                                }
                                if (this.context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        slot.flags |= 4;
                                        tutorialStep++;
                                        round.phase = 1;
                                        this.context.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        slot.flags |= 4;
                        return true;
                    }
                    if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    break;
                }
                if (tutorialStep == 4) {
                    if (event == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.typeId == 30) {
                                if ((slot.flags & 4) == 4) {
                                    // Step 4 advances only through event 64 below. The
                                    // nextLine() branch sets phase 1 but leaves step unchanged.
                                    if (this.state.dirty && this.round.settled) {
                                        slot.tick = 0;
                                        // Message 543 runs once the round has settled after a
                                        // change.
                                        initLine(543, 544);
                                        round.phase = 0;
                                        round.hintId = 0;
                                        round.idleTimer = 0;
                                        slot.flags &= ~4;
                                    }
                                    break;
                                }
                                if (this.context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        slot.flags |= 4;
                                        round.phase = 1;
                                        this.context.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        if (this.state.dirty) {
                            slot.flags |= 4;
                            break;
                        }
                        slot.flags &= ~4;
                        break;
                    }
                    if (event == 2) {
                        if (slot.typeId == 30) {
                            this.drawBanner(slot.x, slot.y, slot.startX);
                        }
                        break;
                    }
                    // state.dirty is set and a new track is read even when the band check below
                    // rejects it.
                    if (event == 64 && slot.kind == 1) {
                        this.state.dirty = true;
                        // The track at the current queue position is loaded into loops.
                        this.currentTrack = this.career.order[this.currentIndex];
                        this.career.loadLoops(this.currentTrack, this.loops);
                        for (int i = 0; i < 4; i++) {
                            // Any of the four values outside band 0 ends the event here with step
                            // unchanged. loops has already been overwritten by loadLoops at
                            // that point, and lastLoops keeps its old contents.
                            if (findBand(this.loops[i]) != 0) {
                                return true;
                            }
                        }
                        // All four values are in band 0 at this point, so they become lastLoops and
                        // step moves to 5. The event still reports false.
                        for (int i = 0; i < 4; i++) {
                            this.lastLoops[i] = this.loops[i];
                        }
                        tutorialStep++;
                    }
                    break;
                }
                if (tutorialStep == 5) {
                    if (event == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.typeId == 30) {
                                if ((slot.flags & 4) == 4) {
                                    if (this.state.dirty && this.round.settled) {
                                        // Returning false while round.pending is above 0
                                        // leaves flags bit 4 set, so the same check runs again
                                        // on the next event 1 until pending drops to 0.
                                        if (this.currentLine <= 544 && round.pending > 0) {
                                            return false;
                                        }
                                        if (this.currentLine <= 544) {
                                            // The first pass runs 544 to 547; after that only 548
                                            // runs.
                                            initLine(544, 548);
                                        } else {
                                            initLine(548, 549);
                                        }
                                        this.comboCount2 = 0;
                                        this.scrollTarget = 0;
                                        slot.tick = 0;
                                        round.phase = 0;
                                        round.hintId = 0;
                                        round.idleTimer = 0;
                                        slot.flags &= ~4;
                                    }
                                    break;
                                }
                                if (this.context.isPressed(StatsPanel.KEYS)) {
                                    if (nextLine()) {
                                        // Action 549 folds back to 548, so finishing here restarts
                                        // the 548 line and clears state.dirty.
                                        if (this.endLine == 549) {
                                            this.endLine = 548;
                                        }
                                        initLine(this.endLine, -1);
                                        this.state.dirty = false;
                                        slot.flags |= 4;
                                        round.phase = 2;
                                        this.context.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        if (this.state.dirty) {
                            slot.flags |= 4;
                            break;
                        }
                        slot.flags &= ~4;
                        break;
                    }
                    if (event == 2) {
                        if (slot.typeId == 30) {
                            this.drawBanner(slot.x, slot.y, slot.startX);
                        }
                        break;
                    }
                    // band0Left and band1Left count down once per value in band 0 and band 1. Both reach
                    // 0 only when exactly two values land in each band. Bands {0,1,1,0} advance
                    // the step; {0,0,0,1} drives band0Left to -1 and do not. The event is handled
                    // either way.
                    if (event == 64 && slot.kind == 1 && this.round.played[this.currentIndex] == 0) {
                        int band0Left = 2;
                        int band1Left = 2;
                        this.state.dirty = true;
                        this.currentTrack = this.career.order[this.currentIndex];
                        this.career.loadLoops(this.currentTrack, this.loops);
                        for (int i = 0; i < 4; i++) {
                            int band;
                            if ((band = findBand(this.loops[i])) == 0) {
                                band0Left--;
                            }
                            if (band == 1) {
                                band1Left--;
                            }
                        }
                        // advance once two values fall in band 0 and two in band 1
                        if (band0Left == 0 && band1Left == 0) {
                            tutorialStep++;
                        }
                        return true;
                    }
                    break;
                }
                if (tutorialStep == 6) {
                    if (event == 1) {
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                if (round.settled) {
                                    // Messages 549 to 551 run with round.state 1.
                                    initLine(549, 552);
                                    slot.tick = 0;
                                    round.phase = 0;
                                    round.state = 1;
                                    round.hintId = 0;
                                    round.idleTimer = 0;
                                    slot.flags &= ~4;
                                }
                                break;
                            }
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    tutorialStep++;
                                    slot.flags |= 4;
                                    round.phase = 2;
                                    // Finishing feeds input 1 to the round.
                                    round.onInput(this, this.context, this.career, 1);
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    break;
                }
                if (tutorialStep == 7) {
                    if (event == 1) {
                        if (slot.typeId == 30) {
                            if ((slot.flags & 4) == 4) {
                                if (this.round.phase == 2 && this.round.pending == 0 && this.round.settled) {
                                    // This waits for phase 2, no pending action and a settled
                                    // round.
                                    initLine(553, 557);
                                    slot.tick = 0;
                                    round.phase = 0;
                                    // round.state 2 goes with messages 553 to 556.
                                    round.state = 2;
                                    round.hintId = 0;
                                    round.idleTimer = 0;
                                    slot.flags &= ~4;
                                }
                                break;
                            }
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    tutorialStep++;
                                    // Step 8 is saved as the scene moves to the results.
                                    setTutorial(tutorialScene, tutorialStep);
                                    slot.flags |= 4;
                                    round.phase = 2;
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                    break;
                }
                // Steps 8 and above are handled only in screen 25; other screens fall
                // through to false.
                if (tutorialStep >= 8 && screen == 25) {
                    if (event == 1) {
                        if (slot.typeId == 30) {
                            // state.dirty is set on every event 1 for a typeId 30 slot at
                            // this stage, whether or not a line starts.
                            this.state.dirty = true;
                            if ((slot.flags & 4) == 4) {
                                // The final line only starts once shownLine is 10. Until then the
                                // bit stays set and each event retries.
                                if (this.shownLine == 10) {
                                    // The closing run from 557 starts and step 9 is saved.
                                    initLine(557, -1);
                                    slot.flags &= ~4;
                                    tutorialStep = 9;
                                    setTutorial(tutorialScene, tutorialStep);
                                }
                                break;
                            }
                            if (this.context.isPressed(StatsPanel.KEYS)) {
                                if (nextLine()) {
                                    slot.flags |= 4;
                                    // Finishing the closing message ends the tutorial.
                                    setTutorial(0, 0);
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (event == 2 && slot.typeId == 30) {
                        this.drawBanner(slot.x, slot.y, slot.startX);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
    * Game screen controller: message banner, result list and text input line.
    */
    // Game state flags
    public boolean roomChanged;

    public int[] altBases = new int[4];

    /**
     * Scrolls the banner text up or down and updates the overflow flag.
     */
    public final void updateScrollOffset() {
        // Key flags 129 scroll towards the top, one line height at a time.
        if (context.isHeld(129)) {
            // scrollTarget is 0 or negative. It can scroll back only up to the top, and down only
            // while text remains below the view.
            if (scrollTarget < 0)
                scrollTarget += context.getLineHeight(138);
        } else if (context.isHeld(8194)) {
            // Key flags 8194 scroll down only while text remains below.
            if (overflow)
                scrollTarget -= context.getLineHeight(138);
        }

        // The text height added to the scroll offset is compared with the visible height, viewHeight.
        overflow = scrollTarget + textHeight > viewHeight;

        // drawBanner moves bannerState from 0 to 1 when the text is first shown. The next scroll
        // update turns it into -1.
        if (bannerState == 1)
            bannerState = -1;
    }

    /**
     * Fills text slot {@code scratchId} for messages that take a parameter.
     * Returns the text id to draw: {@code scratchId} when it was filled, else {@code textId}.
     */
    public final int formatMessage(int textId, int scratchId) {
        // && binds tighter than ||, so 583 matches only when language is not 4.
        if (textId == 493 || textId == 563 || textId == 564 || textId == 650 || textId == 569 || textId == 574 || textId == 658 || textId == 577 || textId == 581 ||
                textId == 583 && context.language != 4 || textId == 586 || textId == 698 || textId == 700 || textId == 671 || textId == 602 ||
                textId == 607 || textId == 684 || textId == 611 || textId == 727 || textId == 621) {
            // The player's name is joined to the message in scratchId.
            context.joinStrings(scratchId, textId, career.nameId);
            textId = scratchId;
        }
        // If the first block matched, textId is already scratchId, so this block runs only when scratchId is itself
        // listed. registers[10] must index activeStates, from 0 to 10.
        if (textId == 561 || textId == 622 || textId == 626 || textId == 570 || textId == 634 || textId == 584 || textId == 578 || textId == 630 || textId == 595 ||
                textId == 638 || textId == 603 || textId == 641 || textId == 608 || textId == 617) {
            // The selected venue's threshold is inserted, times 100 when it has bit 0x80.
            int venue = registers[10];
            if ((activeStates[venue].flags & 0x80) == 128)
                context.joinNumber(scratchId, textId, activeStates[venue].threshold * 100);
            else
                context.joinNumber(scratchId, textId, activeStates[venue].threshold);
            textId = scratchId;
        }
        return textId;
    }

    /**
     * Loads the frames needed to show message {@code code}.
     *
     * @param code the message id
     */
    public final void loadSpeaker(int code) {
        // The loadDepth increment is undone at the end of the method on every path.
        context.loadDepth++;
        // These messages show the avatar, so it is loaded when not already held.
        if ((code == 401 || code == 731 || code == 496 || code == 531 || code == 533 || code == 562 || code == 569 || code == 589 || code == 599 ||
                code == 614 || code == 644 || code == 649 || code == 655 || code == 662 || code == 676 || code == 686 || code == 694 || code == 697 ||
                code == 701 || code == 720 || code == 723) && !renderer.loaded)
            renderer.load(context, registers[7], registers[8], registers[9]);
        int kind;

        // A frame value of 11 means the message needs no frame set. Value 12 gives kind 1 and set
        // 32.
        if ((kind = context.stringData[context.stringOffsets[code]] - 11) != 0) {
            if (kind != loadedSpeaker) {
                // loadedSpeaker -1 means no set is held. A different set is released only when the
                // kind changes, so only one set stays loaded.
                if (loadedSpeaker != -1)
                    context.releaseFrames(32 + loadedSpeaker - 1);
                loadedSpeaker = kind;
            }

            // The set is loaded again on every call; kind 1 loads set 32.
            context.loadFrames(32 + kind - 1);
        }
        context.loadDepth--;
    }

    // Slide positions
    public int bannerX, iconX;

    // Kind the slide positions were set up for
    public int shownKind;

    // Message being compared with
    public int nextKind;

    // Current banner text scroll, moved towards scrollTarget
    public int scrollPosition;

    /**
     * Draws the current message banner. When {@code x} equals {@code finalX} the
     * box, icon and text slide in and the text is drawn.
     */
    public final void drawBanner(int x, int y, int finalX) {
        // Nothing is drawn once a run has ended.
        if (this.currentLine == this.endLine)
            return;
        // The speaker kind is the first byte of the message's string data minus 11; 0 means the
        // player.
        int kind = this.context.stringData[this.context.stringOffsets[this.currentLine + 0]] - 11;
        nextKind = this.context.stringData[this.context.stringOffsets[this.currentLine + 1]] - 11;
        // The title is text 197 + kind, or the player's name for kind 0.
        int titleId = 197 + kind;
        int boxX = x;
        this.context.setFont(137);
        if (kind == 0) {
            this.context.copyStringFrom(1011, career.nameId);
            titleId = 1011;
        }
        this.context.setViewport(x + 3, 0, this.context.getFrameWidth(30) - 6, 0);
        this.context.drawString(titleId, boxX + 6, y + 9, 16776960, 10);
        // Start positions reset when the box is not in place or the speaker changed: the player's
        // banner comes from the left and icon from the right, others the reverse.
        if (boxX != finalX || kind != shownKind) {
            if (kind == 0) {
                bannerX = -this.context.getFrameWidth(31);
                iconX = this.context.canvasWidth + this.context.getFrameWidth(31);
            } else {
                bannerX = this.context.canvasWidth;
                iconX = -this.context.getFrameWidth(31);
            }
            shownKind = kind;
        }
        if (boxX == finalX) {
            int textId = formatMessage(this.currentLine, 1011);
            // bannerState becomes 1 the first time the text is drawn.
            if (bannerState == 0)
                bannerState = 1;
            y += 20;
            this.context.setFont(137);
            if (kind == 0) {
                boxX += 5;
                this.context.drawString(208, boxX + 10, y + 71, 16776960, 10);
            } else {
                boxX += 47;
                this.context.drawString(208, boxX + 25, y + 71, 16776960, 10);
            }
            if (kind == 0) {
                // Scale 1 moves the icon one pixel per clock unit.
                iconX = approach(iconX, finalX + this.context.getFrameWidth(30) - 28, 1);
                renderer.draw(this.context, iconX, y + 76, 16);
            } else {
                iconX = approach(iconX, finalX + 3, 1);
                this.context.drawFrame(32 + kind - 1, iconX, y + 76, 12);
            }
            bannerX = approach(bannerX, boxX, 1);
            // Scrolling eases at one pixel per six clock units towards scrollTarget.
            scrollPosition = approach(scrollPosition, scrollTarget, 6);
            this.context.drawFrame(31, bannerX, y, 9);
            this.context.setFont(138);
            // The text is clipped to the view's height.
            this.context.setViewport(x + 3, y + 3, this.context.getFrameWidth(30) - 6, viewHeight);
            this.context.drawStringWrapped(textId, bannerX + (kind != 0 ? 8 : 6), y + 3 + scrollPosition, 16777215, 255, 9, textWidth);
            // The up arrow shows while scrolled down; the down arrow shows while more text
            // remains.
            if (scrollPosition < 0)
                this.context.drawSprite(17, 0, 2, bannerX + 121, y + 5, 33);
            if (overflow)
                this.context.drawSprite(17, 1, 2, bannerX + 121, y + 2 + viewHeight, 36);
            this.context.setViewport(0, 0, 0, 0);
        }
    }

    /**
     * Stores the two values in registers 3 and 4 and writes the registers out.
     */
    public final void setTutorial(int scene, int step) {
        tutorialScene = scene;
        tutorialStep = step;
        registers[3] = tutorialScene;
        registers[4] = tutorialStep;
        context.writeInts(registers, 13);
    }

    /**
     * Draws the result lines up to {@code shownLine}. The line at
     * {@code shownLine} is drawn at the first x, the others at the last one.
     * Records in flags whether the list runs past the clip range.
     */
    public final void drawResultLines(int currentX, int startY, int otherX) {
        int lineY = startY;

        // The viewport clips the list between clipTop and clipBottom.
        this.context.setViewport(0, clipTop, 0, clipBottom - clipTop);
        byte flags = 0;
        if (startY < clipTop)
            flags = 1;
        // Lines up to shownLine are drawn, never past 9.
        for (int line = 0; line <= shownLine && line != 10; line++) {
            if (resultValues[line] >= 0 && (resultValues[line] != 0 || line > 6)) {
                // The sliding line uses currentX; lines already in place use otherX.
                int lineX = line == shownLine ? currentX : otherX;
                this.context.drawFrame(24, lineX, lineY, 18);
                if (line < shownLine) {
                    if (line == 0 && round.progressMark < resultValues[line])
                        this.context.drawFrame(26, lineX, lineY, 18);
                    else
                        this.context.drawFrame(25, lineX + 2, lineY - 4, 18);
                }
                lineX += 10;
                // Near the left edge the text wraps at half the screen; otherwise it uses the rest
                // of the width minus 20. Width 240 and otherX 70 give 150.
                int wrapWidth = lineX < this.context.getFrameWidth(28) ? this.context.canvasWidth / 2 - lineX : this.context.canvasWidth - otherX - 10 - 10;
                switch (line) {
                    case 0:
                        int setId = 209;
                        // Venues with bit 0x80 use text 210, with bit 0x40 text 208 + kind,
                        // otherwise 209.
                        if ((activeStates[round.kind].flags & 0x80) == 128)
                            setId++;
                        else if ((activeStates[round.kind].flags & 0x40) == 64)
                            setId += round.kind - 1;
                        this.context.setFont(138);
                        this.context.joinNumber(1011, setId, resultValues[line]);
                        lineY = this.context.drawStringWrapped(1011, lineX, lineY, 16777215, 255, 10, wrapWidth);
                        break;

                    case 1:
                        this.context.setFont(140);
                        this.context.joinNumber(1011, 336, resultValues[line]);
                        lineY = this.context.drawStringWrapped(1011, lineX, lineY, 65280, 255, 10, wrapWidth);
                        break;

                    case 2:
                        this.context.setFont(140);
                        int textY = this.context.drawStringWrapped(337, lineX, lineY, 65280, 255, 10, wrapWidth);
                        this.context.setFont(138);
                        lineY = this.context.drawStringWrapped(337 + resultValues[line], lineX, textY, 16777215, 255, 10, wrapWidth);
                        break;

                    case 3:
                        this.context.setFont(140);
                        lineY = this.context.drawStringWrapped(344, lineX, lineY, 65280, 255, 10, wrapWidth);
                        this.context.setFont(138);
                        for (int j = 4; j <= 6; j++)
                            if (round.counts[j] > 0)
                                lineY = this.context.drawStringWrapped(344 + j - 4 + 1, lineX, lineY, 16777215, 255, 10, wrapWidth);

                        break;

                    case 4:
                        this.context.setFont(140);
                        lineY = this.context.drawStringWrapped(348, lineX, lineY, 65280, 255, 10, wrapWidth);
                        this.context.setFont(138);
                        for (int i = 0; i < resultValues[line]; i++) {
                            // Each entry packs a * 40 + b and maps to text 748 + b * 4 + a. For
                            // example, 85 gives a = 2 and b = 5, which is text 770. resultValues[4]
                            // must not exceed 40.
                            int row = loopList[i] / 40;
                            int col = loopList[i] % 40;
                            int loopIdx = col * 4 + row;
                            int band = findBand(col);
                            this.context.joinStrings(1011, 908, 748 + loopIdx);
                            this.context.joinTwoStrings(1012, 357, 1011, 351 + band);
                            lineY = this.context.drawStringWrapped(1012, lineX, lineY, 16777215, 255, 10, wrapWidth);
                        }

                        break;

                    case 5:
                        this.context.setFont(138);
                        this.context.joinNumber(1011, 349, resultValues[line]);
                        lineY = this.context.drawStringWrapped(1011, lineX, lineY, 16777215, 255, 10, wrapWidth);
                        break;

                    case 6:
                        this.context.setFont(138);
                        this.context.joinNumber(1011, 350, resultValues[line]);
                        lineY = this.context.drawStringWrapped(1011, lineX, lineY, 16777215, 255, 10, wrapWidth);
                        break;

                    case 7:
                        this.context.setFont(137);
                        this.context.joinNumber(1011, 178, resultValues[line]);
                        lineY = this.context.drawString(1011, lineX, lineY, 16776960, 10);
                        break;

                    case 8:
                        this.context.setFont(137);
                        int trackY = this.context.drawString(179, lineX, lineY, 16776960, 10);
                        int rating;
                        // Ratings below 45 use cell 0, 45 to 84 cell 1, and 85 and above cell 2.
                        int cell = (rating = career.tracks[resultValues[line]].rating) >= 45 ? rating >= 85 ? 2 : 1 : 0;
                        this.context.drawSprite(20, cell, 3, lineX, trackY, 10);
                        lineX += this.context.getFrameWidth(20) / 3 + 5;
                        this.context.setFont(138);
                        this.context.joinStrings(1011, 908, career.labelFor(resultValues[line]));
                        lineY = this.context.drawString(1011, lineX, trackY, 16777215, 10);
                        break;

                    case 9:
                        this.context.setFont(137);
                        int rowY = this.context.drawString(180, lineX, lineY, 16776960, 10);
                        this.context.setFont(138);
                        for (int i = 0; i < resultValues[line]; i++) {
                            int row = loopList[i] / 40;
                            int col = loopList[i] % 40;
                            int loopIdx = col * 4 + row;
                            int band = findBand(col);
                            this.context.drawSprite(21, band, 6, lineX, rowY, 10);
                            this.context.joinStrings(1011, 908, 748 + loopIdx);
                            this.context.drawString(1011, lineX + this.context.getFrameWidth(21) / 6 + 5, rowY, 16777215, 10);
                            rowY += this.context.getFrameHeight(21) + 2;
                        }

                        // The last row step is removed, so lineY ends on the last drawn row.
                        lineY = rowY - (this.context.getFrameHeight(21) + 2);
                        break;
                }
                // Bit 2 records overflow below clipBottom; the AND keeps only the two bits.
                if (lineY > clipBottom)
                    flags = (byte) ((flags | 2) & 3);
                // lineHeight is added as spacing before the next line.
                lineY += this.context.lineHeight;
            }
        }

        this.flags = flags;
        state.dirty = true;
    }

    /**
     * Initializes the input line with its bounds and font and resets its state.
     * The line starts with the text held in initialText.
     */
    public final void initInput(int x, int y, int w, int h, int font) {
        // Loads the font, which the widths below are measured in.
        context.setFont(font);
        // All 13 bytes are cleared so index 12 always ends the text. The initial text must
        // therefore be shorter than 13.
        for(int i = 0; i < 13; i++)
            inputBuffer[i] = 0;

        // The initial text's characters are copied and measured, each after the first with a 1 px
        // gap.
        for(int j = 0; j < context.getLength(initialText); j++) {
            byte ch = initialText[j];
            inputBuffer[j] = ch;
            charWidths[j] = context.measureByte(ch, font) + (j > 0 ? 1 : 0);
        }

        inputFont = font;
        cursor = 0;
        cursorX = 0;
        cursorEndX = 0;
        inputMode = 0;
        lastKey = 0;
        lastKeyCode = 0;
        blinkTimer = 0;
        // The box is stored for drawInputLine and the tutorial's field frame.
        inputRect.x = x;
        inputRect.y = y;
        inputRect.width = w;
        inputRect.height = h;
    }

    /**
     * Processes key input for the text input line: character entry,
     * deletion and cursor movement.
     *
     * @param elapsed milliseconds elapsed since the last call
     */
    public final void handleInput(int elapsed) {
        // repeatCounter is set to -1 before the key checks.
        context.repeatCounter = -1;

        if (context.isPressed(-1)) {
            // a different key commits the pending character
            // A pending character exists while cursorX differs from cursorEndX. Pressing any
            // other key advances the cursor past it, so repeated presses of the same key keep
            // replacing the character in place.
            boolean committed = lastKey != context.activeFlags && cursorX != cursorEndX;
            if (committed) {
                cursor++;
                lastKey = 0;
                cursorX = cursorEndX;
            }

            // character keys
            if (context.activeFlags >= 32 && context.activeFlags <= 16384 || context.activeFlags == 65536) {
                byte ch;
                if ((ch = (byte) selectGlyph(context.activeFlags)) == 0)
                    return;
                // Index 12 stays free, so the text keeps its terminating zero.
                if (cursor < 12) {
                    // Typing in the middle with nothing pending shifts the tail right, from index
                    // 11 down, dropping the last byte.
                    if (cursor < context.getLength(inputBuffer) && cursorX == cursorEndX) {
                        for (int i = 11; i > cursor; i--) {
                            inputBuffer[i] = inputBuffer[i - 1];
                            charWidths[i] = charWidths[i - 1];
                        }
                    }
                    // Mode 3 and flags below 128 or above 16384 commit at once; keys 128 to 16384
                    // leave the character pending, so a repeat can replace it.
                    if (inputMode == 3 || context.activeFlags < 128 || context.activeFlags > 16384) {
                        inputBuffer[cursor] = ch;
                        int width = context.measureByte(ch, inputFont) + (cursor > 0 ? 1 : 0);
                        charWidths[cursor++] = width;
                        cursorEndX = cursorX + width;
                        cursorX = cursorEndX;
                        lastKey = 0;
                    } else {
                        inputBuffer[cursor] = ch;
                        int width = context.measureByte(ch, inputFont) + (cursor > 0 ? 1 : 0);
                        charWidths[cursor] = width;
                        cursorEndX = cursorX + width;
                    }
                }
                lastKeyCode = ch;

            }
            // cycle the input mode
            else if (context.activeFlags == 32768) {
                inputMode++;
                inputMode %= 4;
            }
            // move left
            else if (context.activeFlags == 2) {
                if (cursor > 0) {
                    // Moving left subtracts the width of the character passed over.
                    cursorEndX -= charWidths[--cursor];
                    cursorX = cursorEndX;
                    lastKey = 0;
                }
            }
            // move right
            else if (context.activeFlags == 4 || context.activeFlags == 1) {
                if (cursor < context.getLength(inputBuffer)) {
                    cursorEndX += charWidths[cursor++];
                    cursorX = cursorEndX;
                    lastKey = 0;
                } else if (cursor < 12 && !committed && (cursor == 0 || inputBuffer[cursor - 1] != 32)) {
                    byte space = 32;
                    int width = context.measureByte(space, inputFont) + (cursor > 0 ? 1 : 0);
                    inputBuffer[cursor] = space;
                    charWidths[cursor++] = width;
                    cursorEndX = cursorX + width;
                    cursorX = cursorEndX;
                    lastKey = 0;
                }
            }
            // back space
            else if (context.activeFlags == 16777216 || context.activeFlags == 8) {
                // Deleting removes the character before the cursor; at cursor 0 the first
                // character goes instead.
                if (cursor > 0) {
                    cursorEndX -= charWidths[--cursor];
                    cursorX = cursorEndX;
                    lastKey = 0;
                    tapIndex = 0;
                }
                // The shift reads index 12, which stays 0, so the text stays terminated.
                for(int i = cursor;i < 12;i++) {
                    inputBuffer[i] = inputBuffer[i + 1];
                    charWidths[i] = charWidths[i + 1];
                }
            }

            blinkTimer = 0;
            lastKey = context.activeFlags;
            // The raw code is recorded in lastKey first, so the next call can still compare
            // against it after the code is cleared.
            if (context.activeFlags >= 128 && context.activeFlags <= 16384)
                context.activeFlags = 0;
        }

        // commit the pending character after two seconds
        blinkTimer += elapsed;
        if (blinkTimer >= 2000 && cursorX != cursorEndX) {
            cursor++;
            lastKey = 0;
            cursorX = cursorEndX;
        }
    }

    /**
     * Draws the input line with text and blinking cursor.
     */
    public final void drawInputLine() {
        context.setFont(inputFont);
        // Text starts 3 px inside the box and 1 px below its top; the viewport keeps it inside the
        // border.
        int x = inputRect.x + 3;
        int y = inputRect.y + 1;
        context.setViewport(x, y, inputRect.width - 6, inputRect.height - 2);
        // shift the text left until the cursor fits inside the field
        for (; x + cursorEndX >= inputRect.x + 3 + inputRect.width - 6; x -= inputRect.width / 2);
        // The line is centred in the inner height: height 20 with line height 12 gives an offset
        // of 3.
        y += (inputRect.height - 2 - context.lineHeight) / 2;
        context.copyStringInto(1011, inputBuffer);
        context.drawString(1011, x, y, 16776960, 9);
        // The cursor shows for 500 ms and hides for 500 ms, restarting at each key because
        // blinkTimer resets.
        if ((blinkTimer / 500 & 1) == 0)
            context.drawLine(x + cursorX, y, x + cursorEndX, y + context.lineHeight, 16777215);
        state.dirty = true;
    }

    public final void preloadFrames() {
        // The three fonts are loaded before the common frame sets.
        context.setFont(137);
        context.setFont(138);
        context.setFont(139);
        // These frame sets are kept loaded; other sets are loaded and released by the screens that
        // use them.
        int[] frames = new int[] {14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24};
        for (int i = 0; i < frames.length; i++) {
            context.ensureLoaded(frames[i]);
        }
    }

}
