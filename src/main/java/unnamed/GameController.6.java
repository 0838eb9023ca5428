package unnamed;

public final class GameController {
    public Display display;
    public Board board;
    public Level level;
    public Listener listener;
    public Renderer renderer;
    public CombatMenu combatMenu;
    public BattleState battle;
    public ActionSlot actionSlot;
    /**
     * Indices 10 to 12 are written in this class: 10 from the selected slot's counts, 11 from
     * board.column, 12 from board.selected.
     */
    public int[] registers = new int[17];
    public int phase;
    public boolean active;
    public boolean visible;
    public boolean locked;
    /**
     * history and counts are compared and copied index by index, and -1 is written into counts as
     * the cleared value.
     */
    public int[] history = new int[4];
    public int[] previous = new int[4];
    public int[] counts = new int[4];
    public int startValue;
    public int endValue;
    public int[] marks = new int[4];
    /**
     * Indexed by slot.counts, so the value held in counts must stay within 0..10.
     */
    public SlotInfo[] activeStates = new SlotInfo[11];
    public int counter;
    public int currentIndex;
    public int currentTrack;
    public int[] extraCounts = new int[4];
    public int[] columnIds = new int[6];
    public byte[] inputBuffer = new byte[13];
    public byte[] header = new byte[13];
    public int count;
    public int attemptCount;
    public int cursorPos;
    public int idleTicks;
    public int idleLimit;
    public Hotspot inputBox;
    public int state = 0;
    public int currentLine;
    public int currentAction;
    public int eventCount;
    public int cyclePos;
    public int delay;
    public int total;
    public int maxValue;
    /**
     * mouseX picks the scene in dispatchEvent, and 0 disables dispatch.
     */
    public int mouseX;
    /**
     * step is the position within the current scene and is moved forward, moved back or reset by
     * the event branches.
     */
    public int step;
    public int[] table = new int[256];
    public int bossPhase;

