package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game-server stand-in on the socket that the login stand-in's server list points at. A
 * message either way is a u16 id, a u16 body length and the body (GameConnection), and a reply
 * carries its request's id. It keeps each account's roles in memory and answers the role screen's
 * requests (RoleCreationScreen.onResponse), the join (GameSession) and the in-game requests: the
 * world, menus and popups, chat, mail and team, quick slots, clan, market and payment.
 */
public final class GameServer implements Runnable {
    /** Requests, as GameSession and RoleCreationScreen number them. */
    static final int LOGIN = 12;
    static final int CREATE = 16;
    static final int CREATION_DATA = 18;
    static final int LIST = 20;
    static final int DELETE = 22;
    static final int JOIN = 24;
    static final int RENAME = 303;
    /** The world's requests (GameSession): position, follow, exit, act, use. */
    static final int MOVE = 40;
    static final int FOLLOW = 41;
    static final int EXIT = 42;
    static final int ACT = 43;
    static final int USE = 44;
    /** Where a fresh role starts on map 1, in map pixels. */
    static final int START_X = 200;
    static final int START_Y = 88;
    /** Exits: map, exit id, then the map it leads to and where the role stands there. */
    static final int[][] EXITS = {{1, 1, 2, 56, 168}, {2, 2, 1, 200, 120}};
    /** What an NPC says when the role reaches it, by NPC id. */
    public static final Map<Integer, String> WORDS = java.util.Collections.singletonMap(7, "Путь на восток лежит через проход внизу.");
    /** The role screen's list has four rows. */
    static final int MAX_ROLES = 4;
    /** Longest role name, as the role screen's name field allows. */
    static final int MAX_NAME = 6;
    /** Classes, genders and sects the creation form offers (GameTexts). */
    static final int CLASSES = 4;
    static final int GENDERS = 2;
    static final int SECTS = 3;

    /** One role; a locked one has to be renamed before it may enter. */
    public static final class Role {
        public final int id;
        public String name;
        public byte classId;
        public byte gender;
        public byte sect;
        public int level = 1;
        public boolean locked;
        public String motto = "";
        /** Where the role stands (MOVE), a fresh role at START on map 1. */
        public int map = 1;
        public int x = START_X;
        public int y = START_Y;
        /** Equipment effects: slot, pattern, context, frames between starts. */
        public int[][] effects = {{0, 30, 31, 10}};

        public Role(int id, String name, byte classId, byte gender, byte sect) {
            this.id = id;
            this.name = name;
            this.classId = classId;
            this.gender = gender;
            this.sect = sect;
        }
    }

    /** Roles by account id, in the order they were made. */
    public final Map<Integer, List<Role>> roles = new HashMap<>();
    /** A role name that request 16 makes locked (StandIn.main's STANDIN_LOCKED); none unless set. */
    public String lockedName;
    private final ServerSocket socket;
    private final StandIn.Login login;
    private final List<Socket> clients = new ArrayList<>();
    private int nextRoleId = 1;

    GameServer(ServerSocket socket, StandIn.Login login) {
        this.socket = socket;
        this.login = login;
    }

    /** Accepts connections until the server socket is closed, each served on a thread of its own. */
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Closes every open game connection, as a server going down does. */
    public void drop() {
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
    }

    /** A role of the given account, made as request 16 makes one. */
    public Role addRole(int account, String name, int classId, int gender, int sect) {
        synchronized (login) {
            Role role = new Role(nextRoleId++, name, (byte) classId, (byte) gender, (byte) sect);
            rolesOf(account).add(role);
            return role;
        }
    }

