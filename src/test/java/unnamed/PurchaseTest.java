package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Every path that asks to pay shows SMSLib's PayCanvas; in MicroEmulator the send fails and the game goes on unpaid. */
public class PurchaseTest {
    /**
     * The Displayable the emulator shows now, used to tell the PayCanvas from the game's canvas.
     */
    static Object screen() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static boolean dialogOpen() throws Exception {
        return (Boolean) get("S.dialog.active");
    }

    /** Answers the offer's dialogs with the confirm key until the PayCanvas shows; returns its text. */
    static String toPayCanvas() throws Exception {
        // Up to 40 rounds of three frames; the confirm key is pressed only while a dialog is open,
        // so no stray keys reach the map.
        for (int i = 0; i < 40 && !screen().getClass().getSimpleName().equals("PayCanvas"); i++) {
            frames(3);
            if (dialogOpen()) key(SOFT_LEFT);
        }
        assertEquals("PayCanvas", screen().getClass().getSimpleName());
        // Gives the canvas a few frames to lay out its text before the lines are read.
        frames(3);
        return String.join("", (java.util.Vector<String>) field(screen(), "lines"));
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void backToGame() throws Exception {
        waitFor("GameCanvas.instance.scene.fightState", 0, 5000);
        // Up to 20 confirm presses to close leftover dialogs and run out transitions until the
        // game's canvas is back.
        for (int i = 0; i < 20 && (dialogOpen() || getInt("S.transitionCount") > 0); i++) key(SOFT_LEFT);
        assertEquals("GameCanvas", screen().getClass().getSimpleName());
        assertEquals(false, get("Payment.paid"));
    }

    static int[] smsRecord() throws Exception {
        // The "sms" record holds two counters; both stay 0 after a failed send.
        return (int[]) call("com.zenravio.lib.RecordStoreUtil", "loadInts", "sms");
    }

    @Test
    public void everyOfferShowsThePayCanvasAndAnswersUnpaid() throws Exception {
        startToTitle();
        key(SOFT_LEFT);
        // Waits for the opening to finish, meaning on the map (stage 4) with an empty script queue
        // and no dialog, confirming its dialogs along the way.
        for (int i = 0; i < 40 && !(getInt("S.currentStage") == 4 && getInt("S.scriptQueue.size") == 0 && !dialogOpen()); i++) {
            frames(5);
            if (dialogOpen()) key(SOFT_LEFT);
        }
        int money = getInt("S.money");

        // the map's primary soft key: event 9 "paycall 1 0", the money offer at tariff 1 (6 yuan)
        key(SOFT_LEFT);
        // Stops at fight state 3, before the confirm key can answer the purchase question asserted
        // below.
        for (int i = 0; i < 20 && getInt("S.fightState") != 3; i++) {
            frames(3);
            if (getInt("S.fightState") != 3 && dialogOpen()) key(SOFT_LEFT);
        }
        // its confirmation asks about buying; the first option goes on to the SMS screen
        assertEquals("是否确认付费购买？", get("S.dialog.text"));
        assertEquals(java.util.Arrays.asList("是", "否"), get("S.dialog.optionItems"));
        String text = toPayCanvas();
        assertTrue(text, text.startsWith("尊敬的用户：本次信息费共计6元，"));
        assertTrue(text, text.contains("（不含通信费）。如有疑问请联系游戏客服。"));
        key(SOFT_LEFT);
        // After the send attempt the canvas is in state 2 and shows the failure text, with nothing
        // sent.
        assertEquals(2, field(screen(), "state"));
        assertEquals("短信发送失败，本次购买未成功。", String.join("", (java.util.Vector<String>) field(screen(), "lines")));
        assertEquals(0, field(screen(), "sentCount"));
        // The right soft key leaves the PayCanvas.
        key(SOFT_RIGHT);
        backToGame();
        // The unpaid offer grants nothing: the flag stays off and the money is unchanged.
        assertFalse(((boolean[]) get("FlagTable.unlocked[1]"))[0]);
        assertEquals(money, getInt("S.money"));
        assertEquals(0, smsRecord()[0]);
        assertEquals(0, smsRecord()[1]);

        // cancelling returns to the game without a send
        key(SOFT_LEFT);
        // This time the PayCanvas is left at once, without trying a send.
        toPayCanvas();
        key(SOFT_RIGHT);
        backToGame();

        // the other offers of startSequence: level cap (0), stealth (4), auto-fight (5)
        for (int sub : new int[] {0, 4, 5}) {
            // Each offer is started directly by its number, as the map's soft key does for number
            // 1.
            call("GameCanvas.instance.scene", "startSequence", sub, new int[] {0});
            text = toPayCanvas();
            assertTrue(sub + text, text.contains("本次信息费共计6元"));
            key(SOFT_LEFT);
            key(SOFT_RIGHT);
            backToGame();
            // The shop's busy flag is cleared after every offer.
            assertFalse((Boolean) get("S.shopBusy"));
            assertFalse(((boolean[]) get("FlagTable.unlocked[" + sub + "]"))[0]);
        }

        // the script commands: "prepay" at tariff 0 (4 yuan), then "payment 1": no verify score when unpaid
        call("GameCanvas.instance.scene", "queueScript", new String[] {"prepay", "0", "5"}, false);
        call("GameCanvas.instance.scene", "queueScript", new String[] {"payment", "1", "0", "0"}, false);
        text = toPayCanvas();
        assertTrue(text, text.contains("本次信息费共计4元"));
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        backToGame();
        // Unpaid, the payment command adds no verify score.
        assertEquals(0, getInt("S.verifyScore"));
        assertEquals(0, smsRecord()[0]);
        assertEquals(0, smsRecord()[1]);
    }
}
