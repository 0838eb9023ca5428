/*
 * The top left of the source region read from a sprite frame.
 */
package unnamed;

public final class DrawOffset {
    public int x;
    public int y;
}
