package unnamed;

/**
 * Game screen controller: message banner, result list and text input line.
 */
public final class GameController {
    public ResourceManager context;

    // Key reference objects
    public GameSession state;
    public Level encoder;
    public FrameRenderer renderer;
    public ItemMenu sprites;
    public StatsPanel battle;
    public Round actionSlot;

    // Game state flags
    public boolean active;
    public boolean fastMode;
    public boolean roomChanged;

    public int[] registers = new int[17];
    public int[] bases = new int[4];
    public int[] altBases = new int[4];
    public SlotInfo[] activeStates = new SlotInfo[11];
    public SlotInfo[] backupStates = new SlotInfo[11];
    public int attemptCount;
    public int currentIndex;

    // Message banner scrolling
    public boolean overflow;
    public int bitCount;

    public int dialogIndex;
    public int dialogMax;

    // Input line bounds
    public ClipRect audioHandle;
    public byte[] inputBuffer = new byte[13];
    public int cameraX;
    public int auxCounter;

    public int hitCount;
    public int activeIndex;
    public int channelCount;
    public int hiScore;

    // Vertical clip range of the result list
    public int countdown;
    public int anchorY;

    public int alphaLevel;

    public int mouseX;
    public int itemId;

    /**
     * Scrolls the banner text up or down and updates the overflow flag.
     */
    public final void updateScrollOffset() {
        if (context.hasChangedFlag(129)) {
            // auxCounter is 0 or negative. It can scroll back only up to the top, and down only
            // while text remains below the view.
            if (auxCounter < 0)
                auxCounter += context.getAdvance(138);
        } else if (context.hasChangedFlag(8194)) {
            if (overflow)
                auxCounter -= context.getAdvance(138);
        }

        // The text height added to the scroll offset is compared with the visible height, cameraX.
        overflow = auxCounter + bitCount > cameraX;

        // drawHighlight moves hiScore from 0 to 1 when the text is first shown. The next scroll
        // update turns it into -1.
        if (hiScore == 1)
            hiScore = -1;
    }

    /**
     * Fills text slot {@code i1} for messages that take a parameter.
     * Returns the text id to draw: {@code i1} when it was filled, else {@code i}.
     */
    public final int translateInput(int i, int i1) {
        // && binds tighter than ||, so 583 matches only when loadedSlot is not 4.
        if (i == 493 || i == 563 || i == 564 || i == 650 || i == 569 || i == 574 || i == 658 || i == 577 || i == 581 ||
                i == 583 && context.loadedSlot != 4 || i == 586 || i == 698 || i == 700 || i == 671 || i == 602 ||
                i == 607 || i == 684 || i == 611 || i == 727 || i == 621) {
            context.countLines(i1, i, encoder.levelIndex);
            i = i1;
        }
        // If the first block matched, i is already i1, so this block runs only when i1 is itself
        // listed. registers[10] must index activeStates, from 0 to 10.
        if (i == 561 || i == 622 || i == 626 || i == 570 || i == 634 || i == 584 || i == 578 || i == 630 || i == 595 ||
                i == 638 || i == 603 || i == 641 || i == 608 || i == 617) {
            int slot = registers[10];
            // With flag 0x80 the amount is shown times 100; for example, 7 becomes 700.
            if ((activeStates[slot].flags & 0x80) == 128)
                context.copyAndJoin(i1, i, activeStates[slot].amount * 100);
            else
                context.copyAndJoin(i1, i, activeStates[slot].amount);
            i = i1;
        }
        return i;
    }

    /**
     * Loads the frames needed to show message {@code code}.
     *
     * @param code the message id
     */
    public final void handleKeyState(int code) {
        // The pendingIndex increment is undone at the end of the method on every path.
        context.pendingIndex++;
        if ((code == 401 || code == 731 || code == 496 || code == 531 || code == 533 || code == 562 || code == 569 || code == 589 || code == 599 ||
                code == 614 || code == 644 || code == 649 || code == 655 || code == 662 || code == 676 || code == 686 || code == 694 || code == 697 ||
                code == 701 || code == 720 || code == 723) && !renderer.ready)
            renderer.render(context, registers[7], registers[8], registers[9]);
        int slot;

        // A frame value of 11 means the message needs no frame set. Value 12 gives slot 1 and set
        // 32.
        if ((slot = context.graphicsData[context.frameOffsets[code]] - 11) != 0) {
            if (slot != activeIndex) {
                // activeIndex -1 means no set is held. A different set is released only when the
                // slot changes, so only one set stays loaded.
                if (activeIndex != -1)
                    context.releaseFrames(32 + activeIndex - 1);
                activeIndex = slot;
            }

            context.loadFrames(32 + slot - 1);
        }
        context.pendingIndex--;
    }

