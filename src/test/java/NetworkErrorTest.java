/*
 * Runs one login against a silent server and drives GameScreen's wait by moving its tick counter.
 * The first timeout switches GameData.mode to 1 and asks again. The second shows sub-state 11 with
 * busy cleared, and a key then ends the MIDlet. endWait is also used by MainMenuTest.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The timeout path in GameScreen.run when the login server does not answer. */
public class NetworkErrorTest {

    @Test
    public void unansweredLoginRetriesInTheOtherModeThenShowsTheNetworkErrorAndAKeyQuits() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.loginForm();
        Emulator.server.silent = true;
        Emulator.login("player1", "secret1");
        Emulator.waitFor("the wait", () -> Emulator.num("screenId") == 9 && Emulator.screen().busy);
        endWait();
        Emulator.waitFor("the retry in mode 1", () -> GameData.mode == 1);
        endWait();
        Emulator.waitFor("the network error", () -> Emulator.num("subState") == 11);
        assertEquals(false, Emulator.screen().busy);
        Emulator.key(-5);
        Emulator.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }

    /** Skips to the last frames of the 20 s wait (waitLimit 200 frames). */
    static void endWait() throws Exception {
        Field ticks = GameScreen.class.getDeclaredField("waitTicks");
        ticks.setAccessible(true);
        // Setting 195 of the 200-frame limit leaves five frames, so the timeout fires almost at
        // once and no 20 s wait is needed. The field is written by reflection.
        ticks.setInt(Emulator.screen(), 195);
    }
}
