import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** Money in a trade with a second player, and the ranking list, from the world screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
    /**
     * Setup makes these roles, and the tests use their ids to seed the server's friend and ranking
     * lists.
     */
    static GameServer.Role seller;
    static GameServer.Role buyer;
    /** The second player: a plain game connection, framed as GameConnection frames (u16 id, u16 length, body). */
    static Socket other;
    static DataOutputStream otherOut;
    static DataInputStream otherIn;

    @BeforeClass
    public static void enterTheWorldWithASecondPlayer() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("player4", new standin.StandIn.Login.Account(40000, "secret4"));
        Emulator.server.login.accounts.put("player5", new standin.StandIn.Login.Account(50000, "secret5"));
        seller = Emulator.server.gameServer.addRole(40000, "Seller", 0, 0, 0);
        buyer = Emulator.server.gameServer.addRole(50000, "Buyer", 1, 1, 1);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("player4", "secret4");
        WorldTest.enter();
        String address = GameConnection.address;
        other = new Socket("127.0.0.1", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        otherOut = new DataOutputStream(other.getOutputStream());
        otherIn = new DataInputStream(other.getInputStream());
        send(GameSession.JOIN, 50000, "secret5", buyer.id);
        assertEquals(1, receive(GameSession.JOIN).readByte());
    }

    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    /** The second player sends a request: ints, strings and bytes as written. */
    static void send(int id, Object... fields) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Integer) {
                // Each argument's type picks its encoding: an Integer takes four bytes, a Byte
                // one, anything else a writeUTF string. Callers therefore cast one-byte fields
                // explicitly, as in (byte) 0.
                body.writeInt((Integer) field);
            } else if (field instanceof Byte) {
                body.writeByte((Byte) field);
            } else {
                body.writeUTF((String) field);
            }
        }
        otherOut.writeShort(id);
        // The body is built first so that its length can be written ahead of it.
        otherOut.writeShort(bytes.size());
        otherOut.write(bytes.toByteArray());
        otherOut.flush();
    }

    /** The body of the next message of the id the second player gets. */
    static DataInputStream receive(int id) throws Exception {
        while (true) {
            // Frames of other ids, such as pushes the server sends unasked, are read and dropped.
            // The loop blocks until a frame of the wanted id arrives, so a message that never
            // comes stalls the test.
            int got = otherIn.readUnsignedShort();
            byte[] body = new byte[otherIn.readUnsignedShort()];
            otherIn.readFully(body);
            if (got == id) {
                return new DataInputStream(new java.io.ByteArrayInputStream(body));
            }
        }
    }

    @Test
    public void a_aTradeOpensWithAFriendPickedFromTheFriendsMenu() throws Exception {
        // Seller's friend list holds only Buyer, so the first entry of the friend form is Buyer.
        // Key -6 and then keys 53 and 52 reach that form, and key 49 picks the entry.
        Emulator.server.gameServer.friends.put(seller.id, new java.util.ArrayList<>(java.util.Arrays.asList("Buyer")));
        Emulator.gameKey(-6);
        Emulator.gameKey(53);
        Emulator.gameKey(52);
        Emulator.waitFor("the friend list", () -> game().formMenu != null && game().formMenuKind == GameSession.FORM_FRIEND_LIST);
        Emulator.gameKey(49);
        DataInputStream opened = receive(GameSession.TRADE);
        assertEquals(1, opened.readByte());
        assertEquals("Seller", opened.readUTF());
        final InGameCanvas canvas = Emulator.midlet.inGameCanvas;
        Emulator.waitFor("the trade", () -> canvas.market != null && canvas.marketKind == InGameCanvas.MARKET_TRADE);
        assertEquals("Buyer", game().tradePartner);
        MarketTest.backToTheWorld();
    }

    @Test
    public void a_moneyOfferedInATradeIsCheckedAgainstThePlayersMoneyAndReachesThePartner() throws Exception {
        send(GameSession.TRADE, "Seller");
        DataInputStream opened = receive(GameSession.TRADE);
        assertEquals(1, opened.readByte());
        assertEquals("Seller", opened.readUTF());
        final InGameCanvas canvas = Emulator.midlet.inGameCanvas;
        Emulator.waitFor("the trade", () -> canvas.market != null && canvas.marketKind == InGameCanvas.MARKET_TRADE);
        // START_MONEY is 2,050,000 copper, which is 205 gold at 10,000 copper a gold. So an offer
        // of 206 gold is refused by the form before anything is sent.
        assertEquals(GameServer.START_MONEY, game().player.money);
        Emulator.gameKey(-5);
        DataEntryForm form = MarketTest.submit(28, "firstField", "206");
        assertEquals("more than the 205 gold held", "Вам не нужно такмного денег", MarketTest.alert(form));
        MarketTest.submit(28, "firstField", "1", "secondField", "50", "thirdField", "");
        DataInputStream offer = receive(GameSession.TRADE_MONEY);
        assertEquals(1, offer.readByte());
        assertEquals(15000, offer.readInt());
        assertEquals(15000L, game().tradeOffer.money);
        assertEquals("1 Золото 50 Серебра 0 Медь", canvas.moneyLabel);
        send(GameSession.TRADE_MONEY, (byte) 0, (byte) 0, 700, (byte) 0);
        Emulator.waitFor("the partner's offer", () -> game().partnerMoney == 700);
        MarketTest.waitForCanvas();
        MarketTest.backToTheWorld();
    }

    @Test
    public void b_aNameIsAddedToTheRankingList() throws Exception {
        // Key -6 and then key 57 open the ranking list.
        Emulator.gameKey(-6);
        Emulator.gameKey(57);
        final InGameCanvas canvas = Emulator.midlet.inGameCanvas;
        Emulator.waitFor("the ranking list", () -> canvas.market != null && canvas.marketKind == InGameCanvas.MARKET_RANKING);
        Emulator.gameKey(-5);
        DataEntryForm form = MarketTest.submit(30, "firstField", "Seller");
        assertEquals("Не может увеличить свои оценки в список", MarketTest.alert(form));
        MarketTest.submit(30, "firstField", "Nobody");
        assertEquals("Игрок не найден", MarketTest.notice());
        Emulator.gameKey(-5);
        MarketTest.submit(30, "firstField", "Buyer");
        assertEquals("Добавлен в список: Buyer", MarketTest.notice());
        assertEquals(1, game().rankingNames.length);
        // Buyer sits at row index 1 and is labelled with the number 2, one more than its index.
        assertEquals("2.Buyer", canvas.market.items[1]);
        MarketTest.backToTheWorld();
    }

    @Test
    public void c_aTapOnTheScrolledRankingListPicksTheRowTapped() throws Exception {
        // Seller's list already holds Buyer, so Name1 to Name39 are appended to make 40. The
        // client shows those and two more rows, 42 in all.
        java.util.List<String> names = Emulator.server.gameServer.rankings.computeIfAbsent(seller.id, k -> new java.util.ArrayList<>());
        while (names.size() < 40) {
            names.add("Name" + names.size());
        }
        Emulator.gameKey(-6);
        Emulator.gameKey(57);
        final InGameCanvas canvas = Emulator.midlet.inGameCanvas;
        Emulator.waitFor("the long ranking list", () -> canvas.market != null && canvas.marketKind == InGameCanvas.MARKET_RANKING && canvas.market.count == 42);
        // Key -1 from the top wraps to the bottom, so the presses repeat until the last row is
        // selected and the list has scrolled to its end.
        while (canvas.market.selected != canvas.market.count - 1) {
            Emulator.gameKey(-1);
        }
        // Scrolled to the end, the first row shown is count minus visibleCount; with 8 visible
        // rows that would be row 34. The tap's y is the list top plus 5 plus half a font height,
        // the middle of that first shown row, which must become the selection.
        int firstShown = canvas.market.count - (Byte) Emulator.field(canvas.market, "visibleCount");
        Emulator.gameTap(180, (Integer) Emulator.field(canvas.market, "y") + 5 + GameData.fontHeight / 2);
        assertEquals("the top row shown", firstShown, canvas.market.selected);
        MarketTest.backToTheWorld();
    }
}
