import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game canvas that GameScreen hands over to after login: its loop runs the session (game)
 * a frame every 100 ms with the last key pressed, and paints the role screen, the waiting screen
 * or the game.
 */
public class InGameCanvas extends Canvas implements Runnable {
    static byte displayMode;
    GameMIDlet midlet;
    GameSession game;
    boolean running = true;
    /** The key pressed since the last frame; -1000 none. */
    private int pendingKey = -1000;

    public InGameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        game = new GameSession(this);
        // game is set before the thread starts, so the loop's first game.start() always finds it.
        new Thread(this).start();
    }

    public final void run() {
        game.start();
        while (running) {
            long now = UiUtil.nowMillis();
            // Each key reaches update in one frame only; -1000 tells update that no key came.
            int key = pendingKey;
            pendingKey = -1000;
            game.update(key);
            // A tap is used in the frame it came in: no later frame or screen sees it again.
            PointerInput.resetDrag();
            PointerInput.resetPointer();
            PointerInput.releaseX = -1;
            PointerInput.releaseY = -1;
            PointerInput.consumeFirstTap();
            PointerInput.consumeSecondTap();
            // serviceRepaints waits until paint has run, so the frame's drawing counts toward its
            // time.
            repaint();
            serviceRepaints();
            // Frames are padded to 100 ms, as in GameScreen.
            now = UiUtil.nowMillis() - now;
            try {
                if (now < 100L) {
                    // wait needs this object's monitor; without the synchronized block it throws
                    // IllegalMonitorStateException.
                    synchronized (this) {
                        wait(100L - now);
                    }
                } else {
                    // An overrun frame still gives the event thread a turn to deliver keys and
                    // taps.
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (game.level == GameSession.LEVEL_WORLD) {
            // The world is drawn here once it exists; until then the role's name heads an empty screen.
            // The map may not reach the foot of the screen, which is cleared so no earlier screen shows there.
            g.setColor(0);
            g.fillRect(0, 0, 360, 360);
            game.paintWorld(g);
            game.paintQuickSlots(g);
            if (game.world == null) {
                UiUtil.drawHeader(GameData.enteringRole[GameData.roleNameIndex], g);
            }
            game.paintForms(g);
            paintMarket(g);
            game.paintMenus(g);
        } else if (game.roles == null || game.state == GameSession.MODE_SEND) {
            UiUtil.drawLoadingScreen(g);
        } else {
            game.roles.paint(g);
        }
    }

    protected final void keyPressed(int key) {
        // Only the last key pressed between two frames is kept; earlier ones are overwritten.
        pendingKey = key;
    }

    protected final void pointerPressed(int x, int y) {
        // A press only records where a drag starts; taps are acted on at release.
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
            // Outside the world a release only records its point; the loop clears it after the
            // next frame.
            game.tapAt(x, y);
        }
    }

    // The world: a direction key let go stops the player (PlayerActor.directionReleased).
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
        // This also keeps total - visible above zero for the division below.
        if (total <= visible) {
            return;
        }
        // With height 100, visible 5 and total 20 the thumb is 25 px, and positions 0 to 15 place
        // its top 0 to 75 px down.
        int thumb = height * visible / total;
        g.setColor(0x303030);
        g.fillRect(x - 4, y, 4, height);
        g.setColor(GameData.colorGold);
        g.fillRect(x - 4, y + (height - thumb) * position / (total - visible), 4, thumb);
    }

    /** The rows [first, last) of a window of at most size rows that keeps index in view. */
    static int[] visibleRange(int total, int size, int index) {
        // The window moves only so that index is its last row. With total 10, size 4: index 6
        // gives [3, 7), index 1 gives [0, 4); total 3 gives [0, 3).
        int first = index - size + 1 < 0 ? 0 : index - size + 1;
        int last = first + size > total ? total : first + size;
        return new int[]{first, last};
    }

    // In-game menus: the screen id MenuPage and ClanMenu switch, and PasswordForm's display.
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
        // The current screen is taken before the alert shows, so the alert returns to the form
        // under it.
        display.setCurrent(alert, display.getCurrent());
    }

    /** Back from a form to this canvas. */
    final void resumeGame() {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(this);
    }

    // Chat, private messages, mail, friends and team: DataEntryForm's owner.
    /**
     * The chat form's text, its recipient, its form type and its channel, kept while a chat tool
     * (emoticons, equipped items) is open so that the same form opens again afterwards.
     */
    static String chatText = "";
    static String chatRecipient = "";
    static int chatFormType;
    static int chatChannel;
    /** Set while the equipped-item tool was opened from a chat form. */
    static boolean equippedFromChat;
    /** The item a private message shows (0 none). */
    int chatItemId;
    /** The mail form's title, recipient and body while the friend list is open. */
    String draftTitle = "";
    String draftRecipient = "";
    String draftBody = "";
    /** What a pick in the friend list does: 0 fills the mail's recipient, 1 writes a private message, 2 opens a trade. */
    int listMode;
    /** Set while a mail form is open. */
    boolean mailFormOpen;
    /** The DataEntryForm shown last (showDialog). */
    DataEntryForm form;

    /** Opens DataEntryForm of the given type over this canvas. */
    final void showDialog(int formType, boolean returnFlag, String title, int subType) {
        form = new DataEntryForm(formType, returnFlag, title, this, subType);
        // Type 8 is the mail form; opening any other form clears the flag.
        mailFormOpen = formType == 8;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(form);
    }

    /** Forgets the chat form's kept state once a message is sent or the form left. */
    static void resetChatState() {
        chatText = "";
        chatRecipient = "";
        chatFormType = 0;
        chatChannel = 0;
        equippedFromChat = false;
    }

    /** Opens a chat tool on the world screen: 0 the emoticons, 1 the equipped items. */
    final void openChatTool(int tool) {
        // Only tool 0 acts here; the equipped items come through loadEquippedItems.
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
        // The kept recipient goes in as the form's title and the channel as its sub type.
        showDialog(chatFormType, false, chatRecipient, chatChannel);
    }

    // Search, auction, trade, ranking, signature, in-game account and payment: DataEntryForm
    // types 9 and 15-33, the lists they are opened from and the fields they fill.
    static final byte MARKET_SEARCH_PARTS = 1;
    static final byte MARKET_RESULTS = 2;
    static final byte MARKET_AUCTION = 3;
    static final byte MARKET_TRADE = 4;
    static final byte MARKET_RANKING = 5;
    static final byte MARKET_CARD = 6;
    static final byte MARKET_SMS = 7;
    static final byte MARKET_ACCOUNT_PARTS = 8;
    /** What the signature form shows as no signature (type 29). */
    static final String NO_SIGNATURE = "Вы можете нажать левую софт-клавишу меню управления, чтобы заменить исходящих настроение и подписей";
    /** The number the SMS payment goes to, and its text before the account id. */
    static final String SMS_NUMBER = "1066";
    static final String SMS_TEXT = "PAY ";
    /** The open panel: the auction's prices (MoneyItem 3 and 4), the card payment's fields 3-8, the SMS count (1). */
    UiPanel host;
    /** The quantity a quantity dialog (types 18, 19, 27, 31, 32) gave; null until it gave one. */
    String quantity;
    /** The signature (type 29), the entering role's or the last one set; NO_SIGNATURE until a role enters. */
    String signature = NO_SIGNATURE;
    /** The exchange amount of the payment panel (type 26). */
    String exchangeAmount = "";
    /** The trade money offered: gold, silver and copper as typed (type 28), and the line shown from them. */
    String[] tradeMoney = {"", "", ""};
    String moneyLabel = "";
    /** The advanced password stored on the phone (type 33). */
    String advancedPassword = "";
    /** The list of this part over the world screen, which one it is, and the auction's picked item (-1 none) and count. */
    Menu market;
    byte marketKind;
    private int auctionItem = -1;
    private String auctionCount = "";

    /** The input field of the given id in the open panel. */
    final InputField inputField(int id) {
        // host must be open, and the child with this id must be an InputField, or the cast fails.
        return (InputField) host.getChild((byte) id);
    }

    /** The trade's money line from tradeMoney (type 28). */
    final void updateMoneyLabels() {
        // tradeMoney {"1", "20", "5"} gives "1 Золото 20 Серебра 5 Медь"; the trade list is
        // refreshed to show it.
        moneyLabel = new StringBuffer(tradeMoney[0]).append(" Золото ").append(tradeMoney[1]).append(" Серебра ").append(tradeMoney[2]).append(" Медь").toString();
        showMarket(MARKET_TRADE);
    }

    /** The 3-digit quantity dialog (type 32) hands its value here. */
    final void setQuantity(String text) {
        quantity = text;
    }

    /** Opens a DataEntryForm of this part's types over the canvas; 18 allows at most max. */
    final void openForm(int type, int max) {
        // Types 16, 17 and 30 use the untitled constructor; only 18 gets the upper bound max.
        if (type == 16 || type == 17 || type == 30) {
            form = new DataEntryForm(type, false, null, this, 0);
        } else if (type == 18) {
            form = new DataEntryForm("Ввести", this, type, max);
        } else {
            form = new DataEntryForm("Ввести", this, type);
        }
        // Cleared on every open so that updateMarket acts only on a value this form gives.
        quantity = null;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(form);
    }

    /** The in-game menu's entries of this part: 7 search and auction, 8 ranking, 9 account and payment. */
    final void openMarket(int part) {
        game.defaultRoleName = GameData.enteringRole[GameData.roleNameIndex];
        if (part == 8) {
            // Part 8 builds no list here; it is handed to the session.
            game.addToRanking((byte) 0, 0, null);
        } else {
            // Any part but 7 and 8 gets the account list. pickMarket reads its rows by position: 0
            // to 3 open forms, 4 card payment, 5 SMS.
            market = new Menu(part == 7 ? new String[]{"Поиск предметов", "Выставить на аукцион"}
                    : new String[]{"Регистрация", "Расширенный пароль", "Сохранить расширенный пароль", "Подпись", "Оплата картой", "Оплата SMS"});
            marketKind = part == 7 ? MARKET_SEARCH_PARTS : MARKET_ACCOUNT_PARTS;
        }
    }

    /** Shows (or refreshes) a list of this part, keeping its selected row. */
    final void showMarket(byte kind) {
        // The selection is kept only when the same kind of list is refreshed; another kind starts
        // at row 0.
        byte selected = market != null && marketKind == kind ? market.selected : 0;
        String[] rows;
        switch (kind) {
            case MARKET_RESULTS:
                rows = game.lotRows;
                break;
            case MARKET_AUCTION:
                // Before a lot is picked the rows are the lots; after it, row 3 "Выставить" puts
                // it on auction. The prices are the MoneyItems 3 and 4 that pickMarket made.
                rows = auctionItem < 0 ? game.lotRows : new String[]{game.lotRows[auctionItem], "Количество: " + auctionCount,
                        "Цена: " + ((MoneyItem) host.getChild((byte) 3)).amount + " / " + ((MoneyItem) host.getChild((byte) 4)).amount
                        + ", " + game.auctionFields[6], "Выставить"};
                break;
            case MARKET_TRADE:
                rows = new String[]{"Вы: " + moneyLabel, game.tradePartner + ": " + game.partnerMoney, "Ваши деньги: " + game.player.money};
                break;
            case MARKET_RANKING:
                // The list opens at game.listIndex, which a name added sets back to the top.
                selected = (byte) game.listIndex;
                // Row 0 is "Добавить", so names sit one row down from their index in rankingNames.
                rows = new String[game.rankingNames.length + 1];
                for (int i = 0; i < game.rankingNames.length; i++) {
                    rows[i + 1] = game.rankingNames[i];
                }
                rows[0] = "Добавить";
                break;
            case MARKET_CARD:
                rows = new String[]{"Дней: " + inputField(3).text, "Тип счета: " + inputField(5).text, "Карта: " + inputField(6).text,
                        "Пароль: " + inputField(7).text, "Сумма: " + inputField(8).text, "Обмен: " + exchangeAmount, "Оплатить"};
                break;
            case MARKET_SMS:
                rows = new String[]{"Сообщений: " + ((InputField) host.getChild((byte) 1)).text, "Отправить"};
                break;
            default:
                return;
        }
        market = new Menu(rows);
        // A kept selection past the end of a shorter list falls back to row 0.
        market.selected = selected < rows.length ? selected : 0;
        marketKind = kind;
    }

    /** Keys for the list of this part while it is open; a quantity a dialog gave is acted on here. */
    final boolean updateMarket(int key) {
        // false leaves the key to the caller when no list is open or a message is on screen.
        if (market == null || game.messageVisible) {
            return false;
        }
        // && binds tighter than ||, so the auction list is refreshed only once a lot is picked.
        if (marketKind == MARKET_TRADE || marketKind == MARKET_CARD || marketKind == MARKET_SMS || marketKind == MARKET_AUCTION && auctionItem >= 0) {
            // The forms write the panel's fields; the list shows them as they are.
            showMarket(marketKind);
        }
        // The value is used only once its form has closed and this canvas is current again.
        if (quantity != null && javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == this) {
            String count = quantity;
            // Cleared before use, so one value acts once.
            quantity = null;
            if (marketKind == MARKET_RESULTS) {
                game.buyLot(game.lotIds[market.selected], Integer.parseInt(count));
            } else if (marketKind == MARKET_AUCTION) {
                auctionCount = count;
                // The auction's count is in; the price form comes next.
                openForm(15, 0);
            }
        }
        market.handlePointer();
        if (key != -1000) {
            market.onKey(key);
        }
        // -2 closes the list and drops the picked lot; a row 0 or above is a pick; other values do
        // nothing.
        byte row = market.takeCommand();
        if (row == -2) {
            market = null;
            auctionItem = -1;
        } else if (row >= 0) {
            pickMarket(row);
        }
        return true;
    }

    /** A row picked in the list of this part. */
    private void pickMarket(int row) {
        switch (marketKind) {
            case MARKET_SEARCH_PARTS:
                if (row == 0) {
                    openForm(9, 0);
                } else {
                    market = null;
                    game.requestOwnItems();
                }
                break;
            case MARKET_ACCOUNT_PARTS:
                if (row < 4) {
                    // Rows 0, 1, 2, 3 open forms 16, 17, 33 and 29.
                    openForm(row == 0 ? 16 : row == 1 ? 17 : row == 2 ? 33 : 29, 0);
                } else {
                    // A new panel each time, so every card or SMS payment starts with empty fields
                    // 1 to 8, keyed by id as text.
                    host = new UiPanel();
                    for (int id = 1; id <= 8; id++) {
                        InputField field = new InputField(host);
                        field.id = (byte) id;
                        host.children.put(String.valueOf(id), field);
                    }
                    if (row == 4) {
                        // Only the card payment asks for the carrier id.
                        game.fetchCarrierId();
                    }
                    showMarket(row == 4 ? MARKET_CARD : MARKET_SMS);
                }
                break;
            case MARKET_RESULTS:
                openForm(19, 0);
                break;
            case MARKET_AUCTION:
                // The first pick is a lot index; later picks are rows of that lot's list.
                if (auctionItem < 0) {
                    auctionItem = row;
                    auctionCount = "";
                    host = new UiPanel();
                    for (int id = 3; id <= 4; id++) {
                        MoneyItem price = new MoneyItem(host);
                        price.id = (byte) id;
                        host.children.put(String.valueOf(id), price);
                    }
                    // The quantity dialog is bounded by the lot's count.
                    openForm(18, game.lotCounts[row]);
                } else if (row == 3 && !auctionCount.equals("")) {
                    int seconds = 0;
                    // With no matching option the duration stays 0; if several match, the last one
                    // wins.
                    for (int i = 0; i < DataEntryForm.timeOptions.length; i++) {
                        if (DataEntryForm.timeOptions[i].equals(game.auctionFields[6])) {
                            seconds = DataEntryForm.timeSeconds[i];
                        }
                    }
                    game.putOnAuction(game.lotIds[auctionItem], Integer.parseInt(auctionCount),
                            ((MoneyItem) host.getChild((byte) 3)).amount, ((MoneyItem) host.getChild((byte) 4)).amount, seconds);
                    market = null;
                    auctionItem = -1;
                } else {
                    openForm(row == 1 ? 18 : 15, game.lotCounts[auctionItem]);
                }
                break;
            case MARKET_TRADE:
                openForm(28, 0);
                break;
            case MARKET_RANKING:
                if (row == 0) {
                    openForm(30, 0);
                }
                break;
            case MARKET_CARD:
                // Days (field 3) and amount (field 8) are required. Rows 0 to 4 open forms 20 to
                // 24, so row 2 opens 22, and row 5 opens 26.
                if (row == 6 && (inputField(3).text.equals("") || inputField(8).text.equals(""))) {
                    game.showStatus("Пожалуйста, введите сумму!");
                } else if (row == 6) {
                    game.payByCard(inputField(3).text, inputField(5).text, inputField(6).text, inputField(7).text, inputField(8).text, exchangeAmount);
                } else {
                    openForm(row == 5 ? 26 : 20 + row, 0);
                }
                break;
            case MARKET_SMS:
                if (row == 0) {
                    openForm(25, 0);
                } else {
                    // An empty count gives -1 without sending; 0 is a sent payment, and any other
                    // result a failed one.
                    String count = ((InputField) host.getChild((byte) 1)).text;
                    // Sending is billing: the phone refuses an unpaid send, and the refusal is shown.
                    byte result = count.equals("") ? -1 : new SmsSender().sendSms(SMS_NUMBER, SMS_TEXT + GameData.tabNames[2], Integer.parseInt(count));
                    game.showStatus(result == 0 ? "Оплата отправлена" : result == -1 ? "Пожалуйста, введите число коротких сообщений!" : "Оплата не прошла");
                }
                break;
            default:
                break;
        }
    }

    /** Draws the list of this part over the world screen. */
    final void paintMarket(Graphics g) {
        if (market != null) {
            market.draw(g);
        }
    }

    // The clan: ClanMenu's screens, its menus and the painting helpers it calls on this canvas.
    /** The clan's screens: the member list, the creation form, the skill tree, the upgrade screen. */
    static final byte SCREEN_CLAN = 30;
    static final byte SCREEN_CLAN_CREATE = 31;
    static final byte SCREEN_CLAN_SKILLS = 32;
    static final byte SCREEN_CLAN_UPGRADE = 33;
    /** listMode of the member list, whose table ClanMenu.onMembers rebuilds. */
    static final int MODE_CLAN_LIST = 75;
    /** The line of the detail popup shown at its top. */
    static int popupLine;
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
        UiUtil.drawFooterCenter(text, g);
    }

    /**
     * Two-column rows from (x, y), at most visible of them, scrolled to keep current in view and
     * current highlighted; the second column starts column px right of x. A row with an icon id
     * other than -1 shows its icon from the session's cache before the name, if it is there.
     */
    final void drawTable(Graphics g, short x, short y, byte current, byte visible, boolean highlight, String[][] rows, String[] headers, int column, short[] icons) {
        // icons, when given, needs an entry for every row index the window shows.
        int[] range = visibleRange(rows.length, visible, current);
        int rowY = y;
        for (int i = range[0]; i < range[1]; i++) {
            if (highlight && i == current) {
                g.setColor(7753216);
                // The highlight bar is 340 px wide from 4 px left of x, whatever the column
                // widths.
                g.fillRect(x - 4, rowY - 2, 340, GameData.fontHeight + 4);
            }
            int textX = x;
            javax.microedition.lcdui.Image icon = icons == null || icons[i] == -1 ? null : (javax.microedition.lcdui.Image) game.cache.get(String.valueOf(icons[i]));
            if (icon != null) {
                g.drawImage(icon, textX, rowY, UiUtil.TOP_LEFT);
                textX += icon.getWidth() + 2;
            }
            UiUtil.drawTextWithShadow(rows[i][0], textX, rowY, UiUtil.TOP_LEFT, -1, 16762624, g);
            UiUtil.drawTextWithShadow(rows[i][1], x + column, rowY, UiUtil.TOP_LEFT, -1, GameData.colorWhite, g);
            rowY += GameData.fontHeight + 2;
        }
    }

    /** The lines in colours in a box over the given area, from line first, as many as fit; the icon of item from the session's cache at its top right, if it is there. */
    final void drawPopup(short x, short y, short w, short h, java.util.Vector lines, Graphics g, java.util.Vector colors, int first, int item, boolean framed) {
        // first must not pass lines.size(), and colors needs an Integer for each line.
        int rows = lines.size() - first;
        // With h 200 and fontHeight 16, 10 lines fit; 25 lines from first 20 leave 5, a 100 px box
        // centred 50 px below y.
        int fit = (h - 40) / GameData.fontHeight;
        rows = rows > fit ? fit : rows;
        int boxH = rows * GameData.fontHeight + 20;
        int top = y + (h - boxH) / 2;
        UiUtil.drawBox(x + 20, top, w - 40, boxH, 1184274, g);
        for (int i = 0; i < rows; i++) {
            UiUtil.drawTextWithShadow((String) lines.elementAt(first + i), x + 30, top + 10 + i * GameData.fontHeight, UiUtil.TOP_LEFT, -1, ((Integer) colors.elementAt(first + i)).intValue(), g);
        }
        javax.microedition.lcdui.Image icon = (javax.microedition.lcdui.Image) game.cache.get(String.valueOf(item));
        if (icon != null) {
            g.drawImage(icon, x + w - 30, top + 10, Graphics.TOP | Graphics.RIGHT);
        }
        // The thumb scrolls over first from 0 to lines.size() - fit.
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
        // Hashtable order is not fixed, so a cell's index can change between paints; cellX, cellY
        // and cellKeys are rebuilt together each paint and stay parallel.
        for (int i = 0; keys.hasMoreElements(); i++) {
            String key = (String) keys.nextElement();
            SkillNode cell = (SkillNode) tree.byName.get(key);
            cellKeys[i] = key;
            cellX[i] = cell.column * 20 + 20;
            cellY[i] = cell.row * 20 + 30;
            // Having the skill shows bright whatever its level; only a missing skill is checked
            // against level.
            g.setColor(skills.get(key) != null ? 16762624 : cell.requiredLevel > level ? 3355443 : 8947848);
            g.fillRect(cellX[i], cellY[i], 18, 18);
            if (key.equals(selected) && isCursorVisible()) {
                g.setColor(GameData.colorWhite);
                g.drawRect(cellX[i] - 1, cellY[i] - 1, 19, 19);
            }
        }
        UiUtil.drawFooter("\u041e\u041a", "\u041d\u0430\u0437\u0430\u0434", g);
    }

    /** The skill cursor blinks, shown for the first frames after each move. */
    final boolean isCursorVisible() {
        // Minus binds before &: 0 to 3 frames after a move show the cursor, 4 to 7 hide it, 8 to
        // 11 show it, about 0.4 s each at 100 ms frames.
        return (game.frameCount - cursorFrame & 4) == 0;
    }

    final void updateSelection() {
        // Restarts the blink so the cursor shows at once after a move.
        cursorFrame = game.frameCount;
    }

    /** The detail popup takes the frame's key: up and down scroll its lines, back closes it. */
    final void handlePopupKey() {
        // Scrolling stops at the last line and at the first.
        if (popupKey == -2 && popupLine < game.detailLines.size() - 1) {
            popupLine++;
        } else if (popupKey == -1 && popupLine > 0) {
            popupLine--;
        } else if (popupKey == -7) {
            // Back returns the popup to its top, so the next one opens at its first line.
            popupLine = 0;
            game.detailOpen = false;
        }
    }
}
