import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

import standin.StandIn;

/**
 * Runs GameMIDlet as the program starts it, in MicroEmulator's headless mode inside the test JVM
 * on a 360x360 screen, with the stand-in servers on a loopback port as the emulator's HTTP proxy.
 * Each test class runs in a JVM of its own (see the pom), so each starts one MIDlet.
 */
final class Emulator {
    static StandIn server;
    static GameMIDlet midlet;

    interface Check {
        boolean holds() throws Exception;
    }

    static GameMIDlet start() throws Exception {
        server = new StandIn(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "360", "360", "GameMIDlet"});
        // The helpers rely on Headless.main having started the MIDlet by the time it returns.
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static GameScreen screen() {
        return midlet.gameScreen;
    }

    /** Presses a key on the login-phase screen and waits until its loop has taken it. */
    static void key(int code) throws Exception {
        // Captured once, so the wait polls the same screen that got the key even if
        // midlet.gameScreen is replaced.
        final GameScreen screen = screen();
        screen.keyPressed(code);
        // -1000 in pendingKey is taken to mean no key is waiting, so the loop has consumed this
        // one.
        waitFor("key " + code + " taken", () -> ((Integer) field(screen, "pendingKey")) == -1000);
    }

    /** A tap: press and release at one point. */
    static void tap(int x, int y) throws Exception {
        screen().pointerPressed(x, y);
        screen().pointerReleased(x, y);
        // A tap leaves no field to poll, so a fixed pause lets the loop handle it.
        Thread.sleep(300);
    }

    /** Lets the intro run out and answers the sound question. */
    static void answerSound(int softKey) throws Exception {
        waitFor("the sound question", () -> num("screenId") == 17 && !(Boolean) field(screen(), "introRunning"));
        key(softKey);
    }

    /** From the first start through the network choice (mode 0) to the main menu. */
    static void toMainMenu() throws Exception {
        // The right soft key answers the sound question with the music off, then the left soft key
        // picks mode 0.
        answerSound(-7);
        waitFor("the network choice drawn", () -> (Boolean) field(screen(), "titleShown"));
        key(-6);
        waitFor("the main menu", () -> num("screenId") == 1);
    }

    /** Logs in through the login form from the main menu and picks the first server. */
    static void loginAndPickServer(String name, String password) throws Exception {
        // Down to entry 1, then fire opens the login form.
        key(-2);
        key(-5);
        waitFor("the login form", () -> num("screenId") == 3 && field(screen(), "currentMenu") != null);
        screen().currentMenu.setFocus((byte) 0);
        key(-5);
        submit(name, password);
        key(-5);
        waitFor("the server list", () -> num("screenId") == 6);
        // Nothing is polled on the server list, so a fixed pause comes before firing on its first
        // entry.
        Thread.sleep(300);
        key(-5);
        waitFor("the in-game canvas", () -> midlet.inGameCanvas != null
                && javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == midlet.inGameCanvas);
    }

    /** Presses a key on the in-game canvas and lets a few frames run. */
    static void gameKey(int code) throws Exception {
        final InGameCanvas canvas = midlet.inGameCanvas;
        canvas.keyPressed(code);
        waitFor("game key " + code + " taken", () -> ((Integer) field(canvas, "pendingKey")) == -1000);
        Thread.sleep(250);
    }

    /** A tap on the in-game canvas: press and release at one point, then a few frames. */
    static void gameTap(int x, int y) throws Exception {
        midlet.inGameCanvas.pointerPressed(x, y);
        midlet.inGameCanvas.pointerReleased(x, y);
        Thread.sleep(400);
    }

    /** Fills the text box the role screen opened and presses OK. */
    static void typeInTextBox(String text) throws Exception {
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        waitFor("the text box", () -> display.getCurrent() instanceof TextInputForm);
        TextInputForm box = (TextInputForm) display.getCurrent();
        ((javax.microedition.lcdui.TextField) field(box, "inputField")).setString(text);
        box.commandAction((javax.microedition.lcdui.Command) field(box, "okCommand"), box);
        waitFor("the canvas back", () -> display.getCurrent() == midlet.inGameCanvas);
    }

    /** The form AccountForm shows, filled and submitted with its OK command. */
    static void submit(String... values) throws Exception {
        // Values map to these field names by position. A null value leaves that field as it is,
        // and more than five values throws.
        final AccountForm form = (AccountForm) field(screen(), "accountForm");
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        // An alert left over from an earlier submit would hide the form, and the wait below would
        // time out.
        if (display.getCurrent() instanceof javax.microedition.lcdui.Alert) {
            // The user dismisses a message the form showed, which returns to the form.
            display.setCurrent(form);
        }
        waitFor("the form shown", () -> display.getCurrent() == form);
        String[] names = {"accountField", "passwordField", "confirmField", "extraField", "idField"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((javax.microedition.lcdui.TextField) field(form, names[i])).setString(values[i]);
            }
        }
        form.commandAction((javax.microedition.lcdui.Command) field(form, "okCommand"), form);
    }

    /** The text of the last alert the login-phase screen showed. */
    static String alert() throws Exception {
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) field(screen(), "alert");
        return alert == null ? null : alert.getString();
    }

    /**
     * Polls every 20 ms for up to 15 s. An exception from the check ends the wait at once. The
     * deadline is only checked after a failed check, so a check that holds at the deadline still
     * passes.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A number field of the login-phase screen. */
    static int num(String name) throws Exception {
        return ((Number) field(screen(), name)).intValue();
    }

    /**
     * A Class owner reads a static field. getDeclaredField only finds fields declared on the exact
     * class, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    // Login phase: restart, the login form and its children

    /** Starts the front end again in the same JVM (same RMS) and answers the sound question with no music. */
    static void restart() throws Exception {
        // The RMS from the earlier start stays, so stored settings can skip the network choice.
        midlet.showGameScreen();
        answerSound(-7);
    }

    /** From the main menu to the login form (entry 1). */
    static void loginForm() throws Exception {
        // Moves up while above entry 1 and down while below it. This assumes every key moves the
        // focus by one.
        while (num("menuIndex") != 1) {
            key(num("menuIndex") > 1 ? -1 : -2);
        }
        key(-5);
        waitFor("the login form", () -> num("screenId") == 3 && field(screen(), "currentMenu") != null);
    }

    /** Fire on a child of the login form. */
    static void press(int child) throws Exception {
        screen().currentMenu.setFocus((byte) child);
        key(-5);
    }

    /** Types the account into the login form and logs in; the reply shows on screen 9 or the server list follows. */
    static void login(String name, String password) throws Exception {
        press(0);
        submit(name, password);
        key(-5);
    }
}
