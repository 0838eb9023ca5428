package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void progressIsSavedAndReadBackOnTheNextStart() {
        Game g = new Game();
        int[] saved = new int[13];
        // nothing saved yet: record 1003 comes from the shipped one
        assertTrue(g.gc.context.readInts(saved, 13));
        assertEquals(-1, saved[1]);
        // Reaching the menu writes record 1003, so the same read now gives 0.
        g.toMenu();
        assertTrue(g.gc.context.readInts(saved, 13));
        assertEquals(0, saved[1]);
        // take track 0 out of the set; the track list's Back saves the Level records
        int queued = g.gc.career.orderCount;
        g.press(Game.DOWN).press(Game.FIRE).run(200).press(Game.DOWN).press(Game.FIRE).run(200);
        g.press(Game.FIRE).press(Game.RIGHT_SOFT).run(200).press(Game.RIGHT_SOFT).run(200);
        assertEquals(queued - 1, g.gc.career.orderCount);
        // Set with no save step of its own; restart() must still bring back both this register and
        // the shortened set.
        g.gc.registers[4] = 2;
        g = g.restart().run(200);
        assertEquals(2, g.gc.registers[4]);
        assertEquals(queued - 1, g.gc.career.orderCount);
    }
}
