package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void aMixIsPlayedPartByPartWithSoundOffAndEndsOnTheResult() {
        // the sound prompt answered No
        Game g = new Game().toMenu();
        // Tracks, a new track
        g.press(Game.DOWN).press(Game.FIRE).run(200).press(Game.FIRE).run(500);
        assertEquals(11, g.screen());
        GameController c = g.gc;
        // registers[5] 0 is the sound prompt's No.
        assertEquals(0, c.registers[5]);
        // Start does nothing until every channel has a loop
        g.press(Game.RIGHT).press(Game.DOWN).press(Game.RIGHT).press(Game.DOWN).press(Game.RIGHT).press(Game.LEFT_SOFT);
        assertEquals(11, g.screen());
        // The last channel gets its loop, so Start now opens screen 14.
        g.press(Game.DOWN).press(Game.LEFT).press(Game.LEFT_SOFT).run(100);
        assertEquals(14, g.screen());
        StatsPanel b = c.battle;
        // ms counts loop passes, not game time: a press runs 150 ms, not 50.
        for (int ms = 0; ms < 60000 && g.screen() == 14; ms += 50) {
            if (b.stage == 1 && b.tick == 15) {
                g.press('5');
            } else if (b.stage == 2 && c.playing && b.segmentBase < b.segmentCount && b.segmentTypes[b.segmentBase] < 2
                    && b.segmentStarts[b.segmentBase] - c.songTime <= 100) {
                // a hit on time (the press's first update moves the clock 50 ms)
                g.press('5');
            } else {
                g.run(50);
            }
        }
        assertEquals(15, g.screen());
        for (int ch = 0; ch < 4; ch++) assertTrue("part " + ch, b.results[ch] > 0);
        // A plain mean of four holds only because all four channels have loops.
        assertEquals((b.results[0] + b.results[1] + b.results[2] + b.results[3]) / 4, b.rating);
        // saved under a name, it is listed; Back leads where the list was opened from
        g.press(Game.LEFT_SOFT).run(300).keys("2").run(1200).press(Game.LEFT_SOFT).run(300);
        assertEquals(16, g.screen());
        g.press(Game.RIGHT_SOFT).run(300);
        assertEquals(6, g.screen());
    }
}
