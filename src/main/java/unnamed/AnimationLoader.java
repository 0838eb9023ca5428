package unnamed;

/**
 * A bitmap font, id 136..141. Frame id is a strip of glyph cells packed left to right, and the
 * font table 1212 gives the cells: cellMap[c] is the cell of byte c (255 for none), and the widths
 * hold one block per font id 136..141, widths.length / 6 cells each. A cell starts where the
 * cells before it end, and its width is also the advance. The line height is the strip height.
 */
public final class AnimationLoader {
    public int id;
    public int loadState;
    public int lineHeight;
    public FontTable table;
    public int first;
    public int[] cellX;
    public ClipRect clip = new ClipRect();
    public DrawOffset offset = new DrawOffset();

    /**
     * Loads once; later calls return true at once.
     */
    public final boolean load(int id, ResourceManager rm, boolean preload) {
        if (this.loadState != 0) {
            return true;
        }
        this.id = id;
        if (!rm.decodeFrame(id, rm.frames[id], preload) || !rm.loadTable(1212)) {
            return false;
        }
        this.table = rm.tables[0];
        // Each font owns an equal block of widths. With 600 widths there are 100 cells per font,
        // and font 138 starts at 200.
        int cells = this.table.widths.length / 6;
        this.first = (id - 136) * cells;
        this.cellX = new int[cells];
        int x = 0;
        // The offsets are running sums of the widths: widths 5, 7, 6 give cellX 0, 5, 12.
        for (int i = 0; i < cells; i++) {
            this.cellX[i] = x;
            x += this.table.widths[this.first + i];
        }
        this.lineHeight = rm.frames[id].height;
        this.loadState = 1;
        return true;
    }

    /**
     * Draws text up to its 0 byte with its top left at x, y.
     */
    public final void draw(int x, int y, byte[] text, ResourceManager rm) {
        // The clip covers one line, so only the one cell shows from the strip.
        this.clip.y = y;
        this.clip.height = this.lineHeight;
        this.offset.y = 0;
        // text must hold a 0 byte after pos; without one the loop runs off the array and throws.
        for (int i = 0; text[i] != 0; i++) {
            // & 255 turns bytes above 127 into indexes 128..255 instead of negative ones.
            int cell = this.table.cellMap[text[i] & 255] & 255;
            if (cell != 255) {
                this.clip.x = x;
                this.clip.width = this.table.widths[this.first + cell];
                this.offset.x = this.cellX[cell];
                rm.drawClipped(this.id, 255, this.clip, this.offset);
                x += this.clip.width;
            }
        }
    }

    /**
     * The width of text from pos up to its 0 byte.
     */
    public final int measure(byte[] text, int pos) {
        int width = 0;
        for (int i = pos; text[i] != 0; i++) {
            int cell = this.table.cellMap[text[i] & 255] & 255;
            if (cell != 255) {
                width += this.table.widths[this.first + cell];
            }
        }
        return width;
    }

    public final void release(ResourceManager rm) {
        rm.releaseFrames(this.id);
        // loadState returns to 0, so the next load decodes again.
        this.table = null;
        this.loadState = 0;
    }
}
