/**
 * The in-game logic and network object: owns the game connection and its buffers.
 */
public class GameSession {
    static final byte MODE_SEND = 1;
    Connection2 connection = new Connection2(this);
    PacketReader reader = new PacketReader();
    PacketReader writer = new PacketReader();
    boolean hasPending;
    byte state;
    int frameCount;
    java.util.Vector messages = new java.util.Vector();

    final void setState(byte state) {
        this.state = state;
    }

    final void popPopup() {
    }

    /** Adds a message made on the client, such as an NPC's speech, to the chat. */
    final void send(byte kind, ChatMessage message) {
        messages.addElement(message);
    }

    /** Hands an incoming message to the handler that reads it. */
    final void receive(int id, byte[] body) {
        reader.setData(body);
    }
}
