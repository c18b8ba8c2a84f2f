package com.zenravio.lib;

import com.sms.billing.PaymentCodes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil
{
    public static String readDecodedProperty(MIDlet midlet, String name)
    {
        String value = midlet.getAppProperty(name);
        return value == null ? null : PaymentCodes.decodeString(value);
    }

    public static int[] loadInts(String name)
    {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int[] values = new int[in.readInt()];

            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }

            return values;
        } catch (Exception e) {
            return null;
        } finally {
            RecordStoreUtil.close(store);
        }
    }

    public static void saveInts(int[] values, String name)
    {
        RecordStore store = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.length);

            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }

            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.close(store);
        }
    }

    private static void close(RecordStore store)
    {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
