import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        if (level == LEVEL_WORLD && updateForms(key)) {
            return;
        }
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
        if (readForms(id)) {
            return;
        }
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

    // Chat, private messages, mail, friends, blacklist and team (forms): DataEntryForm types 1-3,
    // 5, 6, 8 and the lists they open on the world screen.
    /**
     * Chat: channel (byte: 1 private, 2 team, 3 clan, 4-6 the open channels), text, recipient
     * ("" on a channel), item id (int). Each receiver, the sender included, gets CHAT: channel,
     * sender, text, item id.
     */
    static final int CHAT = 70;
    /** Team invite: name. To every member of the team: byte 1 and the names (count byte); to the inviter 0 and a message. */
    static final int TEAM = 71;
    /** Friend and blacklist: add (boolean), name. Reply: a message. */
    static final int FRIEND = 72;
    static final int BLACKLIST = 73;
    /** Friend list: page, rows (bytes). Reply: count (byte), then each friend's name and online (byte). */
    static final int FRIEND_LIST = 74;
    /** Mail: title, recipient, body. Reply: byte 1 or 0, and a message; the recipient gets MAIL_IN: sender, title, body. */
    static final int MAIL = 75;
    static final int MAIL_IN = 76;
    /** Equipped items: no body. Reply: count (byte), then each item's id (int) and name. */
    static final int EQUIPPED = 77;
    /** What formMenu lists. */
    static final byte FORM_CHAT = 1;
    static final byte FORM_FRIENDS = 2;
    static final byte FORM_TEAM = 3;
    static final byte FORM_FRIEND_LIST = 4;
    static final byte FORM_EMOTICONS = 5;
    static final byte FORM_EQUIPPED = 6;
    /** The chat channels a chat form's subType picks, and the GM form (type 11). */
    static final String[] CHAT_CHANNELS = {
        "Личное", "Команда", "Клан", "Источник", "Национальный", "Региональный канал", "GM"
    };
    /** The last text sent on an open channel, offered again by the next chat form there. */
    String chatDraft = "";
    /** The names in the player's team, the player included; empty without a team. */
    Vector teamMembers = new Vector();
    int listIndex;
    /** The list shown over the world screen and what it lists. */
    Menu formMenu;
    byte formMenuKind;
    private String[] friendNames = new String[0];
    private int[] equippedIds = new int[0];
    private String[] equippedNames = new String[0];
    /** The clan part (ClanMenu), made by the clan's own part. */
    ClanMenu clan;

    final void sendChatMessage(byte channel, String text, String to, int item) {
        if (channel >= 4) {
            chatDraft = text;
        }
        writer.reset();
        writer.write(channel);
        writer.write(text);
        writer.write(to == null ? "" : to);
        writer.write(item);
        connection.send(CHAT, writer.toBytes());
    }

    final void sendTeamInvite(String name) {
        writer.reset();
        writer.write(name);
        connection.send(TEAM, writer.toBytes());
    }

    final void addFriend(boolean add, String name) {
        writer.reset();
        writer.write(add);
        writer.write(name);
        connection.send(FRIEND, writer.toBytes());
    }

    final void addToBlacklist(boolean add, String name) {
        writer.reset();
        writer.write(add);
        writer.write(name);
        connection.send(BLACKLIST, writer.toBytes());
    }

    final void requestFriendList(byte page, byte rows) {
        writer.reset();
        writer.write(page);
        writer.write(rows);
        connection.send(FRIEND_LIST, writer.toBytes());
    }

    /** Sends a mail; the form stays open until the reply says it went. */
    final void sendMail(String title, String to, String body) {
        writer.reset();
        writer.write(title);
        writer.write(to);
        writer.write(body);
        connection.send(MAIL, writer.toBytes());
    }

    final void requestEquipped() {
        writer.reset();
        connection.send(EQUIPPED, writer.toBytes());
    }

    /** Opens the in-game part of kind FORM_CHAT, FORM_FRIENDS or FORM_TEAM. */
    final void openForms(byte kind) {
        if (kind == FORM_CHAT) {
            openFormMenu(kind, CHAT_CHANNELS);
        } else if (kind == FORM_FRIENDS) {
            openFormMenu(kind, new String[]{"Список друзей", "Добавить друга", "Черный список"});
        } else if (kind == FORM_TEAM) {
            openFormMenu(kind, new String[]{"Пригласить", "Чат команды"});
        } else {
            screen.bossFight = false;
            screen.showDialog(8, false, null, 0);
        }
    }

    final void openFormMenu(byte kind, String[] items) {
        formMenuKind = kind;
        formMenu = new Menu(items);
    }

    /** Keys for the list over the world screen; false when none is open. */
    final boolean updateForms(int key) {
        if (formMenu == null) {
            return false;
        }
        if (key != -1000) {
            formMenu.onKey(key);
        }
        byte command = formMenu.takeCommand();
        if (command == -1) {
            return true;
        }
        byte kind = formMenuKind;
        formMenu = null;
        if (command < 0) {
            if (kind == FORM_EMOTICONS || kind == FORM_EQUIPPED) {
                screen.reopenChat();
            }
            return true;
        }
        switch (kind) {
            case FORM_CHAT:
                if (command == 6) {
                    screen.showDialog(11, false, null, 0);
                } else {
                    screen.showDialog(1, false, "", command);
                }
                break;
            case FORM_FRIENDS:
                if (command == 0) {
                    screen.mode2 = 1;
                    requestFriendList((byte) 0, GameData.maxVisibleRows);
                } else {
                    screen.showDialog(command == 1 ? 5 : 6, false, null, 0);
                }
                break;
            case FORM_TEAM:
                if (command == 0) {
                    screen.showDialog(3, false, null, 0);
                } else {
                    screen.showDialog(1, false, null, 1);
                }
                break;
            case FORM_FRIEND_LIST:
                if (screen.mode2 == 0) {
                    screen.showDialog(8, false, null, 0);
                    screen.form.setFieldTexts(screen.draftTo, friendNames[command], screen.caption);
                } else {
                    screen.showDialog(2, false, friendNames[command], 0);
                }
                break;
            case FORM_EMOTICONS:
                GameScreen2.lastMessage = GameScreen2.lastMessage + GameData.emoticonCodes[command];
                screen.reopenChat();
                break;
            case FORM_EQUIPPED:
                GameScreen2.lastMessage = new StringBuffer(GameScreen2.lastMessage).append('[').append(equippedNames[command]).append(']').toString();
                screen.itemCount = equippedIds[command];
                GameScreen2.debugFlag = false;
                screen.reopenChat();
                break;
            default:
                break;
        }
        return true;
    }

    /** The messages of this part; true when the id is one of them. */
    private boolean readForms(int id) {
        switch (id) {
            case CHAT: {
                ChatMessage message = new ChatMessage();
                message.kind = reader.readByte();
                message.setChannel(message.kind);
                message.sender = reader.readString();
                message.setText(reader.readString());
                reader.readInt();
                send(message.kind, message);
                return true;
            }
            case MAIL_IN: {
                ChatMessage message = new ChatMessage();
                message.kind = 8;
                message.sender = reader.readString();
                message.setText(new StringBuffer(reader.readString()).append(": ").append(reader.readString()).toString());
                send(message.kind, message);
                return true;
            }
            case TEAM:
                if (reader.readByte() == 1) {
                    teamMembers.removeAllElements();
                    for (int i = reader.readByte(); i > 0; i--) {
                        teamMembers.addElement(reader.readString());
                    }
                } else {
                    showStatus(reader.readString());
                }
                return true;
            case FRIEND:
            case BLACKLIST:
                showStatus(reader.readString());
                return true;
            case MAIL:
                if (reader.readByte() == 1) {
                    screen.bossFight = false;
                    screen.resumeGame();
                    showStatus(reader.readString());
                } else {
                    screen.showAlert(reader.readString(), 2000);
                }
                return true;
            case FRIEND_LIST: {
                int count = reader.readByte();
                friendNames = new String[count];
                String[] items = new String[count];
                for (int i = 0; i < count; i++) {
                    friendNames[i] = reader.readString();
                    items[i] = reader.readByte() == 1 ? friendNames[i] : new StringBuffer(friendNames[i]).append(" (нет)").toString();
                }
                openFormMenu(FORM_FRIEND_LIST, items);
                return true;
            }
            case EQUIPPED: {
                int count = reader.readByte();
                equippedIds = new int[count];
                equippedNames = new String[count];
                for (int i = 0; i < count; i++) {
                    equippedIds[i] = reader.readInt();
                    equippedNames[i] = reader.readString();
                }
                openFormMenu(FORM_EQUIPPED, equippedNames);
                return true;
            }
            default:
                return false;
        }
    }

    /** The last chat lines at the foot of the world screen, emoticon codes drawn as their images, and the open list. */
    final void paintForms(Graphics g) {
        int y = 333 - GameData.fontHeight;
        for (int i = messages.size() - 1; i >= 0 && y > 200; i--, y -= GameData.fontHeight) {
            ChatMessage message = (ChatMessage) messages.elementAt(i);
            drawChatLine(new StringBuffer("[").append(message.kind < CHAT_CHANNELS.length + 1 && message.kind > 0 ? CHAT_CHANNELS[message.kind - 1] : "NPC").append("] ").append(message.sender).append(": ").append(message.text).toString(), 4, y, g);
        }
        if (formMenu != null) {
            formMenu.draw(g);
        }
    }

    /** A chat line from x; each emoticon code in it is drawn as its image. */
    private static void drawChatLine(String text, int x, int y, Graphics g) {
        int start = 0;
        for (int i = 0; i + 3 <= text.length(); i++) {
            int icon = emoticonAt(text, i);
            if (icon >= 0) {
                String part = text.substring(start, i);
                g.setColor(GameData.colorWhite);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(part);
                Image image = UiUtil.loadImage(GameData.emoticonPaths[icon]);
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    x += image.getWidth();
                }
                start = i + 3;
                i += 2;
            }
        }
        g.setColor(GameData.colorWhite);
        g.drawString(text.substring(start), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The index of the emoticon whose code starts at i, or -1. */
    static int emoticonAt(String text, int i) {
        for (int k = 0; k < GameData.emoticonCodes.length; k++) {
            if (text.startsWith(GameData.emoticonCodes[k], i)) {
                return k;
            }
        }
        return -1;
    }

    // Search, auction, trade, ranking, signature, in-game account and payment (DataEntryForm types 9 and 15-33)
    /** Set by SessionFetcher once the gateway's redirect gave the carrier's user id and key (GameData.clientTypeA/B). */
    boolean disposed;
    String defaultAccount = "";
    String defaultPassword = "";
    String defaultRoleName = "";
    String[] searchFields = new String[8];
    byte[] searchIndices = new byte[5];
    boolean searchAvailable;
    String[] auctionFields = new String[8];
    TradeOffer tradeOffer = new TradeOffer();

    final void register(String[] fields) {
    }

    final void changePassword(String oldPassword, String password, String advanced) {
    }

    final void startSearch() {
    }

    final void addToRanking(byte kind, int page, String name) {
    }

    final void setTradeMoney(byte kind, byte slot, long money, boolean confirm) {
    }

    final void setSignature(byte kind, String text, byte flag) {
    }
}
