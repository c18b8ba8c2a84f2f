/*
 * Turns device key codes and touch points into a shared 12-slot pressed-state table and draws an
 * optional touch overlay image. handleTouch maps a screen point to a key code through a zone table
 * and passes it to setKey, which maps the code to a slot through DeviceConfig key groups.
 * isKeyDown and firstDownKey read that table, and clearKeys resets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchControls {

    /**
     * Indexed by slot rather than key code: slots 0 and 1 record the primary and secondary keys
     * themselves, and slots 2 to 10 record key groups.
     */
    private static boolean[] pressedKeys = new boolean[12];
    private static Image touchImage = null;
    private static boolean imageAvailable = true;

    public static void setKey(boolean flag, int key)
    {
        int slot = -1;
        // The branches are tested in order, so a key that matches several groups lands only in the
        // first matching slot.
        if(isInKeyGroup(2, key) || key == DeviceConfig.margin)
            slot = 2;
        else if(key == DeviceConfig.padding || isInKeyGroup(8, key))
            slot = 3;
        else if(key == DeviceConfig.lineSpacing || isInKeyGroup(4, key))
            slot = 4;
        else if(key == DeviceConfig.cellGap || isInKeyGroup(6, key))
            slot = 5;
        else if(key == DeviceConfig.primaryKey || isInKeyGroup(DeviceConfig.primaryDir, key) || isInKeyGroup(5, key) || key == DeviceConfig.cellSize)
        {
            // The primary key also sets slot 0, in addition to slot 6, which it shares with its
            // direction group, group 5 and cellSize.
            if(key == DeviceConfig.primaryKey)
                pressedKeys[0] = flag;
            slot = 6;
        } else
        if(key == DeviceConfig.secondaryKey || isInKeyGroup(DeviceConfig.secondaryDir, key))
        {
            if(key == DeviceConfig.secondaryKey)
                pressedKeys[1] = flag;
            slot = 7;
        } else
        if(isInKeyGroup(7, key))
            slot = 8;
        else
        if(isInKeyGroup(9, key))
            slot = 9;
        else
        if(isInKeyGroup(0, key))
            slot = 10;
        if(slot >= 0)
            pressedKeys[slot] = flag;
    }

    public static boolean isKeyDown(int key)
    {
        // key is a slot index from 0 to 11, not a raw key code; any other value throws
        // ArrayIndexOutOfBoundsException.
        return pressedKeys[key];
    }

    public static byte firstDownKey()
    {
        // Returns the lowest pressed slot, or -1 when no slot is down.
        for(byte i = 0; i < pressedKeys.length; i++)
            if(pressedKeys[i])
                return i;

        return -1;
    }

    public static void clearKeys()
    {
        for(int i = 0; i < 12; i++)
            pressedKeys[i] = false;

    }

    private static boolean isInKeyGroup(int groupIndex, int key)
    {
        // digitChars stores charSetCount codes for each group back to back, so with 2 codes per
        // group, group 4 checks entries 8 and 9.
        for(int i = 0; i < DeviceConfig.charSetCount; i++)
            if(key == DeviceConfig.digitChars[groupIndex * DeviceConfig.charSetCount + i])
                return true;

        return false;
    }

    public static void handleTouch(int x, int y, boolean flag)
    {
        // Touch input is ignored unless fastMode is set.
        if(!DeviceConfig.fastMode)
            return;
        int touchRawX = x;
        int touchRawY = y;
        short key = 0;
        // each touch zone takes 5 entries: rectangle (4 values) followed by the key code
        short[] pointData = DeviceConfig.pointData;
        for(int i = 0; i < pointData.length; i += 5)
            if(IoUtil.inRect(touchRawX, touchRawY, pointData[i], pointData[i + 1], pointData[i + 2], pointData[i + 3]))
            {
                key = pointData[i + 4];
                break;
            }

        // The first matching zone wins; a point outside every zone leaves key at 0, so no slot
        // changes.
        if(key != 0)
            setKey(flag, key);
    }

    public static void drawOverlay(Graphics g)
    {
        // Drawing requires invertY; once a load fails, imageAvailable stays false, so later calls
        // return at once without trying again.
        if(!DeviceConfig.invertY || !imageAvailable)
        {
            return;
        } else
        {
            if(touchImage == null && imageAvailable)
                try
                {
                    touchImage = Image.createImage("/touch.png");
                }
                catch(Exception ex)
                {
                    imageAvailable = false;
                    return;
                }
            // Clips to the image's size at the configured origin, then draws with anchor 0, which
            // places the image by its top-left corner.
            g.setClip(DeviceConfig.originX, DeviceConfig.originY, touchImage.getWidth(), touchImage.getHeight());
            g.drawImage(touchImage, DeviceConfig.originX, DeviceConfig.originY, 0);
            return;
        }
    }
}
