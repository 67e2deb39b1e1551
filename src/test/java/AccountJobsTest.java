/*
 * Drives the emulated MIDlet through key presses and form submissions to run account jobs end to
 * end, reading screen state back through Emulator.num and Emulator.field and, where it matters,
 * checking the login server's account map. The tests run in name order and share state. Test a
 * stores the registered name and password in static fields that later tests log in with, d
 * replaces the password, and e through g each continue from the screen and advanced password the
 * previous test left. The helpers wrap the recurring steps: reaching the login form, a refused
 * login, one security-centre round trip, moving the selection, and reading the account form's text
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account jobs against the login stand-in: registration (agreement, suggested account, a taken
 * name), the server with a note, changing the password, the security centre's ten entries and
 * quick login from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Set in test a from the suggested account and reused by the following tests; it stays null if
     * a has not run first.
     */
    static String name;
    /**
     * Password of that account; test d switches it to the new value only after checking the old
     * one is refused, so tests after d log in with the changed password.
     */
    static String password;

    /**
     * Starts the emulator once for the whole class, so each test continues from the screen the
     * previous one ended on.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    @Test
    public void a_registerFromTheMainMenuTakesTheSuggestedAccount() throws Exception {
        Emulator.key(-5); // entry 0
        // Waits for screen 88 and for its news flag, so the title assertion runs only after the
        // agreement text has arrived.
        Emulator.waitFor("the agreement", () -> Emulator.num("screenId") == 88 && (Boolean) Emulator.field(Emulator.screen(), "newsLoaded"));
        assertEquals("Соглашение", Emulator.field(Emulator.screen(), "newsTitle"));
        Emulator.key(-6); // accept (34); no user name yet, so 13 asks for an account
        // The account form is a Displayable of its own, so its prefilled suggestion is read from
        // its TextField and not from the canvas screen.
        name = text(form(), "accountField");
        password = text(form(), "passwordField");
        assertEquals("player1", name);
        // Submits with no values, keeping the suggested account and password.
        Emulator.submit();
        Emulator.waitFor("the result", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 1);
        // Confirms the registration reached the server's account map, not just the client's result
        // screen.
        assertTrue(Emulator.server.login.accounts.containsKey(name));
        Emulator.key(-7); // "В игру"
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
    }

    @Test
    public void b_newAccountLogsInAndAServerWithANoteShowsIt() throws Exception {
        // Leaves the server list for the main menu, then opens the login form to log in with the
        // account from test a.
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.loginForm();
        Emulator.login(name, password);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6 && Emulator.num("subState") == 1);
        // Moves down to the next server and selects it; the test expects to stay on screen 6 with
        // subMode 1, where the server's note is shown.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(1, Emulator.num("subMode"));
        assertEquals(6, Emulator.num("screenId"));
    }

    @Test
    public void c_registeringATakenNameOffersAnother() throws Exception {
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.loginForm();
        // Entry 6 of the login form leads to the agreement and then to registration.
        Emulator.press(6);
        Emulator.waitFor("the agreement", () -> Emulator.num("screenId") == 88);
        Emulator.key(-6);
        // Called only to wait until the account form is current before submitting.
        form();
        // Submits the name already taken in test a, with a new password in both password fields.
        Emulator.submit(name, "other11", "other11");
        Emulator.waitFor("the refusal", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        assertEquals("Счет " + name + " уже занят", Emulator.field(Emulator.screen(), "message"));
        Emulator.key(-5);
        // After the refusal the form comes back with the next suggestion, player11, in place of
        // the taken name.
        assertEquals("player11", text(form(), "accountField"));
        // A null account keeps the suggested player11 in the field, which the server check below
        // confirms was registered.
        Emulator.submit(null, "other11", "other11");
        Emulator.waitFor("the result", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 1);
        assertTrue(Emulator.server.login.accounts.containsKey("player11"));
        Emulator.key(-7);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
    }

    @Test
    public void d_changedPasswordReplacesTheOldOne() throws Exception {
        toLoginForm();
        // Entry 8 opens the password change form, which takes the account, the current password
        // and the new one twice.
        Emulator.press(8);
        Emulator.submit(name, password, "fresh11", "fresh11");
        Emulator.waitFor("the reply", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        assertEquals("Пароль изменен", Emulator.field(Emulator.screen(), "message"));
        Emulator.key(-5);
        // Also waits for currentMenu, so the next login acts on a form that is ready for input.
        Emulator.waitFor("the login form", () -> Emulator.num("screenId") == 3 && Emulator.screen().currentMenu != null);
        // The old password must now be refused.
        assertEquals("Неверный пароль", loginFails(name, password));
        // Updated only after the refusal check, which still needed the old value.
        password = "fresh11";
        Emulator.login(name, password);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6 && Emulator.num("subState") == 1);
    }

    @Test
    public void e_securityCentreSetsAndChangesTheAdvancedPassword() throws Exception {
        toLoginForm();
        // Entry 7 opens the security centre (screen 19); its entry 1 sets the advanced password
        // from the account password.
        Emulator.press(7);
        assertEquals("Расширенный пароль установлен", centre(1, name, password, "advanced1", "advanced1"));
        // Entry 2 changes the advanced password; the first try gives a wrong current advanced
        // password and must be refused.
        selectEntry(2);
        Emulator.key(-5);
        Emulator.submit(name, "wrong111", "advanced2", "advanced2");
        Emulator.waitFor("the reply", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        assertEquals("Неверный расширенный пароль", Emulator.field(Emulator.screen(), "message"));
        // Dismissing the reply returns to the security centre, where the selection is moved to
        // entry 2 again before the second try.
        Emulator.key(-5);
        Emulator.waitFor("the security centre", () -> Emulator.num("screenId") == 19);
        selectEntry(2);
        Emulator.key(-5);
        Emulator.submit(name, "advanced1", "advanced2", "advanced2");
        Emulator.waitFor("the reply", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        assertEquals("Расширенный пароль изменен", Emulator.field(Emulator.screen(), "message"));
        Emulator.key(-5);
        Emulator.waitFor("the security centre", () -> Emulator.num("screenId") == 19);
    }

    @Test
    public void f_securityCentreBindsPhoneAndMailThatRecoveryUses() throws Exception {
        // Entry 0 is password recovery: with no phone bound it says so, and once entry 3 binds a
        // number it reports sending to that number. Entries 3 to 6 all need the advanced password
        // set in test e.
        assertEquals("К счету не привязан телефон", centre(0, name));
        assertEquals("Телефон привязан: 13900000000", centre(3, name, "advanced2", "13900000000", "13900000000"));
        assertEquals("Пароль отправлен: 13900000000", centre(0, name));
        assertEquals("Привязка телефона отменена", centre(4, name, "advanced2"));
        assertEquals("Почта привязана: me@mail.example", centre(5, name, "advanced2", "me@mail.example", "me@mail.example"));
        assertEquals("Привязка почты отменена", centre(6, name, "advanced2"));
    }

    @Test
    public void g_frozenAccountCannotLogInUntilUnfrozen() throws Exception {
        // Entry 7 binds a document with the account password, advanced password, a name and the
        // number 123456, which entries 8 (freeze) and 9 (unfreeze) then ask for.
        assertEquals("Документ привязан", centre(7, name, password, "advanced2", "Иван", "123456"));
        assertEquals("Счет заморожен", centre(8, name, "123456"));
        // Leaving the security centre returns to the login form (screen 3).
        Emulator.key(-7);
        Emulator.waitFor("the login form", () -> Emulator.num("screenId") == 3);
        // A frozen account's login is refused with the same text the freeze reported.
        assertEquals("Счет заморожен", loginFails(name, password));
        Emulator.press(7);
        assertEquals("Счет разморожен", centre(9, name, "123456"));
        Emulator.key(-7);
        Emulator.waitFor("the login form", () -> Emulator.num("screenId") == 3);
        Emulator.login(name, password);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6 && Emulator.num("subState") == 1);
    }

    @Test
    public void h_quickLoginEntersTheGameWithTheStoredAccount() throws Exception {
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        // After test g's login the stored account makes the main menu open on the quick login
        // entry, index 2.
        assertEquals("the quick login entry", 2, Emulator.num("menuIndex"));
        Emulator.key(-5);
        Emulator.waitFor("the in-game canvas", () -> Emulator.midlet.inGameCanvas != null
                && Display.getDisplay(Emulator.midlet).getCurrent() == Emulator.midlet.inGameCanvas);
        assertEquals("the registered account's id", "10001", GameData.tabNames[2]);
        // The game connection points at the local game server.
        assertTrue(GameConnection.address.startsWith("socket://127.0.0.1:"));
    }

    @Test
    public void i_theHandedOutUserNameRegistersFromTheMainMenuWhenNoAccountIsStored() throws Exception {
        // Restarts, turns off storing the account (entry 2) and logs in, so the next start has no
        // stored account and focuses entry 0.
        Emulator.restart();
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.loginForm();
        Emulator.press(2); // the account is not stored
        Emulator.login(name, password);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
        Emulator.restart();
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1 && Emulator.num("menuIndex") == 0);
        Emulator.key(-5);
        Emulator.waitFor("the agreement", () -> Emulator.num("screenId") == 88 && (Boolean) Emulator.field(Emulator.screen(), "newsLoaded"));
        Emulator.key(-6); // the user name a login's report handed out fills the form
        // The form carries GameData.userName, the name a login's report handed out, rather than a
        // fresh suggestion.
        assertEquals(GameData.userName, text(form(), "accountField"));
        Emulator.submit();
        Emulator.waitFor("the result", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 1);
        assertTrue(Emulator.server.login.accounts.containsKey(GameData.userName));
    }

    /** From the server list back to the login form. */
    static void toLoginForm() throws Exception {
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        Emulator.loginForm();
    }

    /** Logs in and expects a refusal; back on the login form, returns the server's message. */
    static String loginFails(String account, String secret) throws Exception {
        // Reads the message before the key press dismisses the refusal, then waits for a ready
        // login form so the caller can act on it at once.
        Emulator.login(account, secret);
        Emulator.waitFor("the refusal", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        String message = (String) Emulator.field(Emulator.screen(), "message");
        Emulator.key(-5);
        Emulator.waitFor("the login form", () -> Emulator.num("screenId") == 3 && Emulator.screen().currentMenu != null);
        return message;
    }

    /** Opens a security-centre entry, submits its form and returns the message the popup shows. */
    static String centre(int entry, String... values) throws Exception {
        // The selection must be on the entry before the select key opens its form; the values go
        // to the form's fields in order.
        selectEntry(entry);
        Emulator.key(-5);
        Emulator.submit(values);
        // Waits on the popup flag rather than a screen id, because the reply shows over the
        // security centre.
        Emulator.waitFor("the popup", () -> (Boolean) Emulator.field(Emulator.screen(), "hasPopup"));
        String message = (String) Emulator.field(Emulator.screen(), "message");
        // Dismisses the popup so the next call starts from the centre's list.
        Emulator.key(-5);
        return message;
    }

    static void selectEntry(int entry) throws Exception {
        // Steps one entry per key press, -2 towards higher and -1 towards lower indexes, and
        // rereads selected after each step; from 2 to 5, for example, it sends -2 three times.
        while (Emulator.num("selected") != entry) {
            Emulator.key(Emulator.num("selected") < entry ? -2 : -1);
        }
    }

    static AccountForm form() throws Exception {
        Display display = Display.getDisplay(Emulator.midlet);
        // Waits until the account form is the current Displayable, so callers read its fields only
        // after the canvas has handed over.
        Emulator.waitFor("the account form", () -> display.getCurrent() instanceof AccountForm);
        return (AccountForm) display.getCurrent();
    }

    static String text(AccountForm form, String name) throws Exception {
        // Reads the named TextField of the form and returns its current text.
        return ((TextField) Emulator.field(form, name)).getString();
    }
}
