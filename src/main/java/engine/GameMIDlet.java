package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceConfig;
import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            Display.getDisplay(this).setCurrent(new Form(getAppProperty("MIDlet-Name")));
            DeviceConfig.load();
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.shutdown();
    }

    public static boolean openLink(String url) {
        try {
            return instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
