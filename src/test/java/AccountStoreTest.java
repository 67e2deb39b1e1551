/*
 * Checks what the client keeps between starts and how it reacts to the login server's replies,
 * using Emulator.restart to begin again on the same settings store. Tests run in name order and
 * build on each other. In a the remember option is off, so nothing is stored. In b a restart with
 * no stored user name or password goes through the white-list wait. In c the option is turned on,
 * so later starts fill in the account and focus quick login. Tests d to h continue from the
 * screens earlier tests reach. Every message the emulator shows is collected in shown, so the last
 * test can check which URL was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * What the settings store keeps of the account, the white list asked at a start without user name
 * and password, the login form's network choice and repair, the automatic re-login, and the login
 * server's update offers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountStoreTest {
    /**
     * Receives the text of each message shown, appended by the listener registered in setup; the
     * last test matches the opened URL against it.
     */
    static final StringBuffer shown = new StringBuffer();

    @BeforeClass
    public static void toLoginForm() throws Exception {
        Emulator.start();
        // Seeds an existing account, so these tests log in without registering.
        Emulator.server.login.accounts.put("player1", new standin.StandIn.Login.Account(10000, "secret1"));
        Message.addListener((level, title, text, error) -> shown.append(text));
        Emulator.toMainMenu();
        Emulator.loginForm();
    }

    @Test
    public void a_firstLoginReportsThePlatformAndAnUncheckedAccountIsNotStored() throws Exception {
        // Entry 2 toggles storing the account; this first press turns it off, as the assertion
        // confirms.
        Emulator.press(2);
        assertFalse(GameScreen.rememberAccount);
        Emulator.login("player1", "secret1");
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
        assertEquals("the report's reply hands out a user name", "player2", GameData.userName);
        Emulator.restart();
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        // An empty tabNames[0] after the restart shows the account was not stored.
        assertEquals("", GameData.tabNames[0]);
        assertEquals("the quick login entry is not focused", 0, Emulator.num("menuIndex"));
    }

    @Test
    public void b_startWithNeitherUserNameNorPasswordAsksTheWhiteListThenShowsTheMainMenu() throws Exception {
        Emulator.restart();
        // The white-list wait is screen 9 entered from screen 17.
        Emulator.waitFor("the white-list wait", () -> Emulator.num("screenId") == 9 && Emulator.num("prevScreenId") == 17);
        Emulator.waitFor("the answer to 9", () -> ((Number) Emulator.field(GameScreen.class, "whitelistState")).intValue() == 1);
        assertFalse("reply 24 gave a password", GameData.password.equals(""));
        assertTrue(Emulator.screen().reconnecting);
        Emulator.screen().hintTimer = 390; // the last second of the 40 s wait
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
    }

    @Test
    public void c_checkedAccountIsStoredAndFilledInAtTheNextStart() throws Exception {
        Emulator.loginForm();
        // The second press of entry 2 turns storing back on.
        Emulator.press(2);
        assertTrue(GameScreen.rememberAccount);
        Emulator.login("player1", "secret1");
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
        // Cleared by hand, so any value the restart puts in tabNames[0] comes from the store and
        // not from this run's login.
        GameData.tabNames[0] = "";
        Emulator.restart();
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        assertEquals("the quick login entry is focused", 2, Emulator.num("menuIndex"));
        Emulator.loginForm();
        // Input fields 0 and 1 are the account and password filled in from the store.
        assertEquals("player1", GameScreen.getInputField(Emulator.screen(), 0).text);
        assertEquals("secret1", GameScreen.getInputField(Emulator.screen(), 1).text);
    }

    @Test
    public void d_networkChoiceChangesTheModeAndTheLoginHost() throws Exception {
        // Entry 9 opens the network choice (subScreen 6), where the selection is moved down to
        // entry 2.
        Emulator.press(9);
        assertEquals(6, Emulator.num("subScreen"));
        while (Emulator.num("selected") != 2) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        // Selecting asks first; the second select key accepts, and mode 2 then sets both the login
        // host and the channel flag.
        assertTrue("asks before it changes", (Boolean) Emulator.field(Emulator.screen(), "hasPopup"));
        Emulator.key(-5);
        assertEquals(0, Emulator.num("subScreen"));
        assertEquals(2, GameData.mode);
        assertEquals("login2.example:8080", GameData.loginServerHost);
        assertTrue(GameData.loginServletPath.endsWith("channelFlag=f5_2"));
    }

    @Test
    public void e_repairClearsAndReopensTheStore() throws Exception {
        assertTrue(SettingsStore.hasSettings());
        // Entry 10 repairs the store: it ends reopened but empty, as the two assertions check, and
        // the message closes by itself.
        Emulator.press(10);
        assertEquals(7, Emulator.num("subScreen"));
        assertNotNull("reopened", Emulator.field(SettingsStore.class, "store"));
        assertFalse("cleared", SettingsStore.hasSettings());
        Emulator.waitFor("the message gone", () -> Emulator.num("subScreen") == 0);
    }

    @Test
    public void f_lostGameConnectionLogsInAgainAtTheNextStart() throws Exception {
        // With busy set, showing the game screen goes to screen 18 and on to a login, which stores
        // the account again after test e cleared the store.
        GameData.busy = true;
        Emulator.midlet.showGameScreen();
        assertEquals(18, Emulator.num("screenId"));
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
        assertTrue("the login stored the account again", SettingsStore.hasSettings());
    }

    @Test
    public void g_updateOfferShowsAndLeadsOnToTheServers() throws Exception {
        // A non-null updateUrl makes the login reply offer an update; -7 on the offer goes on to
        // the server list.
        Emulator.server.login.updateUrl = "http://wap.game.example/update";
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.loginForm();
        Emulator.press(5);
        Emulator.waitFor("the offer", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 20);
        assertEquals("Вышла новая версия игры", Emulator.field(Emulator.screen(), "message"));
        Emulator.key(-7);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
    }

    @Test
    public void h_requiredUpdateOnQuickLoginOpensTheUrlAndQuits() throws Exception {
        // With the update required, quick login from the main menu leads to subState 21; accepting
        // it ends the MIDlet and opens the URL, which shows up in shown.
        Emulator.server.login.updateRequired = true;
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.key(-5);
        Emulator.waitFor("the update", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 21);
        Emulator.key(-5);
        Emulator.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        Emulator.waitFor("the URL opened", () -> shown.toString().endsWith("http://wap.game.example/update"));
    }
}
