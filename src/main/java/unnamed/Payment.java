/*
 * Static wrapper over SMSLib, where init2 must run first because every other call goes through the
 * sms instance. prepay stores the returned order code and the price index that getPrice later
 * looks up, and pay caches its result in paid.
 */
package unnamed;

import com.zenravio.lib.SMSLib;

import javax.microedition.midlet.MIDlet;

public final class Payment {
    private static boolean paid;
    private static SMSLib sms = null;
    private static int priceIndex = 0;
    public static String orderCode;

    public static void init2(MIDlet midlet) {
        sms = new SMSLib();
        sms.init(midlet);
    }

    public static boolean isPaid() {
        return paid;
    }

    public static void prepay(int price, int expiry) {
        orderCode = sms.prepay(price, expiry);
        priceIndex = price;
    }

    public static boolean pay() {
        return paid = sms.pay();
    }

    public static int getPrice() {
        return sms.getPrice(priceIndex);
    }

    public static void markPaid(boolean flag) {
        paid = true;
    }
}