    // Slide positions
    public int bannerX, iconX;

    // Kind the slide positions were set up for
    public int shownKind;

    // Message being shown and the one it is compared with
    public int currentLine;
    public int currentAction;
    public int nextKind;

    // Current banner text scroll, moved towards auxCounter
    public int scrollPosition;

    /**
     * Draws the current message banner. When {@code x} equals {@code k} the
     * box, icon and text slide in and the text is drawn.
     */
    public final void drawHighlight(int x, int y, int k) {
        // Nothing is drawn while the current message equals the one it is compared with.
        if (this.currentLine == this.currentAction)
            return;
        int k1 = this.context.graphicsData[this.context.frameOffsets[this.currentLine + 0]] - 11;
        nextKind = this.context.graphicsData[this.context.frameOffsets[this.currentLine + 1]] - 11;
        int l1 = 197 + k1;
        int k2 = x;
        this.context.setMode(137);
        // Kind 0 has no title text id of its own. Its title is built into 1011 instead of using
        // 197 + kind.
        if (k1 == 0) {
            this.context.min(1011, encoder.levelIndex);
            l1 = 1011;
        }
        this.context.setViewport(x + 3, 0, this.context.getFrameWidth(30) - 6, 0);
        this.context.drawString(l1, k2 + 6, y + 9, 16776960, 10);
        // Slide positions are reset whenever the box is not at its final x or the kind changes.
        // Kind 0 brings the banner in from the left and the icon from the right. Other kinds do
        // the reverse.
        if (k2 != k || k1 != shownKind) {
            if (k1 == 0) {
                bannerX = -this.context.getFrameWidth(31);
                iconX = this.context.canvasWidth + this.context.getFrameWidth(31);
            } else {
                bannerX = this.context.canvasWidth;
                iconX = -this.context.getFrameWidth(31);
            }
            shownKind = k1;
        }
        if (k2 == k) {
            int action = translateInput(this.currentLine, 1011);
            if (hiScore == 0)
                hiScore = 1;
            y += 20;
            this.context.setMode(137);
            if (k1 == 0) {
                k2 += 5;
                this.context.drawString(208, k2 + 10, y + 71, 16776960, 10);
            } else {
                k2 += 47;
                this.context.drawString(208, k2 + 25, y + 71, 16776960, 10);
            }
            if (k1 == 0) {
                iconX = adjustPitch(iconX, k + this.context.getFrameWidth(30) - 28, 1);
                renderer.drawIcon(this.context, iconX, y + 76, 16);
            } else {
                iconX = adjustPitch(iconX, k + 3, 1);
                this.context.drawFrame(32 + k1 - 1, iconX, y + 76, 12);
            }
            bannerX = adjustPitch(bannerX, k2, 1);
            scrollPosition = adjustPitch(scrollPosition, auxCounter, 6);
            this.context.drawFrame(31, bannerX, y, 9);
            this.context.setMode(138);
            this.context.setViewport(x + 3, y + 3, this.context.getFrameWidth(30) - 6, cameraX);
            this.context.drawStringWrapped(action, bannerX + (k1 != 0 ? 8 : 6), y + 3 + scrollPosition, 16777215, 255, 9, alphaLevel);
            if (scrollPosition < 0)
                this.context.drawSprite(17, 0, 2, bannerX + 121, y + 5, 33);
            if (overflow)
                this.context.drawSprite(17, 1, 2, bannerX + 121, y + 2 + cameraX, 36);
            this.context.setViewport(0, 0, 0, 0);
        }
    }

    public int lastY;
    public int bossPhase;

    /**
     * Stores the two values in registers 3 and 4 and writes the registers out.
     */
    public final void setMousePosition(int x, int y) {
        mouseX = x;
        itemId = y;
        // Registers 3 and 4 are set before the write, so the write includes both values.
        registers[3] = mouseX;
        registers[4] = itemId;
        context.writeInts(registers, 13);
    }

    // Values of the result lines
    public int[] bonusWords = new int[10];

    // Entries listed by result lines 4 and 9
    public int[] hitRects = new int[40];

