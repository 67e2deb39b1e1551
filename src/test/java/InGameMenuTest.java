import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world screen's in-game menu, the help tree, the server's popups, confirmations and settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    @BeforeClass
    public static void enterTheWorld() throws Exception {
        // Start creates the server; the account and role must be in it before login.
        Emulator.start();
        Emulator.server.login.accounts.put("player2", new standin.StandIn.Login.Account(20000, "secret2"));
        Emulator.server.gameServer.addRole(20000, "Hero", 0, 0, 0);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("player2", "secret2");
        WorldTest.enter();
    }

    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    @Test
    public void a_theLeftSoftKeyOpensTheMenuWithBackLast() throws Exception {
        Emulator.gameKey(-6);
        Menu menu = game().gameMenu;
        assertNotNull(menu);
        // One item per part name plus back: items[9] holds the '#' entry and items[10] back, so
        // PART_NAMES has ten names.
        assertEquals(GameSession.PART_NAMES.length + 1, menu.items.length);
        assertEquals("1.Справка", menu.items[0]);
        assertEquals("#.Счет и оплата", menu.items[9]);
        assertEquals("0. Назад", menu.items[10]);
        Emulator.gameKey(-7);
        assertNull(game().gameMenu);
        Emulator.gameKey(-6);
        // Up from the first item wraps to back at the bottom, and fire on it closes the menu just
        // as the right soft key does.
        Emulator.gameKey(-1);
        Emulator.gameKey(-5);
        assertNull("back, picked from the bottom, closes it", game().gameMenu);
    }

    /**
     * The help tree's current page, null once the tree is closed.
     */
    static MenuPage page() {
        return MenuPage.getCurrent();
    }

    static int pageField(String name) throws Exception {
        return ((Number) Emulator.field(page(), name)).intValue();
    }

    /** Opens the in-game menu and its help tree on the F.A.Q. root. */
    static void openHelp() throws Exception {
        Emulator.gameKey(-6);
        Emulator.gameKey(49);
        // Screen 124 with a current page means the tree is up.
        Emulator.waitFor("the help root", () -> page() != null && Emulator.midlet.inGameCanvas.screenId == 124);
    }

    /** Waits for the server's notice, checks it and closes it with a key. */
    static void notice(String text) throws Exception {
        // Also waits for state 0, so the notice is checked only once the session is idle.
        Emulator.waitFor("the notice", () -> game().messageVisible && game().state == 0);
        assertEquals(text, game().errorMessage);
        Emulator.gameKey(-5);
    }

    @Test
    public void b_theHelpTreeLeadsToAPagedLeafAndBack() throws Exception {
        openHelp();
        MenuPage root = page();
        // Page types seen here: 0 for the root, 1 for a list, 2 for a text leaf; a digit picks on
        // the root, and fire picks on the list.
        assertEquals(0, pageField("type"));
        Emulator.gameKey(49);
        Emulator.waitFor("the list page", () -> page() != root);
        MenuPage list = page();
        assertEquals(1, pageField("type"));
        Emulator.gameKey(-5);
        Emulator.waitFor("the leaf's text", () -> page() != list);
        assertEquals(2, pageField("type"));
        // Down moves the leaf by one lineStep.
        int step = pageField("lineStep");
        Emulator.gameKey(-2);
        assertEquals("down turns the page", step, pageField("scrollOffset"));
        // Back returns to the very same page objects, so the tree keeps its parents; '0' on the
        // root closes it to screen 11.
        Emulator.gameKey(-7);
        assertEquals(list, page());
        Emulator.gameKey(-7);
        assertEquals(root, page());
        Emulator.gameKey(48);
        assertNull(page());
        assertEquals(11, Emulator.midlet.inGameCanvas.screenId);
    }

    @Test
    public void c_aScrollMenuAnswersOkBackOrAnOption() throws Exception {
        openHelp();
        // '2' on the root starts a scroll popup. Fire answers ok and the right soft key answers
        // back, and the notice and the recorded answer differ to match.
        Emulator.gameKey(50);
        Emulator.waitFor("the popup", () -> game().popup != null);
        Emulator.gameKey(-5);
        assertNull(game().popup);
        notice("Задание принято");
        assertEquals("answer ok 2", Emulator.server.gameServer.answers.get(0));
        Emulator.gameKey(50);
        Emulator.waitFor("the popup", () -> game().popup != null);
        Emulator.gameKey(-7);
        notice("Задание отклонено");
        assertEquals("answer back 2", Emulator.server.gameServer.answers.get(0));
        // '5' brings up a popup with options; down, then fire, picks the second.
        Emulator.gameKey(53);
        Emulator.waitFor("the options", () -> game().popup != null);
        Emulator.gameKey(-2);
        Emulator.gameKey(-5);
        notice("Получено: sword");
        assertEquals("the second option's reply", "option ok sword 5", Emulator.server.gameServer.answers.get(0));
        assertNull(game().popup);
        // '0' closes the help tree again.
        Emulator.gameKey(48);
    }

    @Test
    public void d_aSelectMenuTakesADigitOrTheArrows() throws Exception {
        openHelp();
        // '3' opens a select menu, answered either by a digit at once or by the arrows followed by
        // fire.
        Emulator.gameKey(51);
        Emulator.waitFor("the popup", () -> game().selectMenu != null);
        Emulator.gameKey(50);
        assertNull(game().selectMenu);
        notice("Выбран путь: Юг");
        assertEquals("choice 1 3", Emulator.server.gameServer.answers.get(0));
        Emulator.gameKey(51);
        Emulator.waitFor("the popup", () -> game().selectMenu != null);
        Emulator.gameKey(-1);
        Emulator.gameKey(-5);
        notice("Выбран путь: Запад");
        Emulator.gameKey(48);
    }

    @Test
    public void e_confirmationsShowOneAtATime() throws Exception {
        // Two confirmations are queued locally; entryTexts holds them in order.
        game().addEntry("Первый?", 0);
        game().addEntry("Второй?", 0);
        java.util.Vector shown = (java.util.Vector) Emulator.field(game(), "entryTexts");
        // The right soft key answers no to the first, leaving the second at the head; down answers
        // neither, and fire takes the last.
        Emulator.gameKey(-7);
        assertEquals("no answers the first", "Второй?", shown.elementAt(0));
        Emulator.gameKey(-2);
        assertEquals(1, shown.size());
        Emulator.gameKey(-5);
        assertTrue(shown.isEmpty());
        // With the queue empty, the left soft key reaches the menu again.
        Emulator.gameKey(-6);
        assertNotNull("both answered, the menu opens", game().gameMenu);
        Emulator.gameKey(-7);
    }

    @Test
    public void f_eachSettingsSwitchToggles() throws Exception {
        Emulator.gameKey(-6);
        // '2' opens settings; row i of a tab is toggled with digit '1' + i.
        Emulator.gameKey(50);
        assertNotNull(game().settings);
        for (int tab = 0; tab < GameData.tabMenuTexts.length; tab++) {
            for (int i = 0; i < GameData.tabMenuTexts[tab].length; i++) {
                final boolean was = GameData.tabOpenStates[tab][i];
                final int row = i;
                Emulator.gameKey(49 + i);
                // The row's text ends with the action for its new state: open after closing, and
                // the reverse.
                Emulator.waitFor("the switch shown", () -> game().settings.items[row].endsWith(was ? "Закрыть" : "Открыть"));
                assertEquals(!was, GameData.tabOpenStates[tab][i]);
                final String key = tab + "." + i;
                // Compared with ==, which holds only if the server stores the shared Boolean
                // instance, as autoboxing does; the key is tab and row, for example 0.0.
                Emulator.waitFor("the server told", () -> Emulator.server.gameServer.settings.get(key) == Boolean.valueOf(!was));
                if (tab == 0 && i == 0) {
                    assertEquals("music follows its switch", !was, MidiPlayer.enabled);
                }
            }
            // Right moves to the next tab before its rows are tried.
            Emulator.gameKey(-4);
        }
        Emulator.gameKey(-7);
        assertNull(game().settings);
    }

    @Test
    public void g_thePasswordFormSendsItsText() throws Exception {
        openHelp();
        // '4' opens PasswordForm, whose OK is invoked directly through its private okCommand.
        Emulator.gameKey(52);
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet);
        Emulator.waitFor("the form", () -> display.getCurrent() instanceof PasswordForm);
        PasswordForm form = (PasswordForm) display.getCurrent();
        javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) Emulator.field(form, "passwordField");
        javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) Emulator.field(form, "okCommand");
        // A single space counts as blank: the form shows an Alert instead, so the form is put back
        // on screen before the real text.
        field.setString(" ");
        form.commandAction(ok, form);
        assertTrue("a blank one is refused", display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        display.setCurrent(form);
        field.setString("spy42");
        form.commandAction(ok, form);
        Emulator.waitFor("the canvas", () -> display.getCurrent() == Emulator.midlet.inGameCanvas);
        notice("Код принят: spy42");
        // The password reaches the server as "text spy42".
        assertEquals("text spy42", Emulator.server.gameServer.answers.get(0));
        Emulator.gameKey(48);
    }
}
