package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void hidingPausesAndStopsMusicShowingGoesOn() throws Exception {
        startToTitle();
        waitFor("SoundManager.player", true, 5000);
        // 400 and 300 are the MMAPI Player states STARTED and PREFETCHED; stopping a started
        // player leaves it PREFETCHED.
        assertEquals(400, call("SoundManager.player", "getState"));
        Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the game canvas, which pauses the game and stops the
        // music.
        display.setCurrent(new Form("other"));
        frames(5);
        assertEquals(true, get("GameCanvas.instance.paused"));
        // State is 2 while paused and 0 again after the canvas is shown.
        assertEquals(2, getInt("GameCanvas.instance.state"));
        assertEquals(300, call("SoundManager.player", "getState"));
        display.setCurrent(canvas);
        frames(5);
        assertEquals(false, get("GameCanvas.instance.paused"));
        assertEquals(0, getInt("GameCanvas.instance.state"));
        assertEquals(400, call("SoundManager.player", "getState"));
        // Keys reach the title menu again after resuming.
        key(DOWN);
        assertEquals(1, getInt("S.panels[0].screen.menu.cursor"));
    }
}
