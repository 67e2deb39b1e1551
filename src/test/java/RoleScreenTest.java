/*
 * Drives the role screen through the emulated canvas against the in-memory game server, checking
 * both the client's private fields and the server's role lists. Setup makes one locked role, Old,
 * for account 10000, logs in and waits for screen 7, the role list. The tests run in name order on
 * that one shared session, and each picks up the rows and selection the one before left. So
 * creation, deletion and renaming must happen in that order, and the last test ends back at the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** After login: the role screen on the in-game canvas against the game-server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoleScreenTest {
    static final int ACCOUNT = 10000;

    @BeforeClass
    public static void loginToTheRoleList() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("player1", new standin.StandIn.Login.Account(ACCOUNT, "secret1"));
        Emulator.server.gameServer.addRole(ACCOUNT, "Old", 1, 1, 2).locked = true;
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("player1", "secret1");
        // Screen 7 is the role list, the state every test here starts from and returns to.
        Emulator.waitFor("the role list", () -> roles() != null && roleScreenId() == 7);
    }

    static RoleCreationScreen roles() {
        return Emulator.midlet.inGameCanvas.game.roles;
    }

    static int roleScreenId() throws Exception {
        // The id is read as a Number, so a field of any integral type unboxes the same way.
        return ((Number) Emulator.field(roles(), "screen")).intValue();
    }

    static java.util.List<GameServer.Role> serverRoles() {
        return Emulator.server.gameServer.roles.get(ACCOUNT);
    }

    static Vector listed() throws Exception {
        return (Vector) Emulator.field(roles(), "roleList");
    }

    @Test
    public void a_listShowsTheAccountsRolesInFourRows() throws Exception {
        assertEquals(4, listed().size());
        assertEquals("Old", ((RoleInfo) listed().elementAt(0)).roleName);
        assertEquals("the gender as added", 1, ((RoleInfo) listed().elementAt(0)).gender);
        assertEquals("the sect as added", 2, ((RoleInfo) listed().elementAt(0)).sectId);
        assertNull(listed().elementAt(1));
        // Key -1 moves the selection up, so from row 0 it wraps to row 3. Key -2 then wraps back
        // down to row 0, which leaves the selection where the later tests expect it.
        Emulator.gameKey(-1);
        assertEquals("moving up from the first row wraps", 3, ((Number) Emulator.field(roles(), "selectedIndex")).intValue());
        Emulator.gameKey(-2);
        assertEquals(0, ((Number) Emulator.field(roles(), "selectedIndex")).intValue());
    }

    @Test
    public void a_tapOpeningAPopupPicksNoEntry() throws Exception {
        // Each tap's press and release come in different frames, as a finger's do.
        int[] rows = {266, 160, 160, 160};
        // One tap at y 266 is followed by three at y 160. Afterwards the popup must be open
        // (subState 1) and the session still at the role level, so none of the repeated taps
        // entered a role.
        for (int y : rows) {
            Emulator.midlet.inGameCanvas.pointerPressed(180, y);
            Thread.sleep(300);
            Emulator.midlet.inGameCanvas.pointerReleased(180, y);
            Thread.sleep(300);
        }
        assertEquals("the popup opened", 1, ((Number) Emulator.field(roles(), "subState")).intValue());
        assertEquals("and waits for its own taps", GameSession.LEVEL_ROLES, Emulator.midlet.inGameCanvas.game.level);
        Emulator.gameKey(-7);
    }

    @Test
    public void a_tapsSelectARowThenOpenItsPopupAndEnterNothing() throws Exception {
        // y 208 lies on row 1, the empty one, and y 150 on row 0. A first tap on a row only
        // selects it, even an empty row, and screen 7 stays up. A second tap on the selected row
        // opens its popup without entering the game.
        Emulator.gameTap(180, 208);
        assertEquals("one tap on the empty row selects it and creates nothing", 7, roleScreenId());
        assertEquals(1, ((Number) Emulator.field(roles(), "selectedIndex")).intValue());
        Emulator.gameTap(180, 150);
        assertEquals(0, ((Number) Emulator.field(roles(), "selectedIndex")).intValue());
        assertEquals(0, ((Number) Emulator.field(roles(), "subState")).intValue());
        Emulator.gameTap(180, 150);
        assertEquals("a second tap on the row opens its popup", 1, ((Number) Emulator.field(roles(), "subState")).intValue());
        assertEquals("and nothing is entered", GameSession.LEVEL_ROLES, Emulator.midlet.inGameCanvas.game.level);
        Emulator.gameKey(-7);
    }

    @Test
    public void b_createARoleWithTheTypedName() throws Exception {
        // Key -2 selects empty row 1 and key -5 opens the creation form, screen 8, once its class
        // and gender previews (roleSlots) have arrived.
        Emulator.gameKey(-2);
        Emulator.gameKey(-5);
        Emulator.waitFor("the creation form", () -> roleScreenId() == 8 && Emulator.field(roles(), "roleSlots") != null);
        Emulator.gameKey(-2);
        String firstClass = ((String[]) Emulator.field(roles(), "roleValues"))[1];
        // Entry 1 of roleValues is the class shown, and key -4 must change it.
        Emulator.gameKey(-4);
        assertFalse("right cycles the class", firstClass.equals(((String[]) Emulator.field(roles(), "roleValues"))[1]));
        Emulator.gameKey(35);
        Emulator.typeInTextBox("Old");
        Emulator.gameKey(-5);
        Emulator.waitFor("the taken name refused", () -> ((Number) Emulator.field(roles(), "resultCode")).intValue() != 0);
        assertEquals(1, serverRoles().size());
        Emulator.gameKey(-5);
        Emulator.waitFor("the creation form again", () -> roleScreenId() == 8 && Emulator.field(roles(), "roleSlots") != null);
        Emulator.gameKey(35);
        Emulator.typeInTextBox("Hero");
        Emulator.gameKey(-5);
        Emulator.waitFor("the new role listed", () -> roleScreenId() == 7 && serverRoles().size() == 2);
        assertEquals("Hero", serverRoles().get(1).name);
        assertEquals("Hero", ((RoleInfo) listed().elementAt(1)).roleName);
    }

    @Test
    public void c_deleteTheRoleWithTheConfirmationWord() throws Exception {
        // Popup entry 1 on the selected row, Hero's, opens the delete prompt, screen 12.
        openPopupAndPick(1);
        Emulator.waitFor("the delete prompt", () -> roleScreenId() == 12);
        Emulator.gameKey(-5);
        // A word other than "delete" is caught on the client: warningTimer becomes 1 and the
        // server still holds two roles. Key -7 then leaves the prompt so the popup can be opened
        // again.
        Emulator.typeInTextBox("oops");
        Emulator.gameKey(-5);
        assertEquals("a wrong word is refused before sending", 1, ((Number) Emulator.field(roles(), "warningTimer")).intValue());
        assertEquals(2, serverRoles().size());
        Emulator.gameKey(-7);
        openPopupAndPick(1);
        Emulator.gameKey(-5);
        Emulator.typeInTextBox("delete");
        Emulator.gameKey(-5);
        Emulator.waitFor("the role gone", () -> roleScreenId() == 7 && serverRoles().size() == 1);
        assertNull(listed().elementAt(1));
        assertEquals("Успешно удален", Emulator.midlet.inGameCanvas.game.errorMessage);
        Emulator.gameKey(-5);
    }

    /** Opens the selected role's popup and picks its entry. */
    static void openPopupAndPick(int entry) throws Exception {
        // The wait makes sure the popup is showing before the -2 presses count down to the wanted
        // entry; for entry 1 that is one press, then -5 picks it.
        Emulator.gameKey(-5);
        Emulator.waitFor("the role's popup", () -> ((Number) Emulator.field(roles(), "subState")).intValue() == 1);
        for (int i = 0; i < entry; i++) {
            Emulator.gameKey(-2);
        }
        Emulator.gameKey(-5);
    }

    @Test
    public void d_renameTheLockedRoleThenEnterTheGame() throws Exception {
        openPopupAndPick(0);
        Emulator.typeInTextBox("Newnm");
        Emulator.waitFor("the rename result", () -> ((Number) Emulator.field(roles(), "resultCode")).intValue() == 6);
        GameServer.Role old = serverRoles().get(0);
        assertEquals("Newnm", old.name);
        assertFalse(old.locked);
        Emulator.gameKey(-5);
        Emulator.waitFor("the world", () -> Emulator.midlet.inGameCanvas.game.level == GameSession.LEVEL_WORLD);
        assertEquals("the login server learns the entered role", old.id, Emulator.field(Emulator.server.login.accounts.get("player1"), "role"));
    }

    @Test
    public void e_aLostConnectionLogsInAgainAndLeavingReturnsToTheMenu() throws Exception {
        // The old canvas is kept to prove that the reconnect builds a new one.
        InGameCanvas canvas = Emulator.midlet.inGameCanvas;
        // Closing every game socket makes the client log in again by itself: it drops the canvas
        // and sets GameData.busy. Screen 6 is the server list, where key -5 picks the server again
        // after a short pause.
        Emulator.server.gameServer.drop();
        Emulator.waitFor("the automatic re-login", () -> Emulator.screen() != null && Emulator.midlet.inGameCanvas == null);
        assertTrue(GameData.busy);
        Emulator.waitFor("the server list again", () -> Emulator.num("screenId") == 6);
        Thread.sleep(300);
        Emulator.key(-5);
        Emulator.waitFor("the role list again", () -> Emulator.midlet.inGameCanvas != null && roles() != null && roleScreenId() == 7);
        assertFalse(canvas == Emulator.midlet.inGameCanvas);
        // From the role list key -7 leads back to the main menu, screen 1, which must be the
        // midlet's own gameScreen.
        Emulator.gameKey(-7);
        Emulator.waitFor("the main menu", () -> Emulator.screen() != null && Emulator.num("screenId") == 1);
        assertSame(Emulator.screen(), Emulator.midlet.gameScreen);
    }
}
