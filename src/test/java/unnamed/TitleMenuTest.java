package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class TitleMenuTest {
    private static final String TITLE = "S.panels[0].screen.";

    /** Opens an item whose text is longer than the screen, scrolls it to its end and back, and leaves it. */
    private static void openAndScroll(int index, int list, String offset) throws Exception {
        for (int i = 0; i < index; i++) key(DOWN);
        key(SOFT_LEFT);
        assertEquals(list, getInt(TITLE + "menu.currentList"));
        // Six DOWNs reach the end of the text, where the offset is negative.
        for (int i = 0; i < 6; i++) key(DOWN);
        int end = getInt(TITLE + offset);
        assertTrue(offset + " = " + end, end < 0);
        // One more DOWN must not scroll past the end.
        key(DOWN);
        assertEquals(end, getInt(TITLE + offset));
        for (int i = 0; i < 6; i++) key(UP);
        assertEquals(0, getInt(TITLE + offset));
        key(SOFT_RIGHT);
        assertEquals(0, getInt(TITLE + "menu.depth"));
        // Leaving keeps the cursor on the item.
        assertEquals(index, getInt(TITLE + "menu.cursor"));
        // Back to the top, so that the next call counts its DOWNs from 0.
        for (int i = 0; i < index; i++) key(UP);
    }

    @Test
    public void helpAndAboutOpenAndScroll() throws Exception {
        startToTitle();
        waitFor("SoundManager.player", true, 5000);
        assertEquals(0, getInt(TITLE + "menu.cursor"));
        openAndScroll(3, 2, "scrollOffset");
        // Item 8 scrolls through scrollOffsetX, item 3 through scrollOffset.
        openAndScroll(8, 5, "scrollOffsetX");
    }
}
