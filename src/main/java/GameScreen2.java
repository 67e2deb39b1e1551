import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game canvas that GameScreen hands over to after login: its loop runs the session (game)
 * a frame every 100 ms with the last key pressed, and paints the role screen, the waiting screen
 * or the game.
 */
public class GameScreen2 extends Canvas implements Runnable {
    static byte displayMode;
    GameMIDlet midlet;
    GameSession game;
    boolean running = true;
    /** The key pressed since the last frame; -1000 none. */
    private int pendingKey = -1000;

    public GameScreen2(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        game = new GameSession(this);
        new Thread(this).start();
    }

    public final void run() {
        game.start();
        while (running) {
            long now = UiUtil.nowMillis();
            int key = pendingKey;
            pendingKey = -1000;
            game.update(key);
            repaint();
            serviceRepaints();
            // Frames are padded to 100 ms, as in GameScreen.
            now = UiUtil.nowMillis() - now;
            try {
                if (now < 100L) {
                    synchronized (this) {
                        wait(100L - now);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (game.level == GameSession.LEVEL_WORLD) {
            // The world is drawn here once it exists; until then the role's name heads an empty screen.
            UiUtil.drawHeader(GameData.tabDescriptions[GameData.stateRunning], g);
            game.paintForms(g);
        } else if (game.roles == null || game.state == GameSession.MODE_SEND) {
            UiUtil.drawLoadingScreen(g);
        } else {
            game.roles.paint(g);
        }
    }

    protected final void keyPressed(int key) {
        pendingKey = key;
    }

    protected final void pointerPressed(int x, int y) {
        PointerInput.dragX = x;
        PointerInput.dragY = y;
    }

    /** A release sets every pointer coordinate to the same point, as GameScreen does. */
    protected final void pointerReleased(int x, int y) {
        PointerInput.pressedX = x;
        PointerInput.lastX = x;
        PointerInput.releaseX = x;
        PointerInput.pointerX = x;
        PointerInput.pressedY = y;
        PointerInput.lastY = y;
        PointerInput.releaseY = y;
        PointerInput.pointerY = y;
    }

    /**
     * Reports the device property whose name the code keeps hidden (GameData.javaSpecVersionBytes);
     * the name is not decoded here, so the property counts as absent.
     */
    static boolean hasProperty() {
        return false;
    }

    /**
     * A scroll bar ending at x: the track of the given height and a thumb sized and placed by
     * the visible part of total; nothing when everything fits.
     */
    static void drawScrollBar(int total, int visible, int position, int x, int y, int height, Graphics g) {
        if (total <= visible) {
            return;
        }
        int thumb = height * visible / total;
        g.setColor(0x303030);
        g.fillRect(x - 4, y, 4, height);
        g.setColor(GameData.colorGold);
        g.fillRect(x - 4, y + (height - thumb) * position / (total - visible), 4, thumb);
    }

    /** The rows [first, last) of a window of at most size rows that keeps index in view. */
    static int[] visibleRange(int total, int size, int index) {
        int first = index - size + 1 < 0 ? 0 : index - size + 1;
        int last = first + size > total ? total : first + size;
        return new int[]{first, last};
    }

    // Chat, private messages, mail, friends and team (forms): DataEntryForm's owner.
    /**
     * The chat form's text, its recipient, its form type and its channel, kept while a chat tool
     * (emoticons, equipped items) is open so that the same form opens again afterwards.
     */
    static String lastMessage = "";
    static String footerText = "";
    static int scale;
    static int actionCode;
    /** Set while the equipped-item tool was opened from a chat form. */
    static boolean debugFlag;
    /** The item a private message shows (0 none). */
    int itemCount;
    /** The mail form's title, recipient and body while the friend list is open. */
    String draftTo = "";
    String draftSubject = "";
    String caption = "";
    /** What a pick in the friend list does: 0 fills the mail's recipient, 1 writes a private message. */
    int mode2;
    /** Set while a mail form is open. */
    boolean bossFight;
    /** The DataEntryForm shown last (showDialog). */
    DataEntryForm form;

    /** Opens DataEntryForm of the given type over this canvas. */
    final void showDialog(int formType, boolean returnFlag, String title, int subType) {
        form = new DataEntryForm(formType, returnFlag, title, this, subType);
        bossFight = formType == 8;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(form);
    }

    /** Forgets the chat form's kept state once a message is sent or the form left. */
    static void resetState2() {
        lastMessage = "";
        footerText = "";
        scale = 0;
        actionCode = 0;
        debugFlag = false;
    }

    /** Opens a chat tool on the world screen: 0 the emoticons, 1 the equipped items. */
    final void openChatTool(int tool) {
        if (tool == 0) {
            game.openFormMenu(GameSession.FORM_EMOTICONS, GameData.emoticonCodes);
        }
    }

    /** Asks for the equipped items; their list opens when they come. */
    final void loadEquippedItems() {
        game.requestEquipped();
    }

    /** Reopens the chat form that a chat tool was opened from, with its kept text. */
    final void reopenChat() {
        showDialog(scale, false, footerText, actionCode);
    }

    /** An alert over the current form, back to it after time ms. */
    final void showAlert(String text, int time) {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(null, text, null, javax.microedition.lcdui.AlertType.INFO);
        alert.setTimeout(time);
        display.setCurrent(alert, display.getCurrent());
    }

    /** Back from a form to this canvas. */
    final void resumeGame() {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(this);
    }

    final void setScreen(byte id, boolean reset) {
    }

    // Fields and calls of DataEntryForm's other types (search, auction, trade, signature,
    // payment: issue 9), as plain values until their parts are joined.
    UiPanel host;
    String title3 = "";
    String title5 = "";
    String iconSheet = "";
    String[] labels2 = {"", "", ""};
    String debugText = "";

    /** The input field of the given id in the open panel. */
    final InputField getSprite(int id) {
        return (InputField) host.getChild((byte) id);
    }

    final void updateMoneyLabels() {
    }

    final void validateInput(String text) {
    }
}
