/*
 * Checks three paths of one shared ResourceManager: key codes becoming held flags, a decoded frame
 * drawn through a Graphics, and string widths summed from per-byte measures. One static Game
 * serves all the tests, so any key state is shared between them; each key is released before the
 * next one is pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlatformTest {
    static final Game g = new Game();
    static final ResourceManager r = g.gc.context;

    @Test
    public void aKeyCodeGivesItsFlagWhileDown() {
        // Each pair is a key code and the flag it must give. The literal flags are distinct powers
        // of two, so one held key must yield exactly its own value.
        int[][] keys = {{-1, 1}, {-2, 2}, {-4, 4}, {-3, 8}, {-5, 16}, {'0', 32}, {'9', 16384}, {'#', 32768},
                {'*', 65536}, {-6, GameSession.LEFT_SOFT}, {-7, GameSession.RIGHT_SOFT}, {-8, 16777216}};
        for (int[] k : keys) {
            Game.midlet.key(k[0], true);
            // The held state is sampled by this call, so the release below is only seen after the
            // second update.
            r.updateInputState(0);
            assertEquals(k[1], r.getPressedFlags(-1, 0));
            Game.midlet.key(k[0], false);
            r.updateInputState(0);
            assertFalse(r.isHeld(k[1]));
        }
    }

    @Test
    public void aFrameIsDecodedAndDrawnPixelForPixel() {
        assertTrue(r.loadFrames(13));
        int w = r.getFrameWidth(13), h = r.getFrameHeight(13);
        Image screen = Image.createImage(w + 10, h + 10);
        Graphics shown = r.decoder.graphics;
        // drawFrame paints into the Graphics held in the decoder's field, so it is pointed at the
        // off-screen image and restored afterwards.
        r.decoder.graphics = screen.getGraphics();
        r.drawFrame(13, 10, 10, 0);
        r.decoder.graphics = shown;
        int[] frame = new int[w * h], drawn = new int[w * h];
        r.frames[13].data.getRGB(frame, 0, w, 0, 0, w, h);
        // Reading from the same 10,10 offset with scan length w lines drawn[i] up with frame[i].
        screen.getRGB(drawn, 0, w, 10, 10, w, h);
        int opaque = 0;
        for (int i = 0; i < w * h; i++) {
            // Only pixels with alpha 255 must come out unchanged; the count proves at least one
            // was compared.
            if (frame[i] >>> 24 == 255) {
                assertEquals(frame[i], drawn[i]);
                opaque++;
            }
        }
        assertTrue(opaque > 0);
    }

    @Test
    public void aStringMeasuresAsItsCharactersInTheBitmapAndTheSystemFont() {
        byte[] t = r.stringData;
        int p = r.stringOffsets[959];
        for (int font : new int[] {138, 0}) {
            r.setFont(font);
            int sum = 0;
            // String 959 is read from its offset up to the zero byte, once in the bitmap font 138
            // and once in font 0.
            for (int i = p; t[i] != 0; i++) sum += r.measureByte(t[i], font);
            // The sum must exceed the first byte's width, so some later byte has a width too.
            assertTrue(sum > r.measureByte(t[p], font));
            assertEquals(sum, r.getStringWidth(959));
        }
    }
}
