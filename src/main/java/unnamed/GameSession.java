package unnamed;

import java.io.InputStream;

// The screen engine: builds each screen's entities from /screens.txt, switches screens, moves
// the focus, activates entities and draws them, and sends every step to GameController.dispatch.
public final class GameSession {

    // key flags of the soft keys (FrameDecoder's flagTable maps the MIDP codes -6 and -7 to them)
    public static final int LEFT_SOFT = 0x20000;

    public static final int RIGHT_SOFT = 0x40000;

    // numbers per line of screens.txt: screen kind typeId frame cells flags xRef x yRef y width
    // height font anchor nextScreen slot reg value
    public static final int COLUMNS = 18;

    public GameController controller;

    public int screen;

    /**
     * 8 while leaving a screen, 1 while building the next one, 4 while it runs.
     */
    public int mode;

    public Entity[] entities = new Entity[0];

    public int entityCount;

    public int focusIndex;

    public int scroll;

    public boolean busy;

    public boolean locked;

    public boolean dirty;

    /**
     * 0 means the screen has no scrolling list.
     */
    public int listBottom;

    public int scrollArrows;

    /**
     * Indexed by screen id 0..29; 0 means no return.
     */
    public int[] returnScreens = new int[30];

    public int nextScreen;

    public int elapsed;

    public int screenTime;

    // the screen asked for by setScreen, 0 when none
    public int request;

    // how far the text block of the screen can scroll, measured when it is drawn
    public int textRange;

    // the numbers of screens.txt, and for each screen the offsets of its lines
    public int[] data;

    public int[][] table;

    public final void setController(GameController controller) {
        this.controller = controller;
        loadTable();
    }

    public final void loadTable() {
        // The buffer starts at 16 KiB and doubles when full: a 20000-byte file grows it to 32768.
        byte[] text = new byte[16384];
        int len = 0;
        try {
            InputStream in = getClass().getResourceAsStream("/screens.txt");
            int b;
            while ((b = in.read()) != -1) {
                if (len == text.length) {
                    byte[] bigger = new byte[len * 2];
                    System.arraycopy(text, 0, bigger, 0, len);
                    text = bigger;
                }
                text[len++] = (byte) b;
            }
            in.close();
        } catch (java.io.IOException e) {
        }
        // Numbers are read in order; '#' starts a comment that runs to the end of the line.
        data = new int[len / 2 + 1];
        int n = 0;
        for (int i = 0; i < len; i++) {
            int c = text[i];
            if (c == '#') {
                while (i < len && text[i] != '\n') i++;
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                int sign = 1;
                if (c == '-') {
                    sign = -1;
                    i++;
                }
                // After the digits i points at the next character, and the loop's i++ skips it, so
                // numbers need a separator between them.
                int v = 0;
                while (i < len && text[i] >= '0' && text[i] <= '9') v = v * 10 + text[i++] - '0';
                data[n++] = sign * v;
            }
        }
        int[] counts = new int[30];
        // The first number of each 18-number line is the screen, 0..29; a larger one throws. A
        // last line with fewer than 18 numbers is dropped.
        for (int p = 0; p + COLUMNS <= n; p += COLUMNS) counts[data[p]]++;
        table = new int[30][];
        for (int s = 0; s < 30; s++) {
            table[s] = new int[counts[s]];
            counts[s] = 0;
        }
        // The second pass stores offsets in file order, so a screen's entities keep the order of
        // its lines.
        for (int p = 0; p + COLUMNS <= n; p += COLUMNS) table[data[p]][counts[data[p]]++] = p;
    }

    // A switch that a handler asks for records its return as an activation does when the new
    // screen has a back entity, so that the returns lead back through it (the battle's result to
    // the battle). The menu and the screens before it have none and keep no return.
    public final void setScreen(int id) {
        int r = returnFor(id);
        if (r != 0 && hasBack(id)) returnScreens[id] = r;
        request = id;
    }

    // Whether screen s has a back entity (kind 2).
    public final boolean hasBack(int s) {
        for (int k = 0; k < table[s].length; k++) {
            if (data[table[s][k] + 1] == 2) return true;
        }
        return false;
    }

    // The screen a switch from here to n returns to, or 0 when n is this screen or one that it
    // was entered from: a switch back up the way the player came keeps the returns as they are.
    public final int returnFor(int n) {
        // The walk stops after 30 steps, so a cycle in returnScreens cannot make it loop forever.
        for (int s = screen, k = 0; s != 0 && k < 30; s = returnScreens[s], k++) {
            if (s == n) return 0;
        }
        return screen;
    }

