package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sending, which is billing: MicroEmulator serves sms:// with this
 * class. Every send is refused (SecurityException, as an unpaid user's phone refuses it) unless a
 * test's own call sets allowSending; allowed sends are recorded in sent.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean allowSending = false;
    public static final Vector sent = new Vector();

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    /**
     * Ignores the type: always text, where the API gives binary for "binary".
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        if (!allowSending) {
            throw new SecurityException("sending messages is not paid for");
        }
        sent.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
