/*
 * Starts a career without the tutorial and walks to venue 3. With no points the venue shows as
 * Locked; once the points equal its minPoints it opens and plays its intro before the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerMapTest {

    @Test
    public void aVenueOpensWhenThePointsReachItsCostAndPlaysItsIntroBeforeTheLevel() {
        Game g = new Game().toMenu();
        g.press(Game.FIRE).run(200).press(Game.RIGHT_SOFT).run(300); // Play, no tutorial
        GameController c = g.gc;
        for (int i = 0; i < 3; i++) g.press(Game.DOWN); // venue 3
        assertEquals(183, c.state.entities[5].typeId); // Locked: no points yet
        g.press(Game.FIRE);
        assertEquals(8, g.screen());
        // Setting exactly minPoints shows the cost is reached at equality, not only above it.
        c.career.points = c.activeStates[3].minPoints;
        // The map is left and entered again so that it reads the new points before the venue is
        // tried.
        g.press(Game.RIGHT_SOFT).run(200).press(Game.FIRE).run(200).press(Game.RIGHT_SOFT).run(300); // leave, come back
        for (int i = 0; i < 3; i++) g.press(Game.DOWN);
        g.press(Game.FIRE);
        assertEquals(8, g.screen()); // the intro first
        assertEquals(4, c.activeStates[3].flags);
        // The intro runs getFrameCount(first) lines from currentLine; each FIRE moves one line,
        // and after the last the venue's flags change from 4 to 8.
        int first = c.currentLine, end = c.endLine;
        assertEquals(first + c.context.getFrameCount(first), end);
        for (int i = first; i < end; i++) g.press(Game.FIRE);
        assertEquals(8, c.activeStates[3].flags);
        g.press(Game.FIRE).run(200);
        assertEquals(10, g.screen());
        assertEquals(3, c.registers[10]);
    }
}
