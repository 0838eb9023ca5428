/*
 * Opens the controls page of help (screen 20) and scrolls it with '8' and '2'. It checks that
 * scroll stops at textRange, that the arrow frame reflects the directions left, and that Back
 * returns to screen 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpPageTest {

    @Test
    public void helpPageScrollsWithinItsTextAndTheArrowsShowTheWay() {
        Game g = new Game().toMenu();
        for (int i = 0; i < 4; i++) g.press(Game.DOWN);
        g.press(Game.FIRE).press(Game.FIRE).run(200);
        GameSession s = g.gc.state;
        assertEquals(20, g.screen());
        // Arrow frame 0 means both ways, 1 below only, 2 above only.
        Entity arrows = s.entities[2];
        assertTrue("the controls page is longer than its area", s.textRange > 0);
        assertEquals(1, arrows.frame); // more below only
        // Counting 10 per press, the extra 20 runs past the end, so scroll must clamp at
        // textRange.
        for (int i = 0; i * 10 <= s.textRange + 20; i++) g.press('8'); // and past the end
        assertEquals(s.textRange, s.scroll);
        assertEquals(2, arrows.frame); // more above only
        g.press('2');
        assertEquals(0, arrows.frame); // both ways
        g.press(Game.RIGHT_SOFT).run(200);
        assertEquals(19, g.screen());
    }
}
