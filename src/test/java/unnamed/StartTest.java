package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsThroughSoundPromptSplashAndTitleToTheMenuAndQuitsFromIt() {
        // 200 lets the first screen come up before it is read.
        Game g = new Game().run(200);
        // the first start asks for the language when the phone's locale names none
        if (g.screen() == 1) g.press(Game.FIRE).run(200);
        assertEquals(3, g.screen());
        g.press(Game.FIRE).waitFor(5, 5000);
        assertEquals(5, g.screen());
        g.run(600).press(Game.FIRE).run(200);
        assertEquals(6, g.screen());
        // Exit (8 moves down, 5 chooses) asks first: No goes back to the menu, Yes ends the game
        g.press('8', 6).press('5').run(200);
        assertEquals(23, g.screen());
        g.press(Game.DOWN).press(Game.FIRE).run(200);
        assertEquals(6, g.screen());
        // Six downs reach Exit; the first FIRE asks, the second takes the first answer, Yes.
        g.press(Game.DOWN, 6).press(Game.FIRE).run(200).press(Game.FIRE).run(100);
        assertFalse(g.gc.running);
        // it saved: the next start knows the language and goes to the sound prompt
        assertEquals(3, g.restart().run(200).screen());
    }
}
