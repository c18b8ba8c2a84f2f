package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksTheHostToOpenTheLink() throws Exception {
        final Vector<String> messages = new Vector<String>();
        // Collects the emulator's host messages, which is how it answers a request to open a link.
        Message.addListener((level, title, text, error) -> messages.add(text));
        startToTitle();
        waitFor("SoundManager.player", true, 5000);
        keys(DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        frames(10);
        assertEquals("[MIDlet requests that the device handle the following URL: http://example.com/games]",
                messages.toString());
        // The game keeps running after the request.
        assertTrue((Boolean) get("GameCanvas.instance.running"));
    }
}
