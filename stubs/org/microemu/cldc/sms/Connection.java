/*
 * Stand-in for the phone's SMS sending: MicroEmulator opens sms:// URLs through this class. It
 * sends nothing; each message sent is printed as one line on standard output, "SMS to <address>:
 * <text>", where a user and a test can read it. A message to an address with no phone number fails.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    static class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        if (!text.address.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IOException("No phone number in " + text.address);
        }
        System.out.println("SMS to " + text.address + ": " + text.text);
    }

    public void close() {
    }
}
