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
            game.paintWorld(g);
            game.paintQuickSlots(g);
            if (game.world == null) {
                UiUtil.drawHeader(GameData.tabDescriptions[GameData.stateRunning], g);
            }
            game.paintForms(g);
            game.paintMenus(g);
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
        if (game.level == GameSession.LEVEL_WORLD) {
            game.tapAt(x, y);
        }
    }

    // The world: a direction key let go stops the player (PathMover.handleSoftKey).
    protected final void keyReleased(int key) {
        if (game.level == GameSession.LEVEL_WORLD) {
            game.keyReleased(key);
        }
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

    // In-game menus (menus): the screen id MenuPage and ClanMenu switch, and PasswordForm's display.
    /** 11 the world, 124 the help tree. */
    byte screenId = 11;

    final void setScreen(byte id, boolean reset) {
        screenId = id;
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

    // The clan (clan): ClanMenu's screens, its menus and the painting helpers it calls on this canvas.
    /** The clan's screens: the member list, the creation form, the skill tree, the upgrade screen. */
    static final byte SCREEN_CLAN = 30;
    static final byte SCREEN_CLAN_CREATE = 31;
    static final byte SCREEN_CLAN_SKILLS = 32;
    static final byte SCREEN_CLAN_UPGRADE = 33;
    /** mode2 of the member list, whose table ClanMenu.onMembers rebuilds. */
    static final int MODE_CLAN_LIST = 75;
    /** The line of the detail popup shown at its top. */
    static int actionState;
    /** The member menu or the management submenu while open. */
    Menu menu;
    /** 1 while the leave question is up. */
    int subState;
    /** Shown under the clan info while a skill row is selected. */
    String hint = "0 - \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435";
    /** The skill tree's cells as drawSkillTree placed them: top left corners and keys. */
    int[] cellX = new int[0];
    int[] cellY = new int[0];
    String[] cellKeys = new String[0];
    /** The key of the frame, for the detail popup (handlePopupKey). */
    int popupKey = -1000;
    /** The frame the skill cursor last moved on. */
    private int cursorFrame;

    /** A box with its title in a bar along its top. */
    static void drawFrame(String title, Graphics g, int x, int y, int w, int h) {
        UiUtil.drawBox(x, y, w, h, 0, g);
        UiUtil.drawPanelFrame(x, y, w, UiUtil.topBarHeight, 2828325, g);
        UiUtil.drawTextWithShadow(title, x + w / 2, y + 5, Graphics.TOP | Graphics.HCENTER, -1, 16762624, g);
    }

    static void drawLabel(String text, int x, int y, Graphics g, int color) {
        UiUtil.drawTextWithShadow(text, x, y, UiUtil.TOP_LEFT, 0, color, g);
    }

    static void drawHint(String text, Graphics g) {
        UiUtil.drawTitle(text, g);
    }

    /**
     * Two-column rows from (x, y), at most visible of them, scrolled to keep current in view and
     * current highlighted; the second column starts column px right of x. A row with an icon id
     * other than -1 shows its icon from the session's cache before the name, if it is there.
     */
    final void drawTable(Graphics g, short x, short y, byte current, byte visible, boolean highlight, String[][] rows, String[] headers, int column, short[] icons) {
        int[] range = visibleRange(rows.length, visible, current);
        int rowY = y;
        for (int i = range[0]; i < range[1]; i++) {
            if (highlight && i == current) {
                g.setColor(7753216);
                g.fillRect(x - 4, rowY - 2, 340, GameData.fontHeight + 4);
            }
            int textX = x;
            javax.microedition.lcdui.Image icon = icons == null || icons[i] == -1 ? null : (javax.microedition.lcdui.Image) game.cache.get(String.valueOf(icons[i]));
            if (icon != null) {
                g.drawImage(icon, textX, rowY, UiUtil.TOP_LEFT);
                textX += icon.getWidth() + 2;
            }
            UiUtil.drawTextWithShadow(rows[i][0], textX, rowY, UiUtil.TOP_LEFT, -1, 16762624, g);
            UiUtil.drawTextWithShadow(rows[i][1], x + column, rowY, UiUtil.TOP_LEFT, -1, 16777215, g);
            rowY += GameData.fontHeight + 2;
        }
    }

    /** The lines in colours in a box over the given area, from line first, as many as fit. */
    final void drawPopup(short x, short y, short w, short h, java.util.Vector lines, Graphics g, java.util.Vector colors, int first, int item, boolean framed) {
        int rows = lines.size() - first;
        int fit = (h - 40) / GameData.fontHeight;
        rows = rows > fit ? fit : rows;
        int boxH = rows * GameData.fontHeight + 20;
        int top = y + (h - boxH) / 2;
        UiUtil.drawBox(x + 20, top, w - 40, boxH, 1184274, g);
        for (int i = 0; i < rows; i++) {
            UiUtil.drawTextWithShadow((String) lines.elementAt(first + i), x + 30, top + 10 + i * GameData.fontHeight, UiUtil.TOP_LEFT, -1, ((Integer) colors.elementAt(first + i)).intValue(), g);
        }
        drawScrollBar(lines.size(), fit, first, x + w - 22, top, boxH, g);
        UiUtil.drawFooter(null, "\u041d\u0430\u0437\u0430\u0434", g);
    }

    /**
     * The skill tree: each cell 18 px square at column * 20 + 20, row * 20 + 30, bright when the
     * clan has the skill, grey when not, dim when it needs a higher level than level; the
     * selected cell is framed while the cursor shows.
     */
    final void drawSkillTree(Graphics g, NamedEntryTable tree, java.util.Hashtable skills, String selected, short level) {
        UiUtil.drawHeader("\u041a\u043b\u0430\u043d \u0441\u043a\u0438\u043b\u044b", g);
        int count = tree.byName.size();
        cellX = new int[count];
        cellY = new int[count];
        cellKeys = new String[count];
        java.util.Enumeration keys = tree.byName.keys();
        for (int i = 0; keys.hasMoreElements(); i++) {
            String key = (String) keys.nextElement();
            SkillNode cell = (SkillNode) tree.byName.get(key);
            cellKeys[i] = key;
            cellX[i] = cell.column * 20 + 20;
            cellY[i] = cell.row * 20 + 30;
            g.setColor(skills.get(key) != null ? 16762624 : cell.requiredLevel > level ? 3355443 : 8947848);
            g.fillRect(cellX[i], cellY[i], 18, 18);
            if (key.equals(selected) && isCursorVisible()) {
                g.setColor(16777215);
                g.drawRect(cellX[i] - 1, cellY[i] - 1, 19, 19);
            }
        }
        UiUtil.drawFooter("\u041e\u041a", "\u041d\u0430\u0437\u0430\u0434", g);
    }

    /** The skill cursor blinks, shown for the first frames after each move. */
    final boolean isCursorVisible() {
        return (game.frameCount - cursorFrame & 4) == 0;
    }

    final void updateSelection() {
        cursorFrame = game.frameCount;
    }

    /** The detail popup takes the frame's key: up and down scroll its lines, back closes it. */
    final void handlePopupKey() {
        if (popupKey == -2 && actionState < game.events.size() - 1) {
            actionState++;
        } else if (popupKey == -1 && actionState > 0) {
            actionState--;
        } else if (popupKey == -7) {
            actionState = 0;
            game.classInfoReady = false;
        }
    }
}
