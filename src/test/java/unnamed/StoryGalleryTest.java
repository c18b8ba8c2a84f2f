package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;

/** The title's story gallery lists the story entries; an unlocked one shows its image, a locked one offers to pay. */
public class StoryGalleryTest {
    @Test
    public void unlockedEntryShowsItsImageLockedOneOffersToPay() throws Exception {
        startToTitle();
        // Story 0 is opened, and story 1 is opened only for pay.
        script("opend 0 0;opend 1 1");  // as the boss's reward (event 4) opens them: story 0 open, story 1 for pay
        frames(5);
        // Six DOWNs reach the story gallery.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        Vector items = (Vector) get("S.panels[0].screen.storyItems");
        assertEquals(2, items.size());
        assertEquals("妖狐之战", get("S.panels[0].screen.storyItems[0].name"));
        // A locked entry shows 未开启 instead of its name.
        assertEquals("未开启", get("S.panels[0].screen.storyItems[1].name"));

        key(SOFT_LEFT);
        // Opening entry 0 shows its image through the overlay icon; the icon drops back to -1
        // within 20 s.
        waitFor("ScreenOverlay.iconId", 1050, 3000);
        assertTrue((Boolean) get("S.panels[0].screen.imageShown"));
        waitFor("ScreenOverlay.iconId", -1, 20000);
        key(SOFT_LEFT);
        assertEquals(false, get("S.panels[0].screen.imageShown"));

        key(DOWN);
        key(SOFT_LEFT);
        String text = PurchaseTest.toPayCanvas();
        // 6 yuan, as SmsLibTest finds for getPrice(1).
        assertTrue(text, text.contains("本次信息费共计6元"));
        // Confirms, then closes. No message gets through outside SmsLibTest, so the payment fails
        // and the entry stays locked.
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        PurchaseTest.backToGame();
        waitFor("S.panels[0].screen.awaitingConfirm", false, 3000);
        assertEquals(2, ((byte[]) get("SpriteCache.taskStates"))[1]);
        assertEquals("未开启", get("S.panels[0].screen.storyItems[1].name"));
        assertEquals(-1, getInt("ScreenOverlay.iconId"));
    }
}
