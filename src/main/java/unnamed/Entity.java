package unnamed;

// One element of a screen: a sprite cell or a string, with its position, its role (kind) and the
// screen it leads to when activated. GameSession builds them from screens.txt on every switch.
public final class Entity {

    // 1 left soft key, 2 right soft key/back, 3 and 7 list items, 5 timeout, 10 text block
    public int kind;

    // below 157 a frame id, otherwise a string id
    public int typeId;

    // sprite cell, or the offset added to the string id
    public byte frame;

    // number of cells the sprite sheet is cut into
    public int cells;

    // 1 draws nothing, 2 not selectable, 4 hidden, 0x10 changed, 0x20 LEFT/RIGHT activate,
    // 0x80 text formatted into string 1012
    public int flags;

    /**
     * x and y are where the entity is drawn, and update moves y toward targetY a step at a time.
     */
    public short x;

    public short y;

    public short startX;

    public short endX;

    public short targetY;

    /**
     * The bottom edge as built: targetY + height.
     */
    public short prevPos;

    /**
     * The clip size; 0 leaves the clip unchanged.
     */
    public int width;

    public int height;

    /**
     * Width as last drawn, one sprite cell or the text; it sizes the focus bar.
     */
    public int span;

    // font id of a string
    public int font;

    public int anchor;

    public int slot;

    // screen entered on activation: above 0 that screen, -1 back, 0 stay
    public int nextScreen;

    public int tick;

    // register written on activation (-1 none) and the value written (-1 toggles 0/1)
    public int reg;

    public int value;

    public int charge;

    public byte shift;
}
