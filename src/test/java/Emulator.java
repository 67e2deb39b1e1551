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
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static GameScreen screen() {
        return midlet.gameScreen;
    }

    /** Presses a key on the login-phase screen and waits until its loop has taken it. */
    static void key(int code) throws Exception {
        final GameScreen screen = screen();
        screen.keyPressed(code);
        waitFor("key " + code + " taken", () -> ((Integer) field(screen, "pendingKey")) == -1000);
    }

    /** A tap: press and release at one point. */
    static void tap(int x, int y) throws Exception {
        screen().pointerPressed(x, y);
        screen().pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** Lets the intro run out and answers the sound question. */
    static void answerSound(int softKey) throws Exception {
        waitFor("the sound question", () -> num("screenId") == 17 && !(Boolean) field(screen(), "introRunning"));
        key(softKey);
    }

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

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
