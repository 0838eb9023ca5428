package unnamed;

import com.ea.simsdj.main;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Draws on the start class's canvas, maps key codes to flags and plays MIDI. Every primitive is
 * clipped to viewport, which ResourceManager writes directly. Colours are 0xRRGGBB. Text bytes are
 * 8-bit codes; bytes below 32 (the newline and the dialogue portrait code) are not drawn.
 */
public final class FrameDecoder {
    public main owner;
    public Graphics graphics;
    public Font font;
    public int screenWidth;
    public int screenHeight;
    public ClipRect viewport;
    public int[][] flagTable;
    public int flagCount;
    public boolean loop;
    /**
     * 2 while the song plays, 0 when stopped.
     */
    public int songState;
    /**
     * Set when a song has started; the start class hands it on to GameController.songStarted.
     */
    public boolean started;
    public Player player;
    public Player effect;

    /**
     * Rows are {key code, flag}; the first match wins, so the canvas's game-action codes come
     * first. Digits '0'..'9' give 32..16384, '#' 32768, '*' 65536, clear 16777216, and the soft
     * keys GameSession.LEFT_SOFT and RIGHT_SOFT.
     */
    public final void initialize(main m) {
        Canvas canvas = m.canvas;
        this.owner = m;
        this.graphics = m.graphics;
        this.font = Font.getDefaultFont();
        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();
        this.viewport = new ClipRect();
        // Flags are single bits, so a handler tests several keys with one mask; 129 is UP or '2'.
        this.flagTable = new int[][] {
            {canvas.getKeyCode(Canvas.UP), 1},
            {canvas.getKeyCode(Canvas.DOWN), 2},
            {canvas.getKeyCode(Canvas.RIGHT), 4},
            {canvas.getKeyCode(Canvas.LEFT), 8},
            {canvas.getKeyCode(Canvas.FIRE), 16},
            {Canvas.KEY_NUM0, 32},
            {Canvas.KEY_NUM1, 64},
            {Canvas.KEY_NUM2, 128},
            {Canvas.KEY_NUM3, 256},
            {Canvas.KEY_NUM4, 512},
            {Canvas.KEY_NUM5, 1024},
            {Canvas.KEY_NUM6, 2048},
            {Canvas.KEY_NUM7, 4096},
            {Canvas.KEY_NUM8, 8192},
            {Canvas.KEY_NUM9, 16384},
            {Canvas.KEY_POUND, 32768},
            {Canvas.KEY_STAR, 65536},
            {-8, 16777216},
            {-6, GameSession.LEFT_SOFT},
            {-7, GameSession.RIGHT_SOFT}
        };
        this.flagCount = this.flagTable.length;
        this.songState = 0;
    }

    public final ClipRect newClipRect() {
        return new ClipRect();
    }

    public final DrawOffset newDrawOffset() {
        return new DrawOffset();
    }

    public final int getSeed() {
        // Only the low 32 bits of the time are kept, so the seed can be negative.
        return (int) System.currentTimeMillis();
    }

    public final boolean isMirrored() {
        return false;
    }

    public final boolean isTransparent() {
        return true;
    }

    /**
     * The application version, NUL-terminated, for the %s of the label that shows it.
     */
    public final void readVersion(byte[] buf) {
        // When the property is missing, putString writes an empty string.
        putString(this.owner.getAppProperty("MIDlet-Version"), buf);
    }

    /**
     * With app set, the application property "Language" (the tag that findLanguage checks asks for
     * the language menu); otherwise the phone locale, such as "en-US". Returns false when there is
     * none.
     */
    public final boolean readLanguage(byte[] buf, boolean app) {
        String value;
        if (app) {
            value = this.owner.getAppProperty("Language");
        } else {
            value = System.getProperty("microedition.locale");
        }
        if (value == null) {
            return false;
        }
        putString(value, buf);
        return true;
    }

    /**
     * Copies at most buf.length - 1 chars and a terminating 0; null gives an empty string.
     */
    public final void putString(String value, byte[] buf) {
        int len = 0;
        if (value != null) {
            // buf must hold at least one byte; one byte is kept for the terminating 0.
            len = ResourceManager.min(value.length(), buf.length - 1);
        }
        for (int i = 0; i < len; i++) {
            // A char above 255 keeps only its low 8 bits.
            buf[i] = (byte) value.charAt(i);
        }
        buf[len] = 0;
    }

    public final SpriteFrame newFrame() {
        return new SpriteFrame();
    }

    /**
     * The payload is a PNG. On failure the frame keeps no data and false is returned.
     */
    public final boolean decode(byte[] buf, int offset, int length, SpriteFrame frame) {
        try {
            // Data that is not a valid image throws, which gives false below.
            Image image = Image.createImage(buf, offset, length);
            frame.data = image;
            frame.width = image.getWidth();
            frame.height = image.getHeight();
            return true;
        } catch (Exception e) {
            frame.data = null;
            return false;
        }
    }

