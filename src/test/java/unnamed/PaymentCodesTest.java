package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** PaymentCodes builds the SMS codes from dcn.bin and refuses bad ids and amounts (run in the game: dcn.bin is its resource). */
public class PaymentCodesTest {
    static final String CODES = "com.sms.billing.PaymentCodes";

    static Object info(Object payment, String name) throws Exception {
        java.lang.reflect.Field f = payment.getClass().getField(name);
        return f.get(payment);
    }

    static void refused(String message, String cp, String game, String action, String machine, String amount) throws Exception {
        try {
            // A normal return fails the test; only an IllegalArgumentException with the expected
            // message passes.
            call(CODES, "createPayment", cp, game, action, machine, amount);
            fail(cp + " " + game + " " + action + " " + machine + " " + amount);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void buildsEitherCodeAndRefusesBadIdsAndAmounts() throws Exception {
        start();
        boolean plain = false, withFree = false;
        // The same arguments can yield either code, so up to 200 calls are made until both have
        // been seen.
        for (int i = 0; i < 200 && !(plain && withFree); i++) {
            Object p = call(CODES, "createPayment", "207", "318", "05", "105", "4");
            if (info(p, "altAddress") == null) {  // DJSMSCode1: 1 yuan a message to 10660000
                plain = true;
                assertEquals("10660000", info(p, "address"));
                // DX followed by 207, 318, 05 and 105 in order, then 00.
                assertEquals("DX2073180510500", info(p, "content"));
                assertEquals(1, info(p, "price"));
                assertEquals("示例计费", info(p, "description"));
                assertNull(info(p, "altContent"));
            } else {  // DJSMSCode2: its "X" destination asks for the free first message (DJFreeCode) first
                withFree = true;
                assertEquals("10660002", info(p, "address"));
                assertEquals("DY", info(p, "content"));  // the ids go in the free message only
                assertEquals(2, info(p, "price"));
                assertEquals("示例计费二", info(p, "description"));
                assertEquals("10660001", info(p, "altAddress"));
                // MF, then the four ids, then "-" and the amount 4.
                assertEquals("MF20731805105-4", info(p, "altContent"));
            }
            // Spaces the calls out in time between attempts.
            Thread.sleep(3);
        }
        assertEquals(true, plain && withFree);
        // Null action and machine ids are accepted.
        Object p = call(CODES, "createPayment", "207", "318", null, null, "10");
        String content = (String) info(p, info(p, "altAddress") == null ? "content" : "altContent");
        // Whichever code comes back, the ids sit in characters 2 to 11, after the two-letter
        // prefix.
        assertEquals("2073180000", content.substring(2, 12));  // action "00", machine "000" stand in for none

        // The ids must be digits of a fixed length: three each for the first two, two for action,
        // three for machine; null is refused.
        refused("无效厂商、游戏ID！", "20", "318", "05", "105", "4");
        refused("无效厂商、游戏ID！", "207", "31a", "05", "105", "4");
        refused("无效厂商、游戏ID！", null, "318", "05", "105", "4");
        refused("无效动作ID！", "207", "318", "5", "105", "4");
        refused("无效动作ID！", "207", "318", "0x", "105", "4");
        refused("无效机型ID！", "207", "318", "05", "1050", "4");
        // Amounts 4 and 10 pass while 5 is refused, so this is no simple range check; 100,
        // non-digits and null are refused as well.
        refused("无效计费金额！", "207", "318", "05", "105", "5");
        refused("无效计费金额！", "207", "318", "05", "105", "100");
        refused("无效计费金额！", "207", "318", "05", "105", "ab");
        refused("无效计费金额！", "207", "318", "05", "105", null);

        assertEquals("DX|00", call(CODES, "decodeString", "GA|33#"));
        // An empty field between separators is kept, so "4,,6" splits into three parts.
        assertEquals(3, ((String[]) call(CODES, "splitString", "4,,6", ",")).length);
    }
}
