package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class ShopTest {
    static final String C = "S.shopPanel.menuCursor.";

    /** Walks up to the shopkeeper and answers his question: 0 buy, 1 sell. */
    static void openShop(int answer) throws Exception {
        // Places sprite 0 so that UP faces the shopkeeper and opens his question.
        script("msprite 0 10 5 0");
        settle(3000);
        key(UP);
        waitFor("S.dialog.active", true, 3000);
        frames(10);
        // RIGHT moves the answer from buy (0) to sell (1).
        if (answer > 0) key(RIGHT);
        key(SOFT_LEFT);
        // Stage 2 is the shop; leaving it returns to stage 4.
        waitFor("S.currentStage", 2, 5000);
        assertEquals(answer == 0, get("S.shopPanel.buying"));
    }

    @Test
    public void buysHerbsByQuantityAndSellsOneBack() throws Exception {
        newGame();
        openShop(0);
        assertEquals("herb and sword", 2, ((java.util.Vector) get("S.shopPanel.itemRows")).size());
        key(SOFT_LEFT);
        assertEquals("quantity", 1, getInt(C + "currentList"));
        // The quantity step is not fixed here, so the count is read back after RIGHT.
        key(RIGHT);
        int count = getInt("S.shopPanel.count");
        assertTrue(count > 1);
        keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals(0, getInt(C + "depth"));
        // Herbs cost 10 each. For a count of 2, money goes 100 to 80 and herbs go 1 to 3.
        assertEquals(100 - 10 * count, getInt("S.money"));
        assertEquals(1 + count, getInt("SpriteCache.items[1].count"));
        key(SOFT_RIGHT);
        assertEquals(4, getInt("S.currentStage"));

        openShop(1);
        assertEquals("only the herbs are owned", 1, ((java.util.Vector) get("S.shopPanel.itemRows")).size());
        keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals("sell confirmation", 3, getInt(C + "currentList"));
        key(SOFT_LEFT);
        // One herb sells for 60% of its price of 10, which is 6.
        assertEquals("sold at 60%", 100 - 10 * count + 6, getInt("S.money"));
        assertEquals(count, getInt("SpriteCache.items[1].count"));
    }
}
