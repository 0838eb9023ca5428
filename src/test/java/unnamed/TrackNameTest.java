/*
 * Renames the first listed track with multi-tap keypad input and checks that an empty name cannot
 * be confirmed. After a restart it reads the new name back through the career.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackNameTest {

    /**
     * The key code pressed to delete one character on the rename screen.
     */
    static final int CLEAR = -8;

    static String name(GameController c, int track) {
        byte[] d = c.career.nameOf(track);
        // getLength gives the used part of the byte name before it is turned into a String.
        return new String(d, 0, c.context.getLength(d));
    }

    @Test
    public void aTrackRenamedWithTheKeypadIsListedUnderItsNameAfterARestart() {
        Game g = new Game().toMenu();
        g.press(Game.DOWN).press(Game.FIRE).run(200).press(Game.DOWN).press(Game.FIRE).run(200);
        g.press(Game.DOWN).press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).run(200); // Rename
        assertEquals(24, g.screen());
        for (int i = 0; i < 12; i++) g.press(CLEAR); // the old name goes; the cursor starts before it
        assertEquals(0, g.gc.context.getLength(g.gc.inputBuffer));
        assertTrue((g.gc.state.entities[3].flags & 4) != 0); // no OK for an empty name
        g.press(Game.LEFT_SOFT);
        assertEquals(24, g.screen());
        // Repeated presses of one key step through its letters; the 2100 ms waits let the pending
        // letter be taken before the next key is pressed.
        g.keys("666").keys("5").run(2100).keys("7777").run(2100); // O, j, s
        g.press(Game.LEFT_SOFT).run(200);
        assertEquals(16, g.screen());
        g = g.restart().toMenu();
        g.press(Game.DOWN).press(Game.FIRE).run(200);
        Entity row = g.gc.state.entities[3];
        assertEquals(481, row.typeId);
        assertEquals("Ojs", name(g.gc, row.slot));
    }
}
