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
        Emulator.start();
        Emulator.server.login.accounts.put("player2", new standin.StandIn.Login.Account(20000, "secret2"));
        Emulator.server.games.addRole(20000, "Hero", 0, 0, 0);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("player2", "secret2");
        Emulator.waitFor("the role list", () -> game().roles != null
                && ((Number) Emulator.field(game().roles, "screen")).intValue() == 7);
        Emulator.gameKey(-5);
        Emulator.gameKey(-5);
        Emulator.waitFor("the world", () -> game().level == GameSession.LEVEL_WORLD);
    }

    static GameSession game() {
        return Emulator.midlet.menuController.game;
    }

    @Test
    public void a_theLeftSoftKeyOpensTheMenuWithBackLast() throws Exception {
        Emulator.gameKey(-6);
        Menu menu = game().gameMenu;
        assertNotNull(menu);
        assertEquals(GameSession.PART_NAMES.length + 1, menu.items.length);
        assertEquals("1.Справка", menu.items[0]);
        assertEquals("#.Счет и оплата", menu.items[9]);
        assertEquals("0. Назад", menu.items[10]);
        Emulator.gameKey(-7);
        assertNull(game().gameMenu);
        Emulator.gameKey(-6);
        Emulator.gameKey(-1);
        Emulator.gameKey(-5);
        assertNull("back, picked from the bottom, closes it", game().gameMenu);
    }
}
