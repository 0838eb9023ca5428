/*
 * Checks the hidden key sequence on the career map, which opens the debug screen. It then uses two
 * entries, one setting the bank to 1000000 and one unlocking every venue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DebugScreenTest {

    @Test
    public void keys1397OnTheMapOpenTheDebugScreenWhoseEntriesGiveMoneyAndUnlockAll() {
        Game g = new Game().toMenu();
        g.press(Game.FIRE).run(200).press(Game.RIGHT_SOFT).run(300); // Play, no tutorial
        assertEquals(8, g.screen());
        g.keys("1387").run(200); // a wrong key starts the sequence over
        assertEquals(8, g.screen());
        g.keys("1397").run(200);
        assertEquals(29, g.screen());
        for (int i = 0; i < 3; i++) g.press(Game.DOWN);
        g.press(Game.FIRE); // 478: money
        assertEquals(1000000, g.gc.career.bank);
        g.press(Game.DOWN).press(Game.FIRE); // 479: unlock all
        g.press(Game.RIGHT_SOFT).run(300);
        assertEquals(8, g.screen());
        // Rows 2 to 12 are the 11 venues; an open row shows typeId 373 plus its offset, where a
        // locked one would show 183.
        for (int i = 2; i <= 12; i++) {
            assertEquals("venue row " + i, 373 + i - 2, g.gc.state.entities[i].typeId); // none Locked
        }
    }
}
