import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Carries GameScreen's login requests over HTTP. send queues the request id and the outbound
 * buffer without blocking and starts the wait (busy, subState 0, hintTimer); the worker thread
 * posts them (the id byte, then the buffer) and hands each reply body to
 * GameScreen.handleServerPacket. The answer to 9 ends the white-list wait (endWhitelistWait).
 */
final class NetworkClient implements Runnable {
    /** 0 before the worker runs, 1 while it waits for a request, 2 while one is in flight. */
    byte status = 0;
    byte lastRequestId;
    private GameScreen screen;
    /**
     * Guarded by this object's lock. A send made before the worker takes the previous request
     * replaces it, so only the latest one is posted.
     */
    private byte[] pending;
    private boolean running;

    NetworkClient(GameScreen screen) {
        this.screen = screen;
    }

    final void start() {
        running = true;
        // One worker thread runs until stop.
        new Thread(this).start();
    }

    final synchronized void stop() {
        running = false;
        // Wakes a waiting worker so it sees running is false and leaves its loop.
        notify();
    }

    final synchronized void send(byte id) {
        // toBytes returns a copy, so writes to the out buffer after this call do not change the
        // queued request.
        byte[] body = GameScreen.getOutBuffer(screen).toBytes();
        pending = new byte[body.length + 1];
        pending[0] = id;
        System.arraycopy(body, 0, pending, 1, body.length);
        lastRequestId = id;
        screen.busy = true;
        screen.subState = 0;
        screen.hintTimer = 0;
        notify();
    }

    public final void run() {
        while (running) {
            byte[] request;
            synchronized (this) {
                status = 1;
                // The loop re-checks after every wake, so a wake with nothing queued goes back to
                // waiting. stop ends it with running false.
                while (running && pending == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Taken and cleared under the lock, so each request is posted once.
                request = pending;
                pending = null;
                status = 2;
            }
            // Null only when stop woke the worker with nothing queued.
            if (request != null) {
                // The HTTP exchange runs outside the lock, so send never waits for it.
                byte[] reply = post(request);
                // A reply that arrives after stop is dropped.
                if (reply != null && running) {
                    GameScreen.handleServerPacket(screen, reply);
                    if (request[0] == 9) {
                        GameScreen.endWhitelistWait(request[0]);
                    }
                }
            }
        }
    }

    /** Mode 0 goes through the carrier gateway with the real host in X-Online-Host. */
    private static byte[] post(byte[] request) {
        HttpConnection connection = null;
        try {
            if (GameData.mode == 0) {
                connection = (HttpConnection) Connector.open(new StringBuffer(GameData.urlPrefix).append("10.0.0.172:80").append(GameData.loginServletPath).toString(), Connector.READ_WRITE);
                connection.setRequestProperty("X-Online-Host", GameData.loginServerHost);
            } else {
                connection = (HttpConnection) Connector.open(new StringBuffer(GameData.urlPrefix).append(GameData.loginServerHost).append(GameData.loginServletPath).toString(), Connector.READ_WRITE);
            }
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(request);
            out.close();
            // Any status other than 200 yields no reply, so the screen gets no packet for that
            // request.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            DataInputStream in = connection.openDataInputStream();
            byte[] reply = new byte[(int) connection.getLength()];
            in.readFully(reply);
            in.close();
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Errors while closing are ignored, so they cannot replace the returned reply.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
