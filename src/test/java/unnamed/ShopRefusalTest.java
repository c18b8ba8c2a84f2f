package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class ShopRefusalTest {
    @Test
    public void refusesAFullStackAndShortMoney() throws Exception {
        newGame();
        // Adding 98 to the starting herb gives 99 herbs, and the shop refuses one more.
        script("item 1 98");
        settle(3000);
        ShopTest.openShop(0);
        key(SOFT_LEFT);
        assertEquals("物品已达上限", get("S.dialog.text"));
        assertEquals(0, getInt(ShopTest.C + "depth"));
        settle(3000);
        assertEquals(99, getInt("SpriteCache.items[1].count"));
        assertEquals(100, getInt("S.money"));

        // DOWN moves to the sword, and the three presses buy one. It costs the whole 100.
        keys(DOWN, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        assertEquals("the sword takes all the money", 0, getInt("S.money"));
        assertEquals(1, getInt("SpriteCache.items[10].count"));
        // A second sword at 0 money is refused and leaves both counts as they were.
        key(SOFT_LEFT);
        assertEquals("余额不足", get("S.dialog.text"));
        assertEquals(0, getInt(ShopTest.C + "depth"));
        settle(3000);
        assertEquals(1, getInt("SpriteCache.items[10].count"));
        assertEquals(0, getInt("S.money"));
    }
}
