package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static unnamed.GameHarness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToTitle();
        // The sound player exists only once the title is fully up.
        waitFor("SoundManager.player", true, 5000);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Five DOWNs reach the last title entry, which is then confirmed.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        frames(10);
        assertEquals(false, get("GameCanvas.instance.running"));
        assertEquals(true, get("engine.GameMIDlet.instance.destroyed"));
        // A different current MIDlet shows the old one was destroyed.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
