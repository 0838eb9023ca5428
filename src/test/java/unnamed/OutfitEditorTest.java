package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OutfitEditorTest {

    static void assertLook(GameController c, int kind, int variant, int colour) {
        assertEquals(kind + "," + variant + "," + colour, c.registers[7] + "," + c.registers[8] + "," + c.registers[9]);
        assertEquals(kind + "," + variant + "," + colour, c.renderer.kind + "," + c.renderer.variant + "," + c.renderer.colorIndex);
    }

    @Test
    public void rowsAndStarChangeTheLookThatIsDrawnAndBackRestoresIt() {
        Game g = new Game().toMenu();
        // Play, yes to the tutorial; after its first lines it asks for a name, then opens the editor
        g.press(Game.FIRE).run(200).press(Game.LEFT_SOFT).run(500).press(Game.FIRE).run(300).press(Game.FIRE).run(300);
        g.keys("5").run(1500).press(Game.FIRE).run(300);
        // Up to six more FIREs move through the tutorial lines to the editor, screen 7.
        for (int i = 0; i < 6 && g.screen() != 7; i++) g.press(Game.FIRE).run(500);
        assertEquals(7, g.screen());
        GameController c = g.gc;
        assertLook(c, 0, 0, 0);
        // LEFT on the outfit row wraps from the first outfit to the last; RIGHT on colour and look
        g.press(Game.LEFT).press(Game.DOWN).press(Game.RIGHT).press(Game.DOWN).press(Game.RIGHT);
        // LEFT wraps outfit 0 to 5, the last; RIGHT sets colour and look to 1.
        assertLook(c, 5, 1, 1);
        // '*' picks a random look; this seed keeps the kind and changes variant and colour,
        // which the drawn avatar must both take at once
        c.context.randomSeed = 4;
        g.press('*');
        assertLook(c, 5, 3, 2);
        g.press(Game.RIGHT_SOFT).run(300);
        assertEquals(8, g.screen());
        // Back restores the look held on entering, 0,0,0.
        assertEquals("0,0,0", c.registers[7] + "," + c.registers[8] + "," + c.registers[9]);
    }
}
