import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/**
 * The clan through the in-game menu's clan entry, with a second account ("Mate") in the game on
 * a socket of its own: an invitation answered, leaving, creating, the member list and its menu,
 * clan info and news, management, skills and disbanding.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClanTest {
    static GameServer.Role lead;
    static GameServer.Role mate;
    /**
     * Opened once in the setup and shared, so Mate's connection lasts across all tests.
     */
    static Peer peer;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        // Must run first: it creates Emulator.server, whose account and role tables the next lines
        // fill before any login is attempted.
        Emulator.start();
        Emulator.server.login.accounts.put("clanlead", new standin.StandIn.Login.Account(30001, "secret1"));
        Emulator.server.login.accounts.put("clanmate", new standin.StandIn.Login.Account(30002, "secret2"));
        // Roles are added under the same account numbers as the logins above, so each login finds
        // its role.
        lead = games().addRole(30001, "Lead", 0, 0, 0);
        mate = games().addRole(30002, "Mate", 1, 1, 1);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("clanlead", "secret1");
        WorldTest.enter();
        // Mate joins only after Lead is in the world; the constructor returns once the server has
        // answered JOIN.
        peer = new Peer(30002, "secret2", mate.id);
    }

    static GameServer games() {
        return Emulator.server.gameServer;
    }

    /**
     * Read through the MIDlet on each call rather than cached, since the in-game canvas is null
     * until login has finished.
     */
    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    static ClanMenu clan() {
        return game().clan;
    }

    /** The second account's own connection, speaking GameConnection's framing. */
    static final class Peer {
        /**
         * One socket per Peer; in and out wrap its two streams and are used only by send and
         * expect on the test thread.
         */
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        /**
         * LOGIN and JOIN go out back to back with the same credentials, JOIN adding the role id.
         */
        Peer(int account, String password, int role) throws Exception {
            socket = new Socket("127.0.0.1", ((java.net.ServerSocket) Emulator.field(Emulator.server, "gameSocket")).getLocalPort());
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // LOGIN's reply is not awaited; expect discards it while it scans for JOIN.
            send(GameSession.LOGIN, w -> {
                w.writeInt(account);
                w.writeUTF(password);
            });
            send(GameSession.JOIN, w -> {
                w.writeInt(account);
                w.writeUTF(password);
                w.writeInt(role);
            });
            // Blocks at most as long as expect's read timeout allows, so a server that never lets
            // Mate join fails the setup instead of hanging it.
            expect(GameSession.JOIN);
        }

        /**
         * Lets a caller write a body as a lambda; send runs it into a buffer first, so the length
         * is known before the header goes out.
         */
        interface Body {
            void write(DataOutputStream w) throws Exception;
        }

        /**
         * A frame is a two-byte id, a two-byte body length, then the body. For example, send(97,
         * writeUTF("Lead")) buffers 2 length bytes plus 4 characters, so it writes id 97, length
         * 6, then those 6 bytes: 10 bytes in all.
         */
        void send(int id, Body body) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bytes));
            out.writeShort(id);
            // Written as two bytes and read back unsigned in expect, so body lengths up to 65535
            // round-trip.
            out.writeShort(bytes.size());
            out.write(bytes.toByteArray());
            // Flushed per message so the server has each request before the test starts waiting on
            // its reply.
            out.flush();
        }

        /** The body of the next message of that id, skipping others. */
        DataInputStream expect(int id) throws Exception {
            // Each read may wait 10 seconds; a silent server makes it throw SocketTimeoutException
            // and fail the test, though a steady stream of other messages keeps it waiting longer.
            socket.setSoTimeout(10000);
            while (true) {
                int got = in.readUnsignedShort();
                // The body is read whole even when its id is not wanted, so the next read starts
                // on a header; skipped messages are gone for later calls.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (got == id) {
                    // Callers read fields from the start of the body, such as the result byte the
                    // clan requests answer with.
                    return new DataInputStream(new java.io.ByteArrayInputStream(body));
                }
            }
        }
    }

    /** From the world: the in-game menu, its clan entry, then the clan's part. */
    static void openPart(int part) throws Exception {
        // The left soft key opens the in-game menu and '7' its clan entry. The part's digit is '1'
        // + part, so part 0 sends 49 ('1') and part 4 sends 53 ('5').
        Emulator.gameKey(-6);
        Emulator.gameKey('7');
        // Checking the clan submenu first makes sure the digit lands there and not in the main
        // menu.
        assertNotNull(game().clanParts);
        Emulator.gameKey('1' + part);
    }

    /** Waits until no reply is awaited. */
    static void settle() throws Exception {
        // All three must hold at once: the session is out of MODE_SEND, is not loading, and
        // waitingFor is back at -1. Emulator.waitFor gives up after 15 seconds. The short sleep
        // lets the canvas draw what the reply changed before assertions read it.
        Emulator.waitFor("the reply", () -> game().state != GameSession.MODE_SEND && !game().loading && game().waitingFor == -1);
        Thread.sleep(200);
    }

    /** The notice shown, which the next key closes. */
    static String notice() throws Exception {
        // Settling first ties the notice to the reply just awaited, not to one still pending.
        settle();
        Emulator.waitFor("a notice", () -> game().messageVisible);
        // Read before the fire key that closes the notice.
        String text = game().errorMessage;
        Emulator.gameKey(-5);
        return text;
    }

    /** Fills the DataEntryForm the clan opened and submits it. */
    static void typeInForm(String text) throws Exception {
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet);
        // commandAction is called directly with the form's private submitCommand, as if the user
        // chose it. Only firstField is filled. Waiting for the canvas to come back ensures the
        // next key reaches the game.
        Emulator.waitFor("the form", () -> display.getCurrent() instanceof DataEntryForm);
        DataEntryForm form = (DataEntryForm) display.getCurrent();
        ((javax.microedition.lcdui.TextField) Emulator.field(form, "firstField")).setString(text);
        form.commandAction((javax.microedition.lcdui.Command) Emulator.field(form, "submitCommand"), form);
        Emulator.waitFor("the canvas back", () -> display.getCurrent() == Emulator.midlet.inGameCanvas);
    }

    @Test
    public void a_anInvitationIsAnsweredNoThenYes() throws Exception {
        // Exactly the clan cost, so Mate's create request (96, title then code) is paid for and
        // answered with 1.
        games().money.put(mate.id, (int) GameServer.CLAN_COST);
        peer.send(96, w -> {
            w.writeUTF("Foxes");
            w.writeUTF("F");
        });
        assertEquals(1, peer.expect(96).readByte());
        // 97 invites by role name; reply byte 1 confirms it, and Lead's session queues the
        // invitation in entryCodes.
        peer.send(97, w -> w.writeUTF("Lead"));
        assertEquals(1, peer.expect(97).readByte());
        Emulator.waitFor("the invitation", () -> !((java.util.Vector) Emulator.field(game(), "entryCodes")).isEmpty());
        // The right soft key declines. Nothing comes back to wait for, hence the fixed sleep
        // before checking that neither side recorded a clan.
        Emulator.gameKey(-7);
        Thread.sleep(300);
        assertNull(games().clanOf(lead.id));
        assertEquals(-1, game().player.clanId);
        // A second invitation, this time accepted with fire; the 97 reply is only drained.
        peer.send(97, w -> w.writeUTF("Lead"));
        peer.expect(97);
        Emulator.waitFor("the invitation", () -> !((java.util.Vector) Emulator.field(game(), "entryCodes")).isEmpty());
        Emulator.gameKey(-5);
        Emulator.waitFor("the clan state", () -> game().player.clanId != -1);
        assertEquals("Foxes", game().player.clanTitle);
        assertEquals("F", game().player.clanCode);
        // A joiner starts at rank 3, while the founder in c gets 0; lower numbers rank higher, as
        // the promotions in g and k show.
        assertEquals(3, game().player.clanRank);
        assertEquals("Foxes", games().clanOf(lead.id).name);
    }

    @Test
    public void b_aMemberIsRefusedTheOfficersEntriesAndLeaves() throws Exception {
        // Lead is in Foxes as an ordinary member, and Mate is the only other member.
        openPart(0);
        settle();
        assertEquals(InGameCanvas.SCREEN_CLAN, Emulator.midlet.inGameCanvas.screenId);
        assertEquals(2, clan().members.size());
        Emulator.gameKey(-6);
        // In the member menu's colorIndexes, entry 5 (the sixth, management) carries colour index
        // 5, the greyed look for entries Lead's rank may not use.
        assertEquals("the officers' entries greyed", 5, ((byte[]) Emulator.field(Emulator.midlet.inGameCanvas.menu, "colorIndexes"))[5]);
        Emulator.gameKey('6');
        assertEquals("У вас нет разрешения", notice());
        Emulator.gameKey('1');
        assertEquals("У вас нет разрешения", notice());
        // '7' switches the canvas to subState 1; the two fire presses that follow end in the leave
        // notice.
        Emulator.gameKey('7');
        assertEquals(1, Emulator.midlet.inGameCanvas.subState);
        Emulator.gameKey(-5);
        Emulator.gameKey(-5);
        assertEquals("Вышли!", notice());
        assertEquals(-1, game().player.clanId);
        // Only Lead leaves: Foxes stays with Mate alone, which k relies on.
        assertEquals(1, games().clanOf(mate.id).members.size());
        Emulator.gameKey(-7);
        Emulator.gameKey(-7);
        // Two right soft keys back out of the clan screens to screen 10, where the next test
        // starts from.
        assertEquals(10, Emulator.midlet.inGameCanvas.screenId);
    }

    @Test
    public void c_aClanIsCreatedWhenItsCostIsPaid() throws Exception {
        // One short of the cost, so the first pass is refused; the second, after topping up to
        // CLAN_COST + 500, succeeds.
        games().money.put(lead.id, (int) GameServer.CLAN_COST - 1);
        for (int paid = 0; paid < 2; paid++) {
            openPart(1);
            assertEquals(InGameCanvas.SCREEN_CLAN_CREATE, Emulator.midlet.inGameCanvas.screenId);
            // Up to the title row, where '#' opens its form; then down to the code row and '#'
            // again; the left soft key submits both.
            Emulator.gameKey(-1);
            Emulator.gameKey(35);
            typeInForm("Wolves");
            Emulator.gameKey(-2);
            Emulator.gameKey(35);
            typeInForm("W");
            Emulator.gameKey(-6);
            if (paid == 0) {
                assertEquals("Недостаточно денег", notice());
                assertEquals(-1, game().player.clanId);
                games().money.put(lead.id, (int) GameServer.CLAN_COST + 500);
            }
        }
        // Paying leaves 500 on both client and server: (CLAN_COST + 500) - CLAN_COST.
        assertEquals("Успешно создан!", notice());
        assertEquals("Wolves", game().player.clanTitle);
        assertEquals("W", game().player.clanCode);
        assertEquals(0, game().player.clanRank);
        assertEquals(500, game().player.money);
        assertEquals(500, (int) games().money.get(lead.id));
    }

    static InGameCanvas canvas() {
        return Emulator.midlet.inGameCanvas;
    }

    /**
     * ClanMenu's private state, read by reflection. These tests use 0 for the member list, 1 for
     * its menu, 3 for player info, 4 for management and 5 for clan info.
     */
    static int state() throws Exception {
        return ((Number) Emulator.field(clan(), "state")).intValue();
    }

    /**
     * The list is the host's first child; the cast throws if any other view is there.
     */
    static TableView table() {
        return (TableView) canvas().host.getChild((byte) 0);
    }

    @Test
    public void d_theMemberListIsPagedWithOnlineMembersWhite() throws Exception {
        GameServer.Clan wolves = games().clanOf(lead.id);
        // Eleven more roles, M1 to M11, under one account make 12 members, so the list needs two
        // pages of 10.
        for (int i = 1; i <= 11; i++) {
            games().addMember(wolves, games().addRole(30003, "M" + i, 2, 0, 2).id);
        }
        openPart(0);
        settle();
        assertEquals(10, clan().members.size());
        assertEquals(10, table().getRowCount());
        assertEquals("Lead(1Ур)", table().getRow(0)[0].caption[0]);
        assertEquals("Глава", table().getRow(0)[1].caption[0]);
        // 16777215 is 0xFFFFFF, white for Lead, who is connected; 8947848 is 0x888888, grey for
        // M1, who has no connection.
        assertEquals(16777215, table().getRow(0)[0].colors[0]);
        assertEquals(8947848, table().getRow(1)[0].colors[0]);
        // Right turns to the second page: 12 - 10 = 2 rows, starting at M10, since Lead and M1 to
        // M9 filled the first page.
        Emulator.gameKey(-4);
        settle();
        assertEquals(2, clan().members.size());
        assertEquals("M10", table().getRow(0)[0].caption[0].substring(0, 3));
        // Left turns back to the first page of 10.
        Emulator.gameKey(-3);
        settle();
        assertEquals(10, clan().members.size());
        Emulator.gameKey(-2);
        assertEquals(1, clan().selected);
        assertEquals(1, table().getSelectedRow());
        // Rows are hit at y = 30 + row * 20 + 5, taking the table's top at 30 and its rows as 20
        // pixels high: y = 95 lands in row 3, and y = 55 in row 1.
        tap(60, 30 + 3 * 20 + 5);
        assertEquals("a tapped row is selected", 3, clan().selected);
        // The bottom-left corner of the 360x360 screen is the left soft key's area.
        tap(10, 345);
        assertEquals("the left soft key opens the member menu", 1, state());
        Emulator.gameKey(-7);
        tap(60, 30 + 20 + 5);
        assertEquals(1, clan().selected);
    }

    /**
     * Unlike Emulator.gameTap, this waits only 300 ms after the release.
     */
    static void tap(int x, int y) throws Exception {
        canvas().pointerPressed(x, y);
        canvas().pointerReleased(x, y);
        Thread.sleep(300);
    }

    @Test
    public void e_theMemberMenuEntries() throws Exception {
        // Row 1 (M1) is still selected from d; the left soft key opens the member menu and '4'
        // opens its player info.
        Emulator.gameKey(-6);
        Emulator.gameKey('4');
        assertEquals("player info", 3, state());
        Emulator.gameKey(-7);
        // '1' invites by name; Mate already belongs to Foxes, so the server refuses.
        Emulator.gameKey('1');
        typeInForm("Mate");
        assertEquals("Игрок уже в клане", notice());
        Emulator.gameKey('2');
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet);
        Emulator.waitFor("the message form", () -> display.getCurrent() instanceof DataEntryForm);
        assertEquals(2, Emulator.field(display.getCurrent(), "formType"));
        // resumeGame returns to the canvas without submitting the message form.
        canvas().resumeGame();
        Emulator.gameKey('3');
        // M1 has no connection, so '3' shows the offline notice.
        assertEquals("Игрок M1 не в сети", notice());
        Emulator.gameKey('8');
        assertEquals("M1 теперь в списке друзей", notice());
        Emulator.gameKey(-6);
        Emulator.gameKey('9');
        assertEquals("M1 теперь в черном списке", notice());
        // After the blacklist notice the clan is back on its list.
        assertEquals(0, state());
    }

    @Test
    public void f_clanInfoAndItsNews() throws Exception {
        // infoRows may be filled after the reply settles, hence its own wait.
        Emulator.gameKey(-6);
        Emulator.gameKey('5');
        settle();
        assertEquals(5, state());
        assertEquals("Wolves", clan().clanName);
        // 12 is Lead plus M1 to M11.
        assertEquals(12, clan().memberCount);
        Emulator.waitFor("the info rows", () -> clan().infoRows != null);
        assertEquals("W", clan().infoRows[1][1]);
        // The left soft key on clan info opens the news form; the text ends up on the server's
        // clan.
        Emulator.gameKey(-6);
        typeInForm("Hello");
        assertEquals("Успешно!", notice());
        assertEquals("Hello", games().clanOf(lead.id).news);
        // Back lands on the member menu (state 1), not the list.
        Emulator.gameKey(-7);
        assertEquals(1, state());
    }

    /**
     * Searches every account's roles for one with this name whose id matches a member of Lead's
     * current clan. Returns null when none matches, which the removal checks rely on; duplicate
     * names resolve to the first member in clan order.
     */
    static GameServer.Member member(String name) {
        for (GameServer.Member member : games().clanOf(lead.id).members) {
            if (games().roles.values().stream().flatMap(java.util.List::stream)
                    .anyMatch(role -> role.id == member.roleId && role.name.equals(name))) {
                return member;
            }
        }
        return null;
    }

    /** From the member menu: the list, the row, the member menu and its management entry. */
    static void manage(int row) throws Exception {
        // At most three right soft keys back to the list. The bound makes a screen that ignores
        // the key fail the assert instead of looping.
        for (int i = 0; i < 3 && state() != 0; i++) {
            Emulator.gameKey(-7);
        }
        assertEquals(0, state());
        // Up and down move the selection one row per press; from row 3 to row 1 takes two ups.
        while (clan().selected > row) {
            Emulator.gameKey(-1);
        }
        while (clan().selected < row) {
            Emulator.gameKey(-2);
        }
        Emulator.gameKey(-6);
        // '6' on the member menu is management (state 4).
        Emulator.gameKey('6');
        assertEquals(4, state());
    }

    @Test
    public void g_managementByRank() throws Exception {
        manage(1);
        // '1' toggles the member's flag, shown in column 2 and stored as 1.
        Emulator.gameKey('1');
        settle();
        assertEquals("Да", table().getRow(1)[2].caption[0]);
        assertEquals(1, member("M1").flag);
        // Two promotions make M1 an officer and a third is refused; one demotion then leaves rank
        // 2, so each step moves one rank.
        Emulator.gameKey('2');
        assertEquals("Повышен!", notice());
        Emulator.gameKey('2');
        assertEquals("Повышен!", notice());
        assertEquals("Заместитель", table().getRow(1)[1].caption[0]);
        Emulator.gameKey('2');
        assertEquals("an officer is not made leader by promotion", "У вас нет разрешения", notice());
        Emulator.gameKey('3');
        assertEquals("Успешное понижение", notice());
        assertEquals(2, member("M1").rank);
        // On Lead's own row, removal and handover are both refused.
        manage(0);
        Emulator.gameKey('4');
        assertEquals("not one's own rank or higher", "У вас нет разрешения", notice());
        Emulator.gameKey('5');
        assertEquals("Не для собственных нужд", notice());
        // Removal asks first and fire confirms. The page drops from 10 rows to 9 while M2
        // disappears on the server.
        manage(2);
        Emulator.gameKey('4');
        Emulator.gameKey(-5);
        assertEquals("Успешно удален", notice());
        assertNull(member("M2"));
        assertEquals(9, table().getRowCount());
        // Handover to M1: Lead's own rank changes by push, so the test waits for that rank rather
        // than for the notice, then dismisses the notice.
        manage(1);
        Emulator.gameKey('5');
        Emulator.gameKey(-5);
        Emulator.waitFor("the new rank", () -> game().player.clanRank == 1);
        notice();
        assertEquals(0, member("M1").rank);
        assertEquals(1, member("Lead").rank);
        // At rank 1, Lead may no longer hand over but may still toggle the flag back to 0.
        Emulator.gameKey('5');
        assertEquals("only the leader hands over", "У вас нет разрешения", notice());
        Emulator.gameKey('1');
        settle();
        assertEquals("an officer toggles", 0, member("M1").flag);
    }

    @Test
    public void ga_afterTheLastRowIsRemovedTheMemberMenuActsOnTheHighlightedRow() throws Exception {
        // Removes the last row, so the selection must move back onto a row that still exists;
        // player info then opens on that row rather than on the removed member.
        manage(table().getRowCount() - 1);
        Emulator.gameKey('4');
        Emulator.gameKey(-5);
        assertEquals("Успешно удален", notice());
        assertEquals(table().getSelectedRow(), clan().selected);
        for (int i = 0; i < 3 && state() != 0; i++) {
            Emulator.gameKey(-7);
        }
        Emulator.gameKey(-6);
        Emulator.gameKey('4');
        assertEquals("player info", 3, state());
    }

    /** Leaves the clan's screens for the world. */
    static void toTheWorld() throws Exception {
        // At most four presses, only while the screen id lies in the clan range; the canvas must
        // then be on screen 17.
        for (int i = 0; i < 4 && canvas().screenId >= InGameCanvas.SCREEN_CLAN && canvas().screenId <= InGameCanvas.SCREEN_CLAN_UPGRADE; i++) {
            Emulator.gameKey(-7);
        }
        assertEquals(17, canvas().screenId);
    }

    @Test
    public void h_theClanAndItsSkillsUpgraded() throws Exception {
        // Backs out of any member-menu state to the list, then one more right soft key leaves the
        // list.
        for (int i = 0; i < 3 && state() != 0; i++) {
            Emulator.gameKey(-7);
        }
        Emulator.gameKey(-7);
        openPart(3);
        settle();
        assertEquals(InGameCanvas.SCREEN_CLAN_UPGRADE, canvas().screenId);
        // The treasury is set directly on the server to force the refusal, whose notice names 2000
        // as the price.
        games().clanOf(lead.id).treasury = 0;
        Emulator.gameKey(-2);
        Emulator.gameKey(-5);
        assertEquals("Недостаточно средств: нужно 2000", notice());
        GameServer.Clan wolves = games().clanOf(lead.id);
        wolves.treasury = 5000;
        // Two fire presses with a settle between: the first is answered before the second
        // confirms.
        Emulator.gameKey(-5);
        settle();
        Emulator.gameKey(-5);
        assertEquals("Обновлено!", notice());
        assertEquals(2, wolves.level);
        assertEquals(2, clan().clanLevel);
        Emulator.gameKey(-1);
        Emulator.gameKey(-5);
        settle();
        assertEquals("1", clan().selectedKey);
        Emulator.gameKey(-5);
        settle();
        Emulator.gameKey(-5);
        assertEquals("Обновлено!", notice());
        // The treasury ends at 2000: 5000 less the 2000 the level asked for leaves 3000, so the
        // first skill level took 1000.
        assertEquals(1, (int) wolves.skills.get(1));
        assertEquals(2000, wolves.treasury);
        // '0' opens the detail popup for the selected entry, and the right soft key closes it.
        Emulator.gameKey(48);
        settle();
        assertTrue(game().detailOpen);
        assertEquals("Сила клана", game().detailLines.elementAt(0));
        Emulator.gameKey(-7);
        assertFalse(game().detailOpen);
        toTheWorld();
    }

    @Test
    public void i_aSkillIsLearnedForContribution() throws Exception {
        openPart(2);
        settle();
        assertEquals(InGameCanvas.SCREEN_CLAN_SKILLS, canvas().screenId);
        // Contribution is set on the server's member record. At 0 the request is refused with 10
        // needed; at 50 it is paid, leaving 40 = 50 - 10.
        member("Lead").contribution = 0;
        Emulator.gameKey(-5);
        assertEquals("Недостаточно вклада: нужно 10", notice());
        member("Lead").contribution = 50;
        Emulator.gameKey(-5);
        settle();
        Emulator.gameKey(-5);
        assertEquals("Выучено!", notice());
        assertEquals(40, game().player.contribution);
        assertEquals(1, (int) games().learned.get(lead.id).get(1));
        // Right moves to key 2, which is not a skill of the clan, so learning it is refused.
        Emulator.gameKey(-4);
        assertEquals("2", clan().selectedKey);
        Emulator.gameKey(-5);
        assertEquals("not a skill of the clan", "Навыки обучения не", notice());
        toTheWorld();
    }

    @Test
    public void ia_aSkillWhoseLevelThePlayerHasIsOpen() throws Exception {
        openPart(2);
        settle();
        // Key 1 is the skill learned in i, whose required level the player holds; its detail's
        // last line then uses the first status colour.
        while (!clan().selectedKey.equals("1")) {
            Emulator.gameKey(-3);
        }
        Emulator.gameKey(48);
        settle();
        Emulator.waitFor("the popup", () -> game().detailOpen);
        Thread.sleep(300);
        assertEquals("Требуемый ур:1", game().detailLines.lastElement());
        assertEquals(GameData.statusColors[0], ((Integer) game().detailColors.lastElement()).intValue());
        Emulator.gameKey(-7);
        toTheWorld();
    }

    @Test
    public void ib_theSkillDetailKeepsItsLinesWhileOpen() throws Exception {
        openPart(2);
        settle();
        Emulator.gameKey(48);
        settle();
        Emulator.waitFor("the popup", () -> game().detailOpen);
        // A full second of frames must not add lines: five remain, with the clan-level line and
        // the required-level line last.
        Thread.sleep(1000);
        assertEquals("the clan line is made once, not each frame", 5, game().detailLines.size());
        assertTrue(((String) game().detailLines.elementAt(3)).startsWith("Нужен ур клана:"));
        assertTrue(((String) game().detailLines.elementAt(4)).startsWith("Требуемый ур:"));
        Emulator.gameKey(-7);
        toTheWorld();
    }

    @Test
    public void j_onlyTheLeaderDisbandsWithTheQuestion() throws Exception {
        // Lead is rank 1 after the handover in g, so disbanding is refused. The ranks are then
        // swapped on the server, which makes Lead the leader again.
        openPart(4);
        assertEquals("У вас нет разрешения", notice());
        member("M1").rank = 1;
        member("Lead").rank = 0;
        openPart(4);
        settle();
        // Fire answers the disband question.
        Emulator.gameKey(-5);
        assertEquals("Расформировано", notice());
        assertNull(games().clanOf(lead.id));
        assertEquals(-1, game().player.clanId);
    }

    @Test
    public void k_theClanStatePushUpdatesThePlayer() throws Exception {
        // Mate's Foxes still exists from b, so Lead is invited and accepts again.
        peer.send(97, w -> w.writeUTF("Lead"));
        peer.expect(97);
        Emulator.waitFor("the invitation", () -> !((java.util.Vector) Emulator.field(game(), "entryCodes")).isEmpty());
        Emulator.gameKey(-5);
        Emulator.waitFor("the clan state", () -> game().player.clanId != -1);
        // 100 and 102 name Lead's role id. Their effects reach Lead's client as pushes it never
        // asked for: rank 3 becomes 2, then Lead leaves the clan with an empty title.
        peer.send(100, w -> w.writeInt(lead.id));
        assertEquals(1, peer.expect(100).readByte());
        Emulator.waitFor("the promotion", () -> game().player.clanRank == 2);
        peer.send(102, w -> w.writeInt(lead.id));
        assertEquals(1, peer.expect(102).readByte());
        Emulator.waitFor("the removal", () -> game().player.clanId == -1);
        assertEquals("", game().player.clanTitle);
    }
}
