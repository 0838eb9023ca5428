package unnamed;

// Scrolling text lines and per-screen widget event handlers
public final class GameController
{
    public ResourceManager       context;
    public GameSession                state;
    public Level              encoder;
    public ViewRenderer            renderer;
    public StatsPanel             battle;
    public Round          actionSlot;
    public int[]                   registers = new int[17];
    public boolean                active;
    public boolean                counter;
    public boolean                active2;

    public int[]                   hist = new int[4];
    public int[]                   history = new int[4];
    public int                days;
    public int[]                   bases = new int[4];

    public SlotInfo[]              activeStates = new SlotInfo[11];
    public SlotInfo[]              backupStates = new SlotInfo[11];
    public SlotInfo[]              bulletTiles = new SlotInfo[6];

    public int                attemptCount;
    public int              channelCount;
    public byte[]                  header = new byte[13];
    public int       frameCount;
    public int         currentLine;
    public int              currentAction;
    public int          comboCount2;
    public int          auxCounter;
    public int          alphaLevel;
    public int              cameraX;
    public int            bitCount;
    public boolean                overflow;
    public int          activeIndex;
    public int          hiScore;
    public int               mouseX;
    /**
     * Entries 0 to 2 hold a saved copy of registers 7 to 9.
     */
    public int[]                   digits = new int[10];
    public DrawOffset              bounds;
    public byte                   flags;
    public int             countdown;
    public int             anchorY;
    public int                bossPhase;
    /**
     * These are the entries shown in turn by the scrolling list; only entries above 0 are shown.
     */
    public int[]                   counts2 = new int[10];
    public int[]                   history2 = new int[40];
    public int                   index;
    /**
     * drainBuffer checks these masks in order, and index is its place in that sequence.
     */
    public int[]                   masks = new int[4];
    public final boolean canContinue()
    {
        return true;
    }
    // Starts showing lines from 'from' up to 'to'; -1 takes the frame count of 'from'
    public final void initLine(int from, int to)
    {
        // This value holds only during the call; it is replaced by 'to' at the end.
        currentAction = currentLine;
        int     heapPtr = 1014;

        if(to == -1)
        {
            to = from + context.getFrameCount(from);
        }

        comboCount2 = 0;
        auxCounter = 0;
        hiScore = 0;
        alphaLevel = 104;
        cameraX = context.getAdvance(138) * 4;

        int     msgPtr = translateInput(from, heapPtr);
        bitCount = context.countLines(msgPtr, 138, alphaLevel);
        // overflow is set when the count for this line exceeds four times the advance of 138.
        overflow = bitCount > cameraX;


        handleKeyState(from);

        currentLine = from;
        currentAction = to;
        // busy stays set until nextLine passes the last line.
        state.busy = true;
    }
    // Returns true once the last line has been passed
    public final boolean nextLine()
    {
        // While overflow is set the line does not advance, and auxCounter gets the negative
        // excess. For example, cameraX 40 and bitCount 52 give -12.
        if(overflow)
        {
            auxCounter = cameraX - bitCount;
            return false;
        }

        // clearCrc is skipped on screen 14 and while active is set.
        if(!active && state.screen != 14)
        {
            context.clearCrc();
        }

        int     topLine = currentLine + 1;

        // This is set before the end check so that currentLine is left at the end value when the
        // end is reached. Otherwise topLine replaces it below.
        currentLine = currentAction;

        // 'to' is exclusive: a span from 3 to 5 shows lines 3 and 4.
        if(topLine >= currentAction)
        {
            hiScore = -1;
            state.busy = false;

            if(activeIndex != -1)
            {
                // The frame set released is 32 + activeIndex - 1, so activeIndex 3 releases 34.
                context.releaseFrames(32 + activeIndex - 1);
            }

            activeIndex = -1;
            return true;
        }

        comboCount2 = 0;
        auxCounter = 0;
        hiScore = 0;

        int     llMsgPtr = translateInput(topLine, 1014);

        bitCount = context.countLines(llMsgPtr, 138, alphaLevel);
        overflow = bitCount > cameraX;

        handleKeyState(topLine);
        currentLine = topLine;

        return false;
    }
    /**
     * This returns true while masks are held on consecutive calls in order. The fourth match plays
     * cue 29 and restarts at masks[0], and any miss restarts the sequence.
     */
    public final boolean drainBuffer()
    {
        // index advances even on a miss, but the else branch puts it back to 0.
        if(context.hasHeldFlag(masks[index++]))
        {
            if(index == 4)
            {
                index = 0;
                state.playCue(29);
            }

            return true;
        }
        else
        {
            index = 0;
            return false;
        }
    }
    public final void onWidgetEvent(int action, int handle, int src)
    {
        Widget o = state.widgets[handle];

        // src 4 pauses and loads frames 24. src 16 unpauses and releases them, so the two branches
        // must stay paired.
        if(src == 4)
        {
            state.paused = true;
            context.loadFrames(24);
            renderer.setup(context, registers[7], registers[8], registers[9]);

            Round         o2 = actionSlot;
            int     xp;

            for(int k = 0; k < 10; k++)
            {
                // Entries 0 to 6 start at 0 and entries 7 to 9 start at -1. The scroll in the src
                // 8 branch skips any entry not above 0.
                counts2[k] = k > 6 ? -1 : 0;
            }

            for(int k = 0; k < 10; k++)
            {
                if(k >= 4 && k <= 6)
                {
                    // Entries 4 to 6 are summed into counts2[3]. Entry 6 is also rolled below.
                    counts2[3] += o2.counts[k];
                }

                switch(k)
                {
                    case 1: case 2: case 3:
                        for(int n = 0; n < o2.counts[k]; n++)
                        {
                            if(encoder.roll(this, 10))
                            {
                                // counts2[4] is the write cursor into history2, which has 40
                                // slots. More than 40 successful rolls in one call would run past
                                // its end.
                                history2[counts2[4]++] = encoder.lastRoll;
                            }
                        }
                        break;
                    case 6:
                        for(int n = 0; n < o2.counts[k]; n++)
                        {
                            if(encoder.roll(this, 5))
                            {
                                history2[counts2[4]++] = encoder.lastRoll;
                            }
                        }
                        break;
                    case 9:
                        for(int n = 0; n < o2.counts[k]; n++)
                        {
                            if(encoder.roll(this, -1))
                            {
                                history2[counts2[4]++] = encoder.lastRoll;
                            }
                        }
                        break;
                }
            }

            // The banked score goes into both bank and reserve.
            encoder.bank += o2.bankedScore;
            encoder.reserve += o2.bankedScore;
            counts2[0] = o2.threshold;
            // This keeps the points held before the round so that the gain can be taken after the
            // update.
            counts2[1] = encoder.points;
            counts2[5] = o2.bankedScore;
            counts2[6] = encoder.bank;

            xp = registers[10];
            if(o2.progressMark >= o2.threshold)
            {
                if(xp == 4)
                {
                    applyFlags(40, 1);
                }

                if(xp == 5)
                {
                    applyFlags(4, 1);
                }

                if(xp == 6)
                {
                    applyFlags(16, 1);
                }

                if(xp == 10)
                {
                    applyFlags(63, 3);
                }

                // Points are capped at 9, so the byte cast never wraps.
                encoder.points = (byte) ResourceManager.min(encoder.points + activeStates[xp].amount, 9);

                activeStates[xp].amount = 0;

                // Only a state with neither bit 1 nor bit 2 set is advanced.
                if((activeStates[xp].flags & 3) == 0)
                {
                    if(xp == 2)
                    {
                        activeStates[xp].flags |= 2;
                        registers[10]++;
                    }
                    else if(xp == 9 || xp == 10)
                    {
                        activeStates[xp].flags |= 2;
                        activeStates[xp].flags |= 16;
                    }
                    else
                    {
                        if((activeStates[xp].flags & 32) == 0)
                        {
                            if(xp == 7 || xp == 8)
                            {
                                if(encoder.points == 7)
                                {
                                    activeStates[xp].flags |= 16;
                                }
                                else
                                {
                                    // XOR with 15 swaps 7 and 8 (7^15 = 8, 8^15 = 7), so
                                    // registers[10] moves to the other state of the pair.
                                    registers[10] ^= 15;
                                }

                                activeStates[xp].flags |= 1;
                            }
                            else if(xp == 5 || xp == 6)
                            {
                                if(encoder.points < 5)
                                {
                                    activeStates[xp].flags |= 2;
                                }
                                else
                                {
                                    // At 5 points or more, every state from 3 to 6 moves from bit
                                    // 2 to bit 1.
                                    for(int n = 3; n <= 6; n++)
                                    {
                                        activeStates[n].flags &= ~2;
                                        activeStates[n].flags |= 1;
                                    }
                                }

                                activeStates[xp].flags |= 16;
                            }
                            else
                            {
                                activeStates[xp].flags |= 16;
                                activeStates[xp].flags |= 2;
                            }
                        }

                        // bulletTiles holds 6 entries, so this copy is only in range for xp 3 to
                        // 8. The branches above keep xp 2, 9 and 10 out. The copy runs even when
                        // flag 32 is set.
                        int     groupIndex = xp - 3;

                        // The copy leaves flags alone, so the bits set just above survive. The
                        // amount zeroed above is replaced here.
                        activeStates[xp].source = bulletTiles[groupIndex].source;
                        activeStates[xp].mode = bulletTiles[groupIndex].mode;
                        activeStates[xp].amount = bulletTiles[groupIndex].amount;
                        for(int m = 0; m < 6; m++)
                        {
                            activeStates[xp].values[m] = bulletTiles[groupIndex].values[m];
                        }
                        activeStates[xp].extras[0] = bulletTiles[groupIndex].extras[0];
                        activeStates[xp].extras[1] = bulletTiles[groupIndex].extras[1];
                        activeStates[xp].level = bulletTiles[groupIndex].level;
                        // The +1 keeps index 0 visible, because the scroll hides any entry that is
                        // not above 0.
                        counts2[2] = activeStates[xp].index + 1;
                    }
                }
            }

            for(int k = 3; k <= 8; k++)
            {
                if((activeStates[k].flags & 3) != 0)
                {
                    // Each state from 3 to 8 with bit 1 or bit 2 set marks its index in the
                    // unlocked mask before apply runs.
                    encoder.unlocked |= 1 << activeStates[k].index;
                }
            }

            encoder.apply(context, activeStates);

            flags = 0;
            // The first entry starts just past the right edge of the canvas.
            bounds.offsetX = context.canvasWidth + 10;
            bounds.offsetY = 40;
            // The saved starting points become the gain: 4 before and 7 after leaves 3.
            counts2[1] = encoder.points - counts2[1];
            bossPhase = -1;
            countdown = 30;
            anchorY = context.canvasHeight - 18;
        }
        else if(src == 16)
        {
            state.paused = false;
            renderer.teardown(context);
            context.releaseFrames(24);
        }
        else if(src == 256)
        {
            if(o.kind == 1 && registers[10] == 10)
            {
                if(actionSlot.progressMark >= actionSlot.threshold)
                {
                    o.nextScreen = 27;
                }
            }
        }
        else if(src == 8)
        {
            if(state.mode == 4)
            {
                // A bossPhase of -1, set in the src 4 branch, means the result message is still to
                // be decoded. The decode happens once, then scrolling starts at entry 0.
                if(bossPhase < 0)
                {
                    if(actionSlot.progressMark >= actionSlot.threshold)
                    {
                        context.decodeToScratch(1051);
                    }
                    else
                    {
                        context.decodeToScratch(1050);
                    }

                    bossPhase = 0;
                }

                int     curWidth = context.getFrameWidth(28) + 20;

                if(bounds.offsetX <= curWidth)
                {
                    // Skip to the next non-empty entry; stop scrolling after the last one
                    do
                    {
                        if(bossPhase >= 10)
                        {
                            break;
                        }

                        bossPhase++;
                    } while(bossPhase < 10 && counts2[bossPhase] <= 0);

                    // Only a new entry restarts at the right edge. After the last entry, offsetX
                    // stays where it stopped.
                    if(bossPhase < 10)
                    {
                        bounds.offsetX = context.canvasWidth + 10;
                    }
                }
                else
                {
                    bounds.offsetX =
                        adjustPitch(bounds.offsetX, curWidth, 3);
                }

                // Keys move the list only while mouseX is 0.
                if(mouseX == 0)
                {
                    // 8323 is 1 + 2 + 128 + 8192, the four values tested below.
                    int     keyEvent = context.
                                           getHeldFlags(8323,
                                                           state.frameDelta);

                    // Bit 1 of flags allows offsetY to grow and bit 2 allows it to shrink. Both
                    // bits are cleared in the src 4 branch.
                    if((flags & 1) == 1)
                    {
                        if(keyEvent == 1 || keyEvent == 128)
                        {
                            bounds.offsetY += context.activeValue;
                        }
                    }

                    if((flags & 2) == 2)
                    {
                        if(keyEvent == 2 || keyEvent == 8192)
                        {
                            bounds.offsetY -= context.activeValue;
                        }
                    }
                }
            }
        }
        else if(src == 1)
        {
            if(o.kind == 10)
            {
                if(state.mode == 4)
                {
                    o.flags &= ~4;
                }
            }
            else if(o.id == 18)
            {
                // o.value drives the slide drawn in the src 2 branch and is clamped at 1000, the
                // end position.
                o.value = ResourceManager.
                    min(o.value + state.frameDelta, 1000);
            }
            else if(o.id == 5)
            {
                if(flags == 0)
                {
                    o.flags |= 4;
                }
                else
                {
                    // The timer is reset only on the call that clears bit 4.
                    if((o.flags & 4) == 4)
                    {
                        o.flags &= ~4;
                        o.timer = 0;
                    }

                    // A flags value of 2 gives stage 1 and 1 gives stage 2; any other nonzero
                    // value, including 3, gives stage 0.
                    if(flags == 2)
                    {
                        o.stage = 1;
                    }
                    else if(flags == 1)
                    {
                        o.stage = 2;
                    }
                    else
                    {
                        o.stage = 0;
                    }
                }
            }
        }
        else if(src == 2)
        {
            if(o.id == 18)
            {
                renderer.drawBorder(context, 8, 107, 8);

                if(state.mode == 4 || state.mode == 8)
                {
                    drawChatLines(bounds.offsetX, bounds.offsetY, context.
                                      getFrameWidth(28) + 20);
                }

                int     temp;
                int     destY;
                int     subLen;

                if(encoder.points > 0)
                {
                    if(o.posX == o.baseX)
                    {
                        temp = 9 - encoder.points;
                        subLen = 0;
                        temp = temp * 7 + 5;
                        destY = 58;
                        // The position moves from destY + 10 toward the target as o.value climbs
                        // to 1000. With 4 points the target is 40, so value 0 gives 68, 500 gives
                        // 54 and 1000 gives 40.
                        temp = (temp - (destY + 10)) *
                                   o.value / 1000 + (destY + 10);
                        context.setViewport(0, o.posY + temp, 0, 0);

                        context.drawFrame(19, o.posX + 13, o.posY + 6, 9);
                    }
                }

                state.dirty = true;
            }
        }
    }
    public final void onMouseEvent(int action, int handle, int src)
    {
        Widget o = state.widgets[handle];

        if(src == 4)
        {
            state.paused = true;
            battle.begin(this, context);
            days = 0;
        }
        else if(src == 16)
        {
            state.paused = false;
            // reset2 runs before battle.finish.
            reset2();
            battle.finish(context);
        }
        else if(src == 8)
        {
            if(!battle.step(this, context, state.frameDelta))
            {
                state.playCue(15);
            }
        }
        else if(src == 1024)
        {}
        else if(src == 2)
        {
            if(o.id == 115)
            {
                battle.strike(this, context, o.posX, o.posY);
            }
            else if(o.id == 122)
            {
                battle.guard(this, context, o.posX, o.posY);
            }
            else if(o.id == 124)
            {
                battle.cast(this, context, encoder, o.posX, o.posY);
            }
        }
        else if(src == 1)
        {
            if(o.id == 330)
            {
                switch(battle.state)
                {
                    case 1:
                        break;
                    default:
                        o.charge = 0;
                        o.flags |= 4;
                        break;
                }
            }
            else if(o.id == 312)
            {
                switch(battle.state)
                {
                    case 1:
                        // o.id is 312 here, so the stage is 18 + battle.offset. The timer and
                        // flags reset only when the stage changes.
                        if(o.stage != 330 + battle.offset - o.id)
                        {
                            // The byte cast wraps stage values above 127.
                            o.stage = (byte)(330 + battle.offset - o.id);
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 16;
                        }
                        break;
                    case 2:
                        // days is used once: spending clears it and starts a 500 timer, which is
                        // counted down below while charge is 0.
                        if(days != 0)
                        {
                            o.stage = (byte)(days - o.id);
                            battle.spend(this, days);
                            o.charge = 0;
                            o.timer = 500;
                            o.flags &= ~4;
                            o.flags |= 16;
                            days = 0;
                            break;
                        }
                        else if(o.timer != 0 && o.charge == 0)
                        {
                            o.timer -= state.frameDelta;
                            if(o.timer <= 0)
                            {
                                o.timer = 0;
                                o.flags |= 4;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // With o.id 312 this reads stage >= 6.
                        if(o.stage >= 318 - o.id)
                        {
                            // This uses integer division: level 153 gives 15300 / 300 = 51, then
                            // 51 / 17 = 3.
                            o.stage = (byte)(battle.level * 100 / 300 / 17);
                            o.charge = 4;
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 16;
                            break;
                        }
                        break;
                    default:
                        o.stage = 0;
                        o.flags |= 4;
                        break;
                }
            }
            else if(o.kind == 1)
            {
                if(battle.state == 1)
                {
                    // Bit 4 is cleared only in state 1 on tick 15.
                    if(battle.tick == 15)
                    {
                        o.flags &= ~4;
                    }
                    else
                    {
                        o.flags |= 4;
                    }
                }
                else
                {
                    o.flags |= 4;
                }
            }
        }
    }
    public final void onPanelEvent(int action, int handle, int src)
    {
        Widget o = state.widgets[handle];

        if(src == 4)
        {
            state.paused = true;

            // -1 becomes 0 so the wrap in the src 64 branch starts inside 0 to 5.
            if(registers[7] == -1)
            {
                registers[7] = 0;
            }

            // This saves the three choices; a kind 2 widget in the src 64 branch restores them.
            digits[0] = registers[7];
            digits[1] = registers[8];
            digits[2] = registers[9];

            renderer.setup(context, registers[7], registers[8], registers[9]);
        }
        else if(src == 16)
        {
            state.paused = false;
            renderer.teardown(context);
            context.writeInts(registers, 13);
        }
        else if(src == 8)
        {
            if(context.hasHeldFlag(65536))
            {
                // The bounds 6, 4 and 4 match the limits the src 64 branch wraps at.
                registers[7] = context.randomInt(6);
                registers[8] = context.randomInt(4);
                registers[9] = context.randomInt(4);
                renderer.refresh(context, registers[7], registers[8], registers[9]);
            }
        }
        else if(src == 256)
        {
            if(o.id == 1011)
            {
                context.min(1011, encoder.selected);
            }
        }
        else if(src == 1)
        {
            if(o.id == 13)
            {
                state.pending = 0;
            }
        }
        else if(src == 1024)
        {
            if(o.id == 13)
            {
                // The viewport is cleared so the frames drawn here are not clipped, then set back
                // to the widget's own rectangle.
                context.setViewport(0, 0, 0, 0);
                // The widget is right-aligned 103 from the canvas edge.
                o.baseX = (short)(context.canvasWidth - 103);
                o.posX = o.baseX;
                context.drawFrame(132, context.canvasWidth - 8, o.posY + 3, 33);
                context.drawFrame(133, o.posX + 12, o.posY + 17, 9);
                context.setViewport(o.posX, o.posY, o.width, o.height);
            }
        }
        else if(src == 2)
        {
            if(o.id == 130)
            {
                renderer.drawBorder(context, o.posX + 3, o.posY + 86, 8);
            }
            else if(o.id == 359)
            {
                if(state.mode == 4)
                {
                    int     clothesId = registers[7];
                    int     barX = context.canvasWidth - 53;
                    int     barY = o.posY + context.activeValue - 3;

                    context.setMode(138);
                    // The third argument always equals clothesId % 3 + 1. For clothesId 5 it is
                    // 2*3 - 1*3 = 3. The second argument is 360 for clothesId 0 to 2 and 361 for 3
                    // to 5.
                    context.copyAndJoin(1012, 360 + clothesId / 3, (clothesId / 3 + 1) * (clothesId % 3 + 1) - (clothesId / 3) *
                                        (clothesId % 3 + 1));
                    context.drawString(1012, barX, barY, 16777215, 17);
                }
            }
            else if(o.id == 362)
            {
                if(state.mode == 4)
                {
                    int     barX = context.canvasWidth - 53 - 7;
                    int     barY = o.posY + context.activeValue - 3;

                    context.playTrack(barX, barY, 15, 15, renderer.selectedColor(), 8421504);
                }
            }
            else if(o.id == 363)
            {
                if(state.mode == 4)
                {
                    int     barX = context.canvasWidth - 53 - 7;
                    int     barY = o.posY + context.activeValue - 3;

                    context.playTrack(barX, barY, 15, 15, renderer.hoverColor(), 8421504);
                }
            }
        }
        else if(src == 64)
        {
            if(o.id == 359 ||
                o.id == 362 ||
                o.id == 363)
            {
                if(context.hasHeldFlag(2572))
                {
                    // The default is to step back; holding 2052 as well steps forward.
                    int     delta = -1;
                    int     pick;

                    if(context.hasHeldFlag(2052))
                    {
                        delta = 1;
                    }

                    if(o.id == 359)
                    {
                        pick = 7;
                    }
                    else if(o.id == 362)
                    {
                        pick = 8;
                    }
                    else
                    {
                        pick = 9;
                    }

                    int     max;
                    if(o.id == 359)
                    {
                        max = 6;
                    }
                    else if(o.id == 362)
                    {
                        max = 4;
                    }
                    else
                    {
                        max = 4;
                    }

                    registers[pick] += delta;

                    // The value wraps both ways: with max 6, 5 + 1 becomes 0 and 0 - 1 becomes 5.
                    // This assumes the value was already in 0 to max - 1.
                    if(registers[pick] >= max)
                    {
                        registers[pick] = 0;
                    }

                    if(registers[pick] < 0)
                    {
                        registers[pick] = max - 1;
                    }

                    renderer.refresh(context, registers[7], registers[8], registers[9]);
                }
            }
            else if(o.kind == 2)
            {
                registers[7] = digits[0];
                registers[8] = digits[1];
                registers[9] = digits[2];
            }
        }
    }
    public final void onTimerEvent(int action, int handle, int src)
    {
        Widget o = state.widgets[handle];

        if(src == 4)
        {
            state.paused = true;
            context.loadFrames(24);
            renderer.setup(context, registers[7], registers[8], registers[9]);

            Round         o2 = actionSlot;

            for(int k = 0; k < 10; k++)
            {
                counts2[k] = k > 6 ? -1 : 0;
            }

            counts2[0] = o2.threshold;
            counts2[5] = o2.bankedScore;
            // This shows the bank as it would be after the round without adding to encoder.bank,
            // unlike onWidgetEvent.
            counts2[6] = encoder.bank + counts2[5];
            flags = 0;
            bounds.offsetX = context.canvasWidth + 10;
            bounds.offsetY = 40;
            // Starting at 0 rather than -1 skips the message decode that onWidgetEvent does.
            bossPhase = 0;
            countdown = 30;
            anchorY = context.canvasHeight - 18;
        }
        else if(src == 16)
        {
            state.paused = false;
            renderer.teardown(context);
            context.releaseFrames(24);
        }
        else if(src == 8)
        {
            if(state.mode == 4)
            {
                int     curWidth = context.getFrameWidth(28) + 20;

                if(bounds.offsetX <= curWidth)
                {
                    // Skip to the next non-empty entry; stop scrolling after the last one
                    do
                    {
                        if(bossPhase >= 10)
                        {
                            break;
                        }

                        bossPhase++;
                    } while(bossPhase < 10 && counts2[bossPhase] <= 0);

                    if(bossPhase < 10)
                    {
                        bounds.offsetX = context.canvasWidth + 10;
                    }
                }
                else
                {
                    bounds.offsetX =
                        adjustPitch(bounds.offsetX, curWidth, 3);
                }
            }

            // Unlike onWidgetEvent, keys are read every frame whatever the mode or mouseX.
            int     keyEvent = context.
                                   getHeldFlags(8323,
                                                   state.frameDelta);

            if((flags & 1) == 1)
            {
                if(keyEvent == 1 || keyEvent == 128)
                {
                    bounds.offsetY += context.activeValue;
                }
            }

            if((flags & 2) == 2)
            {
                if(keyEvent == 2 || keyEvent == 8192)
                {
                    bounds.offsetY -= context.activeValue;
                }
            }
        }
        else if(src == 1)
        {
            if(o.kind == 10)
            {
                if(state.mode == 4)
                {
                    o.flags &= ~4;
                }
            }
        }
        else if(src == 2)
        {
            if(o.id == 18)
            {
                renderer.drawBorder(context, 8, 107, 8);

                if(state.mode == 4 || state.mode == 8)
                {
                    drawChatLines(bounds.offsetX, bounds.offsetY, context.
                                      getFrameWidth(28) + 20);
                }

                int     temp;

                // The marker is drawn at its final position at once, without the o.value slide.
                if(encoder.points > 0)
                {
                    temp = 9 - encoder.points;
                    temp = temp * 7 + 5;
                    context.setViewport(0, o.posY + temp, 0, 0);

                    context.drawFrame(19, o.posX + 13, o.posY + 6, 9);
                }

                state.dirty = true;
            }
        }
    }
}
