package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A decoded frame. data stays null until the frame is loaded.
 */
public final class SpriteFrame {
    /**
     * A null check on data tells whether the frame is loaded.
     */
    public Image data;
    public int width;
    public int height;
}
