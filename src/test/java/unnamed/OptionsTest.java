package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndEffectsAreToggledInOptionsAndKeptAcrossARestart() {
        Game g = new Game().toMenu();
        // the sound prompt's No set registers[5] = 0; the shipped record has effects on
        assertEquals(0, g.gc.registers[5]);
        assertEquals(1, g.gc.registers[6]);
        // Screen 18 is the options.
        g.press(Game.DOWN, 3).press(Game.FIRE).run(200);
        assertEquals(18, g.screen());
        // sound on; LEFT does nothing on a toggle; effects off
        g.press(Game.FIRE).press(Game.DOWN).press(Game.LEFT).press(Game.FIRE);
        assertEquals(1, g.gc.registers[5]);
        assertEquals(0, g.gc.registers[6]);
        assertTrue(g.gc.context.soundOn);
        assertFalse(g.gc.context.effectsOn);
        // Language and the two Backs return the way they came
        g.press(Game.DOWN).press(Game.FIRE).run(200);
        assertEquals(1, g.screen());
        g.press(Game.RIGHT_SOFT).run(200);
        assertEquals(18, g.screen());
        g.press(Game.RIGHT_SOFT).run(200);
        assertEquals(6, g.screen());
        // The toggles come back from the saved record.
        g = g.restart().run(200);
        // Screen 3, not 1, since the language is already saved.
        assertEquals(3, g.screen());
        assertTrue(g.gc.context.soundOn);
        assertFalse(g.gc.context.effectsOn);
    }
}
