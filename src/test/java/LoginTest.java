/*
 * Drives the login flow in the emulator in name order, and each test starts on the screen the
 * previous one left. It checks the form's child layout, the client-side checks on what is typed, a
 * wrong and then a right password against the local login server, and entering the first listed
 * server. State carries over between tests: c leaves the server's reply on screen for d to
 * dismiss, and e reads the server list that d opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login form, its checks, login against the stand-in, the server list and entering a server (screen 20). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void toLoginForm() throws Exception {
        Emulator.start();
        // The account, id 10000, is registered before the menu is reached, so the server can match
        // it when test d logs in with the right password.
        Emulator.server.login.accounts.put("player1", new standin.StandIn.Login.Account(10000, "secret1"));
        Emulator.toMainMenu();
        // From the main menu, one step down and a select open the form. The wait needs both screen
        // 3 and a built currentMenu, because the next tests use the panel itself.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor("the login form", () -> Emulator.num("screenId") == 3 && Emulator.field(Emulator.screen(), "currentMenu") != null);
    }

    @Test
    public void a_formHoldsTheChildrenTheCodeUses() throws Exception {
        // The child ids are fixed: 0 and 1 are input fields, 2 is a checkbox list, 3 and 4 are
        // text boxes, and 5 to 12 are triggers. Later tests pass these ids to setFocus and
        // getInputField.
        UiPanel form = Emulator.screen().currentMenu;
        assertTrue(form.getChild((byte) 0) instanceof InputField);
        assertTrue(form.getChild((byte) 1) instanceof InputField);
        assertTrue(form.getChild((byte) 2) instanceof CheckBoxList);
        assertTrue(form.getChild((byte) 3) instanceof FormTextBox);
        assertTrue(form.getChild((byte) 4) instanceof FormTextBox);
        for (int id = 5; id <= 12; id++) {
            assertTrue(form.getChild((byte) id) instanceof TriggerObject);
        }
    }

    @Test
    public void b_accountFormChecksWhatIsTyped() throws Exception {
        Emulator.screen().currentMenu.setFocus((byte) 0);
        Emulator.key(-5);
        // Each submit is refused on the client with an alert. The cases are an empty name, a name
        // with a space, and "play", which has 4 characters and so falls below the 6 to 16 range.
        Emulator.submit("", "secret1");
        assertEquals("Имя пользователя и пароль не может быть пустым", Emulator.alert());
        Emulator.submit("player 1", "secret1");
        assertEquals("Недопустимые символы", Emulator.alert());
        Emulator.submit("play", "secret1");
        assertEquals("Имя пользователя и пароль длиной от 6 до 16", Emulator.alert());
    }

    @Test
    public void c_wrongPasswordShowsTheServersMessage() throws Exception {
        Emulator.submit("player1", "wrong11");
        // After the submit, the name field still holds player1. The select then sends the login,
        // and the wait catches screen 9 in sub-state 2 with the server's message.
        assertEquals("player1", GameScreen.getInputField(Emulator.screen(), 0).text);
        Emulator.key(-5);
        Emulator.waitFor("the reply", () -> Emulator.num("screenId") == 9 && Emulator.num("subState") == 2);
        assertEquals("Неверный пароль", Emulator.field(Emulator.screen(), "message"));
    }

    @Test
    public void d_rightPasswordShowsTheServerList() throws Exception {
        // A select on the reply returns to the form. Child 1 is focused and selected before the
        // right password goes in.
        Emulator.key(-5);
        Emulator.waitFor("the login form again", () -> Emulator.num("screenId") == 3 && Emulator.field(Emulator.screen(), "currentMenu") != null);
        Emulator.screen().currentMenu.setFocus((byte) 1);
        Emulator.key(-5);
        Emulator.submit("player1", "secret1");
        Emulator.key(-5);
        Emulator.waitFor("the server list", () -> Emulator.num("screenId") == 6);
        String[][] servers = (String[][]) Emulator.field(Emulator.screen(), "serverList");
        // The list has two entries, and column 2 of each holds host:port.
        assertEquals(2, servers.length);
        assertTrue("the game server is on loopback", servers[0][2].startsWith("127.0.0.1:"));
    }

    @Test
    public void e_serverWithoutANoteIsEnteredThroughScreen20() throws Exception {
        String[][] servers = (String[][]) Emulator.field(Emulator.screen(), "serverList");
        Emulator.key(-5);
        assertEquals(1, GameData.serverId);
        assertEquals("socket://" + servers[0][2], GameConnection.address);
        Emulator.waitFor("the in-game canvas", () -> Emulator.midlet.inGameCanvas != null
                && javax.microedition.lcdui.Display.getDisplay(Emulator.midlet).getCurrent() == Emulator.midlet.inGameCanvas);
    }
}
