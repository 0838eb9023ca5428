package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiTapTest {

    // A key pressed again cycles its letters; another key or 2 s commits; a word starts capital.
    @Test
    public void repeatsCycleAndWordsStartWithACapital() {
        Game g = new Game().toMenu();
        g.press(Game.DOWN).press(Game.FIRE).run(200); // the track list
        g.gc.initialText[0] = 0;
        g.gc.state.setScreen(24);
        g.run(200);
        // 777 gives R, capital at the start; after 2.1 s, 7 gives p; * is a space; 4 gives G,
        // capital after the space; 33 gives e.
        g.keys("777").run(2100).keys("7").keys("*").keys("4").keys("33").run(2100);
        GameController c = g.gc;
        assertEquals("Rp Ge", new String(c.inputBuffer, 0, c.context.getLength(c.inputBuffer)));
        g.keys("*").keys("#").keys("3"); // '#' picks lower case: no capital after the space
        // Index 6 is just after "Rp Ge" and the space.
        assertEquals('d', c.inputBuffer[6]);
    }
}
