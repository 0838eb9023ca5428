/*
 * Drives the shop from the map with a set bank. Buying the second item must subtract
 * ItemMenu.PRICES[1] and add one to itemCounts[5]. A paint into an off-screen image then checks
 * the focus bar colour on the picked row. With the bank one below the price, a Buy press changes
 * nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ShopTest {

    @Test
    public void anItemBoughtTakesItsPriceFromTheBank() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        g.press(Game.FIRE).run(200).press(Game.RIGHT_SOFT).run(300); // Play, no tutorial: the map
        c.career.bank = 1000;
        c.activeStates[1].flags |= 8; // the shop's welcome already seen
        g.press(Game.DOWN).press(Game.LEFT_SOFT).run(200);
        assertEquals(17, g.screen());
        g.press(Game.DOWN).press(Game.LEFT_SOFT); // the second item
        assertEquals(1000 - ItemMenu.PRICES[1], c.career.bank);
        assertEquals(1, c.career.itemCounts[5]);
        // the picked row stands on the focus bar (the bitmap fonts take no colour)
        Entity items = c.state.entities[2];
        // Row pitch is font 138's line height plus 2; each sample sits half a row into its row,
        // counted from items.y + 4.
        int h = c.context.getLineHeight(138) + 2;
        Image screen = Image.createImage(c.context.canvasWidth, c.context.canvasHeight);
        Graphics shown = c.context.decoder.graphics;
        c.context.decoder.graphics = screen.getGraphics();
        c.paint();
        c.context.decoder.graphics = shown;
        int[] left = new int[3];
        // One pixel per row is read at x + 3; the middle (picked) row must be the bar colour, and
        // its neighbours must differ from it.
        for (int i = 0; i < 3; i++) screen.getRGB(left, i, 1, items.x + 3, items.y + 4 + i * h + h / 2, 1, 1);
        assertEquals(0x305090, left[1] & 0xffffff);
        assertTrue(left[0] != left[1] && left[2] != left[1]);
        // One below the price: after a tick to refresh, the Buy press must leave the count at 1,
        // and the entity two from the end must carry flag 4.
        c.career.bank = ItemMenu.PRICES[1] - 1;
        g.run(100);
        g.press(Game.LEFT_SOFT);
        assertEquals(1, c.career.itemCounts[5]); // too dear: no Buy
        assertTrue((c.state.entities[c.state.entityCount - 2].flags & 4) != 0);
    }
}
