package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's servers, on loopback: the login server, reached as the emulator's HTTP
 * proxy (every login request arrives here whatever host it names), and the game server socket
 * that the login server's list points at. State is kept in memory.
 */
public final class StandIn {
    final HttpServer http;
    final ServerSocket gameSocket;
    public final Login login = new Login(this);
    /** The game server behind the game socket. */
    public final GameServer gameServer;
    /** Set by a test's own call: the login server closes each request unanswered. */
    public volatile boolean silent;

    public StandIn(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        gameSocket = new ServerSocket(0, 50, loopback);
        gameServer = new GameServer(gameSocket, login);
    }

    public void start() {
        http.start();
        Thread thread = new Thread(gameServer);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        http.stop(0);
        try {
            gameSocket.close();
        } catch (IOException e) {
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A GET is the carrier's gateway; a login request is the request id byte, then the fields GameScreen wrote; the reply body is read by GameScreen.handleServerPacket. */
    private void handle(HttpExchange exchange) throws IOException {
        if (silent) {
            exchange.close();
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            gateway(exchange);
            return;
        }
        byte[] reply = login.answer(readAll(exchange.getRequestBody()));
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    // The carrier's gateway (SessionFetcher): a GET is answered with the redirect whose Location
    // carries the phone's user id and key for the host it asked for.
    private int nextUserId = 13800000;

    private void gateway(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        String path = exchange.getRequestURI().getPath();
        String userId;
        String key;
        synchronized (gameServer.carrierKeys) {
            userId = String.valueOf(nextUserId++);
            key = Integer.toHexString((host + path + userId).hashCode());
            gameServer.carrierKeys.put(userId, key);
        }
        exchange.getResponseHeaders().set("Location", "http://" + host + path + "?userId=" + userId + "&key=" + key + "&cpId=" + host);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StandIn server = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        // The operator's settings: the update a login offers, and a role name that is created locked.
        server.login.updateUrl = System.getenv("STANDIN_UPDATE_URL");
        server.gameServer.lockedName = System.getenv("STANDIN_LOCKED");
        server.start();
        System.out.println("stand-in login server (HTTP proxy) on 127.0.0.1:" + server.port()
                + ", game server on 127.0.0.1:" + server.gameSocket.getLocalPort());
    }

    /**
     * The login server: keeps the accounts in memory and answers each request id GameScreen and
     * AccountForm send with the reply GameScreen.handleServerPacket reads. Strings both ways are a
     * u16 byte length and UTF-8 (PacketBuffer).
     */
    public static final class Login {
        static final String NO_ACCOUNT = "Такого счета нет";
        static final String WRONG_PASSWORD = "Неверный пароль";
        static final String NO_ADVANCED = "Расширенный пароль не установлен";
        static final String WRONG_ADVANCED = "Неверный расширенный пароль";
        static final String NO_DOCUMENT = "К счету не привязан документ";
        static final String WRONG_DOCUMENT = "Неверный номер документа";

        /** One account and what the security centre binds to it; "" means not set. */
        public static final class Account {
            final int id;
            String password;
            String advanced = "";
            String phone = "";
            String email = "";
            String realName = "";
            byte documentType;
            String documentNumber = "";
            boolean frozen;
            /** Role id quick login (22) enters with; -1 until a role is known. */
            int role = -1;

            public Account(int id, String password) {
                this.id = id;
                this.password = password;
            }
        }

        public final Map<String, Account> accounts = new HashMap<>();
        /** User names handed out by the report reply (23), kept apart from account names. */
        private final Set<String> userNames = new HashSet<>();
        private final Random random = new Random();
        private final StandIn server;
        private int nextId = 10001;
        /** The -34 byte (GameScreen.lastCode): 1 makes the registration form ask for real name and document. */
        byte realNameCode = 0;
        /** When set, a login (1, 22) that passes offers this update URL: result 2, or 3 when updateRequired (no game without it). */
        public String updateUrl;
        public boolean updateRequired;

        Login(StandIn server) {
            this.server = server;
        }

        /** Request: id byte, then the fields GameScreen wrote. Reply: type byte, then the fields its case reads. */
        synchronized byte[] answer(byte[] request) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte id = in.readByte();
            out.writeByte(id == 23 || id == 24 ? id : -id);
            switch (id) {
                case 1:    // case -1 (sendLogin): byte result, then the server list or a message
                case 22: { // case -22 (main menu account entry): byte result, then the server to enter or a message
                    in.skipBytes(5); // mode, 1, 5, 3, 32
                    readString(in); // server code
                    String name = readString(in);
                    String password = readString(in);
                    readString(in); // user name
                    in.readBoolean();
                    Account account = accounts.get(name);
                    String refusal = passwordRefusal(account, password);
                    if (refusal == null && account.frozen) {
                        refusal = "Счет заморожен";
                    }
                    if (refusal != null) {
                        out.writeByte(0);
                        writeString(out, refusal);
                        break;
                    }
                    out.writeByte(updateUrl == null ? 1 : updateRequired ? 3 : 2);
                    if (updateUrl != null) { // results 2 and 3: a message and the URL; 2 then goes on as 1 does
                        writeString(out, "Вышла новая версия игры");
                        writeString(out, updateUrl);
                    }
                    if (updateUrl != null && updateRequired) {
                        break;
                    } else if (id == 1) {
                        writeServerList(out, name, account);
                    } else {
                        writeString(out, name); // skipped
                        out.writeInt(account.id); // GameData.tabNames[2]
                        out.writeByte(1); // server id, GameData.serverId
                        writeString(out, gameAddress());
                        out.writeInt(account.role); // GameData.selectedId
                    }
                    break;
                }
                case 2: { // case -2 (sendLoginRequest, registration form mode 4): byte result, then the server list, or a message and a free name
                    in.skipBytes(5); // mode, 1, 5, 3, 32
                    in.readBoolean();
                    if (in.readByte() != 0) {
                        readString(in); // name registered last time
                    }
                    readString(in); // server code
                    String name = readString(in);
                    String password = readString(in);
                    readString(in); // user name
                    String realName = readString(in);
                    byte documentType = in.readByte();
                    String documentNumber = readString(in);
                    if (accounts.containsKey(name)) {
                        out.writeByte(4);
                        writeString(out, "Счет " + name + " уже занят");
                        writeString(out, freeName(name));
                        break;
                    }
                    Account account = new Account(nextId++, password);
                    account.realName = realName;
                    account.documentType = documentType;
                    account.documentNumber = documentNumber;
                    accounts.put(name, account);
                    out.writeByte(1);
                    writeServerList(out, name, account);
                    break;
                }
                case 9: // case -9: nothing follows (sent after reply 24)
                    break;
                case 13: // case -13: byte 1, then a free account name and a password for the registration form
                    out.writeByte(1);
                    writeString(out, freeName("player"));
                    writeString(out, randomText(8));
                    break;
                case 14: { // case -14 (sendPasswordChange): byte result, message; kind 0 changes the password, 1 the advanced one
                    byte kind = in.readByte();
                    Account account = accounts.get(readString(in));
                    String old = readString(in);
                    String fresh = readString(in);
                    String refusal = kind == 0 ? passwordRefusal(account, old) : advancedRefusal(account, old);
                    if (refusal == null) {
                        if (kind == 0) {
                            account.password = fresh;
                        } else {
                            account.advanced = fresh;
                        }
                    }
                    writeResult(out, refusal, kind == 0 ? "Пароль изменен" : "Расширенный пароль изменен");
                    break;
                }
                case 20: { // case -20 (sendAdvancedPassword): message; sets the advanced password
                    in.skipBytes(4); // 1, 5, 3, 32
                    Account account = accounts.get(readString(in));
                    String refusal = passwordRefusal(account, readString(in));
                    String advanced = readString(in);
                    if (refusal == null && !account.advanced.equals("")) {
                        refusal = "Расширенный пароль уже установлен";
                    }
                    if (refusal == null) {
                        account.advanced = advanced;
                    }
                    writeString(out, refusal != null ? refusal : "Расширенный пароль установлен");
                    break;
                }
                case 21: { // case -21: message; freezes the account (form mode 27: document number; mode 8: advanced password and phone)
                    in.skipBytes(4); // 1, 5, 3, 32
                    Account account = accounts.get(readString(in));
                    String proof = readString(in);
                    String refusal;
                    if (in.available() > 0) {
                        String phone = readString(in);
                        refusal = advancedRefusal(account, proof);
                        if (refusal == null && !account.phone.equals(phone)) {
                            refusal = "Неверный номер телефона";
                        }
                    } else {
                        refusal = documentRefusal(account, proof);
                    }
                    if (refusal == null && account.frozen) {
                        refusal = "Счет уже заморожен";
                    }
                    if (refusal == null) {
                        account.frozen = true;
                    }
                    writeString(out, refusal != null ? refusal : "Счет заморожен");
                    break;
                }
                case 23: { // case 23: the user name, given back or handed out
                    if (in.readBoolean()) {
                        readString(in); // platform
                        in.readByte();
                        readString(in); // version "#" account
                    }
                    String userName = readString(in);
                    if (userName.equals("")) {
                        userName = freeName("player"); // at least 6 characters, as the registration form asks
                        userNames.add(userName);
                    }
                    writeString(out, userName);
                    break;
                }
                case 24: // case 24 (white list): byte 1, then a password and a token
                    out.writeByte(1);
                    writeString(out, randomText(8));
                    writeString(out, randomText(16));
                    break;
                case 26: { // case -26 (sendPasswordRecovery, password recovery): byte result, message
                    Account account = accounts.get(readString(in));
                    boolean byPhone = in.readByte() == 0;
                    String to = account == null ? "" : byPhone ? account.phone : account.email;
                    String refusal = account == null ? NO_ACCOUNT
                            : to.equals("") ? (byPhone ? "К счету не привязан телефон" : "К счету не привязана почта") : null;
                    writeResult(out, refusal, "Пароль отправлен: " + to);
                    break;
                }
                case 27:   // case -27 (sendPhoneBind): byte result, message; binds a phone
                case 29: { // case -29 (sendMailBind): byte result, message; binds an e-mail
                    Account account = accounts.get(readString(in));
                    String refusal = advancedRefusal(account, readString(in));
                    String value = readString(in);
                    if (refusal == null && !(id == 27 ? account.phone : account.email).equals("")) {
                        refusal = id == 27 ? "Телефон уже привязан" : "Почта уже привязана";
                    }
                    if (refusal == null) {
                        if (id == 27) {
                            account.phone = value;
                        } else {
                            account.email = value;
                        }
                    }
                    writeResult(out, refusal, (id == 27 ? "Телефон привязан: " : "Почта привязана: ") + value);
                    break;
                }
                case 28:   // case -28 (sendPhoneUnbind): byte result, message; unbinds the phone
                case 30: { // case -30 (sendMailUnbind): byte result, message; unbinds the e-mail
                    Account account = accounts.get(readString(in));
                    String refusal = advancedRefusal(account, readString(in));
                    if (refusal == null && (id == 28 ? account.phone : account.email).equals("")) {
                        refusal = id == 28 ? "Телефон не привязан" : "Почта не привязана";
                    }
                    if (refusal == null) {
                        if (id == 28) {
                            account.phone = "";
                        } else {
                            account.email = "";
                        }
                    }
                    writeResult(out, refusal, id == 28 ? "Привязка телефона отменена" : "Привязка почты отменена");
                    break;
                }
                case 31: { // case -31 (sendDocumentBind): byte result, message; binds real name and document
                    Account account = accounts.get(readString(in));
                    String refusal = passwordRefusal(account, readString(in));
                    String advanced = readString(in);
                    if (refusal == null) {
                        refusal = advancedRefusal(account, advanced);
                    }
                    String realName = readString(in);
                    byte documentType = in.readByte();
                    String documentNumber = readString(in);
                    if (refusal == null && !account.documentNumber.equals("")) {
                        refusal = "Документ уже привязан";
                    }
                    if (refusal == null) {
                        account.realName = realName;
                        account.documentType = documentType;
                        account.documentNumber = documentNumber;
                    }
                    writeResult(out, refusal, "Документ привязан");
                    break;
                }
                case 32: // case -32: title, body (the client pages it), link without "http://"
                    writeString(out, "Соглашение");
                    writeString(out, agreement());
                    writeString(out, "wap.game.example/news");
                    break;
                case 33: { // case -33 (sendUnlockRequest): message; unfreezes the account by its document number
                    in.skipBytes(4); // 1, 5, 3, 32
                    Account account = accounts.get(readString(in));
                    String refusal = documentRefusal(account, readString(in));
                    if (refusal == null && !account.frozen) {
                        refusal = "Счет не заморожен";
                    }
                    if (refusal == null) {
                        account.frozen = false;
                    }
                    writeString(out, refusal != null ? refusal : "Счет разморожен");
                    break;
                }
                case 34: // case -34: GameScreen.lastCode, whether registration asks for real name and document
                    out.writeByte(realNameCode);
                    break;
                default:
                    break;
            }
            return bytes.toByteArray();
        }

        /**
         * The list readServerList reads: a skipped string, the account id (GameData.tabNames[2]),
         * the count, then per server id, name, address, status, load and note. The first leads to
         * this stand-in's game socket; the second has a note, which the client shows instead of
         * entering it.
         */
        private void writeServerList(DataOutputStream out, String name, Account account) throws IOException {
            writeString(out, name);
            out.writeInt(account.id);
            out.writeInt(2);
            out.writeInt(1);
            writeString(out, "Сервер 1");
            writeString(out, gameAddress());
            out.writeByte(0);
            out.writeByte(Math.min(accounts.size(), 100));
            writeString(out, "");
            out.writeInt(2);
            writeString(out, "Сервер 2");
            writeString(out, gameAddress());
            out.writeByte(4);
            out.writeByte(0);
            writeString(out, "Сервер на обслуживании");
        }

        private String gameAddress() {
            return "127.0.0.1:" + server.gameSocket.getLocalPort();
        }

        /** The -26 to -31 replies: a result byte (1 done, 0 refused), then the message. */
        private static void writeResult(DataOutputStream out, String refusal, String done) throws IOException {
            out.writeByte(refusal == null ? 1 : 0);
            writeString(out, refusal != null ? refusal : done);
        }

        private static String passwordRefusal(Account account, String password) {
            if (account == null) {
                return NO_ACCOUNT;
            }
            return account.password.equals(password) ? null : WRONG_PASSWORD;
        }

        private static String advancedRefusal(Account account, String advanced) {
            if (account == null) {
                return NO_ACCOUNT;
            }
            if (account.advanced.equals("")) {
                return NO_ADVANCED;
            }
            return account.advanced.equals(advanced) ? null : WRONG_ADVANCED;
        }

        private static String documentRefusal(Account account, String number) {
            if (account == null) {
                return NO_ACCOUNT;
            }
            if (account.documentNumber.equals("")) {
                return NO_DOCUMENT;
            }
            return account.documentNumber.equals(number) ? null : WRONG_DOCUMENT;
        }

        /** base followed by the first number that gives a name no account or handed-out user name has, at most 16 characters. */
        private String freeName(String base) {
            for (int n = 1; ; n++) {
                String digits = String.valueOf(n);
                String name = base.substring(0, Math.min(base.length(), 16 - digits.length())) + digits;
                if (!accounts.containsKey(name) && !userNames.contains(name)) {
                    return name;
                }
            }
        }

        /** Lowercase letters and digits, the characters AccountForm allows. */
        private String randomText(int length) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < length; i++) {
                text.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
            }
            return text.toString();
        }

        private String agreement() {
            return "Добро пожаловать в игру!\n"
                    + "Зарегистрировано счетов: " + accounts.size() + ".\n\n"
                    + "1. Счет и пароль: от 6 до 16 латинских букв и цифр. Не сообщайте пароль никому.\n"
                    + "2. Расширенный пароль защищает счет: он нужен для привязки телефона и почты "
                    + "и для их отмены. Он не должен совпадать с паролем.\n"
                    + "3. По привязанному документу счет можно заморозить и разморозить. "
                    + "Замороженный счет не может войти в игру.\n"
                    + "4. Забытый пароль высылается на привязанный телефон или почту.\n"
                    + "5. Запрещено использовать ошибки игры, сторонние программы и "
                    + "передавать счет другим лицам.\n"
                    + "6. За нарушение правил счет может быть заморожен.\n"
                    + "7. Играя, вы принимаете это соглашение.\n\n"
                    + "Нажмите левую кнопку, чтобы продолжить.";
        }

        static String readString(DataInputStream in) throws IOException {
            byte[] text = new byte[in.readUnsignedShort()];
            in.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        }

        static void writeString(DataOutputStream out, String value) throws IOException {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            out.writeShort(text.length);
            out.write(text);
        }
    }
}
