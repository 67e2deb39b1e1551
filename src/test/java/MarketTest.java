/*
 * Exercises the in-game market and account forms as player3 (account 30000), whose role "Seller"
 * is given three swords. Each test opens an in-game menu entry by key and fills DataEntryForm
 * fields by reflection. It then fires the form's submit command directly and reads alerts,
 * world-screen notices and the local game server's lots, money, bags and accounts. The helpers
 * wait on the emulator's display, and most tests end in backToTheWorld so the next one opens its
 * menu from the plain world screen. Name order matters: b auctions the swords given in setup, the
 * d tests register newacct1 and then reload what was stored, and e changes newacct1's passwords.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** Search, auction, signature, in-game account and payment, from the world screen's in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketTest {
    /**
     * ACCOUNT serves as both the login id and the role's account. Test d asserts that the account
     * registered in game gets this same id.
     */
    static final int ACCOUNT = 30000;
    static GameServer.Role role;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("player3", new standin.StandIn.Login.Account(ACCOUNT, "secret3"));
        role = Emulator.server.gameServer.addRole(ACCOUNT, "Seller", 0, 0, 0);
        // The sword stack holds 3, which is the count test b's auction form checks against.
        Emulator.server.gameServer.give(role.id, "Меч", 5, 1, 3, "Оборудование", "Оружие", "Меч");
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("player3", "secret3");
        WorldTest.enter();
    }

    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    static Display display() {
        return Display.getDisplay(Emulator.midlet);
    }

    /** Opens the in-game menu's entry with the given key, then picks the row with the digit key 1-9. */
    static void open(int entryKey, int row) throws Exception {
        // -6 opens the in-game menu and entryKey picks the entry. A row of 0 sends no digit, which
        // leaves the caller on the entry's own screen.
        Emulator.gameKey(-6);
        Emulator.gameKey(entryKey);
        if (row > 0) {
            Emulator.gameKey(48 + row);
        }
    }

    /** The form of the type now shown, with the given fields typed in, submitted. */
    static DataEntryForm submit(int type, String... fieldsAndValues) throws Exception {
        DataEntryForm form = fill(type, fieldsAndValues);
        // commandAction is called with the form's own submitCommand, read by reflection, so the
        // form is submitted without a key press on it.
        form.commandAction((Command) Emulator.field(form, "submitCommand"), form);
        return form;
    }

    /** The form of the type now shown, with the given fields typed in or picked. */
    static DataEntryForm fill(int type, String... fieldsAndValues) throws Exception {
        // The form type is checked as well as the class, so a form from an earlier step cannot be
        // filled by mistake.
        Emulator.waitFor("form " + type, () -> display().getCurrent() instanceof DataEntryForm
                && ((Number) Emulator.field(display().getCurrent(), "formType")).intValue() == type);
        DataEntryForm form = (DataEntryForm) display().getCurrent();
        // The arguments come in pairs of field name and value. A ChoiceGroup value is an index
        // parsed as an int, and itemStateChanged is called by hand so the form rebuilds the
        // choices that depend on it, as with fifthChoice in test a. A text field just takes the
        // string. An odd count fails when reading i + 1.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Object item = Emulator.field(form, fieldsAndValues[i]);
            if (item instanceof ChoiceGroup) {
                ((ChoiceGroup) item).setSelectedIndex(Integer.parseInt(fieldsAndValues[i + 1]), true);
                form.itemStateChanged((ChoiceGroup) item);
            } else {
                ((TextField) item).setString(fieldsAndValues[i + 1]);
            }
        }
        return form;
    }

    /** The text of the alert now shown; the display then goes back to next. */
    static String alert(javax.microedition.lcdui.Displayable next) throws Exception {
        Emulator.waitFor("an alert", () -> display().getCurrent() instanceof Alert);
        String text = ((Alert) display().getCurrent()).getString();
        // Making next current dismisses the alert, and the 150 ms sleep lets the display switch
        // before the caller goes on.
        display().setCurrent(next);
        Thread.sleep(150);
        return text;
    }

    /** Waits for the notice on the world screen, returns its text and closes it with a key. */
    static String notice() throws Exception {
        Emulator.waitFor("the notice", () -> game().messageVisible);
        String text = game().errorMessage;
        // The notice is closed so that the next key reaches the world screen and not the notice.
        Emulator.gameKey(-5);
        return text;
    }

    /** Waits until a form has handed back to the canvas (the emulator switches displays on its own thread). */
    static void waitForCanvas() throws Exception {
        Emulator.waitFor("the canvas", () -> display().getCurrent() == Emulator.midlet.inGameCanvas);
        Thread.sleep(300);
    }

    static void backToTheWorld() throws Exception {
        waitForCanvas();
        // Each -7 goes back one market level, and the loop stops once market is null.
        while (Emulator.midlet.inGameCanvas.market != null) {
            Emulator.gameKey(-7);
        }
    }

    @Test
    public void a_searchGoesDownToTheWeaponKinds() throws Exception {
        Emulator.server.gameServer.lots.add(new GameServer.Lot(902, "Топор", 10, 1, 1, "Оборудование", "Оружие", "Топор"));
        // Entry key 56 with row 1 opens the search form, type 9.
        open(56, 1);
        // The first fill only checks that choices 1, 5 and 9 open no fifth level. The submit then
        // walks the choices 1, 1, 1 and fifthChoice 3 down to a kind that only lot 902 matches, so
        // it is the single row.
        DataEntryForm form = fill(9, "firstChoice", "1", "thirdChoice", "5", "fourthChoice", "9");
        assertNull("Сокровище's \"Другой\" opens no further level", Emulator.field(form, "fifthChoice"));
        submit(9, "firstChoice", "1", "thirdChoice", "1", "fourthChoice", "1", "fifthChoice", "3");
        Emulator.waitFor("the result list", () -> Emulator.midlet.inGameCanvas.marketKind == InGameCanvas.MARKET_RESULTS);
        assertEquals(1, game().lotRows.length);
        assertTrue(game().lotRows[0], game().lotRows[0].startsWith("Топор"));
        backToTheWorld();
    }

    @Test
    public void a_searchShowsTheMatchingLotsAndBuysOneWithTheQuantityDialog() throws Exception {
        GameServer.Lot lot = new GameServer.Lot(900, "Меч воина", 10, 1, 4, "Оборудование", "Оружие", "Меч");
        lot.seller = "Other";
        lot.start = 100;
        lot.buy = 2000;
        Emulator.server.gameServer.lots.add(lot);
        Emulator.server.gameServer.lots.add(new GameServer.Lot(901, "Шляпа", 10, 1, 1, "Оборудование", "Доспехи", "Шляпа"));
        open(56, 1);
        // A level of 61 is above the 60 limit and is refused with an alert; the form stays current
        // for the next submit.
        DataEntryForm form = submit(9, "secondField", "61");
        assertEquals("levels go up to 60", "Повторно войти!", alert(form));
        // Of the lots added so far, only 900 matches both the name "Меч" and these fields, so the
        // list has one row.
        submit(9, "firstField", "Меч", "secondField", "5", "thirdField", "20", "firstChoice", "1", "thirdChoice", "1", "fourthChoice", "1");
        Emulator.waitFor("the result list", () -> Emulator.midlet.inGameCanvas.marketKind == InGameCanvas.MARKET_RESULTS);
        assertEquals(1, game().lotRows.length);
        assertTrue(game().lotRows[0], game().lotRows[0].startsWith("Меч воина"));
        // Selecting the row opens the quantity form, type 19, where an empty quantity is refused.
        Emulator.gameKey(-5);
        form = submit(19, "firstField", "");
        assertEquals("Введите количество!", alert(form));
        submit(19, "firstField", "2");
        // Buying 2 at the buy price of 2000 takes 2 × 2000 = 4000 from START_MONEY and leaves
        // lot.count at 2.
        assertEquals("Куплено: Меч воина x2", notice());
        assertEquals(2, lot.count);
        assertEquals(GameServer.START_MONEY - 4000, (int) Emulator.server.gameServer.money.get(role.id));
        backToTheWorld();
    }

    @Test
    public void a_theSellerIsPaidThePrice() throws Exception {
        // A role named "Other" is created so the payment has someone to go to. The lot's seller
        // name matches that role, and the money shows up under the role's id.
        GameServer.Role seller = Emulator.server.gameServer.addRole(ACCOUNT + 1, "Other", 0, 0, 0);
        GameServer.Lot lot = new GameServer.Lot(903, "Лук", 10, 1, 1, "Оборудование", "Оружие", "Лук");
        lot.seller = "Other";
        lot.buy = 3000;
        Emulator.server.gameServer.lots.add(lot);
        open(56, 1);
        submit(9, "firstField", "Лук", "secondField", "5", "thirdField", "20", "firstChoice", "1", "thirdChoice", "1", "fourthChoice", "1");
        Emulator.waitFor("the result list", () -> Emulator.midlet.inGameCanvas.marketKind == InGameCanvas.MARKET_RESULTS);
        Emulator.gameKey(-5);
        submit(19, "firstField", "1");
        assertEquals("Куплено: Лук x1", notice());
        // One bow at 3000 raises the seller from START_MONEY to START_MONEY + 3000.
        assertEquals(GameServer.START_MONEY + 3000, (int) Emulator.server.gameServer.money.get(seller.id));
        backToTheWorld();
    }

    @Test
    public void b_anItemGoesOnAuctionWithItsCountAndPrices() throws Exception {
        // Row 2 opens the bag view (MARKET_AUCTION), and a select picks the sword stack.
        open(56, 2);
        Emulator.waitFor("the bag", () -> Emulator.midlet.inGameCanvas.marketKind == InGameCanvas.MARKET_AUCTION);
        Emulator.gameKey(-5);
        // A count of 4 is refused because only 3 are held; 2 is accepted and leads to the price
        // form, type 15.
        DataEntryForm form = submit(18, "firstField", "4");
        assertEquals("at most the 3 held", "Убедитесь, что входное значение меньше3.", alert(form));
        submit(18, "firstField", "2");
        // A start of 1 with a buy-out of 1 is refused. With 2 and firstChoice 1 the lot is stored
        // with start 10000, buy 20000 and 86400 seconds, so each typed unit stands for 10000.
        form = submit(15, "firstField", "1", "fourthField", "1");
        assertEquals("the buy-out above the start", "Цена не меньше, чем цена покупки!", alert(form));
        submit(15, "firstField", "1", "fourthField", "2", "firstChoice", "1");
        waitForCanvas();
        // After key 52 on the canvas, the notice reports the listing.
        Emulator.gameKey(52);
        assertEquals("Выставлено на аукцион: Меч x2", notice());
        GameServer.Lot lot = Emulator.server.gameServer.lots.get(Emulator.server.gameServer.lots.size() - 1);
        assertEquals("Seller", lot.seller);
        assertEquals(2, lot.count);
        assertEquals(10000, lot.start);
        assertEquals(20000, lot.buy);
        assertEquals(86400, lot.seconds);
        // The bag keeps 1 of the 3 swords after 2 go to auction.
        assertEquals(1, Emulator.server.gameServer.bags.get(role.id).get(0).count);
        backToTheWorld();
    }

    @Test
    public void c_theSignatureIsSentAndKept() throws Exception {
        // Entry 35 row 4 opens the signature form, type 29. The text ends up both in the server's
        // role.motto and in the canvas's signature.
        open(35, 4);
        submit(29, "firstField", "Привет всем");
        waitForCanvas();
        assertEquals("Привет всем", role.motto);
        assertEquals("Привет всем", Emulator.midlet.inGameCanvas.signature);
        backToTheWorld();
    }

    @Test
    public void d_registrationInTheGameMakesTheAccount() throws Exception {
        open(35, 1);
        // A mismatched confirmation is refused. The second submit sets only the third, fifth and
        // sixth fields, and the account is still created as newacct1 with newpass1, so the form
        // keeps the values typed before the alert.
        DataEntryForm form = submit(16, "firstField", "newacct1", "secondField", "newpass1", "thirdField", "other11");
        assertEquals("Пароли не совпадают!", alert(form));
        submit(16, "thirdField", "newpass1", "fifthField", "Иван", "sixthField", "123456");
        assertEquals("Регистрация завершена: newacct1", notice());
        standin.StandIn.Login.Account account = Emulator.server.login.accounts.get("newacct1");
        assertEquals(ACCOUNT, Emulator.field(account, "id"));
        assertEquals("123456", Emulator.field(account, "documentNumber"));
        // The registered name also goes into tabNames[0] on the client.
        assertEquals("newacct1", GameData.tabNames[0]);
        backToTheWorld();
    }

    @Test
    public void d_theRegisteredAccountIsStoredForTheNextStart() throws Exception {
        // Both names are cleared and loadSettings fills them again, which shows the registration
        // was written to the settings store.
        GameData.tabNames[0] = "";
        GameData.tabNames[1] = "";
        assertTrue(SettingsStore.loadSettings());
        assertEquals("newacct1", GameData.tabNames[0]);
        assertEquals("newpass1", GameData.tabNames[1]);
    }

    @Test
    public void e_theAdvancedPasswordIsSetThenStoredOnThePhone() throws Exception {
        open(35, 2);
        // An advanced password equal to the login password is refused. The next submit changes
        // only the third and fourth fields.
        DataEntryForm form = submit(17, "secondField", "newpass1", "thirdField", "newpass1", "fourthField", "newpass1");
        assertEquals("Расширенный пароль и не может быть и тот же пароль и", alert(form));
        submit(17, "thirdField", "adv12345", "fourthField", "adv12345");
        assertEquals("Расширенный пароль установлен", notice());
        assertEquals("adv12345", Emulator.field(Emulator.server.login.accounts.get("newacct1"), "advanced"));
        backToTheWorld();
        open(35, 3);
        // Entry 35 row 3 opens form 33, where "adv" is refused and the full advanced password is
        // accepted and kept by the canvas.
        form = submit(33, "firstField", "adv");
        assertEquals("Расширенный", alert(form));
        submit(33, "firstField", "adv12345");
        waitForCanvas();
        assertEquals("adv12345", Emulator.midlet.inGameCanvas.advancedPassword);
        // Record 2 of the "settings" record store holds the advanced password as UTF-8 bytes.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("settings", false);
        assertEquals("adv12345", new String(store.getRecord(2), "UTF-8"));
        backToTheWorld();
    }

    @Test
    public void f_aCardPaymentIsRefusedUnlessPaid() throws Exception {
        open(35, 5);
        // Entry 35 row 5 waits until the session is disposed. The server has then stored
        // clientTypeB under the key clientTypeA.
        Emulator.waitFor("the carrier's user id and key", () -> game().disposed);
        assertEquals(GameData.clientTypeB, Emulator.server.gameServer.carrierKeys.get(GameData.clientTypeA));
        Emulator.gameKey(49);
        DataEntryForm form = submit(20, "firstField", "");
        assertEquals("Введите количество!", alert(form));
        submit(20, "firstField", "30");
        // Each row gives a key code, the form type it should open and the value to type. Keys 50
        // to 54 open forms 21 to 24 and 26 in turn.
        String[][] rest = {{"50", "21", "gold"}, {"51", "22", "1234567890"}, {"52", "23", "9999"}, {"53", "24", "50"}, {"54", "26", "7"}};
        for (String[] row : rest) {
            waitForCanvas();
            Emulator.gameKey(Integer.parseInt(row[0]));
            submit(Integer.parseInt(row[1]), "firstField", row[2]);
        }
        waitForCanvas();
        // exchangeAmount holds "7", the value typed into the last form.
        assertEquals("7", Emulator.midlet.inGameCanvas.exchangeAmount);
        // Key 55 sends the payment. It is refused until the card number is in paidCards, and the
        // same key then succeeds.
        Emulator.gameKey(55);
        assertEquals("Оплата не прошла: карта не оплачена", notice());
        Emulator.server.gameServer.paidCards.add("1234567890");
        Emulator.gameKey(55);
        assertEquals("Оплачено: 50 на 30 дн.", notice());
        backToTheWorld();
    }

    @Test
    public void g_anSmsPaymentIsRefused() throws Exception {
        open(35, 6);
        Emulator.gameKey(49);
        submit(25, "firstField", "3");
        waitForCanvas();
        Emulator.gameKey(50);
        assertEquals("Оплата не прошла", notice());
        // The SMS connection's sent list stays empty, so the refusal comes without any message
        // being sent.
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());
        backToTheWorld();
    }
}
