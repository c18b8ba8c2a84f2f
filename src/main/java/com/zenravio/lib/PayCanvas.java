package com.zenravio.lib;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas
{
    MIDlet midlet;
    Displayable previous;
    String[][] items;
    SMSSender smsSender = new SMSSender();
    Vector lines = new Vector();
    String continueLabel = "继续";
    String cancelLabel = "取消";
    boolean visible = true;
    boolean active;
    boolean paid;
    int action = -1;
    int state = 1;
    int mode;
    int sentCount;
    int scrollOffset;
    int visibleLines;

    public PayCanvas(MIDlet midlet, String[][] items, boolean active)
    {
        this.midlet = midlet;
        this.items = items;
        this.active = active;
        mode = items[0][0] == null ? 1 : 0;
        previous = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(this);
        wrapText(items[0][2]);
    }

    public void wrapText(String text)
    {
        Font font = Font.getDefaultFont();
        int width = getWidth() - 4;
        int start = 0;
        lines.removeAllElements();
        scrollOffset = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }

        lines.addElement(text.substring(start));
    }

    public void showPaymentResult(boolean success)
    {
        state = 2;
        paid = success;
        wrapText(success ? "购买成功，感谢您的支持！" : "短信发送失败，本次购买未成功。");
        continueLabel = "";
        cancelLabel = "返回";
    }

    protected void keyPressed(int keyCode)
    {
        if (keyCode == -6) {
            action = 1;
        } else if (keyCode == -7) {
            action = 2;
        } else {
            int gameAction = getGameAction(keyCode);

            if (gameAction == FIRE) {
                action = 1;
            } else if (gameAction == UP) {
                action = 3;
            } else if (gameAction == DOWN) {
                action = 4;
            }
        }
    }

    protected void paint(Graphics g)
    {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        int width = getWidth();
        int height = getHeight();
        visibleLines = (height - lineHeight - 4) / lineHeight;

        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);

        for (int i = 0; i < visibleLines && scrollOffset + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(scrollOffset + i), 2, 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(continueLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(cancelLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