    private void serve(Socket client) {
        Connection connection = new Connection();
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            connection.out = new DataOutputStream(client.getOutputStream());
            synchronized (login) {
                online.add(connection);
            }
            while (true) {
                int id = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                byte[] reply;
                synchronized (login) {
                    reply = answer(connection, id, new DataInputStream(new ByteArrayInputStream(body)));
                }
                if (reply != null) {
                    deliver(connection, connection.replyAs != -1 ? connection.replyAs : id, reply);
                    connection.replyAs = -1;
                }
                sendQueued(connection);
            }
        } catch (IOException e) {
            // The client left.
        } finally {
            synchronized (login) {
                online.remove(connection);
            }
            synchronized (clients) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** What one connection has said about itself. */
    private static final class Connection {
        StandIn.Login.Account account;
        DataOutputStream out;
        /** The id the reply goes under when it is not the request's (a server popup), else -1. */
        int replyAs = -1;
    }

    /** The reply body to a request, or null when it has none. */
    private byte[] answer(Connection connection, int id, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StandIn.Login.Account account = connection.account;
        switch (id) {
            case LOGIN: { // account id, password; no reply
                StandIn.Login.Account named = accountById(in.readInt());
                String password = StandIn.Login.readString(in);
                connection.account = named != null && named.password.equals(password) ? named : null;
                return null;
            }
            case LIST: // a flag; byte 1 and the roles (CharacterListCodec.readRoles), or 0 without a login
                in.readBoolean();
                if (account == null) {
                    out.writeByte(0);
                    break;
                }
                out.writeByte(1);
                writeRoles(out, rolesOf(account.id));
                break;
            case CREATION_DATA: // byte 1, the preview of each class and gender (readSlots), then the default sect and class
                out.writeByte(1);
                writeSlots(out);
                out.writeByte(0);
                out.writeByte(0);
                break;
            case CREATE: { // account id, name, class, gender, sect; 1 with role id and motto, 4 name taken, 3 refused, 5 not logged in
                int accountId = in.readInt();
                String name = StandIn.Login.readString(in);
                byte classId = in.readByte();
                byte gender = in.readByte();
                byte sect = in.readByte();
                if (account == null || account.id != accountId) {
                    out.writeByte(5);
                } else if (roleNamed(name) != null) {
                    out.writeByte(4);
                } else if (!validName(name) || rolesOf(accountId).size() >= MAX_ROLES
                        || classId < 0 || classId >= CLASSES || gender < 0 || gender >= GENDERS || sect < 0 || sect >= SECTS) {
                    out.writeByte(3);
                } else {
                    Role role = addRole(accountId, name, classId, gender, sect);
                    role.locked = name.equals(lockedName);
                    // A new role's bag: a few items of the search form's first quality, to put on auction.
                    give(role.id, "Зелье", 1, 0, 5, "Наркотики", "Аптека");
                    give(role.id, "Шляпа", 1, 0, 2, "Оборудование", "Доспехи", "Шляпа");
                    give(role.id, "Кожа", 1, 0, 3, "Материалы", "Кожи");
                    out.writeByte(1);
                    out.writeInt(role.id);
                    StandIn.Login.writeString(out, role.motto);
                }
                break;
            }
            case DELETE: { // role id, "delete" or the advanced password; 1 deleted, 2 wrong word, 0 no such role
                Role role = ownRole(account, in.readInt());
                String word = StandIn.Login.readString(in);
                if (role == null) {
                    out.writeByte(0);
                } else if (!word.equals("delete") && (account.advanced.equals("") || !account.advanced.equals(word))) {
                    out.writeByte(2);
                } else {
                    rolesOf(account.id).remove(role);
                    if (account.role == role.id) {
                        account.role = -1;
                    }
                    out.writeByte(1);
                }
                break;
            }
            case RENAME: { // role id, name; 1 renamed (and unlocked), -1 too long, -2 bad characters, -3 taken or no such role
                Role role = ownRole(account, in.readInt());
                String name = StandIn.Login.readString(in);
                if (name.length() > MAX_NAME) {
                    out.writeByte(-1);
                } else if (!validName(name)) {
                    out.writeByte(-2);
                } else if (role == null || roleNamed(name) != null) {
                    out.writeByte(-3);
                } else {
                    role.name = name;
                    role.locked = false;
                    out.writeByte(1);
                }
                break;
            }
            case JOIN: { // account id, password, role id; 1, the role's name, the world and the quick slots, or 0 and a message
                StandIn.Login.Account named = accountById(in.readInt());
                String password = StandIn.Login.readString(in);
                int roleId = in.readInt();
                Role role = named == null ? null : ownRole(named, roleId);
                if (named == null || !named.password.equals(password)) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, StandIn.Login.WRONG_PASSWORD);
                } else if (role == null || role.locked) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, "Персонаж недоступен");
                } else {
                    connection.account = named;
                    named.role = role.id;
                    clanJoined(connection, role);
                    out.writeByte(1);
                    StandIn.Login.writeString(out, role.name);
                    writeWorld(out, role);
                    writeQuickSlots(out, role);
                }
                break;
            }
            case MOVE: { // map, x, y, facing, walking; kept as the role's place, no reply
                Role role = ownRole(account, account == null ? -1 : account.role);
                int map = in.readInt();
                int x = in.readInt();
                int y = in.readInt();
                if (role != null) {
                    role.map = map;
                    role.x = x;
                    role.y = y;
                }
                return null;
            }
            case FOLLOW: // on or off, target id; no reply
                return null;
            case USE: // quick slot, target id; 1, the slot and the text, or 0
            case RELEASE:
                return answerSlots(account, id, in, out) ? bytes.toByteArray() : null;
            case EXIT: { // map, exit id; 1 with the next map and the place in it, or 0
                Role role = ownRole(account, account == null ? -1 : account.role);
                int map = in.readInt();
                int exit = in.readByte();
                int[] to = null;
                for (int[] row : EXITS) {
                    if (row[0] == map && row[1] == exit) {
                        to = row;
                    }
                }
                if (role == null || to == null || role.map != map) {
                    out.writeByte(0);
                } else {
                    role.map = to[2];
                    role.x = to[3];
                    role.y = to[4];
                    out.writeByte(1);
                    out.writeInt(role.map);
                    out.writeInt(role.x);
                    out.writeInt(role.y);
                }
                break;
            }
            case ACT: { // target id; 1 and its words, or 0
                String words = WORDS.get(in.readInt());
                if (words == null) {
                    out.writeByte(0);
                } else {
                    out.writeByte(1);
                    StandIn.Login.writeString(out, words);
                }
                break;
            }
            case MENU_ITEM:
            case ANSWER:
            case CHOICE:
            case OPTION:
            case TEXT_REQUEST:
            case SETTINGS:
                return answerMenus(connection, id, in, out) ? bytes.toByteArray() : null;
            case CLAN_CREATE:
            case CLAN_INVITE:
            case CLAN_ANSWER:
            case CLAN_MEMBERS:
            case CLAN_PROMOTE:
            case CLAN_DEMOTE:
            case CLAN_REMOVE:
            case CLAN_DISBAND:
            case CLAN_LEAVE:
            case CLAN_SKILL_LIST:
            case CLAN_STATS:
            case CLAN_SKILLS:
            case CLAN_UPGRADE:
            case CLAN_SKILL_UPGRADE:
            case CLAN_LEARN:
            case CLAN_INFO:
            case CLAN_NEWS:
            case CLAN_TRANSFER:
            case CLAN_TOGGLE:
            case CLAN_DETAIL:
                return answerClan(connection, id, in, out) ? bytes.toByteArray() : null;
            case CHAT:
            case TEAM:
            case FRIEND:
            case BLACKLIST:
            case FRIEND_LIST:
            case MAIL:
            case EQUIPPED:
                return answerForms(connection, id, in);
            case SEARCH:
            case OWN_ITEMS:
            case AUCTION:
            case BUY:
            case TRADE:
            case TRADE_MONEY:
            case SIGNATURE:
            case RANKING:
            case REGISTER:
            case ADVANCED:
            case PAY_CARD:
                return answerMarket(connection, id, in);
            default:
                return null;
        }
        return bytes.toByteArray();
    }

    /** The rest of an accepted join (GameSession.enterWorld): map, x, y, then the equipment effects. */
    private static void writeWorld(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.map);
        out.writeInt(role.x);
        out.writeInt(role.y);
        out.writeByte(role.effects.length);
        for (int[] effect : role.effects) {
            out.writeByte(effect[0]);
            out.writeInt(effect[1]);
            out.writeInt(effect[2]);
            out.writeInt(effect[3]);
        }
    }

    /** The role list as CharacterListCodec.readRoles reads it: a count, then the records. */
    private static void writeRoles(DataOutputStream out, List<Role> list) throws IOException {
        out.writeByte(list.size());
        for (Role role : list) {
            writeRecord(out, role);
        }
    }

    /** The creation previews as CharacterListCodec.readSlots reads them: one per class and gender, slot class << 1 | gender. */
    private static void writeSlots(DataOutputStream out) throws IOException {
        out.writeByte(CLASSES * GENDERS);
        for (int slot = 0; slot < CLASSES * GENDERS; slot++) {
            writeRecord(out, new Role(0, "", (byte) (slot >> 1), (byte) (slot & 1), (byte) 0));
        }
    }

    /** Id, name, class, gender, sect, level, locked, motto (CharacterListCodec). */
    private static void writeRecord(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.id);
        StandIn.Login.writeString(out, role.name);
        out.writeByte(role.classId);
        out.writeByte(role.gender);
        out.writeByte(role.sect);
        out.writeInt(role.level);
        out.writeByte(role.locked ? 1 : 0);
        StandIn.Login.writeString(out, role.motto);
    }

    private List<Role> rolesOf(int account) {
        List<Role> list = roles.get(account);
        if (list == null) {
            list = new ArrayList<>();
            roles.put(account, list);
        }
        return list;
    }

    private Role ownRole(StandIn.Login.Account account, int id) {
        if (account == null) {
            return null;
        }
        for (Role role : rolesOf(account.id)) {
            if (role.id == id) {
                return role;
            }
        }
        return null;
    }

    private Role roleNamed(String name) {
        for (List<Role> list : roles.values()) {
            for (Role role : list) {
                if (role.name.equals(name)) {
                    return role;
                }
            }
        }
        return null;
    }

    private StandIn.Login.Account accountById(int id) {
        for (StandIn.Login.Account account : login.accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** One to MAX_NAME letters and digits. */
    private static boolean validName(String name) {
        if (name.length() == 0 || name.length() > MAX_NAME) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Chat, private messages, mail, friends, blacklist and team, as GameSession numbers them.
    static final int CHAT = 70;
    static final int TEAM = 71;
    static final int FRIEND = 72;
    static final int BLACKLIST = 73;
    static final int FRIEND_LIST = 74;
    static final int MAIL = 75;
    static final int MAIL_IN = 76;
    static final int EQUIPPED = 77;
    /** Chat channels: 1 private, 2 team, 3 clan, 4 to 6 everyone online. */
    static final int PRIVATE = 1;
    static final int TEAM_CHANNEL = 2;
    static final int CLAN_CHANNEL = 3;
    /** What each class starts wearing: weapon and coat (GameTexts' four classes). */
    static final String[][] STARTING_GEAR = {
        {"Меч", "Пальто"}, {"Посох", "Ткань"}, {"Топор", "Кожа"}, {"Веер", "Ткань"}
    };
    /** The connections open now. */
    private final List<Connection> online = new ArrayList<>();
    /** Teams, each a list of role names. */
    private final List<List<String>> teams = new ArrayList<>();
    /** Friends and blacklisted names by role id, in the order they were added. */
    public final Map<Integer, List<String>> friends = new HashMap<>();
    public final Map<Integer, List<String>> blacklists = new HashMap<>();

    /** Writes one message to a connection; replies and deliveries from other threads take turns. */
    private static void deliver(Connection connection, int id, byte[] body) throws IOException {
        synchronized (connection.out) {
            connection.out.writeShort(id);
            connection.out.writeShort(body.length);
            connection.out.write(body);
            connection.out.flush();
        }
    }

    /** The role a connection is in the game with, or null before it has joined. */
    private Role roleOf(Connection connection) {
        return connection.account == null ? null : ownRole(connection.account, connection.account.role);
    }

    private Connection onlineNamed(String name) {
        for (Connection connection : online) {
            Role role = roleOf(connection);
            if (role != null && role.name.equals(name)) {
                return connection;
            }
        }
        return null;
    }

    private static List<String> listOf(Map<Integer, List<String>> lists, Role role) {
        return lists.computeIfAbsent(role.id, k -> new ArrayList<>());
    }

    private List<String> teamOf(String name) {
        for (List<String> team : teams) {
            if (team.contains(name)) {
                return team;
            }
        }
        return null;
    }

    /** Sends to a receiver unless it has blacklisted the sender. */
    private void deliverFrom(Role sender, Connection to, int id, byte[] body) {
        Role receiver = roleOf(to);
        if (receiver == null || listOf(blacklists, receiver).contains(sender.name)) {
            return;
        }
        try {
            deliver(to, id, body);
        } catch (IOException e) {
            // That client has gone.
        }
    }

    /** The replies of this part; deliveries to the other players go out from here. */
    private byte[] answerForms(Connection connection, int id, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Role self = roleOf(connection);
        if (self == null) {
            return null;
        }
        switch (id) {
            case CHAT: { // channel, text, recipient, item id; CHAT (channel, sender, text, item id) to each receiver
                byte channel = in.readByte();
                String text = StandIn.Login.readString(in);
                String to = StandIn.Login.readString(in);
                int item = in.readInt();
                out.writeByte(channel);
                StandIn.Login.writeString(out, self.name);
                StandIn.Login.writeString(out, text);
                out.writeInt(item);
                List<String> team = teamOf(self.name);
                for (Connection other : new ArrayList<>(online)) {
                    Role role = roleOf(other);
                    if (role == null) {
                        continue;
                    }
                    boolean receives = other == connection
                            || channel == PRIVATE && role.name.equals(to)
                            || channel == TEAM_CHANNEL && team != null && team.contains(role.name)
                            || channel > CLAN_CHANNEL;
                    if (receives) {
                        deliverFrom(self, other, CHAT, bytes.toByteArray());
                    }
                }
                return null;
            }
            case TEAM: { // name; byte 1 and the members to every member, or 0 and a message to the inviter
                String name = StandIn.Login.readString(in);
                Connection invited = onlineNamed(name);
                if (invited == null || name.equals(self.name)) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, "Игрок " + name + " не в сети");
                    break;
                }
                List<String> team = teamOf(self.name);
                if (team == null) {
                    team = new ArrayList<>();
                    team.add(self.name);
                    teams.add(team);
                }
                List<String> old = teamOf(name);
                if (old != null && old != team) {
                    old.remove(name);
                }
                if (!team.contains(name)) {
                    team.add(name);
                }
                out.writeByte(1);
                out.writeByte(team.size());
                for (String member : team) {
                    StandIn.Login.writeString(out, member);
                }
                for (String member : team) {
                    Connection other = onlineNamed(member);
                    if (other != null && other != connection) {
                        deliverFrom(self, other, TEAM, bytes.toByteArray());
                    }
                }
                break;
            }
            case FRIEND: // add, name; a message
            case BLACKLIST: {
                boolean add = in.readBoolean();
                String name = StandIn.Login.readString(in);
                List<String> list = listOf(id == FRIEND ? friends : blacklists, self);
                String where = id == FRIEND ? " в списке друзей" : " в черном списке";
                if (roleNamed(name) == null) {
                    StandIn.Login.writeString(out, "Нет игрока " + name);
                } else if (add && list.contains(name)) {
                    StandIn.Login.writeString(out, name + " уже" + where);
                } else if (add) {
                    list.add(name);
                    StandIn.Login.writeString(out, name + " теперь" + where);
                } else {
                    list.remove(name);
                    StandIn.Login.writeString(out, name + " больше не" + where);
                }
                break;
            }
            case FRIEND_LIST: { // page, rows; count, then name and online for each friend of that page
                int page = in.readByte();
                int rows = in.readByte();
                List<String> list = listOf(friends, self);
                int first = Math.min(page * rows, list.size());
                int last = Math.min(first + rows, list.size());
                out.writeByte(last - first);
                for (String name : list.subList(first, last)) {
                    StandIn.Login.writeString(out, name);
                    out.writeByte(onlineNamed(name) != null ? 1 : 0);
                }
                break;
            }
            case MAIL: { // title, recipient, body; 1 and a message, or 0 and why; MAIL_IN to the recipient online
                String title = StandIn.Login.readString(in);
                String to = StandIn.Login.readString(in);
                String body = StandIn.Login.readString(in);
                if (roleNamed(to) == null) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, "Нет игрока " + to);
                    break;
                }
                Connection other = onlineNamed(to);
                if (other != null) {
                    ByteArrayOutputStream mail = new ByteArrayOutputStream();
                    DataOutputStream mailOut = new DataOutputStream(mail);
                    StandIn.Login.writeString(mailOut, self.name);
                    StandIn.Login.writeString(mailOut, title);
                    StandIn.Login.writeString(mailOut, body);
                    deliverFrom(self, other, MAIL_IN, mail.toByteArray());
                }
                out.writeByte(1);
                StandIn.Login.writeString(out, "Письмо для " + to + " отправлено");
                break;
            }
            case EQUIPPED: { // no body; count, then id and name of each item the role wears
                String[] gear = STARTING_GEAR[self.classId % STARTING_GEAR.length];
                out.writeByte(gear.length);
                for (int i = 0; i < gear.length; i++) {
                    out.writeInt(self.id * 100 + i + 1);
                    StandIn.Login.writeString(out, gear[i]);
                }
                break;
            }
            default:
                return null;
        }
        return bytes.toByteArray();
    }

    // In-game menus, popups and settings: the help tree, the popups it leads to and their answers.
    static final int MENU_ITEM = 60;
    static final int SCROLL_POPUP = 61;
    static final int SELECT_POPUP = 62;
    static final int NOTICE = 63;
    static final int PASSWORD_PROMPT = 64;
    static final int TEXT_REQUEST = 65;
    static final int SETTINGS = 66;
    /** Where the popups below ask their answers to go (ScrollMenu.actionCode, SelectMenu.requestCode). */
    static final int ANSWER = 67;
    static final int CHOICE = 68;
    static final int OPTION = 69;
    /** The sects the choice popup offers. */
    static final String[] PATHS = {"Север", "Юг", "Запад"};
    /**
     * What the popups were answered with, last first: "answer ok|back extra", "choice N extra",
     * "option ok|back reply extra", "text T".
     */
    public final List<String> answers = new ArrayList<>();
    /** Settings switches as the client sent them: "tab.index" to open. */
    public final Map<String, Boolean> settings = new HashMap<>();

    /** The help tree's pages by id: type (0 menu, 1 list, 2 text), then ids and labels (text: paragraphs). */
    private static final Object[][] HELP = {
        {0, 0, new int[]{1, 2, 3, 4, 5}, new String[]{"Об игре", "Задание", "Выбор пути", "Код активации", "Награда"}},
        {1, 1, new int[]{11, 12}, new String[]{"Управление", "Бой"}},
        {11, 2, new int[]{0, 0}, new String[]{"Стрелки ведут героя по карте, левая клавиша открывает меню. ",
            String.join("", java.util.Collections.nCopies(40, "Цифры выбирают пункт меню, ноль возвращает назад. "))}},
        {12, 2, new int[]{0}, new String[]{"Подойдите к врагу и нажмите центральную клавишу."}},
    };

    /** Returns whether a reply was written (under connection.replyAs when it is a popup). */
    private boolean answerMenus(Connection connection, int id, DataInputStream in, DataOutputStream out) throws IOException {
        switch (id) {
            case MENU_ITEM: { // page id; the page (MenuPage.load), or the popup its leaf stands for
                int page = in.readInt();
                for (Object[] row : HELP) {
                    if ((Integer) row[0] == page) {
                        int[] ids = (int[]) row[2];
                        String[] labels = (String[]) row[3];
                        out.writeInt(page);
                        out.writeByte((Integer) row[1]);
                        out.writeByte(ids.length);
                        for (int i = 0; i < ids.length; i++) {
                            out.writeInt(ids[i]);
                            StandIn.Login.writeString(out, labels[i]);
                        }
                        return true;
                    }
                }
                if (page == 2) { // a ScrollMenu: OK answers and waits, Back answers; both close it
                    connection.replyAs = SCROLL_POPUP;
                    StandIn.Login.writeString(out, "Задание");
                    StandIn.Login.writeString(out, "Принести старосте три шкуры волка. Взяться за задание?");
                    out.writeInt(0xffffff);
                    out.writeByte(0);
                    out.writeByte(0x3d);
                    out.writeInt(ANSWER);
                    out.writeByte(1);
                    out.writeByte(page);
                    return true;
                }
                if (page == 5) { // a ScrollMenu of options (Banner's marks): OK sends the selected one's reply
                    connection.replyAs = SCROLL_POPUP;
                    StandIn.Login.writeString(out, "Награда");
                    StandIn.Login.writeString(out, "Выберите награду:[[" + OPTION + "|61|gold|100 золотых]][[" + OPTION + "|61|sword|Меч]]");
                    out.writeInt(0xffffff);
                    out.writeByte(0);
                    out.writeByte(0);
                    out.writeInt(ANSWER);
                    out.writeByte(1);
                    out.writeByte(page);
                    return true;
                }
                if (page == 3) { // a SelectMenu with the same flags
                    connection.replyAs = SELECT_POPUP;
                    StandIn.Login.writeString(out, "Какой путь выбрать?");
                    out.writeByte(PATHS.length);
                    for (String path : PATHS) {
                        StandIn.Login.writeString(out, path);
                    }
                    out.writeByte(0x3d);
                    out.writeInt(CHOICE);
                    out.writeByte(1);
                    out.writeByte(page);
                    return true;
                }
                if (page == 4) { // the password form, empty
                    connection.replyAs = PASSWORD_PROMPT;
                    StandIn.Login.writeString(out, "");
                    return true;
                }
                return false;
            }
            case ANSWER: { // ok byte, extra bytes (ScrollMenu.sendAnswer); a notice
                boolean ok = in.readByte() == 1;
                String extra = readExtra(in);
                answers.add(0, "answer " + (ok ? "ok" : "back") + extra);
                connection.replyAs = NOTICE;
                StandIn.Login.writeString(out, ok ? "Задание принято" : "Задание отклонено");
                return true;
            }
            case CHOICE: { // confirmed byte, index, extra bytes (SelectMenu.sendChoice); a notice
                boolean confirmed = in.readByte() == 1;
                int index = in.readByte();
                String extra = readExtra(in);
                answers.add(0, "choice " + (confirmed ? index : -1) + extra);
                connection.replyAs = NOTICE;
                StandIn.Login.writeString(out, confirmed && index >= 0 && index < PATHS.length ? "Выбран путь: " + PATHS[index] : "Путь не выбран");
                return true;
            }
            case OPTION: { // ok, the option's reply, extra bytes (ScrollMenu.handleOption); a notice
                boolean ok = in.readBoolean();
                String reply = StandIn.Login.readString(in);
                String extra = readExtra(in);
                answers.add(0, "option " + (ok ? "ok " : "back ") + reply + extra);
                connection.replyAs = NOTICE;
                StandIn.Login.writeString(out, ok ? "Получено: " + reply : "Награда отложена");
                return true;
            }
            case TEXT_REQUEST: { // the text; a notice
                String text = StandIn.Login.readString(in);
                answers.add(0, "text " + text);
                connection.replyAs = NOTICE;
                StandIn.Login.writeString(out, "Код принят: " + text);
                return true;
            }
            case SETTINGS: // tab, index, open; no reply
                settings.put(in.readByte() + "." + in.readByte(), in.readBoolean());
                return false;
            default:
                return false;
        }
    }

    private static String readExtra(DataInputStream in) throws IOException {
        StringBuilder extra = new StringBuilder();
        for (int n = in.readByte(); n > 0; n--) {
            extra.append(' ').append(in.readByte());
        }
        return extra.toString();
    }

    // The quick slots: each role's six, sent at the end of the join, used and released.
    static final int RELEASE = 45;
    /** An item in a quick slot: its tier, index in the bag, icon and name. */
    public static final class QuickItem {
        public final int tier;
        public final int index;
        public final int icon;
        public final String name;

        public QuickItem(int tier, int index, int icon, String name) {
            this.tier = tier;
            this.index = index;
            this.icon = icon;
            this.name = name;
        }
    }

    /** Quick slots by role id; a fresh role starts with a potion and a scroll. */
    public final Map<Integer, QuickItem[]> quickSlots = new HashMap<>();

    private QuickItem[] quickSlotsOf(Role role) {
        QuickItem[] slots = quickSlots.get(role.id);
        if (slots == null) {
            slots = new QuickItem[]{new QuickItem(0, 3, 0, "Зелье"), new QuickItem(1, 0, 1, "Свиток"), null, null, null, null};
            quickSlots.put(role.id, slots);
        }
        return slots;
    }

    /** The items in slot order (SlotCache.tryAddSlot fills the first empty slot), the slots closed up to match. */
    private void writeQuickSlots(DataOutputStream out, Role role) throws IOException {
        QuickItem[] slots = quickSlotsOf(role);
        List<QuickItem> items = new ArrayList<>();
        for (QuickItem item : slots) {
            if (item != null) {
                items.add(item);
            }
        }
        java.util.Arrays.fill(slots, null);
        out.writeByte(items.size());
        for (int i = 0; i < items.size(); i++) {
            QuickItem item = items.get(i);
            slots[i] = item;
            out.writeByte(item.tier);
            out.writeByte(item.index);
            out.writeInt(item.icon);
            StandIn.Login.writeString(out, item.name);
        }
    }

    /** Use (quick slot, target id): the item is spent; release (tier, index): the item leaves its slot, no reply. */
    private boolean answerSlots(StandIn.Login.Account account, int id, DataInputStream in, DataOutputStream out) throws IOException {
        Role role = ownRole(account, account == null ? -1 : account.role);
        QuickItem[] slots = role == null ? new QuickItem[6] : quickSlotsOf(role);
        if (id == RELEASE) {
            int tier = in.readByte();
            int index = in.readByte();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i].tier == tier && slots[i].index == index) {
                    slots[i] = null;
                }
            }
            return false;
        }
        int slot = in.readInt();
        int target = in.readInt();
        if (slot < 0 || slot >= slots.length || slots[slot] == null || target < 0) {
            out.writeByte(0);
            return true;
        }
        out.writeByte(1);
        out.writeByte(slot);
        StandIn.Login.writeString(out, "Использовано: " + slots[slot].name);
        slots[slot] = null;
        return true;
    }

    // The clan: clans in memory and the requests of ClanMenu and DataEntryForm's clan types
    // (96-107, 225-228, 252, 254, 276, 296), each answered as the ClanMenu.on... method that reads
    // it expects; 97 also pushes an invitation (98) to the invited role and 104 a member's clan state.
    static final int CLAN_CREATE = 96;
    static final int CLAN_INVITE = 97;
    static final int CLAN_ANSWER = 98;
    static final int CLAN_MEMBERS = 99;
    static final int CLAN_PROMOTE = 100;
    static final int CLAN_DEMOTE = 101;
    static final int CLAN_REMOVE = 102;
    static final int CLAN_DISBAND = 103;
    static final int CLAN_STATE = 104;
    static final int CLAN_LEAVE = 105;
    static final int CLAN_SKILL_LIST = 106;
    static final int CLAN_STATS = 107;
    static final int CLAN_SKILLS = 225;
    static final int CLAN_UPGRADE = 226;
    static final int CLAN_SKILL_UPGRADE = 227;
    static final int CLAN_LEARN = 228;
    static final int CLAN_INFO = 252;
    static final int CLAN_NEWS = 254;
    static final int CLAN_TRANSFER = 276;
    static final int CLAN_TOGGLE = 296;
    /** The skill tree, sent after 106 and 225, and a skill's description (GameSession.SKILL_TREE, SKILL_DETAIL). */
    static final int CLAN_TREE = 14;
    static final int CLAN_DETAIL = 229;
    /** A new clan costs 200 gold, in copper (the creation form's text). */
    public static final long CLAN_COST = 200 * 10000L;
    /** A new clan's treasury: the upgrade to level 2 (2000) and one skill's first level (1000). */
    static final int CLAN_TREASURY = 3000;
    /** The founder's contribution: one skill's first level learned (10). */
    static final int FOUNDER_CONTRIBUTION = 10;
    /** Longest clan name (the creation form's text). */
    static final int MAX_CLAN_NAME = 6;
    /** Members on a page of 99. */
    static final int CLAN_PAGE_SIZE = 10;
    /** Ranks from 0, the leader, to 3 (GameData.rankNames); 0 and 1 are officers. */
    static final int LOWEST_RANK = 3;
    /** The clan skills: id, name, kind, icon id, then their tree cells: column, row, level needed, the ids up, right, down, left (-1 none). */
    static final Object[][] CLAN_SKILL_TABLE = {
        {1, "Сила клана", 0, 1, 0, 0, 1, -1, 2, 3, -1},
        {2, "Защита клана", 0, 2, 1, 0, 10, -1, -1, -1, 1},
        {3, "Удача клана", 1, 3, 0, 1, 20, 1, -1, -1, -1},
    };
    static final String NO_RIGHT = "У вас нет разрешения";

    public static final class Member {
        public final int roleId;
        public int rank = LOWEST_RANK;
        public int contribution;
        public byte flag;

        public Member(int roleId) {
            this.roleId = roleId;
        }
    }

    public static final class Clan {
        public final int id;
        public final String name;
        public final String code;
        public int level = 1;
        public int treasury;
        public int tech;
        public String news = "";
        public final List<Member> members = new ArrayList<>();
        /** Skill id to the clan's level of it. */
        public final Map<Integer, Integer> skills = new HashMap<>();

        public Clan(int id, String name, String code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
    }

    /** Clans by id. */
    public final Map<Integer, Clan> clans = new HashMap<>();
    /** Skill levels each role has learned: role id to skill id to level. */
    public final Map<Integer, Map<Integer, Integer>> learned = new HashMap<>();
    /** Open invitations: the invited role id to {clan id, inviting role id}. */
    private final Map<Integer, int[]> invites = new HashMap<>();
    /** Messages to send a connection after its next reply: {id, body}. */
    private final Map<Connection, List<Object[]>> queued = new HashMap<>();
    private int nextClanId = 1;

    /** A clan with the role as its leader, as request 96 makes one. */
    public Clan addClan(String name, String code, int leaderId) {
        synchronized (login) {
            Clan clan = new Clan(nextClanId++, name, code);
            Member leader = new Member(leaderId);
            leader.rank = 0;
            leader.contribution = FOUNDER_CONTRIBUTION;
            clan.treasury = CLAN_TREASURY;
            clan.members.add(leader);
            clans.put(clan.id, clan);
            return clan;
        }
    }

    /** Adds a role to a clan with the lowest rank. */
    public Member addMember(Clan clan, int roleId) {
        synchronized (login) {
            Member member = new Member(roleId);
            clan.members.add(member);
            return member;
        }
    }

    public Clan clanOf(int roleId) {
        for (Clan clan : clans.values()) {
            if (memberOf(clan, roleId) != null) {
                return clan;
            }
        }
        return null;
    }

    private static Member memberOf(Clan clan, int roleId) {
        for (Member member : clan.members) {
            if (member.roleId == roleId) {
                return member;
            }
        }
        return null;
    }

    private Role roleById(int id) {
        for (List<Role> list : roles.values()) {
            for (Role role : list) {
                if (role.id == id) {
                    return role;
                }
            }
        }
        return null;
    }

    /** A role that has just joined gets its clan state after the join's reply. */
    private void clanJoined(Connection connection, Role role) throws IOException {
        Clan clan = clanOf(role.id);
        if (clan != null) {
            queue(connection, CLAN_STATE, clanState(clan, memberOf(clan, role.id)));
        }
    }

    /** The clan state push (ClanMenu.onClanUpdate): clan id (-1 none), title, code, rank, contribution. */
    private static byte[] clanState(Clan clan, Member member) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(clan == null ? -1 : clan.id);
        StandIn.Login.writeString(out, clan == null ? "" : clan.name);
        StandIn.Login.writeString(out, clan == null ? "" : clan.code);
        out.writeByte(member == null ? -1 : member.rank);
        out.writeInt(member == null ? 0 : member.contribution);
        return bytes.toByteArray();
    }

    private void queue(Connection connection, int id, byte[] body) {
        queued.computeIfAbsent(connection, k -> new ArrayList<>()).add(new Object[]{id, body});
    }

    /** Sends what was queued for the connection, after the reply it follows. */
    private void sendQueued(Connection connection) throws IOException {
        List<Object[]> list;
        synchronized (login) {
            list = queued.remove(connection);
        }
        if (list != null) {
            for (Object[] message : list) {
                deliver(connection, (Integer) message[0], (byte[]) message[1]);
            }
        }
    }

    /** A message to another role's connection, if it is in the game. */
    private void clanPush(int roleId, int id, byte[] body) {
        Connection to = onlineRole(roleId);
        if (to != null) {
            try {
                deliver(to, id, body);
            } catch (IOException e) {
                // That client has gone.
            }
        }
    }

    private Connection onlineRole(int roleId) {
        for (Connection connection : online) {
            Role role = roleOf(connection);
            if (role != null && role.id == roleId) {
                return connection;
            }
        }
        return null;
    }

    /** The clan's skills of level 1 and above (ClanMenu.readSkills): count, then id, name, level, kind, icon. */
    private static void writeClanSkills(DataOutputStream out, Clan clan) throws IOException {
        List<Object[]> list = new ArrayList<>();
        for (Object[] skill : CLAN_SKILL_TABLE) {
            if (clan.skills.getOrDefault(skill[0], 0) > 0) {
                list.add(skill);
            }
        }
        out.writeByte(list.size());
        for (Object[] skill : list) {
            out.writeInt((Integer) skill[0]);
            StandIn.Login.writeString(out, (String) skill[1]);
            out.writeShort(clan.skills.get(skill[0]));
            out.writeShort((Integer) skill[2]);
            out.writeShort((Integer) skill[3]);
        }
    }

    private static Object[] clanSkill(int id) {
        for (Object[] skill : CLAN_SKILL_TABLE) {
            if ((Integer) skill[0] == id) {
                return skill;
            }
        }
        return null;
    }

    /** The skill tree (GameSession.readSkillTree): count, then id, name, column, row, level needed, item id, the four neighbours. */
    private static byte[] skillTree() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(CLAN_SKILL_TABLE.length);
        for (Object[] skill : CLAN_SKILL_TABLE) {
            out.writeShort((Integer) skill[0]);
            StandIn.Login.writeString(out, (String) skill[1]);
            out.writeByte((Integer) skill[4]);
            out.writeByte((Integer) skill[5]);
            out.writeShort((Integer) skill[6]);
            out.writeShort((Integer) skill[3]);
            for (int side = 7; side < 11; side++) {
                out.writeShort((Integer) skill[side]);
            }
        }
        return bytes.toByteArray();
    }

    /** What the officer may do to the member: null, or why not. */
    private static String refusal(Member me, Member target, int id) {
        if (me == null || target == null) {
            return "Нет такого участника";
        }
        if (me.rank > 1) {
            return NO_RIGHT;
        }
        switch (id) {
            case CLAN_PROMOTE:
                return target.rank - 1 > me.rank ? null : NO_RIGHT;
            case CLAN_DEMOTE:
                return target.rank > me.rank && target.rank < LOWEST_RANK ? null : NO_RIGHT;
            case CLAN_REMOVE:
                return target.rank > me.rank ? null : NO_RIGHT;
            case CLAN_TRANSFER:
                return me.rank == 0 && target != me ? null : NO_RIGHT;
            default: // CLAN_TOGGLE
                return null;
        }
    }

    /** Returns whether a reply was written (under connection.replyAs when it is not the request's id). */
    private boolean answerClan(Connection connection, int id, DataInputStream in, DataOutputStream out) throws IOException {
        Role me = connection.account == null ? null : roleById(connection.account.role);
        if (me == null) {
            return false;
        }
        Clan clan = clanOf(me.id);
        Member mine = clan == null ? null : memberOf(clan, me.id);
        switch (id) {
            case CLAN_CREATE: { // name, code; 1, clan id, title, code and the money left (copper), or 0 and why
                String name = StandIn.Login.readString(in);
                String code = StandIn.Login.readString(in);
                long held = moneyOf(me.id);
                String why = clan != null ? "Вы уже в клане"
                        : name.isEmpty() || name.length() > MAX_CLAN_NAME || code.isEmpty() ? "Неверное название"
                        : held < CLAN_COST ? "Недостаточно денег"
                        : null;
                for (Clan other : clans.values()) {
                    if (why == null && (other.name.equals(name) || other.code.equals(code))) {
                        why = "Название занято";
                    }
                }
                if (why != null) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, why);
                    return true;
                }
                money.put(me.id, (int) (held - CLAN_COST));
                Clan made = addClan(name, code, me.id);
                out.writeByte(1);
                out.writeInt(made.id);
                StandIn.Login.writeString(out, made.name);
                StandIn.Login.writeString(out, made.code);
                out.writeLong(held - CLAN_COST);
                queue(connection, CLAN_STATE, clanState(made, memberOf(made, me.id)));
                return true;
            }
            case CLAN_INVITE: { // name; 1 sent, or 0 and why; the invited role gets 98
                Role to = roleNamed(StandIn.Login.readString(in));
                String why = mine == null || mine.rank > 1 ? NO_RIGHT
                        : to == null || onlineRole(to.id) == null ? "Игрок не в игре"
                        : clanOf(to.id) != null ? "Игрок уже в клане"
                        : null;
                if (why != null) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, why);
                    return true;
                }
                invites.put(to.id, new int[]{clan.id, me.id});
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream invite = new DataOutputStream(bytes);
                invite.writeByte(0);
                invite.writeInt(clan.id);
                StandIn.Login.writeString(invite, me.name + " приглашает вас в клан " + clan.name + ". Вступить?");
                invite.writeInt(me.id);
                StandIn.Login.writeString(invite, clan.name);
                StandIn.Login.writeString(invite, clan.code);
                clanPush(to.id, CLAN_ANSWER, bytes.toByteArray());
                out.writeByte(1);
                return true;
            }
            case CLAN_ANSWER: { // yes (1) or no, clan id, inviting role id; yes joins and the reply is the clan state (104)
                byte yes = in.readByte();
                int clanId = in.readInt();
                int from = in.readInt();
                int[] invite = invites.remove(me.id);
                Clan joining = clans.get(clanId);
                if (yes != 1 || invite == null || invite[0] != clanId || invite[1] != from || joining == null || clan != null) {
                    return false;
                }
                out.write(clanState(joining, addMember(joining, me.id)));
                connection.replyAs = CLAN_STATE;
                return true;
            }
            case CLAN_MEMBERS: { // page; count (0 no clan), clan id, title, own rank, last page, the page's members
                int page = in.readByte();
                if (clan == null) {
                    out.writeShort(0);
                    return true;
                }
                List<Member> sorted = new ArrayList<>(clan.members);
                sorted.sort((a, b) -> a.rank - b.rank);
                int last = (sorted.size() - 1) / CLAN_PAGE_SIZE;
                page = Math.max(0, Math.min(page, last));
                List<Member> shown = sorted.subList(page * CLAN_PAGE_SIZE, Math.min(sorted.size(), (page + 1) * CLAN_PAGE_SIZE));
                out.writeShort(shown.size());
                out.writeInt(clan.id);
                StandIn.Login.writeString(out, clan.name);
                out.writeByte(mine.rank);
                out.writeByte(last);
                for (Member member : shown) {
                    Role role = roleById(member.roleId);
                    out.writeInt(member.roleId);
                    StandIn.Login.writeString(out, role == null ? "?" : role.name);
                    out.writeShort(role == null ? 1 : role.level);
                    out.writeByte(role == null ? 0 : role.classId);
                    StandIn.Login.writeString(out, role == null ? "" : PATHS[role.sect]);
                    StandIn.Login.writeString(out, role == null ? "" : role.motto);
                    out.writeInt(member.rank);
                    out.writeInt(member.contribution);
                    out.writeByte(member.flag);
                    out.writeShort(0);
                    out.writeByte(onlineRole(member.roleId) != null ? 1 : 0);
                    out.writeInt(member.contribution);
                }
                return true;
            }
            case CLAN_PROMOTE:
            case CLAN_DEMOTE:
            case CLAN_REMOVE:
            case CLAN_TRANSFER:
            case CLAN_TOGGLE: { // member id; 1 (296: and the new flag), or 0 and why; the member gets 104
                Member target = clan == null ? null : memberOf(clan, in.readInt());
                String why = refusal(mine, target, id);
                if (why != null) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, why);
                    return true;
                }
                out.writeByte(1);
                if (id == CLAN_PROMOTE) {
                    target.rank--;
                } else if (id == CLAN_DEMOTE) {
                    target.rank++;
                } else if (id == CLAN_REMOVE) {
                    clan.members.remove(target);
                    clanPush(target.roleId, CLAN_STATE, clanState(null, null));
                    return true;
                } else if (id == CLAN_TRANSFER) {
                    target.rank = 0;
                    mine.rank = 1;
                    queue(connection, CLAN_STATE, clanState(clan, mine));
                } else {
                    target.flag ^= 1;
                    out.writeByte(target.flag);
                    return true;
                }
                clanPush(target.roleId, CLAN_STATE, clanState(clan, target));
                return true;
            }
            case CLAN_DISBAND: { // confirmed (byte); 1 and 0 to ask first, 1 and 1 done, or 0, 1 and why; the members get 104
                byte confirmed = in.readByte();
                if (mine == null || mine.rank != 0) {
                    out.writeByte(0);
                    out.writeByte(1);
                    StandIn.Login.writeString(out, NO_RIGHT);
                    return true;
                }
                out.writeByte(1);
                out.writeByte(confirmed);
                if (confirmed == 1) {
                    clans.remove(clan.id);
                    for (Member member : clan.members) {
                        if (member != mine) {
                            clanPush(member.roleId, CLAN_STATE, clanState(null, null));
                        }
                    }
                }
                return true;
            }
            case CLAN_LEAVE: // 1 left, 0 not (the leader disbands or hands over instead)
                if (mine == null || mine.rank == 0) {
                    out.writeByte(0);
                    return true;
                }
                clan.members.remove(mine);
                out.writeByte(1);
                return true;
            case CLAN_SKILL_LIST: // 1, clan level, own contribution and the skills, or 0; then the tree
                queue(connection, CLAN_TREE, skillTree());
                if (clan == null) {
                    out.writeByte(0);
                    return true;
                }
                out.writeByte(1);
                out.writeShort(clan.level);
                out.writeInt(mine.contribution);
                writeClanSkills(out, clan);
                return true;
            case CLAN_STATS: // 1, name, level, members, treasury, tech, or 0 and why
            case CLAN_INFO: // the same, then the news and the skills
                if (clan == null) {
                    out.writeByte(0);
                    StandIn.Login.writeString(out, "Вы не в клане");
                    return true;
                }
                out.writeByte(1);
                StandIn.Login.writeString(out, clan.name);
                out.writeByte(clan.level);
                out.writeShort(clan.members.size());
                out.writeInt(clan.treasury);
                out.writeInt(clan.tech);
                if (id == CLAN_INFO) {
                    StandIn.Login.writeString(out, clan.news);
                    writeClanSkills(out, clan);
                }
                return true;
            case CLAN_SKILLS: // 1 and the skills, or 0; then the tree
                queue(connection, CLAN_TREE, skillTree());
                if (clan == null) {
                    out.writeByte(0);
                    return true;
                }
                out.writeByte(1);
                writeClanSkills(out, clan);
                return true;
            case CLAN_UPGRADE: // confirmed; 1 and 1 done, 0, 0 and the question, or 0, 1 and why
            case CLAN_SKILL_UPGRADE: { // skill id, confirmed; the same
                Object[] skill = id == CLAN_SKILL_UPGRADE ? clanSkill(in.readInt()) : null;
                byte confirmed = in.readByte();
                int next = id == CLAN_UPGRADE ? clan == null ? 0 : clan.level + 1
                        : skill == null || clan == null ? 0 : clan.skills.getOrDefault(skill[0], 0) + 1;
                int cost = next * 1000;
                String why = mine == null || mine.rank > 1 ? NO_RIGHT
                        : id == CLAN_SKILL_UPGRADE && skill == null ? "Нет такого навыка"
                        : id == CLAN_SKILL_UPGRADE && next > clan.level ? "Нужен ур клана: " + next
                        : clan.treasury < cost ? "Недостаточно средств: нужно " + cost
                        : null;
                if (why == null && confirmed != 1) {
                    out.writeByte(0);
                    out.writeByte(0);
                    StandIn.Login.writeString(out, (skill == null ? "Клан" : skill[1]) + " до ур " + next + " за " + cost + "?");
                    return true;
                }
                if (why != null) {
                    out.writeByte(0);
                    out.writeByte(1);
                    StandIn.Login.writeString(out, why);
                    return true;
                }
                clan.treasury -= cost;
                if (skill == null) {
                    clan.level = next;
                } else {
                    clan.skills.put((Integer) skill[0], next);
                }
                out.writeByte(1);
                out.writeByte(1);
                return true;
            }
            case CLAN_LEARN: { // skill id, confirmed, level; 1, 1, gold and the contribution left, 0, 0 and the question, or 0, 1 and why
                Object[] skill = clanSkill(in.readInt());
                byte confirmed = in.readByte();
                int level = in.readShort();
                Map<Integer, Integer> known = learned.computeIfAbsent(me.id, k -> new HashMap<>());
                int cost = level * 10;
                String why = mine == null ? "Вы не в клане"
                        : skill == null || level > clan.skills.getOrDefault(skill[0], 0) ? "Навык клана не изучен"
                        : level <= known.getOrDefault(skill[0], 0) ? "Уже изучено"
                        : mine.contribution < cost ? "Недостаточно вклада: нужно " + cost
                        : null;
                if (why == null && confirmed != 1) {
                    out.writeByte(0);
                    out.writeByte(0);
                    StandIn.Login.writeString(out, "Изучить " + skill[1] + " ур " + level + " за " + cost + " вклада?");
                    return true;
                }
                if (why != null) {
                    out.writeByte(0);
                    out.writeByte(1);
                    StandIn.Login.writeString(out, why);
                    return true;
                }
                mine.contribution -= cost;
                known.put((Integer) skill[0], level);
                out.writeByte(1);
                out.writeByte(1);
                out.writeLong(moneyOf(me.id));
                out.writeInt(mine.contribution);
                return true;
            }
            case CLAN_NEWS: { // player id, news; 1 kept, or 0
                in.readInt();
                String news = StandIn.Login.readString(in);
                if (mine == null || mine.rank > 1) {
                    out.writeByte(0);
                    return true;
                }
                clan.news = news;
                out.writeByte(1);
                return true;
            }
            case CLAN_DETAIL: { // skill id, level; its lines and their colours: name, level, kind, level needed
                Object[] skill = clanSkill(in.readShort());
                int level = in.readShort();
                if (skill == null) {
                    out.writeByte(0);
                    return true;
                }
                out.writeByte(4);
                StandIn.Login.writeString(out, (String) skill[1]);
                out.writeInt(0xd2bf7a);
                StandIn.Login.writeString(out, "Ур: " + level);
                out.writeInt(0xffffff);
                StandIn.Login.writeString(out, (Integer) skill[2] == 0 ? "Бой" : "Удача");
                out.writeInt(0xffffff);
                StandIn.Login.writeString(out, "Требуемый ур:" + skill[6]);
                out.writeInt(0xffffff);
                return true;
            }
            default:
                return false;
        }
    }

    // Search, auction, trade, ranking, signature, in-game account and payment (GameSession's requests 170-180)
    static final int SEARCH = 170;
    static final int OWN_ITEMS = 171;
    static final int AUCTION = 172;
    static final int BUY = 173;
    static final int TRADE = 174;
    static final int TRADE_MONEY = 175;
    static final int SIGNATURE = 176;
    static final int RANKING = 177;
    static final int REGISTER = 178;
    static final int ADVANCED = 179;
    static final int PAY_CARD = 180;
    /** Copper a role starts with: one clan's cost and 5 gold (205 gold). */
    public static final int START_MONEY = (int) CLAN_COST + 50000;
    /** The item search's levels go up to 60 (DataEntryForm type 9). */
    static final int MAX_LEVEL = 60;

    /** An item: owned by a role (in its bag) or, with prices and a seller, on auction. */
    public static final class Lot {
        public final int id;
        public final String name;
        /** The search form's categories from the top: "Оборудование", "Оружие", "Меч"... */
        public final String[] category;
        public final int level;
        public final byte quality;
        public int count;
        public String seller = "";
        public int start;
        public int buy;
        public int seconds;

        public Lot(int id, String name, int level, int quality, int count, String... category) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.quality = (byte) quality;
            this.count = count;
            this.category = category;
        }
    }

    /** Lots on auction, in the order they were put up. */
    public final List<Lot> lots = new ArrayList<>();
    /** Each role's money in copper, by role id. */
    public final Map<Integer, Integer> money = new HashMap<>();
    /** Each role's items, by role id. */
    public final Map<Integer, List<Lot>> bags = new HashMap<>();
    /** Each role's ranking list (names), by role id. */
    public final Map<Integer, List<String>> rankings = new HashMap<>();
    /** Card payments the billing side has been told to accept (card number); none unless a test adds one. */
    public final java.util.Set<String> paidCards = new java.util.HashSet<>();
    /** Keys the carrier's gateway (StandIn) handed out, by user id. */
    public final Map<String, String> carrierKeys = new HashMap<>();
    /** Open trades: each side's connection to the other's. */
    private final Map<Connection, Connection> partners = new HashMap<>();
    private int nextLotId = 1;

    /** Gives a role an item: a new role's bag, and the tests' items. */
    public Lot give(int roleId, String name, int level, int quality, int count, String... category) {
        synchronized (login) {
            Lot lot = new Lot(nextLotId++, name, level, quality, count, category);
            bagOf(roleId).add(lot);
            return lot;
        }
    }

    private List<Lot> bagOf(int roleId) {
        return bags.computeIfAbsent(roleId, k -> new ArrayList<>());
    }

    private int moneyOf(int roleId) {
        return money.computeIfAbsent(roleId, k -> START_MONEY);
    }

    /** Answers the requests of the search, auction, trade, ranking, signature, account and payment forms. */
    private byte[] answerMarket(Connection connection, int id, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StandIn.Login.Account account = connection.account;
        Role me = roleOf(connection);
        if (me == null) {
            out.writeByte(0);
            StandIn.Login.writeString(out, "Нет входа в игру");
            return bytes.toByteArray();
        }
        switch (id) {
            case SEARCH: { // name, lowest and highest level (-1 none), quality, usable only, four category names ("" or "Открыть" for any); count, lots
                String name = StandIn.Login.readString(in);
                int low = in.readInt();
                int high = in.readInt();
                byte quality = in.readByte();
                boolean usable = in.readBoolean();
                String[] category = new String[4];
                for (int i = 0; i < 4; i++) {
                    category[i] = StandIn.Login.readString(in);
                }
                List<Lot> found = new ArrayList<>();
                for (Lot lot : lots) {
                    boolean fits = lot.name.contains(name) && (low < 0 || lot.level >= low) && (high < 0 || lot.level <= high)
                            && lot.quality == quality && (!usable || lot.level <= me.level);
                    for (int i = 0; i < 4 && fits; i++) {
                        // Level 0 is the top choice (Оборудование...); the lot's path is matched from there.
                        String want = category[i];
                        if (!want.equals("") && !want.equals("Открыть")) {
                            fits = i < lot.category.length && lot.category[i].equals(want);
                        }
                    }
                    if (fits) {
                        found.add(lot);
                    }
                }
                writeLots(out, found, true);
                break;
            }
            case OWN_ITEMS: // the bag: count, items (no prices)
                writeLots(out, bagOf(me.id), false);
                break;
            case AUCTION: { // item id, count, start and buy-out price in copper, seconds; 1 and a message, or 0 and the refusal
                int itemId = in.readInt();
                int count = in.readInt();
                int start = in.readInt();
                int buy = in.readInt();
                int seconds = in.readInt();
                Lot item = null;
                for (Lot lot : bagOf(me.id)) {
                    if (lot.id == itemId) {
                        item = lot;
                    }
                }
                String refusal = item == null ? "Нет такого предмета"
                        : count <= 0 || count > item.count ? "Неверное количество"
                        : start == 0 && buy == 0 || buy != 0 && buy <= start ? "Неверная цена" : null;
                if (refusal == null) {
                    Lot lot = new Lot(nextLotId++, item.name, item.level, item.quality, count, item.category);
                    lot.seller = me.name;
                    lot.start = start;
                    lot.buy = buy;
                    lot.seconds = seconds;
                    lots.add(lot);
                    item.count -= count;
                    if (item.count == 0) {
                        bagOf(me.id).remove(item);
                    }
                }
                writeResult(out, refusal, refusal != null ? "" : "Выставлено на аукцион: " + item.name + " x" + count);
                break;
            }
            case BUY: { // lot id, count; bought at the buy-out price: 1 and a message, or 0 and the refusal
                int lotId = in.readInt();
                int count = in.readInt();
                Lot lot = null;
                for (Lot each : lots) {
                    if (each.id == lotId) {
                        lot = each;
                    }
                }
                long price = lot == null ? 0 : (long) lot.buy * count;
                String refusal = lot == null ? "Лот уже продан"
                        : lot.buy == 0 ? "Лот без цены выкупа"
                        : count <= 0 || count > lot.count ? "Неверное количество"
                        : price > moneyOf(me.id) ? "Недостаточно денег" : null;
                if (refusal == null) {
                    money.put(me.id, moneyOf(me.id) - (int) price);
                    Role seller = roleNamed(lot.seller);
                    if (seller != null) { // the seller is paid the price
                        money.put(seller.id, moneyOf(seller.id) + (int) price);
                    }
                    lot.count -= count;
                    if (lot.count == 0) {
                        lots.remove(lot);
                    }
                    bagOf(me.id).add(new Lot(nextLotId++, lot.name, lot.level, lot.quality, count, lot.category));
                }
                writeResult(out, refusal, "Куплено: " + (lot == null ? "" : lot.name) + " x" + count);
                break;
            }
            case TRADE: { // partner's name; 1, the partner's name and your money, or 0 and the refusal; the partner gets 1, your name and their money
                Connection partner = onlineNamed(StandIn.Login.readString(in));
                String refusal = partner == null ? "Игрок не в игре" : partner == connection ? "Нельзя торговать с собой" : null;
                if (refusal != null) {
                    writeResult(out, refusal, "");
                    break;
                }
                partners.put(connection, partner);
                partners.put(partner, connection);
                deliver(partner, TRADE, tradeOpened(me.name, moneyOf(roleOf(partner).id)));
                return tradeOpened(roleOf(partner).name, moneyOf(me.id));
            }
            case TRADE_MONEY: { // kind, slot, amount in copper, confirm; 0 and your accepted offer, or -1 and the refusal; the partner gets 1 and your offer
                in.readByte();
                in.readByte();
                int amount = in.readInt();
                in.readBoolean();
                Connection partner = partners.get(connection);
                if (partner == null || amount < 0 || amount > moneyOf(me.id)) {
                    out.writeByte(-1);
                    StandIn.Login.writeString(out, partner == null ? "Нет торговли" : "Недостаточно денег");
                    break;
                }
                ByteArrayOutputStream offer = new ByteArrayOutputStream();
                DataOutputStream offerOut = new DataOutputStream(offer);
                offerOut.writeByte(1);
                offerOut.writeInt(amount);
                deliver(partner, TRADE_MONEY, offer.toByteArray());
                out.writeByte(0);
                out.writeInt(amount);
                break;
            }
            case SIGNATURE: { // kind, text, flag; 1 and the signature kept, or 0 and the refusal
                in.readByte();
                String text = StandIn.Login.readString(in);
                in.readByte();
                if (text.length() > 30) {
                    writeResult(out, "Слишком длинная подпись", "");
                } else {
                    me.motto = text;
                    writeResult(out, null, text);
                }
                break;
            }
            case RANKING: { // kind (0 the list, 2 add a name), page, name; result, message, then the count and the names
                byte kind = in.readByte();
                in.readInt();
                String name = StandIn.Login.readString(in);
                List<String> list = rankings.computeIfAbsent(me.id, k -> new ArrayList<>());
                String refusal = null;
                if (kind == 2) {
                    refusal = roleNamed(name) == null ? "Игрок не найден" : list.contains(name) ? "Уже в списке" : null;
                    if (refusal == null) {
                        list.add(name);
                    }
                }
                writeResult(out, refusal, kind == 2 ? "Добавлен в список: " + name : "");
                out.writeByte(list.size());
                for (String each : list) {
                    StandIn.Login.writeString(out, each);
                }
                break;
            }
            case REGISTER: { // account, password, role name, user name, real name, document type (1-based), document number; result, message
                String name = StandIn.Login.readString(in);
                String password = StandIn.Login.readString(in);
                String roleName = StandIn.Login.readString(in);
                StandIn.Login.readString(in);
                String realName = StandIn.Login.readString(in);
                byte document = Byte.parseByte(StandIn.Login.readString(in));
                String number = StandIn.Login.readString(in);
                String refusal = login.accounts.containsKey(name) ? "Счет " + name + " уже занят"
                        : !roleName.equals(me.name) ? "Неверное имя перса" : null;
                if (refusal == null) {
                    // The role moves from the trial account to the registered one.
                    StandIn.Login.Account registered = new StandIn.Login.Account(account.id, password);
                    registered.realName = realName;
                    registered.documentType = document;
                    registered.documentNumber = number;
                    registered.role = me.id;
                    login.accounts.values().remove(account);
                    login.accounts.put(name, registered);
                    connection.account = registered;
                }
                writeResult(out, refusal, "Регистрация завершена: " + name);
                break;
            }
            case ADVANCED: { // account, game password, advanced password; result, message
                String name = StandIn.Login.readString(in);
                String password = StandIn.Login.readString(in);
                String advanced = StandIn.Login.readString(in);
                StandIn.Login.Account named = login.accounts.get(name);
                String refusal = named != account ? StandIn.Login.NO_ACCOUNT
                        : !named.password.equals(password) ? StandIn.Login.WRONG_PASSWORD : null;
                if (refusal == null) {
                    named.advanced = advanced;
                }
                writeResult(out, refusal, "Расширенный пароль установлен");
                break;
            }
            case PAY_CARD: { // carrier user id and key, days, account type, card number, card password, amount, exchange amount; result, message
                String userId = StandIn.Login.readString(in);
                String key = StandIn.Login.readString(in);
                int days = in.readInt();
                StandIn.Login.readString(in);
                String card = StandIn.Login.readString(in);
                StandIn.Login.readString(in);
                int amount = in.readInt();
                StandIn.Login.readString(in);
                // Billing: a payment is refused (unpaid) unless a test's own call put the card in paidCards.
                String refusal = !key.equals(carrierKeys.get(userId)) ? "Абонент не определен"
                        : !paidCards.contains(card) ? "Оплата не прошла: карта не оплачена" : null;
                writeResult(out, refusal, "Оплачено: " + amount + " на " + days + " дн.");
                break;
            }
            default:
                return null;
        }
        return bytes.toByteArray();
    }

    private static byte[] tradeOpened(String partner, int money) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        StandIn.Login.writeString(out, partner);
        out.writeInt(money);
        return bytes.toByteArray();
    }

    /** Result byte (1 done, 0 refused), then the message. */
    private static void writeResult(DataOutputStream out, String refusal, String done) throws IOException {
        out.writeByte(refusal == null ? 1 : 0);
        StandIn.Login.writeString(out, refusal != null ? refusal : done);
    }

    /** Count, then per lot: id, name, level, quality, count and, for auction lots, start and buy-out price and seller. */
    private static void writeLots(DataOutputStream out, List<Lot> list, boolean priced) throws IOException {
        out.writeByte(list.size());
        for (Lot lot : list) {
            out.writeInt(lot.id);
            StandIn.Login.writeString(out, lot.name);
            out.writeInt(lot.level);
            out.writeByte(lot.quality);
            out.writeInt(lot.count);
            if (priced) {
                out.writeInt(lot.start);
                out.writeInt(lot.buy);
                StandIn.Login.writeString(out, lot.seller);
            }
        }
    }
}
