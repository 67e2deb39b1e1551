import java.util.Vector;

/**
 * The in-game logic and network object: owns the game connection and its buffers, leads through
 * the role screen into the game, and dispatches each incoming message by id to the handler that
 * reads it. Messages arrive on the connection's thread and are handled on GameScreen2's, between
 * its frames.
 */
public class GameSession {
    static final byte MODE_SEND = 1;
    /** Levels (setLevel): back to the login menu, the role screen, joining, in the game. */
    static final byte LEVEL_LOGIN = -11;
    static final byte LEVEL_ROLES = 6;
    static final byte LEVEL_ENTER = 16;
    static final byte LEVEL_WORLD = 17;
    /** Sent on connecting, no reply: account id (int), password. */
    static final int LOGIN = 12;
    /** Join: account id (int), password, role id (int). Reply: byte 1 and the role's name, or 0 and a message. */
    static final int JOIN = 24;
    /** Rename: role id (int), new name. Reply: RoleCreationScreen.onResponse(0x12f). */
    static final int RENAME = 0x12f;
    Connection2 connection = new Connection2(this);
    PacketReader reader = new PacketReader();
    PacketReader writer = new PacketReader();
    boolean hasPending;
    byte state;
    int frameCount;
    java.util.Vector messages = new java.util.Vector();
    GameMIDlet midlet;
    GameScreen2 screen;
    /** The role screen while the level is LEVEL_ROLES or LEVEL_ENTER. */
    RoleCreationScreen roles;
    byte level;
    /** Only its static loginMode is read (RoleCreationScreen), so this stays null. */
    GameScreen account;
    Actor player;
    /** A message over the role screen; the next key closes it. */
    boolean messageVisible;
    String errorMessage = "";
    private Vector inboxIds = new Vector();
    private Vector inbox = new Vector();

    GameSession(GameScreen2 screen) {
        this.screen = screen;
        midlet = screen.midlet;
    }

    /** Connects to Connection2.address, says who is connecting and opens the role screen. */
    final void start() {
        connection.open();
        writer.reset();
        writer.write(Integer.parseInt(GameData.tabNames[2]));
        writer.write(GameData.tabNames[1]);
        connection.send(LOGIN, writer.toBytes());
        setLevel(LEVEL_ROLES);
    }

    /**
     * One frame on GameScreen2's thread: a failed connection hands back to the automatic
     * re-login; otherwise the messages that came in are handled and the key goes to the role
     * screen, unless a request is waiting for its reply (MODE_SEND).
     */
    final void update(int key) {
        frameCount++;
        if (connection.state == Connection2.STATE_ERROR) {
            GameData.busy = true;
            leave();
            return;
        }
        dispatch();
        if (level == LEVEL_ROLES && roles != null && state != MODE_SEND) {
            if (key != -1000) {
                roles.handleKey(key);
            }
            if (roles != null) {
                roles.update();
            }
        }
    }

    final void setState(byte state) {
        this.state = state;
    }

    /**
     * LEVEL_LOGIN leaves for the login menu, LEVEL_ROLES opens the role screen on the list,
     * LEVEL_ENTER joins with the role that GameData.tabDescriptions[0] names.
     */
    final void setLevel(byte level) {
        this.level = level;
        switch (level) {
            case LEVEL_LOGIN:
                GameMIDlet.loaded = true;
                leave();
                break;
            case LEVEL_ROLES:
                if (roles == null) {
                    roles = new RoleCreationScreen(this);
                }
                GameData.loadJobIcon(true);
                roles.requestRoleList(false);
                roles.setScreen((byte) 9, (byte) 6);
                break;
            case LEVEL_ENTER:
                setLoginInfo(GameData.tabNames[2], GameData.tabNames[1], GameData.tabDescriptions[0]);
                setState(MODE_SEND);
                break;
            default:
                break;
        }
    }

    /** Sends the join with the account id, password and role id; setState(MODE_SEND) then waits for its reply. */
    final void setLoginInfo(String accountId, String password, String roleId) {
        level = LEVEL_ENTER;
        writer.reset();
        writer.write(Integer.parseInt(accountId));
        writer.write(password);
        writer.write(Integer.parseInt(roleId));
        connection.send(JOIN, writer.toBytes());
    }

    /** Sends the new name of a locked role (TextInputForm); the role screen waits for the reply. */
    final void applyName(String name, int roleId) {
        writer.reset();
        writer.write(roleId);
        writer.write(name);
        connection.send(RENAME, writer.toBytes());
    }

    /** Shows a message over the role screen until the next key. */
    final void showStatus(String message) {
        errorMessage = message;
        messageVisible = true;
    }

    /** Forgets what was kept for the last role: the chat, a pending popup and the frame count. */
    final void reset() {
        messages.removeAllElements();
        hasPending = false;
        frameCount = 0;
    }

    final void popPopup() {
    }

    /** Adds a message made on the client, such as an NPC's speech, to the chat. */
    final void send(byte kind, ChatMessage message) {
        messages.addElement(message);
    }

    /** Keeps an incoming message until the next frame hands it to its handler. */
    final synchronized void receive(int id, byte[] body) {
        inboxIds.addElement(new Integer(id));
        inbox.addElement(body);
    }

    private void dispatch() {
        while (true) {
            int id;
            byte[] body;
            synchronized (this) {
                if (inbox.isEmpty()) {
                    return;
                }
                id = ((Integer) inboxIds.elementAt(0)).intValue();
                body = (byte[]) inbox.elementAt(0);
                inboxIds.removeElementAt(0);
                inbox.removeElementAt(0);
            }
            handle(id, body);
        }
    }

    /** Hands an incoming message to the handler that reads it. */
    private void handle(int id, byte[] body) {
        reader.setData(body);
        switch (id) {
            case JOIN:
                readJoin();
                break;
            case 16:
            case 18:
            case 20:
            case 22:
            case RENAME:
                if (roles != null) {
                    roles.onResponse(id);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Join reply: accepted, the role's name (as the server has it, after a rename too) is kept,
     * the role screen released and the game shown; refused, the message is shown over a freshly
     * requested role list.
     */
    private void readJoin() {
        setState((byte) 0);
        if (reader.readByte() == 1) {
            GameData.tabDescriptions[GameData.stateRunning] = reader.readString();
            roles.release();
            roles = null;
            setLevel(LEVEL_WORLD);
        } else {
            showStatus(reader.readString());
            setLevel(LEVEL_ROLES);
        }
    }

    /** Closes the connection and hands back to a new login screen (GameScreen). */
    private void leave() {
        connection.close();
        screen.running = false;
        if (roles != null) {
            roles.release();
            roles = null;
        }
        midlet.menuController = null;
        midlet.showGameScreen();
    }

    // Search, auction, trade, ranking, signature, in-game account and payment (DataEntryForm types 9 and 15-33)
    /** Set by SessionFetcher once the gateway's redirect gave the carrier's user id and key (GameData.clientTypeA/B). */
    boolean disposed;
}