    /**
     * Draws the result lines up to {@code bossPhase}. The line at
     * {@code bossPhase} is drawn at the first x, the others at the last one.
     * Records in scrollFlags whether the list runs past the clip range.
     */
    public final void drawChatLines(int y, int color, int x) {
        int k = color;

        this.context.setViewport(0, countdown, 0, anchorY - countdown);
        byte flags = 0;
        // Bit 0 is set when the list starts above the top of the clip range.
        if (color < countdown)
            flags = 1;
        for (int l = 0; l <= bossPhase && l != 10; l++) {
            // Negative values hide a line. Lines 0 to 6 are also hidden at 0, but lines 7 to 9 are
            // still shown at 0.
            if (bonusWords[l] >= 0 && (bonusWords[l] != 0 || l > 6)) {
                int k1 = l == bossPhase ? y : x;
                this.context.drawFrame(24, k1, k, 18);
                if (l < bossPhase) {
                    if (l == 0 && actionSlot.progressMark < bonusWords[l])
                        this.context.drawFrame(26, k1, k, 18);
                    else
                        this.context.drawFrame(25, k1 + 2, k - 4, 18);
                }
                k1 += 10;
                int l1 = k1 < this.context.getFrameWidth(28) ? this.context.canvasWidth / 2 - k1 : this.context.canvasWidth - x - 10 - 10;
                switch (l) {
                    case 0:
                        int setId = 209;
                        // Flag 0x80 selects 210. Otherwise flag 0x40 selects 209 + kind - 1, so
                        // kind 3 gives 211.
                        if ((activeStates[actionSlot.kind].flags & 0x80) == 128)
                            setId++;
                        else if ((activeStates[actionSlot.kind].flags & 0x40) == 64)
                            setId += actionSlot.kind - 2 + 1;
                        this.context.setMode(138);
                        this.context.copyAndJoin(1011, setId, bonusWords[l]);
                        k = this.context.drawStringWrapped(1011, k1, k, 16777215, 255, 10, l1);
                        break;

                    case 1: // '\001'
                        this.context.setMode(140);
                        this.context.copyAndJoin(1011, 336, bonusWords[l]);
                        k = this.context.drawStringWrapped(1011, k1, k, 65280, 255, 10, l1);
                        break;

                    case 2: // '\002'
                        this.context.setMode(140);
                        int i2 = this.context.drawStringWrapped(337, k1, k, 65280, 255, 10, l1);
                        this.context.setMode(138);
                        k = this.context.drawStringWrapped(337 + bonusWords[l], k1, i2, 16777215, 255, 10, l1);
                        break;

                    case 3: // '\003'
                        this.context.setMode(140);
                        k = this.context.drawStringWrapped(344, k1, k, 65280, 255, 10, l1);
                        this.context.setMode(138);
                        for (int j = 4; j <= 6; j++)
                            if (actionSlot.WORDBAND_TEMPLATE_ARRAY[j] > 0)
                                k = this.context.drawStringWrapped(344 + j - 4 + 1, k1, k, 16777215, 255, 10, l1);

                        break;

                    case 4: // '\004'
                        this.context.setMode(140);
                        k = this.context.drawStringWrapped(348, k1, k, 65280, 255, 10, l1);
                        this.context.setMode(138);
                        for (int l2 = 0; l2 < bonusWords[l]; l2++) {
                            // Each entry packs a * 40 + b and maps to text 748 + b * 4 + a. For
                            // example, 85 gives a = 2 and b = 5, which is text 770. bonusWords[4]
                            // must not exceed 40.
                            int k3 = hitRects[l2] / 40;
                            int j4 = hitRects[l2] % 40;
                            int l5 = j4 * 4 + k3;
                            int i7 = findBand(j4);
                            this.context.joinStrings(1011, 908, 748 + l5);
                            this.context.appendNumbered(1012, 357, 1011, 351 + i7);
                            k = this.context.drawStringWrapped(1012, k1, k, 16777215, 255, 10, l1);
                        }

                        break;

                    case 5: // '\005'
                        this.context.setMode(138);
                        this.context.copyAndJoin(1011, 349, bonusWords[l]);
                        k = this.context.drawStringWrapped(1011, k1, k, 16777215, 255, 10, l1);
                        break;

                    case 6: // '\006'
                        this.context.setMode(138);
                        this.context.copyAndJoin(1011, 350, bonusWords[l]);
                        k = this.context.drawStringWrapped(1011, k1, k, 16777215, 255, 10, l1);
                        break;

                    case 7: // '\007'
                        this.context.setMode(137);
                        this.context.copyAndJoin(1011, 178, bonusWords[l]);
                        k = this.context.drawString(1011, k1, k, 16776960, 10);
                        break;

                    case 8: // '\b'
                        this.context.setMode(137);
                        int j1 = this.context.drawString(179, k1, k, 16776960, 10);
                        int j2;
                        // A rating below 45 picks column 0, from 45 to 84 picks column 1, and 85
                        // or more picks column 2, of a sprite three columns wide.
                        int l3 = (j2 = encoder.entries[bonusWords[l]].rating) >= 45 ? j2 >= 85 ? 2 : 1 : 0;
                        this.context.drawSprite(20, l3, 3, k1, j1, 10);
                        k1 += this.context.getFrameWidth(20) / 3 + 5;
                        this.context.setMode(138);
                        this.context.countLines(1011, 908, encoder.getLabel(bonusWords[l]));
                        k = this.context.drawString(1011, k1, j1, 16777215, 10);
                        break;

                    case 9: // '\t'
                        this.context.setMode(137);
                        int k1_1 = this.context.drawString(180, k1, k, 16776960, 10);
                        this.context.setMode(138);
                        for (int i3 = 0; i3 < bonusWords[l]; i3++) {
                            int l4 = hitRects[i3] / 40;
                            int k5 = hitRects[i3] % 40;
                            int i6 = k5 * 4 + l4;
                            int j7 = findBand(k5);
                            this.context.drawSprite(21, j7, 6, k1, k1_1, 10);
                            this.context.joinStrings(1011, 908, 748 + i6);
                            this.context.drawString(1011, k1 + this.context.getFrameWidth(21) / 6 + 5, k1_1, 16777215, 10);
                            k1_1 += this.context.getFrameHeight(21) + 2;
                        }

                        // The last row step is removed, so k ends on the last drawn row.
                        k = k1_1 - (this.context.getFrameHeight(21) + 2);
                        break;
                }
                if (k > anchorY)
                    flags = (byte) ((flags | 2) & 3);
                // activeValue is added as spacing before the next line.
                k += this.context.activeValue;
            }
        }

        // Both bits are published together after the whole list is measured.
        scrollFlags = flags;
        state.needsRedraw = true;
    }

