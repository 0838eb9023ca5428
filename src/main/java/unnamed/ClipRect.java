/*
 * A rectangle in pixels: the drawing viewport, or where a frame region lands.
 */
package unnamed;

public final class ClipRect {
    public int x;
    public int y;
    public int width;
    public int height;
}
