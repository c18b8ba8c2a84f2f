/*
 * Runs a title screen in three stages, decided on every update and paint. On fastMode devices with
 * invertY off, a two-step input guide waits first for key 0 and then for key 1. Next comes a sound
 * on/off prompt, unless idleLimit is 0, which skips it. Last comes the nested main MenuList:
 * update() reads the kind and index at the top of the menu stack and acts on them, while
 * drawList() paints the custom content for some kinds. The static flags introDone, introStep and
 * soundPrompted outlive any one instance, so the guide and the prompt run only once per run.
 * setActive(true) draws the background into the offscreen buffer that paint() copies back, and
 * setActive(false) frees the cached images.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoryMenuScreen extends Panel {
    /**
     * The eight item vectors are handed to MenuList in a fixed order, and the kind switches in
     * update() and drawList() follow that order: 0 main, 1 save slots, 2 scrolling text, 3 volume,
     * 4 the two-choice setting, 5 second scrolling text, 6 story tasks, 7 notes.
     */
    private Vector mainItems;
    private Vector optionItems;
    private Vector navItems;
    private Vector lineItems;
    private Vector proxyItems;
    private Vector storyItems;
    private Vector sceneItems;
    private Vector rootItems;
    /**
     * A single Record instance sits in both navItems and rootItems, so any change to it shows in
     * both lists.
     */
    private final Record backItem;
    /**
     * One shared placeholder is reused for every locked entry in storyItems and sceneItems, so it
     * must never be edited per entry.
     */
    private final Record lockedItem;
    private MenuList menu;
    private String textBody;
    /**
     * scrollHold counts update frames since a scroll key fired. drawList applies scrollDir only
     * once the count passes 3.
     */
    private int scrollHold;
    /**
     * Always 0 or negative: the first visible text row is -scrollOffset.
     */
    private int scrollOffset;
    private int scrollDir;
    private int pendingRedraw;
    private Vector soundItems;
    private MenuList soundMenu;
    private int frameCounter;
    /**
     * Static, so a newly built screen does not ask again once the player has chosen.
     */
    private static boolean soundPrompted;
    private boolean imageShown;
    private static boolean introDone;
    private static int introStep;
    /**
     * Five triples. setActive copies only the first two values of each triple into cursorLayout.
     */
    private static final short[] cursorPairs;
    private short[] cursorLayout;
    private int scrollOffsetX;
    private int scrollDirX;
    private int scrollHoldX;
    private int pendingRedrawX;
    /**
     * Six drifting sprites drawn over the main menu. setActive rebuilds them each time the screen
     * is shown.
     */
    private Particle[] fliers;
    /**
     * Set when a story task starts the confirm sequence. update() clears it once the game is idle
     * again.
     */
    private boolean awaitingConfirm;

    public StoryMenuScreen(ScriptRunner game) {
        super(game);
        mainItems = new Vector();
        optionItems = new Vector();
        navItems = new Vector();
        lineItems = new Vector();
        proxyItems = new Vector();
        storyItems = new Vector();
        sceneItems = new Vector();
        rootItems = new Vector();
        backItem = new Record(SpriteCache.getText(SpriteCache.TEXT_40), SpriteCache.getText(SpriteCache.TEXT_40), -1);
        lockedItem = new Record(SpriteCache.getText(SpriteCache.TEXT_65), SpriteCache.getText(SpriteCache.TEXT_40), -1);
        // The row cap is min(7, (boxHeight - 20) / rowStride). For example, boxHeight 320 with
        // rowStride 20 gives 300 / 20 = 15, capped to 7, while boxHeight 140 gives 120 / 20 = 6.
        int maxRows = (DeviceConfig.boxHeight - 20) / DeviceConfig.rowStride > 7 ? 7
                : (DeviceConfig.boxHeight - 20) / DeviceConfig.rowStride;
        int maxCols = (DeviceConfig.boxHeight - 20) / DeviceConfig.rowStride > 7 ? 7
                : (DeviceConfig.boxHeight - 20) / DeviceConfig.rowStride;
        // One int row per list, in the same order as the vectors. The story and scene rows take
        // the computed caps in their second slot, where the fixed lists have constants such as 1,
        // 2 or 3.
        menu = new MenuList(
                new Vector[] { mainItems, optionItems, navItems, lineItems, proxyItems, rootItems, storyItems,
                        sceneItems },
                new int[][] {
                        { 104, 1, 0, 1, 0, -1, -1, 0 },
                        { 104, 3, 0, 1, 0, -1, -1, 53 },
                        { 120, 1, 0, 1, 1, -1, -1, 0 },
                        { 48, 3, 0, 1, 1, -1, -1, 21 },
                        { 48, 2, 0, 1, 1, -1, -1, 21 },
                        { 120, 1, 0, 1, 1, -1, -1, 0 },
                        { 140, maxCols, 0, 1, 0, -1, -1, 21 },
                        { 140, maxRows, 0, 1, 0, -1, -1, 21 }
                });
        textBody = GameDataLoader.gameName;
        scrollHold = 0;
        soundItems = new Vector();
        soundMenu = new MenuList(new Vector[] { soundItems }, new int[][] {
                { 80, 2, 0, 1, 1, -1, -1, 21 }
        });
        fliers = new Particle[6];
        awaitingConfirm = false;
        // The loop below indexes mainItems by every position of itemParamB, so fillMenu must have
        // created at least that many entries.
        IoUtil.fillMenu(mainItems, GameDataLoader.itemNames, null, GameDataLoader.itemParamA);
        for (int i = 0; i < GameDataLoader.itemParamB.length; ++i) {
            Record item = (Record) mainItems.elementAt(i);
            // Main entries with code 12 or 13 get kinds 6 and 7, the lists that update() rebuilds
            // for those same codes.
            if (GameDataLoader.itemParamB[i] == 12) {
                item.kind = 6;
            } else if (GameDataLoader.itemParamB[i] == 13) {
                item.kind = 7;
            }
        }
        IoUtil.fillMenu(optionItems, new String[] {
                SpriteCache.getText(SpriteCache.TEXT_34),
                SpriteCache.getText(SpriteCache.TEXT_35),
                SpriteCache.getText(SpriteCache.TEXT_36) }, null, null);
        // Save slots are numbered 1 to 3 while list positions are 0 to 2. A slot with a positive
        // saved time shows its slot label instead of the default text, and limits[3] is set to 10.
        for (int j = 0; j < 3; ++j) {
            Record item = (Record) optionItems.elementAt(j);
            if (SaveSlots.getTime(j + 1) > 0L) {
                item.label = SaveSlots.getSlotLabel(j + 1);
                item.limits[3] = 10;
            }
        }
        // The shared back entry is marked kind -1 before being added to both lists.
        backItem.kind = -1;
        navItems.addElement(backItem);
        rootItems.addElement(backItem);
        IoUtil.fillMenu(lineItems, new String[] {
                SpriteCache.getText(SpriteCache.TEXT_37),
                SpriteCache.getText(SpriteCache.TEXT_38),
                SpriteCache.getText(SpriteCache.TEXT_39) }, null, null);
        IoUtil.fillMenu(proxyItems, new String[] { "\u76f4\u8fde", "\u4ee3\u7406" }, null, null);
        IoUtil.fillMenu(soundItems, new String[] { "\u5f00\u542f\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3" }, null, null);
        // With idleLimit 0 the sound prompt is skipped by marking it done. Otherwise the prompt
        // cursor starts on the second choice when configLevel is 0 and on the first otherwise.
        if (DeviceConfig.idleLimit == 0) {
            StoryMenuScreen.soundPrompted = true;
        } else {
            int soundIndex = (GameCanvas.configLevel == 0) ? 1 : 0;
            soundMenu.setIndex(0, soundIndex);
        }
    }

    @Override
    public final void setActive(final boolean active) {
        // Showing the screen moves the main cursor to its second entry when any of the three
        // records exists. It then resets the input, the frame count and the particles, and paints
        // the background once.
        if (active) {
            if (IoUtil.readRecord("record1") != null || IoUtil.readRecord("record2") != null
                    || IoUtil.readRecord("record3") != null) {
                menu.setIndex(0, 1);
            }
            TouchControls.clearKeys();
            frameCounter = 0;
            imageShown = false;
            fliers[0] = new Particle(0, 0, 0);
            fliers[1] = new Particle(0, 1, 1);
            fliers[2] = new Particle(0, 2, 0);
            fliers[3] = new Particle(1, 0, 1);
            fliers[4] = new Particle(1, 1, 0);
            fliers[5] = new Particle(1, 2, 1);
            // Music starts here only after the sound prompt has been answered. Before that,
            // update() starts it when the choice is made.
            if (StoryMenuScreen.soundPrompted) {
                SoundManager.playMusic("0.mid", -1);
            }
            // The background image is drawn once into the offscreen buffer and removed from the
            // cache at once. paint() then copies the buffer each frame, so the buffer has to stay
            // intact while the screen is active.
            Renderer.clearOffscreen();
            final Graphics g = Renderer.offscreenGraphics;
            final SpriteSheet bg = SpriteCache.loadImage(6106);
            bg.drawFrame(g, 0, 0, 0);
            SpriteCache.removeImage(6106);
            cursorLayout = new short[10];
            // Copies the first two values of each triple. For i = 1 this gives cursorLayout[2] =
            // 414 and cursorLayout[3] = 164, and the third value of each triple is skipped.
            for (int i = 0; i < 5; ++i) {
                cursorLayout[i << 1] = cursorPairs[i * 3];
                cursorLayout[(i << 1) + 1] = cursorPairs[i * 3 + 1];
            }
            System.gc();
        } else {
            // Hiding the screen stops sound, empties the two lists that are rebuilt on demand, and
            // drops the images drawList loads (6062 and 6105) along with the background and
            // others.
            cursorLayout = null;
            SoundManager.close();
            sceneItems.removeAllElements();
            storyItems.removeAllElements();
            SpriteCache.removeImage(6106);
            SpriteCache.removeImage(6105);
            SpriteCache.removeImage(6063);
            SpriteCache.removeImage(6064);
            SpriteCache.removeImage(6065);
            SpriteCache.removeImage(6066);
            SpriteCache.removeImage(6062);
            System.gc();
        }
    }

    @Override
    public final void update() {
        ++frameCounter;
        // The guide has the same gate as in paint(). While it is active every update returns
        // early, so the sound prompt and the menu get no input.
        if (!StoryMenuScreen.introDone && DeviceConfig.fastMode && !DeviceConfig.invertY) {
            switch (StoryMenuScreen.introStep) {
                case 0: {
                    // Step 0 moves on only on key 0, and step 1 only on key 1. clearKeys stops one
                    // press from also counting for the next step.
                    if (TouchControls.isKeyDown(0)) {
                        TouchControls.clearKeys();
                        ++StoryMenuScreen.introStep;
                        return;
                    }
                    break;
                }
                case 1: {
                    if (TouchControls.isKeyDown(1)) {
                        TouchControls.clearKeys();
                        ++StoryMenuScreen.introStep;
                        StoryMenuScreen.introDone = true;
                    }
                    break;
                }
            }
            return;
        }
        // Until the sound prompt is answered, only soundMenu is updated, and only while the game
        // reports its dialog as shown.
        if (!StoryMenuScreen.soundPrompted) {
            if (game.isDialogShown()) {
                final int soundCount = soundMenu.update();
                final int soundChoice = soundMenu.getStackField(0, (byte) 1);
                // Only a count of 2 counts as a confirmed choice, and smaller counts keep waiting.
                if (soundCount < 2) {
                    return;
                }
                // Choice 0 turns sound on and raises configLevel to at least 1, with volume =
                // level * 33, so 1 gives 33 and 3 gives 99. Any other choice mutes and stores
                // level 0.
                if (soundCount == 2 && soundChoice == 0) {
                    if (GameCanvas.configLevel == 0) {
                        GameCanvas.configLevel = 1;
                    }
                    SoundManager.setVolume(GameCanvas.configLevel * 33);
                } else {
                    SoundManager.setVolume(0);
                    GameCanvas.configLevel = 0;
                }
                StoryMenuScreen.soundPrompted = true;
                SoundManager.playMusic("0.mid", -1);
                TouchControls.clearKeys();
            }
            return;
        }
        if (game.isDialogShown()) {
            // Every branch below acts on the top of the menu stack. A count of 2 is treated as a
            // confirmed selection, and pendingPops = 1 makes the menu leave the current sub-list.
            int count = menu.update();
            int depth = menu.depth;
            int kind = menu.getStackField(depth, (byte) 0);
            int index = menu.getStackField(depth, (byte) 1);
            switch (kind) {
                default:
                    break;
                case 0: {
                    if (count == 2) {
                        // Dispatch goes by the entry's code in itemParamB, not by its position in
                        // the list.
                        switch (GameDataLoader.itemParamB[index]) {
                            case 1: {
                                SaveSlots.startClock(0L);
                                game.queueScript(new String[] { "trigger", "0" }, false);
                                break;
                            }
                            case 2: {
                                // Moves the save-slot cursor to position getTime(0) - 1, so a
                                // stored 2 selects the second slot, which case 1 then loads as
                                // slot 2.
                                menu.setIndex(1, (int) SaveSlots.getTime(0) - 1);
                                break;
                            }
                            case 3: {
                                // With no idleLimit a dialog appears and the volume sub-list is
                                // popped straight away instead of being opened.
                                if (DeviceConfig.idleLimit > 0) {
                                    menu.setIndex(3, GameCanvas.configLevel);
                                    break;
                                }
                                game.showDialog(-1, 0, "不支持音乐", null, true);
                                menu.pendingPops = 1;
                                break;
                            }
                            case 9: {
                                pendingRedraw = 1;
                                break;
                            }
                            case 10: {
                                // Only a successful openLink leads to the one-second pause and
                                // hold(). A failed open just returns to the menu.
                                if (GameMIDlet.openLink(GameDataLoader.buildName)) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                    game.hold();
                                    break;
                                }
                                break;
                            }
                            case 11: {
                                game.hold();
                                break;
                            }
                            case 12: {
                                this.refreshStoryList();
                                break;
                            }
                            case 13: {
                                // Rebuilt in noteNames order with one entry per note, so a
                                // position in the notes list is the same index into noteRead and
                                // noteTexts that case 7 uses.
                                sceneItems.removeAllElements();
                                for (int i = 0, n = SpriteCache.noteNames.length; i < n; ++i) {
                                    if (SpriteCache.noteRead[i]) {
                                        final Record entry = new Record(SpriteCache.noteNames[i],
                                                SpriteCache.getText(SpriteCache.TEXT_40), -1);
                                        sceneItems.addElement(entry);
                                    } else {
                                        sceneItems.addElement(lockedItem);
                                    }
                                }
                                break;
                            }
                            case 14: {
                                pendingRedrawX = 1;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    if (count == 2) {
                        final String error;
                        // loadRecord returns null on success and a message otherwise, which is
                        // shown in a dialog.
                        if ((error = SaveSlots.loadRecord(index + 1, (DataInputStream) null)) != null) {
                            game.showDialog(-1, 0, error, null, true);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 2: {
                    // A new step fires only when scrollHold is 0. It sets the hold to 3, and the
                    // increment below makes it 4, which crosses drawList's threshold at once.
                    // drawList then sets the hold to 1, so on the next update neither branch
                    // fires, the direction becomes 0 and the hold returns to 0, ready for the key
                    // to fire again.
                    if (TouchControls.isKeyDown(2) && scrollHold == 0) {
                        scrollDir = 1;
                        scrollHold = 3;
                    } else if (TouchControls.isKeyDown(3) && scrollHold == 0) {
                        scrollDir = -1;
                        scrollHold = 3;
                    } else {
                        scrollDir = 0;
                    }
                    if (scrollDir != 0) {
                        ++scrollHold;
                        pendingRedraw = 2;
                    } else {
                        scrollHold = 0;
                    }
                    if (count == 2) {
                        menu.pendingPops = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (count == 2) {
                        // The selected position is stored as the level, and volume = index * 33,
                        // so the third entry (index 2) gives 66.
                        SoundManager.setVolume(index * 33);
                        SoundManager.playMusic("0.mid", -1);
                        GameCanvas.configLevel = index;
                        menu.pendingPops = 1;
                    }
                    break;
                }
                case 4: {
                    if (count == 2) {
                        // Only the first entry gives false, and any other position gives true.
                        GameCanvas.configEnabled = (index != 0);
                        menu.pendingPops = 1;
                        break;
                    }
                    break;
                }
                case 5: {
                    // Same scroll handling as kind 2, but with the X fields, which drawList's kind
                    // 5 branch uses.
                    if (TouchControls.isKeyDown(2) && scrollHoldX == 0) {
                        scrollDirX = 1;
                        scrollHoldX = 3;
                    } else if (TouchControls.isKeyDown(3) && scrollHoldX == 0) {
                        scrollDirX = -1;
                        scrollHoldX = 3;
                    } else {
                        scrollDirX = 0;
                    }
                    if (scrollDirX != 0) {
                        ++scrollHoldX;
                        pendingRedrawX = 2;
                    } else {
                        scrollHoldX = 0;
                    }
                    if (count == 2) {
                        menu.pendingPops = 1;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (count == 2) {
                        // State 1 on the first confirm queues an image, a fade and an image reset,
                        // then marks the image as shown. The return skips the awaitingConfirm
                        // check for this frame.
                        if (SpriteCache.taskStates[index] == 1 && !imageShown) {
                            game.queueScript(
                                    new String[] { "image", String.valueOf(SpriteCache.taskValues[index]), "200", "0",
                                            "0", "0" },
                                    false);
                            game.queueScript(new String[] { "black", "200" }, false);
                            game.queueScript(new String[] { "image" }, false);
                            imageShown = true;
                            return;
                        }
                        if (SpriteCache.taskStates[index] == 2) {
                            // State 2 is unlocked and shown at once when tasksReset is set.
                            // Otherwise sequence 9 starts and awaitingConfirm waits for it to
                            // finish.
                            if (SpriteCache.tasksReset) {
                                SpriteCache.taskStates[index] = 1;
                                game.queueScript(
                                        new String[] { "image", String.valueOf(SpriteCache.taskValues[index]), "200", "0",
                                                "0", "0" },
                                        false);
                                game.queueScript(new String[] { "black", "200" }, false);
                                game.queueScript(new String[] { "image" }, false);
                                imageShown = true;
                                return;
                            }
                            game.startSequence(9, new int[] { 0 });
                            awaitingConfirm = true;
                            return;
                        } else {
                            if (SpriteCache.taskStates[index] == 0) {
                                game.showDialog(-1, 0, "还未通过剧情无法查看", null, false);
                                return;
                            }
                            // A second confirm while the image is up cuts the overlay text down to
                            // one frame and clears the flag. If the overlay has already run out,
                            // only the flag is cleared.
                            if (imageShown && ScreenOverlay.textFrames > 0) {
                                ScreenOverlay.textFrames = 1;
                                imageShown = false;
                                return;
                            }
                            if (ScreenOverlay.textFrames == 0) {
                                imageShown = false;
                                break;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 7: {
                    // Locked notes ignore the confirm. MiniGame.pending is cleared before the
                    // three note texts are queued as a mini command.
                    if (count == 2 && SpriteCache.noteRead[index]) {
                        MiniGame.pending = false;
                        game.queueScript(new String[] { "mini", SpriteCache.noteTexts[index][0],
                                SpriteCache.noteTexts[index][1], SpriteCache.noteTexts[index][2] }, false);
                        break;
                    }
                    break;
                }
            }
            // Once the game is idle after the confirm sequence, the task at the current stack-top
            // index is set to state 1 when shopBusy is set. The story list is then rebuilt either
            // way.
            if (awaitingConfirm && game.isIdle()) {
                if (game.shopBusy) {
                    SpriteCache.taskStates[index] = 1;
                }
                awaitingConfirm = false;
                refreshStoryList();
            }
        }
    }

    /**
     * Adds one entry per task in taskNames order: state 1 gets a named Record, while states 0 and
     * 2 share the locked placeholder.
     */
    private void refreshStoryList() {
        storyItems.removeAllElements();
        for (int i = 0, n = SpriteCache.taskNames.length; i < n; ++i) {
            if (SpriteCache.taskStates[i] == 1) {
                final Record e = new Record(SpriteCache.taskNames[i], SpriteCache.getText(SpriteCache.TEXT_40), -1);
                storyItems.addElement(e);
            } else if (SpriteCache.taskStates[i] == 0) {
                storyItems.addElement(lockedItem);
            } else if (SpriteCache.taskStates[i] == 2) {
                storyItems.addElement(lockedItem);
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        // The input guide paints over a black screen. Each hint is hidden on frames that are a
        // multiple of 5, so it blinks.
        if (!introDone && DeviceConfig.fastMode && !DeviceConfig.invertY) {
            final String title = "\u6e38\u620f\u4e2d\u64cd\u4f5c\u7edf\u4e00\u5982\u4e0b";
            switch (introStep) {
                case 0: {
                    g.setColor(0);
                    g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                    Renderer.drawWrappedTextBlock(title, 240, 0, 99, g,
                            (DeviceConfig.boxWidth - Renderer.textWidth(title)) / 2, 10,
                            DeviceConfig.landscape);
                    if (frameCounter % 5 != 0) {
                        final String hint = "\u8bf7\u70b9\u51fb(\u786e\u5b9a)\u7ee7\u7eed";
                        Renderer.drawWrappedTextBlock(hint, 240, 0, 0, g,
                                (DeviceConfig.boxWidth - Renderer.textWidth(hint)) / 2, 80, DeviceConfig.landscape);
                    }
                    // A light grey box in the lower left marks the area for key 0. Step 1 below
                    // draws the matching box in the lower right.
                    g.setColor(13421772);
                    g.fillRect(1, DeviceConfig.boxHeight - 61, DeviceConfig.boxWidth / 2 - 10, 60);
                    g.setColor(0);
                    final String hintLeft = "(\u5de6\u4e0b)\u533a\u57df\u4e3a(\u786e\u5b9a)";
                    Renderer.drawWrappedTextBlock(hintLeft, 96, 0, 99, g, 10, 270, DeviceConfig.landscape);
                    break;
                }
                case 1: {
                    g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                    Renderer.drawWrappedTextBlock(title, 240, 0, 99, g,
                            (DeviceConfig.boxWidth - Renderer.textWidth(title)) / 2, 10,
                            DeviceConfig.landscape);
                    if (frameCounter % 5 != 0) {
                        final String hint = "\u8bf7\u70b9\u51fb(\u53d6\u6d88)\u7ee7\u7eed";
                        Renderer.drawWrappedTextBlock(hint, 240, 0, 99, g,
                                (DeviceConfig.boxWidth - Renderer.textWidth(hint)) / 2, 80, DeviceConfig.landscape);
                    }
                    g.setColor(13421772);
                    g.fillRect(DeviceConfig.boxWidth / 2 + 10, DeviceConfig.boxHeight - 61,
                            DeviceConfig.boxWidth / 2 - 11, 60);
                    g.setColor(0);
                    final String hintRight = "(\u53f3\u4e0b)\u533a\u57df\u4e3a(\u53d6\u6d88)";
                    Renderer.drawWrappedTextBlock(hintRight, 96, 0, 99, g, DeviceConfig.boxWidth / 2 + 12, 270,
                            DeviceConfig.landscape);
                    break;
                }
            }
        } else if (!StoryMenuScreen.soundPrompted) {
            // The prompt text blinks on every 10th frame and sits 60 pixels below the sound menu
            // box. On the guide's device setup it also shows the lower-left box.
            Renderer.applyOffset(g, 0, false);
            soundMenu.paint(this, g);
            Renderer.resetOffset(g);
            if (DeviceConfig.fastMode && !DeviceConfig.invertY) {
                g.setColor(16777215);
                final String prompt = SpriteCache.getText(SpriteCache.TEXT_68);
                if (frameCounter % 10 != 0) {
                    Renderer.drawWrappedTextBlock(prompt, 0, 0, 0, g,
                            (DeviceConfig.boxWidth - Renderer.textWidth(prompt)) / 2,
                            soundMenu.boxY + soundMenu.boxHeight + 60, DeviceConfig.landscape);
                }
                g.setColor(13421772);
                g.fillRect(1, DeviceConfig.boxHeight - 61, DeviceConfig.boxWidth / 2 - 10, 60);
                g.setColor(0);
                final String hint2 = "(\u786e\u5b9a)";
                Renderer.drawWrappedTextBlock(hint2, 96, 0, 99, g, 10, 270, DeviceConfig.landscape);
            } else {
                g.setColor(16777215);
                final String prompt = SpriteCache.getText(SpriteCache.TEXT_68);
                if (frameCounter % 10 != 0) {
                    Renderer.drawWrappedTextBlock(prompt, 0, 0, 0, g,
                            (DeviceConfig.boxWidth - Renderer.textWidth(prompt)) / 2,
                            soundMenu.boxY + soundMenu.boxHeight + 60, DeviceConfig.landscape);
                }
            }
        } else {
            // The main stage copies the background kept in the offscreen buffer before painting
            // the menu. The header bar appears only inside a sub-list.
            Renderer.drawOffscreenRegion(g, 0, 0, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            Renderer.applyOffset(g, 0, false);
            menu.paint(this, g);
            Renderer.resetOffset(g);
            if (menu.depth != 0) {
                Renderer.drawHeaderBar(g, DeviceConfig.boxHeight);
            }
        }
    }

    @Override
    public final boolean drawList(final Graphics g, final int depth) {
        if (!StoryMenuScreen.soundPrompted) {
            return false;
        }
        int kind = menu.getStackField(depth, (byte) 0);
        switch (kind) {
            default: {
                return false;
            }
            case 0: {
                // The character frame follows the main list's selection at stack level 0, whatever
                // the current depth.
                int index = menu.getStackField(0, (byte) 1);
                SpriteSheet playerSheet = SpriteCache.loadImage(6062);
                int drawX = (DeviceConfig.boxWidth - playerSheet.getCellWidth()) / 4 - DeviceConfig.centerX;
                // drawY = boxHeight / 2 - 1.5 cell heights. For example, boxHeight 320 with cell
                // height 40 gives 160 - 80 + 20 = 100.
                int drawY = DeviceConfig.boxHeight / 2 - (playerSheet.getCellHeight() << 1)
                        + playerSheet.getCellHeight() / 2;
                playerSheet.drawFrame(g, GameDataLoader.unsignedBytes[index], drawX, drawY);
                SpriteSheet effectSheet = SpriteCache.loadImage(6105);
                // frameCounter / 4 % 4 steps 0 to 3 every four frames, so the upper effect moves
                // up as the lower one moves down.
                effectSheet.drawFrame(g, 0,
                        drawX + playerSheet.getCellWidth() / 2 - effectSheet.getCellWidth() / 2,
                        drawY - 10 - 6 - frameCounter / 4 % 4);
                effectSheet.drawFrame(g, 1,
                        drawX + playerSheet.getCellWidth() / 2 - effectSheet.getCellWidth() / 2,
                        drawY + 10 + 10 + frameCounter / 4 % 4);
                for (int i = 0; i < fliers.length; i++) {
                    Particle p = fliers[i];
                    p.sprite.draw(g, p.offsetX, p.offsetY);
                    p = fliers[i];
                    // Each particle is drawn first and then moved. phase = timer % 20 selects the
                    // motion: 0 to 7 right and down, 8 to 12 right and up, 13 to 17 left and down,
                    // 18 to 19 left and up.
                    p.timer += IoUtil.nextRandom(3);
                    int phase = p.timer % 20;
                    if (phase > 12) {
                        p.offsetX -= p.stepX;
                        if (phase > 17) {
                            p.offsetY -= p.stepY;
                        } else {
                            p.offsetY += p.stepY;
                        }
                    } else {
                        p.offsetX += p.stepX;
                        if (phase > 7) {
                            p.offsetY -= p.stepY;
                        } else {
                            p.offsetY += p.stepY;
                        }
                    }
                    // A particle that passes the right or bottom edge goes back to its origin. Its
                    // timer wraps to 0 once it exceeds 100.
                    if (p.offsetX > DeviceConfig.boxWidth || p.offsetY > DeviceConfig.boxHeight) {
                        p.initOffsets(p.originX, p.originY);
                    }
                    if (p.timer > 100) {
                        p.timer = 0;
                    }
                }
                return true;
            }
            case 2: {
                // With vibrate on, the centre shift is undone while drawing and restored before
                // returning.
                if (DeviceConfig.vibrate) {
                    g.translate(-DeviceConfig.centerX, -DeviceConfig.centerY);
                }
                final int width = DeviceConfig.boxWidth;
                final int height;
                // visibleRows = (boxHeight - 10) / rowStride. The text height returned below is
                // compared in the same units.
                final int visibleRows = ((height = DeviceConfig.boxHeight) - 10) / DeviceConfig.rowStride;
                this.pendingRedraw = 1;
                g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                g.setColor(0);
                g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                Renderer.drawPanel(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 1);
                Renderer.drawFrameByStyle(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 0);
                final int textHeight = Renderer.drawWrappedTextBlock(textBody, width - 20, -scrollOffset, visibleRows,
                        g, 5, 5, DeviceConfig.landscape);
                if (scrollHold > 3) {
                    scrollOffset += scrollDir;
                    // The offset is clamped to visibleRows - textHeight and 0. For example, 15
                    // visible rows and 40 text rows give a range of -25 to 0. Text shorter than
                    // the view gives a positive lower bound, which the second check brings back to
                    // 0.
                    if (scrollOffset < visibleRows - textHeight) {
                        scrollOffset = visibleRows - textHeight;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    scrollHold = 1;
                }
                Renderer.drawScrollBar(g, width + 0 - 5, 3, height - 6, -scrollOffset, visibleRows, textHeight);
                if (pendingRedraw > 0) {
                    --pendingRedraw;
                }
                if (DeviceConfig.vibrate) {
                    g.translate(DeviceConfig.centerX, DeviceConfig.centerY);
                }
                return true;
            }
            case 5: {
                if (DeviceConfig.vibrate) {
                    g.translate(-DeviceConfig.centerX, -DeviceConfig.centerY);
                }
                final int width = DeviceConfig.boxWidth;
                final int height;
                // Same layout as kind 2, but showing appName with the X scroll fields.
                final int visibleRows = ((height = DeviceConfig.boxHeight) - 10) / DeviceConfig.rowStride;
                this.pendingRedraw = 1;
                g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                g.setColor(0);
                g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                Renderer.drawPanel(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 1);
                Renderer.drawFrameByStyle(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 0);
                final int textHeight = Renderer.drawWrappedTextBlock(GameDataLoader.appName,
                        width - 20, -scrollOffsetX, visibleRows, g, 5, 5, DeviceConfig.landscape);
                if (scrollHoldX > 3) {
                    scrollOffsetX += scrollDirX;
                    if (scrollOffsetX < visibleRows - textHeight) {
                        scrollOffsetX = visibleRows - textHeight;
                    }
                    if (scrollOffsetX > 0) {
                        scrollOffsetX = 0;
                    }
                    scrollHoldX = 1;
                }
                Renderer.drawScrollBar(g, width + 0 - 5, 3, height - 6, -scrollOffsetX, visibleRows, textHeight);
                if (pendingRedrawX > 0) {
                    --pendingRedrawX;
                }
                if (DeviceConfig.vibrate) {
                    g.translate(DeviceConfig.centerX, DeviceConfig.centerY);
                }
                return true;
            }
        }
    }

    @Override
    public final boolean isAllowed(final int n) {
        // Allows only the root level and the current menu depth.
        return n == 0 || n == menu.depth;
    }

    static {
        soundPrompted = false;
        introDone = false;
        introStep = 0;
        // Five triples of short values, read three at a time by setActive.
        cursorPairs = new short[] { 351, 163, -10, 414, 164, -14, 390, 182, -8, 463, 183, -13, 408, 194, -10 };
    }
}
