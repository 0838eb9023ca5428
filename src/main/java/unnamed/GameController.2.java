package unnamed;

public final class GameController {

    public ResourceManager context;

    public GameSession state;

    public Level encoder;

    public StateRenderer renderer;

    public ItemMenu sprites;

    public CombatMenu combatMenu;

    public StatsPanel battle;

    public Round actionSlot;

    public boolean fastMode;

    /**
     * Indices read here are 0, 1, 3, 5, 6, 10, 11, 12 and 14. regs[10] indexes activeStates and
     * must stay in 0 to 10.
     */
    public int[] regs = new int[17];

    public boolean unmuted;

    public boolean gotKeyEvents;

    public boolean ready;

    public int[] hist = new int[4];

    public int[] trackValues = new int[4];

    public int[] savedHist = new int[4];

    public int histTop;

    public int selectedFreq;

    public int[] mixSaved = new int[4];

    /**
     * Indexed by regs[10] and by entity slots. There are 11 entries, 0 to 10.
     */
    public Round.SlotInfo[] activeStates = new Round.SlotInfo[11];

    public Round.SlotInfo[] backupStates = new Round.SlotInfo[11];

    public Round.SlotInfo[] bulletTiles = new Round.SlotInfo[6];

    public int attemptCount;

    public int channelCount;

    /**
     * -1 means not queued, -2 means append on save, and 0 or more is a queue position.
     */
    public int queueSlot;

    /**
     * -1 means no track is selected.
     */
    public int selectedTrack;

    public int pendingFocusIndex;

    public int pendingFocusColumn;

    public int[] mixFreq = new int[4];

    public int[] mixLevel = new int[4];

    public int[] mixClip = new int[6];

    public byte[] inputBuffer = new byte[13];

    public byte[] envEntries = new byte[13];

    public int keyState;

    public int pressKey;

    public int groundY;

    public int screenH;

    public int lastY;

    public int blinkCtr;

    public int actionAccum;

    /**
     * Negative values delay title scrolling and event ticks add to it.
     */
    public int moveTicks;

    public int elapsedTime = 0;

    public int currentAction;

    public int currentSlot;

    public int scrollStart;

    public int scrollPos;

    public boolean busy;

    public int frameIndex;

    public int gameStage;

    public int itemId;

    public int[] table = new int[256];

    public int[] glyphCache = new int[256];

    public int entryCount;

    public int[] hitPoints = new int[4];

    public int[] hitLevels = new int[4];

    public int menuOffset;

    public int pageCount;

    public boolean presetPending = false;

    public boolean presetAccepted = false;

    public boolean archiveReady = false;

    public boolean archiveAccepted = false;

    public boolean panelDocked = false;

    public int lastScore = -1;

    public int[][] keybinds;

    public int keybindsState = 0;