    // Input buffer
    public byte header[] = new byte[13];
    public int keyHold[] = new int[13];

    public int lastKeyCode, lastChar;

    public int blinkTimer;
    public int clickCount = 0;

    // Bit 0: list starts above the clip range, bit 1: list runs past its end
    public byte scrollFlags;

    /**
     * Initializes the input line with its bounds and font and resets its state.
     * The line starts with the text held in header.
     */
    public final void initInput(int x, int y, int w, int h, int k) {
        // All 13 bytes are cleared so index 12 always ends the text. The header text must
        // therefore be shorter than 13.
        for(int i = 0; i < 13; i++)
            inputBuffer[i] = 0;

        for(int j = 0; j < context.getLength(header); j++) {
            byte sign = header[j];
            inputBuffer[j] = sign;
            // Each width includes a 1 pixel gap before every character except the first. Cursor
            // moves add or subtract exactly these widths.
            keyHold[j] = context.measureByte(sign, k) + (j > 0 ? 1 : 0);
        }

        colorCode = k;
        // The cursor starts before the preloaded text with nothing pending.
        cycle = 0;
        frameCount = 0;
        bonusTimer = 0;
        lastY = 0;
        lastChar = 0;
        lastKeyCode = 0;
        blinkTimer = 0;
        audioHandle.left = x;
        audioHandle.top = y;
        audioHandle.width = w;
        audioHandle.height = h;
    }

    // Cursor index and the pixel span of the pending character
    public int cycle;
    public int frameCount;
    public int colorCode;
    public int bonusTimer;

