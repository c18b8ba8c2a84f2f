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
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            display.setCurrent(new Form(getAppProperty("MIDlet-Name")));
            DeviceConfig.load();
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        if (canvas != null) canvas.hideNotify();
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