    // Where Back leads from screen s: its back entity's own target, or the screen s was entered from.
    public final int backOf(int s) {
        for (int k = 0; k < table[s].length; k++) {
            int p = table[s][k];
            // Column 1 is the kind and column 14 the next screen.
            if (data[p + 1] == 2 && data[p + 14] > 0) return data[p + 14];
        }
        return returnScreens[s];
    }

    public final void update(int ms) {
        ResourceManager c = controller.context;
        elapsed = ms;
        // A loop, not a single if: a handler can call setScreen during 4, 256 or 4096, and that
        // switch then runs in the same update.
        while (request != 0) {
            int n = request;
            request = 0;
            nextScreen = n;
            mode = 8;
            if (entityCount > 0) {
                // The old screen gets 16 while its entities still exist; their entries are
                // released only afterwards.
                controller.dispatch(screen, 0, 16);
                for (int i = 0; i < entityCount; i++) c.releaseEntry(entities[i].typeId);
            }
            screen = n;
            build(n);
            focusIndex = 0;
            scroll = 0;
            listBottom = 0;
            scrollArrows = 0;
            textRange = 0;
            screenTime = 0;
            mode = 1;
            controller.dispatch(screen, 0, 4);
            for (int i = 0; i < entityCount; i++) controller.dispatch(screen, i, 256);
            // Walking backward leaves the lowest selectable index as the focus.
            for (int i = entityCount - 1; i >= 0; i--) {
                if (selectable(i)) focusIndex = i;
            }
            // 4096 comes after the focus is set, so a handler can move it with focusAt.
            controller.dispatch(screen, 0, 4096);
            mode = 4;
        }
        // The entities first, then the keys, then the screen tick: a message that takes FIRE
        // clears the input (clearInputState), and the name entry's handleInput clears a digit it
        // types, so that the same key does not act again. The keys take the handlers' masks:
        // UP or 2, DOWN or 8, LEFT/RIGHT or 4/6, FIRE or 5.
        boolean wasBusy = busy;
        boolean message = showsMessage();
        for (int i = 0; i < entityCount; i++) controller.dispatch(screen, i, 1);
        // A message that has run to its end clears dirty: what set it has been told.
        if (wasBusy && !busy) dirty = false;
        message |= showsMessage();
        if (mode == 4) {
            // While a message shows (and in the update whose key passes its last line) the arrows
            // and FIRE are its own: they scroll it and pass its lines. The soft keys still act;
            // the handlers hide or guard the buttons that must wait.
            if (!message) {
                if (c.isPressed(129)) moveFocus(-1);
                else if (c.isPressed(8194)) moveFocus(1);
                // 2572 is LEFT, RIGHT, '4' or '6'.
                if (c.isPressed(2572) && selectable(focusIndex) && (entities[focusIndex].flags & 0x20) != 0)
                    controller.dispatch(screen, focusIndex, 64);
            }
            // LEFT_SOFT activates the kind 1 entity. RIGHT_SOFT or the clear key activates the
            // kind 2 entity, Back.
            if (!message && c.isPressed(StatsPanel.KEYS)) {
                // FIRE activates the focused entity; when that leads nowhere, the kind-1 entity.
                if (selectable(focusIndex)) activate(focusIndex);
                // When the focused entity has led to a switch, the kind 1 entity is not activated
                // as well.
                if (request == 0) activate(find(1));
            } else if (c.isPressed(LEFT_SOFT)) activate(find(1));
            else if (c.isPressed(RIGHT_SOFT | 16777216)) activate(find(2));
            screenTime += ms;
            int t = find(5);
            // The timeout entity's value is a time in ms since the screen was entered.
            if (t >= 0 && screenTime >= entities[t].value) activate(t);
        }
        controller.dispatch(screen, 0, 8);
        // A list taller than its area (listBottom is its bottom edge) scrolls so that the focused
        // row stays inside it; scroll holds the offset.
        if (listBottom > 0 && selectable(focusIndex)) {
            Entity e = entities[focusIndex];
            int top = listTop();
            // Example: with listTop 40 and listBottom 200, a row at targetY 220 with no height and
            // a 20 px line ends at 240, so scroll becomes 40.
            if (e.targetY - scroll < top) scroll = e.targetY - top;
            int bottom = e.targetY + e.height + lineHeight(e);
            if (bottom - scroll > listBottom) scroll = bottom - listBottom;
        }
        for (int i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            int goal = e.targetY;
            if (listBottom > 0 && (e.kind == 3 || e.kind == 7)) goal -= scroll;
            // A 50 ms update moves 26 px. The + 1 keeps entities moving even when ms is 0.
            int step = ms / 2 + 1;
            if (e.y < goal) e.y = (short) ResourceManager.min(e.y + step, goal);
            else if (e.y > goal) e.y = (short) ResourceManager.max(e.y - step, goal);
        }
        // Bit 1 shows the up arrow and bit 2 the down arrow.
        scrollArrows = (textRange > 0 && scroll > 0 ? 1 : 0) | (scroll < textRange ? 2 : 0);
    }

