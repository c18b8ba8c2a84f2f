package org.microemu.cldc.sms;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms" protocol for MicroEmulator (ConnectorImpl looks up org.microemu.cldc.&lt;scheme&gt;.Connection).
 * It answers as the host does (no sms protocol) until a test lets some messages through with {@link #allowed};
 * each message let through is kept in {@link #sent} as "address payload". The connection is made in the
 * MIDlet's class loader, where SMSSender's MessageConnection lives.
 */
public class Connection implements ClosedConnection {
    public static int allowed;
    public static final Vector<String> sent = new Vector<String>();

    public javax.microedition.io.Connection open(String name) throws IOException {
        // Each open uses up one allowance. With none left it throws, as a missing protocol would.
        if (allowed <= 0) throw new ConnectionNotFoundException(name);
        allowed--;
        // Proxies are built in the MIDlet's loader so they implement the interfaces the MIDlet
        // sees.
        final ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Shared by the connection and every message it makes, so send records the last address
        // and text set on any of them.
        final String[] message = new String[2];
        try {
            final Class text = Class.forName("javax.wireless.messaging.TextMessage", false, loader);
            Class connection = Class.forName("javax.wireless.messaging.MessageConnection", false, loader);
            return (javax.microedition.io.Connection) Proxy.newProxyInstance(loader, new Class[] {connection},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) {
                            if (m.getName().equals("newMessage")) {
                                // The same handler serves each message proxy.
                                return Proxy.newProxyInstance(loader, new Class[] {text}, this);
                            }
                            if (m.getName().equals("setAddress")) message[0] = (String) args[0];
                            if (m.getName().equals("setPayloadText")) message[1] = (String) args[0];
                            if (m.getName().equals("send")) sent.addElement(message[0] + " " + message[1]);
                            // Every method does nothing else and returns null.
                            return null;
                        }
                    });
        } catch (ClassNotFoundException e) {
            // A missing messaging API reaches the caller as an IOException.
            throw new IOException(e.toString());
        }
    }
}
