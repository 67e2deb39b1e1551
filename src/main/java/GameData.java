/*
 * Keeps the client's shared state in static fields: login and session settings, menu and chat
 * tables, colours, the equipment slot layout and the Image references used across screens. Its
 * methods load those images from /ui resources in groups, and some groups can be released again by
 * passing false. Other methods keep each menu entry's open state and its state word in step,
 * record open slots as bits of menuFlags, and draw pairs of animated triangles. Static
 * initialisation runs in textual order, so arrays sized from other fields (flags, slotValues) and
 * values derived from fontHeight rely on their sources being declared first. The arrow drawers
 * share tick counters and drawFlags between calls, so their animation advances once per call
 * rather than per unit of time.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static and the class is final with no instance state, so every screen reads and
 * writes the same values and a change made by one is seen by the others at once.
 */
public final class GameData
{
    /** One code per flag in flags. */
    public static String[] codes = {};
    /**
     * Tags that NpcActor.getText appends in brackets to an NPC's name, indexed by the NPC data
     * bytes above 5. No such table is in the code yet, so it is empty.
     */
    public static String[] altNames = {};
    /** The icon sheet (ResourceCache context) of each item tier (GameItem.tier), and at 5 of the clan skills. */
    public static short[] iconSheets = {32, 32, 32, 32, 32, 33};
    /**
     * Clan ranks by number (ClanMenu): a lower number is a higher rank, 0 the leader; 0 and 1
     * are officers.
     */
    public static String[] rankNames = {
        "Глава", "Заместитель", "Старейшина", "Участник"
    };
    /**
     * Sized from codes, which static initialisation in textual order fills first, so this array
     * always has one flag per code.
     */
    public static boolean[] flags = new boolean[codes.length];
    static boolean ready = false;
    public static int screenIndex = 0;
    public static String buildDate = "2009-04-07-00";
    public static boolean soundEnabled = false;
    public static boolean vibrateOn = false;
    public static boolean fullScreen = false;
    public static String urlPrefix = "http://";
    public static String promoText = "\u0411\u043e\u043b\u0435\u0435 \u0438\u043d\u0442" +
        "\u0435\u0440\u0435\u0441\u043d\u043e \u0434\u0435\u043b\u0430\u0442\u044c " +
        "\u0432 wap.game.example";
    public static boolean debugMode = false;
    public static byte mode = 0;
    public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static String loginServletPath = "/LoginServer_1_01_05/GamePowerServlet";
    public static String loginServerHost = "login.game.example:8080";
    public static String wapSiteUrl = "http://wap.game.example";
    static String clientTypeA = "1";
    static String clientTypeB = "1";
    public static String userName = "";
    public static String password = "";
    public static String token = "";
    public static byte sessionState = 2;
    public static boolean autoLogin = false;
    public static boolean rememberPassword = false;
    public static String pendingMessage = "";
    static String clientKey = "0000000000000000000";
    public static final byte[] javaSpecVersionBytes = {
        106, 97, 118, 97, 46, 115, 112, 101, 99, 105, 102, 105, 99, 97,
        116, 105, 111, 110, 46, 118, 101, 114, 115, 105, 111, 110
    };
    /**
     * Height in pixels of smallFont, read once at class load; it is declared after smallFont and
     * before maxVisibleRows and fontHeightCopy, which both derive from it.
     */
    public static final int fontHeight = smallFont.getHeight();
    static byte menuCursor = 0;
    public static final boolean isEmulator = InGameCanvas.hasProperty();
    static String serverCode = "0001";
    static MidiPlayer musicPlayer = new MidiPlayer(-1);
    static boolean busy = false;
    static boolean inputLocked = false;
    static byte menuFlags = 0;
    /**
     * Rows of small-font text that fit in 279 pixels, less one, using integer division: a font 18
     * pixels high gives 279 / 18 = 15, so 14 rows. The byte cast wraps only for a font 2 pixels
     * high or less, and a height of 0 would throw ArithmeticException at class load.
     */
    public static final byte maxVisibleRows = (byte)(279 / fontHeight - 1);
    public static byte tabIndex = 0;
    public static byte serverId = 1;
    public static int selectedIndex = 0;
    public static int selectedId = -1;
    public static String[] tabNames = {
        "", "", "", "0", "", "", "", ""
    };
    /**
     * Six text fields of the role being entered, read through the index bytes below; numeric
     * values such as the level "1" at roleLevelIndex 5 are stored as text.
     */
    public static String[] enteringRole = {
        "6", "\u0418\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u0413" +
        "\u0438\u043d\u043d\u0435\u0441\u0441\u0430", "200", "0", "2", "1"
    };
    /**
     * The fields of enteringRole: the role's id, name, class, gender, sect and level.
     */
    public static byte roleIdIndex = 0;
    public static byte roleNameIndex = 1;
    public static byte roleClassIndex = 2;
    public static byte roleGenderIndex = 3;
    public static byte roleSectIndex = 4;
    public static byte roleLevelIndex = 5;
    public static int currentTab = 0;
    /**
     * Five negative values, -1 to -5; the length of this array sizes slotValues.
     */
    private static int[] sentinelIds = {
        -1, -2, -3, -4, -5
    };
    /**
     * One int per entry of sentinelIds, so five slots, each starting at 0 because Java zero-fills
     * new int arrays; sentinelIds has to be declared first for this to compile.
     */
    public static int[] slotValues =
        new int[sentinelIds.length];
    public static final int[] colorPalette = {
        0xffffff, 0xffacdd, 0x33ff00, 0xffcc, 0xffff66, 0xffffff,
        0xff8b00, 0xffffff, 0xff0000, 0xffffff, 0xffffff
    };
    /**
     * Three tabs of menu entries, each entry a pair {label, state word}; the tabs hold 7, 6 and 7
     * entries. setTabOpen overwrites element [1] with one of the two state words used here. The
     * starting words already match tabOpenStates: the last entries of tabs 0 and 2 start closed
     * and carry the other word.
     */
    public static String[][][] tabMenuTexts = {
            {
                {
                    "Game Music", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u043f\u0440\u043e\u0434\u0435\u043c\u043e" +
                    "\u043d\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u0432\u043e\u044e"
                    , "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043e" +
                    "\u043f\u0435\u0440\u0430\u0446\u0438\u0438",
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043a" +
                    "\u043e\u043c\u0430\u043d\u0434\u044b",
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041f\u043e\u043b\u0443\u043f\u0440\u043e\u0437\u0440\u0430" +
                    "\u0447\u043d\u044b\u0439", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0428\u0430\u0433 \u0437\u0430\u0433\u0440\u0443\u0437\u043a" +
                    "\u0438", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435" +
                    "\u0441\u043a\u043e\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e" +
                    "\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0435\u0444\u0442\u0438",
                    "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"
                }
            },
            {
                {
                    "\u041d\u0430\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 " +
                    "\u0427\u0430\u0442", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041c\u0435\u0441\u0442\u043d\u044b\u0435 \u0447\u0430\u0442\u0435",
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041a\u043b\u0430\u043d \u0447\u0430\u0442", "\u041e\u0442\u043a" +
                    "\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041a\u043e\u043c\u0430\u043d\u0434\u043d\u044b\u0439 \u0447\u0430" +
                    "\u0442", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0412\u0441\u0435\u043c\u0438\u0440\u043d\u044b\u0439 \u0427\u0430" +
                    "\u0442", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u0418\u043d\u0444\u043e.", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                }
            },
            {
                {
                    "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u0435 " +
                    "\u0438\u043c\u044f", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 \u0438\u043d\u0444\u043e\u0440" +
                    "\u043c\u0430\u0446\u0438\u0438", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 \u043f\u043e\u0432\u0440\u0435\u0436" +
                    "\u0434\u0435\u043d\u0438\u044f \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044f",
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041c\u0430\u043b\u044b\u0435 \u0438\u0433\u0440\u044b \u043a\u0430\u0440" +
                    "\u0442\u0443", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u042d\u0444\u0444\u0435\u043a\u0442\u044b", "\u041e\u0442\u043a\u0440\u044b" +
                    "\u0442\u044c"
                },
                {
                    "\u0418\u0445 \u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438" +
                    "\u044f \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435" +
                    "\u043b\u044c", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c"
                },
                {
                    "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0432" +
                    "\u043e\u043b\u043e\u0441", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"
                }
            }
        };
    /**
     * Open state of each menu entry, shaped exactly like tabMenuTexts (7, 6 and 7 entries) because
     * setTabOpen indexes both with the same tab and index. An index valid here but not in
     * tabMenuTexts would update the state and then throw ArrayIndexOutOfBoundsException before the
     * word changed.
     */
    public static boolean[][] tabOpenStates = {
        {
            true, true, true, true, true, true, false
        },
        {
            true, true, true, true, true, true
        },
        {
            true, true, true, true, true, true, false
        }
    };
    /**
     * Emoticon tokens matched index for index with emoticonCodes; both tables hold 37 entries.
     */
    public static final String[] emoticonPaths = {
        "/em01", "/em02", "/em03", "/em04", "/em05", "/em06", "/em07",
        "/em08", "/em09", "/em10", "/em11", "/em12", "/em13", "/em14",
        "/em15", "/em16", "/em17", "/em18", "/em19", "/em20", "/em21",
        "/em22", "/em23", "/em24", "/em25", "/jin", "/yin", "/tong",
        "/j$", "/y$", "/jyz", "/yyz", "/tb", "/hz1", "/hz2", "/hz3",
        "/hz4"
    };
    /**
     * The code at index i is "=" followed by i in two digits, so index 25 pairs "/jin" with "=25"
     * and index 36 pairs "/hz4" with "=36"; to keep the tables aligned, an added path needs the
     * next code at the same index.
     */
    public static final String[] emoticonCodes = {
        "=00", "=01", "=02", "=03", "=04", "=05", "=06", "=07", "=08",
        "=09", "=10", "=11", "=12", "=13", "=14", "=15", "=16", "=17",
        "=18", "=19", "=20", "=21", "=22", "=23", "=24", "=25", "=26",
        "=27", "=28", "=29", "=30", "=31", "=32", "=33", "=34", "=35",
        "=36"
    };
    public static int rowHeight = 20;
    public static int colWidth = 17;
    public static int lineHeight = 24;
    public static int colorDarkBlue = 0x353743;
    public static int colorGold = 0xd2bf7a;
    public static int colorOrange = 0xa28d4a;
    public static int colorLightOrange = 0xffbe00;
    public static int colorWhite = 0xffffff;
    public static int colorGreen = 0xff00;
    public static int colorPinkGrey = 0xf3d7ae;
    public static int colorRed = 0xff0000;
    public static int colorGrey = 0x7d7d7d;
    /**
     * Starts equal to fontHeight, but as a non-final field it can be changed without affecting
     * fontHeight or maxVisibleRows, both fixed at class load.
     */
    public static int fontHeightCopy = fontHeight;
    public static int limitValue = 110;
    public static final int[] statusColors = {
        0xff00, 0x2e902
    };
    public static final int[] qualityColors = {
        0xffffff, 0xff0000, 0xff00, 0xf6dc00, 0xfcfa8d, 0x888888, 0xff
    };
    public static final int[] rankColors = {
        0xffffff, 0xff0000, 0xffff00
    };
    public static final String[] placeholderTokens = {
        "$N", "$O", "$D", "$S"
    };
    public static Image bigBoxTopImage;
    public static Image medBoxTopImage;
    public static Image smallBoxTopImage;
    public static Image logoImage;
    public static Image bottomImage;
    public static Image alertBoxTopImage;
    public static Image newTopImage;
    public static Image loadingJiao1Image;
    public static Image loadingJiao2Image;
    public static Image loadingJiao3Image;
    public static Image[] attackImages = new Image[2];
    public static Image boxImage;
    public static Image missionFontImage;
    public static Image missImage;
    public static Image levelUpImage;
    public static Image dikangImage;
    public static Image weimingzhongImage;
    public static Image zhaojiaImage;
    public static Image xishouImage;
    public static Image huomianImage;
    public static Image gedangImage;
    public static Image mianyiImage;
    public static Image normalNumImage;
    public static Image coinImage;
    public static Image defaultAttackImage;
    public static Image jobIconImage;
    public static Image selectDownImage;
    public static Image numBigImage;
    public static Image outfitPosImage;
    public static Image screenDownImage;
    public static Image jobSmallImage;
    public static Image nineImage;
    public static Image yinchangImage;
    public static Image[] numSmallImages = new Image[3];
    public static Image[] slotImagesA = new Image[8];
    public static Image[] slotImagesB = new Image[8];
    public static Image faceImageHolder;
    public static Image tagImage;
    /**
     * Set to true at the end of loadGameImages; nothing in this class sets it back to false.
     */
    public static boolean imagesLoaded = false;
    public static Image[] faceImages = new Image[2];
    public static TileSheet mainCanvas;
    public static final int[] bgColors = {
        0xffc700, 0x1eff00, 0xff0000, 0xffffff
    };
    /**
     * One row per equipment slot as {slot type, x, y}, with the slot types equal to slotTypes in
     * the same order. The first slot sits alone at (18, 90), and the rest pair up left at x 18 and
     * right at x 118 on rows 25 pixels apart, from y 115 down to y 215.
     */
    public static final int[][] slotLayouts = {
        {
            4, 18, 90
        },
        {
            0, 18, 115
        },
        {
            5, 118, 115
        },
        {
            1, 18, 140
        },
        {
            6, 118, 140
        },
        {
            7, 18, 165
        },
        {
            2, 118, 165
        },
        {
            3, 18, 190
        },
        {
            12, 118, 190
        },
        {
            8, 18, 215
        },
        {
            10, 118, 215
        }
    };
    /**
     * Eleven names, the same count as the rows of slotLayouts and the entries of slotTypes.
     */
    public static final String[] equipmentNames = {
        "\u041e\u0440\u0443\u0436\u0438\u0435", "\u0413\u043b\u0430\u0432\u0430",
        "\u041f\u043b\u0435\u0447\u043e", "\u0413\u0440\u0443\u0434\u044c",
        "\u0417\u0430\u043f\u044f\u0441\u0442\u044c\u0435", "\u041f\u043e\u044f\u0441",
        "\u041d\u043e\u0433\u0430", "\u041e\u0431\u0443\u0432\u044c", "\u041f\u043b\u0430\u0449",
        "\u041a\u043e\u043b\u044c\u0446\u043e",
        "\u042e\u0432\u0435\u043b\u0438\u0440\u043d\u044b\u0435 \u0438\u0437\u0434\u0435\u043b\u0438\u044f"
    };
    /**
     * Same values and order as the first column of slotLayouts; changing a slot's type means
     * changing both tables.
     */
    public static byte[] slotTypes =
        {
            4, 0, 5, 1, 6, 7, 2, 3, 12, 8, 10
        };
    /**
     * Eleven rows, one per row of slotLayouts, cycling through the three patterns {2, 0, 2}, {0,
     * 2, 0} and {1, 1, 1}.
     */
    public static final int[][] slotCounts = {
        {
            2, 0, 2
        },
        {
            0, 2, 0
        },
        {
            1, 1, 1
        },
        {
            2, 0, 2
        },
        {
            0, 2, 0
        },
        {
            1, 1, 1
        },
        {
            2, 0, 2
        },
        {
            0, 2, 0
        },
        {
            1, 1, 1
        },
        {
            2, 0, 2
        },
        {
            0, 2, 0
        }
    };
    /**
     * Six groups of indices; the fifth holds two entries where the others hold four, so code that
     * walks a group has to use that group's own length.
     */
    public static final int[][] setBonusIndices = {
        {
            6, 1, 4, 5
        },
        {
            11, 12, 7, 8
        },
        {
            6, 1, 2, 3
        },
        {
            7, 8, 9, 10
        },
        {
            13, 14
        },
        {
            15, 16, 7, 8
        }
    };
    public static String[] materialNames = {
        "\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439 " + "\u043c\u0430\u0442\u0435\u0440" +
            "\u0438\u0430\u043b", "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043c\u0430" +
            "\u0442\u0435\u0440" + "\u0438\u0430\u043b", "\u041d\u0435 \u0438\u043c\u0435\u0435\u0442 " +
            "\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f"
    };
    public static final int[] holeColors = {
        0xff0000, 0xffcc00, 255, 0xff00, 0xffa500, 0xa335ee,
        0xffffff, 5
    };
    public static final String[] holeNames = {
        "\u041a\u0440\u0430\u0441\u043d\u044b\u0439 \u043f\u0443\u0441\u0442" +
        "\u043e\u0435 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435",
        "\u0416\u0435\u043b\u0442\u044b\u0435 \u043f\u0443\u0441\u0442\u043e" +
        "\u0435 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435",
        "C\u0438\u043d\u044f\u044f \u043f\u0443\u0441\u0442\u0430\u044f \u0434" +
        "\u044b\u0440\u043a\u0430",
        "\u0417\u0435\u043b\u0435\u043d\u044b\u0439 \u043f\u0443\u0441\u0442\u043e" +
        "\u0435 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435",
        "\u041e\u0440\u0430\u043d\u0436\u0435\u0432\u044b\u0439 \u043f\u0443\u0441\u0442" +
        "\u043e\u0435 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435",
        "\u0424\u0438\u043e\u043b\u0435\u0442\u043e\u0432\u044b\u0439 \u043f\u0443\u0441" +
        "\u0442\u043e\u0435 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435",
        "\u041e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0439 \u0426\u0432\u0435\u0442" +
        "\u043e\u0432\u043e\u0435 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441" +
        "\u0442\u0432\u043e"
    };
    /**
     * Bit field set by the arrow drawers: bit 0 by drawLeftArrow, bit 1 by drawHorizontalArrows
     * and bit 2 by drawVerticalArrows. No method in this class clears a bit, so once a drawer has
     * run its bit stays set.
     */
    public static byte drawFlags = 0;
    /**
     * Animation offsets that count 0, 1, up to triangleSpeed - 1 and then wrap to 0, one step per
     * draw call. triangleTickA moves the horizontal pair. triangleTickB is shared by drawLeftArrow
     * and drawVerticalArrows, so calling both in one frame advances it twice.
     */
    private static byte triangleTickA = 0;
    private static byte triangleTickB = 0;
    /**
     * Length of the tick cycle: with 5 the triangles move 0 to 4 pixels from their rest position
     * and then snap back. It has to stay above zero, since a modulo by 0 throws
     * ArithmeticException.
     */
    public static byte triangleSpeed = 5;
    private static char[] letterChars = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    private static char[] symbolChars = {
        ',', '.', '!', '?', '@', '#', '$', '%', '^', '&', '*', '(', ')',
        '[', ']', ':', ';', '>', '<', '/'
    };
    /**
     * Last y passed to drawVerticalArrows, stored before drawing so that the triangles use it as
     * their base.
     */
    public static int lastDrawY = 0;

    public static String versionString()
    {
        String version = "";
        version = new StringBuffer(String.valueOf(version)).append("1.").toString();
        version = new StringBuffer(String.valueOf(version)).append("05").toString();
        version = new StringBuffer(String.valueOf(version)).append(".").toString();
        version = new StringBuffer(String.valueOf(version)).append("03").toString();
        version = new StringBuffer(String.valueOf(version)).append(".").toString();
        version = new StringBuffer(String.valueOf(version)).append(32).toString();
        return version;
    }

    /**
     * Draws the digits 1, 0, 5, 0 and 3 at fixed x positions from 150 to 176 along yPos, then
     * passes 10090917 to drawNumber at x 186. The same clip of normalNumImage (51, 5, 3, 2) is
     * drawn 5 pixels lower at x 155, 168 and 181 as separators. Digits advance 5 pixels and each
     * separator takes 3, which sets the spacing.
     */
    public static void drawStatColumn(int xPos, int yPos, Graphics graphics)
    {
        UiUtil.drawNumber(150, yPos, 1, graphics);
        UiUtil.drawImageClipped(normalNumImage, 155, yPos + 5, 51, 5, 3, 2, graphics);
        UiUtil.drawNumber(158, yPos, 0, graphics);
        UiUtil.drawNumber(163, yPos, 5, graphics);
        UiUtil.drawImageClipped(normalNumImage, 168, yPos + 5, 51, 5, 3, 2, graphics);
        UiUtil.drawNumber(171, yPos, 0, graphics);
        UiUtil.drawNumber(176, yPos, 3, graphics);
        UiUtil.drawImageClipped(normalNumImage, 181, yPos + 5, 51, 5, 3, 2, graphics);
        UiUtil.drawNumber(186, yPos, 10090917, graphics);
    }

    /**
     * A threshold above 10 opens every slot regardless of the flags; otherwise the slot's bit in
     * menuFlags decides. With menuFlags 5 (binary 101), slots 0 and 2 are open and slot 1 is
     * closed. menuFlags is a byte that is sign-extended before the shift, so a slotIndex from 8 to
     * 31 copies bit 7.
     */
    public static boolean isSlotOpen(int slotIndex, short threshold)
    {
        if(threshold > 10) return true;
        // each bit of menuFlags marks one slot as open
        if((menuFlags >> slotIndex & 1) == 0) return false;
        return true;
    }

    /**
     * Marks a slot as open for isSlotOpen by OR-ing its bit into menuFlags; no method in this
     * class clears a bit once it is set.
     */
    public static void setFlag(int index, boolean value)
    {
        // The compound assignment casts back to byte, so only indices 0 to 7 keep their bit. Index
        // 7 makes menuFlags negative, and indices 8 to 31 leave it unchanged.
        menuFlags |= 1 << index;
    }

    /**
     * Updates an entry's state and rewrites its state word in tabMenuTexts in the same call, so
     * the word matches tabOpenStates as long as every change goes through here. tab must be 0 to
     * 2, and index must lie within that tab: 0 to 5 for tab 1, 0 to 6 for the others.
     */
    public static void setTabOpen(byte tab, byte index, boolean open)
    {
        tabOpenStates[tab][index] = open;
        if(open)
        {
            tabMenuTexts[tab][index][1] = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c";
        } else
        {
            tabMenuTexts[tab][index][1] = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c";
        }
    }

    /**
     * Reads the state that setTabOpen keeps; the same index ranges apply, and a pair out of range
     * throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isTabOpen(byte tab, byte index)
    {
        return tabOpenStates[tab][index];
    }

    /**
     * Loads the frame, box, number and face images shared by many screens, and has no release
     * path, unlike the loaders below. It fills all three entries of numSmallImages and both
     * entries of attackImages.
     */
    public static void loadUiImages()
    {
        faceImages[0] = UiUtil.loadImage("/ui/Face1.png");
        logoImage = UiUtil.loadImage("/ui/t4game.png");
        bigBoxTopImage = UiUtil.loadImage("/ui/bigBoxTop.png");
        medBoxTopImage = UiUtil.loadImage("/ui/medBoxTop.png");
        smallBoxTopImage = UiUtil.loadImage("/ui/smallBoxTop.png");
        UiUtil.loadImage("/ui/buttom.png");
        bottomImage = UiUtil.loadImage("/ui/buttom0.png");
        alertBoxTopImage = UiUtil.loadImage("/ui/alertBoxTop.png");
        newTopImage = UiUtil.loadImage("/ui/newTop.png");
        numSmallImages[0] = UiUtil.loadImage("/ui/numSmallImgRed.png");
        numSmallImages[1] = UiUtil.loadImage("/ui/numSmallImgBlue.png");
        numSmallImages[2] = UiUtil.loadImage("/ui/numSmallImgGreen.png");
        normalNumImage = UiUtil.loadImage("/ui/normalNum.png");
        attackImages[0] = UiUtil.loadImage("/ui/attackSmall.png");
        attackImages[1] = UiUtil.loadImage("/ui/attackBig.png");
        boxImage = UiUtil.loadImage("/ui/box.png");
        missionFontImage = UiUtil.loadImage("/ui/MissionFont.png");
    }

    /**
     * Passing true loads the three loading-screen images. Passing false drops this class's
     * references to them, so they can be reclaimed once nothing else holds them, and a later call
     * with true reloads them from resources.
     */
    public static void loadLoadingImages(boolean isLoading)
    {
        if(isLoading)
        {
            loadingJiao1Image = UiUtil.loadImage("/ui/loadingjiao1.png");
            loadingJiao2Image = UiUtil.loadImage("/ui/loadingjiao2.png");
            loadingJiao3Image = UiUtil.loadImage("/ui/loadingjiao3.png");
        } else
        {
            loadingJiao1Image = null;
            loadingJiao2Image = null;
            loadingJiao3Image = null;
        }
    }

    /**
     * Same load-or-release pattern as loadLoadingImages, for jobIconImage alone.
     */
    public static void loadJobIcon(boolean isLoading)
    {
        if(isLoading)
        {
            jobIconImage = UiUtil.loadImage("/ui/jobicon.png");
        } else
        {
            jobIconImage = null;
        }
    }

    /**
     * Same load-or-release pattern, for outfitPosImage.
     */
    public static void loadOutfitImage(boolean isLoading)
    {
        if(isLoading)
        {
            outfitPosImage = UiUtil.loadImage("/ui/outfitPos.png");
        } else
        {
            outfitPosImage = null;
        }
    }

    /**
     * Same load-or-release pattern, for coinImage.
     */
    public static void loadCoinImage(boolean isLoading)
    {
        if(isLoading)
        {
            coinImage = UiUtil.loadImage("/ui/coin.png");
        } else
        {
            coinImage = null;
        }
    }

    /**
     * Loads the in-game images in one batch, including NpcActor.faceImage, which belongs to
     * another class. It sets imagesLoaded last, so a reader on the same thread that sees the flag
     * true finds every field assigned here already set.
     */
    public static void loadGameImages()
    {
        yinchangImage = UiUtil.loadImage("/ui/yinchang.png");
        nineImage = UiUtil.loadImage("/ui/9.png");
        screenDownImage = UiUtil.loadImage("/ui/ScreenDown.png");
        jobSmallImage = UiUtil.loadImage("/ui/jobSmall.png");
        defaultAttackImage = UiUtil.loadImage("/ui/defaulAttack.png");
        missImage = UiUtil.loadImage("/ui/Rmiss.png");
        levelUpImage = UiUtil.loadImage("/ui/Rlevelup.png");
        dikangImage = UiUtil.loadImage("/ui/Rdikang.png");
        mianyiImage = UiUtil.loadImage("/ui/Rmianyi.png");
        weimingzhongImage = UiUtil.loadImage("/ui/Rweimingzhong.png");
        zhaojiaImage = UiUtil.loadImage("/ui/Rzhaojia.png");
        xishouImage = UiUtil.loadImage("/ui/Rxishou.png");
        huomianImage = UiUtil.loadImage("/ui/Rhuomian.png");
        gedangImage = UiUtil.loadImage("/ui/Rgedang.png");
        selectDownImage = UiUtil.loadImage("/ui/selectDown.png");
        NpcActor.faceImage = UiUtil.loadImage("/ui/faceImage.png");
        numBigImage = UiUtil.loadImage("/ui/numBig.png");
        tagImage = UiUtil.loadImage("/ui/tag.png");
        imagesLoaded = true;
    }

    /**
     * Draws an upward triangle centred at x 101 and a downward one centred at x 136 around y 328.
     * As triangleTickB grows, the first rises and the second falls by the same number of pixels,
     * so the pair spreads apart and snaps back each cycle. With tick 3 the upward tip is at y 335
     * and the downward top edge at y 341.
     */
    static void drawLeftArrow(Graphics g)
    {
        // The net effect is that bit 0 of drawFlags is set after every call.
        if((drawFlags & 1) != 1)
        {
            drawFlags |= 1;
        }
        triangleTickB = (byte)((triangleTickB + 1) % triangleSpeed);
        g.setColor(0xffc700);
        g.fillTriangle(101, (328 - triangleTickB) + 10, 91, (328 - triangleTickB) + 25, 111, (328 - triangleTickB) + 25);
        g.fillTriangle(126, (328 + triangleTickB) + 10, 146, (328 + triangleTickB) + 10, 136, (328 + triangleTickB) + 25);
    }

    /**
     * Same animation as drawLeftArrow, with the pair at x 140 to 220 and the base y taken from
     * yOffset, which is saved in lastDrawY first; it advances the shared triangleTickB.
     */
    static void drawVerticalArrows(Graphics g, int yOffset)
    {
        lastDrawY = yOffset;
        // (drawFlags & 4) >> 1 is 0 or 2, never 1, so this branch runs on every call and bit 2
        // ends up set.
        if((drawFlags & 4) >> 1 != 1)
        {
            drawFlags |= 4;
        }
        triangleTickB = (byte)((triangleTickB + 1) % triangleSpeed);
        g.setColor(0xffc700);
        g.fillTriangle(150, (lastDrawY - triangleTickB) + 10, 140, (lastDrawY - triangleTickB) + 25, 160, (lastDrawY - triangleTickB) + 25);
        g.fillTriangle(200, (lastDrawY + triangleTickB) + 10, 220, (lastDrawY + triangleTickB) + 10, 210, (lastDrawY + triangleTickB) + 25);
    }

    /**
     * Draws a left-pointing triangle with its tip at x 220 - tick and a right-pointing one with
     * its tip at x 270 + tick, both centred on y 348, so the pair moves apart as triangleTickA
     * grows. With tick 4 the tips are at x 216 and x 274.
     */
    static void drawHorizontalArrows(Graphics g)
    {
        // (drawFlags & 2) >> 1 is 0 or 1, so bit 1 is set only when it is clear, and after the
        // call it is set either way.
        if((drawFlags & 2) >> 1 != 1)
        {
            drawFlags |= 2;
        }
        // Uses its own counter, so horizontal and vertical arrows drawn in the same frame keep
        // separate phases.
        triangleTickA = (byte)((triangleTickA + 1) % triangleSpeed);
        g.setColor(0xffc700);
        g.fillTriangle(220 - triangleTickA, 348, (220 - triangleTickA) + 15, 338, (220 - triangleTickA) + 15, 358);
        g.fillTriangle((255 + triangleTickA) + 15, 348, 255 + triangleTickA, 338, 255 + triangleTickA, 358);
    }

    static
    {
        byte layoutBytes[] = new byte[18];
        layoutBytes[0] = 4;
        layoutBytes[3] = 6;
        layoutBytes[4] = 5;
        layoutBytes[5] = 9;
        layoutBytes[6] = 10;
        layoutBytes[7] = 11;
        layoutBytes[8] = 16;
        layoutBytes[9] = 11;
        layoutBytes[10] = 23;
        layoutBytes[11] = 11;
        layoutBytes[12] = 27;
        layoutBytes[13] = 9;
        layoutBytes[14] = 32;
        layoutBytes[15] = 6;
        layoutBytes[16] = 28;
        new Random();
        String[] altHoleNames = {
            "\u0413\u043e\u043d\u043a\u043e\u043d\u0433", "Wong Kong", "\u0421\u0438\u043d" +
            "\u044f\u044f \u0434\u044b\u0440\u043a\u0430", "\u0417\u0435\u043b\u0435\u043d\u044b\u0439 \u041e" +
            "\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435", "\u041e\u0440\u0430\u043d\u0436\u0435\u0432\u044b" +
            "\u0439 \u041e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435", "\u0424\u0438\u043e" +
            "\u043b\u0435\u0442\u043e\u0432\u044b\u0439 \u043e\u0442\u0432\u0435\u0440\u0441\u0442" +
            "\u0438\u0435", "\u0427\u043e\u0439 \u043e\u0442\u0432\u0435\u0440\u0441\u0442\u0438\u0435"
        };
    }

    // The world's tables for the player's figure (PlayerActor).
    /** Frame sheet (ResourceCache type 0) of each skin. */
    public static String[] skinSheetIds = {"10"};
    /** Default action code of slots 0 to 2 for each skin and its variant (PlayerActor.skinVariant). */
    public static short[][][] slotCodes = {{{-1, -1, -1}}};
    /** Equipment slot whose effects a body part plays, by part; -1 none. */
    public static int[] partEffectSlots = {0};
    /** Text and shadow colours of an overhead label, by its colour index. */
    public static int[] labelColors = {0xffffff, 0x00ff00, 0x3399ff, 0xcc66ff, 0xffcc00};
    /**
     * Shadow colour for each labelColors index, five entries to match it; all are 0, which is
     * black in 0xRRGGBB.
     */
    public static int[] labelShadowColors = {0, 0, 0, 0, 0};
}
