package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

    @Test
    public void anItemBoughtTakesItsPriceFromTheBank() {
        Game g = new Game().toMenu();
        GameController c = g.gc;
        g.press(Game.FIRE).run(200).press(Game.RIGHT_SOFT).run(300); // Play, no tutorial: the map
        c.encoder.bank = 1000;
        c.activeStates[1].flags |= 8; // the shop's welcome already seen
        g.press(Game.DOWN).press(Game.LEFT_SOFT).run(200);
        assertEquals(17, g.screen());
        g.press(Game.DOWN).press(Game.LEFT_SOFT); // the second item
        assertEquals(1000 - ItemMenu.PRICES[1], c.encoder.bank);
        assertEquals(1, c.encoder.itemCounts[5]);
        c.encoder.bank = ItemMenu.PRICES[1] - 1;
        g.run(100);
        g.press(Game.LEFT_SOFT);
        assertEquals(1, c.encoder.itemCounts[5]); // too dear: no Buy
        assertTrue((c.state.entities[c.state.entityCount - 2].flags & 4) != 0);
    }
}
