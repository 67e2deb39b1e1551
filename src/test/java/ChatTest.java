/*
 * Opens DataEntryForm parts from the world screen's in-game menu, fills their text fields and
 * fires their commands directly. It then checks two sides: chat lines and notices in the client's
 * GameSession, and what the second player's Peer socket receives. Setup creates two accounts with
 * roles, logs Hero in through the client and joins Mate over a raw socket, so the server has both
 * online. Tests run in name order and rely on earlier ones: the friend list d opens is where e
 * picks Mate, g mails the friend chosen from that list, and f's team needs Mate online. Helpers
 * wait on the current Displayable, since each form and alert replaces the canvas until it closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;
import standin.StandIn;

/**
 * Chat, private messages, mail, friends, blacklist and team (DataEntryForm types 1-3, 5, 6, 8, 11)
 * from the world screen's in-game menu, with a second player ("Mate") online on a socket of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Mate's connection, opened after Hero has entered the world and kept for the whole class.
     */
    static Peer mate;

    @BeforeClass
    public static void enterTheWorldWithAMateOnline() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("talker", new StandIn.Login.Account(30000, "secret3"));
        // Each account gets a role on the game server; Mate's role id is needed for the raw join
        // below.
        Emulator.server.gameServer.addRole(30000, "Hero", 0, 0, 0);
        Emulator.server.login.accounts.put("mate", new StandIn.Login.Account(30001, "secret4"));
        GameServer.Role role = Emulator.server.gameServer.addRole(30001, "Mate", 1, 0, 0);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("talker", "secret3");
        // Hero is on the world screen before Mate joins.
        WorldTest.enter();
        mate = new Peer(30001, "secret4", role.id);
    }

    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    static Display display() {
        return Display.getDisplay(Emulator.midlet);
    }

    /** Picks entry n (1-based digit) of the in-game menu, then entry m of the part's list (0 none). */
    static void openPart(int n, int m) throws Exception {
        // -6 opens the in-game menu; 48 + n is the character code of digit n, so it picks entry n.
        Emulator.gameKey(-6);
        Emulator.gameKey(48 + n);
        if (m > 0) {
            // The second digit is sent only once formMenu is set, so it picks from the part's
            // list.
            Emulator.waitFor("the part's list", () -> game().formMenu != null);
            Emulator.gameKey(48 + m);
        }
    }

    static DataEntryForm form() throws Exception {
        // Each form replaces the canvas, so this waits until one is current and returns it.
        Emulator.waitFor("a form", () -> display().getCurrent() instanceof DataEntryForm);
        return (DataEntryForm) display().getCurrent();
    }

    static void type(DataEntryForm form, String field, String text) throws Exception {
        ((TextField) Emulator.field(form, field)).setString(text);
    }

    static String text(DataEntryForm form, String field) throws Exception {
        return ((TextField) Emulator.field(form, field)).getString();
    }

    static void press(DataEntryForm form, String command) throws Exception {
        // Calls the form's listener with one of its own Command fields, as pressing that command
        // would.
        form.commandAction((Command) Emulator.field(form, command), form);
    }

    /** The alert a refused form shows; its timeout returns to the form. */
    static String alertOver(DataEntryForm form) throws Exception {
        // Reads the alert's text, then waits until its timeout puts the same form back, so the
        // caller can keep editing it.
        Emulator.waitFor("an alert", () -> display().getCurrent() instanceof Alert);
        String text = ((Alert) display().getCurrent()).getString();
        Emulator.waitFor("the form again", () -> display().getCurrent() == form);
        return text;
    }

    static void waitForCanvas() throws Exception {
        Emulator.waitFor("the world screen", () -> display().getCurrent() == Emulator.midlet.inGameCanvas);
    }

    /** Waits for a chat line on the world screen with the given channel and text. */
    static void seen(int channel, String sender, String text) throws Exception {
        Emulator.waitFor("chat line " + text, () -> {
            // A line matches only when channel, sender and text are all equal; the channel is the
            // message's kind.
            for (Object o : game().messages) {
                ChatMessage m = (ChatMessage) o;
                if (m.kind == channel && m.sender.equals(sender) && m.text.equals(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Sends text on a chat channel (1-based entry of the chat list) through the chat form. */
    static void chat(int entry, String text) throws Exception {
        // Entry 3 of the in-game menu is chat; the entry argument chooses the channel from its
        // list.
        openPart(3, entry);
        DataEntryForm form = form();
        type(form, "secondField", text);
        press(form, "sendCommand");
        waitForCanvas();
    }

    @Test
    public void a_aChatMessageOnEachOpenChannelComesBackToTheSenderAndReachesTheOthers() throws Exception {
        // Channels 4 to 6 each carry a line back to Hero's screen and on to Mate as a CHAT
        // message.
        for (int channel = 4; channel <= 6; channel++) {
            chat(channel, "hello " + channel);
            seen(channel, "Hero", "hello " + channel);
            mate.await(GameSession.CHAT, "hello " + channel);
        }
        // Channel 3 is only checked on Hero's side.
        chat(3, "clan news");
        seen(3, "Hero", "clan news");
        // The draft keeps the last text sent on an open channel, "hello 6", and not the channel 3
        // line.
        assertEquals("an open channel's text is offered again", "hello 6", game().chatDraft);
    }

    @Test
    public void a_aClosedChatSwitchHidesItsChannel() throws Exception {
        // Opens entry 2 of the in-game menu and toggles the first switch of its list; the
        // assertion confirms that the national chat switch closed.
        Emulator.gameKey(-6);
        Emulator.gameKey(50);
        Emulator.gameKey(-4);
        Emulator.gameKey(49);
        Emulator.gameKey(-7);
        assertFalse("the national chat switch closed", GameData.isTabOpen((byte) 1, (byte) 0));
        chat(5, "unheard");
        // The line on channel 5 still reaches Mate, so only Hero's display of it is switched off.
        mate.await(GameSession.CHAT, "unheard");
        // A line on channel 6 is sent and awaited, so the check below runs after the server has
        // answered both.
        chat(6, "heard");
        seen(6, "Hero", "heard");
        for (Object o : game().messages) {
            assertFalse(((ChatMessage) o).text.equals("unheard"));
        }
        // Reopened so later tests see channel 5 again.
        GameData.setTabOpen((byte) 1, (byte) 0, true);
    }

    @Test
    public void b_anEmoticonIsInsertedIntoTheChatText() throws Exception {
        openPart(3, 4);
        DataEntryForm form = form();
        type(form, "secondField", "smile");
        press(form, "expressionCommand");
        Emulator.waitFor("the emoticons", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_EMOTICONS);
        // Digit 2 picks the second emoticon, whose code =01 is appended to the typed text.
        Emulator.gameKey(50);
        form = form();
        assertEquals("smile=01", text(form, "secondField"));
        press(form, "sendCommand");
        seen(4, "Hero", "smile=01");
        // emoticonAt finds the code at index 5, just after the five letters of "smile", and gives
        // emoticon 1.
        assertEquals(1, GameSession.emoticonAt("smile=01", 5));
        assertEquals("", InGameCanvas.chatText);
    }

    @Test
    public void b_anEmoticonPastTheFieldsSizeIsLeftOut() throws Exception {
        // Text of 49 characters; the assertion below shows picking an emoticon leaves this text
        // unchanged.
        String full = new String(new char[49]).replace('\0', 'a');
        openPart(3, 4);
        DataEntryForm form = form();
        type(form, "secondField", full);
        press(form, "expressionCommand");
        Emulator.waitFor("the emoticons", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_EMOTICONS);
        Emulator.gameKey(50);
        form = form();
        assertEquals(full, text(form, "secondField"));
        press(form, "backCommand");
        waitForCanvas();
    }

    @Test
    public void c_anEquippedItemIsShownInTheChatText() throws Exception {
        openPart(3, 1);
        DataEntryForm form = form();
        type(form, "firstField", "Mate");
        type(form, "secondField", "look");
        // The set command lists Hero's equipped items; picking item 1 appends [Меч] and keeps the
        // recipient.
        press(form, "showSetCommand");
        Emulator.waitFor("the equipped items", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_EQUIPPED);
        assertEquals("1.Меч", game().formMenu.items[0]);
        Emulator.gameKey(49);
        form = form();
        assertEquals("the recipient is kept", "Mate", text(form, "firstField"));
        assertEquals("look[Меч]", text(form, "secondField"));
        press(form, "sendCommand");
        // Private messages show on channel 1 and also reach Mate.
        seen(1, "Hero", "look[Меч]");
        mate.await(GameSession.CHAT, "look[Меч]");
    }

    @Test
    public void d_aFriendAndABlacklistedPlayerAreAddedAndTheFriendListShown() throws Exception {
        // Part 5 holds entry 2 for adding a friend, entry 3 for the blacklist and entry 1 for
        // showing the friend list.
        openPart(5, 2);
        DataEntryForm form = form();
        type(form, "firstField", "Mate");
        press(form, "submitCommand");
        waitForCanvas();
        Emulator.waitFor("the notice", () -> game().messageVisible);
        assertEquals("Mate теперь в списке друзей", game().errorMessage);
        // Dismisses the notice before the next menu is opened.
        Emulator.gameKey(-5);
        // Rude only needs to exist on the server to be blacklisted.
        Emulator.server.gameServer.addRole(30002, "Rude", 0, 0, 0);
        openPart(5, 3);
        form = form();
        type(form, "firstField", "Rude");
        press(form, "submitCommand");
        Emulator.waitFor("the notice", () -> game().messageVisible);
        assertEquals("Rude теперь в черном списке", game().errorMessage);
        Emulator.gameKey(-5);
        openPart(5, 1);
        Emulator.waitFor("the friend list", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_FRIEND_LIST);
        assertEquals("1.Mate", game().formMenu.items[0]);
        assertEquals(2, game().formMenu.items.length);
    }

    @Test
    public void e_aPrivateMessageToAFriendReachesHim() throws Exception {
        // The friend list from test d is still open, and digit 1 picks Mate, opening a private
        // message form with his name filled in.
        Emulator.gameKey(49);
        DataEntryForm form = form();
        assertEquals("Mate", text(form, "firstField"));
        type(form, "secondField", "just you");
        press(form, "sendCommand");
        waitForCanvas();
        seen(1, "Hero", "just you");
        mate.await(GameSession.CHAT, "just you");
    }

    @Test
    public void f_aTeamInviteMakesATeamThatChats() throws Exception {
        // Entry 2 of the team part is refused with an alert while Hero has no team.
        openPart(6, 2);
        DataEntryForm form = form();
        type(form, "secondField", "team?");
        press(form, "sendCommand");
        assertEquals("Вы не можете отдаватькоманду команда новости!", alertOver(form));
        press(form, "backCommand");
        waitForCanvas();
        openPart(6, 1);
        form = form();
        type(form, "firstField", "Mate");
        press(form, "submitCommand");
        // Inviting Mate forms a two-member team with Hero first, and Mate receives a TEAM message
        // naming Hero.
        Emulator.waitFor("the team", () -> game().teamMembers.size() == 2);
        assertEquals("Hero", game().teamMembers.elementAt(0));
        mate.await(GameSession.TEAM, "Hero");
        // Chat entry 2 is the team channel.
        chat(2, "team!");
        seen(2, "Hero", "team!");
        mate.await(GameSession.CHAT, "team!");
    }

    @Test
    public void g_mailToAFriendChosenFromTheFriendList() throws Exception {
        // Entry 4 opens the mail form at once, with no list.
        openPart(4, 0);
        DataEntryForm form = form();
        type(form, "firstField", "Hi");
        type(form, "thirdField", "a letter");
        // Choosing a recipient from the friend list keeps the subject and body already typed.
        press(form, "selectFriendCommand");
        Emulator.waitFor("the friend list", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_FRIEND_LIST);
        Emulator.gameKey(49);
        form = form();
        assertEquals("Hi", text(form, "firstField"));
        assertEquals("Mate", text(form, "secondField"));
        assertEquals("a letter", text(form, "thirdField"));
        press(form, "submitCommand");
        waitForCanvas();
        Emulator.waitFor("the notice", () -> game().messageVisible);
        assertEquals("Письмо для Mate отправлено", game().errorMessage);
        mate.await(GameSession.MAIL_IN, "a letter");
        Emulator.gameKey(-5);
        // Mate's MAIL body is subject, recipient and text; Hero shows it on channel 8 as "Re:
        // thanks".
        mate.send(GameSession.MAIL, "Re", "Hero", "thanks");
        seen(8, "Mate", "Re: thanks");
    }

    @Test
    public void h_eachFormsChecksShowTheirMessages() throws Exception {
        openPart(3, 1);
        DataEntryForm form = form();
        // An empty form reports the missing content first, then the missing recipient once text is
        // typed.
        press(form, "sendCommand");
        assertEquals("Введите отдавать контент!", alertOver(form));
        type(form, "secondField", "x");
        press(form, "sendCommand");
        assertEquals("Введите объекта отправить!", alertOver(form));
        press(form, "backCommand");
        waitForCanvas();
        // Each row gives the menu entry, the list entry and the refusal shown when Hero names
        // himself.
        String[][] self = {{"6", "1", "Команда не сделать приглашение"}, {"5", "2", "Не могу добавить себя в список друзей"},
            {"5", "3", "Не могу добавить себя в черный список"}};
        for (String[] check : self) {
            openPart(Integer.parseInt(check[0]), Integer.parseInt(check[1]));
            form = form();
            press(form, "submitCommand");
            // An empty name field is refused before the self check.
            assertEquals("Введите!", alertOver(form));
            type(form, "firstField", "Hero");
            press(form, "submitCommand");
            assertEquals(check[2], alertOver(form));
            press(form, "backCommand");
            waitForCanvas();
        }
        openPart(4, 0);
        form = form();
        type(form, "firstField", "Hi");
        type(form, "secondField", "Nobody");
        type(form, "thirdField", "lost");
        press(form, "submitCommand");
        assertEquals("mail to no one stays on the form", "Нет игрока Nobody", alertOver(form));
        press(form, "backCommand");
        waitForCanvas();
        // Backing out of the mail form after the refusal leaves no mail form marked open.
        assertFalse(Emulator.midlet.inGameCanvas.mailFormOpen);
    }

    @Test
    public void i_theGmFormOpensAndCloses() throws Exception {
        // Chat entry 7 opens a form with GM prefilled as the recipient.
        openPart(3, 7);
        DataEntryForm form = form();
        assertEquals("GM", text(form, "firstField"));
        press(form, "backCommand");
        waitForCanvas();
        assertSame(Emulator.midlet.inGameCanvas, display().getCurrent());
    }

    /** A second player on the game socket, keeping what the server sends it. */
    static final class Peer {
        /**
         * The reader thread adds to this list while await iterates over it on the test thread,
         * which CopyOnWriteArrayList permits without locking.
         */
        final List<Object[]> received = new CopyOnWriteArrayList<>();
        final DataOutputStream out;

        Peer(int account, String password, int role) throws Exception {
            // Connects to the same game socket the client uses, found from the server's gameSocket
            // field.
            ServerSocket game = (ServerSocket) Emulator.field(Emulator.server, "gameSocket");
            Socket socket = new Socket("127.0.0.1", game.getLocalPort());
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Each frame is an unsigned short id, an unsigned short body length and the body. The
            // whole body is decoded as one UTF-8 string, so any length prefixes inside it stay in
            // the text, which is why await matches with contains.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int id = in.readUnsignedShort();
                        byte[] body = new byte[in.readUnsignedShort()];
                        in.readFully(body);
                        received.add(new Object[]{id, new String(body, StandardCharsets.UTF_8)});
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // Daemon, so the blocked reader does not keep the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
            // Joins with account, password and role, then waits for the reply naming Mate before
            // the constructor returns.
            send(GameSession.JOIN, account, password, role);
            await(GameSession.JOIN, "Mate");
        }

        void send(int id, int account, String password, int role) throws Exception {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bytes);
            // The join body is an int account, the password as UTF and an int role.
            body.writeInt(account);
            body.writeUTF(password);
            body.writeInt(role);
            write(id, bytes);
        }

        void send(int id, String... texts) throws Exception {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bytes);
            for (String text : texts) {
                // writeUTF puts a 2-byte length before each string's bytes.
                body.writeUTF(text);
            }
            write(id, bytes);
        }

        void write(int id, java.io.ByteArrayOutputStream bytes) throws Exception {
            // The header writes id and size as shorts, and writeShort keeps only the low 16 bits,
            // so a body must stay below 65536 bytes.
            out.writeShort(id);
            out.writeShort(bytes.size());
            out.write(bytes.toByteArray());
            out.flush();
        }

        /** Waits for a message of that id whose body holds the text. */
        void await(int id, String text) throws Exception {
            // Polls every message received so far, so a message that arrived before the call still
            // counts.
            Emulator.waitFor("the mate receiving " + text, () -> {
                for (Object[] message : received) {
                    if ((Integer) message[0] == id && ((String) message[1]).contains(text)) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