    // Builds the entities of screen s from its lines in the table.
    public final void build(int s) {
        ResourceManager c = controller.context;
        int w = c.canvasWidth;
        int h = c.canvasHeight;
        int[] lines = table[s];
        entityCount = lines.length;
        entities = new Entity[entityCount];
        for (int i = 0; i < entityCount; i++) {
            int p = lines[i];
            Entity e = new Entity();
            e.kind = data[p + 1];
            e.typeId = data[p + 2];
            e.frame = (byte) data[p + 3];
            e.cells = data[p + 4];
            e.flags = data[p + 5];
            // xRef and yRef count half canvas sizes: xRef 1 and x -10 on a 176 px wide canvas
            // gives 78.
            e.startX = (short) (data[p + 6] * w / 2 + data[p + 7]);
            e.targetY = (short) (data[p + 8] * h / 2 + data[p + 9]);
            // a negative size is counted back from the canvas size
            e.width = data[p + 10] < 0 ? w + data[p + 10] : data[p + 10];
            e.height = data[p + 11] < 0 ? h + data[p + 11] : data[p + 11];
            e.font = data[p + 12];
            e.anchor = data[p + 13];
            e.nextScreen = data[p + 14];
            e.slot = data[p + 15];
            e.reg = data[p + 16];
            e.value = data[p + 17];
            e.x = e.startX;
            e.y = e.targetY;
            e.endX = (short) (e.startX + e.width);
            e.prevPos = (short) (e.targetY + e.height);
            if (e.reg >= 0) {
                // A static entity sets its register when the screen is built; a toggle shows
                // the register's value as its frame.
                if (e.kind == 0) controller.registers[e.reg] = e.value;
                else if (e.value == -1) e.frame = (byte) controller.registers[e.reg];
            }
            // Each prepareEntry here is matched by a releaseEntry when the screen is left.
            c.prepareEntry(e.typeId);
            entities[i] = e;
        }
    }

    // A message shows while busy (a line range started by initLine and not yet passed) and its box,
    // the entity that every handler names by typeId 30, is drawn.
    public final boolean showsMessage() {
        for (int i = 0; i < entityCount; i++) {
            if (busy && entities[i].typeId == 30 && (entities[i].flags & 4) == 0) return true;
        }
        return false;
    }

    public final boolean selectable(int i) {
        // Flag 2 or 4 makes an entity unselectable. index must not be negative.
        return i < entityCount && (entities[i].flags & 6) == 0;
    }

