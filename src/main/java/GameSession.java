import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game logic and network object: owns the game connection and its buffers, leads through
 * the role screen into the game, and dispatches each incoming message by id to the handler that
 * reads it. Messages arrive on the connection's thread and are handled on InGameCanvas's, between
 * its frames.
 */
public class GameSession {
    /**
     * While the state is MODE_SEND, updateMenus takes every key, the role screen gets none and
     * paintMenus draws the loading screen.
     */
    static final byte MODE_SEND = 1;
    /** Levels (setLevel): back to the login menu, the role screen, joining, in the game. */
    static final byte LEVEL_LOGIN = -11;
    static final byte LEVEL_ROLES = 6;
    static final byte LEVEL_ENTER = 16;
    static final byte LEVEL_WORLD = 17;
    /** Sent on connecting, no reply: account id (int), password. */
    static final int LOGIN = 12;
    /** Join: account id (int), password, role id (int). Reply: byte 1, the role's name and the world to enter (enterWorld), or 0 and a message. */
    static final int JOIN = 24;
    /** Rename: role id (int), new name. Reply: RoleCreationScreen.onResponse(0x12f). */
    static final int RENAME = 0x12f;
    GameConnection connection = new GameConnection(this);
    /**
     * reader holds the body of the message being handled. writer is reset by every sender, so each
     * message must be fully sent before the next one is written.
     */
    PacketBuffer reader = new PacketBuffer();
    PacketBuffer writer = new PacketBuffer();
    boolean popupOpen;
    byte state;
    int frameCount;
    Vector messages = new Vector();
    GameMIDlet midlet;
    InGameCanvas screen;
    /** The role screen while the level is LEVEL_ROLES or LEVEL_ENTER. */
    RoleCreationScreen roles;
    byte level;
    /** Only its static loginMode is read (RoleCreationScreen), so this stays null. */
    GameScreen account;
    PlayerActor player;
    /** A message over the role screen; the next key closes it. */
    boolean messageVisible;
    String errorMessage = "";
    /**
     * inboxIds and inbox are parallel: the id at an index belongs to the body at the same index,
     * and both change only under this object's lock.
     */
    private Vector inboxIds = new Vector();
    private Vector inbox = new Vector();

    GameSession(InGameCanvas screen) {
        this.screen = screen;
        midlet = screen.midlet;
    }

    /** Connects to GameConnection.address, says who is connecting and opens the role screen. */
    final void start() {
        // A failed open does not stop start: send then returns false, and the next update sees
        // STATE_ERROR and leaves.
        connection.open();
        writer.reset();
        // Integer.parseInt throws on an account id that is not a number.
        writer.write(Integer.parseInt(GameData.tabNames[2]));
        writer.write(GameData.tabNames[1]);
        connection.send(LOGIN, writer.toBytes());
        setLevel(LEVEL_ROLES);
    }

