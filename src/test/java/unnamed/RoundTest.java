package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

    @Test(timeout = 120000)
    public void playsAVenueFromTheMapToTheResultThenTheLastVenueToTheEnding() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        Round r = c.round;
        // Play, then the right soft key (no tutorial), waits for the map (8).
        g.press(Game.FIRE).run(300).press(Game.RIGHT_SOFT).waitFor(8, 2000);
        // the corner bar (venue 2) opens at once, with a two-part opening line
        g.press(Game.DOWN, 2).press(Game.LEFT_SOFT).waitFor(10, 2000);
        g.press(Game.FIRE).run(300).press(Game.FIRE).run(1500);
        assertEquals(1, r.phase);
        // with no key held, a tick on a played round that was not the last one played moves nothing
        r.played[0] = 1;
        g.run(100);
        assertEquals(0, c.currentIndex);
        r.played[0] = 0;
        // a step left (4) of the first round wraps to the last one
        g.press('4').run(300);
        assertEquals(1, c.currentIndex);
        // the keypad plays as the arrows and FIRE do: 5 plays a round, 6 steps right, 5 stops the gauge
        g.press('5').run(6000);
        assertEquals(1, r.progress);
        g.press('6').run(500).press('5').run(500);
        assertEquals(3, r.phase);
        g.press('5'); // before the marks reach their ends (2 to 3 s)
        // gaugeStop is set by the press, and topMarker still below topSpan shows the press came
        // before the mark's end.
        assertTrue(r.gaugeStop != 0 && r.topMarker < r.topSpan);
        g.run(6000);
        assertEquals(2, r.progress);
        // At most 10 presses, so a result that never comes fails at the assert instead of looping.
        for (int i = 0; i < 10 && g.screen() == 10; i++) g.press(Game.FIRE).run(1000);
        assertEquals(25, g.screen());
        assertEquals(r.bankedScore, c.career.bank);
        // A point is won only when progressMark reached the threshold.
        assertEquals(r.progressMark >= r.threshold ? 1 : 0, c.career.points);

        g.press(Game.LEFT_SOFT).waitFor(8, 2000);
        // Sets up the last venue: nine points and flag 8 on its state; 16384 is the flag of key
        // '9', which is pressed below.
        c.career.points = 9;
        c.activeStates[10].flags |= 8;
        c.debugKeys = 16384;
        // down past the last venue stays on it
        g.press(Game.DOWN, 12).press(Game.LEFT_SOFT).waitFor(10, 2000);
        assertEquals(10, r.kind);
        // Presses through the opening lines until the round starts, at most 10 times.
        for (int i = 0; i < 10 && r.phase == 0; i++) g.press(Game.FIRE).run(500);
        // in variant 64 this venue's threshold line is 218, and the idle hint goes on from it
        r.variant = 64;
        r.hintId = 218;
        r.showHint(c.context);
        assertEquals(257, r.hintId);
        g.press('9').run(3000);
        // at the top level a sparkle comes each 2 s, not each tick: the effect pool stays free
        assertTrue(c.context.effects.activeCount() < 32);
        for (int i = 0; i < 10 && g.screen() == 10; i++) g.press(Game.FIRE).run(1000);
        assertEquals(25, g.screen());
        assertEquals(9, c.career.points);
        g.press(Game.LEFT_SOFT).run(300);
        assertEquals(27, g.screen());
        // "The End" (string 176) is drawn above the lines; the handler draws the rest
        assertEquals(176, c.state.entities[1].typeId);
        assertEquals(0, c.state.entities[1].flags & 1);
        // the ending's loop rows step by frame 21's height, which comes with frame 20's set
        assertTrue(c.context.getFrameHeight(21) > 0);
    }

    @Test
    public void rollsEachUnownedLoopOfTheUnlockedBandsOnce() {
        GameController c = new Game().gc;
        Level l = new Level();
        // With no flags set no band is unlocked, so nothing rolls.
        assertFalse(l.roll(c, -1));
        l.flags = 1;
        int n = 0;
        // Each roll marks one unowned loop; roll returns false once none is left. lastRoll % 40 is
        // the column within a channel of 40.
        while (l.roll(c, -1)) {
            assertEquals(1, l.marks[l.lastRoll]);
            assertEquals(0, c.findBand(l.lastRoll % 40));
            n++;
        }
        // band 0 is columns 0..7 of the 4 channels
        assertEquals(32, n);
    }

    @Test
    public void queueDropsAPositionAndAPlayedTrackLoadsItsLoops() {
        Level l = new Level();
        l.init(null);
        l.order = new byte[] {3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        l.orderCount = 3;
        // Removing position 0 shifts the rest down: {3, 1, 2} becomes {1, 2}.
        l.removeSlot(0);
        assertEquals(2, l.orderCount);
        assertEquals(1, l.order[0]);
        assertEquals(2, l.order[1]);
        Track t = l.tracks[1];
        // -1 and 39, the last column, must pass through loadLoops unchanged.
        t.loops = new byte[] {5, -1, 7, 39};
        int[] hist = new int[4];
        l.loadLoops(1, hist);
        assertArrayEquals(new int[] {5, -1, 7, 39}, hist);
    }
}
