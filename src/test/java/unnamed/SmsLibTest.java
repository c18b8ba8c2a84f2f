package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Arrays;

import org.junit.Test;

import org.microemu.cldc.sms.Connection;

/**
 * SMSLib.prepay's price text and message frames, with and without the free first message; SMSLib.pay's "sms" record
 * (credit, total paid) when unpaid, partly sent and paid. Only this test lets messages through (its own sms protocol).
 */
public class SmsLibTest {
    static final String HEAD = "尊敬的用户：";
    static final String TAIL = "如有疑问请联系游戏客服。";

    static String prepay(int level, String address) throws Exception {
        // A prepay call may frame its messages for another address, so it retries up to 200 times,
        // 3 ms apart, until the first frame goes to the wanted one.
        for (int i = 0; i < 200; i++) {
            String text = (String) call("Payment.sms", "prepay", level, 5);
            if (messages()[0][0].equals(address)) return text;
            Thread.sleep(3);
        }
        throw new AssertionError("no code for " + address);
    }

    static String[][] messages() throws Exception {
        return (String[][]) get("com.zenravio.lib.SMSLib.pendingMessages");
    }

    /** Runs Payment.pay on its own thread (it blocks while PayCanvas shows), confirms the given number of times, closes. */
    static boolean pay(int confirms, String result) throws Exception {
        // A one-slot array lets the thread hand back either pay's result or its exception.
        final Object[] paid = new Object[1];
        Thread t = new Thread(() -> {
            try {
                paid[0] = call("Payment", "pay");
            } catch (Exception e) {
                paid[0] = e;
            }
        });
        t.start();
        // Waits at most 50 frames for PayCanvas to appear.
        for (int i = 0; i < 50 && !PurchaseTest.screen().getClass().getSimpleName().equals("PayCanvas"); i++) frames(1);
        Object canvas = PurchaseTest.screen();
        for (int i = 0; i < confirms; i++) key(SOFT_LEFT);
        frames(3);
        // State 2 is the result screen, and its lines are checked joined together.
        assertEquals(2, PurchaseTest.field(canvas, "state"));
        assertEquals(result, String.join("", (java.util.Vector<String>) PurchaseTest.field(canvas, "lines")));
        key(SOFT_RIGHT);
        t.join(3000);
        assertEquals("GameCanvas", PurchaseTest.screen().getClass().getSimpleName());
        // If pay threw, paid[0] holds the exception and this comparison fails.
        assertEquals(paid[0], get("Payment.paid"));
        return (Boolean) paid[0];
    }

    static int[] record() throws Exception {
        return (int[]) call("com.zenravio.lib.RecordStoreUtil", "loadInts", "sms");
    }

    @Test
    public void prepayFramesAndPayBookkeeping() throws Exception {
        startToTitle();
        assertEquals(6, call("Payment.sms", "getPrice", 1));  // tariff "7,9#" decodes to 4,6

        // Level 0 costs 4: four 1-yuan frames to 10660000, each counting the messages already
        // sent.
        assertEquals("仅需4元，发送4条短信，1元/条（不含通信费）", prepay(0, "sms://10660000"));
        String[][] f = messages();
        assertEquals(4, f.length);
        String head = HEAD + "本次信息费共计4元，发送4条1元短信（不含通信费）。" + TAIL + "\n示例计费\n";
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(new String[] {"sms://10660000", "DX2073180510500",
                    head + "您已发送" + i + "条计费短信,还需要发送" + (4 - i) + "条短信。"}, f[i]);
        }

        // With the free first message there are three frames: one free frame, then two 2-yuan
        // frames. The last goes to 10660002.
        assertEquals("仅需4元，发送2条短信，2元/条（不含通信费）", prepay(0, "sms://10660001"));
        f = messages();
        assertEquals(3, f.length);
        assertArrayEquals(new String[] {"sms://10660001", "MF20731805105-4", HEAD
                + "本次信息费共计4元，需发送1条免费短信和2条2元收费短信（不含通信费）。" + TAIL + "\n第一条短信免费，用来发送游戏信息。"}, f[0]);
        assertArrayEquals(new String[] {"sms://10660002", "DY", "示例计费二\n您已发送2条计费短信,还需要发送1计费条短信。"}, f[2]);

        // unpaid as the host answers: nothing sent, nothing owed, nothing paid
        prepay(0, "sms://10660000");
        // One confirm, no connection allowed: the record stays {credit 0, total 0}.
        assertEquals(false, pay(1, "短信发送失败，本次购买未成功。"));
        assertArrayEquals(new int[] {0, 0}, record());

        // two of four messages go through: unpaid, and the 2 yuan sent stay as credit
        Connection.allowed = 2;
        prepay(0, "sms://10660000");
        assertEquals(false, pay(3, "短信发送失败，本次购买未成功。"));
        assertEquals(Arrays.asList("sms://10660000 DX2073180510500", "sms://10660000 DX2073180510500"), Connection.sent);
        assertArrayEquals(new int[] {2, 0}, record());

        // the next offer takes the credit off; paying it adds the full price to the total paid
        Connection.allowed = 10;
        // The price text still says 4, but only 4 - 2 credit = 2 frames of 1 yuan are queued.
        assertEquals("仅需4元，发送4条短信，1元/条（不含通信费）", prepay(0, "sms://10660000"));
        f = messages();
        assertEquals(2, f.length);
        assertTrue(f[0][2], f[0][2].startsWith(HEAD + "本次信息费原为4元, 扣除之前缴费的金额，信息费共计2元，发送2条1元短信"));
        assertEquals(true, pay(2, "购买成功，感谢您的支持！"));
        // Two sent in the failed attempt plus two now.
        assertEquals(4, Connection.sent.size());
        // The credit is cleared, and the total grows by the full price of 4, not by the 2 sent.
        assertArrayEquals(new int[] {0, 4}, record());
        assertEquals(false, call("Payment.sms", "isLimit"));
    }
}
