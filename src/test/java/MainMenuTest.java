/*
 * Checks the main menu with music declined at start: key and tap movement with wrap-around, the
 * paged help text, the about screen, and the agreement screen when its first request gets no
 * reply. It also follows the exit path through the confirmation and the promo to the end of the
 * MIDlet. The tests share one MIDlet in name order, and each one goes back to screen 1; cb also
 * restores the menuIndex it found. The last test ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and its help, about and exit screens, with the music left off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void startWithoutMusic() throws Exception {
        Emulator.start();
        // Answering the sound question with -7 leaves MidiPlayer disabled and no music resource
        // loaded, as test a asserts.
        Emulator.answerSound(-7);
        // Key -6 is sent only once titleShown is true, that is, after the network choice has been
        // drawn.
        Emulator.waitFor("the network choice drawn", () -> (Boolean) Emulator.field(Emulator.screen(), "titleShown"));
        Emulator.key(-6);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
    }

    @Test
    public void a_menuMovesAndWrapsWithEveryDirectionKey() throws Exception {
        assertFalse("the right soft key left the music off", MidiPlayer.enabled);
        assertNull(Emulator.field(GameData.musicPlayer, "resourcePath"));
        assertEquals(0, GameData.mode);
        assertEquals(6, GameData.setBonusIndices.length);
        assertEquals(0, Emulator.num("menuIndex"));
        // Keys -1 and -3 move up and -2 and -4 move down, wrapping over the six rows. From 0, -1
        // gives 5 and -4 wraps back to 0. Two -2 presses give 2, and -3 leaves the menu on row 1.
        Emulator.key(-1);
        assertEquals(5, Emulator.num("menuIndex"));
        Emulator.key(-4);
        assertEquals(0, Emulator.num("menuIndex"));
        Emulator.key(-2);
        Emulator.key(-2);
        assertEquals(2, Emulator.num("menuIndex"));
        Emulator.key(-3);
        assertEquals(1, Emulator.num("menuIndex"));
    }

    @Test
    public void b_helpPagesTheTextAndGoesBack() throws Exception {
        // The y value 208 + 3*20 + 5 = 273 lands on row 3. The first tap only moves the focus
        // there, and the second tap on the focused row opens help (screen 4).
        Emulator.tap(180, 208 + 3 * 20 + 5);
        assertEquals("a tap moves the focus", 3, Emulator.num("menuIndex"));
        Emulator.tap(180, 208 + 3 * 20 + 5);
        Emulator.waitFor("help", () -> Emulator.num("screenId") == 4);
        // The help text must begin with entry 0 read from textData and textIndex, which ties the
        // shown text to that table.
        assertTrue(((String) Emulator.field(Emulator.screen(), "helpText")).startsWith(UiUtil.readText(
                (byte[]) Emulator.field(Emulator.screen(), "textData"), (short[]) Emulator.field(Emulator.screen(), "textIndex"), 0)));
        // Paging is only tried once more than one page has been counted. -1 on the first page
        // keeps helpScroll at 0, two -2 presses reach 2, -1 returns to 1, and -7 leaves help.
        Emulator.waitFor("pages counted", () -> Emulator.num("helpPages") > 1);
        Emulator.key(-1);
        assertEquals("no page above the first", 0, Emulator.num("helpScroll"));
        Emulator.key(-2);
        Emulator.key(-2);
        assertEquals(2, Emulator.num("helpScroll"));
        Emulator.key(-1);
        assertEquals(1, Emulator.num("helpScroll"));
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
    }

    @Test
    public void c_aboutShowsAndGoesBack() throws Exception {
        // Four steps down from row 1 reach row 5, where a select opens about (screen 5).
        for (int i = 0; i < 4; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.waitFor("about", () -> Emulator.num("screenId") == 5);
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
    }

    @Test
    public void cb_theAgreementTakesKeysBeforeItsTextArrives() throws Exception {
        int index = Emulator.num("menuIndex");
        // While the server is silent, the agreement request gets no answer and screen 88 stays
        // busy. The -2 sent then shows that keys are taken during the wait.
        Emulator.server.silent = true;
        while (Emulator.num("menuIndex") != 0) {
            Emulator.key(-1);
        }
        Emulator.key(-5);
        Emulator.waitFor("the agreement asked for", () -> Emulator.num("screenId") == 88 && Emulator.screen().busy);
        Emulator.key(-2);
        Emulator.server.silent = false;
        // endWait moves the wait counter close to its limit, so the request is made again without
        // a real wait. The server now answers, and newsLoaded becomes true.
        NetworkErrorTest.endWait();
        Emulator.waitFor("the agreement, asked again", () -> (Boolean) Emulator.field(Emulator.screen(), "newsLoaded"));
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        // This puts back the row that test c left, so d starts from the same place.
        while (Emulator.num("menuIndex") != index) {
            Emulator.key(-2);
        }
    }

    @Test
    public void d_exitConfirmsShowsThePromoAndEnds() throws Exception {
        Emulator.key(-1);
        // -6 opens the exit confirmation (screen 13) and -7 cancels back to the menu.
        Emulator.key(-6);
        Emulator.waitFor("the exit confirmation", () -> Emulator.num("screenId") == 13);
        Emulator.key(-7);
        Emulator.waitFor("back in the menu", () -> Emulator.num("screenId") == 1);
        Emulator.key(-1);
        // A second route, one step up and a select, also reaches screen 13. A select on the
        // confirmation then shows the promo popup (screen 14), whose Banner model must hold at
        // least one line.
        Emulator.key(-5);
        Emulator.waitFor("the exit confirmation", () -> Emulator.num("screenId") == 13);
        Emulator.key(-5);
        Emulator.waitFor("the promo", () -> Emulator.num("screenId") == 14);
        assertTrue(((Banner) Emulator.field(Emulator.field(Emulator.screen(), "popup"), "model")).lineCount() > 0);
        assertEquals("the promo text comes from /Channels.bin", "Ещё больше интересного на wap.game.example", GameData.promoText);
        // -7 on the promo ends the MIDlet, after which the bridge reports a different current
        // MIDlet.
        Emulator.key(-7);
        Emulator.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
