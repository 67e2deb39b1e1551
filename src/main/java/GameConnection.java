import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The game-server socket at address. A message is a u16 id, a u16 body length and the body;
 * UpdateThread polls the connection, which writes the queued messages, and a reader thread hands
 * each incoming one to the session. A failure on either side, or the server closing the socket,
 * sets STATE_ERROR.
 */
final class GameConnection implements Runnable {
    static String address;
    static final byte STATE_OPEN = 1;
    static final byte STATE_ERROR = 2;
    byte state;
    long lastPollTime;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Vector outbox = new Vector();
    private GameSession session;
    private UpdateThread poller;

    GameConnection(GameSession session) {
        this.session = session;
    }

    final boolean open() {
        try {
            socket = (StreamConnection) Connector.open(address);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            state = STATE_OPEN;
            poller = new UpdateThread(this);
            new Thread(this).start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // After a failed open, send refuses every message and the session leaves on its next
            // frame.
            state = STATE_ERROR;
            return false;
        }
    }

    /** Queues a message; false once the connection has failed. */
    final synchronized boolean send(int id, byte[] body) {
        if (state != STATE_OPEN) {
            return false;
        }
        // The header is four bytes, high byte first: id 60 with a 300-byte body starts 00 3C 01
        // 2C. Only the low 16 bits of the id and of the length are written.
        byte[] message = new byte[body.length + 4];
        message[0] = (byte) (id >> 8);
        message[1] = (byte) id;
        message[2] = (byte) (body.length >> 8);
        message[3] = (byte) body.length;
        System.arraycopy(body, 0, message, 4, body.length);
        outbox.addElement(message);
        return true;
    }

    static void pollOnce(GameConnection c) throws java.io.IOException {
        byte[] message;
        // Writes every queued message in the order it was queued, then flushes them all at once.
        while ((message = c.next()) != null) {
            c.out.write(message);
        }
        c.out.flush();
    }

    /** Reads the incoming messages until the socket ends. */
    public final void run() {
        try {
            while (true) {
                int id = in.readUnsignedShort();
                // Both header fields are read unsigned, matching send. readFully blocks until the
                // whole body has arrived.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                // receive only queues the message; InGameCanvas's thread handles it later.
                session.receive(id, body);
            }
        } catch (Exception e) {
            // The end of the stream also lands here, so a socket closed by the server sets
            // STATE_ERROR as well.
            state = STATE_ERROR;
        }
    }

    private synchronized byte[] next() {
        if (outbox.isEmpty()) {
            return null;
        }
        byte[] message = (byte[]) outbox.elementAt(0);
        outbox.removeElementAt(0);
        return message;
    }

    /** Stops the polling and closes the socket. */
    final void close() {
        if (poller != null) {
            poller.stop();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
    }
}
