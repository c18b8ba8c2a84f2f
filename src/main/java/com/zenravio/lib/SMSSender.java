package com.zenravio.lib;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMSSender
{
    public boolean send(String[] msg)
    {
        MessageConnection mc = null;

        try {
            if (msg == null) {
                return false;
            }

            System.out.println(msg[0] + "->" + msg[1]);

            if (msg[0].indexOf("://") == -1) {
                msg[0] = "sms://" + msg[0];
            }

            mc = (MessageConnection) Connector.open(msg[0]);

            TextMessage message = (TextMessage) mc.newMessage("text");
            message.setAddress(msg[0]);
            message.setPayloadText(msg[1]);
            mc.send(message);
            mc.close();

            return true;
        } catch (Exception e) {
            try {
                mc.close();
                return false;
            } catch (Exception f) {
                return false;
            }
        }
    }
}