    /**
     * One frame on InGameCanvas's thread: a failed connection hands back to the automatic
     * re-login; otherwise the messages that came in are handled and the key goes to the role
     * screen, unless a request is waiting for its reply (MODE_SEND).
     */
    final void update(int key) {
        frameCount++;
        // The failure is checked before dispatch, so no queued message is handled once the
        // connection has failed.
        if (connection.state == GameConnection.STATE_ERROR) {
            GameData.busy = true;
            leave();
            return;
        }
        dispatch();
        if (level == LEVEL_WORLD) {
            // An open form list, market screen, menu, popup or wait takes the key and the tap; the world runs on under it.
            if (updateForms(key) || screen.updateMarket(key) || updateMenus(key)) {
                // -1000 stands for no key and -1 for no tap, so the world only runs on under the
                // open part.
                key = -1000;
                tapX = -1;
            }
            updateWorld(key);
        }
        // Only LEVEL_ROLES takes keys. While joining (LEVEL_ENTER) or while a request waits for
        // its reply, the role screen neither gets keys nor updates.
        if (level == LEVEL_ROLES && roles != null && state != MODE_SEND) {
            if (key != -1000) {
                roles.handleKey(key);
            }
            // Checked again because handleKey can lead to leave(), which sets roles to null.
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
     * LEVEL_ENTER joins with the role that GameData.enteringRole[GameData.roleIdIndex] names.
     */
    final void setLevel(byte level) {
        // The level is stored before the switch runs, so everything the switch calls already sees
        // the new level.
        this.level = level;
        switch (level) {
            case LEVEL_LOGIN:
                GameMIDlet.loaded = true;
                leave();
                break;
            case LEVEL_ROLES:
                // The existing role screen is reused when coming back from a refused join.
                if (roles == null) {
                    roles = new RoleCreationScreen(this);
                }
                GameData.loadJobIcon(true);
                roles.requestRoleList(false);
                roles.setScreen((byte) 9, (byte) 6);
                break;
            case LEVEL_ENTER:
                sendJoin(GameData.tabNames[2], GameData.tabNames[1], GameData.enteringRole[GameData.roleIdIndex]);
                // Set after the send. readJoin clears it whichever answer arrives.
                setState(MODE_SEND);
                break;
            default:
                break;
        }
    }

    /** Sends the join with the account id, password and role id; setState(MODE_SEND) then waits for its reply. */
    final void sendJoin(String accountId, String password, String roleId) {
        // Sets the level itself, so a direct call also marks the session as joining.
        level = LEVEL_ENTER;
        writer.reset();
        writer.write(Integer.parseInt(accountId));
        writer.write(password);
        writer.write(Integer.parseInt(roleId));
        connection.send(JOIN, writer.toBytes());
    }

    /** Sends the new name of a locked role (TextInputForm); the role screen waits for the reply. */
    final void sendRename(String name, int roleId) {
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
        popupOpen = false;
        frameCount = 0;
    }

    /** Closes the server's ScrollMenu. */
    final void closePopup() {
        popupOpen = false;
    }

    /** Adds a message made on the client, such as an NPC's speech, to the chat. */
    final void addChatMessage(byte kind, ChatMessage message) {
        messages.addElement(message);
    }

    /** Keeps an incoming message until the next frame hands it to its handler. */
    final synchronized void receive(int id, byte[] body) {
        // Called on the connection's reader thread. It takes the same lock as dispatch.
        inboxIds.addElement(new Integer(id));
        inbox.addElement(body);
    }

    private void dispatch() {
        while (true) {
            int id;
            byte[] body;
            // Only the removal is done under the lock; the handler runs outside it. The reader
            // thread can keep queueing while a handler runs, and messages are handled in the order
            // they arrived.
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
        // Any message with the awaited id ends the wait, before its own handler reads it.
        if (id == waitingFor) {
            waitingFor = -1;
        }
        // readForms is asked first, then the market range, then the switch. An id claimed by an
        // earlier step never reaches the later ones.
        if (readForms(id)) {
            return;
        }
        // Both ends are included: ids 170 to 180.
        if (id >= SEARCH && id <= PAY_CARD) {
            readMarket(id);
            return;
        }
        switch (id) {
            case JOIN:
                readJoin();
                break;
            case EXIT:
                readExit();
                break;
            case ACT:
                readAct();
                break;
            case USE:
                readUse();
                break;
            // Role screen replies. Once roles is null, after a join, they are dropped.
            case 16:
            case 18:
            case 20:
            case 22:
            case RENAME:
                if (roles != null) {
                    roles.onResponse(id);
                }
                break;
            case MENU_ITEM:
            case SCROLL_POPUP:
            case SELECT_POPUP:
            case NOTICE:
            case PASSWORD_PROMPT:
                readMenuMessage(id);
                break;
            case SKILL_TREE:
            case SKILL_DETAIL:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 225:
            case 226:
            case 227:
            case 228:
            case 252:
            case 254:
            case 276:
            case 296:
                readClan(id);
                break;
            // Ids not listed here are read into reader and then ignored.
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
        // Cleared before the answer is read, so a refused join also frees the keys.
        setState((byte) 0);
        if (reader.readByte() == 1) {
            GameData.enteringRole[GameData.roleNameIndex] = reader.readString();
            roles.release();
            roles = null;
            // The world level has no case in setLevel, so this only stores it. The three reads
            // that follow take the rest of the body in wire order: map and position, then effects,
            // then quick slots. Reordering them breaks the parse.
            setLevel(LEVEL_WORLD);
            enterWorld();
            readQuickSlots();
            enterClan();
        } else {
            showStatus(reader.readString());
            // The message is set before the role list is requested again, so it stays shown over
            // that list.
            setLevel(LEVEL_ROLES);
        }
    }

    /** Closes the connection and hands back to a new login screen (GameScreen). */
    private void leave() {
        // The connection is closed before the screens are dropped, so no further messages are
        // queued for this session.
        connection.close();
        screen.running = false;
        if (roles != null) {
            roles.release();
            roles = null;
        }
        midlet.inGameCanvas = null;
        midlet.showGameScreen();
    }

    // In-game menus, server popups, confirmations, notices and settings.
    /** Help tree page request: page id (int). Reply: MenuPage.load's layout, or one of the popups below. */
    static final int MENU_ITEM = 60;
    /** Server popups: a ScrollMenu (title, text, colour int, mode, buttonMask, actionCode int, extra bytes) */
    static final int SCROLL_POPUP = 61;
    /** a SelectMenu (message, item count and items, flags, requestCode int, saved bytes) */
    static final int SELECT_POPUP = 62;
    /** a notice (text), which also ends the wait of MODE_SEND */
    static final int NOTICE = 63;
    /** and a PasswordForm (its initial text), answered with TEXT_REQUEST: the text. */
    static final int PASSWORD_PROMPT = 64;
    static final int TEXT_REQUEST = 65;
    /** A settings switch: tab, index, open (bytes); no reply. */
    static final int SETTINGS = 66;
    static final byte LOADING_OFF = 0;
    static final byte LOADING_ON = 1;
    /** The in-game menu's entries; openPart receives the index. */
    static final String[] PART_NAMES = {
        "Справка", "Настройки",
        "Чат", "Почта", "Друзья",
        "Команда", "Клан",
        "Поиск и аукцион",
        "Рейтинг", "Счет и оплата"
    };
    /** The in-game menu while open. */
    Menu gameMenu;
    /** The settings menu while open, on tab settingsTab of GameData.tabMenuTexts. */
    Menu settings;
    byte settingsTab;
    /** The server's ScrollMenu, shown while popupOpen (closePopup and its flag bits 4 and 5 clear it). */
    ScrollMenu popup;
    /** The server's SelectMenu, shown while selectMenuOpen; closedSelectMenus counts the ones closed. */
    SelectMenu selectMenu;
    boolean selectMenuOpen;
    int closedSelectMenus;
    /** Queued yes/no confirmations (addEntry), the first shown. */
    private Vector entryTexts = new Vector();
    private Vector entryCodes = new Vector();
    boolean loading;
    /** The message id a part waits for (waitFor), -1 none. */
    short waitingFor = -1;
    /** Options of the world's NPC: [row][column][3] is an option's help text (PasswordForm). */
    String[][][] optionGrid;
    Cell actions = new Cell();

    /**
     * The world's soft key -6 opens the in-game menu; while a menu, popup, confirmation, notice or
     * wait is up, it takes every key. Returns whether the key was taken.
     */
    final boolean updateMenus(int key) {
        // A pending request, a loading screen or an awaited id takes every key before any menu
        // sees it.
        if (state == MODE_SEND || loading || waitingFor != -1) {
            return true;
        }
        // The first real key closes the message. -1000, meaning no key, leaves it open.
        if (messageVisible) {
            if (key != -1000) {
                messageVisible = false;
            }
            return true;
        }
        if (!entryCodes.isEmpty()) {
            // -6 and -5 answer yes and -7 answers no. Any other key is taken and ignored while a
            // confirmation is up.
            if (key == -6 || key == -5 || key == -7) {
                int code = ((Integer) entryCodes.elementAt(0)).intValue();
                // The confirmation is removed before its action runs, so a confirmation the action
                // queues is shown next.
                entryTexts.removeElementAt(0);
                entryCodes.removeElementAt(0);
                confirmEntry(code, key != -7);
            }
            return true;
        }
        if (popup != null) {
            if (key != -1000) {
                popup.handleKey(key);
                popup.handleBackKey(key);
            }
            // popupOpen is cleared by closePopup or by the popup itself. Once it is false, the
            // popup is dropped here.
            if (!popupOpen) {
                popup = null;
            }
            return true;
        }
        if (selectMenu != null) {
            if (key != -1000) {
                selectMenu.onKey(key);
            }
            if (!selectMenuOpen) {
                selectMenu = null;
            }
            return true;
        }
        // The clan's screens come before the help page, the settings and the in-game menu.
        if (updateClan(key)) {
            return true;
        }
        if (screen.screenId == 124) {
            if (key != -1000) {
                MenuPage.getCurrent().handleKey(key);
            } else {
                MenuPage.getCurrent().pollInput();
            }
            return true;
        }
        if (settings != null) {
            updateSettings(key);
            return true;
        }
        if (gameMenu != null) {
            gameMenu.handlePointer();
            gameMenu.onKey(key);
            byte command = gameMenu.takeCommand();
            // -2 closes the menu, 0 or more picks an entry, and -1 leaves it open.
            if (command == -2) {
                gameMenu = null;
            } else if (command >= 0) {
                gameMenu = null;
                openPart(command);
            }
            return true;
        }
        // -6 opens the in-game menu only when nothing above took the key.
        if (key == -6) {
            gameMenu = new Menu(PART_NAMES);
            return true;
        }
        return false;
    }

    /** Opens the in-game part of the menu's entry index. */
    final void openPart(int index) {
        switch (index) {
            case 0: // help tree: the root page
                requestMenuItem(0);
                break;
            case 1: // settings
                openSettings((byte) 0);
                break;
            case 2: // chat
                openForms(FORM_CHAT);
                break;
            case 3: // mail
                openForms(FORM_MAIL);
                break;
            case 4: // friends
                openForms(FORM_FRIENDS);
                break;
            case 5: // team
                openForms(FORM_TEAM);
                break;
            case 6: // clan
                clanParts = new Menu(CLAN_PARTS);
                break;
            case 7: // search and auction
            case 8: // ranking
            case 9: // account and payment
                // Indexes 7 to 9 go to openMarket unchanged.
                screen.openMarket(index);
                break;
            default:
                break;
        }
    }

    /** Draws over the world what updateMenus drives. */
    final void paintMenus(Graphics g) {
        // The paint order puts the clan screens at the bottom, then the page, the settings or the
        // menu, then the server's popups, then confirmations and messages. The loading screen goes
        // last, on top of everything.
        paintClan(g);
        if (screen.screenId == 124 && MenuPage.getCurrent() != null) {
            MenuPage.getCurrent().paint(g);
        } else if (settings != null) {
            settings.draw(g);
        } else if (gameMenu != null) {
            gameMenu.draw(g);
        }
        if (popup != null) {
            popup.paint(g);
        }
        if (selectMenu != null) {
            selectMenu.drawMenu(g);
        }
        if (!entryTexts.isEmpty()) {
            UiUtil.drawDialog(g, (String) entryTexts.elementAt(0), (byte) 3);
        }
        if (messageVisible) {
            UiUtil.drawDialog(g, errorMessage, (byte) 0);
        }
        if (state == MODE_SEND || loading || waitingFor != -1) {
            UiUtil.drawLoadingScreen(g);
        }
    }

    /** Asks the server for a help tree page; a leaf (MenuPage.openChild) gets its page or popup. */
    final void requestMenuItem(int id) {
        writer.reset();
        writer.write(id);
        connection.send(MENU_ITEM, writer.toBytes());
    }

    /** Sends the text PasswordForm took. */
    final void sendTextRequest(String text) {
        writer.reset();
        writer.write(text);
        connection.send(TEXT_REQUEST, writer.toBytes());
    }

    /** Queues a yes/no confirmation; they are shown one at a time and "yes" runs the code's action. */
    final void addEntry(String text, int code) {
        entryTexts.addElement(text);
        entryCodes.addElement(new Integer(code));
    }

    /** The action of a confirmation's code. */
    private void confirmEntry(int code, boolean yes) {
        // Code 98 is answered either way, with 1 for yes and 0 for no. Every other code acts only
        // on yes.
        if (code == 98) {
            clan.answerInvite((byte) (yes ? 1 : 0));
            return;
        }
        if (!yes || confirmClan(code)) {
            return;
        }
        switch (code) {
            // The clan's codes: 98 above, 102, 103, 105, 226, 227, 228 and 276 in confirmClan.
            default:
                break;
        }
    }

    /** A notice on the world screen until the next key. */
    final void showNotice(String text) {
        showStatus(text);
    }

    final void setLoading(byte mode) {
        // Any mode other than LOADING_ON turns the loading screen off.
        loading = mode == LOADING_ON;
    }

    /** Keys wait until the message id arrives. */
    final void waitFor(short id) {
        waitingFor = id;
    }

    /** The help tree's pages and the server's popups and notices. */
    private void readMenuMessage(int id) {
        switch (id) {
            case MENU_ITEM: {
                MenuPage parent = MenuPage.getCurrent();
                // Each page is made a child of the current one and then becomes current itself.
                MenuPage page = new MenuPage(parent, screen);
                page.load(reader);
                if (parent != null) {
                    parent.setChild(page);
                }
                MenuPage.setCurrent(page);
                page.init();
                break;
            }
            case SCROLL_POPUP: {
                // Java evaluates arguments left to right, so the reads follow the wire order:
                // title, text, colour, mode.
                ScrollMenu menu = new ScrollMenu(reader.readString(), reader.readString(), reader.readInt(), this, reader.readByte());
                menu.buttonMask = reader.readByte();
                menu.actionCode = reader.readInt();
                menu.extraData = readBytes();
                popupOpen = true;
                popup = menu;
                break;
            }
            case SELECT_POPUP: {
                String message = reader.readString();
                // The item count is a signed byte, the same as readBytes' length.
                String[] items = new String[reader.readByte()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = reader.readString();
                }
                SelectMenu menu = new SelectMenu(message, this, items);
                menu.flags = reader.readByte();
                menu.requestCode = reader.readInt();
                menu.extraData = readBytes();
                selectMenuOpen = true;
                selectMenu = menu;
                break;
            }
            case NOTICE:
                // A notice also ends a MODE_SEND wait.
                setState((byte) 0);
                showNotice(reader.readString());
                break;
            case PASSWORD_PROMPT:
                // The form replaces whatever the display was showing.
                javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(new PasswordForm(screen, reader.readString()));
                break;
            default:
                break;
        }
    }

    private byte[] readBytes() {
        // A one-byte length comes first, then that many bytes.
        byte[] bytes = new byte[reader.readByte()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = reader.readByte();
        }
        return bytes;
    }

    /** The settings of GameData.tabMenuTexts[tab], one entry per switch showing its state. */
    private void openSettings(byte tab) {
        // The music switch shows what the sound question (MidiPlayer.enabled) left.
        GameData.setTabOpen((byte) 0, (byte) 0, MidiPlayer.enabled);
        String[][] texts = GameData.tabMenuTexts[tab];
        String[] labels = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Each label is the switch's name and its state joined by ": ", for example {"A", "B"}
            // gives "A: B".
            labels[i] = texts[i][0] + ": " + texts[i][1];
        }
        // The selection is kept only when the same tab is reopened after a toggle. A new tab
        // starts on its first entry.
        byte selected = settings != null && settingsTab == tab ? settings.selected : 0;
        settingsTab = tab;
        // The footer shows the tab number out of the total, for example "< 1/3 >" for the first of
        // three tabs.
        settings = new Menu(labels, new String[]{"< " + (tab + 1) + "/" + GameData.tabMenuTexts.length + " >"});
        settings.selected = selected;
    }

    /** Left and right change the tab, an entry toggles its switch, back closes. */
    private void updateSettings(int key) {
        // -3 and -4 step through the tabs. cycleIndex gets the highest index, which is the count
        // minus one.
        if (key == -3 || key == -4) {
            openSettings(UiUtil.cycleIndex(settingsTab, GameData.tabMenuTexts.length - 1, key));
            return;
        }
        settings.handlePointer();
        settings.onKey(key);
        byte command = settings.takeCommand();
        if (command == -2) {
            settings = null;
        } else if (command >= 0) {
            boolean open = !GameData.isTabOpen(settingsTab, command);
            GameData.setTabOpen(settingsTab, command, open);
            applySetting(settingsTab, command, open);
            // The tab is rebuilt so that its labels show the new state.
            openSettings(settingsTab);
        }
    }

    /** Music plays or stops here (a chat switch acts where chat arrives); the server is told every switch. */
    private void applySetting(byte tab, byte index, boolean open) {
        // Only tab 0, index 0 acts on the client. The server is told about every switch, this one
        // included.
        if (tab == 0 && index == 0) {
            MidiPlayer.enabled = open;
            if (open) {
                GameData.musicPlayer.play("/mid/0.mid");
            } else {
                GameData.musicPlayer.stop();
            }
        }
        writer.reset();
        writer.write(tab);
        writer.write(index);
        writer.write(open);
        connection.send(SETTINGS, writer.toBytes());
    }

    // The game world: built from the join reply, run each frame with the direction
    // keys, fire and taps on the map, and the requests and replies of the player's walk.
    /** The player's position: map, x, y (ints), facing and walking (bytes); no reply. */
    static final int MOVE = 40;
    /** Following the target on (1) or off (0), and the target's id; no reply. */
    static final int FOLLOW = 41;
    /** Leaving by an exit: map and exit id. Reply: 1 with the next map and the position in it (ints), or 0 (no way there), which leaves the player where it stands. */
    static final int EXIT = 42;
    /** Acting on the target reached: its id. Reply: 1 and its words, or 0. */
    static final int ACT = 43;
    /** Using an item on the target reached: the item (its quick slot) and the target's id. Reply: 1, the slot and the text shown, or 0. */
    static final int USE = 44;
    /** How near in pixels the player must be to act on its target. */
    static final int REACH = 24;
    World world;
    /** Held-move mode of the direction keys (PlayerActor.directionPressed). */
    boolean heldMove;
    /** A request of the walk waits for its reply. */
    boolean waiting;
    int currentScreen;
    byte pendingState;
    boolean[] flags = new boolean[1];
    /** Overhead label icons by id (PlayerActor.setLabel). */
    java.util.Hashtable labelIcons = new java.util.Hashtable();
    /** Hint last asked for by a menu key on the player (PlayerActor.handleMenuKey). */
    byte levelUpHint;
    /** A direction key let go and a tap on the map, kept for the next frame; -1000 and -1 none. */
    private int releasedKey = -1000;
    private int tapX = -1;
    private int tapY = -1;

    /** The rest of an accepted join: the player at the level of the role entered, the map and position to start at, then its equipment effects. */
    private void enterWorld() {
        // The game images are loaded once, on the first join.
        if (!GameData.imagesLoaded) {
            GameData.loadGameImages();
        }
        world = new World();
        world.session = this;
        PlayerActor hero = new PlayerActor();
        // The camera follows the controlled hero.
        hero.controlled = true;
        hero.walkPhase = 1;
        hero.name = GameData.enteringRole[GameData.roleNameIndex];
        hero.idText = GameData.enteringRole[GameData.roleIdIndex];
        // The level arrives as text in the role's entry and is kept as a byte.
        hero.level = (byte) Integer.parseInt(GameData.enteringRole[GameData.roleLevelIndex]);
        hero.game = world;
        hero.setSkin((byte) 0);
        world.player = hero;
        world.camera = hero;
        player = hero;
        // Arguments are read left to right: map, x, y.
        enterMap(reader.readInt(), reader.readInt(), reader.readInt());
        // Each effect: equipment slot, pattern, context and the frames between two starts.
        for (int i = reader.readByte(); i > 0; i--) {
            hero.effectQueues[reader.readByte()].addElement(new short[]{(short) reader.readInt(), (short) reader.readInt(), (short) reader.readInt(), 0});
        }
    }

    private void enterMap(int mapId, int x, int y) {
        // Entering a map always tells the server the new position.
        world.load(mapId);
        world.screenId = mapId;
        world.place(player, x, y);
        sendPosition(player);
    }

    /** Keeps a direction key let go for the next frame. */
    final void keyReleased(int key) {
        releasedKey = key;
    }

    /** Keeps a tap for the next frame. */
    final void tapAt(int x, int y) {
        tapX = x;
        tapY = y;
    }

    /**
     * A frame of the world: a direction key turns and walks the player, fire walks to the NPC
     * nearest to it, a tap on the map walks the route there; then the world moves on a tick.
     */
    private void updateWorld(int key) {
        if (world == null) {
            return;
        }
        PlayerActor hero = player;
        // Keys -1 to -4 are the directions. A direction key first cancels any route walk.
        if (key <= -1 && key >= -4) {
            hero.cancelWalk();
            hero.directionPressed(key);
        } else if (key == -5 && !waiting) {
            world.selected = nearestNpc();
            if (world.selected != null) {
                hero.beginWalk(true);
            }
        } else if (key >= 49 && key <= 54) {
            useQuickSlot(key - 49);
        }
        // The tap is turned into a route before the tick, so the walk starts this frame.
        if (tapX >= 0) {
            walkTo(tapX, tapY);
            tapX = -1;
        }
        world.update();
        // The release is applied after the tick, so a key pressed and let go within one frame
        // still moves the player one tick.
        if (releasedKey != -1000) {
            hero.directionReleased(releasedKey);
            releasedKey = -1000;
        }
    }

    private Actor nearestNpc() {
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < world.actors.size(); i++) {
            Actor actor = (Actor) world.actors.elementAt(i);
            int dx = actor.posX - player.posX;
            int dy = actor.posY - player.posY;
            // Only actors of kind 2 count. Distances are compared squared: dx 3 and dy 4 give 25.
            // The first actor found wins a tie.
            if (actor.kind == 2 && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = actor;
            }
        }
        return nearest;
    }

    /** A tap on the map at screen (x, y): the route there from RoutePlanner over the map's cells, ending at the point tapped. */
    private void walkTo(int x, int y) {
        // A tap at or below the map's height, such as on the quick slots, is not a walk.
        if (y >= world.height) {
            return;
        }
        // Screen to map pixels: tap x 50 with offsetX 100 is map x 150, which with cells 24 wide
        // is column 6.
        MapCursor.x = x + world.offsetX;
        MapCursor.y = y + world.offsetY;
        // Columns and rows are passed as bytes.
        String route = RoutePlanner.findRoute((byte) player.col, (byte) player.row, (byte) (MapCursor.x / world.cellWidth),
                (byte) (MapCursor.y / world.cellHeight), world);
        if (route != null) {
            player.loadPath(route, world.halfCellWidth, world.halfCellHeight);
        }
    }

    final void paintWorld(Graphics g) {
        if (world != null) {
            world.paint(g);
        }
    }

    /** Sends where the actor stands, which way it faces and whether it walks. */
    final void sendPosition(Actor actor) {
        writer.reset();
        writer.write(world.mapId);
        writer.write(actor.posX);
        writer.write(actor.posY);
        writer.write(actor.facing);
        writer.write(actor.action);
        connection.send(MOVE, writer.toBytes());
    }

    /** Sends that the player follows its target (1) or no longer does (0). */
    final void sendFollow(byte following) {
        Actor target = world.currentActor();
        writer.reset();
        writer.write(following);
        // With no target, -1 is sent. A target's idText must be a number.
        writer.write(target == null ? -1 : Integer.parseInt(target.idText));
        connection.send(FOLLOW, writer.toBytes());
    }

    /** A new walk to the target starts: no earlier reply is waited for. */
    final void beginFollow() {
        waiting = false;
    }

    /** With check, whether the player is near enough to act on its target; without, acts on it. */
    final boolean actOnTarget(boolean check) {
        Actor target = world.currentActor();
        if (target == null) {
            return false;
        }
        if (check) {
            // Near enough means within REACH, 24 pixels, of the target.
            return UiUtil.inCircle(player.posX, player.posY, target.posX, target.posY, REACH);
        }
        writer.reset();
        writer.write(Integer.parseInt(target.idText));
        connection.send(ACT, writer.toBytes());
        return true;
    }

    /** With check, whether the player is near enough to use the item on its target; without, uses it. */
    final boolean useItemOnTarget(int item, boolean check) {
        Actor target = world.currentActor();
        if (target == null) {
            return false;
        }
        if (check) {
            return UiUtil.inCircle(player.posX, player.posY, target.posX, target.posY, REACH);
        }
        writer.reset();
        writer.write(item);
        writer.write(Integer.parseInt(target.idText));
        connection.send(USE, writer.toBytes());
        return true;
    }

    /** The player stands at an exit: asks for the map it leads to. */
    final void requestExit(byte exitId) {
        writer.reset();
        writer.write(world.mapId);
        writer.write(exitId);
        connection.send(EXIT, writer.toBytes());
    }

    private void readExit() {
        // A 0 reply leaves the player where it stands.
        if (reader.readByte() == 1) {
            enterMap(reader.readInt(), reader.readInt(), reader.readInt());
        }
    }

    /** The target's words go over its head and into the chat. */
    private void readAct() {
        // Any ACT reply, a refusal too, ends the wait.
        waiting = false;
        Actor target = world.currentActor();
        if (reader.readByte() == 1 && target != null) {
            target.bubbleText = reader.readString();
            target.bubbleTime = UiUtil.nowMillis();
            target.bubbleFlag = 1;
            ChatMessage message = new ChatMessage();
            message.kind = 7;
            message.sender = target.name;
            message.setText(target.bubbleText);
            addChatMessage(message.kind, message);
        }
    }

    final void showLevelUpHint(byte kind) {
        levelUpHint = kind;
    }

    /** Loads the overhead label icon of that id into labelIcons once. */
    final void loadLabelIcon(int iconId) {
        String key = String.valueOf(iconId);
        // A failed load is not cached, so the next call tries again.
        if (!labelIcons.containsKey(key)) {
            Image image = UiUtil.loadImage("/label/" + iconId + ".png");
            if (image != null) {
                labelIcons.put(key, image);
            }
        }
    }

    // The quick slots: the items the join reply puts in them, drawn along the foot of the
    // world screen; digits 1 to 6 use a slot's item on the target.
    /** An item leaves its quick slot (World.releaseSlot): its tier and index in the bag; no reply. */
    static final int RELEASE = 45;
    SlotCache slots;

    /** The end of an accepted join: a count, then each quick slot's item: tier, index in the bag, icon (bytes, int) and name. */
    private void readQuickSlots() {
        slots = new SlotCache(this);
        for (int i = reader.readByte(); i > 0; i--) {
            GameItem item = new GameItem();
            item.tier = reader.readByte();
            byte index = reader.readByte();
            item.iconId = (short) reader.readInt();
            item.name = reader.readString();
            // The icon is the cell of that number in the tier's icon sheet.
            loadIcons(item.tier, new short[]{item.iconId}, false);
            slots.tryAddSlot(item, index);
        }
    }

    /** The player walks to its target, and uses the slot's item on it once within reach (PlayerActor.beginWalk). */
    private void useQuickSlot(int slot) {
        // A digit does nothing without slots, on an empty slot, with no target, or while a reply
        // is awaited.
        if (waiting || slots == null || slots.primarySlots[slot] == null || world.currentActor() == null) {
            return;
        }
        // Remembers which slot to use once the walk reaches the target.
        player.pendingItem = slot;
        player.beginWalk(true);
    }

    /** The use answered: a used item leaves its slot and the text is shown. */
    private void readUse() {
        if (reader.readByte() == 1) {
            // The slot to clear comes from the reply, not from pendingItem.
            slots.removeSlot(reader.readByte());
            showNotice(reader.readString());
        }
        // Cleared whatever the reply says, so the next digit can start a new walk.
        player.pendingItem = -1;
        waiting = false;
    }

    /** Six slots along the foot of the world, each its item's icon and its digit. */
    final void paintQuickSlots(Graphics g) {
        if (slots == null) {
            return;
        }
        g.setFont(GameData.smallFont);
        for (byte slot = 0; slot < 6; slot++) {
            // Boxes 28 pixels wide, 30 apart: slot 0 starts at x 91 and slot 5 at x 241.
            int x = 91 + slot * 30;
            g.setColor(0x202020);
            g.fillRect(x, 303, 28, 28);
            g.setColor(GameData.colorGold);
            // A rectangle of width 27 covers 28 pixels, the same as the fill.
            g.drawRect(x, 303, 27, 27);
            Image icon = slots.getImage(slot);
            if (icon != null) {
                g.drawImage(icon, x + 2, 305, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(GameData.colorWhite);
            // The digit shown is the key that uses the slot, 1 to 6.
            g.drawString(String.valueOf(slot + 1), x + 3, 304, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Chat, private messages, mail, friends, blacklist and team: DataEntryForm types 1-3,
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
    static final byte FORM_MAIL = 7;
    /** The chat channels a chat form's subType picks, and the GM form (type 11). */
    /** The chat settings switch (GameData.tabOpenStates[1]) of each channel 1-6; -1, private, has none. */
    static final byte[] CHANNEL_SWITCHES = {-1, 3, 2, 4, 0, 1};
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
    /** The clan (ClanMenu). */
    ClanMenu clan;

    final void sendChatMessage(byte channel, String text, String to, int item) {
        // Only channels 4 to 6 keep a draft.
        if (channel >= 4) {
            chatDraft = text;
        }
        writer.reset();
        writer.write(channel);
        writer.write(text);
        // A null recipient is sent as "".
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
            openFormMenu(kind, new String[]{"Список друзей", "Добавить друга", "Черный список", "Торговля"});
        } else if (kind == FORM_TEAM) {
            openFormMenu(kind, new String[]{"Пригласить", "Чат команды"});
        } else {
            // Any other kind, such as FORM_MAIL, opens the mail form (dialog 8).
            screen.mailFormOpen = false;
            screen.showDialog(8, false, null, 0);
        }
    }

    final void openFormMenu(byte kind, String[] items) {
        formMenuKind = kind;
        formMenu = new Menu(items);
    }

    /** Keys for the list over the world screen; false when none is open. */
    final boolean updateForms(int key) {
        // While a message is shown the list gives up the key, so updateMenus closes the message
        // first.
        if (formMenu == null || messageVisible) {
            return false;
        }
        formMenu.handlePointer();
        if (key != -1000) {
            formMenu.onKey(key);
        }
        byte command = formMenu.takeCommand();
        // -1 means nothing was chosen and the list stays open.
        if (command == -1) {
            return true;
        }
        byte kind = formMenuKind;
        // The list is dropped before the pick is handled, so the handler can open a new list.
        formMenu = null;
        if (command < 0) {
            // Going back from the emoticon or equipped list returns to the chat entry. Going back
            // from a friend list opened for mail (listMode 0) reopens the mail form with its
            // draft.
            if (kind == FORM_EMOTICONS || kind == FORM_EQUIPPED) {
                screen.reopenChat();
            } else if (kind == FORM_FRIEND_LIST && screen.listMode == 0) {
                screen.showDialog(8, false, null, 0);
                screen.form.setFieldTexts(screen.draftTitle, screen.draftRecipient, screen.draftBody);
            }
            return true;
        }
        switch (kind) {
            case FORM_CHAT:
                // 6 is the last entry, "GM", which opens the GM form (dialog 11).
                if (command == 6) {
                    screen.showDialog(11, false, null, 0);
                } else {
                    screen.showDialog(1, false, "", command);
                }
                break;
            case FORM_FRIENDS:
                if (command == 0 || command == 3) {
                    // Entry 0 opens the friend list and entry 3 opens trade. The FRIEND_LIST reply
                    // opens the list whose pick uses this mode.
                    screen.listMode = command == 0 ? 1 : 2;
                    requestFriendList((byte) 0, GameData.maxVisibleRows);
                } else {
                    // Entry 1 adds a friend (dialog 5) and entry 2 edits the blacklist (dialog 6).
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
                if (screen.listMode == 0) {
                    screen.showDialog(8, false, null, 0);
                    screen.form.setFieldTexts(screen.draftTitle, friendNames[command], screen.draftBody);
                } else if (screen.listMode == 2) {
                    openTrade(friendNames[command]);
                } else {
                    screen.showDialog(2, false, friendNames[command], 0);
                }
                break;
            case FORM_EMOTICONS:
                // The chat field holds 50 characters: an emoticon or item that does not fit is left out.
                if (InGameCanvas.chatText.length() + GameData.emoticonCodes[command].length() <= 50) {
                    InGameCanvas.chatText = InGameCanvas.chatText + GameData.emoticonCodes[command];
                }
                screen.reopenChat();
                break;
            case FORM_EQUIPPED:
                // The +2 counts the brackets. With 40 characters typed, "Sword" fits (47) but a
                // 9-letter name (51) is left out.
                if (InGameCanvas.chatText.length() + equippedNames[command].length() + 2 <= 50) {
                    InGameCanvas.chatText = new StringBuffer(InGameCanvas.chatText).append('[').append(equippedNames[command]).append(']').toString();
                    screen.chatItemId = equippedIds[command];
                    InGameCanvas.equippedFromChat = false;
                }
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
                // The item id is read but not kept.
                reader.readInt();
                // A channel whose chat switch is closed is not shown.
                if (CHANNEL_SWITCHES[message.kind - 1] == -1 || GameData.isTabOpen((byte) 1, CHANNEL_SWITCHES[message.kind - 1])) {
                    addChatMessage(message.kind, message);
                }
                return true;
            }
            case MAIL_IN: {
                ChatMessage message = new ChatMessage();
                message.kind = 8;
                message.sender = reader.readString();
                // The title and body are shown as one text, joined by ": ".
                message.setText(new StringBuffer(reader.readString()).append(": ").append(reader.readString()).toString());
                addChatMessage(message.kind, message);
                return true;
            }
            case TEAM:
                if (reader.readByte() == 1) {
                    // The reply replaces the whole team list.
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
                    screen.mailFormOpen = false;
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
                    // friendNames keeps the bare names, so a pick sends the name without the
                    // offline suffix.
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

    /** The last chat lines above the quick slots, emoticon codes drawn as their images, and the open list. */
    final void paintForms(Graphics g) {
        // Lines go upward from just above the quick slots, newest at the bottom, while y stays
        // above 200. With a font 16 high that is six lines, from 287 up to 207.
        int y = 303 - GameData.fontHeight;
        for (int i = messages.size() - 1; i >= 0 && y > 200; i--, y -= GameData.fontHeight) {
            ChatMessage message = (ChatMessage) messages.elementAt(i);
            StringBuffer line = new StringBuffer();
            // Channels 1 to 6 get their tag and mail (8) gets its tag. Other kinds, such as an
            // NPC's words (7), get none.
            if (message.kind >= 1 && message.kind <= 6) {
                line.append('[').append(CHAT_CHANNELS[message.kind - 1]).append("] ");
            } else if (message.kind == 8) {
                line.append("[Почта] ");
            }
            drawChatLine(line.append(message.sender).append(": ").append(message.text).toString(), 4, y, g);
        }
        if (formMenu != null) {
            formMenu.draw(g);
        }
    }

    /** The emoticon images, loaded when first drawn. */
    private static Image[] emoticons = new Image[GameData.emoticonPaths.length];

    /** A chat line from x; each emoticon code in it is drawn as its image. */
    private static void drawChatLine(String text, int x, int y, Graphics g) {
        int start = 0;
        // Every emoticon code is taken to be three characters long. The match skips exactly three
        // and the tail is drawn after the loop.
        for (int i = 0; i + 3 <= text.length(); i++) {
            int icon = emoticonAt(text, i);
            if (icon >= 0) {
                String part = text.substring(start, i);
                g.setColor(GameData.colorWhite);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(part);
                // Loaded when first drawn. A failed load is tried again on the next draw.
                if (emoticons[icon] == null) {
                    emoticons[icon] = UiUtil.loadImage(GameData.emoticonPaths[icon]);
                }
                Image image = emoticons[icon];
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
            // The first matching code wins, so when one code starts another the order of
            // emoticonCodes matters.
            if (text.startsWith(GameData.emoticonCodes[k], i)) {
                return k;
            }
        }
        return -1;
    }

    // Search, auction, trade, ranking, signature, in-game account and payment (DataEntryForm types 9 and 15-33)
    /** Set by SessionFetcher once the gateway's redirect gave the carrier's user id and key (GameData.clientTypeA/B). */
    boolean disposed;
    /** Requests of the search, auction, trade, ranking, signature, account and payment forms; a reply carries its request's id. */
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
    /** The item search form (type 9): name, lowest and highest level ("-1" none), quality, then the category names from the top. */
    String[] searchFields = new String[8];
    /** The category indices from the top, then the quality index (type 9). */
    byte[] searchIndices = new byte[5];
    /** Only items the role can use (type 9's "Доступные"). */
    boolean searchAvailable;
    /** The auction form (type 15): start price gold, silver, copper, buy-out gold, silver, copper, the time's text, count. */
    String[] auctionFields = new String[8];
    /** The registration form's defaults (type 16), shown with GameData.userName appended. */
    String defaultAccount = "";
    String defaultPassword = "";
    String defaultRoleName = "";
    /** The rows of the last search result or of the bag: lot or item ids, counts and the text shown. */
    int[] lotIds = new int[0];
    int[] lotCounts = new int[0];
    String[] lotRows = new String[0];
    /** The ranking list's names. */
    String[] rankingNames = new String[0];
    /** The player's side of the trade, the partner's name, and the money the partner offers in copper. */
    TradeOffer tradeOffer = new TradeOffer();
    String tradePartner = "";
    long partnerMoney;
    /** The fields of the last in-game registration; its account and password are the login's once it is done. */
    private String[] registered;

    /** Sends the item search the form filled in; the reply fills the result list. */
    final void startSearch() {
        writer.reset();
        writer.write(searchFields[0]);
        // The level fields are parsed as ints, so "-1" stands for no limit.
        writer.write(Integer.parseInt(searchFields[1]));
        writer.write(Integer.parseInt(searchFields[2]));
        // searchIndices[4] is the quality, followed by the category names in fields 4 to 7.
        writer.write(searchIndices[4]);
        writer.write(searchAvailable);
        for (int i = 4; i < 8; i++) {
            writer.write(searchFields[i]);
        }
        connection.send(SEARCH, writer.toBytes());
    }

    /** Asks for the role's items, from which the auction panel picks one. */
    final void requestOwnItems() {
        writer.reset();
        connection.send(OWN_ITEMS, writer.toBytes());
    }

    /** Puts count of an item on auction at prices in copper for the given seconds (DataEntryForm.timeSeconds). */
    final void putOnAuction(int itemId, int count, long start, long buy, int seconds) {
        writer.reset();
        writer.write(itemId);
        writer.write(count);
        // The copper amounts are sent as ints.
        writer.write((int) start);
        writer.write((int) buy);
        writer.write(seconds);
        connection.send(AUCTION, writer.toBytes());
    }

    /** Buys count of a lot from the search result at its buy-out price. */
    final void buyLot(int lotId, int count) {
        writer.reset();
        writer.write(lotId);
        writer.write(count);
        connection.send(BUY, writer.toBytes());
    }

    /** Opens a trade with the named player; both sides get the partner's name and their own money. */
    final void openTrade(String name) {
        writer.reset();
        writer.write(name);
        connection.send(TRADE, writer.toBytes());
    }

    /** Sends a change to the trade: kind 0 is the money offered, in copper. */
    final void setTradeMoney(byte kind, byte slot, long money, boolean confirm) {
        writer.reset();
        writer.write(kind);
        writer.write(slot);
        writer.write((int) money);
        writer.write(confirm);
        connection.send(TRADE_MONEY, writer.toBytes());
    }

    /** Sends the signature (type 29); the reply keeps it and closes the form. */
    final void setSignature(byte kind, String text, byte flag) {
        writer.reset();
        writer.write(kind);
        writer.write(text);
        writer.write(flag);
        connection.send(SIGNATURE, writer.toBytes());
    }

    /** Kind 0 asks for the ranking list, kind 2 adds the name to it (type 30); the reply brings the list. */
    final void addToRanking(byte kind, int page, String name) {
        writer.reset();
        writer.write(kind);
        writer.write(page);
        writer.write(name == null ? "" : name);
        connection.send(RANKING, writer.toBytes());
    }

    /** In-game registration (type 16): account, password, role name, user name, real name, document type, document number. */
    final void register(String[] fields) {
        // Kept so that a successful reply can store the new account and password.
        registered = fields;
        writer.reset();
        for (int i = 0; i < fields.length; i++) {
            // A null field is sent as "".
            writer.write(fields[i] == null ? "" : fields[i]);
        }
        connection.send(REGISTER, writer.toBytes());
    }

    /** Sets the advanced password (type 17) for the account with its game password. */
    final void changePassword(String account, String password, String advanced) {
        writer.reset();
        writer.write(account);
        writer.write(password);
        writer.write(advanced);
        connection.send(ADVANCED, writer.toBytes());
    }

    /**
     * Asks the carrier's gateway for the phone's user id and key (GameData.clientTypeA and
     * clientTypeB), which the card payment carries; disposed is set once they arrived.
     */
    final void fetchCarrierId() {
        if (!disposed) {
            new SessionFetcher(this, GameData.loginServerHost, GameData.loginServletPath);
        }
    }

    /** Pays by card (types 20-24) with the exchange amount (type 26) through the game server, with the carrier's user id and key. */
    final void payByCard(String days, String accountType, String card, String password, String amount, String exchange) {
        writer.reset();
        writer.write(GameData.clientTypeA);
        writer.write(GameData.clientTypeB);
        writer.write(Integer.parseInt(days));
        writer.write(accountType);
        writer.write(card);
        writer.write(password);
        writer.write(Integer.parseInt(amount));
        writer.write(exchange);
        connection.send(PAY_CARD, writer.toBytes());
    }

    /** The replies of this part's requests; messages are shown on the canvas. */
    private void readMarket(int id) {
        // Every reply of this part starts with a result byte. For SEARCH and OWN_ITEMS it is the
        // row count.
        byte result = reader.readByte();
        switch (id) {
            case SEARCH:
            case OWN_ITEMS:
                lotIds = new int[result];
                lotCounts = new int[result];
                lotRows = new String[result];
                for (int i = 0; i < result; i++) {
                    lotIds[i] = reader.readInt();
                    StringBuffer row = new StringBuffer(reader.readString());
                    // A row reads name, level, rarity and count: "Sword ур.10 <rarity> x3". A
                    // search row adds the start and buy-out prices and a text, as in " 100/500
                    // (text)".
                    row.append(" ур.").append(reader.readInt()).append(' ').append(ItemInfo.rarityNames[reader.readByte()]);
                    lotCounts[i] = reader.readInt();
                    row.append(" x").append(lotCounts[i]);
                    if (id == SEARCH) {
                        int start = reader.readInt();
                        int buy = reader.readInt();
                        row.append(" ").append(start).append('/').append(buy).append(" (").append(reader.readString()).append(')');
                    }
                    lotRows[i] = row.toString();
                }
                screen.showMarket(id == SEARCH ? InGameCanvas.MARKET_RESULTS : InGameCanvas.MARKET_AUCTION);
                return;
            case TRADE:
                if (result == 1) {
                    tradePartner = reader.readString();
                    player.money = reader.readInt();
                    partnerMoney = 0;
                    tradeOffer.money = 0;
                    screen.tradeMoney = new String[]{"", "", ""};
                    screen.updateMoneyLabels();
                } else {
                    showStatus(reader.readString());
                }
                return;
            case TRADE_MONEY:
                // -1 is a refusal with a message, 1 is the partner's money, and anything else is
                // the player's own offer.
                if (result == -1) {
                    showStatus(reader.readString());
                } else if (result == 1) {
                    partnerMoney = reader.readInt();
                } else {
                    tradeOffer.money = reader.readInt();
                }
                screen.showMarket(InGameCanvas.MARKET_TRADE);
                return;
            case RANKING: {
                String message = reader.readString();
                rankingNames = new String[reader.readByte()];
                for (int i = 0; i < rankingNames.length; i++) {
                    rankingNames[i] = reader.readString();
                }
                screen.showMarket(InGameCanvas.MARKET_RANKING);
                // An empty message is not shown.
                if (!message.equals("")) {
                    showStatus(message);
                }
                return;
            }
            case REGISTER:
                if (result == 1) {
                    // The registered account and password become the ones the next login uses.
                    GameData.tabNames[0] = registered[0];
                    GameData.tabNames[1] = registered[1];
                    // Stored as the login stores it (GameScreen.readServerList), for the next start's login.
                    if (GameScreen.rememberAccount) {
                        SettingsStore.saveSettings();
                    }
                }
                // Together with AUCTION, BUY, ADVANCED and PAY_CARD, this falls through to show
                // the reply's message.
                break;
            case SIGNATURE:
                if (result == 1) {
                    screen.signature = reader.readString();
                    screen.resumeGame();
                } else {
                    // The signature form is still open.
                    screen.showAlert(reader.readString(), 2000);
                }
                return;
            default:
                break;
        }
        showStatus(reader.readString());
    }

    // The clan: ClanMenu, made on entering the world and opened from the in-game menu's
    // clan entry; its screens get the keys and taps here, its replies reach the on... method that
    // reads them and its confirmations (98, 102, 103, 105, 226-228, 276) are answered here.
    /** The clan skill tree, sent after 106 and 225: count (byte), then each cell's id (short), name, column and row (bytes), level needed, item id and the ids of the cells up, right, down and left (shorts, -1 none). */
    static final int SKILL_TREE = 14;
    /** A clan skill's description: skill id, level (shorts). Reply: count (byte), then each line and its colour (int). */
    static final int SKILL_DETAIL = 229;
    /** The clan entry's parts. */
    static final String[] CLAN_PARTS = {
        "\u0427\u043b\u0435\u043d\u044b \u043a\u043b\u0430\u043d\u0430", "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043a\u043b\u0430\u043d",
        "\u041d\u0430\u0432\u044b\u043a\u0438 \u043a\u043b\u0430\u043d\u0430", "\u0420\u0430\u0437\u0432\u0438\u0442\u0438\u0435 \u043a\u043b\u0430\u043d\u0430",
        "\u0420\u0430\u0441\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043a\u043b\u0430\u043d"
    };
    /** The clan entry's parts while they are listed. */
    Menu clanParts;
    /** The detail popup of a clan skill while shown: its lines and their colours. */
    boolean detailOpen;
    Vector detailLines = new Vector();
    Vector detailColors = new Vector();
    /** The skill the popup shows: its icon id, key, name and page. */
    int detailIconId;
    String itemKey;
    String itemName;
    int itemPage;
    /** Icons by id. */
    java.util.Hashtable cache = new java.util.Hashtable();

    /** Makes the clan part on entering the world. */
    private void enterClan() {
        clan = new ClanMenu(this);
    }

    /** The clan's parts and screens take the key and the tap; returns whether they did. */
    final boolean updateClan(int key) {
        if (clanParts != null) {
            clanParts.handlePointer();
            clanParts.onKey(key);
            byte command = clanParts.takeCommand();
            if (command == -2) {
                clanParts = null;
            } else if (command >= 0) {
                clanParts = null;
                openClanPart(command);
            }
            return true;
        }
        // A tap is a pointer release that has not been taken yet.
        boolean tapped = PointerInput.releaseX != -1;
        screen.popupKey = key;
        switch (screen.screenId) {
            case InGameCanvas.SCREEN_CLAN:
                // When a tap and a key come in the same frame, the tap wins.
                if (tapped) {
                    clan.handlePointer();
                } else if (key != -1000) {
                    clan.handleKey(key);
                }
                break;
            case InGameCanvas.SCREEN_CLAN_CREATE:
                if (tapped) {
                    clan.handleCreatePointer();
                } else if (key != -1000) {
                    clan.handleCreateKey(key);
                }
                break;
            case InGameCanvas.SCREEN_CLAN_SKILLS:
                if (tapped) {
                    clan.handleSkillPointer();
                } else if (key != -1000) {
                    clan.handleSkillKey(key);
                }
                break;
            case InGameCanvas.SCREEN_CLAN_UPGRADE:
                if (tapped) {
                    clan.handleUpgradePointer();
                } else if (key != -1000) {
                    clan.handleUpgradeKey(key);
                }
                break;
            default:
                // Other screens leave both the key and the tap for the handlers after this.
                return false;
        }
        // The tap is used up only when a clan screen took it.
        if (tapped) {
            PointerInput.releaseX = -1;
            PointerInput.releaseY = -1;
            PointerInput.resetPointer();
        }
        return true;
    }

    /** 0 the member list, 1 the creation form, 2 the skill tree, 3 the upgrade screen, 4 disbanding. */
    private void openClanPart(int part) {
        switch (part) {
            case 0:
                screen.host = new UiPanel();
                screen.host.loadResource("/data/ui/clanList.bin");
                screen.listMode = InGameCanvas.MODE_CLAN_LIST;
                // If requestMembers returns false, the list panel is dropped and the screen does
                // not change.
                if (clan.requestMembers()) {
                    screen.setScreen(InGameCanvas.SCREEN_CLAN, true);
                } else {
                    screen.host = null;
                }
                break;
            case 1:
                screen.setScreen(InGameCanvas.SCREEN_CLAN_CREATE, true);
                break;
            case 2:
                clan.requestSkillList();
                // Keys wait until the tree arrives.
                waitFor((short) SKILL_TREE);
                screen.setScreen(InGameCanvas.SCREEN_CLAN_SKILLS, true);
                break;
            case 3:
                clan.requestClanStats();
                screen.setScreen(InGameCanvas.SCREEN_CLAN_UPGRADE, true);
                break;
            default:
                clan.requestDisband((byte) 0);
                break;
        }
    }

    /** Draws the clan's screen, or its parts while listed. */
    final void paintClan(Graphics g) {
        switch (screen.screenId) {
            case InGameCanvas.SCREEN_CLAN:
                clan.drawMembers(screen.host, screen.menu, g);
                break;
            case InGameCanvas.SCREEN_CLAN_CREATE:
                clan.drawCreate(g);
                break;
            case InGameCanvas.SCREEN_CLAN_SKILLS:
                clan.drawSkills(g);
                break;
            case InGameCanvas.SCREEN_CLAN_UPGRADE:
                clan.drawUpgrade(g);
                break;
            default:
                break;
        }
        if (clanParts != null) {
            clanParts.draw(g);
        }
    }

    /** Hands a clan reply to the ClanMenu method that reads it. */
    private void readClan(int id) {
        switch (id) {
            case SKILL_TREE:
                readSkillTree();
                break;
            case SKILL_DETAIL:
                detailLines.removeAllElements();
                detailColors.removeAllElements();
                for (int i = reader.readByte(); i > 0; i--) {
                    putLine(reader.readString(), reader.readInt());
                }
                // The popup opens at its first line.
                InGameCanvas.popupLine = 0;
                detailOpen = true;
                break;
            case 96:
                clan.onCreateResult();
                break;
            case 97:
                clan.onInviteSent();
                break;
            case 98:
                clan.onInvite();
                break;
            case 99:
                clan.onMembers();
                // The table selects its first row, as ClanMenu.selected starts on it.
                if (screen.host != null) {
                    screen.host.setFocus(screen.host.selectedId);
                }
                break;
            case 100:
                clan.onPromote();
                break;
            case 101:
                clan.onDemote();
                break;
            case 102:
                clan.onRemove();
                break;
            case 103:
                clan.onDisband();
                break;
            case 104:
                clan.onClanUpdate();
                break;
            case 105:
                clan.onLeave();
                break;
            case 106:
                clan.onSkillList();
                break;
            case 107:
                clan.onClanStats();
                break;
            case 225:
                clan.onSkills();
                break;
            case 226:
                clan.onUpgrade();
                break;
            case 227:
                clan.onSkillUpgrade();
                break;
            case 228:
                clan.onSkillLearn();
                break;
            case 252:
                clan.onClanInfo();
                break;
            case 254:
                clan.onNewsResult();
                break;
            case 276:
                clan.onTransfer();
                break;
            default:
                // 296 is the only id handle sends here without its own case.
                clan.onToggleResult();
                break;
        }
    }

    /** The tree replaces the clan's, keeping the selected cell when it is still there. */
    private void readSkillTree() {
        NamedEntryTable tree = new NamedEntryTable();
        tree.byName = new java.util.Hashtable();
        String first = null;
        for (int i = reader.readByte(); i > 0; i--) {
            SkillNode cell = new SkillNode();
            // The cell's id is used as a string key.
            String key = String.valueOf(reader.readShort());
            cell.name = reader.readString();
            cell.column = reader.readByte();
            cell.row = reader.readByte();
            cell.requiredLevel = reader.readShort();
            cell.itemId = reader.readShort();
            for (int side = 0; side < 4; side++) {
                cell.neighbors[side] = reader.readShort();
            }
            tree.byName.put(key, cell);
            first = first == null ? key : first;
        }
        clan.skillTree = tree;
        // The selection stays on its cell when the cell is still in the new tree. Otherwise it
        // moves to the first cell received, or to null when the tree is empty.
        if (clan.selectedKey == null || tree.byName.get(clan.selectedKey) == null) {
            clan.selectedKey = first;
        }
        clan.selectedCell = (SkillNode) tree.byName.get(clan.selectedKey);
    }

    /** What a confirmed clan question does; false for a code that is not the clan's. */
    private boolean confirmClan(int code) {
        switch (code) {
            case 102:
                clan.requestRemove(clan.selected);
                break;
            case 103:
                clan.requestDisband((byte) 1);
                break;
            case 105:
                clan.requestLeave();
                break;
            case 226:
                clan.requestUpgrade((byte) 1);
                break;
            case 227:
                clan.requestSkillUpgrade(clan.selectedKey, (byte) 1);
                break;
            case 228:
                clan.requestSkillLearn(clan.selectedKey, (byte) 1);
                break;
            case 276:
                clan.requestTransfer(clan.selected);
                break;
            default:
                return false;
        }
        return true;
    }

    /** Asks for a clan skill's description at a level; the detail popup opens with it. */
    final void requestSkillDetail(short id, short level) {
        writer.reset();
        writer.writeShort(id);
        writer.writeShort(level);
        connection.send(SKILL_DETAIL, writer.toBytes());
    }

    /** A line of the detail popup. */
    final void putLine(String text, int color) {
        detailLines.addElement(text);
        detailColors.addElement(new Integer(color));
    }

    /** The icon of a kind (5 a clan skill) for the detail popup, into cache as loadIcons puts it. */
    final void loadIcon(byte kind, short id) {
        loadIcons(kind, new short[]{id}, false);
    }

    /**
     * The icons of a kind (an item tier, 5 the clan skills) for the quick slots and the skill rows:
     * each the cell of that number in the kind's icon sheet (GameData.iconSheets), into cache under its
     * number. Only the skill rows pass replace true; the icons are put either way.
     */
    final void loadIcons(byte kind, short[] icons, boolean replace) {
        String sheet = String.valueOf(GameData.iconSheets[kind]);
        Context context = (Context) ResourceCache.acquire(ResourceCache.TYPE_CONTEXT, sheet, false);
        if (context != null) {
            // cache is replaced with the map loadInto returns. Every acquire here is matched by a
            // release.
            cache = context.loadInto(icons, cache);
            ResourceCache.release(ResourceCache.TYPE_CONTEXT, sheet);
        }
    }

    /** The player's side of a learned clan skill: the contribution left. */
    final void readPlayerUpdate(PacketBuffer in) {
        player.contribution = in.readInt();
    }
}
