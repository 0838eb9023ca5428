package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void theScenesRunFromTheMapThroughNameOutfitMixBattleAndSaveBackToTheMap() {
        Game g = new Game().toMenu();
        // Play, then the left soft key answers yes to the tutorial.
        g.press(Game.FIRE).run(200).press(Game.LEFT_SOFT).run(300); // Play, tutorial yes
        GameController c = g.gc;
        assertEquals(1, c.tutorialScene);
        g.press(Game.FIRE).press(Game.FIRE).press(Game.FIRE); // an empty name is not taken
        assertEquals(2, c.tutorialStep);
        // Two letters, each given 1200 to be taken before the next key.
        g.keys("5").run(1200).keys("2").run(1200);
        for (int i = 0; i < 4; i++) g.press(Game.FIRE);
        assertEquals(7, g.screen());
        g.press(Game.LEFT_SOFT).run(200);
        for (int i = 0; i < 4; i++) g.press(Game.FIRE);
        assertEquals(7, c.tutorialStep);
        g.press(Game.LEFT_SOFT).run(200); // the studio
        assertEquals(11, g.screen());
        assertEquals(2, c.tutorialScene);
        for (int i = 0; i < 9; i++) g.press(Game.FIRE); // the mix messages, on its own banner
        assertEquals(2, c.tutorialStep);
        assertEquals(509, c.currentLine);
        for (int r = 0; r < 4; r++) g.press(Game.RIGHT).press(Game.DOWN); // a loop on every channel
        // Bounded so that a battle screen (14) that never comes fails at the assert rather than
        // looping.
        for (int i = 0; i < 30 && (g.screen() != 14 || c.tutorialStep < 2); i++) g.press(Game.FIRE); // lines, Start, lines
        assertEquals(3, c.tutorialScene);
        assertEquals(0, c.state.entities[c.state.find(1)].flags & 4); // the battle's OK shows after its lines
        // Presses through the battle, at most 400 times, until it leaves screen 14.
        for (int i = 0; i < 400 && g.screen() == 14; i++) g.press(Game.FIRE).run(100);
        g.press(Game.LEFT_SOFT).keys("2").run(1200).press(Game.LEFT_SOFT).run(200); // Save, a name, OK
        assertEquals(16, g.screen());
        g.press(Game.FIRE); // one line a press: no removed row of the list is taken for the box
        assertEquals(530, c.currentLine);
        for (int i = 0; i < 8 && c.tutorialStep == 2; i++) g.press(Game.FIRE);
        g.press(Game.RIGHT_SOFT).run(200); // Back shows once the lines are read, and leads to the map
        assertEquals(8, g.screen());
        assertEquals(4, c.tutorialScene);
        // the level part: the Corner Bar and its lines; nothing is said before the first pick
        g.press(Game.DOWN, 2).press(Game.LEFT_SOFT).run(300);
        for (int i = 0; i < 12 && c.tutorialStep < 4; i++) g.press(Game.FIRE);
        // The wait shows no line appears on its own before the first pick.
        g.run(2000);
        assertFalse(c.state.showsMessage());
        // a track of other than Basic loops is refused with a line that shows once
        g.press(Game.RIGHT).run(1000).press(Game.FIRE).run(300);
        assertEquals(543, c.currentLine);
        g.press(Game.FIRE).run(2000);
        assertFalse(c.state.showsMessage());
        // the first track is played; its lines follow the round's messages, then the keys are the player's
        g.press(Game.LEFT).run(1000).press(Game.FIRE).run(300);
        assertEquals(5, c.tutorialStep);
        // Waits for the round's messages to come up before pressing through them.
        for (int i = 0; i < 40 && !c.state.showsMessage(); i++) g.run(200);
        for (int i = 0; i < 4; i++) g.press(Game.FIRE);
        assertFalse(c.state.showsMessage());
        g.press(Game.RIGHT).run(1000).press(Game.FIRE).run(300);
        assertEquals(6, c.tutorialStep);
        // FIRE clears a message or plays the current round; once that round is played and nothing
        // shows, RIGHT steps on to the next.
        for (int i = 0; i < 100 && g.screen() == 10; i++) {
            boolean played = c.round.played[c.currentIndex] != 0;
            g.press(!c.state.showsMessage() && played ? Game.RIGHT : Game.FIRE).run(300);
        }
        // the last lines on the level's result end the tutorial
        assertEquals(25, g.screen());
        for (int i = 0; i < 40 && !c.state.showsMessage(); i++) g.run(100);
        // At most 5 presses, so a tutorial that does not end fails at the assert.
        for (int i = 0; i < 5 && c.tutorialScene == 4; i++) g.press(Game.FIRE);
        assertEquals(0, c.tutorialScene);
        g.press(Game.LEFT_SOFT).run(300);
        assertEquals(8, g.screen());
    }
}