    /**
     * Handles one event (a bit code such as 4, 16, 256, 8, 1, 2, 64, 128, 1024 or 4096)
     * for the entity at {@code entityIndex} on screen {@code msgId}.
     */
    public final void dispatch(int msgId, int entityIndex, int event) {
        // The lookup runs for every event, including screen-wide ones such as 4, 8 and 16, so
        // entityIndex must always be a valid index into state.entities.
        Entity entity = state.entities[entityIndex];
        switch (msgId) {
            case 1: {
                if (event == 16) {
                    // The layout is switched only when it differs, so the write below happens with
                    // regs[1]'s layout selected.
                    if (context.loadedSlot != regs[1]) {
                        context.selectLayout(regs[1]);
                    }
                    context.writeInts(regs, 13);
                } else if (event == 0x100) {
                    if (entity.kind == 3) {
                        if (regs[1] == -1) {
                            entity.state = 2;
                        } else {
                            entity.state = -1;
                        }
                    } else if (entity.kind == 2) {
                        if (regs[1] == -1) {
                            entity.flags |= 6;
                        }
                    }
                }
                break;
            }

            case 2: {
                if (event == 4) {
                    if (canContinue()) {
                        state.setMode(regs[0]);
                    }
                }
                break;
            }

            case 3: {
                if (event == 16) {
                    context.initialized = regs[5] == 1;
                }
                break;
            }

            case 4: {
                if (event == 4) {
                    // hist is overwritten with fixed values before the output is built, discarding
                    // earlier contents.
                    hist[0] = 32;
                    hist[1] = 21;
                    hist[2] = 32;
                    hist[3] = 13;
                    buildOutput(true);
                } else if (event == 16) {

                } else if (event == 0x100 && entity.typeId == 2) {
                    entity.timer = 0;
                }
                break;
            }

            case 5: {
                if (event == 4) {
                    // Slot i shows column bag[i]. Example: slot 1 shows column 3. The value is the
                    // cost divided by selectedFreq + 1, so selectedFreq 0 keeps the full cost and
                    // 1 halves it. selectedFreq must not be -1, or the division throws.
                    int[] bag = { 0, 3, 4, 1, 2, 5 };
                    for (int i = 0; i < 6; i++) {
                        int idx = bag[i];
                        actionSlot.slots[i].bindSprite(context, 0x8E + idx, 1212);
                        actionSlot.slots[i].setColumn(0 + idx);
                        actionSlot.slots[i].value = actionSlot.slotCost[idx] / (selectedFreq + 1);
                        // Six slots spaced at sevenths of the width, 20 px above the bottom.
                        // Example: width 240 gives a step of 34 and x from 34 to 204.
                        actionSlot.slotPos[i].x = (i + 1) * (context.canvasWidth / 7);
                        actionSlot.slotPos[i].y = context.canvasHeight - 20;
                    }
                } else if (event == 16) {
                    for (int i = 0; i < 6; i++) {
                        actionSlot.slots[i].reset();
                    }
                } else if (event == 8) {
                    for (int i = 0; i < 6; i++) {
                        actionSlot.slots[i].tick(state.elapsed);
                    }
                } else if (event == 2) {
                    if (entity.typeId == 3) {
                        // Even slots are drawn first, so odd slots appear on top where they
                        // overlap.
                        for (int i = 0; i < 6; i += 2) {
                            actionSlot.slots[i].draw(context, actionSlot.slotPos[i].x, actionSlot.slotPos[i].y);
                        }
                        for (int i = 1; i < 6; i += 2) {
                            actionSlot.slots[i].draw(context, actionSlot.slotPos[i].x, actionSlot.slotPos[i].y);
                        }
                    }
                } else if (event == 1) {
                    if (entity.typeId == 0xA8) {
                        if (state.mode == 4) {
                            // blink every 500 ms
                            if (elapsedTime / 500 % 2 == 0) {
                                entity.flags &= ~0x4;
                            } else {
                                entity.flags |= 0x4;
                            }
                            if (context.hasHeldFlag(-1)) {
                                resetSelection();
                                state.setMode(6);
                            }
                        } else {
                            elapsedTime = 0;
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
                onPanelEvent(msgId, entityIndex, event);
                break;
            }
            case 0x8: {
                // When dispatchEvent reports the event as handled, none of the screen-specific
                // handling below runs.
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    state.locked = true;
                    menuOffset = 0;
                    // regs[10] indexes activeStates in the handlers below, so -1 is replaced by
                    // slot 0 on entry.
                    if (regs[10] == -1) {
                        regs[10] = 0;
                    }
                    if (regs[11] <= -1) {
                        regs[10] = 0;
                    }
                    context.prepareEntry(12);
                } else if (event == 16) {
                    context.releaseEntry(12);
                    state.locked = false;
                    renderer.render(context);
                } else if (event == 0x100) {
                    if (entity.kind == 3) {
                        int si = entity.slot;
                        // The cost check comes first. An entity whose slot is still too costly
                        // gets 183 even when bit 2 is set, and if neither condition holds typeId
                        // stays unchanged.
                        if (encoder.elapsed < activeStates[si].cost) {
                            entity.typeId = 183;
                        } else if ((activeStates[si].bits & 2) == 2) {
                            entity.typeId = 182;
                        }
                    }
                } else if (event == 0x1000) {
                    if (regs[12] > -1) {
                        state.focusAt(regs[11], regs[12]);
                    }
                } else if (event == 8) {
                    // regs[10] follows the focused entity's slot on every tick, so
                    // state.focusIndex must point at a valid entity.
                    Entity lastSpr = state.entities[state.focusIndex];
                    regs[10] = lastSpr.slot;
                    if (context.hasHeldFlag(-1)) {
                        drainBuffer();
                    }
                } else if (event == 1) {
                    if (entity.kind == 1) {
                        int si = regs[10];
                        if (encoder.elapsed < activeStates[si].cost) {
                            entity.flags |= 0x4;
                        } else {
                            if ((activeStates[si].bits & 2) != 2) {
                                entity.flags &= ~0x4;
                            } else {
                                entity.flags |= 0x4;
                            }
                        }
                    } else if (entity.typeId == 30) {
                        int si;
                        // Slots 0 and 1 always set flag 4 on this entity. Their own logic is under
                        // event 64.
                        if ((si = regs[10]) == 0 || si == 1) {
                            entity.flags |= 4;
                        } else if (encoder.filled == 0) {
                            if ((activeStates[si].bits & 4) == 4) {
                                // Two-phase handling. While the entity still has flag 4, this tick
                                // resets its tick counter, starts the action and clears the flag.
                                // Later ticks wait for held flag 1040 and a true nextLine(), and
                                // scroll in the meantime.
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    startAction(910, -1);
                                    entity.flags &= ~0x4;
                                } else if (context.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        // Bit 4 is known to be set here, so the XOR always clears
                                        // it.
                                        activeStates[si].bits ^= 0x4;
                                        entity.flags |= 4;
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            }
                        } else {
                            if ((activeStates[si].bits & 4) == 4) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    setSpeed(si);
                                    entity.slot = currentSlot;
                                    entity.shift = (byte) (entity.slot - currentAction);
                                    entity.flags &= ~0x4;
                                } else if (context.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        // With bit 4 set, XOR 0xc clears bit 4 and toggles bit 8.
                                        // Example: bits 0x4 becomes 0x8.
                                        activeStates[si].bits ^= 0xc;
                                        entity.flags |= 4;
                                        encoder.apply(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            } else if ((activeStates[si].bits & 0x10) == 16) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    entity.flags &= ~0x4;
                                    selectSound(si);
                                    entity.slot = currentSlot;
                                    entity.shift = (byte) (entity.slot - currentAction);
                                } else if (context.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        // With bit 0x10 set, XOR 0x30 clears it and toggles 0x20.
                                        // Example: 0x10 becomes 0x20.
                                        activeStates[si].bits ^= 0x30;
                                        entity.flags |= 4;
                                        // Slot 10 is the last of the 11 activeStates entries, so
                                        // it is handled on its own: slot 0 has bits 0x14 cleared
                                        // and 0x28 set. Any other slot advances regs[10] to the
                                        // next one, so si + 1 stays within the array here.
                                        if (si == 10) {
                                            activeStates[0].bits &= ~0x14;
                                            activeStates[0].bits |= 0x28;
                                        } else {
                                            // Advance to the next slot. If encoder.elapsed has not
                                            // reached that slot's cost, step back two, which lands
                                            // one slot before the starting one. If the next slot
                                            // has any of bits 1 or 2 set, skip one further.
                                            // Example from si 4: regs[10] becomes 5, 3 or 6.
                                            si++;
                                            if (encoder.elapsed < activeStates[si].cost) {
                                                si -= 1;
                                                si -= 1;
                                            } else {
                                                if ((activeStates[si].bits & 3) != 0) {
                                                    si += 1;
                                                }
                                            }
                                            regs[10] = si;
                                        }
                                        encoder.apply(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            } else {
                                entity.flags |= 4;
                            }
                        }
                    }
                } else if (event == 0x80) {
                    context.copyAndJoin(1012, entity.typeId, activeStates[regs[10]].icon);
                } else if (event == 2) {
                    if (entity.kind == 3) {
                        int si = entity.slot;
                        // The marker is drawn to the right of the row only in mode 4, for a slot
                        // with bits 1 and 2 clear that is affordable and has a positive count.
                        // Example: x 40 and span 60 place it at 103.
                        if (state.mode == 4
                                && (activeStates[si].bits & 3) == 0
                                && encoder.elapsed >= activeStates[si].cost && activeStates[si].count > 0) {
                            int x = entity.x + entity.span + 3;
                            context.drawSprite(12, 1, 2, x, entity.y, 9);
                        }
                    }
                    if (entity.typeId == 30) {
                        drawHighlight(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 64) {
                    // The focus is saved in regs[11] and regs[12], so event 0x1000 can restore it
                    // through focusAt when regs[12] > -1.
                    if (entity.kind == 1) {
                        regs[12] = state.focusIndex;
                        regs[11] = state.focusCol;
                        int si;
                        // Slot 0 gets bit 16 when elapsed ≥ 8 and bit 32 is clear. Otherwise it
                        // gets bit 4 when elapsed ≥ 3 and bit 8 is clear.
                        if ((si = regs[10]) == 0) {
                            entity.state = 16;
                            if (encoder.elapsed >= 8 && (activeStates[si].bits & 32) == 0) {
                                activeStates[si].bits |= 16;
                            } else {
                                if (encoder.elapsed >= 3 && (activeStates[si].bits & 8) == 0) {
                                    activeStates[si].bits |= 4;
                                }
                            }
                        } else if (si == 1) {
                            entity.state = 17;
                            if (encoder.budget > 0 && (activeStates[si].bits & 8) == 0) {
                                activeStates[si].bits |= 4;
                            }
                        } else if (encoder.elapsed >= activeStates[si].cost && (activeStates[si].bits & 18) == 0) {
                            if (encoder.filled == 0) {
                                activeStates[si].bits |= 4;
                                entity.state = 0;
                            } else {
                                // Slot 2, or a slot with bit 8, is applied at once and moves to
                                // state 10. Other slots are marked with bit 4.
                                if ((activeStates[si].bits & 8) == 8 || si == 2) {
                                    encoder.apply(context, activeStates);
                                    entity.state = 10;
                                } else {
                                    activeStates[si].bits |= 4;
                                    entity.state = 0;
                                }
                            }
                        } else {
                            entity.state = 0;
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
                    // On leaving, the next page is flagged for setup: pageKind 10 sets
                    // actionSlot.needsInit and 14 sets battle.refreshNeeded.
                    if (state.pageKind == 10) {
                        actionSlot.needsInit = true;
                    } else if (state.pageKind == 14) {
                        battle.refreshNeeded = true;
                    }
                } else if (event == 256) {

                    if (entity.typeId == 220) {
                        if (!context.transparent) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 235) {
                        if (gameStage == 2 || state.kinds[state.cursorSlot] != 11) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 409) {
                        if (state.kinds[state.cursorSlot] != 11 && state.kinds[state.cursorSlot] != 10
                                && state.kinds[state.cursorSlot] != 14) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 224) {
                        // && binds tighter than ||. The button gets flags 6 either in stage 4 with
                        // itemId below 8, or when the cursor slot is not kind 10.
                        if (gameStage == 4 && itemId < 8 || state.kinds[state.cursorSlot] != 10) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 222) {
                        if (state.kinds[state.cursorSlot] != 10) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 223) {
                        if (state.kinds[state.cursorSlot] != 14) {
                            entity.flags |= 6;
                        }
                    }
                } else if (event == 64) {
                    if (entity.state == 8) {
                        encoder.reset();
                    }
                }
                break;
            }

            case 0xA: {
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    // When needsInit was set on leaving a page (screen 9, pageKind 10), queueSlot
                    // and attemptCount keep their previous values on re-entry.
                    if (!actionSlot.needsInit) {
                        queueSlot = -1;
                        attemptCount = 0;
                    }
                    if (regs[10] == 3) {
                        selectPage(0, 0);
                    }
                    actionSlot.enterLevel(this, context, encoder, regs[10]);
                } else if (event == 16) {
                    renderer.render(context);
                    actionSlot.leaveLevel(this, context);
                } else if (event == 8) {
                    // A false return from updateLevel ends the round by switching to mode 25.
                    // Pending hits are credited only once canExit() allows it, and the layout is
                    // refreshed after all of them.
                    if (!actionSlot.updateLevel(this, context, encoder, state.elapsed)) {
                        state.setMode(25);
                    } else if (actionSlot.pendingCount > 0) {
                        if (!actionSlot.canExit()) {
                            // wait until the round can be left
                        } else {
                            int amt;
                            for (int i = 0; i < actionSlot.pendingCount; i++) {
                                amt = actionSlot.countHit(this, i);
                                actionSlot.addSlot(this, amt);
                            }
                            actionSlot.refreshLayout(context);
                        }
                    } else if (queueSlot != attemptCount) {
                        actionSlot.selectTrack(this, encoder, attemptCount, channelCount);
                    } else if (actionSlot.phase == 4 || actionSlot.phase == 0) {

                    } else {
                        // The combo counters are cleared before the cursor moves.
                        if (context.hasHeldFlag(2572)) {
                            actionSlot.comboCount = 0;
                            actionSlot.comboTimer = 0;
                            actionSlot.comboStep = 0;
                        }
                        // step over occupied slots in the chosen direction
                        do {
                            if (context.hasHeldFlag(520)) {
                                attemptCount--;
                                channelCount = -1;
                                if (attemptCount < 0) {
                                    attemptCount = actionSlot.slotCount - 1;
                                }
                            } else if (context.hasHeldFlag(2052)) {
                                attemptCount++;
                                channelCount = 1;
                                if (attemptCount >= actionSlot.slotCount) {
                                    attemptCount = 0;
                                }
                            }
                        } while (attemptCount != actionSlot.lastSlot && actionSlot.scoreDigits[attemptCount] != 0);
                        if (queueSlot == -1) {

                        }
                    }
                } else if (event == 0x100) {
                    if (entity.typeId == 30) {
                        if (gameStage == 0) {
                            scrollStart = 0;
                            scrollPos = 0;
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 1) {
                    if (entity.kind == 2) {
                        if (actionSlot.phase == 4) {
                            entity.flags |= 0x4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.kind == 1) {
                        // && binds tighter than ||. The queueSlot test counts only when phase is
                        // not 3.
                        if (actionSlot.phase == 4 || actionSlot.comboCount > 0 || queueSlot == actionSlot.lastSlot
                                && actionSlot.phase != 3) {
                            entity.flags |= 0x4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.typeId == 0x60) {
                        // The panel uses three resting heights. canvasHeight is below the screen,
                        // canvasHeight - 1 - hh is a strip 10 px high, and canvasHeight - h is
                        // fully shown. Example: height 320 and frame height 80 give 320, 309 and
                        // 240.
                        int hh = 10;
                        boolean snap;
                        boolean sliding;
                        int h = context.getFrameHeight(0x60);

                        // snap is true when the panel's target already equals the position
                        // expected for the current phase. It is then sent on to the next position
                        // below.
                        if (actionSlot.phase == 5) {
                            snap = entity.targetY == context.canvasHeight - h;
                        } else if (actionSlot.phase == 4) {
                            snap = entity.targetY == (context.canvasHeight - 1) - hh;
                            entity.flags &= ~0x4;
                        } else if (!actionSlot.panelOpen) {
                            if (actionSlot.phase == 3 || actionSlot.comboCount > 0) {
                                snap = entity.targetY < context.canvasHeight;
                            } else {
                                snap = entity.targetY == context.canvasHeight;
                            }
                            entity.flags &= ~0x4;
                        } else {
                            snap = entity.targetY < context.canvasHeight;
                        }
                        // Docked means the target is exactly the 10 px strip position.
                        panelDocked = entity.targetY == context.canvasHeight - 1 - hh;

                        if (snap) {
                            entity.tick = 0;
                            // Phase 5 moves from fully shown to the strip and then hands over to
                            // nextPhase. Phase 4 moves from the strip up to fully shown. prevPos
                            // always keeps the old target.
                            if (actionSlot.phase == 5) {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) ((context.canvasHeight - 1) - hh);
                                actionSlot.phase = actionSlot.nextPhase;
                            } else if (actionSlot.phase == 4) {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) (context.canvasHeight - h);
                            } else if (!actionSlot.panelOpen) {
                                if (actionSlot.phase == 3 || actionSlot.comboCount > 0) {
                                    entity.prevPos = entity.targetY;
                                    entity.targetY = (short) context.canvasHeight;
                                } else {
                                    entity.prevPos = entity.targetY;
                                    entity.targetY = (short) ((context.canvasHeight - 1) - hh);
                                }
                            } else {
                                entity.prevPos = entity.targetY;
                                entity.targetY = (short) context.canvasHeight;
                            }
                        }

                        // Sliding happens only in phase 4, with more than one stage, and only
                        // after the panel has actually reached its fully shown height. Otherwise
                        // slideX parks at -10.
                        sliding = actionSlot.phase == 4 && actionSlot.stageCount > 1
                                && entity.y == context.canvasHeight - h;

                        if (sliding) {
                            if (actionSlot.slideX < 5) {
                                actionSlot.slideX = adjustPitch(actionSlot.slideX, 5, 25);
                            }
                        } else {
                            actionSlot.slideX = -10;
                        }
                    } else if (entity.typeId == 30) {
                        if (gameStage == 0) {
                            if (actionSlot.phase == 0) {
                                if ((entity.flags & 4) == 4) {
                                    scrollStart = 0;
                                    scrollPos = 0;
                                    entity.tick = 0;
                                    entity.flags &= ~0x4;
                                }
                                if (context.hasHeldFlag(1040)) {
                                    actionSlot.onInput(this, context, encoder, 1);
                                }
                                updateScrollOffset();
                                if (entity.x == entity.startX) {
                                    entity.slot = adjustPitch(entity.slot, 0, 3);
                                } else {
                                    entity.slot = context.canvasWidth;
                                }
                            } else {
                                entity.flags |= 0x4;
                            }
                        }
                    } else if (entity.typeId == 91) {
                        if (actionSlot.phase != 0) {
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 0x40) {
                    actionSlot.onInput(this, context, encoder, entity.kind);
                } else if (event == 0x400) {
                    if (entity.typeId == 91) {
                        actionSlot.grid.draw(context, entity.x, 0);
                    } else if (entity.typeId == 90) {
                        actionSlot.drawHud(this, context, encoder, entity.x, entity.y - 10);
                    }
                } else if (event == 2) {
                    if (entity.typeId == 0x60) {
                        if (actionSlot.phase == 4) {
                            int h = context.getFrameHeight(0x60);
                            int x = context.canvasWidth / 2;
                            int y = entity.y + h / 2;
                            int spS = actionSlot.stageIndex < 6 ? 0 : 1;
                            context.setMode(138);
                            context.drawSprite(98, spS, 2, x - 50, y + 1, 34);
                            // The stage string id is offset by stageIndex. Example: stage 3 draws
                            // string 275.
                            context.drawString(272 + actionSlot.stageIndex, x, y + 3, 0xFFFFFF,
                                    18);
                            context.drawSprite(97, 1, 6, x, entity.y, 0x11);
                            context.drawSprite(97, 4, 6, actionSlot.slideX, y + 3, 10);
                            // The side sprites mirror each other about the centre: the left one
                            // sits at slideX and the right one at canvasWidth - slideX.
                            context.drawSprite(97, 5, 6, context.canvasWidth - actionSlot.slideX, y + 3, 0x22);
                        } else {
                            context.drawSprite(97, 0, 6, context.canvasWidth / 2, entity.y, 0x11);
                        }
                    } else if (entity.typeId == 90) {
                        actionSlot.drawOverlay(this, context, encoder, entity.x, entity.y - 6);
                    } else if (entity.typeId == 91) {
                        context.drawFrame(92, entity.x, entity.y + 16, 0xc);
                        if (actionSlot.variant == 128) {
                            context.drawFrame(93, entity.x, 0, 0x9);
                            context.drawFrame(94, entity.x, 0, 0x9);
                        } else {
                            context.drawFrame(93, entity.x - 60, 0, 0x9);
                            context.drawFrame(95, entity.x, 0, 0x9);
                        }
                        actionSlot.drawTitle(context, entity.x, entity.y);
                    } else if (entity.typeId == 30) {
                        if (gameStage == 0)
                            drawHighlight(entity.x, entity.y, entity.startX);
                    }
                }
                break;
            }
            case 0xB: {
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    combatMenu.start(this, context);
                } else if (event == 16) {
                    combatMenu.stop(context);
                } else if (event == 8) {
                    combatMenu.tick(this, context, encoder, state.elapsed);
                } else if (event == 2) {
                    if (entity.typeId == 0x2A) {
                        combatMenu.draw(this, context, encoder, entity.x, entity.y);
                    }
                } else if (event == 1) {

                    if (entity.kind == 3) {
                        // In combat mode 7 the first tick after flag 4 clears it, resets the tick
                        // and sets 0x10. In other modes flag 4 is set.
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
                        if (combatMenu.kind == 15) {
                            entity.flags &= ~0x4;
                            // The frame alternates every second. Example: elapsedTime 1500 gives
                            // frame 1.
                            entity.frame = (byte) (elapsedTime / 1000 & 1);
                        } else
                            entity.flags |= 0x4;
                    }
                } else if (event == 0x40) {
                    resetSelection();
                    if (entity.kind == 2) {
                        context.decodeToScratch(1043);
                        if (regs[10] == -1) {
                            entity.state = 8;
                        } else {
                            combatMenu.mode = 7;
                        }
                    }
                }
                break;
            }
            case 0xC: {

                if (event == 4) {
                    context.loadFrames(20);
                    loadTrack(selectedTrack);
                } else if (event == 16) {
                    resetSelection();
                    context.releaseFrames(20);
                } else if (event == 0x100) {
                    // Restarts the title-scroll delay whenever the page's entities are set up.
                    moveTicks = -1000;
                    if (entity.typeId == 241) {
                        // Frame 1 marks a track that is already queued. When the queue is full, an
                        // unqueued track's button gets flags 6 instead.
                        if (findIndex(selectedTrack) != -1) {
                            entity.frame = 1;
                        } else if (encoder.filled == encoder.capacity) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 239) {
                        entity.slot = encoder.filled;
                        for (int i = 0; i < 4; i++) {
                            // hitPoints and hitLevels are copied here once so the draw pass does
                            // not read the track again.
                            hitPoints[i] = encoder.tracks[selectedTrack].values[i];
                        }
                    } else if (entity.typeId == 0x1E1) {
                        entity.slot = findIndex(selectedTrack);
                        context.min(1014, encoder.slotOf(selectedTrack));
                        for (int i = 0; i < 4; i++) {
                            hitLevels[i] = findBand(encoder.tracks[selectedTrack].weights[i]);
                        }
                    } else if (entity.typeId == 0xF5) {
                        if (!context.dirty) {
                            entity.flags |= 6;
                        }
                    }
                } else if (event == 8) {
                    moveTicks += state.elapsed;
                } else if (event == 0x80) {
                    if (entity.typeId == 239) {
                        context.appendEscaped(1012, entity.typeId, entity.slot, encoder.capacity);
                    } else if (entity.typeId == 0x1E1) {
                        context.copyStringFrom(1012, 1014);
                    }
                } else if (event == 1) {
                    if (entity.kind == 3 || entity.kind == 7) {
                        if (selectedTrack == -1) {
                            entity.flags |= 6;
                        }
                    } else if (entity.typeId == 246) {
                        if (selectedTrack == -1) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 4;
                        }
                    } else if (entity.typeId == 5) {
                        if (selectedTrack == -1) {
                            entity.flags |= 4;
                        }
                    }
                } else if (event == 0x400) {
                    if (entity.typeId == 0x1E1) {
                        int barBase = entity.y - entity.height / 2;
                        int barMax = barBase + context.lineHeight + entity.height;
                        context.playTrack(8, barBase, context.canvasWidth - 16, barMax - barBase + 1, 0xB83D, 0x1B2256);
                        int secW = 0;
                        int bodyColor = 0x1B2256;
                        int capX = 30;

                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        context.playSound(capX, barBase, capX, barMax, bodyColor);

                        for (int i = 1; i <= 4; i++) {
                            secW = context.canvasWidth - 9 - pipStep * i;
                            context.playSound(secW, barBase, secW, barMax, bodyColor);
                        }

                        // secW holds the leftmost separator after the loop, at i = 4. Example:
                        // canvasWidth 240 and pipStep 13 give secW 179 and titleMaxW 148. The
                        // viewport then starts at 31, one pixel right of capX.
                        int titleMaxW = secW - capX - 1;

                        // scroll a title that does not fit its column
                        if (moveTicks >= 0) {
                            int tw = context.getTextWidth(1014, entity.label);
                            if (tw >= titleMaxW) {
                                // Scroll speed is one pixel per 25 ms, 40 px per second. Once the
                                // step passes twice the text width, moveTicks restarts at 0.
                                // Between tw and 2·tw the step is shifted down by 2·tw and goes
                                // negative, so the title comes back in from the other side.
                                // Example: tw 100, moveTicks 3000 gives step 120, then -80.
                                int scrollStep = moveTicks / 25;
                                if (scrollStep > tw * 2) {
                                    moveTicks = 0;
                                }
                                if (scrollStep > tw) {
                                    scrollStep -= tw * 2;
                                }
                                entity.x -= scrollStep;
                            }
                        }

                        context.setViewport(31, 0, titleMaxW, 0);
                    }
                } else if (event == 0x2) {
                    if (entity.typeId == 239) {
                        int orbStep = context.getFrameWidth(20) / 3 + 1;
                        context.drawString(240, context.canvasWidth / 4, entity.y, 0xffff00, 0x11);
                        for (int i = 0; i < 4; i++) {
                            int level = hitPoints[3 - i];
                            // Thresholds: below 45 uses icon 0, 45 to 84 uses icon 1, 85 and above
                            // uses icon 2. Index 3 - i puts hitPoints[0] leftmost.
                            int icon = level < 45 ? 0 : (level < 85 ? 1 : 2);
                            context.drawSprite(20, icon, 3, context.canvasWidth - 9 - orbStep * i,
                                    entity.y + context.lineHeight, 0x24);
                        }
                    } else if (entity.typeId == 0x1E1) {
                        // Replaces the title-column viewport set during event 0x400 before the
                        // icon and pips are drawn.
                        context.setViewport(0, 0, 0, 0);
                        int icon = entity.slot == -1 ? 0 : 1;
                        context.drawSprite(22, icon, 2, 13, entity.y + context.lineHeight / 2, 0xa);

                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        for (int i = 0; i < 4; i++) {
                            int level = hitLevels[3 - i];
                            context.drawSprite(21, level, 6, context.canvasWidth - 9 - pipStep * i,
                                    entity.y + context.lineHeight / 2,
                                    34);
                        }
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 2) {
                        context.decodeToScratch(1043);
                    } else if (entity.typeId == 241) {
                        int found;
                        // Toggles queue membership. A track that is not queued is appended at
                        // filled, which then increases; a queued one is removed. Appending relies
                        // on event 256 giving this button flags 6 once filled equals capacity.
                        if ((found = findIndex(selectedTrack)) == -1) {
                            encoder.queue[encoder.filled++] = (byte) selectedTrack;
                        } else {
                            encoder.remove(found);
                        }
                    } else if (entity.typeId == 295) {
                        // The track's values feed both trackValues and mixFreq, its weights go to
                        // mixLevel, and its cost becomes selectedFreq.
                        queueSlot = findIndex(selectedTrack);
                        for (int i = 0; i < 4; i++) {
                            trackValues[i] = encoder.valueAt(selectedTrack, i);
                            mixFreq[i] = trackValues[i];
                            mixLevel[i] = encoder.tracks[selectedTrack].weights[i];
                        }
                        selectedFreq = encoder.tracks[selectedTrack].cost;
                    } else if (entity.typeId == 0xF3) {
                        removeTrack(selectedTrack);
                    } else if (entity.typeId == 0xF4) {
                        queueSlot = findIndex(selectedTrack);
                        context.copyString(envEntries, encoder.slotOf(selectedTrack));
                    } else if (entity.typeId == 0xF5) {
                        for (int i = 0; i < 4; i++) {
                            // Loads the track's weights into hist as a preset. presetPending is
                            // consumed on screen 0x1C.
                            hist[i] = encoder.tracks[selectedTrack].weights[i];
                        }
                        selectedFreq = encoder.tracks[selectedTrack].cost;
                        presetPending = true;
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
                        reset();
                        selectPage(1, 0);
                    }
                }
                break;
            }
            case 0xE: {
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                onMouseEvent(msgId, entityIndex, event);
                break;
            }
            case 0xF: {
                if (event == 4) {
                    state.locked = true;
                    buildOutput(true);
                } else if (event == 16) {
                    state.locked = false;
                    resetSelection();
                } else if (event == 0x100) {
                    if (entity.typeId == 0x17)
                    {
                        // Rating thresholds: below 45 gives frame 0, 45 to 84 gives frame 1, 85
                        // and above gives frame 2. Flag 0x10 is set with the new frame.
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
                    // widest. y is 312 + width / 17, so widths 0 to 16 give 312 and 17 gives 313.
                    int x = 0;
                    for (int i = 0; i < state.entityCount; i++) {
                        // rating entities (305-308)
                        Entity e = state.entities[i];
                        if (e.typeId >= 305 && e.typeId <= 308) {
                            int w = battle.widths[e.typeId - 305];
                            int y = 312 + w / 0x11;
                            context.appendPair(1012, e.typeId, i, y);
                            int textW = 0;
                            if ((textW = context.getTextWidth(1012, e.label)) > x) {
                                x = textW;
                            }
                        }
                    }
                    // Second pass: every rating entity gets the same left edge, centring the
                    // widest label. Example: canvasWidth 240 and widest 100 give 70. Event 1024
                    // copies it into x.
                    int centerX = context.canvasWidth / 2;
                    x = centerX - x / 2;
                    for (int i = 0; i < state.entityCount; i++) {
                        Entity e = state.entities[i];
                        if (e.typeId >= 305 && e.typeId <= 308) {
                            e.slot = x;
                        }
                    }
                } else if (event == 0x80) {
                    // Valid only for typeIds 305 to 308, because the width index is typeId - 305.
                    int index = battle.widths[entity.typeId - 305];
                    int y = 312 + index / 0x11;
                    context.appendPair(1012, entity.typeId, index, y);
                } else if (event == 1024) {
                    if (entity.typeId >= 305 && entity.typeId <= 308) {
                        entity.x = (short) entity.slot;
                    }
                } else if (event == 64) {
                    if (entity.kind == 1) {
                        if (selectedTrack == -1) {
                            envEntries[0] = 0;
                        } else {
                            context.copyString(envEntries, encoder.slotOf(selectedTrack));
                        }
                    }
                }
                break;
            }
            case 0x10: {
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                if (event == 4) {
                    state.locked = true;
                    context.loadFrames(20);
                } else if (event == 16) {
                    state.locked = false;
                    context.releaseFrames(20);
                } else if (event == 0x100) {
                    if (entity.kind == 3) {
                        if (entity.typeId == 298) {
                            // The entry with typeId 298 gets flags 6 once nextId reaches 40.
                            if (encoder.nextId == 40) {
                                entity.flags |= 0x6;
                            }
                        } else {
                            // Row typeIds from 481 upwards stand for list positions: typeId 481 +
                            // n shows track n when n < nextId. Example: 484 becomes typeId 481
                            // with slot 3. Rows past nextId are given flags 6.
                            entity.typeId -= 481;
                            if (entity.typeId < encoder.nextId) {
                                entity.slot = entity.typeId;
                                entity.typeId = 481;
                            } else {
                                entity.flags |= 0x6;
                            }
                        }
                        state.scrollY = context.canvasHeight - 20;
                    }
                } else if (event == 0x1000) {
                    // Restores the focus saved on activation (see event 0x40) once only, then
                    // clears the request.
                    if (pendingFocusIndex > -1) {
                        state.focusAt(pendingFocusColumn, pendingFocusIndex);
                        pendingFocusIndex = -1;
                    }
                    moveTicks = -1000;
                } else if (event == 8) {
                    moveTicks += state.elapsed;
                    // Held flag 8323 restarts the one-second delay before the title scrolls.
                    if (context.hasHeldFlag(8323)) {
                        moveTicks = -1000;
                    }
                } else if (event == 1) {
                    // s keeps only bits 4 and 16 of slot 0. A value of 4 starts action 731, and 16
                    // or 20 starts action 743.
                    int s = activeStates[0].bits & (4 | 16);
                    if (entity.typeId == 30) {
                        if (state.mode == 4 && s != 0) {
                            if ((entity.flags & 4) == 4) {
                                entity.tick = 0;
                                startAction(s == 4 ? 731 : 743, -1);
                                // The test reads currentAction, not s.
                                if (currentAction == 743) {
                                    // &= 4 clears every bit of slot 10 except bit 4 before bit 8
                                    // is set.
                                    activeStates[10].bits &= 4;
                                    activeStates[10].bits |= 8;
                                }
                                entity.flags &= ~0x4;
                            } else {
                                if (context.hasHeldFlag(1040)) {
                                    if (nextLine()) {
                                        if (s == 4) {
                                            activeStates[0].bits ^= 0xc;
                                        } else {
                                            activeStates[0].bits ^= 0x30;
                                        }
                                        entity.flags |= 4;
                                        renderer.render(context);
                                        encoder.apply(context, activeStates);
                                    }
                                } else {
                                    updateScrollOffset();
                                }
                            }
                        }
                    } else if (entity.kind == 1 || entity.kind == 2) {
                        if (state.mode == 4 && s != 0) {
                            entity.flags |= 4;
                        } else {
                            entity.flags &= ~0x4;
                        }
                    }
                } else if (event == 0x80) {
                    if (entity.typeId == 239) {
                        context.appendEscaped(1012, entity.typeId, encoder.filled, encoder.capacity);
                    } else if (entity.typeId == 0x1E1) {
                        context.min(1012, encoder.slotOf(entity.slot));
                    }
                } else if (event == 0x400) {
                    if (entity.kind == 3) {
                        int barBase = entity.y - entity.height / 2;
                        int barMax = barBase + context.lineHeight + entity.height;

                        // The focused row is drawn in 0xB83D. Other rows with typeId 0x1E1
                        // alternate colours by slot parity.
                        if (entityIndex == state.focusIndex || entity.typeId == 0x1E1) {
                            // focused rows are highlighted, other rows alternate colours
                            int color = entityIndex == state.focusIndex ? 0xB83D
                                    : ((entity.slot & 1) == 0 ? 0x5499 : 0x6679C2);
                            context.playTrack(8, barBase, context.canvasWidth - 16, barMax - barBase + 1, color,
                                    0x1B2256);
                        }

                        if (entity.typeId == 0x1E1) {
                            int secW = 0;
                            int bodyColor = 0x1B2256;
                            int capX = 30;

                            int pipStep = context.getFrameWidth(21) / 6 + 1;

                            context.playSound(capX, barBase, capX, barMax, bodyColor);

                            for (int i = 1; i <= 4; i++) {
                                secW = context.canvasWidth - 9 - pipStep * i;
                                context.playSound(secW, barBase, secW, barMax, bodyColor);
                            }

                            int titleMaxW = secW - capX - 1;

                            if (entityIndex == state.focusIndex && moveTicks >= 0) {
                                int tw = context.measureStringAt(encoder.slotOf(entity.slot), 0, entity.label);

                                if (tw >= titleMaxW) {
                                    int scrollStep = moveTicks / 25;
                                    if (scrollStep > tw * 2) {
                                        moveTicks = 0;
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
                        Entity ent = state.entities[state.focusIndex];
                        int ind = ent.slot;
                        int orbStep = context.getFrameWidth(20) / 3 + 1;
                        context.drawString(240, context.canvasWidth / 4, entity.y, 0xffff00, 0x11);
                        // The orbs are skipped when focus is on the entity right after this one.
                        if (state.focusIndex != entityIndex + 1) {
                            for (int i = 0; i < 4; i++) {
                                byte level = encoder.tracks[ind].values[3 - i];
                                // Thresholds: below 45 uses icon 0, 45 to 84 uses icon 1, 85 and
                                // above uses icon 2.
                                int icon = level < 45 ? 0 : (level < 85 ? 1 : 2);
                                context.drawSprite(20, icon, 3, context.canvasWidth - 9 - orbStep * i,
                                        entity.y + context.lineHeight, 0x24);
                            }
                        }
                    } else if (entity.typeId == 0x1E1) {
                        context.setViewport(0, 0, 0, 0);
                        int icon = findIndex(entity.slot) == -1 ? 0 : 1;
                        context.drawSprite(22, icon, 2, 13, entity.y + context.lineHeight / 2, 0xa);
                        int slot = entity.slot;

                        int pipStep = context.getFrameWidth(21) / 6 + 1;

                        // i = 0 is drawn rightmost with weight 3, so the weights read 0 to 3 from
                        // left to right.
                        for (int i = 0; i < 4; i++) {
                            int level = findBand(encoder.tracks[slot].weights[3 - i]);
                            context.drawSprite(21, level, 6, context.canvasWidth - 9 - pipStep * i,
                                    entity.y + context.lineHeight / 2,
                                    34);
                        }
                    } else if (entity.typeId == 30) {
                        drawHighlight(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 3) {
                        if (entity.typeId == 298) {
                            showNextList();
                        } else if (entity.typeId == 0x1E1) {
                            selectedTrack = entity.slot;
                            pendingFocusIndex = state.focusIndex;
                            pendingFocusColumn = state.focusCol;
                        }
                    } else if (entity.kind == 2) {
                        encoder.commit(context);
                        encoder.apply(context, activeStates);
                    }
                }

                break;
            }

            case 0x11: {
                if (event == 4) {
                    sprites.open(this, context, encoder);
                } else if (event == 16) {
                    sprites.close(context);
                    encoder.apply(context, activeStates);
                } else if (event == 0x1) {
                    if (entity.kind == 1) {
                        if (sprites.canBuy(encoder)) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 0x4;
                        }
                    } else if (entity.kind == 2) {
                        // Bit 4 of activeStates[1] gates the shop: while it is set, tick, draw and
                        // buy do nothing.
                        if ((activeStates[1].bits & 4) == 0) {
                            entity.flags &= ~0x4;
                        } else {
                            entity.flags |= 0x4;
                        }
                    } else if (entity.typeId == 55) {

                        if ((activeStates[1].bits & 4) != 0) {
                            entity.flags |= 0x4;
                        } else if ((entity.flags & 4) == 4) {
                            entity.tick = 0;
                            entity.flags &= ~0x4;
                        }
                    } else if (entity.typeId == 30) {
                        if (state.mode == 4) {
                            int s;
                            // Frames 41 are loaded when the action starts and released when the
                            // line is confirmed, so each load is paired with one release.
                            if ((s = activeStates[1].bits & 4) == 4) {
                                if ((entity.flags & 4) == 4) {
                                    entity.tick = 0;
                                    startAction(401, -1);
                                    context.loadFrames(41);
                                    entity.flags &= ~0x4;
                                } else {
                                    if (context.hasHeldFlag(1040)) {
                                        if (nextLine()) {
                                            activeStates[1].bits ^= 0xc;
                                            entity.flags |= 4;
                                            renderer.render(context);
                                            context.releaseFrames(41);
                                            encoder.apply(context, activeStates);
                                        }
                                    } else {
                                        updateScrollOffset();
                                    }
                                }
                            }
                        }
                    }
                } else if (event == 0x8) {
                    if ((activeStates[1].bits & 0x4) == 0) {
                        int e1 = context.getHeldFlags(10895, state.elapsed);
                        sprites.tick(this, context, encoder, state.elapsed, e1);
                    }
                } else if (event == 0x2) {
                    if (entity.typeId == 54) {
                        if ((activeStates[1].bits & 4) == 0) {
                            sprites.draw(this, context, encoder, entity.x, entity.y);
                        }
                    } else if (entity.typeId == 56) {
                        int f = context.getFrameWidth(56);
                        context.setMode(136);
                        context.drawString(186, entity.x + f - 65,
                                entity.y + 15, 0xffffff, 18);
                        // The budget is formatted into buffer 1012 and drawn under the label.
                        context.copyAndJoin(1012, 372, encoder.budget);
                        context.drawString(1012, entity.x + f - 14,
                                entity.y + 36, 0xffffff,
                                34);
                    } else if (entity.typeId == 30) {
                        drawHighlight(entity.x, entity.y, entity.startX);
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 1) {
                        if ((activeStates[1].bits & 4) == 0) {
                            sprites.buy(this, encoder);
                        }
                    } else if (entity.kind == 2) {
                        context.decodeToScratch(1043);
                    }
                }
                break;
            }

            case 0x12: {
                if (event == 4) {
                    state.locked = true;
                } else if (event == 16) {
                    state.locked = false;
                    context.writeInts(regs, 13);
                } else if (event == 0x100) {
                    if (entity.typeId == 167) {
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        return;
                    }
                } else if (event == 0x40) {
                    if (entity.typeId == 226) {
                        context.initialized = regs[5] == 1;
                    } else if (entity.typeId == 228) {
                        context.effectsEnabled = regs[6] == 1;
                        lastScore = 500;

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

                        // Values 0 to 5 map to fixed typeIds. Any other value leaves typeId
                        // unchanged.
                        int screenType = regs[14];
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
                    if (entity.typeId == 5) {

                        entity.flags &= ~0x4;

                        // Rotation 0 sets flag 4 with the frame unchanged. Rotation 2 gives frame
                        // 1, 1 gives frame 2, and 3 gives frame 0.
                        if ((state.rotation & 3) == 0) {
                            entity.flags |= 4;
                        } else if ((state.rotation & 3) == 2) {
                            entity.frame = 1;
                        } else if ((state.rotation & 3) == 1) {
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

                        if ((state.rotation & 3) == 0) {
                            entity.flags |= 4;
                        } else if ((state.rotation & 3) == 2) {
                            entity.frame = 1;
                        } else if ((state.rotation & 3) == 1) {
                            entity.frame = 2;
                        } else {
                            entity.frame = 0;
                        }
                    }
                } else if (event == 0x80) {
                    context.formatText(1012, entity.typeId, context.labels);
                }
                break;
            }
            case 0x16: {
                if (event == 4) {
                    state.locked = true;
                    regs[14] = 0;
                } else if (event == 16) {
                    state.locked = false;
                } else if (event == 0x8) {
                    int screenType = regs[14];
                    // Wraps within 0 to 2: back from 0 gives 2, forward from 2 gives 0.
                    if (context.hasHeldFlag(520)) {
                        screenType--;
                        if (screenType < 0)
                            screenType = 2;
                    } else if (context.hasHeldFlag(2052)) {
                        screenType++;
                        if (screenType >= 3)
                            screenType = 0;
                    }
                    regs[14] = screenType;
                } else if (event == 0x100) {
                    if (entity.typeId == 0x393) {
                        entity.value = 1;
                    }
                } else if (event == 0x1) {
                    int screenType = regs[14];
                    if (entity.typeId == 912) {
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
                        // The result is cached in archiveReady and consumed by screen 0x1C.
                        archiveReady = context.archive.isReady();
                        if (archiveReady) {

                            entity.state = 28;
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
                        // Width comes from startX to endX, and height from targetY down to
                        // prevPos.
                        int w = entity.endX - entity.startX;
                        int h = entity.prevPos - entity.targetY;
                        setInputArea(entity.startX, entity.targetY, w, h, 136);
                    }
                } else if (event == 0x1) {
                    if (entity.kind == 1) {
                        if (context.getLength(inputBuffer) > 0) {
                            entity.flags &= ~0x4;
                            entity.state = 16;
                        } else {
                            entity.flags |= 0x4;
                            entity.state = 0;
                        }
                    } else if (entity.typeId == 471) {
                        handleInput(state.elapsed);
                        entity.frame = (byte) lastY;
                    }
                } else if (event == 0x2) {
                    if ((entity.flags & 0x1) == 1) {
                        drawInputLine();
                    }
                } else if (event == 0x40) {
                    if (entity.kind == 1) {
                        if (context.getLength(inputBuffer) > 0) {
                            // A new track takes nextId, which then increases. queueSlot -2 appends
                            // when there is room, -1 leaves the track unqueued, and 0 or more
                            // overwrites that queue position.
                            if (selectedTrack == -1) {
                                selectedTrack = encoder.nextId++;
                            }

                            if (queueSlot == -2) {
                                if (encoder.filled < encoder.capacity) {
                                    queueSlot = encoder.filled++;
                                }
                            }
                            if (queueSlot > -1) {
                                encoder.queue[queueSlot] = (byte) selectedTrack;
                            }

                            // stores the typed name for the track
                            encoder.load(context, selectedTrack, inputBuffer);
                            // When entry 24 is kind 12, the whole encoder is committed instead of
                            // only this track.
                            if (state.kinds[24] == 12) {
                                encoder.commit(context);
                            } else {
                                saveTrack(selectedTrack);
                            }
                            resetSelection();
                        }
                    }
                }
                break;
            }
            case 0x19: {
                if (dispatchEvent(msgId, entityIndex, event)) {
                    break;
                }
                onWidgetEvent(msgId, entityIndex, event);
                break;
            }
            case 0x1A: {
                onTimerEvent(msgId, entityIndex, event);
                break;
            }
            case 0x1B: {
                handleEvent(msgId, entityIndex, event);
                break;
            }
            case 0x1C: {
                if (event == 4) {
                    state.locked = true;
                    context.loadFrames(20);
                } else if (event == 16) {
                    // Leaving drops any offer that was not accepted.
                    presetPending = false;
                    archiveReady = false;
                    state.locked = false;

                } else if (event == 256) {
                    if (entity.typeId == 172) {
                        if (!(presetPending || archiveReady)) {
                            // nothing pending
                        } else {
                            entity.frame = 1;
                        }
                    }
                } else if (event == 64) {
                    if (entity.kind == 1) {
                        // A pending preset is accepted before an archive, one per activation.
                        if (presetPending) {
                            entity.state = 0;
                            presetPending = false;
                            presetAccepted = true;
                        } else if (archiveReady) {
                            entity.state = 0;
                            archiveReady = false;
                            archiveAccepted = true;
                        }
                    }
                }
                break;
            }
            case 0x1D: {
                if (event == 64) {
                    if (entity.typeId == 0x1DB) {
                        // Combines the effects of 0x1DE, 0x1DF and 0x1E0, and also resets
                        // pageCount and the stage. store runs before commit, as in 0x1E0.
                        encoder.budget = 1_000_000;
                        encoder.reserve = encoder.budget;
                        clearSavedLevels();
                        encoder.elapsed = 9;
                        applyFlags(63, 3);
                        for (int i = 0; i < 7; i++) {
                            encoder.clearSlot(i);
                        }
                        // Sets the low six bits. Slots 0 to 6, seven in all, were cleared just
                        // before.
                        encoder.slotMask |= 0x3f;
                        encoder.capacity = 12;
                        encoder.store(context);
                        encoder.commit(context);
                        pageCount = 32704;
                        gameStage = 0;
                        // The stage is mirrored into regs[3] before regs is written out.
                        regs[3] = gameStage;
                        context.writeInts(regs, 13);
                        // Same slot-0 transition as the wrap from slot 10 on screen 8.
                        activeStates[0].bits &= ~0x14;
                        activeStates[0].bits |= 0x28;
                        encoder.apply(context, activeStates);
                    } else if (entity.typeId == 0x1DC) {
                        encoder.elapsed = 1;
                        activeStates[2].cost = 0;
                        gameStage = 0;
                        regs[3] = gameStage;
                        context.writeInts(regs, 13);
                        activeStates[0].bits &= ~0x14;
                        activeStates[0].bits |= 0x28;
                        encoder.apply(context, activeStates);
                    } else if (entity.typeId == 0x1DD) {
                        pageCount = 32704;
                    } else if (entity.typeId == 0x1DE) {
                        encoder.budget = 1_000_000;
                        encoder.reserve = encoder.budget;
                        encoder.apply(context, activeStates);
                    } else if (entity.typeId == 0x1DF) {
                        clearSavedLevels();
                        encoder.elapsed = 9;
                        applyFlags(63, 3);
                        for (int i = 0; i < 7; i++) {
                            encoder.clearSlot(i);
                        }
                        encoder.slotMask |= 0x3f;
                        encoder.capacity = 12;
                        encoder.apply(context, activeStates);
                    } else if (entity.typeId == 0x1E0) {
                        encoder.store(context);
                        encoder.commit(context);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

}
