package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in for the phone's messaging API: a connection that makes and sends messages. */
public interface MessageConnection extends Connection {
    /**
     * The API's receive, listener and addressed newMessage are absent here.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
