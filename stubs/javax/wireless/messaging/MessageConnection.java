/*
 * Stand-in for the phone's WMA API (JSR-120), which no registry serves: only what SMSSender calls.
 * The phone supplies it, so it is kept out of the suite's jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