    public final void releaseFrame(SpriteFrame frame) {
        frame.data = null;
    }

    /**
     * Sets the clip to viewport; a negative width or height clips everything.
     */
    public final void clip() {
        this.graphics.setClip(this.viewport.x, this.viewport.y, ResourceManager.max(0, this.viewport.width), ResourceManager.max(0, this.viewport.height));
    }

    /**
     * Draws the region at src of size dst.width x dst.height at dst.x, dst.y, cut to the image.
     * alpha is always 255 and is not used.
     */
    public final void drawFrame(SpriteFrame frame, int alpha, ClipRect dst, DrawOffset src, boolean mirror) {
        // The region is cut so it never reaches past the image. In a 40 px wide frame with src.x
        // 30 and dst.width 16, 10 px are drawn.
        int width = ResourceManager.min(dst.width, frame.width - src.x);
        int height = ResourceManager.min(dst.height, frame.height - src.y);
        // Nothing is drawn when the offset lies at or beyond the image edge.
        if (width <= 0 || height <= 0) {
            return;
        }
        clip();
        this.graphics.drawRegion(frame.data, src.x, src.y, width, height, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dst.x, dst.y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every non-bitmap font id uses the system font; returns its line height.
     */
    public final int selectFont(int id) {
        this.font = Font.getDefaultFont();
        return this.font.getHeight();
    }

    public final void drawChars(int x, int y, byte[] text, int len, int color) {
        // toChars may return fewer chars than len; only n of them are drawn.
        char[] chars = new char[len];
        int n = toChars(text, 0, len, chars);
        clip();
        this.graphics.setColor(color);
        this.graphics.setFont(this.font);
        this.graphics.drawChars(chars, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int measure(byte[] text, int pos, int len) {
        char[] chars = new char[len];
        int n = toChars(text, pos, len, chars);
        return this.font.charsWidth(chars, 0, n);
    }

    /**
     * Copies the printable bytes as chars and returns their count.
     */
    public final int toChars(byte[] text, int pos, int len, char[] chars) {
        int n = 0;
        for (int i = 0; i < len; i++) {
            int c = text[pos + i] & 255;
            // Skipped bytes do not take a place, so the count can be less than len.
            if (c >= 32) {
                chars[n++] = (char) c;
            }
        }
        return n;
    }

    /**
     * A line from (x1, y1) to (x2, y2).
     */
    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        clip();
        this.graphics.setColor(color);
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A box filled with fill and outlined with border.
     */
    public final void drawBox(int x, int y, int width, int height, int fill, int border) {
        clip();
        this.graphics.setColor(fill);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(border);
        // Width - 1 keeps the outline inside the box: a 10 px box is outlined on pixels 0..9.
        this.graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void setVolume(int volume) {
    }

    /**
     * Plays sound effect id, a MIDI payload of size bytes, at once, replacing the previous effect.
     * type is 1 (MIDI) for every sound entry.
     */
    public final void playEffect(int id, byte[] buf, int size, int type) {
        // Only one effect plays at a time; the previous one is stopped and closed first.
        stop(this.effect);
        this.effect = play(buf, size, 1);
    }

    /**
     * Starts the song in buf[0..len), repeating while loop is set. Returns false when it cannot be
     * played.
     */
    public final boolean playSong(byte[] buf, int len, boolean loop, int type) {
        // A loop count of -1 repeats the song until stopped, and 1 plays it once.
        this.player = play(buf, len, loop ? -1 : 1);
        if (this.player == null) {
            return false;
        }
        // songState and started are set only when the player started.
        this.songState = 2;
        this.started = true;
        return true;
    }

    /**
     * The bytes are copied because the caller reuses its buffer.
     */
    public final Player play(byte[] buf, int len, int count) {
        try {
            byte[] copy = new byte[len];
            System.arraycopy(buf, 0, copy, 0, len);
            Player p = Manager.createPlayer(new ByteArrayInputStream(copy), "audio/midi");
            p.setLoopCount(count);
            p.start();
            return p;
        } catch (Exception e) {
            // Any failure, such as data the player cannot handle, gives null and plays nothing.
            return null;
        }
    }

    public final void stop(Player p) {
        if (p != null) {
            try {
                p.stop();
                // close frees the player, and it cannot be started again; a new song needs a new
                // player.
                p.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the song and the effect.
     */
    public final void stopAudio() {
        stop(this.player);
        stop(this.effect);
        this.player = null;
        this.effect = null;
        this.songState = 0;
        this.started = false;
    }

    public final boolean isReady() {
        // True with no song or while it plays. A song that has played to its end no longer counts
        // as started, so this gives false.
        return this.player == null || this.player.getState() == Player.STARTED;
    }

    /**
     * Nothing calls it; the data carries no checksum to test.
     */
    public final boolean verify(byte[] data, int offset, int length) {
        return true;
    }

    public final void release() {
        // Audio is stopped before the graphics are dropped.
        stopAudio();
        this.graphics = null;
        this.font = null;
    }
}
