package com.sms.billing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes
{
    private static String[] buildFreeCode(String cpID, String gameID, String actionID, String machineID, String price)
    {
        String freeCode;
        String freeDest;
        try {
            String text = PaymentCodes.loadConfig();
            freeCode = PaymentCodes.decodeString(PaymentCodes.getConfigValue(text, "DJFreeCode"));
            freeDest = PaymentCodes.decodeString(PaymentCodes.getConfigValue(text, "DJFreeDest"));

            if (freeCode.indexOf(59) > 0) {
                String[] codes = PaymentCodes.splitString(freeCode, ";");
                String[] dests = PaymentCodes.splitString(freeDest, ";");

                int idx = (int) (System.currentTimeMillis() % (long) codes.length);
                freeCode = codes[idx];
                freeDest = dests[idx];
            }

            int separator = freeCode.indexOf(124);
            String content = freeCode.substring(0, separator)
                    + cpID
                    + gameID
                    + actionID
                    + machineID
                    + freeCode.substring(separator + 1)
                    + "-"
                    + price;

            return new String[]{freeDest, content};
        } catch (Exception ignored) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    private static String[] buildSmsCode(String cpID, String gameID, String actionID, String machineID)
    {
        try {
            String text = PaymentCodes.loadConfig();

            String code1Raw = PaymentCodes.getConfigValue(text, "DJSMSCode1");
            String code2Raw = PaymentCodes.getConfigValue(text, "DJSMSCode2");

            if ((code1Raw == null || code1Raw.length() == 0) && (code2Raw == null || code2Raw.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            // The second code is picked about 70% of the time when both are configured.
            if ((code2Raw == null || code2Raw.length() <= 0 || System.currentTimeMillis() % 10L >= 7L)
                    && code1Raw != null && code1Raw.length() != 0) {
                String smsCodeRaw = PaymentCodes.decodeString(code1Raw);
                String smsDestRaw = PaymentCodes.decodeString(PaymentCodes.getConfigValue(text, "DJSMSDest1"));
                String smsDesc = PaymentCodes.getConfigValue(text, "DJSMSDesc1");
                String isShort = PaymentCodes.getConfigValue(text, "DJSMSShortCode1");
                boolean shortCode = "1".equals(isShort);

                if (smsCodeRaw.indexOf(59) > 0) {
                    String[] smsCodes = PaymentCodes.splitString(smsCodeRaw, ";");
                    String[] dests = PaymentCodes.splitString(smsDestRaw, ";");
                    String[] descs = PaymentCodes.splitString(smsDesc, ";");
                    int idx = (int) (System.currentTimeMillis() % (long) smsCodes.length);

                    if (isShort != null && isShort.length() > 0) {
                        String[] flags = PaymentCodes.splitString(isShort, ";");
                        shortCode = "1".equals(flags[idx]);
                    }

                    smsCodeRaw = smsCodes[idx];
                    smsDestRaw = dests[idx];
                    smsDesc = descs[idx];
                }

                boolean isFree = smsDestRaw.toUpperCase().startsWith("X");
                int separator = smsCodeRaw.indexOf(124);
                String content;

                if (isFree) {
                    content = smsCodeRaw.substring(0, separator);
                } else if (shortCode) {
                    content = smsCodeRaw.substring(0, separator)
                            + PaymentCodes.encodeGameIds(cpID, gameID, smsCodeRaw.substring(separator + 1));
                } else {
                    content = smsCodeRaw.substring(0, separator)
                            + cpID
                            + gameID
                            + actionID
                            + machineID
                            + smsCodeRaw.substring(separator + 1);
                }

                return new String[]{isFree ? smsDestRaw.substring(1) : smsDestRaw,
                        content,
                        "1",
                        smsDesc,
                        isFree ? "true" : "false"};
            }

            String smsCodeRaw = PaymentCodes.decodeString(code2Raw);
            String smsDestRaw = PaymentCodes.decodeString(PaymentCodes.getConfigValue(text, "DJSMSDest2"));
            String smsDesc = PaymentCodes.getConfigValue(text, "DJSMSDesc2");
            String isShort = PaymentCodes.getConfigValue(text, "DJSMSShortCode2");
            boolean shortCode = "1".equals(isShort);

            if (smsCodeRaw.indexOf(59) > 0) {
                String[] smsCodes = PaymentCodes.splitString(smsCodeRaw, ";");
                String[] dests = PaymentCodes.splitString(smsDestRaw, ";");
                String[] descs = PaymentCodes.splitString(smsDesc, ";");
                int idx = (int) (System.currentTimeMillis() % (long) smsCodes.length);

                if (isShort != null && isShort.length() > 0) {
                    String[] flags = PaymentCodes.splitString(isShort, ";");
                    shortCode = "1".equals(flags[idx]);
                }

                smsCodeRaw = smsCodes[idx];
                smsDestRaw = dests[idx];
                smsDesc = descs[idx];
            }

            boolean isFree = smsDestRaw.toUpperCase().startsWith("X");
            int separator = smsCodeRaw.indexOf(124);
            String content;

            if (isFree) {
                content = smsCodeRaw.substring(0, separator);
            } else if (shortCode) {
                content = smsCodeRaw.substring(0, separator)
                        + PaymentCodes.encodeGameIds(cpID, gameID, smsCodeRaw.substring(separator + 1));
            } else {
                content = smsCodeRaw.substring(0, separator)
                        + cpID
                        + gameID
                        + actionID
                        + machineID
                        + smsCodeRaw.substring(separator + 1);
            }

            return new String[]{isFree ? smsDestRaw.substring(1) : smsDestRaw,
                    content,
                    "2",
                    smsDesc,
                    isFree ? "true" : "false"};
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    public static PaymentInfo createPayment(String cpID, String gameID, String actionID, String machineID, String amount)
    {
        if (cpID == null || gameID == null || cpID.length() != 3 || gameID.length() != 3
                || !PaymentCodes.isNumeric(cpID) || !PaymentCodes.isNumeric(gameID)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }

        if (actionID != null && (actionID.length() != 2 || !PaymentCodes.isNumeric(actionID))) {
            throw new IllegalArgumentException("无效动作ID！");
        }

        if (machineID != null && (machineID.length() != 3 || !PaymentCodes.isNumeric(machineID))) {
            throw new IllegalArgumentException("无效机型ID！");
        }

        if (amount == null || amount.length() > 2 || !PaymentCodes.isNumeric(amount)) {
            throw new IllegalArgumentException("无效计费金额！");
        }

        if (Integer.parseInt(amount) % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }

        PaymentInfo info = new PaymentInfo();
        String safeMachine = machineID == null ? "000" : machineID;
        String safeAction = actionID == null ? "00" : actionID;
        Integer.parseInt(amount);
        String[] smsData = PaymentCodes.buildSmsCode(cpID, gameID, safeAction, safeMachine);
        int price = Integer.parseInt(smsData[2]);

        info.address = smsData[0];
        info.content = smsData[1];
        info.price = price;
        info.description = smsData[3];

        if (smsData[4].equals("true")) {
            String[] freeData = PaymentCodes.buildFreeCode(cpID, gameID, safeAction, safeMachine, amount);
            info.altAddress = freeData[0];
            info.altContent = freeData[1];
        }

        return info;
    }

    private static boolean isNumeric(String text)
    {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String loadConfig()
            throws IOException
    {
        InputStream in = null;
        StringBuffer buffer = new StringBuffer();

        try {
            Class owner = new Object().getClass();
            in = owner.getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];

            int len;
            while ((len = in.read(buf)) > 0) {
                buffer.append(new String(buf, 0, len, "UTF-8"));
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return buffer.toString().replace('\r', ' ');
    }

    private static String getConfigValue(String text, String key)
    {
        int index = text.indexOf("\n");
        int start = 0;

        while (index > 0) {
            String line = text.substring(start, index).trim();

            if (line.startsWith(key)) {
                return line.substring(line.indexOf(58) + 1);
            }

            start = index + 1;
            index = text.indexOf("\n", start);
        }

        return null;
    }

    public static String[] splitString(String text, String delimiter)
    {
        Vector parts = new Vector();
        int delimLen = delimiter.length();
        int start = 0;

        while (text.indexOf(delimiter, start) >= start) {
            int end = text.indexOf(delimiter, start);

            if (end == start) {
                parts.addElement("");
            } else {
                parts.addElement(text.substring(start, end));
            }

            start = end + delimLen;
        }

        if (start < text.length()) {
            parts.addElement(text.substring(start));
        } else {
            parts.addElement("");
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Drops the last character and shifts digits and upper-case letters back to their plain form.
    public static String decodeString(String value)
    {
        String text = value.substring(0, value.length() - 1);
        byte[] bytes = text.getBytes();
        byte[] decoded = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i];

            if (c >= 48 && c <= 57) {
                c += c <= 50 ? 7 : -3;
            } else if (c >= 65 && c <= 90) {
                c += c <= 67 ? 23 : -3;
            }

            decoded[i] = (byte) c;
        }

        return new String(decoded);
    }

    // Writes the joined ids in base 62, left-padded with '0' to five characters.
    private static String encodeGameIds(String cpID, String gameID, String channel)
    {
        int value = Integer.parseInt(cpID + gameID + channel);

        if (value > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpID + "gameId:" + gameID + "channelId:" + channel + ", too large! unsupports!@_@");
        }

        byte[] digits = new byte[200];
        int i = 0;

        while (true) {
            int remainder = value % 62;
            byte b;

            if (remainder < 10 || remainder >= 36) {
                if (remainder >= 36 && remainder < 62) {
                    b = (byte) (remainder + 97 - 36);
                } else {
                    b = (byte) (remainder + 48);
                }
            } else {
                b = (byte) (remainder + 65 - 10);
            }

            digits[i++] = b;

            if (value < 62) {
                break;
            }

            value = (value - remainder) / 62;
        }

        String encoded = new String(PaymentCodes.compactBytes(digits));

        int padding = 5 - encoded.length();

        if (padding == 0) {
            return encoded;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i2 = 0; i2 < padding; i2++) {
            buffer.append('0');
        }
        buffer.append(encoded);

        return buffer.toString();
    }

    // Reverses the buffer and keeps as many trailing bytes as there were filled ones.
    private static byte[] compactBytes(byte[] bytes)
    {
        byte[] tmp = new byte[bytes.length];
        int count = 0;

        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];

            if (b > 0) {
                count++;
            }

            tmp[bytes.length - i - 1] = b;
        }

        byte[] result = new byte[count];

        for (int i = 0; i < count; i++) {
            result[i] = tmp[tmp.length - count + i];
        }

        return result;
    }
}
