/*
 * Checks that the mixer's row 0 only picks loop columns the player owns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MixerLoopsTest {

    @Test
    public void theMixerOffersOnlyOwnedLoops() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        Level l = c.career;
        boolean unowned = false; // an unlocked band still holds loops the player lacks
        // A column is unowned when its mark is 0 while its band's bit in flags is set.
        for (int col = 0; col < 40; col++) unowned |= l.marks[col] == 0 && (l.flags & 1 << c.findBand(col)) != 0;
        assertTrue(unowned);
        CombatMenu m = new CombatMenu();
        // With channel 0 empty, each of forty steps must land on a column marked 1.
        c.loops[0] = -1;
        for (int n = 0; n < 40; n++) {
            m.step(c, l, 1); // row 0
            assertEquals(1, l.marks[c.loops[0]]);
        }
    }
}
