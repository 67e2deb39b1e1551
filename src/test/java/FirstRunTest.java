import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start: intro, sound question, network choice stored in RMS, and the next start. */
public class FirstRunTest {

    @Test
    public void firstRunAsksForTheNetworkStoresItAndTheNextStartSkipsIt() throws Exception {
        Emulator.start();
        // autoLogin is checked before any input, so it reflects only what was stored at startup.
        assertFalse("no settings are stored before the first run", GameData.autoLogin);
        // The left soft key turns the music on.
        Emulator.answerSound(-6);
        Emulator.waitFor("the network choice", () -> Emulator.num("screenId") == 16);
        assertTrue(MidiPlayer.enabled);
        Emulator.waitFor("the network choice drawn", () -> (Boolean) Emulator.field(Emulator.screen(), "titleShown"));
        Emulator.key(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        assertEquals("the main menu plays its music", "/mid/0.mid", Emulator.field(GameData.musicPlayer, "resourcePath"));
        assertTrue(SettingsStore.hasSettings());
        // Reset first, so the next assertion proves the mode was read back from the store.
        GameData.mode = 0;
        assertTrue(SettingsStore.loadSettings());
        assertEquals("the right soft key chose mode 2", 2, GameData.mode);
        assertEquals("login2.example:8080", GameData.loginServerHost);

        // The next start of the front end finds the stored choice and goes straight to the menu.
        Emulator.midlet.showGameScreen();
        Emulator.answerSound(-7);
        Emulator.waitFor("the main menu", () -> Emulator.num("screenId") == 1);
        // Coming from 17 rather than 16 shows the network choice was skipped.
        assertEquals("straight from the sound question", 17, Emulator.num("prevScreenId"));
        assertFalse(MidiPlayer.enabled);
    }
}
