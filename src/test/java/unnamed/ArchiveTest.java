/*
 * Drives the headless game from the main menu to the archive screen (22), picks the second
 * archive, loads it to reach the offer (28), answers with LEFT_SOFT and returns with RIGHT_SOFT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ArchiveTest {

    @Test
    public void aPickedArchiveIsOfferedAndAccepted() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        g.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).run(200); // Get tracks
        assertEquals(22, g.screen());
        // Entity 1's frame follows the archive picked, from 0.
        g.press(Game.RIGHT);
        assertEquals(1, c.state.entities[1].frame); // the second archive
        g.press(Game.FIRE).run(200); // Load
        assertEquals(28, g.screen());
        assertEquals(1, c.state.entities[1].frame); // the offer
        g.press(Game.LEFT_SOFT).run(200);
        assertFalse(c.hasReady);
        g.press(Game.RIGHT_SOFT).run(200);
        assertEquals(22, g.screen());
    }
}