    /**
     * Processes key input for the text input line: character entry,
     * deletion and cursor movement.
     *
     * @param flags milliseconds elapsed since the last call
     */
    public final void handleInput(int flags) {
        context.repeatCounter = -1;

        if (context.hasHeldFlag(-1)) {
            // a different key commits the pending character
            boolean flag = false;
            // A pending character exists while frameCount differs from bonusTimer. Pressing any
            // other key advances the cursor past it, so repeated presses of the same key keep
            // replacing the character in place.
            if (lastChar != context.activeFlags && frameCount != bonusTimer)
                flag = true;
            if (flag) {
                cycle++;
                lastChar = 0;
                frameCount = bonusTimer;
            }

            // character keys
            if (context.activeFlags >= 32 && context.activeFlags <= 16384 || context.activeFlags == 65536) {
                byte sign;
                if ((sign = (byte) selectGlyph(context.activeFlags)) == 0)
                    return;
                if (cycle < 12) {
                    // Later characters are shifted right only when nothing is pending. A pending
                    // character is overwritten at the cursor instead. The shift starts at 11, so
                    // index 12 is never written and stays the zero terminator left by initInput.
                    if (cycle < context.getLength(inputBuffer) && frameCount == bonusTimer) {
                        for (int i = 11; i > cycle; i--) {
                            inputBuffer[i] = inputBuffer[i - 1];
                            keyHold[i] = keyHold[i - 1];
                        }
                    }
                    // Input mode 3, codes below 128 and codes above 16384 are committed at once
                    // and move the cursor. Other codes stay pending at the cursor until a
                    // different key is pressed or two seconds pass.
                    if (lastY == 3 || context.activeFlags < 128 || context.activeFlags > 16384) {
                        inputBuffer[cycle] = sign;
                        int i2 = context.measureByte(sign, colorCode) + (cycle > 0 ? 1 : 0);
                        keyHold[cycle++] = i2;
                        bonusTimer = frameCount + i2;
                        frameCount = bonusTimer;
                        lastChar = 0;
                    } else {
                        inputBuffer[cycle] = sign;
                        int i2 = context.measureByte(sign, colorCode) + (cycle > 0 ? 1 : 0);
                        keyHold[cycle] = i2;
                        bonusTimer = frameCount + i2;
                    }
                }
                lastKeyCode = sign;

            }
            // cycle the input mode
            else if (context.activeFlags == 32768) {
                lastY++;
                lastY %= 4;
            }
            // move left
            else if (context.activeFlags == 2) {
                if (cycle > 0) {
                    bonusTimer -= keyHold[--cycle];
                    frameCount = bonusTimer;
                    lastChar = 0;
                }
            }
            // move right
            else if (context.activeFlags == 4 || context.activeFlags == 1) {
                if (cycle < context.getLength(inputBuffer)) {
                    bonusTimer += keyHold[cycle++];
                    frameCount = bonusTimer;
                    lastChar = 0;
                } else if (cycle < 12 && !flag && (cycle == 0 || inputBuffer[cycle - 1] != 32)) {
                    byte sign1 = 32;
                    int i1 = 0;
                    inputBuffer[cycle] = sign1;
                    keyHold[cycle++] = i1 = context.measureByte(sign1, colorCode);
                    bonusTimer = frameCount + i1;
                    frameCount = bonusTimer;
                    lastChar = 0;
                }
            }
            // back space
            else if (context.activeFlags == 16777216 || context.activeFlags == 8) {
                if (cycle > 0) {
                    bonusTimer -= keyHold[--cycle];
                    frameCount = bonusTimer;
                    lastChar = 0;
                    clickCount = 0;
                }
                // Shifts the tail left over the removed character. Index 12 is always 0, so a
                // terminator moves into index 11.
                for(int i = cycle;i < 12;i++) {
                    inputBuffer[i] = inputBuffer[i + 1];
                    keyHold[i] = keyHold[i + 1];
                }
            }

            blinkTimer = 0;
            lastChar = context.activeFlags;
            // The raw code is recorded in lastChar first, so the next call can still compare
            // against it after the code is cleared.
            if (context.activeFlags >= 128 && context.activeFlags <= 16384)
                context.activeFlags = 0;
        }

        // commit the pending character after two seconds
        blinkTimer += flags;
        // blinkTimer is reset on every held key, so this fires only after two seconds without
        // input.
        if (blinkTimer >= 2000 && frameCount != bonusTimer) {
            cycle++;
            lastChar = 0;
            frameCount = bonusTimer;
        }
    }

    /**
     * Draws the input line with text and blinking cursor.
     */
    public final void drawInputLine() {
        context.setMode(colorCode);
        int x = audioHandle.left + 3;
        int y = audioHandle.top + 1;
        context.setViewport(x, y, audioHandle.width - 6, audioHandle.height - 2);
        // shift the text left until the cursor fits inside the field
        for (; x + bonusTimer >= audioHandle.left + 3 + audioHandle.width - 6; x -= audioHandle.width / 2);
        y += (audioHandle.height - 2 - context.activeValue) / 2;
        context.copyStringInto(1011, inputBuffer);
        context.drawString(1011, x, y, 16776960, 9);
        // The cursor shows in alternating 500 ms phases: it is visible for 0 to 499, hidden for
        // 500 to 999, and so on.
        if ((blinkTimer / 500 & 1) == 0)
            context.playSound(x + frameCount, y, x + bonusTimer, y + context.activeValue, 16777215);
        state.needsRedraw = true;
    }

    public final void requestWidgets() {
        context.setMode(137);
        context.setMode(138);
        context.setMode(139);
        int[] widgets = new int[] {14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24};
        for (int i = 0; i < widgets.length; i++) {
            context.ensureLoaded(widgets[i]);
        }
    }

}
