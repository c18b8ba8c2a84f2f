/*
 * Drives the game's display and main loop on a Canvas. The constructor allows a single instance,
 * loads texts, game data and the saved "config" record, sets the volume and starts a thread on
 * run, which updates the current state and repaints at a paced rate until shutdown clears running.
 * paint renders the state either straight to the screen or into an offscreen buffer that is then
 * doubled in size. hideNotify and showNotify pause and resume the loop, music and key input, and
 * shutdown stores configLevel and configEnabled back to the same record.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static GameCanvas instance = null;
    private GameMIDlet midlet;
    private ScriptRunner scene;
    public static boolean sleeping;
    public static int configLevel = 2;
    public static boolean configEnabled = true;
    private boolean running;
    private boolean paused = false;
    /**
     * Display state: 0 updates and draws the ScriptRunner, 1 draws a fixed message on black, and 2
     * draws two centred text lines while run waits for key 6.
     */
    private byte state = -1;
    /**
     * Shared by run and paint; either one may hit the reset, and each reset triggers a garbage
     * collection.
     */
    private int frameCounter;
    /**
     * Frames per second; run divides 1000 by it, so it must not be zero.
     */
    private int frameRate = 1;
    private Image buffer;
    private int[] pixels;
    private int[] scaledPixels;
    private Graphics bufferGraphics;
    private Graphics targetGraphics;
    private SpriteSheet overlay;

    public GameCanvas(GameMIDlet midlet) {
        // A second construction throws, keeping the static instance unique.
        if (instance != null) throw new RuntimeException();
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        running = true;
        SpriteCache.loadTexts();
        byte[] bytes = "Hime".getBytes();
        GameDataLoader.loadGameData(bytes);
        GameDataLoader.loadConfig(bytes);
        GameDataLoader.loadExData();
        Payment.init2(midlet);
        // The record's first byte is the config level and its second is nonzero when enabled, the
        // same layout shutdown writes.
        if ((bytes = IoUtil.readRecord("config")) != null) {
            configLevel = bytes[0];
            configEnabled = bytes[1] != 0;
        }
        // The default level 2 gives volume 80.
        SoundManager.setVolume(configLevel * 40);
        Actor.instantiateFirstAvailable();
        state = 0;
        // The loop rate is set before the thread starts, since run reads it on every frame.
        frameRate = DeviceConfig.menuHeight;
        Thread thread = new Thread(this);
        thread.start();
        if (DeviceConfig.debugMode) overlay = SpriteCache.loadImage(DeviceConfig.timeout + 6000);
    }

    protected final void pointerPressed(int x, int y) {
        TouchControls.handleTouch(x, y, true);
    }

    protected final void pointerReleased(int x, int y) {
        TouchControls.handleTouch(x, y, false);
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored while paused.
        if (!paused) TouchControls.setKey(true, keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (!paused) TouchControls.setKey(false, keyCode);
    }

    public final void hideNotify() {
        paused = true;
        TouchControls.clearKeys();
        SoundManager.pauseMusic();
        // State 2 is set with a synchronous repaint, so the pause screen is drawn before the loop
        // starts idling.
        setState((byte) 2);
    }

    public final void showNotify() {
        paused = false;
        TouchControls.clearKeys();
        SoundManager.resumeMusic();
        // Returning straight to state 0 skips the key 6 wait that run applies to state 2.
        setState((byte) 0);
        repaint();
        serviceRepaints();
    }

    public final void run() {
        try {
            while (running) {
                if (!paused) {
                    long frameTimer = System.currentTimeMillis();
                    GameCanvas self = this;
                    switch (self.state) {
                        case 0:
                            // The ScriptRunner is created lazily on the first running frame, and
                            // again after releaseResources clears it.
                            if (self.scene == null) self.scene = new ScriptRunner(self);
                            self.scene.update();
                            break;
                        case 2:
                            // Key 6 leaves state 2 and resumes music; keys are cleared first so
                            // the same press does not reach the scene.
                            if (TouchControls.isKeyDown(6)) {
                                TouchControls.clearKeys();
                                SoundManager.resumeMusic();
                                self.setState((byte) 0);
                            }
                    }
                    repaint();
                    serviceRepaints();
                    if (++frameCounter == frameRate * DeviceConfig.menuSize) {
                        frameCounter = 0;
                        System.gc();
                    }
                    // Frame pacing: the budget is 1000 / frameRate ms minus the time already
                    // spent, with 7 ms held back as margin. At frameRate 20 with 13 ms spent,
                    // remaining is 37 and the thread sleeps 30 ms; a slow frame gets no sleep.
                    long remaining = (1000 / frameRate - System.currentTimeMillis() + frameTimer);
                    if (remaining - 7L > 0L) {
                        try {
                            Thread.sleep(remaining - 7L);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        // While paused the loop only polls every 100 ms.
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Leaving the loop, whether through shutdown or any exception, ends the MIDlet.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics graphics) {
        Graphics screen = graphics;
        GameCanvas self = this;
        screen.setFont(DeviceConfig.textFont);
        Graphics target;
        // With DeviceConfig.longPress the scene draws into a boxWidth by boxHeight offscreen image
        // that is scaled up afterwards; otherwise it draws directly on the screen, translated
        // first when soundOn is set.
        if (DeviceConfig.longPress) {
            if (DeviceConfig.longPress && self.buffer == null) {
                self.buffer = Image.createImage(DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                self.pixels = new int[DeviceConfig.boxWidth * DeviceConfig.boxHeight];
                // The scaled buffer holds four times the source pixel count, for doubling in both
                // directions.
                self.scaledPixels = new int[(DeviceConfig.boxWidth << 1) * DeviceConfig.boxHeight << 1];
                self.bufferGraphics = self.buffer.getGraphics();
            }
            self.bufferGraphics.setFont(DeviceConfig.textFont);
            self.targetGraphics = screen;
            target = self.bufferGraphics;
        } else {
            if (DeviceConfig.soundOn) Renderer.applyTranslation(screen);
            target = screen;
        }
        switch (state) {
            case 0:
                if (scene != null) scene.paint(target);
                break;
            case 1:
                Graphics gfx = target;
                target.setColor(0);
                gfx.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                // White on the black fill, placed from the bottom-right corner of the box.
                gfx.setColor(16777215);
                gfx.drawString("\u8bfb\u53d6\u4e2d", DeviceConfig.boxWidth - DeviceConfig.cursorMin * 3 - 10, DeviceConfig.boxHeight - DeviceConfig.rowStride + DeviceConfig.scrollSpeed - 3, 0);
                break;
            case 2:
                gfx = target;
                self = this;
                gfx.setColor(0);
                gfx.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                gfx.setColor(16777215);
                // Two rows are centred vertically, with TEXT_14 at cursorY and TEXT_15 one
                // rowStride below, centred horizontally by its measured width.
                int cursorY = (DeviceConfig.boxHeight - 2 * DeviceConfig.rowStride) / 2 + DeviceConfig.scrollSpeed;
                int textWidth = Renderer.textWidth(SpriteCache.getText(SpriteCache.TEXT_15));
                if (self.scene != null) {
                    Renderer.drawWrappedTextBlock(SpriteCache.getText(SpriteCache.TEXT_14), 0, 0, 1, gfx, (DeviceConfig.boxWidth - (DeviceConfig.cursorMin << 2)) / 2, cursorY, DeviceConfig.landscape);
                    Renderer.drawWrappedTextBlock(SpriteCache.getText(SpriteCache.TEXT_15), 0, 0, 1, gfx, (DeviceConfig.boxWidth - textWidth) / 2, cursorY + DeviceConfig.rowStride, DeviceConfig.landscape);
                }
        }
        Graphics output = target;
        self = this;
        // Each source pixel is written twice into row dstA and twice into row dstB one scaled row
        // below, so the layout matches only when DeviceConfig.scale is 2. With boxWidth 3, pixel
        // (1, 0) lands at indices 2, 3, 8 and 9, and dst then advances 12 per source row.
        if (DeviceConfig.longPress) {
            self.buffer.getRGB(self.pixels, 0, DeviceConfig.boxWidth, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            int dst = 0;
            int src = 0;
            for (int row = 0; row < DeviceConfig.boxHeight; row++) {
                int dstA = dst;
                int dstB = dst + DeviceConfig.boxWidth * DeviceConfig.scale;
                for (int col = 0; col < DeviceConfig.boxWidth; col++) {
                    int pixel = self.pixels[src + col];
                    self.scaledPixels[dstA++] = pixel;
                    self.scaledPixels[dstA++] = pixel;
                    self.scaledPixels[dstB++] = pixel;
                    self.scaledPixels[dstB++] = pixel;
                }
                dst += DeviceConfig.boxWidth * DeviceConfig.scale << 1;
                src += DeviceConfig.boxWidth;
            }
            // The scaled image is drawn at boxX, boxY on the real screen graphics, which then
            // becomes the target for the overlays below.
            self.targetGraphics.translate(DeviceConfig.boxX, DeviceConfig.boxY);
            self.targetGraphics.drawRGB(self.scaledPixels, 0, DeviceConfig.boxWidth * DeviceConfig.scale, 0, 0, DeviceConfig.boxWidth * DeviceConfig.scale, DeviceConfig.boxHeight * DeviceConfig.scale, false);
            output = self.targetGraphics;
        }
        // Overlays are drawn after the scene on the final screen graphics, so they sit on top and
        // are never scaled.
        Renderer.clearOutside(output);
        Graphics frame = output;
        if (DeviceConfig.debugMode) {
            overlay.drawFrame(frame, 0, 0, 0);
            // The second debug frame sits with its bottom edge at viewY.
            overlay.drawFrame(frame, 1, 0, DeviceConfig.viewY - overlay.getCellHeight());
        }
        TouchControls.drawOverlay(frame);
        if (++frameCounter == frameRate * DeviceConfig.menuSize) {
            frameCounter = 0;
            System.gc();
        }
    }

    /**
     * Repaints synchronously so the new state is on screen before this returns.
     */
    public final void setState(byte state) {
        this.state = state;
        repaint();
        serviceRepaints();
    }

    /**
     * Drops cached sprites and the scene; run rebuilds the scene on its next state 0 frame.
     */
    public final void releaseResources() {
        SpriteCache.clearAll();
        scene = null;
        System.gc();
    }

    /**
     * Stops the loop after its current frame and saves the config record in the two-byte layout
     * the constructor reads.
     */
    public final void shutdown() {
        running = false;
        IoUtil.saveRecord(new byte[]{(byte) configLevel, (byte) (configEnabled ? 1 : 0)}, "config", true);
    }

    public final String getProperty(String name) {
        return midlet.getAppProperty(name);
    }
}