    // the first visible entity of the given kind, or -1
    public final int find(int kind) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == kind && (entities[i].flags & 4) == 0) return i;
        }
        return -1;
    }

    public final void moveFocus(int dir) {
        if (!selectable(focusIndex)) {
            // Nothing to focus: UP and DOWN scroll the text block instead.
            scroll = ResourceManager.max(0, ResourceManager.min(scroll + dir * 10, textRange));
            return;
        }
        // Unselectable entities are skipped; at either end the focus stays put, without wrapping.
        int i = focusIndex + dir;
        while (i >= 0 && i < entityCount && !selectable(i)) i += dir;
        if (i >= 0 && i < entityCount) focusIndex = i;
    }

    public final void activate(int i) {
        if (i < 0) return;
        Entity e = entities[i];
        if (e.reg >= 0) {
            if (e.value == -1) {
                // A toggle flips its register between 0 and 1 and shows the new value as its
                // frame. Flag 0x10 marks the change until it has been painted.
                controller.registers[e.reg] ^= 1;
                e.frame = (byte) controller.registers[e.reg];
                e.flags |= 0x10;
            } else controller.registers[e.reg] = e.value;
        }
        controller.dispatch(screen, i, 64);
        // The handler may have changed nextScreen during 64, so it is read afterwards.
        if (e.nextScreen > 0) {
            int r = returnFor(e.nextScreen);
            // The OK of a screen without a back entity (name entry) leads on from where Back
            // would have led from the screen it was opened from.
            if (r != 0 && e.kind == 1 && !hasBack(screen)) r = backOf(returnScreens[screen]);
            if (r != 0) returnScreens[e.nextScreen] = r;
            request = e.nextScreen;
        } else if (e.nextScreen == -1) request = returnScreens[screen];
    }

    public final void focusAt(int offset, int index) {
        if (index >= 0 && selectable(index)) {
            focusIndex = index;
            scroll = offset;
        }
    }

    public final int listTop() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 3 || entities[i].kind == 7) return entities[i].targetY;
        }
        return 0;
    }

    public final int lineHeight(Entity e) {
        controller.context.setFont(e.font);
        return controller.context.getLineHeight(e.font);
    }

    public final void paint() {
        ResourceManager c = controller.context;
        for (int i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            if ((e.flags & 4) != 0) continue;
            // list rows scrolled out of the list area are not drawn
            if (listBottom > 0 && (e.kind == 3 || e.kind == 7)
                    && (e.y < listTop() || e.y + e.height + lineHeight(e) > listBottom)) continue;
            e.x = e.startX;
            if (i == focusIndex && selectable(i) && e.span > 0) {
                // The focus bar behind the entity, as wide as it was last drawn.
                int bh = (e.typeId < 157 ? c.getFrameHeight(e.typeId) : lineHeight(e)) + 2;
                // Bit 32 aligns right and 16 centres across; bit 4 aligns to the bottom and 2
                // centres down. The bar reaches 4 px past each side and 1 px above.
                int bx = e.x - ((e.anchor & 32) != 0 ? e.span : (e.anchor & 16) != 0 ? e.span / 2 : 0) - 4;
                int by = e.y - ((e.anchor & 4) != 0 ? bh : (e.anchor & 2) != 0 ? bh / 2 : 0) - 1;
                drawBar(bx, by, e.span + 8, bh);
            }
            // The clip rectangle lies around (x, y) as the anchor places the content.
            if (e.width > 0 && e.height > 0) {
                int ax = (e.anchor & 32) != 0 ? e.width : ((e.anchor & 16) != 0 ? e.width / 2 : 0);
                int ay = (e.anchor & 4) != 0 ? e.height : ((e.anchor & 2) != 0 ? e.height / 2 : 0);
                c.setViewport(e.x - ax, e.y - ay, e.width, e.height);
            }
            if ((e.flags & 0x80) != 0) controller.dispatch(screen, i, 128);
            controller.dispatch(screen, i, 1024);
            if ((e.flags & 1) == 0) {
                if (e.typeId < 157) {
                    c.drawSprite(e.typeId, e.frame, e.cells, e.x, e.y, e.anchor);
                    // One cell of the sheet: a 60 px sheet cut into 3 cells gives 20.
                    e.span = c.getFrameWidth(e.typeId) / e.cells;
                } else {
                    int id = (e.flags & 0x80) != 0 ? 1012 : e.typeId + e.frame;
                    int color = i == focusIndex && selectable(i) ? 0xffff00 : 0xffffff;
                    c.setFont(e.font);
                    if (e.kind == 10) {
                        // A text block: the string and the lines after it that its index entry
                        // counts, wrapped to the width and scrolled by the scroll offset.
                        int lines = (e.flags & 0x80) != 0 ? 1 : ResourceManager.max(1, c.getFrameCount(e.typeId));
                        int top = e.y - scroll;
                        int y = top;
                        for (int k = 0; k < lines; k++) y = c.drawStringWrapped(id + k, e.x, y, color, 255, e.anchor & 48, e.width);
                        // Example: 150 px of text in a 100 px box can scroll 50 px.
                        if (e.height > 0) textRange = ResourceManager.max(0, y - top - e.height);
                    } else {
                        c.drawStringWrapped(id, e.x, e.y, color, 255, e.anchor, e.width);
                    }
                    e.span = c.getTextWidth(id, e.font);
                }
            }
            // 0x10 is cleared before 2, so only the 128 and 1024 handlers see the change.
            e.flags &= ~0x10;
            controller.dispatch(screen, i, 2);
            c.setViewport(0, 0, 0, 0);
        }
    }

    // The focus bar, behind the focused entity (and the shop's picked row).
    public final void drawBar(int x, int y, int w, int h) {
        controller.context.drawBox(x, y, w, h, 0x305090, 0xffff00);
    }

    public final void shutdown() {
        entities = new Entity[0];
        entityCount = 0;
        table = null;
        data = null;
    }
}
