/*
 * Starts the application. The constructor loads settings and UI images, shows a new game screen,
 * reads channel strings into GameData from a bundled resource, then resets the stored settings
 * when none exist or they are older than a build stamp. startApp re-applies the current screen,
 * quit closes the settings store before notifying destruction, and showGameScreen builds a new
 * screen on every call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    private SplashCanvas overlay;
    GameScreen gameScreen;
    InGameCanvas inGameCanvas;
    static EditorState editorState;
    static boolean loaded;

    public GameMIDlet() {
        SettingsStore.loadSettings();
        GameData.loadUiImages();
        this.showGameScreen();
        editorState = new EditorState();
        DataInputStream in = null;

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/Channels.bin"));
            // A missing resource leaves a null stream, so available() throws and the catch below
            // only prints it; the second string is read just to skip it.
            if (in.available() > 0) {
                GameData.serverCode = in.readUTF();
                in.readUTF();
                GameData.wapSiteUrl = in.readUTF();
                GameData.promoText = in.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }

        // Both branches clear the store and set the build stamp, but only the outdated branch
        // saves before reloading.
        GameData.autoLogin = SettingsStore.hasSettings();
        if (!GameData.autoLogin) {
            SettingsStore.clearStore();
            GameData.buildDate = "2009-12-18-00";
            SettingsStore.loadSettings();
        } else if (SettingsStore.isOutdated("2009-12-18-00")) {
            SettingsStore.clearStore();
            GameData.buildDate = "2009-12-18-00";
            SettingsStore.saveSettings();
            SettingsStore.loadSettings();
        }

    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        Displayable current;
        if ((current = Display.getDisplay(this).getCurrent()) == null) {
            Display.getDisplay(this).setCurrent(null);
        } else {
            Display.getDisplay(this).setCurrent(current);
        }

    }

    public final void quit() {
        try {
            // An exception from destroyApp is swallowed and skips notifyDestroyed, though the
            // store is already closed by then.
            SettingsStore.closeStore();
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }

    }

    public final void showGameScreen() {
        this.overlay = null;
        this.gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }
}