    /**
     * Routes an input event for the current scene (mouseX) and its step; returns true when the
     * event is handled here.
     */
    public final boolean dispatchEvent(int menuState, int selected, int codeResult) {
        // mouseX 0 means no scene, and every event is left unhandled.
        if (mouseX == 0) {
            return false;
        }
        // Short-circuit order matters here: drainBuffer() runs only for menuState 8 with
        // codeResult 8 and the held flag -1, and a true result ends the event before any slot is
        // read.
        if (menuState == 8 && codeResult == 8 && this.display.hasHeldFlag(-1) && drainBuffer()) {
            return true;
        }
        // The slot is read for every event past the two early exits, so selected must be a valid
        // index into board.slots even when the branch never uses slot.
        SceneObject slot = this.board.slots[selected];
        // Across scenes, the text flow on a slot with frameIds 30 follows one pattern. While
        // variant bit 4 is set, codeResult 1 starts a line range with initLine and clears the bit,
        // so each range starts once per set. With the bit clear and hasHeldFlag(1040) true, a true
        // nextLine() moves on and usually sets the bit again for the next range. Otherwise
        // updateScrollOffset runs, and codeResult 2 draws the highlight.
        switch (mouseX) {
            case 1:
                if (menuState != 8) {
                    return false;
                }
                if (step == 0) {
                    if (codeResult == 4) {
                        this.header[0] = 0;
                        encodeTable();
                        // Scene 1 step 0 sets this limit to 1. Scene 3 leaving at step 3 and scene
                        // 4 on codeResult 4 in menuState 8 set it back to 0.
                        this.activeStates[2].limit = 1;
                        return false;
                    }
                    if (codeResult == 256) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.frameIds == 196) {
                                slot.variant &= ~4;
                            } else if (slot.kind == 3) {
                                // slot.counts indexes activeStates, so it must lie in 0..10. Frame
                                // 183 is chosen while level.ticks is below that entry's limit, 182
                                // once the limit is reached and flag bit 2 is set; otherwise
                                // frameIds is unchanged.
                                int mass = slot.counts;
                                if (level.ticks < this.activeStates[mass].limit) {
                                    slot.frameIds = 183;
                                } else if ((this.activeStates[mass].flags & 2) == 2) {
                                    slot.frameIds = 182;
                                }
                            }
                        } else {
                            slot.variant |= 4;
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        // registers[10] takes the selected slot's counts. Scene 1 step 7 turns 0
                        // into score 11 and 1 into score 17, and scene 4 step 0 needs it to equal
                        // 2 before moving on.
                        this.registers[10] = current.counts;
                        step++;
                    } else if (codeResult == 1024 && slot.frameIds == 196) {
                        // Integer halving: an advance of 20 or 21 gives hlStep 10, a box starting
                        // 15 above prevShown and 51 high.
                        int hlStep = this.display.getAdvance(slot.scoreAnim) / 2;
                        this.display.drawBox(0, slot.prevShown - hlStep - 5, this.display.canvasWidth, hlStep * 4 + 11, 0, 0);
                    }
                    return true;
                }
                if (step == 1) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 196) {
                            slot.variant |= 4;
                        } else if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                initLine(490, 492);
                                slot.variant &= ~4;
                            } else if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    initLine(492, 493);
                                    // The input box lands at posX + 59 and prevShown + 25 + 2 ×
                                    // advance(137). For example, posX 10, prevShown 40 and advance
                                    // 12 give (69, 89), 100 by 20.
                                    int px = slot.posX + 34;
                                    int py = slot.prevShown + 25;
                                    int sz = this.display.getAdvance(137);
                                    initInput(px + 25, py + (sz * 2), 100, 20, 137);
                                    step++;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    } else if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    return true;
                }
                if (step == 2) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            // handleInput runs on every codeResult 1 at this step, before the held
                            // flag is checked, so typing is taken even when no line advances.
                            this.handleInput(this.board.timer);
                            if (this.display.hasHeldFlag(1040)) {
                                // getLength is tested first, so nextLine() is not reached while
                                // the input buffer is empty. The entered text is copied into
                                // level.levelCode before level.apply runs.
                                if (this.display.getLength(this.inputBuffer) > 0 && nextLine()) {
                                    this.display.copyStringInto(this.level.levelCode, this.inputBuffer);
                                    this.level.apply(this.display, this.activeStates);
                                    step++;
                                    initLine(493, 496);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    } else if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                        // The string id shifts with cursorPos, so cursorPos 2 draws id 473.
                        this.display.drawString(471 + this.cursorPos, this.inputBox.x + this.inputBox.width,
                                this.inputBox.y, 16776960, 36);
                        this.display.drawBox(this.inputBox.x, this.inputBox.y, this.inputBox.width,
                                this.inputBox.height, 0, 16777215);
                        this.drawInputLine();
                    }
                    return true;
                }
                if (step == 3) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    step++;
                                    this.board.setPhase(7);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    } else if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    return true;
                }
                if (step == 4) {
                    // At step 4 only codeResult 16 does anything. It moves to step 5 and passes
                    // the new step to setMousePosition; every other code falls through to false.
                    if (codeResult == 16) {
                        step++;
                        this.setMousePosition(mouseX, step);
                        return false;
                    }
                    break;
                }
                if (step == 5) {
                    // Unlike step 0, codeResult 4 here returns without clearing header or calling
                    // encodeTable.
                    if (codeResult == 4) {
                        return false;
                    }
                    if (codeResult == 256) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.kind == 3) {
                                int mass = slot.counts;
                                if (level.ticks < this.activeStates[mass].limit) {
                                    slot.frameIds = 183;
                                } else if ((this.activeStates[mass].flags & 2) == 2) {
                                    slot.frameIds = 182;
                                }
                            }
                        } else {
                            slot.variant |= 4;
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    } else if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                initLine(496, 499);
                                slot.variant &= ~4;
                            } else if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    initLine(499, -1);
                                    step++;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    return true;
                }
                if (step == 6) {
                    if (codeResult == 16) {
                        return false;
                    }
                    if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    } else if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    slot.variant |= 4;
                                    step++;
                                    setMousePosition(mouseX, step);
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    return true;
                }
                if (step == 7) {
                    if (codeResult == 16) {
                        if (this.board.menuId == 11) {
                            setMousePosition(2, 0);
                        }
                        break;
                    }
                    if (codeResult == 1) {
                        if (slot.kind == 2) {
                            slot.variant &= ~4;
                        }
                        break;
                    }
                    if (codeResult == 64 && slot.kind == 1) {
                        this.registers[12] = this.board.selected;
                        this.registers[11] = this.board.column;
                        // Any registers[10] other than 0 or 1 leaves score as it is, but the event
                        // is still reported handled.
                        if (this.registers[10] == 0) {
                            slot.score = 11;
                        } else if (this.registers[10] == 1) {
                            slot.score = 17;
                        }
                        return true;
                    }
                }
                break;
            case 2:
                // A menuState that belongs to another scene sends control back: menuState 8
                // returns to scene 1 at step 7.
                if (menuState != 11) {
                    if (menuState == 8) {
                        setMousePosition(1, 7);
                    }
                    return false;
                }
                if (codeResult == 4) {
                    // step 0 resets, step 1 drops to 0 and resets, and step 3 drops to 2 with
                    // counts refilled with -1 so the history comparison starts over.
                    if (step == 0) {
                        this.reset();
                    }
                    switch (step) {
                        case 1:
                            step = 0;
                            this.reset();
                            break;
                        case 3:
                            step = 2;
                            for (int i = 0; i < 4; i++) {
                                this.counts[i] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (codeResult == 16) {
                    if (this.board.menuId == 14) {
                        setMousePosition(3, 0);
                    }
                    break;
                }
                if (codeResult == 8) {
                    if (step != 2) {
                        this.display.clearInputState();
                    }
                    break;
                }
                if (codeResult == 1) {
                    if (slot.kind != 1 && slot.kind != 2) {
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                if (step == 0) {
                                    initLine(500, 502);
                                    slot.variant &= ~4;
                                    break;
                                }
                                if (step == 2 && this.combatMenu.focus == 15) {
                                    int flag = 0;
                                    int i = 0;
                                    // stops at the first position where the two arrays agree
                                    while ((i < 4) && (flag == 0)) {
                                        flag = this.history[i] == this.counts[i] ? 1 : 0;
                                        i++;
                                    }
                                    if (flag == 0) {
                                        for (i = 0; i < 4; i++) {
                                            this.counts[i] = this.history[i];
                                        }
                                        slot.variant &= ~4;
                                        // Unless currentAction is 509, currentLine is forced to
                                        // 514 before initLine. With 509, whatever currentLine
                                        // already holds is started.
                                        if (this.currentAction != 509) {
                                            this.currentLine = 514;
                                        }
                                        initLine(this.currentLine, -1);
                                        slot.noneLeft = 0;
                                        step++;
                                    }
                                }
                                break;
                            }
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    if (this.currentAction == 502) {
                                        this.combatMenu.handleCommand(this, this.display, this.level, this.board.timer);
                                        initLine(502, 503);
                                        step++;
                                        break;
                                    }
                                    if (this.currentAction == 503) {
                                        initLine(503, 509);
                                        break;
                                    }
                                    // This test reads currentLine, while the two above read
                                    // currentAction. Any other value sets bit 4 and moves step
                                    // back by one instead of forward.
                                    if (this.currentLine == 509) {
                                        for (int i = 0; i < 4; i++) {
                                            this.counts[i] = -1;
                                        }
                                        slot.variant |= 4;
                                        this.display.clearInputState();
                                        step++;
                                        break;
                                    }
                                    slot.variant |= 4;
                                    this.display.clearInputState();
                                    step--;
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (step != 2) {
                        slot.variant |= 4;
                        return true;
                    }
                    if (slot.kind == 2) {
                        slot.variant &= ~4;
                    }
                    break;
                }
                if (codeResult == 2 && slot.frameIds == 30) {
                    this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                }
                break;
            case 3:
                // menuState 8 returns to scene 4 from step 3 and to scene 1 step 7 otherwise. Only
                // menuStates 14 and 16 are handled here.
                if (menuState != 14 && menuState != 16) {
                    if (menuState == 8) {
                        if (step == 3) {
                            setMousePosition(4, 0);
                            this.activeStates[2].limit = 0;
                        } else {
                            setMousePosition(1, 7);
                        }
                    }
                    return false;
                }
                if (codeResult == 4) {
                    switch (step) {
                        case 1:
                            step = 0;
                            break;
                        // Steps 2 and 3 both re-apply the level and write the first 13 registers.
                        case 2:
                            this.level.apply(this.display, this.activeStates);
                            this.display.writeInts(this.registers, 13);
                            break;
                        case 3:
                            this.level.apply(this.display, this.activeStates);
                            this.display.writeInts(this.registers, 13);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (codeResult == 16) {
                    if (step == 3) {
                        this.setMousePosition(4, 0);
                    }
                    break;
                }
                if (codeResult == 8) {
                    if (step == 0) {
                        return true;
                    }
                    // Setting phase to -2000 makes phase > -2000 false on the next event, so this
                    // branch fires once until phase is raised above -2000 again. board.dirty set
                    // here is what step 1 waits for below before starting lines 518 to 527.
                    if (step == 1 && this.battle.stage != 0 && this.phase > -2000) {
                        this.phase = -2000;
                        this.board.dirty = true;
                        return true;
                    }
                    break;
                }
                if (codeResult == 1) {
                    if (slot.kind != 1 && slot.kind != 2) {
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                if (step == 0) {
                                    initLine(515, 518);
                                    slot.variant &= ~4;
                                    break;
                                }
                                if (step == 1) {
                                    // The bit stays set until board.dirty is true, so every
                                    // codeResult 1 at step 1 retries this check.
                                    if (this.board.dirty) {
                                        slot.variant &= ~4;
                                        initLine(518, 527);
                                        slot.noneLeft = 0;
                                    }
                                    break;
                                }
                                if (step == 2 && menuState == 16) {
                                    slot.variant &= ~4;
                                    initLine(529, -1);
                                }
                                break;
                            }
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    slot.variant |= 4;
                                    // The battle settings and buildOutput(false) are applied
                                    // before step moves from 1 to 2. Reaching step 3 passes the
                                    // new step to setMousePosition.
                                    if (step == 1) {
                                        this.battle.duration = 2000;
                                        this.battle.mode = 1;
                                        buildOutput(false);
                                    }
                                    step++;
                                    if (step == 3) {
                                        setMousePosition(mouseX, step);
                                    }
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (this.board.dirty) {
                        slot.variant |= 4;
                    } else {
                        if (step >= 2) {
                            slot.variant &= ~4;
                        }
                        // This runs after the clear above, so slots 8 and 9 of kind 1 in menuState
                        // 16 end with bit 4 set even at step 2 or later.
                        if (menuState == 16 && slot.kind == 1 && (this.board.selected == 8 || this.board.selected == 9)) {
                            slot.variant |= 4;
                        }
                    }
                    return true;
                }
                if (codeResult == 2) {
                    if (slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    break;
                }
                // The slot tested is board.slots[selected] from the argument, while the index
                // tested is board.selected. Both must match for score to be reset.
                if (codeResult == 64 && menuState == 16 && slot.kind == 3 && (this.board.selected == 8 || this.board.selected == 9)) {
                    slot.score = 0;
                    return true;
                }
                break;
            case 4:
                // Scene 4 takes menuStates 8, 10 and 25. A menuState of 16 returns to scene 3 at
                // step 3.
                if (menuState != 8 && menuState != 10 && menuState != 25) {
                    if (menuState == 16) {
                        setMousePosition(3, 3);
                    }
                    return false;
                }
                if (codeResult == 4) {
                    if (menuState == 8) {
                        // At step 9 codeResult 4 leaves to scene 0; at any other step it restarts
                        // scene 4 from step 0.
                        if (step == 9) {
                            setMousePosition(0, 0);
                            return false;
                        }
                        step = 0;
                        this.activeStates[2].limit = 0;
                        break;
                    }
                    if (menuState == 10) {
                        switch (step) {
                            case 3:
                                step = 2;
                                break;
                            case 5:
                                // currentLine is pulled back to 544 only while it is below 548.
                                // actionSlot.phase becomes 2 in either case.
                                if (this.currentLine < 548) {
                                    this.currentLine = 544;
                                    this.board.dirty = true;
                                }
                                actionSlot.phase = 2;
                                break;
                            case 6:
                                // This copies counts into history, the reverse of the copy made
                                // when step 4 advances.
                                for (int i = 0; i < 4; i++) {
                                    this.history[i] = this.counts[i];
                                }
                                actionSlot.phase = 2;
                                break;
                            case 7:
                                actionSlot.phase = 2;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // codeResult 16 is never handled in scene 4.
                if (codeResult == 16) {
                    break;
                }
                if (step == 0) {
                    if (codeResult == 64 && slot.kind == 1 && this.registers[10] == 2) {
                        step++;
                        return true;
                    }
                    break;
                }
                if (step == 1) {
                    if (codeResult == 1) {
                        if (slot.kind == 1 || slot.kind == 2) {
                            slot.variant |= 4;
                            return true;
                        }
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                initLine(531, 533);
                                slot.variant &= ~4;
                            } else if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    slot.variant |= 4;
                                    step++;
                                    this.board.setPhase(10);
                                    return true;
                                }
                            } else {
                                updateScrollOffset();
                            }
                        }
                    } else if (codeResult == 2) {
                        if (slot.frameIds == 30) {
                            this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                        }
                    } else if (codeResult == 8) {
                        SceneObject current = this.board.slots[this.board.selected];
                        this.registers[10] = current.counts;
                    }
                    return true;
                }
                if (step == 2) {
                    if (codeResult == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.frameIds == 30) {
                                if ((slot.variant & 4) == 4) {
                                    initLine(533, 540);
                                    actionSlot.phase = 0;
                                    actionSlot.frame = 0;
                                    actionSlot.tick = 0;
                                    slot.variant &= ~4;
                                    break;
                                }
                                if (this.display.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        slot.variant |= 4;
                                        step++;
                                        actionSlot.phase = 1;
                                        this.board.dirty = true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        slot.variant |= 4;
                        return true;
                    }
                    if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    break;
                }
                if (step == 3) {
                    if (codeResult == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.frameIds == 30) {
                                if ((slot.variant & 4) == 4) {
                                    if (this.actionSlot.hasChanged) {
                                        slot.noneLeft = 0;
                                        initLine(540, 543);
                                        actionSlot.phase = 0;
                                        actionSlot.frame = 0;
                                        actionSlot.tick = 0;
                                        slot.variant &= ~4;
                                    }
                                    break;
                                }
                                if (this.display.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        slot.variant |= 4;
                                        step++;
                                        actionSlot.phase = 1;
                                        this.display.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        slot.variant |= 4;
                        return true;
                    }
                    if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    break;
                }
                if (step == 4) {
                    if (codeResult == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.frameIds == 30) {
                                if ((slot.variant & 4) == 4) {
                                    // Step 4 advances only through codeResult 64 below. The
                                    // nextLine() branch sets phase 1 but leaves step unchanged.
                                    if (this.board.dirty && this.actionSlot.hasChanged) {
                                        slot.noneLeft = 0;
                                        initLine(543, 544);
                                        actionSlot.phase = 0;
                                        actionSlot.frame = 0;
                                        actionSlot.tick = 0;
                                        slot.variant &= ~4;
                                    }
                                    break;
                                }
                                if (this.display.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        slot.variant |= 4;
                                        actionSlot.phase = 1;
                                        this.display.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        if (this.board.dirty) {
                            slot.variant |= 4;
                            break;
                        }
                        slot.variant &= ~4;
                        break;
                    }
                    if (codeResult == 2) {
                        if (slot.frameIds == 30) {
                            this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                        }
                        break;
                    }
                    // board.dirty is set and a new track is read even when the band check below
                    // rejects it.
                    if (codeResult == 64 && slot.kind == 1) {
                        this.board.dirty = true;
                        this.currentTrack = this.level.table[this.currentIndex];
                        this.level.fillCounts(this.currentTrack, this.history);
                        for (int i = 0; i < 4; i++) {
                            // Any of the four values outside band 0 ends the event here with step
                            // unchanged. history has already been overwritten by fillCounts at
                            // that point, and counts keeps its old contents.
                            if (findBand(this.history[i]) != 0) {
                                return true;
                            }
                        }
                        // All four values are in band 0 at this point, so they become counts and
                        // step moves to 5. The event still reports false.
                        for (int i = 0; i < 4; i++) {
                            this.counts[i] = this.history[i];
                        }
                        step++;
                    }
                    break;
                }
                if (step == 5) {
                    if (codeResult == 1) {
                        if (slot.kind != 1 && slot.kind != 2) {
                            if (slot.frameIds == 30) {
                                if ((slot.variant & 4) == 4) {
                                    if (this.board.dirty && this.actionSlot.hasChanged) {
                                        // Returning false while actionSlot.pending is above 0
                                        // leaves variant bit 4 set, so the same check runs again
                                        // on the next codeResult 1 until pending drops to 0.
                                        if (this.currentLine <= 544 && actionSlot.pending > 0) {
                                            return false;
                                        }
                                        // currentLine at or below 544 starts lines 544 to 548,
                                        // anything above starts 548 to 549.
                                        if (this.currentLine <= 544) {
                                            initLine(544, 548);
                                        } else {
                                            initLine(548, 549);
                                        }
                                        this.eventCount = 0;
                                        this.cyclePos = 0;
                                        slot.noneLeft = 0;
                                        actionSlot.phase = 0;
                                        actionSlot.frame = 0;
                                        actionSlot.tick = 0;
                                        slot.variant &= ~4;
                                    }
                                    break;
                                }
                                if (this.display.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        // Action 549 folds back to 548, so finishing here restarts
                                        // the 548 line and clears board.dirty.
                                        if (this.currentAction == 549) {
                                            this.currentAction = 548;
                                        }
                                        initLine(this.currentAction, -1);
                                        this.board.dirty = false;
                                        slot.variant |= 4;
                                        actionSlot.phase = 2;
                                        this.display.clearInputState();
                                        return true;
                                    }
                                    break;
                                }
                                updateScrollOffset();
                            }
                            break;
                        }
                        if (this.board.dirty) {
                            slot.variant |= 4;
                            break;
                        }
                        slot.variant &= ~4;
                        break;
                    }
                    if (codeResult == 2) {
                        if (slot.frameIds == 30) {
                            this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                        }
                        break;
                    }
                    // proba5 and proba6 count down once per value in band 0 and band 1. Both reach
                    // 0 only when exactly two values land in each band. Bands {0,1,1,0} advance
                    // the step; {0,0,0,1} drives proba5 to -1 and do not. The event is handled
                    // either way.
                    if (codeResult == 64 && slot.kind == 1 && this.actionSlot.scoreDigits[this.currentIndex] == 0) {
                        int proba5 = 2;
                        int proba6 = 2;
                        this.board.dirty = true;
                        this.currentTrack = this.level.table[this.currentIndex];
                        this.level.fillCounts(this.currentTrack, this.history);
                        for (int i = 0; i < 4; i++) {
                            int eval5;
                            if ((eval5 = findBand(this.history[i])) == 0) {
                                proba5--;
                            }
                            if (eval5 == 1) {
                                proba6--;
                            }
                        }
                        // advance once two values fall in band 0 and two in band 1
                        if (proba5 == 0 && proba6 == 0) {
                            step++;
                        }
                        return true;
                    }
                    break;
                }
                if (step == 6) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                if (actionSlot.hasChanged) {
                                    initLine(549, 552);
                                    slot.noneLeft = 0;
                                    actionSlot.phase = 0;
                                    actionSlot.state = 1;
                                    actionSlot.frame = 0;
                                    actionSlot.tick = 0;
                                    slot.variant &= ~4;
                                }
                                break;
                            }
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    step++;
                                    slot.variant |= 4;
                                    actionSlot.phase = 2;
                                    actionSlot.onInput(this, this.display, this.level, 1);
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    break;
                }
                if (step == 7) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            if ((slot.variant & 4) == 4) {
                                if (this.actionSlot.phase == 2 && this.actionSlot.pending == 0 && this.actionSlot.hasChanged) {
                                    initLine(553, 557);
                                    slot.noneLeft = 0;
                                    actionSlot.phase = 0;
                                    actionSlot.state = 2;
                                    actionSlot.frame = 0;
                                    actionSlot.tick = 0;
                                    slot.variant &= ~4;
                                }
                                break;
                            }
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    step++;
                                    setMousePosition(mouseX, step);
                                    slot.variant |= 4;
                                    actionSlot.phase = 2;
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                    break;
                }
                // Steps 8 and above are handled only in menuState 25; other menuStates fall
                // through to false.
                if (step >= 8 && menuState == 25) {
                    if (codeResult == 1) {
                        if (slot.frameIds == 30) {
                            // board.dirty is set on every codeResult 1 for a frameIds 30 slot at
                            // this stage, whether or not a line starts.
                            this.board.dirty = true;
                            if ((slot.variant & 4) == 4) {
                                // The final line only starts once bossPhase is 10. Until then the
                                // bit stays set and each event retries.
                                if (this.bossPhase == 10) {
                                    initLine(557, -1);
                                    slot.variant &= ~4;
                                    step = 9;
                                    setMousePosition(mouseX, step);
                                }
                                break;
                            }
                            if (this.display.hasHeldFlag(1040)) {
                                if (nextLine()) {
                                    slot.variant |= 4;
                                    setMousePosition(0, 0);
                                }
                                break;
                            }
                            updateScrollOffset();
                        }
                        break;
                    }
                    if (codeResult == 2 && slot.frameIds == 30) {
                        this.drawHighlight(slot.posX, slot.prevShown, slot.isCleared);
                    }
                }
                break;
            default:
                break;
        }
        // Many branches change state and still break out, so false does not mean the event left
        // everything untouched.
        return false;
    }
}
