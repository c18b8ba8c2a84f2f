/*
 * Stand-in for the handset's JSR-120 messaging API (javax.wireless.messaging), which no registry serves.
 * Only the members that SMSSender calls. The handset, not this product, supplies the real one.
 */
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws java.io.IOException;
}
