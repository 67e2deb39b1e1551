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
 * message either way is a u16 id, a u16 body length and the body (Connection2), and a reply
 * carries its request's id. It keeps each account's roles in memory and answers the role screen's
 * requests (RoleCreationScreen.onResponse) and the join (GameSession).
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
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                int id = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                byte[] reply;
                synchronized (login) {
                    reply = answer(connection, id, new DataInputStream(new ByteArrayInputStream(body)));
                }
                if (reply != null) {
                    out.writeShort(id);
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The client left.
        } finally {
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
            case CREATE: { // account id, name, class, gender, sect; 1 with role id and motto, 4 name taken, 3 refused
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
            case JOIN: { // account id, password, role id; 1 and the role's name, or 0 and a message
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
                    out.writeByte(1);
                    StandIn.Login.writeString(out, role.name);
                    writeWorld(out, role);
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
            case USE: // item, target id; no reply
                return null;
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

    /** Id, name, class, sect, gender, level, locked, motto (CharacterListCodec). */
    private static void writeRecord(DataOutputStream out, Role role) throws IOException {
        out.writeInt(role.id);
        StandIn.Login.writeString(out, role.name);
        out.writeByte(role.classId);
        out.writeByte(role.sect);
        out.writeByte(role.gender);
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
}
