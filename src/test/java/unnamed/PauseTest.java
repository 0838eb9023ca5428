package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    // main.pauseGame and resumeGame call these
    static Game pauseAndResume(Game g) {
        g.gc.pause();
        g.gc.resume();
        return g.run(100);
    }

    @Test
    public void aPauseWhileATrackPlaysOpensThePauseMenuAndResumeGoesBack() {
        Game g = new Game().toMenu();
        // nothing plays on the menu
        assertEquals(6, pauseAndResume(g).screen());
        // Tracks, track 0: its card plays it
        g.press(Game.DOWN).press(Game.FIRE).run(200).press(Game.DOWN).press(Game.FIRE).run(200);
        assertEquals(12, g.screen());
        // A pause opens the pause menu (9) only while a track plays; on the menu above, the same
        // pause left screen 6 showing.
        assertTrue(g.gc.playing);
        assertEquals(9, pauseAndResume(g).screen());
        // the focus skips the hidden entries to sound options (8) and stops at the ends;
        // the backdrop and the title (flags 2) are never focused
        assertEquals(2, g.gc.state.focusIndex);
        g.press(Game.DOWN);
        assertEquals(8, g.gc.state.focusIndex);
        g.press(Game.DOWN).press(Game.UP).press(Game.UP);
        assertEquals(2, g.gc.state.focusIndex);
        // no Back here; Resume
        g.press(Game.RIGHT_SOFT).press(Game.FIRE).run(200);
        assertEquals(12, g.screen());
        // a level's opening message, paused while a song plays, still takes a line a press
        g.press(Game.RIGHT_SOFT).run(200).press(Game.RIGHT_SOFT).run(200).press(Game.FIRE).run(300);
        g.press(Game.RIGHT_SOFT).waitFor(8, 2000).press(Game.DOWN, 2).press(Game.LEFT_SOFT).waitFor(10, 2000).run(500);
        int line = g.gc.currentLine;
        // Forces the playing flag so that this pause, taken during the opening message, goes to
        // the pause menu.
        g.gc.playing = true;
        assertEquals(9, pauseAndResume(g).screen());
        g.press(Game.FIRE).run(300).press(Game.FIRE);
        // The line must be exactly one past the one read before the pause, so pausing neither
        // skips nor repeats a message line.
        assertEquals(line + 1, g.gc.currentLine);
    }
}
