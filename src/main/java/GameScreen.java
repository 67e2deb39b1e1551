/*
 * Runs the pre-game front end on one GameCanvas: a private thread in run ticks about every 100 ms,
 * turns pointer taps and key presses into one pending key, dispatches it by screenId, then draws
 * the current screen and flushes. Navigation state is shared through screenId, prevScreenId,
 * subScreen, subMode and subState, and setScreen resets the shared parts on every switch. Requests
 * are assembled in requestBuffer and sent by the NetworkClient in sender; replies come in through
 * handleServerPacket, which parses responseBuffer and sets subState, message or nextState for the
 * screen-9 renderer to turn into dialogs or screen changes. A finished login and server choice
 * ends in enterGame, which releases this screen and shows InGameCanvas. Static helpers at the end
 * let other classes build and send account requests through the same buffer and client.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set by hideNotify only when it stopped the track on the main menu, so showNotify restarts
     * music only in that case.
     */
    private boolean resumeMusic = false;       // 隐藏时暂停了音乐
    /**
     * -1 means idle. Any other value makes the screen-9 loading view count it up by one per frame
     * until 400. Each result dialog and enterGame set it back to -1.
     */
    public short hintTimer = -1;
    /**
     * Set by setLoginPending. When a -1/-6 reply is handled without autoLogin, it selects the
     * short form of request 23, which carries only the user name, and is then cleared.
     */
    private boolean loginPending = false;
    /**
     * Static, so it survives new instances. applyStartupChoice sets it to 0 before sending request
     * 24, and endWhitelistWait sets it to 1. The screen-9 wait timeout goes back to the main menu
     * only once it is 1.
     */
    private static byte whitelistState = -1;

    /**
     * Owning MIDlet, used for Display switching, platformRequest and quit.
     */
    private final GameMIDlet midlet;
    /**
     * Every send path in this class calls reset before writing, so only one request can be
     * assembled at a time, and the last one built is what sender.send transmits.
     */
    private PacketBuffer requestBuffer = new PacketBuffer();   // 出站数据包缓冲
    private PacketBuffer responseBuffer = new PacketBuffer();  // 入站数据包缓冲
    /**
     * Length of the last handled packet, or 0 for a null packet. readServerList uses it as an
     * upper bound on the server count it reads.
     */
    private int packetLength = 0;                               // 入站数据包字节数
    /**
     * Outcome code of the last request, kept volatile so writes made outside the loop thread are
     * seen by it. 0 and 10 show the loading view, 1 is success, 2 and 3 carry message text, 11 is
     * a network error, 20 and 21 are download prompts, and 100 is an illegal-connection message.
     */
    public volatile int subState = 0;

    private Graphics graphics;
    /**
     * The outbound client. The timeout logic in run may stop it and replace it with a fresh
     * instance when it retries on the other access mode.
     */
    NetworkClient sender;
    /**
     * Pointer taps are mapped onto the same negative key codes, so both input paths share one
     * dispatch. It is reset at the end of every input pass.
     */
    private volatile int pendingKey = -1000;            // 待处理按键, -1000=无按键
    /**
     * The key dispatch block in run runs only while this is true. keyPressed sets it, and
     * keyReleased clears it, so a key delivered only through keyReleased is stored but not
     * handled.
     */
    private volatile boolean keyHeld = false;            // 按键是否按住
    private byte frameCounter = 0;                       // 帧计数 0-79
    private volatile boolean running = true;             // 游戏运行标志

    /**
     * Indexed by the server status byte through statusName. An out-of-range status shows as an
     * empty string.
     */
    private String[] statusNames = {"\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c",
            "\u0413\u043e\u0440\u044f\u0447\u0438\u0435", "\u0417\u0430\u043d\u044f\u0442\u044b\u0439",
            "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0447\u043b\u0435\u043d",
            "\u041e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u043d\u0438\u0435"};
    /**
     * Five slots exposed to other classes through getCredentials. Slots 0 and 1 replace the
     * session name and password after a successful login reply, and prefill dialog 28.
     */
    private String[] savedCredentials = new String[]{"", "", "", "", ""};

    /**
     * One row per server, with six columns: id, name, address, status text, load and note. A
     * non-empty note in column 5 blocks choosing that server on screen 6 and is shown as a status
     * bar instead.
     */
    private String[][] serverList;

    /**
     * Mirrors the remember checkbox on the login form. It decides whether the form is prefilled
     * and whether readServerList stores the name and password.
     */
    public static boolean rememberAccount = true;

    // ==================== 关于页面 (screen 5) ====================
    private final String[][] aboutInfo = new String[][]{{"\u0410\u0432\u0442\u043e\u0440\u0441\u043a\u0438\u0435 \u043f\u0440\u0430\u0432\u0430:",
            "acmegames\u51fa\u54c1\uff0c\u7248\u6743\u6240\u6709", "24\u5c0f\u65f6\u5ba2\u670d\u7535\u8bdd\uff1a",
            "010-55501234", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438:", "wap.example"}};
    /**
     * Page index into aboutInfo. The about key handler keeps it within 0..aboutCount-1.
     */
    private int aboutIndex = 0;
    /**
     * Number of about pages, fixed from the array length when the object is built.
     */
    private final int aboutCount = aboutInfo.length;

    // ==================== 帮助页面 (screen 4) ====================
    private String helpText;
    /**
     * Current help page. It is clamped to 0..helpPages-1 by the help key handler.
     */
    private int helpScroll = 0;
    /**
     * Recomputed on every help frame from the height that the segmented text draw reports.
     */
    private int helpPages;

    // ==================== 屏幕/导航状态 ====================
    private byte screenId = 17;               // 当前屏幕 ID
    /**
     * Set from the from argument of setScreen. Screen 9 uses it to decide which flow a result
     * belongs to and where Back goes.
     */
    private byte prevScreenId = 1;            // 上一个屏幕 ID
    /**
     * Main-menu row, and on the server list the selected table row. setScreen resets it to 0,
     * except that screen 1 moves it to 2 when an account name is stored.
     */
    private int menuIndex = 0;                // 菜单索引
    /**
     * Reset by setScreen. On the main menu a value of 1 draws a dialog over the menu, and any tap
     * becomes -5 to close it. On the server list, 1 shows the chosen server's note for a few
     * frames.
     */
    private byte subMode = 0;                 // 提示框状态
    private Image titleImage = null;          // 标题/背景图片
    private Image loadingImage = null;        // 加载图片
    private Image menuTile;                   // 菜单平铺背景
    private Image menuEdge;                   // 菜单边缘
    private Image iconNormal;                 // 菜单图标-普通
    private Image iconSelected;               // 菜单图标-选中
    /**
     * Whole content of resource /a. The help page reads its text from it through textIndex.
     */
    private byte[] textData;                  // 资源字节数据
    /**
     * Short table parsed from resource /b. It locates each string inside textData, and entry 0 is
     * the help text.
     */
    private short[] textIndex;                // 资源索引数据
    /**
     * True when a stored password exists or a request-24 reply succeeded. applyStartupChoice
     * clears it when an account name is already known.
     */
    public boolean reconnecting = false;

    // ==================== UI 控件 ====================
    UiPanel currentMenu;                      // 当前菜单面板
    /**
     * Created when screen 14 is entered. Keys other than the soft keys are passed to it there.
     */
    private ScrollMenu popup;                 // 退出确认控件

    // ==================== 连接/启动阶段 ====================
    private byte splashTimer = 0;             // 启动画面计时器 (screen 18)
    /**
     * Counts loop passes while busy is set. It is reset whenever busy is false or a reply is
     * handled.
     */
    private int waitTicks;                    // 等待帧计数
    /**
     * 200 passes of at least 100 ms each, so roughly 20 seconds pass before the retry logic in run
     * acts.
     */
    private int waitLimit = 200;              // 等待阈值
    /**
     * Cleared whenever a reply is handled and whenever a result dialog is drawn, which stops the
     * timeout counter.
     */
    public boolean busy = false;              // 等待服务器响应
    /**
     * True once one retry on the other access mode has been sent, so the next timeout reports an
     * error instead of retrying again.
     */
    public boolean pendingClose = false;
    /**
     * Request id taken from the old client before it is stopped, so the same request can be sent
     * again on the new one.
     */
    private byte retryRequest;                  // 重连前的请求类型
    /**
     * 0 until the client has been replaced once by the timeout logic. After that the retry code
     * only waits for the new client to become ready.
     */
    private byte connStage = 0;               // 连接阶段: 0/1
    /**
     * Set when a retry fails on the news screen. Confirm then quits the application, and drawNews
     * shows an error dialog.
     */
    private boolean networkError = false;     // 网络错误标志
    /**
     * Last settings row hit by a tap. A second tap on the same row confirms it.
     */
    private int lastOption = -1;              // 上一次点中的选项

    // ==================== 登录表单 ====================
    byte subScreen = 0;                       // 登录子屏幕
    /**
     * 2 or 3 means the name or password field was empty and a dialog is shown. 4 is set after the
     * change-password dialog is opened.
     */
    private byte loginStage = 0;              // 输入检查状态
    byte passwordMode;
    /**
     * Prefill values that AccountForm dialogs read. Different results fill them from saved
     * credentials, the user name or server data.
     */
    String[] fieldValues = new String[2];
    private byte scrollIndex = 0;

    // ==================== 片头 ====================
    private int loadProgress = 0;
    private boolean introRunning = true;      // 片头是否运行中
    /**
     * Lines drawn centred on the intro screen by drawIntro.
     */
    private String[] creditLines = new String[]{"  ",
            "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u0441\u0434\u0435\u043b\u0430\u043b nightowl", "  ", "   ",
            "  "};
    private int introAlpha = 0;              // 片头 alpha 偏移
    private int checkTicks = 0;               // 检查计时器 (screen 20)

    // ==================== 公告页 (screen 88) ====================
    private Banner newsList;                  // 公告内容控件
    /**
     * Lines per news page, using integer division. With a 20-pixel font it is 310 / 20 = 15.
     */
    private final int listPageSize = 310 / GameData.fontHeight;  // 每页显示行数
    /**
     * First news line shown. It moves in whole pages of listPageSize, so it stays a multiple of
     * the page size.
     */
    private int scrollOffset = 0;             // 滚动偏移
    /**
     * Phase for the timer bar drawn while news loads or request 34 is pending. It wraps to 0 once
     * it exceeds 0xFFFFFF.
     */
    private int glowPhase = 0;
    /**
     * Text drawn in the dialog on screen 11.
     */
    private String notice = "";
    /**
     * Loaded the first time screen 13 is entered, then kept.
     */
    private Image buttonImage;                // 按钮图片
    private Image lineImage;                  // 分隔线图片
    private int fieldPos = 0;
    /**
     * Set when screen 16 has been drawn once. Keys on screen 16 are ignored until then, so a key
     * pressed before the first frame cannot pick a network.
     */
    private boolean titleShown = false;
    /**
     * The check runs before the increment, so the value reaches 121 before wrapping to 0, a cycle
     * of 122 frames.
     */
    private byte animTick = 40;               // 动画计时器
    private static String lastUrl = null;
    public static byte loginMode = 0;
    boolean messageShown = false;
    /**
     * Counts successful login replies and is sent in request 2. If incrementing overflows the byte
     * to a negative value, it is pinned at 127.
     */
    public static byte loginCount = 0;
    /**
     * Name from the last successful sendLoginRequest. It is written into request 2 whenever
     * loginCount is non-zero.
     */
    public static String lastLogin = "";
    /**
     * Set by sendLoginRequest. It is copied to lastLogin only when the reply reports success.
     */
    private String loginName = "";            // 登录用户名
    private boolean cancelled = false;
    /**
     * Server or local text shown in popups and result dialogs. It is cleared when a popup is
     * closed.
     */
    private String message = "";              // 当前消息文本
    /**
     * Text from a login reply with result 4. It prefills the account field once and is then
     * emptied.
     */
    private String extraText;
    /**
     * The reply to request 23 copies this into subState. Without autoLogin, that is how a deferred
     * -1/-6 result becomes visible.
     */
    private byte nextState = -1;              // 客户端信息发送后的状态, -1=无
    /**
     * Frame counter used by drawStatusBar to time its bar.
     */
    private byte waitFrames = 0;
    /**
     * Selected settings row on screen 19, or the network index on the picker. On the picker it is
     * reset to the current mode when the picker is cancelled.
     */
    byte selected = 0;

    // ==================== 设置页 (screen 19) ====================
    private String[] networkNames = new String[]{"CMWP", "CMNET", "UNINET"};
    /**
     * One hint per settings row, in the same order as menuItems. The hint is wrapped to 300 pixels
     * for the text area.
     */
    private String[] passwordHints = new String[]{"  ",
            "\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c 6-16 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432",
            "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e \u043b\u043e\u0433\u0438\u043d\u0430 \u0438 \u043f\u0430\u0440\u043e\u043b\u044f \u043d\u0430 \u043f\u043e\u0447\u0442\u0443",
            "  ",
            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043a \u043c\u043e\u0431\u0438\u043b\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430 \u0432\u0430\u043c \u043d\u0443\u0436\u043d\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u043b\u043e\u0433\u0438\u043d \u0438 \u043f\u0430\u0440\u043e\u043b\u044c",
            "  ",
            "\u0412\u044b\u0441\u043b \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043f\u0440\u0438\u0432\u0437\u044f\u043a\u0438 \u043d\u0430 \u043f\u043e\u0447\u0442\u0443",
            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043f\u043e ID",
            "\u042d\u0442\u043e \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u0442 \u0437\u0430\u043c\u043e\u0440\u043e\u0437\u0438\u0442\u044c \u0432\u0430\u0448 \u0430\u043a\u043a\u0430\u0443\u043d\u0442",
            "  "};
    private String[] wrappedLines;            // 换行后的文本行
    /**
     * One past the last hint line shown. When the hint is longer than maxVisibleLines, the shown
     * window is visibleLines - maxVisibleLines up to visibleLines.
     */
    private int visibleLines = 0;             // 已显示到的行
    /**
     * First of the four settings rows shown, kept around selected by PointerInput.stepIndex.
     */
    private byte menuScroll = 0;              // 菜单滚动索引
    /**
     * Ten rows. Confirming row i opens the AccountForm kind chosen by the switch in the screen-19
     * key handler.
     */
    private String[] menuItems = new String[]{"\u0412\u043e\u0441\u0442\u0430\u043d\u043e\u0432 \u043f\u0430\u0440\u043e\u043b\u044f",
            "\u0414\u043e\u043f \u043f\u0430\u0440\u043e\u043b\u044c",
            "\u0418\u0437\u043c\u0435\u043d \u043f\u0430\u0440\u043e\u043b\u044f",
            "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d",
            "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0440\u0430\u0437\u0434\u0435\u043b\u0435\u043d\u0438\u0435",
            "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c",
            "\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430\u044f \u043f\u043e\u0447\u0442\u0430 \u0440\u0430\u0437\u0434\u0435\u043b\u0435\u043d\u0438\u0435",
            "\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c",
            "\u0417\u0430\u043c\u043e\u0440\u043e\u0436\u0435\u043d\u043d\u044b\u0439 \u0441\u0447\u0435\u0442",
            "\u0421\u0447\u0435\u0442 \u0440\u0430\u0437\u043c\u043e\u0440\u043e\u0436\u0435\u043d\u044b"};
    private int listX = 20;                   // 列表 X 坐标
    private int listY = 30;                   // 列表 Y 坐标
    private int listHeight = 125;             // 列表背景高度
    private int listBottom = 155;             // 说明文字区顶部 Y
    /**
     * While true, OK and Back only close the popup. Every screen except 9 skips its own key
     * handling for that press.
     */
    private boolean hasPopup = false;         // 是否有弹窗显示
    private byte maxVisibleLines = 6;         // 最大可见行数

    // ==================== 对话框/弹窗 ====================
    private AccountForm accountForm = null;
    private Alert alert = null;

    // ==================== 公告信息 ====================
    private String newsTitle = "";            // 公告标题
    private String newsUrl = "";              // 公告链接
    private boolean linkHighlighted = false;  // 链接是否高亮
    /**
     * Rewritten by drawNews on every frame, and read by handleNewsPointer to hit-test taps on the
     * link.
     */
    private int[] linkBounds = new int[4];    // 链接区域 [x1, y1, x2, y2]
    private boolean newsLoaded = false;       // 公告是否已加载
    /**
     * Set to false when request 34 is sent, so a second confirm does nothing. It is set back to
     * true by a -34 reply or once subState becomes non-zero.
     */
    private boolean canEnter = true;          // 是否可进入游戏

    /**
     * Code byte carried by the last -34 reply.
     */
    public static byte lastCode = 0;

    /**
     * Stops music only on the main menu while music is enabled, and records that it did.
     */
    protected final void hideNotify() {
        if (MidiPlayer.enabled && screenId == 1) {
            GameData.musicPlayer.stop();
            resumeMusic = true;
        }
    }

    /**
     * Restarts the menu track only if hideNotify stopped it. The flag is then cleared so the track
     * is not restarted twice.
     */
    protected final void showNotify() {
        if (MidiPlayer.enabled && screenId == 1 && resumeMusic) {
            GameData.musicPlayer.play("/mid/0.mid");
            resumeMusic = false;
        }
    }

    /**
     * Loads the menu images and text tables, starts the loop thread and a NetworkClient, then
     * picks the first screen. Screen 18 is used when GameData.busy is set, the main menu when
     * GameMIDlet.loaded is set (that flag is then cleared), and the intro screen 17 otherwise.
     */
    public GameScreen(GameMIDlet midlet) {
        super(false);
        String[] initialArgs = new String[]{"0", "0", ""};
        serverList = null;
        new Vector(3);
        String[] accountTitles = {"\u0421\u0447\u0435\u0442 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c",
                "\u0420\u0430\u0437\u0432\u044f\u0437\u044b\u0432\u0430\u0442\u044c",
                "\u0417\u0430\u0431\u044b\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c?",
                "\u0420\u0435\u043c\u043e\u043d\u0442 \u0438\u0433\u0440\u044b", "\u0421\u0435\u0442\u044c"};
        String[] accountHints = {"\u0421\u0447\u0435\u0442 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0438\u0441\u043f \u0434\u043b\u044f \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0438 \u043a \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0443",
                "\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442, \u043d\u0443\u0436\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0441",
                "  ",
                "\u0415\u0441\u043b\u0438 \u0438\u0433\u0440\u0430 \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f - \u041e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u0443\u0439\u0442\u0435",
                "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0441\u043f\u043e\u0441\u043e\u0431\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438"};
        String[] fieldLabels = {"\u041d\u043e\u043c\u0435\u0440 \u0441\u0447\u0435\u0442\u0430:",
                "\u041f\u0430\u0440\u043e\u043b\u044c:",
                "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e):"};
        String[] fieldDefaults = {"", "", ""};
        (new String[1])[0] = "\u041d\u043e\u043c\u0435\u0440 \u0441\u0447\u0435\u0442\u0430:";
        (new String[1])[0] = "";
        setFullScreenMode(true);
        graphics = getGraphics();
        this.midlet = midlet;
        hintTimer = -1;
        if (titleImage == null) {
            titleImage = UiUtil.loadImage("/Main_Title.png");
        }

        if (loadingImage == null) {
            loadingImage = UiUtil.loadImage("/loading1.png");
        }

        menuTile = UiUtil.loadImage("/mm1.png");
        menuEdge = UiUtil.loadImage("/mm2.png");
        iconNormal = UiUtil.loadImage("/mm4.png");
        iconSelected = UiUtil.loadImage("/mm5.png");

        InputStream in = null;
        // The buffer is sized from available() and filled with one read. /b is then parsed into
        // the short table that readText uses to find strings inside textData.
        try {
            in = getClass().getResourceAsStream("/a");
            textData = new byte[in.available()];
            in.read(textData);
            textIndex = UiUtil.readShortTable(getClass().getResourceAsStream("/b"));
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }

        (new Thread(this)).start();
        sender = new NetworkClient(this);
        sender.start();
        // GameData.busy is cleared by enterGame, so only a screen created before a previous
        // hand-off finished starts on the connecting splash.
        if (GameData.busy) {
            setScreen((byte) 18, (byte) 3);
        } else if (GameMIDlet.loaded) {
            setScreen((byte) 1, (byte) 1);
            GameMIDlet.loaded = false;
        } else {
            setScreen((byte) 17, (byte) 17);
        }
    }

    /**
     * Hands control to the in-game canvas. It stops this loop, releases images, stops the network
     * client and closes the store, so this screen cannot be resumed.
     */
    private void enterGame() {
        // The loop stops at its next condition check. Images are dropped so they can be collected
        // before the in-game canvas loads its own.
        running = false;
        PointerInput.resetAll();
        titleImage = null;
        loadingImage = null;
        UiUtil.loadingImage1 = null;
        UiUtil.loadingImage2 = null;
        menuTile = null;
        menuEdge = null;
        iconNormal = null;
        iconSelected = null;
        // Stops the outbound client, since replies after this point have no screen to land on.
        sender.stop();
        SettingsStore.closeStore();
        hintTimer = -1;
        // Drops the MIDlet's reference to this screen, and an existing in-game canvas is reused
        // rather than built again.
        midlet.gameScreen = null;
        if (midlet.inGameCanvas == null) {
            midlet.inGameCanvas = new InGameCanvas(midlet);
        }

        Display.getDisplay(midlet).setCurrent(midlet.inGameCanvas);
        // Cleared so a later GameScreen starts at the intro or the main menu instead of the
        // connecting splash.
        GameData.busy = false;
        System.gc();
    }

    // ==================== 主循环 ====================
    public final void run() {
        GameScreen screen;

        while (running) {
            // 帧计数: 0-79 循环
            if (frameCounter == 79) {
                frameCounter = 0;
            } else {
                frameCounter++;
            }

            long now = UiUtil.nowMillis();
            screen = this;

            // 动画计时器: 0-120
            if (screen.animTick <= 120) {
                screen.animTick++;
            } else {
                screen.animTick = 0;
            }

            // ==================== 连接超时处理 ====================
            if (screen.busy) {
                screen.waitTicks++;
                if (screen.waitTicks >= screen.waitLimit) {
                    // A retry was already sent, so it fails now. Settings are saved so the
                    // switched access mode persists, and the error shows as networkError on news
                    // or as subState 11 on the waiting screen.
                    if (screen.pendingClose) {
                        screen.busy = false;
                        screen.pendingClose = false;
                        screen.waitTicks = 0;
                        SettingsStore.saveSettings();
                        if (screen.screenId == 88) {
                            screen.networkError = true;
                        } else {
                            screen.subState = 11;
                        }
                    } else if (GameData.mode == 1) {
                        // 换另一种接入方式重发
                        if (screen.connStage == 0) {
                            // The request id must be read before the old client stops, so the new
                            // client can send the same request.
                            screen.retryRequest = screen.sender.lastRequestId;
                            screen.sender.stop();
                            screen.sender = null;
                            screen.sender = new NetworkClient(screen);
                            screen.sender.start();
                            screen.connStage = 1;
                        }

                        // Resending waits for the new client to report status 1. waitTicks stays
                        // at or above the limit, so this branch runs again each frame until the
                        // client is ready.
                        if (screen.sender.status == 1) {
                            screen.pendingClose = true;
                            GameData.mode = 0;
                            screen.sender.send(screen.retryRequest);
                            screen.waitTicks = 0;
                        }
                    } else if (GameData.mode == 0) {
                        if (screen.connStage == 0) {
                            screen.retryRequest = screen.sender.lastRequestId;
                            screen.sender.stop();
                            screen.sender = null;
                            screen.sender = new NetworkClient(screen);
                            screen.sender.start();
                            screen.connStage = 1;
                        }

                        if (screen.sender.status == 1) {
                            screen.pendingClose = true;
                            GameData.mode = 1;
                            screen.sender.send(screen.retryRequest);
                            screen.waitTicks = 0;
                        }
                    } else if (GameData.mode == 2) {
                        screen.busy = false;
                        screen.pendingClose = false;
                        screen.waitTicks = 0;
                        if (screen.screenId == 88) {
                            screen.networkError = true;
                        } else {
                            screen.subState = 11;
                        }
                    }
                }
            } else {
                // Any pass without an outstanding request restarts the count, so the timeout
                // measures one continuous wait.
                screen.waitTicks = 0;
            }

            // ==================== 输入处理 ====================
            inputBlock:
            {
                // All input is skipped while locked. pendingKey is still cleared after the block,
                // so keys pressed during the lock are dropped.
                if (GameData.inputLocked) {
                    break inputBlock;
                }

                // ---------- 触屏处理 ----------
                if (PointerInput.consumeFirstTap()) {
                    PointerInput.resetDrag();
                    // 触屏位置转换为按键
                    int pointerKey;
                    // The main menu in its base state tracks its own zones further down, so no pad
                    // key is produced there.
                    if (screen.screenId == 1 && screen.subScreen == 0) {
                        pointerKey = -1000;
                    } else {
                        int key = -1000;
                        // Direction pads give -1 to -4 and soft-key areas give -6 and -7. The A
                        // and B hit areas are checked only without a popup, and A is checked last,
                        // so it wins when both report a hit.
                        if (PointerInput.isLeftButton()) {
                            key = -1;
                        } else if (PointerInput.isRightButton()) {
                            key = -2;
                        } else if (PointerInput.isUpButton()) {
                            key = -3;
                        } else if (PointerInput.isDownButton()) {
                            key = -4;
                        } else if (PointerInput.consumeLeftSoftTap()) {
                            key = -6;
                        } else if (PointerInput.consumeRightSoftTap()) {
                            key = -7;
                        } else if (!screen.hasPopup) {
                            if (PointerInput.consumeHitB()) {
                                key = -7;
                            }
                            if (PointerInput.consumeHitA()) {
                                key = -6;
                            }
                        }
                        new StringBuffer("getPointerPadKey=").append(key).toString();
                        pointerKey = key;
                    }

                    screen.pendingKey = pointerKey;
                    // 弹窗模式
                    if (screen.hasPopup) {
                        boolean confirmed = false;
                        boolean dismissed = false;
                        if (PointerInput.consumeHitA()) {
                            if (screen.screenId == 3 && screen.subScreen == 6) {
                                GameData.mode = screen.selected;
                                updateLoginServer();
                                screen.subScreen = 0;
                            }

                            screen.message = "";
                            screen.hasPopup = false;
                            confirmed = true;
                        }

                        if (PointerInput.consumeHitB()) {
                            screen.message = "";
                            screen.hasPopup = false;
                            dismissed = true;
                        }

                        if (screen.screenId == 9) {
                            if (confirmed) {
                                screen.keyPressed(-6);
                            } else if (dismissed) {
                                screen.keyPressed(-7);
                            }
                        }
                    } else if (!screen.noKeyPending()) {
                        screen.keyPressed(screen.pendingKey);
                    } else {
                        // No pad key was hit, so the tap is read against the current screen's own
                        // layout.
                        switch (screen.screenId) {
                            case 1: {
                                int key = -1000;
                                int result;
                                // While a dialog is shown over the menu, any tap becomes -5. The
                                // main-menu key handler closes the dialog on -5.
                                if (screen.subMode > 0) {
                                    result = -5;
                                } else {
                                    if (screen.subScreen == 0) {
                                        // A tap inside the menu zone moves the selection to the
                                        // row under it. A second tap on the menu confirms with -5.
                                        if (PointerInput.trackZone(PointerInput.pointerX, PointerInput.pointerY, 116, 208, 136, 120, 20, false)) {
                                            screen.menuIndex = PointerInput.selectedIndex;
                                        }

                                        if (PointerInput.consumeSecondTap()) {
                                            key = -5;
                                        }
                                    } else if (screen.subScreen == 1) {
                                        if (PointerInput.consumeLeftSoftTap() || PointerInput.consumeHitA()) {
                                            key = -6;
                                        } else if (PointerInput.consumeRightSoftTap() || PointerInput.consumeHitB()) {
                                            key = -7;
                                        }
                                    } else if (screen.subScreen == 2 || screen.subScreen == 3) {
                                        key = 0;
                                    }
                                    result = key;
                                }

                                screen.pendingKey = result;
                                break;
                            }
                            case 3: {
                                // On the form, the tap goes to the panel and key 116 activates
                                // what it focused. While the empty-field dialog from loginStage 2
                                // or 3 is shown, the tap is sent as -5 instead.
                                if (screen.subScreen == 0) {
                                    if (screen.loginStage != 2 && screen.loginStage != 3) {
                                        screen.currentMenu.pointerEvent(PointerInput.pointerX, PointerInput.pointerY);
                                        screen.pendingKey = 116;
                                    } else {
                                        screen.pendingKey = -5;
                                    }
                                } else if (screen.subScreen == 6) {
                                    byte picked;
                                    // pollZone returns the tapped row, or -1 for none. Tapping the
                                    // row that is already selected opens the confirmation popup.
                                    if ((picked = PointerInput.pollZone(true)) != -1) {
                                        if (screen.selected == picked) {
                                            screen.hasPopup = true;
                                            screen.message = "\u0421\u0435\u0442\u044c \u0441\u043e\u0437\u0434\u0430\u043d\u0430, \u0441\u043b\u0435\u0434\u0443\u0435\u0442 \u043b\u0438 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0442\u044c";
                                        }

                                        screen.selected = picked;
                                        screen.pendingKey = 116;
                                    }
                                }
                                break;
                            }
                            // The help screen has no panel. Left or up becomes page back (-1),
                            // right or down becomes page forward (-2), and the right soft area
                            // becomes Back.
                            case 4:
                                if (PointerInput.isLeftButton() || PointerInput.isUpButton()) {
                                    screen.pendingKey = -1;
                                } else if (PointerInput.isRightButton() || PointerInput.isDownButton()) {
                                    screen.pendingKey = -2;
                                } else if (PointerInput.consumeRightSoftTap()) {
                                    screen.pendingKey = -7;
                                }
                                break;
                            // The A and B areas act as the soft keys directly, because the result
                            // handler on screen 9 reads soft keys.
                            case 9:
                                if (PointerInput.consumeHitA()) {
                                    screen.keyPressed(-6);
                                }

                                if (PointerInput.consumeHitB()) {
                                    screen.keyPressed(-7);
                                }
                                break;
                            case 19:
                                // pickSettingsItem returns 116 only when the same row is tapped
                                // twice in a row. Otherwise it returns pendingKey unchanged, which
                                // is still -1000.
                                screen.pendingKey = screen.pickSettingsItem();
                                break;
                            case 88:
                                screen.handleNewsPointer();
                                break;
                            default:
                                // Any other screen that has a panel gets the tap forwarded, with
                                // 116 as the activation key.
                                if (screen.currentMenu != null) {
                                    screen.currentMenu.pointerEvent(PointerInput.pointerX, PointerInput.pointerY);
                                    screen.pendingKey = 116;
                                }
                                break;
                        }

                        // The per-screen code may have set a key. Passing it through keyPressed
                        // marks it held, so the block below handles it.
                        if (!screen.noKeyPending()) {
                            screen.keyPressed(screen.pendingKey);
                        }
                    }
                }

                // ---------- 按键处理 ----------
                if (screen.keyHeld && !screen.noKeyPending()) {
                    switch (screen.screenId) {
                        case 3:
                            if (screen.subScreen == 0) {
                                if (screen.loginStage != 2 && screen.loginStage != 3) {
                                    screen.currentMenu.handleEvent(screen.pendingKey);
                                }
                            } else if (screen.subScreen == 6) {
                                // Cycles the picker row within 0..networkNames.length-1, which is
                                // 0..2.
                                screen.selected = UiUtil.cycleIndex(screen.selected, screen.networkNames.length - 1, screen.pendingKey);
                            }
                            break;
                        case 6:
                            screen.currentMenu.handleEvent(screen.pendingKey);
                            break;
                        default:
                            break;
                    }

                    // With a popup shown, OK (-5 or -6) and Back (-7) only close it. The network
                    // picker also applies the chosen mode and login server.
                    if (screen.hasPopup) {
                        if (screen.pendingKey == -5 || screen.pendingKey == -6) {
                            if (screen.screenId == 3 && screen.subScreen == 6) {
                                GameData.mode = screen.selected;
                                updateLoginServer();
                                screen.subScreen = 0;
                            }
                            screen.message = "";
                            screen.hasPopup = false;
                        }

                        if (screen.pendingKey == -7) {
                            screen.message = "";
                            screen.hasPopup = false;
                        }

                        // Screen 9 keeps handling the key so its result logic can run as well.
                        // Every other screen stops here.
                        if (screen.screenId != 9) {
                            break inputBlock;
                        }
                    }

                    switch (screen.screenId) {
                        case 1:
                            // Menu keys act only when no dialog is shown. Otherwise the check
                            // below closes the dialog.
                            if (screen.subMode == 0) {
                                int pk = screen.pendingKey;
                                if (screen.subScreen == 0) {
                                    switch (pk) {
                                        case -6:
                                        case -5:
                                            // Any confirmed choice stops the menu track, since
                                            // each choice leaves the main menu.
                                            GameData.musicPlayer.stop();
                                            // Rows 0 to 5 lead to news, the login form, the
                                            // stored-account entry, help, about and screen 13.
                                            switch (screen.menuIndex) {
                                                case 0:
                                                    screen.setScreen((byte) 88, (byte) 1);
                                                    screen.requestNews();
                                                    break;
                                                case 1:
                                                    GameData.ready = false;
                                                    screen.setScreen((byte) 3, (byte) 1);
                                                    break;
                                                case 2:
                                                    // The account entry works only when a name was
                                                    // stored (setScreen 1 sets vibrateOn then). It sends
                                                    // the same login fields as sendLogin but uses
                                                    // request 22, and marks fullScreen so the result
                                                    // leads to enterGame.
                                                    if (GameData.vibrateOn) {
                                                        screen.requestBuffer.reset();
                                                        screen.requestBuffer.write(GameData.mode);
                                                        screen.requestBuffer.write((byte) 1);
                                                        screen.requestBuffer.write((byte) 5);
                                                        screen.requestBuffer.write((byte) 3);
                                                        screen.requestBuffer.write((byte) 32);
                                                        screen.requestBuffer.write(GameData.serverCode);
                                                        screen.requestBuffer.write(GameData.tabNames[0]);
                                                        screen.requestBuffer.write(GameData.tabNames[1]);
                                                        screen.requestBuffer.write(GameData.userName);
                                                        screen.requestBuffer.write(InGameCanvas.hasProperty());
                                                        screen.sender.send((byte) 22);
                                                        GameData.fullScreen = true;
                                                        screen.setScreen((byte) 9, (byte) 1);
                                                    }
                                                    break;
                                                case 3:
                                                    screen.setScreen((byte) 4, (byte) 1);
                                                    break;
                                                case 4:
                                                    screen.setScreen((byte) 5, (byte) 1);
                                                    break;
                                                case 5:
                                                    screen.setScreen((byte) 13, (byte) 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        // Down keys: the pad codes, and 54 and 56, which are the
                                        // keypad 6 and 8. The selection wraps from the last row to
                                        // 0, using the length of setBonusIndices as the row count.
                                        case -4:
                                        case -2:
                                        case 54:
                                        case 56:
                                            if (screen.menuIndex == GameData.setBonusIndices.length - 1) {
                                                screen.menuIndex = 0;
                                            } else {
                                                screen.menuIndex++;
                                            }
                                            break;
                                        // Up keys: the pad codes, and 50 and 52, which are the
                                        // keypad 2 and 4. The selection wraps from row 0 to the
                                        // last row.
                                        case -3:
                                        case -1:
                                        case 50:
                                        case 52:
                                            if (screen.menuIndex == 0) {
                                                screen.menuIndex = GameData.setBonusIndices.length - 1;
                                            } else {
                                                screen.menuIndex--;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }

                            // Reached only while a dialog is shown over the menu. Confirm or Back
                            // closes it.
                            if (screen.subMode > 0 && (screen.pendingKey == -5 || screen.pendingKey == -7)) {
                                screen.subMode = 0;
                            }
                            break;
                        case 3:
                            if (screen.subScreen == 0) {
                                // Back tears down the form panel and returns to the main menu. The
                                // break leaves the switch before any panel action runs.
                                if (screen.pendingKey == -7) {
                                    screen.currentMenu.clearChildren();
                                    screen.currentMenu = null;
                                    screen.subScreen = 0;
                                    screen.setScreen((byte) 1, (byte) 3);
                                    break;
                                }

                                // The panel reports what the key did. pendingAction 0 activates
                                // the focused item and 1 leaves like Back. Only confirm keys and
                                // the tap key 116 trigger it.
                                if (UiPanel.pendingAction >= 0
                                        && (screen.pendingKey == -6 || screen.pendingKey == -5 || screen.pendingKey == 116)) {
                                    switch (UiPanel.pendingAction) {
                                        case 0: {
                                            ObjectBase item;
                                            if ((item = screen.currentMenu.getFocused()) != null) {
                                                // Item ids: 0 and 1 are the text fields, 2 the
                                                // remember checkbox, 5 login, 6 news, 7 settings, 8
                                                // change password, 9 network type and 10 repair.
                                                switch (item.id) {
                                                    case 0:
                                                    case 1:
                                                        // Both text fields open AccountForm kind 3 to edit
                                                        // their value.
                                                        screen.openDialog((byte) 3, "\u041b\u043e\u0433\u0438\u043d");
                                                        break;
                                                    case 2: // 保存帐号
                                                        // setScreen writes 1 for checked and -1 for
                                                        // unchecked, so any value other than -1 counts as
                                                        // remembering.
                                                        rememberAccount = ((CheckBoxList) screen.currentMenu.getChild(screen.currentMenu.selectedId)).toggles[0] != -1;
                                                        break;
                                                    case 5: // 登录
                                                        // If a validation dialog is shown, this press only
                                                        // closes it, and a second press tries the login.
                                                        if (screen.loginStage != 0) {
                                                            screen.loginStage = 0;
                                                            break;
                                                        }

                                                        if (screen.inputField(0).text.equals("")) {
                                                            screen.loginStage = 2;
                                                            break;
                                                        }

                                                        if (screen.inputField(1).text.equals("")) {
                                                            screen.loginStage = 3;
                                                            break;
                                                        }

                                                        // The typed values become the session name and
                                                        // password. sendLogin reads them from tabNames, and
                                                        // screen 9 waits for the reply with the login form
                                                        // as origin.
                                                        GameData.tabNames[0] = screen.inputField(0).text;
                                                        GameData.tabNames[1] = screen.inputField(1).text;
                                                        screen.sendLogin();
                                                        screen.setScreen((byte) 9, (byte) 3);
                                                        screen.currentMenu.clearChildren();
                                                        screen.currentMenu = null;
                                                        break;
                                                    case 6:
                                                        screen.setScreen((byte) 88, screen.screenId);
                                                        screen.requestNews();
                                                        break;
                                                    case 7:
                                                        screen.setScreen((byte) 19, (byte) 3);
                                                        break;
                                                    case 8:
                                                        screen.openDialog((byte) 5, "\u0418\u0437\u043c\u0435\u043d \u043f\u0430\u0440\u043e\u043b\u044f");
                                                        screen.loginStage = 4;
                                                        break;
                                                    case 9: // 切换网络类型
                                                        screen.subScreen = 6;
                                                        break;
                                                    case 10: // 修复游戏
                                                        // The wait message is drawn and flushed at once,
                                                        // because clearing the store runs on this thread and
                                                        // blocks drawing. The close and reopen start a fresh
                                                        // store, and subScreen 7 then shows the repaired bar
                                                        // for a few frames.
                                                        UiUtil.drawMessageDialog(screen.graphics,
                                                                "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 ... \u0440\u0435\u043c\u043e\u043d\u0442",
                                                                null, null);
                                                        screen.flushGraphics();
                                                        SettingsStore.clearStore();
                                                        SettingsStore.closeStore();
                                                        SettingsStore.reopenStore();
                                                        screen.subScreen = 7;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        // The panel's own back action does the same teardown as
                                        // Back, and also drops any wait flag.
                                        case 1: // 返回
                                            screen.currentMenu.clearChildren();
                                            screen.currentMenu = null;
                                            screen.subScreen = 0;
                                            screen.busy = false;
                                            screen.setScreen((byte) 1, (byte) 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }

                            // The picker's own keys: confirm opens the confirmation popup, and
                            // Back closes the picker with the selection restored to the current
                            // mode.
                            if (screen.subScreen != 1 && screen.subScreen != 4) {
                                if (screen.subScreen == 6) {
                                    switch (screen.pendingKey) {
                                        case -6:
                                        case -5:
                                            if (!screen.hasPopup) {
                                                screen.hasPopup = true;
                                                screen.message = "\u0421\u0435\u0442\u044c \u0441\u043e\u0437\u0434\u0430\u043d\u0430, \u0441\u043b\u0435\u0434\u0443\u0435\u0442 \u043b\u0438 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0442\u044c";
                                            } else {
                                                GameData.mode = screen.selected;
                                                updateLoginServer();
                                                screen.subScreen = 0;
                                                screen.hasPopup = false;
                                                screen.message = "";
                                            }
                                            break;
                                        case -7:
                                            screen.subScreen = 0;
                                            screen.selected = GameData.mode;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        // Help paging: -2 and 56 move forward, -1 and 50 move back. The page is
                        // held within 0..helpPages-1.
                        case 4: {
                            switch (screen.pendingKey) {
                                case -7:
                                    screen.setScreen((byte) 1, (byte) 4);
                                    break;
                                case -2:
                                case 56:
                                    if (screen.helpScroll < screen.helpPages - 1) {
                                        screen.helpScroll++;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (screen.helpScroll > 0) {
                                        screen.helpScroll--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // About paging uses the same keys as help, bounded by aboutCount.
                        case 5: {
                            switch (screen.pendingKey) {
                                case -7:
                                    screen.setScreen((byte) 1, (byte) 5);
                                    break;
                                case -2:
                                case 56:
                                    if (screen.aboutIndex < screen.aboutCount - 1) {
                                        screen.aboutIndex++;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (screen.aboutIndex > 0) {
                                        screen.aboutIndex--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 6: {
                            int ptrKey = screen.pendingKey;
                            if (UiPanel.pendingAction != -1) {
                                screen.menuIndex = ((TableView) screen.currentMenu.getFocused()).selectedRow;
                                if (ptrKey == -6 || ptrKey == -5 || ptrKey == 116) {
                                    if (!screen.serverList[screen.menuIndex][5].equals("")) {
                                        screen.subMode = 1;
                                        break;
                                    }

                                    GameData.serverId = (byte) Integer.parseInt(screen.serverList[screen.menuIndex][0]);
                                    GameConnection.address = new StringBuffer("socket://").append(screen.serverList[screen.menuIndex][2]).toString();
                                    screen.setScreen((byte) 20, (byte) 6);
                                    if (screen.currentMenu != null) {
                                        screen.currentMenu.clearChildren();
                                        screen.currentMenu = null;
                                    }
                                    break;
                                }
                            }

                            if (ptrKey == -7) {
                                if (screen.currentMenu != null) {
                                    screen.currentMenu.clearChildren();
                                    screen.currentMenu = null;
                                }

                                screen.setScreen((byte) 1, (byte) 6);
                                screen.subScreen = 0;
                            }
                            break;
                        }
                        // Result keys act only once a result has arrived (subState > 0). subState
                        // 20 and 21 are checked first, then the origin screen.
                        case 9: {
                            int keypress = screen.pendingKey;
                            if (screen.subState > 0) {
                                if (screen.subState == 20) {
                                    // For subState 20, confirm opens the pending download link
                                    // through openUrl, which also quits. Back returns to the
                                    // server list, or in the fullScreen flow to subState 1 as
                                    // noted below.
                                    if (keypress != -6 && keypress != -5) {
                                        if (keypress == -7) {
                                            // In the fullScreen flow, Back returns to subState 1,
                                            // which the renderer turns into enterGame.
                                            if (GameData.fullScreen) {
                                                screen.subState = 1;
                                                break;
                                            }
                                            screen.setScreen((byte) 6, (byte) 2);
                                        }
                                    } else {
                                        screen.openUrl(GameData.pendingMessage);
                                    }
                                } else if (screen.subState == 21) {
                                    if (keypress == -6 || keypress == -5) {
                                        screen.openUrl(GameData.pendingMessage);
                                    }
                                } else if (screen.prevScreenId == 3) {
                                    if (keypress != -6 && keypress != -5) {
                                        if (screen.pendingKey == -7 && screen.subScreen == 1) {
                                            if (screen.subState != 1) {
                                                screen.fieldValues[0] = "";
                                                screen.fieldValues[1] = "";
                                                screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                                                screen.setScreen((byte) 3, (byte) 9);
                                                screen.subScreen = 1;
                                            } else if (screen.subState == 1) {
                                                screen.subScreen = 0;
                                            } else if (screen.subState == 3) {
                                                screen.setScreen((byte) 3, (byte) 9);
                                            }
                                        }
                                    } else if (screen.subState == 4) {
                                        screen.midlet.quit();
                                    } else if (screen.subScreen == 1) {
                                        if (screen.subState == 1) {
                                            screen.fieldValues[0] = screen.savedCredentials[0];
                                            screen.fieldValues[1] = screen.savedCredentials[1];
                                            screen.subScreen = 0;
                                            screen.setScreen((byte) 6, (byte) 9);
                                            screen.openDialog((byte) 28, screen.menuItems[1]);
                                        } else {
                                            if (screen.subState == 2 && screen.extraText != null) {
                                                screen.fieldValues[0] = screen.extraText;
                                                screen.extraText = "";
                                            } else {
                                                screen.fieldValues[0] = "";
                                            }
                                            screen.fieldValues[1] = "";
                                            screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                                            screen.setScreen((byte) 3, (byte) 9);
                                            screen.subScreen = 1;
                                        }
                                    } else if (screen.subScreen == 0 && (screen.subState == 2 || screen.subState == 3)) {
                                        screen.setScreen((byte) 3, (byte) 9);
                                    }
                                } else if (screen.prevScreenId == 1) {
                                    if (keypress != -6 && keypress != -5) {
                                        if (screen.pendingKey == -7) {
                                            if (screen.subState != 1) {
                                                if (screen.subState == 2) {
                                                    screen.fieldValues[0] = "";
                                                    screen.fieldValues[1] = "";
                                                    if (!GameData.fullScreen) {
                                                        screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                                                    }
                                                    screen.setScreen((byte) 1, (byte) 9);
                                                } else {
                                                    if (screen.subState == 3) {
                                                        screen.subScreen = 0;
                                                    }
                                                    screen.setScreen((byte) 1, (byte) 9);
                                                }
                                            }

                                            if (GameData.fullScreen) {
                                                GameData.fullScreen = false;
                                            }
                                        }
                                    } else {
                                        if (screen.subState == 4) {
                                            screen.midlet.quit();
                                        } else if (screen.subState == 1) {
                                            screen.subScreen = 1;
                                            screen.fieldValues[0] = screen.savedCredentials[0];
                                            screen.fieldValues[1] = screen.savedCredentials[1];
                                            screen.setScreen(screen.prevScreenId, (byte) 9);
                                            screen.openDialog((byte) 28, screen.menuItems[1]);
                                        } else if (screen.subState == 2) {
                                            if (GameData.fullScreen) {
                                                screen.setScreen((byte) 1, (byte) 9);
                                                GameData.fullScreen = false;
                                            } else {
                                                screen.subScreen = 1;
                                                screen.setScreen((byte) 9, (byte) 3);
                                            }
                                        } else if (screen.subState == 3) {
                                            screen.subScreen = 0;
                                            screen.setScreen((byte) 1, (byte) 9);
                                        }

                                        if (GameData.fullScreen) {
                                            GameData.fullScreen = false;
                                        }
                                    }
                                } else {
                                    screen.setScreen(screen.prevScreenId, (byte) 9);
                                }

                                // After the branch above has run, a network-error result quits the
                                // application on any key.
                                if (screen.subState == 11) {
                                    screen.midlet.quit();
                                }
                            }
                            break;
                        }
                        // Confirm and Back both return to screen 7 or 8, whichever the notice came
                        // from.
                        case 11: {
                            int pk = screen.pendingKey;
                            if (pk != -6 && pk != -5) {
                                if (pk == -7) {
                                    if (screen.prevScreenId == 7) {
                                        screen.setScreen(screen.prevScreenId, (byte) 11);
                                        break;
                                    }
                                    if (screen.prevScreenId == 8) {
                                        screen.setScreen((byte) 8, (byte) 11);
                                    }
                                }
                                break;
                            }

                            if (screen.prevScreenId == 7) {
                                screen.setScreen((byte) 7, (byte) 11);
                                break;
                            }
                            if (screen.prevScreenId == 8) {
                                screen.setScreen((byte) 8, (byte) 11);
                            }
                            break;
                        }
                        // Confirm moves on to screen 14 and Back returns to the main menu.
                        case 13: {
                            int pk = screen.pendingKey;
                            if (pk != -6 && pk != -5) {
                                if (pk == -7) {
                                    screen.setScreen((byte) 1, (byte) 13);
                                }
                                break;
                            }
                            screen.setScreen((byte) 14, (byte) 13);
                            break;
                        }
                        // Back stops the loop and quits. Confirm opens the site link, and openUrl
                        // then quits as well. Any other key scrolls the text.
                        case 14: {
                            int pk = screen.pendingKey;
                            if (pk != -6 && pk != -5) {
                                if (pk == -7) {
                                    screen.running = false;
                                    screen.midlet.quit();
                                    break;
                                }
                                screen.popup.handleKey(pk);
                                break;
                            }
                            screen.openUrl(GameData.wapSiteUrl);
                            break;
                        }
                        case 16: {
                            int pk = screen.pendingKey;
                            // Keys count only after the screen has been drawn once. The left soft
                            // key selects access mode 0 and the right one selects mode 2, then
                            // startup continues with that mode.
                            if (screen.titleShown) {
                                if (pk != -6 && pk != -5) {
                                    if (pk == -7) {
                                        GameData.mode = 2;
                                        updateLoginServer();
                                        screen.applyStartupChoice((byte) 16);
                                        screen.loadingImage = null;
                                    }
                                    break;
                                }
                                GameData.mode = 0;
                                updateLoginServer();
                                screen.applyStartupChoice((byte) 16);
                                screen.loadingImage = null;
                            }
                            break;
                        }
                        case 17: {
                            int pk = screen.pendingKey;
                            // Keys count only after the intro has faded out. Confirm turns music
                            // on and Back turns it off. With stored settings, startup continues at
                            // once; without them, screen 16 asks for the access mode.
                            if (!screen.introRunning) {
                                if (pk != -6 && pk != -5) {
                                    if (pk == -7) {
                                        MidiPlayer.enabled = false;
                                        if (SettingsStore.loadSettings()) {
                                            updateLoginServer();
                                            screen.applyStartupChoice((byte) 17);
                                            screen.loadingImage = null;
                                            break;
                                        }
                                        screen.setScreen((byte) 16, (byte) 17);
                                    }
                                    break;
                                }
                                MidiPlayer.enabled = true;
                                if (SettingsStore.loadSettings()) {
                                    updateLoginServer();
                                    screen.applyStartupChoice((byte) 17);
                                    screen.loadingImage = null;
                                    break;
                                }
                                screen.setScreen((byte) 16, (byte) 17);
                            }
                            break;
                        }
                        case 19:
                            if (screen.subScreen == 0) {
                                // Moving the selection rewraps that row's hint and shows its first
                                // lines, up to maxVisibleLines of them.
                                if (screen.pendingKey == -1) {
                                    if (screen.selected > 0) {
                                        screen.selected--;
                                        screen.wrappedLines = UiUtil.wrapText(screen.passwordHints[screen.selected], 300, GameData.smallFont);
                                        if (screen.wrappedLines.length > screen.maxVisibleLines) {
                                            screen.visibleLines = screen.maxVisibleLines;
                                        } else {
                                            screen.visibleLines = screen.wrappedLines.length;
                                        }
                                    }
                                } else if (screen.pendingKey == -2) {
                                    if (screen.selected < screen.menuItems.length - 1) {
                                        screen.selected++;
                                        screen.wrappedLines = UiUtil.wrapText(screen.passwordHints[screen.selected], 300, GameData.smallFont);
                                        if (screen.wrappedLines.length > screen.maxVisibleLines) {
                                            screen.visibleLines = screen.maxVisibleLines;
                                        } else {
                                            screen.visibleLines = screen.wrappedLines.length;
                                        }
                                    }
                                } else if (screen.pendingKey == -3) {
                                    // -3 and -4 scroll the hint one line at a time. With 9 wrapped
                                    // lines and 6 visible, visibleLines moves between 6 and 9.
                                    if (screen.wrappedLines.length > screen.maxVisibleLines && screen.visibleLines > screen.maxVisibleLines) {
                                        screen.visibleLines--;
                                    }
                                } else if (screen.pendingKey == -4 && screen.wrappedLines.length > screen.maxVisibleLines
                                        && screen.visibleLines < screen.wrappedLines.length) {
                                    screen.visibleLines++;
                                }

                                // Keeps the four-row window around the selection after every key.
                                screen.menuScroll = PointerInput.stepIndex(screen.selected, 4, screen.menuItems.length, screen.menuScroll);
                                if (screen.pendingKey != -6 && screen.pendingKey != -5 && screen.pendingKey != 116) {
                                    if (screen.pendingKey == -7) {
                                        screen.setScreen((byte) 3, (byte) 19);
                                        screen.subScreen = 0;
                                        screen.selected = 0;
                                    }
                                    break;
                                }

                                // Row to AccountForm kind: 0→21, 1→28, 2→29, 3→22, 4→23, 5→24,
                                // 6→25, 7→26, 8→27, 9→30. Each dialog gets its row label as title.
                                switch (screen.selected) {
                                    case 0:
                                        screen.openDialog((byte) 21, screen.menuItems[0]);
                                        break;
                                    case 1:
                                        screen.openDialog((byte) 28, screen.menuItems[1]);
                                        break;
                                    case 2:
                                        screen.openDialog((byte) 29, screen.menuItems[2]);
                                        break;
                                    case 3:
                                        screen.openDialog((byte) 22, screen.menuItems[3]);
                                        break;
                                    case 4:
                                        screen.openDialog((byte) 23, screen.menuItems[4]);
                                        break;
                                    case 5:
                                        screen.openDialog((byte) 24, screen.menuItems[5]);
                                        break;
                                    case 6:
                                        screen.openDialog((byte) 25, screen.menuItems[6]);
                                        break;
                                    case 7:
                                        screen.openDialog((byte) 26, screen.menuItems[7]);
                                        break;
                                    case 8:
                                        screen.openDialog((byte) 27, screen.menuItems[8]);
                                        break;
                                    case 9:
                                        screen.openDialog((byte) 30, screen.menuItems[9]);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 88:
                            screen.handleNewsKey();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Cleared every pass, so one press is handled in one frame only.
            screen.pendingKey = -1000;

            // ==================== 渲染 ====================
            if (running) {
                screen = this;
                // Drawing helpers may change the font, so it is set back at the start of every
                // frame.
                graphics.setFont(GameData.smallFont);

                switch (screen.screenId) {
                    case 1:
                        screen.drawMainMenu(screen.graphics);
                        if (screen.subMode == 1) {
                            UiUtil.drawDialog(screen.graphics, "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f", (byte) 1);
                        }
                        break;
                    // Login screen frame: the form, the network picker or the repaired state, then
                    // any dialog layered on top.
                    case 3: {
                        Graphics gfx1 = screen.graphics;

                        if (screen.subScreen == 0) {
                            UiUtil.drawHeader("\u041d\u0430\u0447\u0430\u043b\u043e \u0438\u0433\u0440\u044b", gfx1);
                            screen.currentMenu.paint(gfx1);
                            UiUtil.drawFooter("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", gfx1);
                            if (screen.loginStage == 2 || screen.loginStage == 3) {
                                UiUtil.drawDialog(gfx1, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043b\u043e\u0433\u0438\u043d \u0438 \u043f\u0430\u0440\u043e\u043b\u044c", (byte) 0);
                            }
                        } else if (screen.subScreen == 6) {
                            UiUtil.drawHeader("\u0421\u0435\u0442\u0435\u0432\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b", gfx1);
                            // The picker title shows the name of the access mode in use now, while
                            // the list highlights the pending selection.
                            UiUtil.drawScrollableList(50, 340, 35,
                                    new StringBuffer("\u041f\u043e\u0434\u043a\u043b \u043a \u0441\u0435\u0442\u0438 [")
                                            .append(screen.networkNames[GameData.mode]).append("  ").toString(),
                                    screen.networkNames, screen.selected, gfx1, true);
                            GameData.drawLeftArrow(gfx1);
                        } else if (screen.subScreen == 7) {
                            UiUtil.drawHeader("\u041d\u0430\u0447\u0430\u043b\u043e \u0438\u0433\u0440\u044b", gfx1);
                            screen.currentMenu.paint(gfx1);
                            UiUtil.drawFooter("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", gfx1);
                            screen.drawStatusBar(gfx1,
                                    "\u0418\u0433\u0440\u0430 \u0431\u044b\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u043d");
                        }

                        if (screen.subMode == 2) {
                            UiUtil.drawDialog(screen.graphics,
                                    "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f",
                                    (byte) 1);
                        } else if (screen.subMode == 3) {
                            UiUtil.drawDialog(screen.graphics,
                                    "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c",
                                    (byte) 1);
                        }

                        // This screen draws its own two-button popup, so the generic one-button
                        // popup at the end of the frame skips screen 3.
                        if (screen.subScreen == 6 && screen.hasPopup) {
                            UiUtil.drawMessageDialog(screen.graphics, screen.message, "\u041e\u041a", "\u041d\u0430\u0437\u0430\u0434");
                        }
                        break;
                    }
                    case 4: {
                        Graphics gfx1 = screen.graphics;

                        UiUtil.drawHeader("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", gfx1);
                        UiUtil.drawFooter(null, "\u041d\u0430\u0437\u0430\u0434", gfx1);
                        gfx1.setFont(GameData.smallFont);
                        gfx1.setColor(16762624);

                        // The page count is the returned value divided by rowHeight, plus one. A
                        // return of 3 × rowHeight gives 4 pages.
                        screen.helpPages = UiUtil.drawSegmentedText(gfx1, screen.helpText, 5, 32, 16762624,
                                GameData.rowHeight * screen.helpScroll, GameData.rowHeight) / GameData.rowHeight + 1;
                        // Draws current page and page total on each side of a short diagonal line
                        // that serves as the slash.
                        UiUtil.drawNumber(170, 323, screen.helpScroll + 1, gfx1);
                        UiUtil.drawNumber(190, 323, screen.helpPages, gfx1);
                        gfx1.setColor(GameData.colorWhite);
                        gfx1.drawLine(180, 328, 185, 323);
                        GameData.drawLeftArrow(gfx1);
                        break;
                    }
                    case 5:
                        screen.drawAbout(screen.graphics);
                        break;
                    case 6: {
                        Graphics gfx1 = screen.graphics;

                        UiUtil.drawHeader("\u0412\u044b\u0431\u043e\u0440 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", gfx1);
                        UiUtil.drawFooter("\u041e\u043a", "\u041d\u0430\u0437\u0430\u0434", gfx1);
                        if (screen.currentMenu != null) {
                            screen.currentMenu.paint(gfx1);
                        }

                        if (screen.subMode == 1) {
                            screen.drawStatusBar(gfx1, screen.serverList[screen.menuIndex][5]);
                        }

                        GameData.drawLeftArrow(gfx1);
                        break;
                    }
                    case 9: {
                        Graphics gfx1 = screen.graphics;
                        // subState 0 and 10 mean the request is still pending, so the loading view
                        // is drawn. Any other value draws the result.
                        if (screen.subState != 0 && screen.subState != 10) {
                            // A result stops both the loading timer and the request timeout.
                            screen.hintTimer = -1;
                            gfx1.setColor(GameData.colorWhite);
                            String text = "";
                            // flagA and flagB pick the dialog style. Both set with subState 1
                            // gives a two-button message, both set otherwise gives style 3, flagA
                            // alone gives style 0, and flagB alone gives style 1.
                            int flagA = 0;
                            int flagB = 0;

                            screen.busy = false;

                            if (screen.subState == 11) {
                                text = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438";
                                flagA = 1;
                            } else if (screen.subState == 100) {
                                text = "\u041d\u0435\u0437\u0430\u043a\u043e\u043d\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435";
                                flagA = 1;
                            }

                            switch (screen.prevScreenId) {
                                case 1:
                                    if (screen.subState == 1) {
                                        // A fullScreen request (main-menu account entry) leaves
                                        // for the in-game canvas right away on success.
                                        if (GameData.fullScreen) {
                                            screen.enterGame();
                                            break;
                                        }
                                        text = new StringBuffer("\u041d\u043e\u043c\u0435\u0440:").append(GameData.tabNames[0])
                                                .append("\u041f\u0430\u0440\u043e\u043b\u044c:").append(GameData.tabNames[1])
                                                .append("  \u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c \u043d\u0430 \u0432\u044b\u0441\u043e\u043a\u043e\u043c \u0443\u0440\u043e\u0432\u043d\u0435?")
                                                .toString();
                                        flagA = 1;
                                        flagB = 1;
                                    } else if (screen.subState == 2) {
                                        text = screen.message;
                                        flagA = 1;
                                        flagB = 1;
                                    } else if (screen.subState == 3) {
                                        text = screen.message;
                                        flagB = 1;
                                    } else if (screen.subState == 20) {
                                        UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", "\u0412 \u0438\u0433\u0440\u0443");
                                    } else if (screen.subState == 21) {
                                        UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", null);
                                    }
                                    break;
                                case 3:
                                    if (screen.subScreen == 0) {
                                        if (screen.subState == 1) {
                                            // Success from the form moves to the server list.
                                            // readServerList already built that list while the
                                            // reply was handled.
                                            screen.setScreen((byte) 6, (byte) 3);
                                        } else if (screen.subState == 2) {
                                            text = screen.message;
                                            flagA = 1;
                                        } else if (screen.subState == 20) {
                                            UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", "\u0412 \u0438\u0433\u0440\u0443");
                                        } else if (screen.subState == 21) {
                                            UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", null);
                                        }
                                    } else if (screen.subScreen == 1) {
                                        if (screen.subState == 1) {
                                            text = new StringBuffer("\u0418\u043c\u044f:").append(GameData.tabNames[0])
                                                    .append("\u041f\u0430\u0440\u043e\u043b\u044c:").append(GameData.tabNames[1])
                                                    .append("  \u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c \u043d\u0430 \u0432\u044b\u0441\u043e\u043a\u043e\u043c \u0443\u0440\u043e\u0432\u043d\u0435?")
                                                    .toString();
                                            flagA = 1;
                                            flagB = 1;
                                        } else if (screen.subState == 2) {
                                            text = screen.message;
                                            flagA = 1;
                                            flagB = 1;
                                        } else if (screen.subState == 3) {
                                            text = screen.message;
                                            flagB = 1;
                                        } else if (screen.subState == 20) {
                                            UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", "\u0412 \u0438\u0433\u0440\u0443");
                                        } else if (screen.subState == 21) {
                                            UiUtil.drawMessageDialog(gfx1, screen.message, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c", null);
                                        }
                                    }
                                    break;
                                case 6:
                                    if (screen.subState == 1) {
                                        // Server-list results: success moves on to screen 7, and a
                                        // failure shows a fixed message.
                                        screen.setScreen((byte) 7, (byte) 6);
                                    } else if (screen.subState == 2) {
                                        text = "\u041d\u0435\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435";
                                        flagA = 1;
                                    }
                                    break;
                                case 7:
                                    screen.busy = false;
                                    if (screen.subState == 1) {
                                        screen.setScreen((byte) 7, (byte) 9);
                                        text = "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0435\u043d";
                                        flagA = 1;
                                    } else if (screen.subState == 2) {
                                        text = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c";
                                        flagA = 1;
                                    }
                                    break;
                                case 8:
                                    if (screen.subState == 1) {
                                        screen.setScreen((byte) 7, (byte) 8);
                                    } else if (screen.subState == 2) {
                                        text = "\u0418\u043c\u044f \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442";
                                        flagA = 1;
                                    } else if (screen.subState == 3) {
                                        text = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c";
                                        flagA = 1;
                                    }
                                    break;
                                // Settings results always show the server text with the flagB
                                // style.
                                case 19:
                                    text = screen.message;
                                    flagB = 1;
                                    break;
                                default:
                                    break;
                            }

                            if (flagA != 0 && flagB != 0) {
                                if (screen.subState == 1) {
                                    UiUtil.drawMessageDialog(gfx1, text, "\u0414\u043e\u043f \u043f\u0430\u0440\u043e\u043b\u044c", "\u0412 \u0438\u0433\u0440\u0443");
                                } else {
                                    UiUtil.drawDialog(gfx1, text, (byte) 3);
                                }
                            } else if (flagA != 0) {
                                UiUtil.drawDialog(gfx1, text, (byte) 0);
                            } else if (flagB != 0) {
                                UiUtil.drawDialog(gfx1, text, (byte) 1);
                            }
                        } else {
                            UiUtil.drawLoadingScreen(gfx1);

                            // hintTimer counts frames while waiting, reset to -1 on each result.
                            // After 400 frames (about 40 s) it gives a network error, unless the
                            // wait began from screens 16/17. There it returns to the main menu
                            // once endWhitelistWait has set whitelistState to 1.
                            if (screen.hintTimer != -1) {
                                if (screen.hintTimer < 400) {
                                    screen.hintTimer++;
                                } else {
                                    screen.hintTimer = -1;
                                    if (screen.prevScreenId != 16 && screen.prevScreenId != 17) {
                                        screen.subState = 11;
                                    } else if (whitelistState == 1) {
                                        screen.setScreen((byte) 1, screen.prevScreenId);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Draws the notice text with dialog style 3. Keys on screen 11 return to
                    // screen 7 or 8.
                    case 11:
                        UiUtil.drawDialog(screen.graphics, screen.notice, (byte) 3);
                        break;
                    case 13: {
                        Graphics g = screen.graphics;
                        g.setColor(0);
                        g.fillRect(0, 0, 360, 360);
                        // The question is centred horizontally by subtracting half its width from
                        // 180.
                        UiUtil.drawTextWithShadow("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044c \u0432\u044b\u0445\u043e\u0434?",
                                180 - (GameData.smallFont.stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044c \u0432\u044b\u0445\u043e\u0434?") >> 1),
                                180 - GameData.smallFont.stringWidth("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e"),
                                UiUtil.TOP_LEFT, -1, GameData.colorWhite, g);
                        UiUtil.drawFooter("\u0414\u0430", "\u041d\u0435\u0442", g);
                        break;
                    }
                    case 14: {
                        Graphics gfx = screen.graphics;
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 360, 360);
                        gfx.setColor(GameData.colorWhite);
                        UiUtil.drawFooter("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435", "\u0412\u044b\u0445\u043e\u0434", gfx);
                        screen.popup.paint(gfx);
                        break;
                    }
                    case 16: {
                        Graphics gfx1 = screen.graphics;
                        UiUtil.drawBox(0, 0, 360, 360, 1184274, gfx1);
                        gfx1.drawImage(screen.loadingImage, 180, 180, 33);
                        UiUtil.drawWrappedTextBlock("\u0412\u044b\u0431\u043e\u0440 \u0441\u0435\u0442\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
                                10, 180, 340, 20, -1, GameData.colorWhite, gfx1);
                        UiUtil.drawFooter("\u0421\u0435\u0442\u044c \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0439 \u0441\u0432\u044f\u0437\u0438",
                                "China Unicom", gfx1);
                        // Marks the screen as drawn, which enables the keys for this screen.
                        screen.titleShown = true;
                        break;
                    }
                    case 17: {
                        // The fading intro is drawn first. The sound question appears only after
                        // drawIntro clears introRunning.
                        if (screen.introRunning) {
                            screen.drawIntro();
                            break;
                        }
                        Graphics gfx1 = screen.graphics;
                        UiUtil.drawBox(0, 0, 360, 360, 1184274, gfx1);
                        gfx1.drawImage(screen.loadingImage, 180, 180, 33);
                        UiUtil.drawWrappedTextBlock("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?",
                                180 - (GameData.smallFont.stringWidth("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?") >> 1),
                                200, 360, 20, -1, GameData.colorWhite, gfx1);
                        UiUtil.drawFooter("\u0414\u0430", "\u041d\u0435\u0442", gfx1);
                        break;
                    }
                    case 18:
                        UiUtil.drawBox(0, 0, 360, 360, 0, screen.graphics);
                        UiUtil.drawBox(10, 160, 340, 40, 0, screen.graphics);
                        UiUtil.drawTextWithShadow("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...",
                                180, 170, Graphics.TOP | Graphics.HCENTER, -1, GameData.colorWhite, screen.graphics);
                        // The connecting message stays up for 10 frames. Then the stored name and
                        // password are sent, and screen 9 waits with the login form as origin.
                        if (screen.splashTimer < 10) {
                            screen.splashTimer++;
                        } else {
                            screen.sendLogin();
                            screen.setScreen((byte) 9, (byte) 3);
                        }
                        break;
                    case 19: {
                        Graphics gfx1 = screen.graphics;
                        if (screen.subScreen == 0) {
                            int x = screen.listX;
                            int y = screen.listY;
                            int listHeight = screen.listHeight;
                            int bottom = screen.listBottom;
                            // Height of the hint area. With listBottom at 155 it is 333 - 155 - 5
                            // = 173 pixels.
                            int hintHeight = 333 - bottom - 5;

                            UiUtil.drawHeader("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", gfx1);
                            UiUtil.drawBox(0, 25, 360, listHeight, 1184274, gfx1);
                            UiUtil.drawGreenBox(x, bottom, 360 - (x << 1), hintHeight, 1184274, gfx1);
                            screen.drawMenuList(x, y, screen.menuItems, screen.menuScroll, screen.selected, gfx1, true, (byte) 4);
                            screen.drawMenuList(x, y, screen.menuItems, screen.menuScroll, screen.selected, gfx1, true, (byte) 4);
                            screen.drawTextList();
                            GameData.drawLeftArrow(gfx1);
                            GameData.drawHorizontalArrows(gfx1);
                        }
                        break;
                    }
                    case 20:
                        UiUtil.drawBox(0, 0, 360, 360, 0, screen.graphics);
                        UiUtil.drawBox(10, 160, 340, 40, 0, screen.graphics);
                        UiUtil.drawTextWithShadow("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430...", 180, 170,
                                Graphics.TOP | Graphics.HCENTER, -1, GameData.colorWhite, screen.graphics);
                        // Draws the check screen for two frames so the message is flushed before
                        // the hand-off to the in-game canvas.
                        if (screen.checkTicks < 2) {
                            screen.checkTicks++;
                            if (screen.checkTicks == 2) {
                                screen.enterGame();
                            }
                        }
                        break;
                    case 88:
                        screen.drawNews();
                        break;
                    default:
                        break;
                }

                // Generic one-button popup for server messages, drawn over any screen except the
                // login screen, which draws its own.
                if (screen.hasPopup && screen.screenId != 3) {
                    UiUtil.drawMessageDialog(screen.graphics, screen.message, "\u041e\u041a", null);
                }

                flushGraphics();
            }

            // Time this pass took. After 30 ms the loop waits 70 ms; at 100 ms or more it only
            // yields.
            now = UiUtil.nowMillis() - now;

            try {
                if (now < 100L) {
                    // wait needs the object's monitor, which the synchronized block holds. The
                    // wait is what paces the loop to about ten frames per second.
                    synchronized (this) {
                        wait(100L - now);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Records the target and its origin, then resets the shared menu, dialog and pointer state
     * before the per-screen setup. Callers that need a particular subScreen set it after this
     * call, because entering screen 3 resets it to 0.
     */
    public final void setScreen(byte screen, byte from) {
        String suffix = "";

        screenId = screen;
        prevScreenId = from;
        menuIndex = 0;
        UiUtil.progress = 0;
        subMode = 0;
        PointerInput.resetAll();

        switch (screen) {
            case 1:  // 主屏幕
                // A stored account name preselects the account row. vibrateOn then enables that
                // row for the main-menu handler and for the icon choice in drawMainMenu.
                if (!GameData.tabNames[0].equals("")) {
                    menuIndex = 2;
                    GameData.vibrateOn = true;
                }

                // Loaded only when the image has been released. Otherwise the title image loaded
                // by the constructor is kept.
                if (titleImage == null) {
                    titleImage = UiUtil.loadImage("/Main_BG.png");
                }

                GameData.musicPlayer.play("/mid/0.mid");
                break;
            case 3:
                subScreen = 0;
                loginStage = 0;

                // The form panel is built once and kept while the login flow switches subScreens.
                // Every exit path clears it, so the next entry builds it again.
                if (currentMenu == null) {
                    currentMenu = new UiPanel();
                    currentMenu.loadResource("/data/ui/login.bin");
                    currentMenu.softKeyMode = 2;

                    InputField field0 = inputField(0);
                    InputField field1 = inputField(1);

                    CheckBoxList toggleState;
                    (toggleState = (CheckBoxList) currentMenu.getChild((byte) 2))
                            .setOptions(new String[]{"\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c"}, null);
                    // The checkbox starts from rememberAccount, 1 for checked and -1 for
                    // unchecked.
                    toggleState.toggles[0] = rememberAccount ? (byte) 1 : (byte) -1;
                    toggleState.offsetX -= 30;

                    FormTextBox label0 = textBox(3);
                    FormTextBox label1 = textBox(4);

                    label0.setLabel("\u041d\u043e\u043c\u0435\u0440 \u0441\u0447\u0435\u0442\u0430:");
                    label0.showLabel = true;
                    label1.setLabel("\u041f\u0430\u0440\u043e\u043b\u044c:");
                    label1.showLabel = true;

                    label0.offsetX -= 20;
                    label1.offsetX -= 20;
                    label0.offsetY -= 10;
                    label1.offsetY -= 10;

                    // Each field starts right after its label's text, so a longer label pushes its
                    // field to the right.
                    field0.offsetX = (short) (label0.offsetX + GameData.smallFont.stringWidth("\u041d\u043e\u043c\u0435\u0440 \u0441\u0447\u0435\u0442\u0430:"));
                    field1.offsetX = (short) (label1.offsetX + GameData.smallFont.stringWidth("\u041f\u0430\u0440\u043e\u043b\u044c:"));

                    // 输入框宽度: 16 个字符
                    field0.width = (short) ((GameData.smallFont.stringWidth("A") << 4) + 5);
                    field1.width = (short) ((GameData.smallFont.stringWidth("A") << 4) + 5);

                    // Prefills the fields with the stored name and password only while the
                    // remember option is on.
                    if (rememberAccount) {
                        field0.setText(GameData.tabNames[0], true);
                        field1.setText(GameData.tabNames[1], false);
                    }

                    String[] items = new String[]{"\u0412\u0445\u043e\u0434", "\u041d\u043e\u043c\u0435\u0440",
                            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                            "\u0418\u0437\u043c\u0435\u043d \u043f\u0430\u0440\u043e\u043b\u044f",
                            "\u0421\u0435\u0442\u044c", "\u0420\u0435\u043c\u043e\u043d\u0442 \u0438\u0433\u0440\u044b",
                            "\u041e\u0444 \u0441\u0430\u0439\u0442", "wap.example"};

                    // Panel children 5 to 12 get the eight labels in order. Children 5 to 10 are
                    // shifted by parity: even ids move 10 pixels right and odd ids 30 pixels left,
                    // so id 5 moves −30 and id 6 moves +10.
                    for (byte bl = 5; bl < items.length + 5; bl++) {
                        trigger(bl).text = items[bl - 5];
                        if (bl >= 5 && bl <= 10) {
                            if (bl % 2 == 0) {
                                trigger(bl).offsetX += 10;
                            } else {
                                trigger(bl).offsetX -= 30;
                            }
                        }
                    }

                    trigger(12).offsetX -= 20;

                    // Focus starts on child 5 when a name is stored, and on child 6 when none is.
                    if (!GameData.tabNames[0].equals("")) {
                        currentMenu.setFocus((byte) 5);
                    } else {
                        currentMenu.setFocus((byte) 6);
                    }
                }
                break;
            case 4: {  // 帮助
                // Entry 0 of the text table is the help text. Paging restarts at the first page.
                helpText = UiUtil.readText(textData, textIndex, 0);
                helpText = new StringBuffer(String.valueOf(helpText)).append(suffix).toString();
                helpScroll = 0;
                break;
            }
            case 5:
                aboutIndex = 0;
                break;
            case 9:
                // frameCounter restarts whenever the waiting screen opens.
                frameCounter = 0;
                break;
            case 13:
                if (buttonImage == null) {
                    buttonImage = UiUtil.loadImage("/button.png");
                }

                if (lineImage == null) {
                    lineImage = UiUtil.loadImage("/line.png");
                }
                break;
            case 14:
                popup = new ScrollMenu(null, GameData.promoText, GameData.colorWhite, null, (byte) 2);
                break;
            case 15:
                break;
            case 18:
                splashTimer = 0;
                break;
            case 19:
                // Entering settings starts at row 0, with no popup and the first hint wrapped and
                // shown from its top.
                hasPopup = false;
                selected = 0;
                menuScroll = 0;
                wrappedLines = UiUtil.wrapText(passwordHints[selected], 300, GameData.smallFont);
                if (wrappedLines.length > maxVisibleLines) {
                    visibleLines = maxVisibleLines;
                } else {
                    visibleLines = wrappedLines.length;
                }
                break;
            case 20:
                checkTicks = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the key for the next pass and marks it held, so the key dispatch in run will act on
     * it.
     */
    public final void keyPressed(int key) {
        pendingKey = key;
        GameData.drawFlags = 0;
        keyHeld = true;
    }

    /**
     * Stores the key but clears keyHeld, so the dispatch in run skips it and it is discarded at
     * the end of the pass.
     */
    public final void keyReleased(int key) {
        pendingKey = key;
        keyHeld = false;
    }

    // 设置页触屏选择, 连点同一项视为确认
    private int pickSettingsItem() {
        // Four hit boxes, one font height tall, start at listY and reach from listX to x = 120.
        // With a 20-pixel font and listY 30, row 2 spans y 70 to 90.
        int top = this.listY;
        int left = this.listX;
        int itemHeight = GameData.fontHeight;

        int[][] boxHit = new int[][]{{left, top, 120, top + itemHeight},
                {left, top + itemHeight, 120, top + itemHeight + itemHeight},
                {left, top + itemHeight + itemHeight, 120, top + itemHeight + itemHeight + itemHeight},
                {left, top + itemHeight + itemHeight + itemHeight, 120, top + itemHeight + itemHeight + itemHeight + itemHeight}};

        for (byte row = 0; row < 4; row++) {
            if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, boxHit[row])) {
                // The tapped row is offset by the scroll, so row 0 of the window selects item
                // menuScroll.
                this.selected = (byte) (menuScroll + row);
                this.menuScroll = PointerInput.stepIndex(this.selected, 4, this.menuItems.length, menuScroll);
                // A second tap on the same item confirms it with key 116, and lastOption is
                // cleared so a third tap starts over.
                if (this.selected == this.lastOption) {
                    this.pendingKey = 116;
                    this.lastOption = -1;
                } else {
                    this.lastOption = this.selected;
                }
            }

            // Rewraps the hint for whatever item is now selected, so the text area follows the
            // tap.
            this.wrappedLines = UiUtil.wrapText(this.passwordHints[this.selected], 300, GameData.smallFont);
            if (this.wrappedLines.length > this.maxVisibleLines) {
                this.visibleLines = this.maxVisibleLines;
            } else {
                this.visibleLines = this.wrappedLines.length;
            }
        }

        return this.pendingKey;
    }

    /**
     * -1000 is the "no key" marker that every input path writes and the end of each pass restores.
     */
    private boolean noKeyPending() {
        if (this.pendingKey == -1000) {
            return true;
        }
        return false;
    }

    /**
     * Decides where startup goes after the sound or network choice. sessionState acts as a
     * countdown that is reset to 98. With no user name, mode 0 and a count of 0, it sends request
     * 24 when no password is stored and waits on screen 9; with a stored password it goes to the
     * menu as reconnecting. In every case the settings are saved.
     */
    private void applyStartupChoice(byte from) {
        if (GameData.userName.equals("")) {
            if (GameData.sessionState == 0 && GameData.mode == 0) {
                GameData.sessionState = 0;
                GameData.sessionState = 98;
                if (GameData.password.equals("")) {
                    whitelistState = 0;
                    this.requestBuffer.reset();
                    this.sender.send((byte) 24);
                    this.setScreen((byte) 9, from);
                } else {
                    this.reconnecting = true;
                    this.setScreen((byte) 1, from);
                }
            } else {
                GameData.sessionState--;
                this.setScreen((byte) 1, from);
            }
            SettingsStore.saveSettings();
        } else {
            // With a known user, the count drops by one and restarts at 98 on reaching 0. For
            // example, 1 becomes 0 and then 98.
            if (--GameData.sessionState == 0) {
                GameData.sessionState = 98;
            }

            SettingsStore.saveSettings();
            this.reconnecting = false;
            this.setScreen((byte) 1, from);
        }
    }

    /**
     * Modes 0 and 1 share one login host and path, and mode 2 uses another host with a channel
     * query. Any other mode leaves the previous values in place.
     */
    private static void updateLoginServer() {
        if (GameData.mode != 1 && GameData.mode != 0) {
            if (GameData.mode == 2) {
                GameData.loginServerHost = "login2.example:8080";
                GameData.loginServletPath = "/LoginServer_1_01_05/PowerServlet?channelFlag=f5_2";
            }
        } else {
            GameData.loginServerHost = "login.example:8080";
            GameData.loginServletPath = "/LoginServer_1_01_05/PowerServlet";
        }
    }

    private void drawIntro() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);

        // Centres the block of lines vertically. Five lines at 20 pixels start at (360 - 100) / 2
        // = 130.
        int top = (360 - this.creditLines.length * GameData.fontHeight) / 2;

        for (int line = 0; line < this.creditLines.length; ++line) {
            String text = this.creditLines[line];
            int baseY = top + line * GameData.fontHeight;
            // 白色描边
            int[] shadowX = {1, 1, 1, -1, -1, -1, 0, 0};
            int[] shadowY = {0, 1, -1, 1, -1, 0, 1, -1};
            this.graphics.setColor(GameData.colorWhite);
            for (int i = 0; i < shadowX.length; ++i) {
                this.graphics.drawString(text, 180 + shadowX[i], baseY + shadowY[i], 65);
            }

            this.graphics.setColor(GameData.colorRed);
            this.graphics.drawString(text, 180, baseY, 65);
        }

        // introAlpha becomes the top byte (alpha) of the overlay colour. It rises by 10 per frame
        // up to 250, which takes about 25 frames, then the intro ends.
        UiUtil.fillTranslucentRect(this.introAlpha << 24, 0, 0, 360, 360, this.graphics);

        if (this.introAlpha < 245) {
            this.introAlpha += 10;
        } else {
            this.introRunning = false;
        }
    }

    private void handleNewsKey() {
        // Back returns to the screen that opened the news.
        if (this.pendingKey == -7) {
            this.setScreen(this.prevScreenId, (byte) 88);
        }

        // Confirm quits after a network error. Otherwise it sends request 34 once; canEnter stays
        // false until a reply restores it.
        if (this.pendingKey == -6 && this.canEnter) {
            if (this.networkError) {
                this.midlet.quit();
            } else {
                this.canEnter = false;
                this.requestBuffer.reset();
                this.sender.send((byte) 34);
            }
        }

        // Up moves back one page and removes the link highlight. Down moves forward while a
        // further page exists and highlights the link.
        if (this.pendingKey == -1) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= this.listPageSize;
            }

            if (this.linkHighlighted) {
                this.linkHighlighted = false;
            }
        } else if (this.pendingKey == -2) {
            if (this.newsList != null && this.scrollOffset + this.listPageSize < this.newsList.lineCount()) {
                this.scrollOffset += this.listPageSize;
            }

            if (!this.linkHighlighted) {
                this.linkHighlighted = true;
            }
        }

        // Key 48 (keypad 0) opens the news link, but only while it is highlighted. Failures of the
        // platform request are ignored.
        if (this.pendingKey == 48 && this.linkHighlighted) {
            try {
                this.midlet.platformRequest(this.newsUrl);
            } catch (Exception ex) {
            }
        }
    }

    private void handleNewsPointer() {
        // A tap inside the link bounds highlights the link. A fast-view gesture elsewhere opens it
        // if it is already highlighted, and any other tap clears the highlight.
        if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, this.linkBounds)) {
            if (!this.linkHighlighted) {
                this.linkHighlighted = true;
            }
        } else if (PointerInput.consumeFastView()) {
            if (this.linkHighlighted) {
                try {
                    this.midlet.platformRequest(this.newsUrl);
                } catch (Exception ex) {
                }
            }
        } else {
            this.linkHighlighted = false;
        }
    }

    private void drawNews() {
        UiUtil.drawHeader(this.newsTitle, this.graphics);
        if (this.newsList != null) {
            // Draws rows from scrollOffset to the smaller of scrollOffset + listPageSize - 1 and
            // the line count.
            this.newsList.drawRows(10, 35, this.scrollOffset,
                    this.scrollOffset + this.listPageSize - 1 > this.newsList.lineCount() ? this.newsList.lineCount() : this.scrollOffset + this.listPageSize - 1,
                    this.graphics, -1);
            UiUtil.drawNumber(170, 325, this.scrollOffset / this.listPageSize + 1, this.graphics);
            // Total pages is the line count divided by the page size, rounded up, with a minimum
            // of 1. With 35 lines and 15 per page, that is 3 pages.
            if (this.newsList.lineCount() <= this.listPageSize) {
                UiUtil.drawNumber(190, 325, 1, this.graphics);
            } else if (this.newsList.lineCount() % this.listPageSize == 0) {
                UiUtil.drawNumber(190, 325, this.newsList.lineCount() / this.listPageSize, this.graphics);
            } else {
                UiUtil.drawNumber(190, 325, this.newsList.lineCount() / this.listPageSize + 1, this.graphics);
            }

            this.graphics.setColor(GameData.colorWhite);
            this.graphics.drawLine(180, 330, 185, 325);
            // The link is placed below all news lines, one wrapped line per row. A highlighted
            // link is underlined one pixel below each row.
            int linkTop = this.newsList.lineCount() * GameData.fontHeight + 35;
            String[] urlLines = UiUtil.wrapText(this.newsUrl, 340, GameData.smallFont);
            int count = urlLines.length;

            for (int line = 0; line < count; ++line) {
                int lineY = linkTop + line * GameData.fontHeight;
                this.graphics.setColor(16762624);
                this.graphics.drawString(urlLines[line], 10, lineY, 0);
                if (this.linkHighlighted) {
                    this.graphics.setColor(16776960);
                    this.graphics.drawLine(10, lineY + GameData.fontHeight + 1, 10 + GameData.smallFont.stringWidth(urlLines[line]), lineY + GameData.fontHeight + 1);
                }
            }

            // Stores the link area as x1, y1, x2, y2 for handleNewsPointer to hit-test on the next
            // tap.
            this.linkBounds[0] = 10;
            this.linkBounds[1] = linkTop;
            this.linkBounds[2] = 350;
            this.linkBounds[3] = linkTop + count * GameData.fontHeight + 1;
        }

        UiUtil.drawFooter("\u0414\u0430", "\u041d\u0430\u0437\u0430\u0434", this.graphics);
        if (this.linkHighlighted) {
            UiUtil.drawFooterCenter("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", this.graphics);
        }

        GameData.drawLeftArrow(this.graphics);
        // A timer bar animates while the news has not arrived yet, and again while request 34 is
        // pending.
        if (!this.newsLoaded) {
            UiUtil.drawTimerBar(this.glowPhase, this.graphics);
            ++this.glowPhase;
            if (this.glowPhase > 16777215) {
                this.glowPhase = 0;
            }
        }

        if (!this.canEnter) {
            UiUtil.drawTimerBar(this.glowPhase, this.graphics);
            ++this.glowPhase;
            if (this.glowPhase > 16777215) {
                this.glowPhase = 0;
            }

            // Any non-zero result ends the wait for request 34 and re-enables confirm.
            if (this.subState != 0) {
                this.canEnter = true;
            }
        }

        if (this.networkError) {
            UiUtil.drawDialog(this.graphics, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438", (byte) 0);
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        g.drawImage(this.titleImage, 1, 0, UiUtil.TOP_LEFT);
        g.drawImage(GameData.logoImage, 146, 32, UiUtil.TOP_LEFT);
        GameData.drawVerticalArrows(g, 348);
        UiUtil.drawArrowShape(g, 185, 194, (byte) 0, 0, 65508, 805074);

        int[] range;
        // Shows up to 8 rows of the window chosen by InGameCanvas.visibleRange around menuIndex.
        // Row y is 203 + 20 × (row - first).
        for (int row = (range = InGameCanvas.visibleRange(GameData.setBonusIndices.length, 8, this.menuIndex))[0]; row < range[1]; row++) {
            int[] icons = GameData.setBonusIndices[row];
            int y = 203 + 20 * (row - range[0]);
            boolean focused = this.menuIndex == row;
            boolean accountItem = this.menuIndex == 2;
            int x = 125;
            // The focused row starts 12 pixels further left and is 24 pixels wider, so it stands
            // out on both sides.
            if (focused) {
                x -= 12;
            }

            int edgeWidth = this.menuEdge.getWidth() / 2;
            int edgeHeight = this.menuEdge.getHeight();
            int tileWidth = this.menuTile.getWidth();
            DataIO.drawRegion(g, this.menuEdge, 0, 0, edgeWidth, edgeHeight, 0, x, y, UiUtil.TOP_LEFT);
            // The middle is filled with whole tiles. If the edge image is 20 pixels wide, each cap
            // is 10 pixels and the middle is 116 - 20 = 96 pixels, or 120 when focused.
            int middle = 116 - (edgeWidth << 1);
            if (focused) {
                middle += 24;
            }

            for (int i = 0; i < middle / tileWidth; i++) {
                g.drawImage(this.menuTile, x + edgeWidth + i * tileWidth, y, UiUtil.TOP_LEFT);
            }

            DataIO.drawRegion(g, this.menuEdge, edgeWidth, 0, edgeWidth, edgeHeight, 0, x + edgeWidth + middle, y, UiUtil.TOP_LEFT);
            Image icon;
            if (focused) {
                // The focused account row keeps the normal icon strip while vibrateOn is off,
                // which shows it as unavailable.
                if (accountItem && !GameData.vibrateOn) {
                    icon = this.iconNormal;
                } else {
                    icon = this.iconSelected;
                }
                // x moves back by the 12-pixel shift, so icons line up with those of unfocused
                // rows.
                x += 12;
            } else {
                icon = this.iconNormal;
            }

            // Each entry of the row picks a 13-pixel frame in the icon strip. Rows with four icons
            // are spaced 15 pixels apart and other rows 23 pixels.
            if (icons.length == 4) {
                for (int i = 0; i < icons.length; i++) {
                    DataIO.drawRegion(g, icon, 13 * icons[i], 0, 13, 13, 0, x + 30 + i * 15, y + 2, UiUtil.TOP_LEFT);
                }
            } else {
                for (int i = 0; i < icons.length; i++) {
                    DataIO.drawRegion(g, icon, 13 * icons[i], 0, 13, 13, 0, x + 38 + i * 23, y + 2, UiUtil.TOP_LEFT);
                }
            }
        }

        UiUtil.drawArrowShape(g, 181, 203 + 20 * (range[1] - range[0]), (byte) 1, 0, 65508, 805074);
    }

    private void drawAbout(Graphics g) {
        UiUtil.drawHeader("\u0418\u0433\u0440\u0430\u0442\u044c", g);
        UiUtil.drawFooter(null, "\u041d\u0430\u0437\u0430\u0434", g);
        // Version and build lines come first. The page lines follow, starting two font heights
        // lower.
        String[] lines = aboutInfo[aboutIndex];
        g.setFont(GameData.smallFont);

        UiUtil.drawTextWithShadow(new StringBuffer("\u0412\u0435\u0440\u0441\u0438\u044f:").append(GameData.versionString()).toString(), 10, 30, UiUtil.TOP_LEFT, -1, 16762624, g);
        UiUtil.drawTextWithShadow(new StringBuffer("\u0420\u0435\u0441\u0443\u0440\u0441:").append(GameData.buildDate).toString(), 10, 30 + GameData.fontHeight, UiUtil.TOP_LEFT, -1, 16762624, g);

        for (int line = 0; line < lines.length; ++line) {
            UiUtil.drawTextWithShadow(lines[line], 10, 30 + (GameData.fontHeight << 1) + GameData.fontHeight * line, UiUtil.TOP_LEFT, -1, 16762624, g);
        }
    }

    /**
     * Request 1 carries the mode byte, four fixed bytes, the server code, the session name and
     * password, the user name and the property flag. The main-menu account entry sends the same
     * body as request 22.
     */
    private void sendLogin() {
        this.requestBuffer.reset();
        this.requestBuffer.write(GameData.mode);
        this.requestBuffer.write((byte) 1);
        this.requestBuffer.write((byte) 5);
        this.requestBuffer.write((byte) 3);
        this.requestBuffer.write((byte) 32);
        this.requestBuffer.write(GameData.serverCode);
        this.requestBuffer.write(GameData.tabNames[0]);
        this.requestBuffer.write(GameData.tabNames[1]);
        this.requestBuffer.write(GameData.userName);
        this.requestBuffer.write(InGameCanvas.hasProperty());
        this.sender.send((byte) 1);
    }

    private void readServerList() {
        // Skips a string, then stores the next int in tabNames[2] before saving.
        this.responseBuffer.skipString();
        GameData.tabNames[2] = String.valueOf(this.responseBuffer.readInt());
        // When the account is not remembered, name and password are blanked only for the save,
        // then restored, so this session keeps using them.
        if (rememberAccount) {
            SettingsStore.saveSettings();
        } else {
            // 不记住帐号时保存空的帐号密码
            String name = GameData.tabNames[0];
            String password = GameData.tabNames[1];
            GameData.tabNames[0] = "";
            GameData.tabNames[1] = "";
            SettingsStore.saveSettings();
            GameData.tabNames[0] = name;
            GameData.tabNames[1] = password;
        }

        int serverCount = this.responseBuffer.readInt();
        // A count below zero or above the packet length cannot fit, so it is treated as an empty
        // list.
        if (serverCount < 0 || serverCount > this.packetLength) {
            serverCount = 0;
        }
        this.serverList = new String[serverCount][6];
        this.currentMenu = new UiPanel();
        this.currentMenu.loadResource("/data/ui/SNP_List.bin");
        String[][] rows = new String[this.serverList.length][3];

        // Fills both the full six-column server records and the three table columns shown: name,
        // load and status. An exception ends parsing early.
        try {
            for (int i = 0; i < this.serverList.length; ++i) {
                int serverId = this.responseBuffer.readInt();
                String name = this.responseBuffer.readString();
                String address = this.responseBuffer.readString();
                byte status = this.responseBuffer.readByte();
                byte load = this.responseBuffer.readByte();
                String note = this.responseBuffer.readString();
                this.serverList[i][0] = String.valueOf(serverId);
                this.serverList[i][1] = name;
                this.serverList[i][2] = address;
                this.serverList[i][3] = this.statusName(status);
                this.serverList[i][4] = String.valueOf(load);
                this.serverList[i][5] = note;
                rows[i][0] = name;
                rows[i][1] = String.valueOf(load);
                rows[i][2] = this.statusName(status);
            }
        } catch (Exception ex) {
        }

        TableView table;
        (table = (TableView) this.currentMenu.getChild((byte) 0)).setHeaders(new String[]{"\u0421\u0435\u0440\u0432\u0430\u043a", "\u0418\u043c\u044f",
                "\u0421\u0442\u0430\u0442\u0443\u0441"}, 7802127, 16762624);

        for (int i = 0; i < rows.length; ++i) {
            TableCell[] cells = new TableCell[table.getColumnCount()];

            for (int column = 0; column < table.getColumnCount(); ++column) {
                cells[column] = new TableCell();
                cells[column].set(null, new int[]{GameData.colorPinkGrey}, new String[]{rows[i][column]}, null, null, -1, null, column != 0);
            }

            table.addRow(cells);
        }

        // Focus goes to the table, so keys reach its rows as soon as screen 6 is shown.
        this.currentMenu.setFocus(table.id);
        this.currentMenu.softKeyMode = 2;
    }

    private String statusName(byte status) {
        if (status >= 0 && status < this.statusNames.length) {
            return this.statusNames[status];
        }
        return "";
    }

    // 显示约 13 帧的提示条, 之后复位输入状态
    private void drawStatusBar(Graphics g, String text) {
        // Counts frames since the bar appeared. Calls 1 to 12 draw the bar, and the 13th resets
        // the counter and the input state.
        this.waitFrames++;

        if (this.waitFrames < 13) {
            UiUtil.drawPatchFrame(0, 165, 360, 30, 0, g);
            UiUtil.drawTextWithShadow(text, 180 - GameData.smallFont.stringWidth(text) / 2, 169, UiUtil.TOP_LEFT, -1, GameData.colorWhite, g);
            return;
        }

        this.waitFrames = 0;
        // Ends the repaired bar, or clears a validation stage. For subScreens 2, 3 and 5, stage 2
        // also returns to the form.
        if (this.subScreen == 7) {
            this.subScreen = 0;
        } else if (this.subScreen != 2 && this.subScreen != 3) {
            if (this.subScreen == 5) {
                if (this.loginStage == 2) {
                    this.subScreen = 0;
                }
                this.loginStage = 0;
            }
        } else {
            if (this.loginStage == 2) {
                this.subScreen = 0;
            }
            this.loginStage = 0;
        }

        // On the server list, this also closes the server note.
        if (this.screenId == 6) {
            this.subMode = 0;
        }
    }

    private void drawMenuList(int x, int y, String[] items, int scroll, int selected, Graphics graphics, boolean highlight, byte rows) {
        int count = items.length;

        // Draws up to four items from scroll. The selected one gets a filled bar as wide as its
        // text plus 10 pixels.
        for (int i = scroll; i < scroll + 4 && i < count; ++i) {
            if (selected == i) {
                graphics.setColor(7753216);
                graphics.fillRect(x, y + 5 + (i - scroll) * GameData.fontHeight, GameData.smallFont.stringWidth(items[i]) + 10, GameData.fontHeight);
                UiUtil.drawTextWithShadow(items[i], x + 5, y + 5 + (i - scroll) * GameData.fontHeight, UiUtil.TOP_LEFT, 0, 16375552, graphics);
            } else {
                UiUtil.drawTextWithShadow(items[i], x + 5, y + 5 + (i - scroll) * GameData.fontHeight, UiUtil.TOP_LEFT, 0, GameData.colorWhite, graphics);
            }
        }

        InGameCanvas.drawScrollBar(items.length, 4, this.selected, 360, 39, 69, graphics);
    }

    private void drawTextList() {
        int x = this.listX + 10;
        int bottom = this.listBottom;
        int boxHeight = 333 - bottom - 5;
        int top = bottom + 10;
        // Short hints are drawn whole. Longer ones show the window ending at visibleLines, with a
        // scroll bar at position visibleLines - 1.
        if (this.wrappedLines.length <= this.maxVisibleLines) {
            for (byte line = 0; line < this.wrappedLines.length; line++) {
                UiUtil.drawTextWithShadow(this.wrappedLines[line], x, top + line * GameData.fontHeight, UiUtil.TOP_LEFT, -1, 16762624, this.graphics);
            }
            return;
        }

        int first;
        for (int line = first = this.visibleLines - this.maxVisibleLines; line < this.visibleLines; line++) {
            UiUtil.drawTextWithShadow(this.wrappedLines[line], x, top + (line - first) * GameData.fontHeight, UiUtil.TOP_LEFT, -1, 16762624, this.graphics);
        }

        InGameCanvas.drawScrollBar(this.wrappedLines.length, this.maxVisibleLines, this.visibleLines - 1, 340, top - 10, boxHeight, this.graphics);
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Records where a press started, which the drag tracking in PointerInput reads.
     */
    protected final void pointerPressed(int x, int y) {
        PointerInput.dragX = x;
        PointerInput.dragY = y;
    }

    /**
     * A release sets every pointer coordinate that PointerInput reads. The loop then picks up the
     * tap on its next pass.
     */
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
     * Shows the text in an Alert for 2000 ms. The Alert replaces this canvas on the display.
     */
    public final void showAlert(String text, int timeout) {
        this.alert = new Alert("");
        this.alert.setString(text);
        this.alert.setTimeout(2000);
        Display.getDisplay(this.midlet).setCurrent(this.alert);
    }

    /**
     * Each call builds a new AccountForm and shows it. showSelf is used to bring this canvas back
     * afterwards.
     */
    private void openDialog(byte kind, String title) {
        this.accountForm = null;
        this.accountForm = new AccountForm(this, kind, title);
        Display.getDisplay(this.midlet).setCurrent(this.accountForm);
    }

    public final void showSelf() {
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * The link is requested and the application then quits whether or not the request worked.
     * Exceptions are ignored.
     */
    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }

        midlet.quit();
    }

    /**
     * Cast helpers for panel children. The child with the given id must have the expected type, or
     * the cast fails.
     */
    private InputField inputField(int idx) {
        return (InputField) this.currentMenu.getChild((byte) idx);
    }

    private FormTextBox textBox(int idx) {
        return (FormTextBox) this.currentMenu.getChild((byte) idx);
    }

    private TriggerObject trigger(int idx) {
        return (TriggerObject) this.currentMenu.getChild((byte) idx);
    }

    /**
     * News is requested only until a -32 reply has been handled. After that the loaded text is
     * reused.
     */
    private void requestNews() {
        if (!this.newsLoaded) {
            this.requestBuffer.reset();
            this.sender.send((byte) 32);
        }
    }

    /**
     * Lets other classes write into the shared request buffer for the next send.
     */
    static PacketBuffer getOutBuffer(GameScreen screen) {
        return screen.requestBuffer;
    }

    /**
     * Lets the waiting screen's timeout return to the main menu, as described at the hintTimer
     * check.
     */
    static void endWhitelistWait(byte state) {
        whitelistState = 1;
    }

    /**
     * Marks that the next -1/-6 reply should send the short form of request 23.
     */
    static void setLoginPending(GameScreen screen, boolean flag) {
        screen.loginPending = true;
    }

    /**
     * The first byte selects the reply type. Any reply ends the wait by clearing busy and
     * waitTicks before the body is parsed.
     */
    static void handleServerPacket(GameScreen screen, byte[] packet) {
        screen.responseBuffer.setData(packet);
        screen.packetLength = packet != null ? packet.length : 0;
        byte packetType = screen.responseBuffer.readByte();
        screen.busy = false;
        screen.waitTicks = 0;

        byte result;
        switch (packetType) {
            case -34:
                // After the code byte, it switches to the account-dialog flow. With a name longer
                // than one character it opens an empty dialog 4; with no user name it requests 13
                // first; otherwise it prefills both fields with the user name.
                lastCode = screen.responseBuffer.readByte();
                screen.subScreen = 1;
                if (GameData.tabNames[0].length() > 1) {
                    screen.fieldValues[0] = "";
                    screen.fieldValues[1] = "";
                    screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                } else if (GameData.userName.equals("")) {
                    screen.requestBuffer.reset();
                    screen.sender.send((byte) 13);
                    screen.setScreen((byte) 9, (byte) 1);
                } else {
                    screen.fieldValues[0] = GameData.userName;
                    screen.fieldValues[1] = GameData.userName;
                    screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                }

                screen.canEnter = true;
                break;
            // Shows the server text in a popup and marks success.
            case -33:
                screen.message = screen.responseBuffer.readString();
                screen.hasPopup = true;
                screen.subState = 1;
                return;
            case -32: {
                screen.linkHighlighted = false;
                screen.newsTitle = screen.responseBuffer.readString();
                String body = screen.responseBuffer.readString();
                screen.newsList = new Banner(body, GameData.colorWhite, (short) 348);
                screen.newsUrl = new StringBuffer("http://").append(screen.responseBuffer.readString()).toString();
                screen.newsLoaded = true;
                return;
            }
            case -31:
            case -30:
            case -29:
            case -28:
            case -27:
            // Skips a status byte and shows the server text in a popup without changing subState.
            case -26:
                screen.responseBuffer.readByte();
                screen.message = screen.responseBuffer.readString();
                screen.hasPopup = true;
                return;
            case -22:
                // Layout after the result byte: a skipped string, an int for tabNames[2], a server
                // id byte, an address string and a role id int. Result 2 first adds a message and
                // a pending link; result 0 and result 3 carry text only.
                if ((result = screen.responseBuffer.readByte()) == 0) {
                    screen.message = screen.responseBuffer.readString();
                    screen.subState = 2;
                    break;
                }

                if (result == 2) {
                    screen.message = screen.responseBuffer.readString();
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.responseBuffer.skipString();
                    // The same values are read for results 2 and 1. Only the subState differs, 20
                    // or 1.
                    GameData.tabNames[2] = Integer.toString(screen.responseBuffer.readInt());
                    GameData.serverId = screen.responseBuffer.readByte();
                    GameConnection.address = new StringBuffer("socket://").append(screen.responseBuffer.readString()).toString();
                    GameData.selectedId = screen.responseBuffer.readInt();
                    GameData.enteringRole[GameData.roleIdIndex] = Integer.toString(GameData.selectedId);
                    screen.subState = 20;
                    break;
                }

                if (result == 1) {
                    screen.responseBuffer.skipString();
                    GameData.tabNames[2] = Integer.toString(screen.responseBuffer.readInt());
                    GameData.serverId = screen.responseBuffer.readByte();
                    GameConnection.address = new StringBuffer("socket://").append(screen.responseBuffer.readString()).toString();
                    GameData.selectedId = screen.responseBuffer.readInt();
                    GameData.enteringRole[GameData.roleIdIndex] = Integer.toString(GameData.selectedId);
                    screen.subState = 1;
                    break;
                }

                if (result == 3) {
                    screen.message = screen.responseBuffer.readString();
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.subState = 21;
                }
                return;
            case -21:
            case -20:
                screen.message = screen.responseBuffer.readString();
                screen.hasPopup = true;
                screen.subState = 1;
                return;
            // Skips a byte, then reports failure with the server text.
            case -17:
            case -14:
                screen.responseBuffer.readByte();
                screen.subState = 2;
                screen.message = screen.responseBuffer.readString();
                return;
            case -16:
            case -8:
                // Result 1 carries a server id int and an address, and that server becomes the
                // target. The other results read a message first, and result 2 also builds the
                // server list.
                if ((result = screen.responseBuffer.readByte()) == 1) {
                    GameData.serverId = (byte) screen.responseBuffer.readInt();
                    GameConnection.address = new StringBuffer("socket://").append(screen.responseBuffer.readString()).toString();
                    screen.subState = 1;
                    break;
                }

                screen.message = screen.responseBuffer.readString();
                if (result == 2) {
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.subState = 20;
                    screen.readServerList();
                    break;
                }

                if (result == 3) {
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.subState = 21;
                    break;
                }

                screen.subState = 2;
                return;
            case -13:
                // Result 1 returns to the origin with name and password prefilled and reopens
                // dialog 4. Any other result empties the fields.
                if (screen.responseBuffer.readByte() == 1) {
                    screen.fieldValues[0] = screen.responseBuffer.readString();
                    screen.fieldValues[1] = screen.responseBuffer.readString();
                    screen.setScreen(screen.prevScreenId, (byte) 9);
                    screen.openDialog((byte) 4, "\u041d\u043e\u043c\u0435\u0440");
                    break;
                }

                screen.responseBuffer.readString();
                screen.fieldValues[0] = "";
                screen.fieldValues[1] = "";
                return;
            case -9:
                return;
            case -7:
            case -2:    // 登录结果
                // A successful login counts up. 127 + 1 overflows to -128, which is pinned back at
                // 127.
                if ((result = screen.responseBuffer.readByte()) == 1) {
                    if (++loginCount < 0) {
                        loginCount = 127;
                    }

                    // Remembers the name used in the last sendLoginRequest. It is sent back on the
                    // next login once loginCount is non-zero.
                    lastLogin = screen.loginName;
                    // Saved credentials become the session account before the server list is read,
                    // so readServerList saves them.
                    GameData.tabNames[0] = screen.savedCredentials[0];
                    GameData.tabNames[1] = screen.savedCredentials[1];
                    screen.readServerList();
                    screen.subState = 1;
                    return;
                }

                // Non-success results carry a message. 2 and 3 add a pending link, 4 adds text for
                // the account field, and 0 shows a popup.
                screen.message = screen.responseBuffer.readString();
                if (result == 2) {
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.subState = 20;
                    screen.readServerList();
                    return;
                }

                if (result == 3) {
                    GameData.pendingMessage = screen.responseBuffer.readString();
                    screen.subState = 21;
                    return;
                }

                if (result == 4) {
                    screen.extraText = screen.responseBuffer.readString();
                    screen.subState = 2;
                    return;
                }

                if (result == 0) {
                    screen.hasPopup = true;
                    screen.subState = 3;
                    return;
                }
                break;
            case -6:
            case -1:
                // The result is stored in nextState instead of subState. Without autoLogin it only
                // takes effect when the reply to request 23 arrives.
                if ((result = screen.responseBuffer.readByte()) == 1) {
                    screen.readServerList();
                    screen.nextState = 1;
                } else {
                    screen.message = screen.responseBuffer.readString();
                    if (result == 2) {
                        GameData.pendingMessage = screen.responseBuffer.readString();
                        screen.cancelled = false;
                        screen.readServerList();
                        screen.nextState = 20;
                    } else if (result == 3) {
                        GameData.pendingMessage = screen.responseBuffer.readString();
                        screen.nextState = 21;
                    } else if (result == 0) {
                        screen.nextState = 2;
                    }
                }

                // 先上报客户端信息, 收到 23 号回应后再切换状态
                if (!GameData.autoLogin) {
                    screen.requestBuffer.reset();
                    // Request 23 starts with a flag that is false for the short form. The full
                    // form carries the platform property (or "null"), a fixed byte, the version
                    // minus its last two characters plus a fixed number, "#" and the account name,
                    // and then the user name.
                    screen.requestBuffer.write(!screen.loginPending);

                    if (screen.loginPending) {
                        screen.loginPending = false;
                        screen.requestBuffer.write(GameData.userName);
                        screen.sender.send((byte) 23);
                        break;
                    }

                    String platform;
                    if ((platform = System.getProperty("microedition.platform")) != null) {
                        screen.requestBuffer.write(platform);
                    } else {
                        screen.requestBuffer.write("null");
                    }

                    screen.requestBuffer.write((byte) 32);
                    String version;
                    String prefix = (version = GameData.versionString()).substring(0, version.length() - 2);
                    screen.requestBuffer.write(new StringBuffer(String.valueOf(prefix)).append(10090917).append("#").append(GameData.tabNames[0]).toString());
                    screen.requestBuffer.write(GameData.userName);
                    screen.sender.send((byte) 23);
                    return;
                }

                // With autoLogin, no report is sent, so the stored result applies at once and
                // nextState goes back to -1.
                if (screen.nextState != -1) {
                    screen.subState = screen.nextState;
                }

                screen.nextState = -1;
                return;
            case -5:
                screen.responseBuffer.readByte();
                return;
            case 23:
                // Stores the user name the server returns and releases the deferred result.
                GameData.userName = screen.responseBuffer.readString();
                screen.subState = screen.nextState;
                return;
            case 24:
                // Success stores the password and token and sends request 9 as reconnecting.
                // Failure goes to the main menu, with screen 16 recorded as its origin.
                if (screen.responseBuffer.readByte() == 1) {
                    GameData.password = screen.responseBuffer.readString();
                    GameData.token = screen.responseBuffer.readString();
                    screen.reconnecting = true;
                    screen.requestBuffer.reset();
                    screen.sender.send((byte) 9);
                    break;
                }

                screen.reconnecting = false;
                screen.setScreen((byte) 1, (byte) 16);
                return;
            default:
                break;
        }
    }

    static InputField getInputField(GameScreen screen, int index) {
        return screen.inputField(index);
    }

    static String[] getCredentials(GameScreen screen) {
        return screen.savedCredentials;
    }

    // 发送登录请求
    static void sendLoginRequest(GameScreen screen, String userName, String password,
                                 String realName, byte documentType, String documentNumber) {
        // Request 2 has the same header as the login request, then the login counter. lastLogin
        // follows only when the counter is non-zero, then the name, password, user name and
        // document fields.
        screen.requestBuffer.reset();
        screen.requestBuffer.write(GameData.mode);
        screen.requestBuffer.write((byte) 1);
        screen.requestBuffer.write((byte) 5);
        screen.requestBuffer.write((byte) 3);
        screen.requestBuffer.write((byte) 32);
        screen.requestBuffer.write(InGameCanvas.hasProperty());
        screen.requestBuffer.write(loginCount);

        if (loginCount != 0) {
            screen.requestBuffer.write(lastLogin);
        }

        screen.requestBuffer.write(GameData.serverCode);
        // The name is kept so a successful reply can store it as lastLogin.
        screen.loginName = userName;
        screen.requestBuffer.write(userName);
        screen.requestBuffer.write(password);
        screen.requestBuffer.write(GameData.userName);
        screen.requestBuffer.write(realName);
        screen.requestBuffer.write(documentType);
        screen.requestBuffer.write(documentNumber);
        screen.sender.send((byte) 2);
    }

    /**
     * Sets the screen id directly, without the resets and per-screen setup that setScreen
     * performs.
     */
    static void enterLoginScreen(GameScreen screen, byte subMode) {
        screen.screenId = 3;
    }

    static byte getScreenId(GameScreen screen) {
        return screen.screenId;
    }

    /**
     * Request 14 carries the kind byte, the account and the old and new passwords.
     */
    static void sendPasswordChange(GameScreen screen, String account, String oldPassword, String newPassword, byte kind) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(kind);
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(oldPassword);
        screen.requestBuffer.write(newPassword);
        screen.sender.send((byte) 14);
    }

    /**
     * Request 20 carries the four fixed header bytes, the account, the password and the advanced
     * password.
     */
    static void sendAdvancedPassword(GameScreen screen, String account, String password, String advancedPassword) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write((byte) 1);
        screen.requestBuffer.write((byte) 5);
        screen.requestBuffer.write((byte) 3);
        screen.requestBuffer.write((byte) 32);
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(password);
        screen.requestBuffer.write(advancedPassword);
        screen.sender.send((byte) 20);
    }

    /**
     * Request 26 carries the account and the recovery method byte.
     */
    static void sendPasswordRecovery(GameScreen screen, String account, byte method) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(method);
        screen.sender.send((byte) 26);
    }

    /**
     * Request 27 carries the account, the advanced password and the phone number.
     */
    static void sendPhoneBind(GameScreen screen, String account, String advancedPassword, String phone) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(advancedPassword);
        screen.requestBuffer.write(phone);
        screen.sender.send((byte) 27);
    }

    /**
     * Request 28 carries the account and the advanced password.
     */
    static void sendPhoneUnbind(GameScreen screen, String account, String advancedPassword) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(advancedPassword);
        screen.sender.send((byte) 28);
    }

    /**
     * Request 29 carries the account, the advanced password and the mail address.
     */
    static void sendMailBind(GameScreen screen, String account, String advancedPassword, String mail) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(advancedPassword);
        screen.requestBuffer.write(mail);
        screen.sender.send((byte) 29);
    }

    /**
     * Request 30 carries the account and the advanced password.
     */
    static void sendMailUnbind(GameScreen screen, String account, String advancedPassword) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(advancedPassword);
        screen.sender.send((byte) 30);
    }

    /**
     * Request 31 carries the account, both passwords, the real name, the document type byte and
     * the document number.
     */
    static void sendDocumentBind(GameScreen screen, String account, String password, String advancedPassword, String realName, byte documentType, String documentNumber) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(password);
        screen.requestBuffer.write(advancedPassword);
        screen.requestBuffer.write(realName);
        screen.requestBuffer.write(documentType);
        screen.requestBuffer.write(documentNumber);
        screen.sender.send((byte) 31);
    }

    /**
     * Request 21 carries the four fixed header bytes, the account and the document number.
     */
    static void sendFreezeRequest(GameScreen screen, String account, String documentNumber) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write((byte) 1);
        screen.requestBuffer.write((byte) 5);
        screen.requestBuffer.write((byte) 3);
        screen.requestBuffer.write((byte) 32);
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(documentNumber);
        screen.sender.send((byte) 21);
    }

    /**
     * Request 33 has the same layout as request 21: the four fixed header bytes, the account and
     * the document number.
     */
    static void sendUnlockRequest(GameScreen screen, String account, String documentNumber) {
        screen.requestBuffer.reset();
        screen.requestBuffer.write((byte) 1);
        screen.requestBuffer.write((byte) 5);
        screen.requestBuffer.write((byte) 3);
        screen.requestBuffer.write((byte) 32);
        screen.requestBuffer.write(account);
        screen.requestBuffer.write(documentNumber);
        screen.sender.send((byte) 33);
    }
}
