package com.zenravio.lib;

import com.sms.billing.PaymentCodes;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SMSLib
{
    private static MIDlet midlet;
    private static ChannelConfig state;
    private static String[][] pendingMessages;
    private static int lastPrice;

    public void init(MIDlet midlet)
    {
        SMSLib.midlet = midlet;
        state = new ChannelConfig();

        try {
            state.name = midlet.getAppProperty("game");
            state.levelCount = Integer.parseInt(RecordStoreUtil.readDecodedProperty(midlet, "limit"));
            state.code = midlet.getAppProperty("edition");
            state.title = RecordStoreUtil.readDecodedProperty(midlet, "prefix");
            state.description = RecordStoreUtil.readDecodedProperty(midlet, "suffix");
            state.title = state.title == null ? "" : state.title;
            state.description = state.description == null ? "" : state.description;
            String tariffText = RecordStoreUtil.readDecodedProperty(midlet, "tariff").trim();
            String[] tariffs = PaymentCodes.splitString(tariffText, ",");
            state.levels = new int[tariffs.length];

            for (int i = 0; i < state.levels.length; i++) {
                state.levels[i] = Integer.parseInt(tariffs[i]);
            }

            int[] payment = RecordStoreUtil.loadInts("sms");

            if (payment != null) {
                state.price = payment[0];
                state.timeout = payment[1];
            }

            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    public String prepay(int levelIndex, int levelId)
    {
        lastPrice = state.getLevel(levelIndex);
        state.count = lastPrice;

        int amount = lastPrice;
        String[][] frames = null;

        if (state.price > 0) {
            if (amount >= state.price) {
                amount -= state.price;
            } else {
                frames = new String[1][];
                frames[0] = new String[3];
                frames[0][2] = "本次信息费" + amount + "元，扣除之前缴费的金额，本次免费。";
                pendingMessages = frames;
                return "仅需" + lastPrice + "元，发送" + (lastPrice / state.limit) + "条短信，" + state.limit + "元/条（不含通信费）";
            }
        }

        String levelText = String.valueOf(levelId);
        if (levelText.length() < 2) {
            levelText = "0" + levelText;
        }

        state.cipher = PaymentCodes.createPayment(state.keySeed, state.name, levelText, state.code, String.valueOf(lastPrice));

        while (amount % 2 != 0 && state.cipher.price != 1) {
            state.cipher = PaymentCodes.createPayment(state.keySeed, state.name, levelText, state.code, String.valueOf(lastPrice));
        }

        state.limit = state.cipher.price;
        int count = amount / state.limit;

        if (state.cipher.altAddress != null) {
            frames = new String[count + 1][];

            String prefix;
            if (state.price > 0) {
                prefix = state.title + "本次信息费原为" + lastPrice + "元，扣除之前缴费的金额，信息费共计" + (count * state.limit)
                        + "元，需发送1条免费短信和" + count + "条" + state.limit + "元收费短信（不含通信费）。"
                        + state.description;
            } else {
                prefix = state.title + "本次信息费共计" + (count * state.limit) + "元，需发送1条免费短信和" + count
                        + "条" + state.limit + "元收费短信（不含通信费）。" + state.description;
            }

            frames[0] = new String[]{
                    "sms://" + state.cipher.altAddress,
                    state.cipher.altContent,
                    prefix + "\n第一条短信免费，用来发送游戏信息。"
            };

            for (int i = 1; i < frames.length; i++) {
                frames[i] = new String[]{
                        "sms://" + state.cipher.address,
                        state.cipher.content,
                        state.cipher.description + "\n您已发送" + i + "条计费短信,还需要发送" + (count + 1 - i) + "计费条短信。"
                };
            }
        } else {
            frames = new String[count][];
            String prefix;

            if (state.price > 0) {
                prefix = state.title + "本次信息费原为" + lastPrice + "元, 扣除之前缴费的金额，信息费共计"
                        + (count * state.limit) + "元，发送" + count + "条" + state.limit
                        + "元短信（不含通信费）。" + state.description + "\n";
            } else {
                prefix = state.title + "本次信息费共计" + (count * state.limit) + "元，发送" + count
                        + "条" + state.limit + "元短信（不含通信费）。" + state.description + "\n";
            }

            for (int i = 0; i < frames.length; i++) {
                frames[i] = new String[]{
                        "sms://" + state.cipher.address,
                        state.cipher.content,
                        prefix + state.cipher.description + "\n您已发送" + i + "条计费短信,还需要发送"
                                + (frames.length - i) + "条短信。"
                };
            }
        }

        pendingMessages = frames;
        return "仅需" + lastPrice + "元，发送" + (lastPrice / state.limit) + "条短信，"
                + state.limit + "元/条（不含通信费）";
    }

    public boolean pay()
    {
        PayCanvas canvas = new PayCanvas(midlet, pendingMessages, true);
        canvas.setFullScreenMode(true);

        try {
            while (canvas.visible) {
                Thread.sleep(100L);

                int action = canvas.action;
                canvas.action = -1;

                if (action == 4) {
                    canvas.scrollOffset = canvas.scrollOffset + canvas.visibleLines / 2;

                    if (canvas.scrollOffset > canvas.lines.size() - canvas.visibleLines) {
                        canvas.scrollOffset = canvas.lines.size() - canvas.visibleLines;
                    }

                    if (canvas.scrollOffset < 0) {
                        canvas.scrollOffset = 0;
                    }
                } else if (action == 3) {
                    canvas.scrollOffset = canvas.scrollOffset - canvas.visibleLines / 2;

                    if (canvas.scrollOffset < 0) {
                        canvas.scrollOffset = 0;
                    }
                } else if (canvas.state == 0) {
                    if (action == 1) {
                        canvas.state = 1;
                        canvas.wrapText(canvas.items[1][2]);
                        canvas.continueLabel = "继续";
                        canvas.cancelLabel = "取消";
                    }

                    if (action == 2) {
                        canvas.visible = false;
                    }
                } else if (canvas.state == 1) {
                    int total = canvas.items.length;
                    int index = canvas.sentCount + canvas.mode;

                    if (index >= total) {
                        canvas.showPaymentResult(true);
                    } else {
                        if (action == 1 || (canvas.sentCount > 0 && !canvas.active)) {
                            if (!canvas.smsSender.send(canvas.items[index])) {
                                canvas.showPaymentResult(false);
                                canvas.repaint();
                                canvas.serviceRepaints();
                                continue;
                            }

                            canvas.sentCount++;

                            if (index < total - 1) {
                                canvas.wrapText(canvas.items[index + 1][2]);
                            }

                            canvas.continueLabel = "继续";
                            canvas.cancelLabel = "取消";
                        }

                        if (action == 2 && (canvas.sentCount == 0 || canvas.active)) {
                            canvas.visible = false;
                        }
                    }
                } else if (canvas.state == 2) {
                    if (action == 2) {
                        canvas.visible = false;
                    }
                }

                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Exception ignored) {}

        Display.getDisplay(canvas.midlet).setCurrent(canvas.previous);

        if (canvas.paid) {
            if (state.price > state.count) {
                state.price -= state.count;
            } else {
                state.price = 0;
                state.count -= state.price;
            }

            state.timeout += state.count;
        } else {
            state.price += canvas.sentCount * state.limit;
        }

        RecordStoreUtil.saveInts(new int[]{state.price, state.timeout}, "sms");
        return canvas.paid;
    }

    public boolean isLimit()
    {
        return state.levelCount != 0 && state.levelCount <= state.timeout;
    }

    public int getPrice(int levelIndex)
    {
        return state.getLevel(levelIndex);
    }
}
