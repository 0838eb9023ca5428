package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsThroughSoundPromptSplashAndTitleToTheMenu() {
        Game g = new Game().run(200);
        // the first start asks for the language when the phone's locale names none
        if (g.screen() == 1) g.press(Game.FIRE).run(200);
        assertEquals(3, g.screen());
        g.press(Game.FIRE).waitFor(5, 5000);
        assertEquals(5, g.screen());
        g.run(600).press(Game.FIRE).run(200);
        assertEquals(6, g.screen());
    }
}
