/*
 * Builds one MIDP lcdui input form whose items, commands and submit handling are chosen by an
 * integer form type, from chat and mail to search, prices, registration, passwords and quantities.
 * Two constructors call initFields, which lays out types 9, 15, 18 to 29, 31 and 33; the third
 * constructor lays out the rest inline. commandAction matches the pressed command by reference,
 * switches on formType, checks the fields and either alerts and keeps the form up or hands the
 * result to the owning InGameCanvas, usually followed by resumeGame. For search, itemStateChanged
 * adds and removes up to three sub-category choices, tracked by categoryDepth.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The form registers itself as both command listener and item state listener, so all user actions
 * on it arrive back in this class. The static maxValue and the static chat fields of InGameCanvas
 * carry state from one instance to the next.
 */
public final class DataEntryForm extends Form implements CommandListener, ItemStateListener {
    /**
     * Picks both the layout built at construction and the branch taken in commandAction. Each
     * constructor first writes 0 and later overwrites it, so it always holds the final type before
     * any items are built.
     */
    private int formType;

    /**
     * Some types replace this with a differently labelled Command before it is added to the form.
     * commandAction compares commands by reference, so a replacement made after addCommand would
     * leave the visible command unmatched.
     */
    private Command submitCommand;
    /**
     * Shared by every type. Its handling in commandAction mostly just returns to the game, with
     * extra steps for types 1, 8 and 16.
     */
    private Command backCommand;

    /**
     * The seven text fields are reused with a different meaning per form type, such as a
     * recipient, a price part or a password. Fields a type does not build stay null, so any code
     * that reads them must know the current formType.
     */
    private TextField firstField;
    private TextField secondField;
    private TextField thirdField;
    private TextField fourthField;
    private TextField fifthField;
    private TextField sixthField;
    private TextField seventhField;
    /**
     * firstChoice is built by types 9, 15 and 16. secondChoice and thirdChoice exist only for type
     * 9. The last three are created on demand by itemStateChanged as the user drills into
     * categories, and removeItems sets them back to null.
     */
    private ChoiceGroup firstChoice;
    private ChoiceGroup secondChoice;
    private ChoiceGroup thirdChoice;
    private ChoiceGroup fourthChoice;
    private ChoiceGroup fifthChoice;
    private ChoiceGroup sixthChoice;

    /**
     * Receives every accepted result. Its game field is used for the network-style requests such
     * as chat, mail, invites and search, while its own fields and input slots hold values read
     * back later.
     */
    private final InGameCanvas owner;
    /**
     * Read only on the type 1 chat paths. After a send or a back it makes the form also call
     * setScreen with 10 on the owner.
     */
    private boolean returnFlag;
    /**
     * Constructors and initFields set it to 99, and removeSelectCommand sets it to -1.
     */
    private byte pendingState;
    /**
     * Static, so every instance shares one limit. It is written only by the four-argument
     * constructor and read only by the type 18 submit check, which means building a newer bounded
     * form changes the limit used by any older one still on screen.
     */
    private static int maxValue;
    /**
     * For type 1 it picks the chat channel and the layout: 0 private, 1 team, 2 clan, then 3 to 5
     * for further channels. It is also copied into InGameCanvas.chatChannel when the chat tools
     * are opened.
     */
    private byte subType;

    /**
     * Added to the form only for type 8 mail. It saves the draft into the owner before the friend
     * list is requested.
     */
    private Command selectFriendCommand;
    /**
     * A sparse table of 48 option rows, where null means no deeper level. Row 0 feeds thirdChoice,
     * row i feeds the first sub-level for top pick i, rows 6 to 8 feed the second level, and rows
     * 33 to 39 feed the third.
     */
    private final String[][] categoryItems;
    /**
     * Index 0 of this list maps to searchAvailable false, and index 1 maps to true.
     */
    private final String[] availabilityNames;
    /**
     * Parallel to timeSeconds: the label at index i matches the duration at the same index.
     */
    public static final String[] timeOptions;
    /**
     * Hours times 3600, so 12 hours gives 43200, 24 hours gives 86400 and 48 hours gives 172800.
     */
    public static final int[] timeSeconds;

    /**
     * Thirty-six one-character strings, the lowercase letters and the digits, which isAllowedText
     * scans character by character.
     */
    private String[] alphabet;

    /**
     * These three commands appear only on chat types 1 and 2. sendCommand has the same label as
     * submitCommand but is a separate object, so commandAction has its own branch for it.
     */
    private Command expressionCommand;
    private Command showSetCommand;
    private Command sendCommand;

    /**
     * Copied from secondField at send time, so the checks and the sendChatMessage call all use the
     * same text.
     */
    private String pendingText;
    /**
     * How many sub-category levels below thirdChoice the user has changed, from 0 to 3. The search
     * submit fills that many of searchFields 5 to 7 and blanks the rest.
     */
    private int categoryDepth;

    // True when every character is a lowercase latin letter or a digit.
    private boolean isAllowedText(String input) {
        // Does not stop at the first miss, but the result is the same. An empty string returns
        // true, so callers test for empty input first. Types 16 and 17 lowercase before calling,
        // so "Abc123" passes there, while type 21 passes the trimmed text as typed, so the same
        // text is rejected.
        boolean valid = true;
        for (int i = 0; i < input.length(); i++) {
            // Each character is taken as a one-character String and matched by equals against the
            // 36 entries, a linear scan for every character.
            String ch = input.substring(i, i + 1);
            boolean found = false;
            for (int j = 0; j < alphabet.length; j++) {
                if (ch.equals(alphabet[j])) {
                    found = true;
                    break;
                }
            }
            if (!found) valid = false;
        }
        return valid;
    }

    /**
     * Builds the types handled by initFields. Everything initFields reads must be assigned first:
     * categoryItems and availabilityNames for type 9 and owner for type 29.
     */
    public DataEntryForm(String title, InGameCanvas owner, int formType) {
        super(title);
        this.formType = 0;
        this.submitCommand = new Command("Отправить", Command.OK, 0);
        this.backCommand = new Command("Назад", Command.CANCEL, 1);
        this.selectFriendCommand = new Command("Выберите из списка друзей", Command.CANCEL, 1);
        // Only rows 0 to 3, 5 to 8 and 33 to 39 are filled. Row 4 stays null, so picking top entry
        // 4 opens no sub-level.
        String[][] categories = new String[48][];
        // Entry 0 "Открыть" is skipped by itemStateChanged, which opens no deeper level when it is
        // picked, and its index is the one the category formulas depend on.
        categories[0] = new String[]{"Открыть", "Оборудование", "Наркотики", "Материалы", "Цель", "Сокровище"};
        categories[1] = new String[]{"Открыть", "Оружие", "Доспехи", "Расширенный"};
        categories[2] = new String[]{"Открыть", "Решение", "Аптека"};
        categories[3] = new String[]{"Открыть", "Ткань", "Кожи", "Железа", "Дерево", "Упрочнение материала", "Джем материалов", "Специальные материалы"};
        categories[5] = new String[]{"Открыть", "Крепления", "Драгоценный камень", "Выделите зачаровать", "Fu навыки", "Мода", "Рисунок", "Maг мешок", "Каменные маг навыков", "Другой"};
        categories[6] = new String[]{"Открыть", "Нож", "Меч", "Топор", "Меч", "Веер", "Посох"};
        categories[7] = new String[]{"Открыть", "Шляпа", "Пальто", "Ноги", "Аксессуары", "Руки", "Пояс", "Плечо", "Плащ"};
        categories[8] = new String[]{"Открыть", "Кольцо", "Расширенный"};
        // Rows 33 to 39 are the third level and are read as categoryItems[index + 32] for the
        // picks 1 to 7 of the "Доспехи" list in row 7.
        categories[33] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[34] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[35] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[36] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[37] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[38] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[39] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        this.categoryItems = categories;
        this.availabilityNames = new String[]{"Целое", "Да"};
        // Keep the digits and letters here in step with the messages on types 16, 17 and 21, which
        // accept only English letters and numbers.
        this.alphabet = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3",
                "4", "5", "6", "7", "8", "9"};
        this.expressionCommand = new Command("Выражение", Command.CANCEL, 1);
        this.showSetCommand = new Command("Показать установлен", Command.CANCEL, 1);
        this.sendCommand = new Command("Отправить", Command.CANCEL, 0);
        this.owner = owner;
        // Assigned last, just before initFields, so the switch in initFields sees the caller's
        // type rather than the 0 written above.
        this.formType = formType;
        initFields();
    }

    static {
        // Runs once per class load, before any constructor, so both arrays are ready for the field
        // initialisers and for outside readers.
        timeOptions = new String[]{"12 часов", "24 часа", "48 часов"};
        timeSeconds = new int[]{43200, 86400, 172800};
    }

    /**
     * Builds a bounded quantity prompt whose upper limit is maxValue. An input equal to the limit
     * is accepted, and anything above it is refused on submit.
     */
    public DataEntryForm(String title, InGameCanvas owner, int formType, int maxValue) {
        super(title);
        this.formType = 0;
        this.submitCommand = new Command("Отправить", Command.OK, 0);
        this.backCommand = new Command("Назад", Command.CANCEL, 1);
        this.selectFriendCommand = new Command("Выберите из списка друзей", Command.CANCEL, 1);
        String[][] categories = new String[48][];
        categories[0] = new String[]{"Открыть", "Оборудование", "Наркотики", "Материалы", "Цель", "Сокровище"};
        categories[1] = new String[]{"Открыть", "Оружие", "Доспехи", "Расширенный"};
        categories[2] = new String[]{"Открыть", "Решение", "Аптека"};
        categories[3] = new String[]{"Открыть", "Ткань", "Кожи", "Железа", "Дерево", "Упрочнение материала", "Джем материалов", "Специальные материалы"};
        categories[5] = new String[]{"Открыть", "Крепления", "Драгоценный камень", "Выделите зачаровать", "Fu навыки", "Мода", "Рисунок", "Maг мешок", "Каменные маг навыков", "Другой"};
        categories[6] = new String[]{"Открыть", "Нож", "Меч", "Топор", "Меч", "Веер", "Посох"};
        categories[7] = new String[]{"Открыть", "Шляпа", "Пальто", "Ноги", "Аксессуары", "Руки", "Пояс", "Плечо", "Плащ"};
        categories[8] = new String[]{"Открыть", "Кольцо", "Расширенный"};
        categories[33] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[34] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[35] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[36] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[37] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[38] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[39] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        this.categoryItems = categories;
        this.availabilityNames = new String[]{"Целое", "Да"};
        this.alphabet = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3",
                "4", "5", "6", "7", "8", "9"};
        this.expressionCommand = new Command("Выражение", Command.CANCEL, 1);
        this.showSetCommand = new Command("Показать установлен", Command.CANCEL, 1);
        this.sendCommand = new Command("Отправить", Command.CANCEL, 0);
        this.owner = owner;
        // This constructor always builds form type 18, whatever formType holds. maxValue is
        // stored after initFields and is read only when the form is submitted.
        this.formType = 18;
        initFields();
        DataEntryForm.maxValue = maxValue;
    }

    /**
     * Builds types 1 to 8, 10 to 14, 16, 17, 30 and 32 without calling initFields, so no item
     * state listener is set for them. recipient prefills the target field on the chat types, and
     * subType selects the chat channel for type 1.
     */
    public DataEntryForm(int formType, boolean returnFlag, String recipient, InGameCanvas owner, int subType) {
        super("Ввести");
        this.formType = 0;
        this.submitCommand = new Command("Отправить", Command.OK, 0);
        this.backCommand = new Command("Назад", Command.CANCEL, 1);
        this.selectFriendCommand = new Command("Выберите из списка друзей", Command.CANCEL, 1);
        String[][] categories = new String[48][];
        categories[0] = new String[]{"Открыть", "Оборудование", "Наркотики", "Материалы", "Цель", "Сокровище"};
        categories[1] = new String[]{"Открыть", "Оружие", "Доспехи", "Расширенный"};
        categories[2] = new String[]{"Открыть", "Решение", "Аптека"};
        categories[3] = new String[]{"Открыть", "Ткань", "Кожи", "Железа", "Дерево", "Упрочнение материала", "Джем материалов", "Специальные материалы"};
        categories[5] = new String[]{"Открыть", "Крепления", "Драгоценный камень", "Выделите зачаровать", "Fu навыки", "Мода", "Рисунок", "Maг мешок", "Каменные маг навыков", "Другой"};
        categories[6] = new String[]{"Открыть", "Нож", "Меч", "Топор", "Меч", "Веер", "Посох"};
        categories[7] = new String[]{"Открыть", "Шляпа", "Пальто", "Ноги", "Аксессуары", "Руки", "Пояс", "Плечо", "Плащ"};
        categories[8] = new String[]{"Открыть", "Кольцо", "Расширенный"};
        categories[33] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[34] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[35] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[36] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[37] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[38] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        categories[39] = new String[]{"Открыть", "Ткань", "Кожа", "Тяжелая броня"};
        this.categoryItems = categories;
        this.availabilityNames = new String[]{"Целое", "Да"};
        this.alphabet = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3",
                "4", "5", "6", "7", "8", "9"};
        this.expressionCommand = new Command("Выражение", Command.CANCEL, 1);
        this.showSetCommand = new Command("Показать установлен", Command.CANCEL, 1);
        this.sendCommand = new Command("Отправить", Command.CANCEL, 0);
        this.formType = formType;
        this.owner = owner;
        this.returnFlag = returnFlag;
        this.pendingState = 99;
        // The int is narrowed to a byte. Only 0 to 5 select a type 1 layout here, and any other
        // value builds no text field.
        this.subType = (byte) subType;
        // A formType with no case here still gets the commands and listener added after the
        // switch, on an empty form.
        switch (formType) {
            case 1:
                if (subType == 0) {
                    // Private chat: the recipient is editable and up to 6 characters long. The
                    // message is prefilled from the static InGameCanvas.chatText, so text written
                    // before opening the chat tools comes back.
                    this.firstField = new TextField("Отправить:", recipient, 6, TextField.ANY);
                    this.secondField = new TextField("Ввести данные:", InGameCanvas.chatText, 50, TextField.ANY);
                    append(this.firstField);
                    append(this.secondField);
                    break;
                } else if (subType == 1) {
                    // Team and clan chat build no firstField. Their send paths and the chat tool
                    // commands only read firstField when subType is 0, so the null is never
                    // dereferenced there.
                    this.secondField = new TextField("Команда Источник:", InGameCanvas.chatText, 50, TextField.ANY);
                    append(this.secondField);
                    break;
                } else if (subType == 2) {
                    this.secondField = new TextField("Клан источник:", InGameCanvas.chatText, 50, TextField.ANY);
                    append(this.secondField);
                    break;
                } else if (subType == 3) {
                    // For channels 3 to 5, when the shared chatText is empty, the field falls back
                    // to the game's chatDraft instead.
                    if (InGameCanvas.chatText.equals("")) {
                        this.secondField = new TextField("Источник:", this.owner.game.chatDraft, 50, TextField.ANY);
                    } else {
                        this.secondField = new TextField("Источник:", InGameCanvas.chatText, 50, TextField.ANY);
                    }
                    append(this.secondField);
                    break;
                } else if (subType == 4) {
                    if (InGameCanvas.chatText.equals("")) {
                        this.secondField = new TextField("Национальный:", this.owner.game.chatDraft, 50, TextField.ANY);
                    } else {
                        this.secondField = new TextField("Национальный:", InGameCanvas.chatText, 50, TextField.ANY);
                    }
                    append(this.secondField);
                    break;
                } else if (subType == 5) {
                    if (InGameCanvas.chatText.equals("")) {
                        this.secondField = new TextField("Региональный канал:", this.owner.game.chatDraft, 50, TextField.ANY);
                    } else {
                        this.secondField = new TextField("Региональный канал:", InGameCanvas.chatText, 50, TextField.ANY);
                    }
                    append(this.secondField);
                    break;
                } else {
                    break;
                }
            case 2:
                // Constraint UNEDITABLE locks the recipient field. The name comes from
                // recipient. Type 11 uses the same constraint to lock the recipient to "GM".
                this.firstField = new TextField("Отправить:", recipient, 6, TextField.UNEDITABLE);
                this.secondField = new TextField("Ввести данные:", InGameCanvas.chatText, 50, TextField.ANY);
                append(this.firstField);
                append(this.secondField);
                break;
            case 3:
                // Types 3 to 6 each ask for one player name of up to 12 characters. The null
                // initial text leaves the field empty.
                this.firstField = new TextField("Имя группы:", null, 12, TextField.ANY);
                append(this.firstField);
                break;
            case 4:
                this.firstField = new TextField("Введите имя гостей:", null, 12, TextField.ANY);
                append(this.firstField);
                break;
            case 5:
                this.firstField = new TextField("Введите имя игрока, чтобы добавить в другом:", null, 12, TextField.ANY);
                append(this.firstField);
                break;
            case 6:
                this.firstField = new TextField("Добавить в черный список игроков:", null, 12, TextField.ANY);
                append(this.firstField);
                break;
            case 7:
                // Two fields with room for only 2 and 1 characters. The submit switch has no case
                // for type 7, so only Back acts on it.
                this.firstField = new TextField("Введите имя присяжных:", null, 2, TextField.ANY);
                this.secondField = new TextField("Введите имя присяжного:", null, 1, TextField.ANY);
                append(this.firstField);
                append(this.secondField);
                break;
            case 8:
                // Mail: title up to 10 characters, recipient up to 12 and prefilled from
                // owner.draftRecipient, body up to 150. setFieldTexts can refill all three later.
                this.firstField = new TextField("Название:", null, 10, TextField.ANY);
                this.secondField = new TextField("Получатель:", this.owner.draftRecipient, 12, TextField.ANY);
                this.thirdField = new TextField("Тело:", null, 150, TextField.ANY);
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                addCommand(this.selectFriendCommand);
                break;
            case 10:
                this.firstField = new TextField("Новость:", "", 50, TextField.ANY);
                append(this.firstField);
                break;
            case 11:
                // Type 11 also has no submit case, so its entered text is not sent from this form.
                this.firstField = new TextField("Отправить:", "GM", 12, TextField.UNEDITABLE);
                this.secondField = new TextField("Ввести данные:", null, 50, TextField.ANY);
                append(this.firstField);
                append(this.secondField);
                break;
            case 12:
                this.firstField = new TextField("Введите имя перса", "", 20, TextField.ANY);
                append(this.firstField);
                break;
            case 13:
                this.firstField = new TextField("Имя:", "", 6, TextField.ANY);
                this.submitCommand = new Command("Подтверждать", Command.OK, 0);
                append(this.firstField);
                break;
            case 14:
                this.firstField = new TextField("Код:", "", 1, TextField.ANY);
                this.submitCommand = new Command("Подтверждать", Command.OK, 0);
                append(this.firstField);
                break;
            case 16:
                setTitle("Регистрация");
                // item2 is an empty spacer placed between the description and the first text
                // field.
                StringItem item = new StringItem("Описание:", "Введите регистарционные данные");
                StringItem item2 = new StringItem("", "");
                // Each default is the client's stored value with GameData.userName appended.
                this.firstField = new TextField("Пожалуйста, введите счет:", new StringBuffer(String.valueOf(this.owner.game.defaultAccount)).append(GameData.userName).toString(), 16, TextField.ANY);
                this.secondField = new TextField("Введите пароль:", new StringBuffer(String.valueOf(this.owner.game.defaultPassword)).append(GameData.userName).toString(), 16, TextField.ANY);
                this.thirdField = new TextField("Подтвердите пароль:", new StringBuffer(String.valueOf(this.owner.game.defaultPassword)).append(GameData.userName).toString(), 16, TextField.ANY);
                // The role name allows 6 characters, while account and password allow up to 16,
                // the upper bound the submit messages mention.
                this.fourthField = new TextField("Имя перса:", this.owner.game.defaultRoleName, 6, TextField.ANY);
                this.fifthField = new TextField("Пожалуйста, введите реальное имя:", "", 16, TextField.ANY);
                this.sixthField = new TextField("Пожалуйста, введите ID номер:", "", 18, TextField.ANY);
                // The selected index plus one is sent as the document type, so "Паспорт" at index
                // 2 is sent as "3".
                String[] choices = {"ID", "Офицер", "Паспорт"};
                this.firstChoice = new ChoiceGroup("Выбор типа документа", ChoiceGroup.POPUP, choices, null);
                append(item);
                append(item2);
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                append(this.fourthField);
                append(this.fifthField);
                // The document-type choice is appended before the ID number field, so it shows
                // between the real name and the number.
                append(this.firstChoice);
                append(this.sixthField);
                break;
            case 17:
                // The title carries the explanation for this form, and the account field is
                // prefilled from GameData.tabNames[0].
                setTitle("По умолчанию будет использовать номер своего мобильного телефона, как номер счета и пароль.");
                this.submitCommand = new Command("ОК", Command.OK, 1);
                this.firstField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                this.secondField = new TextField("Введите игры Пароль:", "", 16, TextField.ANY);
                this.thirdField = new TextField("Введите Пароль:", "", 16, TextField.ANY);
                this.fourthField = new TextField("Убедитесь, что старший Пароль:", "", 16, TextField.ANY);
                append(new StringItem("Описание:", "Дополнительные параметры Пароль"));
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                append(this.fourthField);
                break;
            case 30:
                this.firstField = new TextField("Введите список, который будет добавлен в оценки имя игрока:", null, 6, TextField.ANY);
                append(this.firstField);
                break;
            case 32:
                // Type 32 keeps TextField.ANY with 3 characters, so the text passed to setQuantity
                // is not limited to digits by the field.
                this.firstField = new TextField("Введите количество:", "", 3, TextField.ANY);
                this.submitCommand = new Command("ОК", Command.OK, 0);
                append(this.firstField);
                break;
        }
        // The chat types never add submitCommand, so their sends arrive through sendCommand. Every
        // other type gets only submit and back.
        if (!(formType == 1 || formType == 2)) {
            addCommand(this.submitCommand);
            addCommand(this.backCommand);
        } else {
            // This help line is appended after the chat fields, so it always sits at the bottom of
            // the form.
            append(new StringItem("", "Чат каналы могут показывать ваши ввещи! Введите /bag(раздел сумки)(номер ячейки)."));
            addCommand(this.expressionCommand);
            addCommand(this.showSetCommand);
            addCommand(this.backCommand);
            addCommand(this.sendCommand);
        }
        // Only the command listener is set here. itemStateChanged is not wired for these types.
        setCommandListener(this);
    }

    /**
     * Must run once, from a constructor, after formType and owner are set. The commands are added
     * after the switch so a case that replaces submitCommand has its own instance added.
     */
    private void initFields() {
        this.pendingState = 99;
        switch (this.formType) {
            case 9:
                // Search form: items 0 to 5 are name, minimum level, maximum level, quality,
                // availability and top category. itemStateChanged relies on thirdChoice sitting at
                // index 5 and appends deeper choices at 6, 7 and 8.
                this.firstField = new TextField("Название:", "", 7, TextField.ANY);
                // NUMERIC with 3 characters, so "-" or "-5" can still be typed. The submit code
                // parses inside try blocks and refuses anything that fails.
                this.secondField = new TextField("Самый низкий уровень", "", 3, TextField.NUMERIC);
                this.thirdField = new TextField("Самый высокий уровень", "", 3, TextField.NUMERIC);
                // The selected label goes to searchFields[3] and its index to searchIndices[4] on
                // submit.
                this.firstChoice = new ChoiceGroup("Качество", ChoiceGroup.POPUP, ItemInfo.rarityNames, null);
                this.secondChoice = new ChoiceGroup("Доступные", ChoiceGroup.POPUP, this.availabilityNames, null);
                this.thirdChoice = new ChoiceGroup("Классификация", ChoiceGroup.POPUP, this.categoryItems[0], null);
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                append(this.firstChoice);
                append(this.secondChoice);
                append(this.thirdChoice);
                break;
            case 15:
                // Gold takes 4 digits, silver and copper 2 each. Silver and copper then stay at 99
                // or below, so the times-100 and times-10000 parts of a price never overlap.
                this.firstField = new TextField("Стартовая цена (золото)", "", 4, TextField.NUMERIC);
                this.secondField = new TextField("Стартовая цена (серебро)", "", 2, TextField.NUMERIC);
                this.thirdField = new TextField("Стартовая цена (медь)", "", 2, TextField.NUMERIC);
                this.fourthField = new TextField("Цена (золото)", "", 4, TextField.NUMERIC);
                this.fifthField = new TextField("Цена (серебро)", "", 2, TextField.NUMERIC);
                this.sixthField = new TextField("Цена (медь)", "", 2, TextField.NUMERIC);
                this.seventhField = new TextField("Количество", "", 2, TextField.NUMERIC);
                // The selected label, not its second count, is stored as auctionFields[6] on
                // submit.
                this.firstChoice = new ChoiceGroup("Время", ChoiceGroup.POPUP, timeOptions, null);
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                append(this.fourthField);
                append(this.fifthField);
                append(this.sixthField);
                append(this.firstChoice);
                break;
            case 18:
                // Two digits, so at most 99 can be typed, whatever maxValue holds.
                this.firstField = new TextField("Резолюция номер:", "", 2, TextField.NUMERIC);
                append(this.firstField);
                this.submitCommand = new Command("Подтверждать", Command.OK, 0);
                break;
            case 19:
                this.firstField = new TextField("Введите количество:", "", 4, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 20:
                // Types 19 to 27 and 31 each build one field, and each submit case writes the
                // value to a different place on the owner.
                this.firstField = new TextField("Количество валюты дней:", "", 6, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 21:
                this.firstField = new TextField("Тип счета:", "", 12, TextField.ANY);
                append(this.firstField);
                break;
            case 22:
                // The card number allows 19 digits, and the type 23 password field is also NUMERIC
                // with 19 characters.
                this.firstField = new TextField("Введите номер карты:", "", 19, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 23:
                this.firstField = new TextField("Пароль:", "", 19, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 24:
                this.firstField = new TextField("Введите сумму:", "", 3, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 25:
                this.firstField = new TextField("Количество коротких сообщений:", "", 2, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 26:
                this.firstField = new TextField("Заслуженная Exchange:", "", 5, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 27:
                this.firstField = new TextField("Количество материалов:", "", 2, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 28:
                // The trade money entry. The submit case turns these three fields into one copper
                // total and compares it with the player's money.
                this.firstField = new TextField("Золото:", "", 4, TextField.NUMERIC);
                this.secondField = new TextField("Серебро:", "", 2, TextField.NUMERIC);
                this.thirdField = new TextField("Медь:", "", 2, TextField.NUMERIC);
                append(this.firstField);
                append(this.secondField);
                append(this.thirdField);
                this.submitCommand = new Command("Подтверждать", Command.OK, 0);
                break;
            case 29:
                // NO_SIGNATURE in signature means no signature is set, so the field starts
                // empty. The label shows the 30-character limit, which matches the field size.
                this.firstField = new TextField(new StringBuffer("Подпись (").append(30).append("Мир):").toString(), this.owner.signature.equals(InGameCanvas.NO_SIGNATURE) ? "" : this.owner.signature, 30, TextField.ANY);
                append(this.firstField);
                break;
            case 31:
                this.firstField = new TextField("Введите количество:", "", 2, TextField.NUMERIC);
                append(this.firstField);
                break;
            case 33:
                // Type 33 accepts any characters. The submit case only checks that at least 6 are
                // entered.
                this.firstField = new TextField("Введите Пароль:", "", 16, TextField.ANY);
                this.submitCommand = new Command("ОК", Command.OK, 0);
                append(this.firstField);
                break;
        }
        // Every initFields type gets submit and back, with submitCommand being whichever instance
        // the switch left in place.
        addCommand(this.submitCommand);
        addCommand(this.backCommand);
        // Registered for every initFields type, but itemStateChanged only reacts to the choice
        // groups, which only type 9 builds.
        setItemStateListener(this);
        setCommandListener(this);
    }

    /**
     * The byte argument is not read. Displayable.removeCommand ignores a command that is not on
     * the form, so this is harmless on types other than 8.
     */
    public final void removeSelectCommand(byte b) {
        this.pendingState = -1;
        if (this.pendingState == -1) {
            removeCommand(this.selectFriendCommand);
        }
    }

    /**
     * Dispatches by command identity, then by formType. A rejected input shows an alert and
     * returns with the form still shown so the user can correct it. Most accepted inputs end with
     * owner.resumeGame(), but type 8 and a changed type 29 signature end with the game call alone.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.submitCommand) {
            switch (this.formType) {
                case 1: {
                    // This submit branch mirrors the sendCommand branch further down. Since types
                    // 1 and 2 never add submitCommand, the sendCommand copy is the one users
                    // reach, so change both together.
                    this.pendingText = this.secondField.getString();
                    if (this.pendingText.trim().equals("")) {
                        this.owner.showAlert("Введите отдавать контент!", 2000);
                        return;
                    }
                    // The channel code sent is subType plus one, so subType 3 sends code 4. Only
                    // private chat passes a recipient.
                    if (this.subType == 0) {
                        if (this.firstField.getString().trim().equals("")) {
                            this.owner.showAlert("Введите объекта отправить!", 2000);
                            return;
                        } else {
                            this.owner.game.sendChatMessage((byte) 1, this.pendingText, this.firstField.getString(), 0);
                        }
                    } else if (this.subType == 1) {
                        // Team chat is refused when the game's teamMembers list is empty.
                        if (this.owner.game.teamMembers.size() <= 0) {
                            this.owner.showAlert("Вы не можете отдаватькоманду команда новости!", 2000);
                            return;
                        } else {
                            this.owner.game.sendChatMessage((byte) 2, this.pendingText, null, 0);
                        }
                    } else if (this.subType == 2) {
                        this.owner.game.sendChatMessage((byte) 3, this.pendingText, null, 0);
                    } else if (this.subType == 3) {
                        this.owner.game.sendChatMessage((byte) 4, this.pendingText, null, 0);
                    } else if (this.subType == 4) {
                        this.owner.game.sendChatMessage((byte) 5, this.pendingText, null, 0);
                    } else if (this.subType == 5) {
                        this.owner.game.sendChatMessage((byte) 6, this.pendingText, null, 0);
                    }
                    // The shared chat state is reset only after a successful send. A rejected send
                    // keeps the static draft for the next form.
                    InGameCanvas.resetChatState();
                    this.owner.resumeGame();
                    if (this.returnFlag) {
                        this.owner.setScreen((byte) 10, true);
                        return;
                    }
                    return;
                }
                case 2: {
                    this.pendingText = this.secondField.getString();
                    if (this.pendingText.trim().equals("")) {
                        this.owner.showAlert("Введите отдавать контент!", 2000);
                        return;
                    } else if (this.firstField.getString().trim().equals("")) {
                        this.owner.showAlert("Введите объекта отправить!", 2000);
                        return;
                    } else {
                        // Unlike type 1, this private message also carries owner.chatItemId.
                        this.owner.game.sendChatMessage((byte) 1, this.pendingText, this.firstField.getString(), this.owner.chatItemId);
                        InGameCanvas.resetChatState();
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 30: {
                    String nameInput;
                    // A name equal to the player's own name is refused with a message per type,
                    // before any request is made.
                    if (((nameInput = this.firstField.getString()) == null) || ("".equals(nameInput))) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else if (nameInput.equals(this.owner.game.player.name)) {
                        if (this.formType == 3) {
                            this.owner.showAlert("Команда не сделать приглашение", 1500);
                            return;
                        } else if (this.formType == 6) {
                            this.owner.showAlert("Не могу добавить себя в черный список", 1500);
                            return;
                        } else if (this.formType == 5) {
                            this.owner.showAlert("Не могу добавить себя в список друзей", 1500);
                            return;
                        } else if (this.formType == 4) {
                            this.owner.showAlert("Не могу пригласить", 1500);
                            return;
                        } else if (this.formType == 30) {
                            this.owner.showAlert("Не может увеличить свои оценки в список", 1500);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // Each type forwards the untrimmed name to its own game or clan call. The
                        // search type 12 and this clan invite path differ, as type 12 trims first.
                        if (this.formType == 3) {
                            this.owner.game.sendTeamInvite(this.firstField.getString());
                        } else if (this.formType == 6) {
                            this.owner.game.addToBlacklist(true, this.firstField.getString());
                        } else if (this.formType == 5) {
                            this.owner.game.addFriend(true, this.firstField.getString());
                        } else if (this.formType == 4) {
                            this.owner.game.clan.inviteToClan(this.firstField.getString());
                        } else if (this.formType == 30) {
                            this.owner.game.addToRanking((byte) 2, 0, this.firstField.getString());
                        }
                        // listIndex is reset to 0 after any of these requests succeeds.
                        this.owner.game.listIndex = 0;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 8: {
                    // TextField.size counts characters without trimming, so a title of only spaces
                    // passes this check.
                    if ((this.firstField.size() == 0) || (this.secondField.size() == 0) || (this.thirdField.size() == 0)) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else {
                        // No resumeGame here, so the mail form stays visible after sendMail is
                        // called.
                        this.owner.game.sendMail(this.firstField.getString(), this.secondField.getString(), this.thirdField.getString());
                        return;
                    }
                }
                case 9: {
                    // searchFields holds 0 name, 1 minimum level, 2 maximum level, 3 quality
                    // label, 4 category label and 5 to 7 sub-category labels. An empty level is
                    // sent as "-1".
                    this.owner.game.searchFields[0] = this.firstField.getString().trim();
                    try {
                        if (!this.secondField.getString().equals("")) {
                            // A minimum above 60 is refused and the field cleared. Text that fails
                            // to parse, such as "-", throws and lands in the catch with the same
                            // reset.
                            if (Integer.parseInt(this.secondField.getString().trim()) > 60) {
                                this.owner.showAlert("Повторно войти!", 2000);
                                this.secondField.setString("");
                                return;
                            } else {
                                this.owner.game.searchFields[1] = this.secondField.getString().trim();
                            }
                        } else {
                            this.owner.game.searchFields[1] = "-1";
                        }
                    } catch (Exception e) {
                        this.owner.showAlert("Незаконно, повторно ввести!", 2000);
                        this.secondField.setString("");
                        return;
                    }
                    try {
                        // With a minimum given, the maximum must be at most 60 and not below the
                        // minimum, so 30 then 20 is refused. Without one, only the 0 to 60 range
                        // is checked.
                        if (this.thirdField.getString().equals("")) {
                            this.owner.game.searchFields[2] = "-1";
                        } else if (!this.secondField.getString().equals("")) {
                            if (Integer.parseInt(this.thirdField.getString().trim()) > 60) {
                                this.owner.showAlert("Повторно войти!", 2000);
                                this.thirdField.setString("");
                                return;
                            } else if (Integer.parseInt(this.thirdField.getString().trim()) < Integer.parseInt(this.secondField.getString().trim())) {
                                this.owner.showAlert("Повторно войти!", 2000);
                                this.thirdField.setString("");
                                return;
                            } else {
                                this.owner.game.searchFields[2] = this.thirdField.getString().trim();
                            }
                        } else if (Integer.parseInt(this.thirdField.getString().trim()) > 60) {
                            this.owner.showAlert("Повторно войти!", 2000);
                            this.thirdField.setString("");
                            return;
                        } else if (Integer.parseInt(this.thirdField.getString().trim()) < 0) {
                            this.owner.showAlert("Повторно введите!", 2000);
                            this.thirdField.setString("");
                            return;
                        } else {
                            this.owner.game.searchFields[2] = this.thirdField.getString().trim();
                        }
                    } catch (Exception e2) {
                        this.owner.showAlert("Незаконно, повторно ввести!", 2000);
                        this.thirdField.setString("");
                        return;
                    }
                    this.owner.game.searchFields[3] = this.firstChoice.getString(this.firstChoice.getSelectedIndex());
                    this.owner.game.searchIndices[4] = (byte) this.firstChoice.getSelectedIndex();
                    // Availability index 0 stores false and any other index stores true.
                    if (this.secondChoice.getSelectedIndex() == 0) {
                        this.owner.game.searchAvailable = false;
                    } else {
                        this.owner.game.searchAvailable = true;
                    }
                    this.owner.game.searchFields[4] = this.thirdChoice.getString(this.thirdChoice.getSelectedIndex());
                    this.owner.game.searchIndices[0] = (byte) this.thirdChoice.getSelectedIndex();
                    // Sub-levels deeper than categoryDepth are blanked. At depth 1, for example,
                    // searchFields[5] gets the fourth choice's label and fields 6 and 7 become "".
                    if (this.categoryDepth >= 1) {
                        this.owner.game.searchFields[5] = this.fourthChoice.getString(this.fourthChoice.getSelectedIndex());
                        this.owner.game.searchIndices[1] = (byte) this.fourthChoice.getSelectedIndex();
                        if (this.categoryDepth >= 2) {
                            this.owner.game.searchFields[6] = this.fifthChoice.getString(this.fifthChoice.getSelectedIndex());
                            this.owner.game.searchIndices[2] = (byte) this.fifthChoice.getSelectedIndex();
                            if (this.categoryDepth >= 3) {
                                this.owner.game.searchFields[7] = this.sixthChoice.getString(this.sixthChoice.getSelectedIndex());
                                this.owner.game.searchIndices[3] = (byte) this.sixthChoice.getSelectedIndex();
                            } else {
                                this.owner.game.searchFields[7] = "";
                            }
                        } else {
                            this.owner.game.searchFields[6] = "";
                            this.owner.game.searchFields[7] = "";
                        }
                    } else {
                        this.owner.game.searchFields[5] = "";
                        this.owner.game.searchFields[6] = "";
                        this.owner.game.searchFields[7] = "";
                    }
                    // startSearch runs only after every search field has been written above.
                    this.owner.game.startSearch();
                    this.owner.resumeGame();
                    return;
                }
                case 10: {
                    if (this.firstField.size() == 0) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else {
                        // The news is stored on the clan object before being sent, so the packet
                        // writes clan.newsText rather than the field again.
                        this.owner.game.clan.newsText = this.firstField.getString();
                        ClanMenu clan = this.owner.game.clan;
                        // Packet 254 carries the player id followed by the news text.
                        PacketBuffer writer = new PacketBuffer();
                        writer.reset();
                        // idText is parsed with Integer.parseInt, so the player id must be decimal
                        // text.
                        writer.write(Integer.parseInt(clan.host.player.idText));
                        writer.write(clan.newsText);
                        clan.host.connection.send(254, writer.toBytes());
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 12: {
                    if (this.firstField.size() == 0) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else {
                        // The name is trimmed here, unlike the invite path for type 4.
                        this.owner.game.clan.inviteToClan(this.firstField.getString().trim());
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 13: {
                    if (this.firstField.size() == 0) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else {
                        // Types 13 and 14 only store the text on the clan object and leave the
                        // form. They send nothing from here.
                        this.owner.game.clan.nameInput = this.firstField.getString();
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 14: {
                    if (this.firstField.size() == 0) {
                        this.owner.showAlert("Введите!", 1500);
                        return;
                    } else {
                        this.owner.game.clan.codeInput = this.firstField.getString();
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 15: {
                    if (!this.firstField.getString().equals("")) {
                        // Fields built with constraint NUMERIC accept digits and a leading minus sign,
                        // which is why negative values are checked explicitly. An empty field
                        // counts as "0".
                        if (Integer.parseInt(this.firstField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.firstField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[0] = this.firstField.getString().trim();
                        }
                    } else {
                        // An empty price part counts as "0", so entering only gold 5 stores "5",
                        // "0", "0".
                        this.owner.game.auctionFields[0] = "0";
                    }
                    if (!this.secondField.getString().equals("")) {
                        if (Integer.parseInt(this.secondField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.secondField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[1] = this.secondField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[1] = "0";
                    }
                    if (!this.thirdField.getString().equals("")) {
                        if (Integer.parseInt(this.thirdField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.thirdField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[2] = this.thirdField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[2] = "0";
                    }
                    if (!this.fourthField.getString().equals("")) {
                        if (Integer.parseInt(this.fourthField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.fourthField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[3] = this.fourthField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[3] = "0";
                    }
                    if (!this.fifthField.getString().equals("")) {
                        if (Integer.parseInt(this.fifthField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.fifthField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[4] = this.fifthField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[4] = "0";
                    }
                    if (!this.sixthField.getString().equals("")) {
                        if (Integer.parseInt(this.sixthField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.sixthField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[5] = this.sixthField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[5] = "0";
                    }
                    // The time option is stored by its label, between the buy price parts and the
                    // quantity.
                    this.owner.game.auctionFields[6] = this.firstChoice.getString(this.firstChoice.getSelectedIndex());
                    if (!this.seventhField.getString().equals("")) {
                        if (Integer.parseInt(this.seventhField.getString().trim()) < 0) {
                            this.owner.showAlert("Входной не может быть меньше 0, повторно ввести!", 2000);
                            this.seventhField.setString("");
                            return;
                        } else {
                            this.owner.game.auctionFields[7] = this.seventhField.getString().trim();
                        }
                    } else {
                        this.owner.game.auctionFields[7] = "0";
                    }
                    // Prices in copper: gold * 10000 + silver * 100 + copper.
                    int startPrice = (Integer.parseInt(this.owner.game.auctionFields[0]) * 10000) + (Integer.parseInt(this.owner.game.auctionFields[1]) * 100) + Integer.parseInt(this.owner.game.auctionFields[2]);
                    int buyPrice;
                    // Both totals zero is refused. Otherwise the buy price must be zero or above
                    // the start price: start 12005 (1 gold, 20 silver, 5 copper) with buy 12005 is
                    // refused, while buy 0 or 12006 is accepted.
                    if ((buyPrice = (Integer.parseInt(this.owner.game.auctionFields[3]) * 10000) + (Integer.parseInt(this.owner.game.auctionFields[4]) * 100) + Integer.parseInt(this.owner.game.auctionFields[5])) == 0 && startPrice == 0) {
                        this.owner.showAlert("Введите цене!", 2000);
                        return;
                    } else if (buyPrice > startPrice || buyPrice == 0) {
                        ((MoneyItem) this.owner.host.getChild((byte) 3)).amount = startPrice;
                        ((MoneyItem) this.owner.host.getChild((byte) 4)).amount = buyPrice;
                        this.owner.resumeGame();
                        return;
                    } else {
                        this.owner.showAlert("Цена не меньше, чем цена покупки!", 2000);
                        return;
                    }
                }
                case 16: {
                    // Checks run in a fixed order: account and password present, role name
                    // present, passwords equal, allowed characters, minimum length 6, then real
                    // name. The first failure alerts and stops.
                    if ((this.firstField.getString().trim().equals("")) || (this.secondField.getString().trim().equals(""))) {
                        this.owner.showAlert("Пожалуйста, введите номер счета и пароль!", 2000);
                        return;
                    } else {
                        if (this.fourthField.getString().trim().equals("")) {
                            this.owner.showAlert("Введите имя перса!", 2000);
                            return;
                        } else if (!this.secondField.getString().equals(this.thirdField.getString())) {
                            this.owner.showAlert("Пароли не совпадают!", 2000);
                            return;
                        } else if (isAllowedText(this.firstField.getString().toLowerCase()) && isAllowedText(this.secondField.getString().toLowerCase())) {
                            if ((this.firstField.getString().trim().length() < 6) || (this.secondField.getString().trim().length() < 6)) {
                                this.owner.showAlert("Номер счета и пароль длиной от 6 до 16.", 2000);
                                return;
                            }
                            boolean validated = true;
                            String realName = null;
                            String documentType = null;
                            String idNumber = null;
                            if (this.fifthField.getString().trim().equals("")) {
                                this.owner.showAlert("Пожалуйста, введите настоящее имя!", 2000);
                                validated = false;
                            } else {
                                realName = this.fifthField.getString();
                                // The ID number itself is not checked, so an empty one is sent as
                                // "".
                                documentType = new StringBuffer().append(this.firstChoice.getSelectedIndex() + 1).toString();
                                idNumber = this.sixthField.getString();
                            }
                            if (validated) {
                                // The register array order is account, password, role name,
                                // GameData.userName, real name, document type and ID number.
                                this.owner.game.register(new String[]{this.firstField.getString(), this.secondField.getString(), this.fourthField.getString(), GameData.userName, realName, documentType, idNumber});
                                this.owner.resumeGame();
                                return;
                            }
                            return;
                        } else {
                            this.owner.showAlert("Недопустимые символы!", 2000);
                            return;
                        }
                    }
                }
                case 17: {
                    // Fields are account, current password, new password and confirmation. All
                    // four must be non-empty, use only letters and digits, be at least 6 long, the
                    // new password must match its confirmation and must differ from the current
                    // one.
                    if ((this.firstField.getString().trim().equals("")) || (this.secondField.getString().trim().equals(""))
                            || (this.thirdField.getString().trim().equals("")) || (this.fourthField.getString().trim().equals(""))) {
                        this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                        return;
                    } else if (!isAllowedText(this.firstField.getString().toLowerCase()) || !isAllowedText(this.secondField.getString().toLowerCase())
                            || !isAllowedText(this.thirdField.getString().toLowerCase()) || !isAllowedText(this.fourthField.getString().toLowerCase())) {
                        this.owner.showAlert("Недопустимые символы!", 2000);
                        return;
                    } else if ((this.firstField.getString().length() < 6) || (this.secondField.getString().length() < 6)
                            || (this.thirdField.getString().length() < 6) || (this.fourthField.getString().length() < 6)) {
                        this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16", 2000);
                        return;
                    } else if (!this.thirdField.getString().equals(this.fourthField.getString())) {
                        this.owner.showAlert("Два пароля не совпадают ввод старших", 2000);
                        return;
                    } else if (this.secondField.getString().equals(this.fourthField.getString())) {
                        this.owner.showAlert("Расширенный пароль и не может быть и тот же пароль и", 2000);
                        return;
                    } else {
                        // The confirmation is not sent. changePassword gets account, current
                        // password and new password.
                        this.owner.game.changePassword(this.firstField.getString(), this.secondField.getString(), this.thirdField.getString());
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 18: {
                    // Zero passes. With maxValue 20, input 20 is accepted and 21 is refused.
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите количество!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else if (Integer.parseInt(input) > maxValue) {
                        this.owner.showAlert(new StringBuffer("Убедитесь, что входное значение меньше").append(maxValue).append(".").toString(), 2000);
                        return;
                    } else {
                        // The owner receives the trimmed text, not the parsed number.
                        this.owner.quantity = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 19: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите количество!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        this.owner.quantity = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 20: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите количество!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        // Types 20 to 24 write to the owner's input slots 3, 5, 6, 7 and 8 in that
                        // order. Types 21 to 23 have no numeric check.
                        this.owner.inputField(3).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 21: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Пожалуйста, введите счет!", 2000);
                        return;
                    } else if (!isAllowedText(input)) {
                        this.owner.showAlert("Счет может быть только на английском языке и номера!", 2000);
                        return;
                    } else {
                        this.owner.inputField(5).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 22: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите номер карты!", 2000);
                        return;
                    } else {
                        this.owner.inputField(6).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 23: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите свой пароль!", 2000);
                        return;
                    } else {
                        this.owner.inputField(7).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 24: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Пожалуйста, введите сумму!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        this.owner.inputField(8).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 25: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Пожалуйста, введите число коротких сообщений!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        ((InputField) this.owner.host.getChild((byte) 1)).text = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 26: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Пожалуйста, введите число обменный вклады!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        // Types 18, 19, 27 and 31 share owner.quantity, while type 26 writes
                        // exchangeAmount.
                        this.owner.exchangeAmount = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 27: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите число, используя камни!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        this.owner.quantity = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 28: {
                    // Each empty part becomes "0" before summing, and a negative part stops with
                    // an alert.
                    String goldText = this.firstField.getString().trim();
                    String silverText = this.secondField.getString().trim();
                    String copperText = this.thirdField.getString().trim();
                    if (!goldText.equals("")) {
                        if (Integer.parseInt(goldText) < 0) {
                            this.owner.showAlert("Введите значение больше 0.", 2000);
                            return;
                        }
                    } else {
                        goldText = "0";
                    }
                    if (!silverText.equals("")) {
                        if (Integer.parseInt(silverText) < 0) {
                            this.owner.showAlert("Введите значение больше 0.", 2000);
                            return;
                        }
                    } else {
                        silverText = "0";
                    }
                    if (!copperText.equals("")) {
                        if (Integer.parseInt(copperText) < 0) {
                            this.owner.showAlert("Введите значение больше 0.", 2000);
                            return;
                        }
                    } else {
                        copperText = "0";
                    }
                    // The previous offer is rebuilt from the amounts last shown in tradeMoney, in the
                    // same copper units. An empty label counts as zero.
                    long oldTotal = 0L;
                    // Long arithmetic keeps 9999 gold, which is 99990000 copper, and the player's
                    // money in one type.
                    if (!this.owner.tradeMoney[0].equals("")) {
                        oldTotal = Long.parseLong(this.owner.tradeMoney[0]) * 10000L;
                    }
                    if (!this.owner.tradeMoney[1].equals("")) {
                        oldTotal += Long.parseLong(this.owner.tradeMoney[1]) * 100L;
                    }
                    if (!this.owner.tradeMoney[2].equals("")) {
                        oldTotal += Long.parseLong(this.owner.tradeMoney[2]);
                    }
                    long newTotal;
                    // A total above the player's money is refused. For 1 gold, 20 silver, 5 copper
                    // the total is 12005.
                    if ((newTotal = (Long.parseLong(goldText) * 10000L) + (Long.parseLong(silverText) * 100L)
                            + Long.parseLong(copperText)) > this.owner.game.player.money) {
                        this.owner.showAlert("Вам не нужно такмного денег", 2000);
                        return;
                    } else {
                        this.owner.game.tradeOffer.money = newTotal;
                        // The trade request is only sent when the total changed. With old labels
                        // "1", "", "" and new input "1", "", "", both totals are 10000, so nothing
                        // is sent, yet the labels still become "1", "0", "0".
                        if (oldTotal != newTotal) {
                            this.owner.game.setTradeMoney((byte) 0, (byte) 0, newTotal, false);
                        }
                        this.owner.tradeMoney[0] = goldText;
                        this.owner.tradeMoney[1] = silverText;
                        this.owner.tradeMoney[2] = copperText;
                        this.owner.updateMoneyLabels();
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 29: {
                    String payload;
                    // An unchanged signature just closes the form. A changed one calls
                    // setSignature with the trimmed text and leaves the form shown.
                    if ((payload = this.firstField.getString().trim()) != null && payload.equals(this.owner.signature)) {
                        this.owner.resumeGame();
                        return;
                    } else {
                        this.owner.game.setSignature((byte) 2, payload, (byte) 0);
                        return;
                    }
                }
                case 31: {
                    String input = this.firstField.getString().trim();
                    if (input.equals("")) {
                        this.owner.showAlert("Введите количество!", 2000);
                        return;
                    } else if (Integer.parseInt(input) < 0) {
                        this.owner.showAlert("Вводите значение больше 0.", 2000);
                        return;
                    } else {
                        this.owner.quantity = input;
                        this.owner.resumeGame();
                        return;
                    }
                }
                case 32: {
                    String inputValue;
                    // Both empty input and "0" are rejected. Any other text is passed to
                    // setQuantity.
                    if (!((inputValue = this.firstField.getString().trim()).equals("")) && !inputValue.equals("0")) {
                        this.owner.setQuantity(inputValue);
                        this.owner.resumeGame();
                        return;
                    } else {
                        this.owner.showAlert("Введите количество!", 2000);
                        return;
                    }
                }
                case 33: {
                    String inputValue;
                    // Empty input and input shorter than 6 characters get separate alerts. The
                    // password is saved through SettingsStore before it is set on the owner.
                    if ((inputValue = this.firstField.getString().trim()).equals("")) {
                        this.owner.showAlert("Пожалуйста, введите передовых пароль!", 2000);
                        return;
                    } else if (inputValue.length() < 6) {
                        this.owner.showAlert("Расширенный", 2000);
                        return;
                    } else {
                        SettingsStore.savePassword(inputValue);
                        this.owner.advancedPassword = inputValue;
                        this.owner.resumeGame();
                        return;
                    }
                }
                // Types with no case here, such as 7 and 11, ignore submit.
                default:
                    return;

            }
        } else if (cmd == this.backCommand) {
            // Back mostly returns to the game. The special cases are type 1 with returnFlag, type
            // 8 clearing mailFormOpen, and type 16 always moving to screen 10.
            switch (this.formType) {
                case 1: {
                    this.owner.resumeGame();
                    if (this.returnFlag) {
                        this.owner.setScreen((byte) 10, true);
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 32:
                case 33: {
                    this.owner.resumeGame();
                    break;
                }
                // This case has no break, so it falls into case 29 and also calls resumeGame after
                // clearing mailFormOpen.
                case 8: {
                    this.owner.mailFormOpen = false;
                }
                case 29: {
                    this.owner.resumeGame();
                    break;
                }
                case 16: {
                    this.owner.resumeGame();
                    this.owner.setScreen((byte) 10, true);
                    break;
                }
            }
            // Leaving a chat form by Back also resets the shared chat state, so a draft is not
            // carried into the next chat form.
            if (this.formType == 1 || this.formType == 2) {
                InGameCanvas.resetChatState();
                return;
            }
            return;
        } else if (cmd == this.selectFriendCommand) {
            // The three draft fields are copied to the owner so the mail form can be rebuilt with
            // them. Type 8 prefills the recipient from draftRecipient, and setFieldTexts can
            // restore all three.
            this.owner.resumeGame();
            this.owner.listMode = 0;
            this.owner.game.requestFriendList((byte) 0, GameData.maxVisibleRows);
            this.owner.draftTitle = this.firstField.getString();
            this.owner.draftRecipient = this.secondField.getString();
            this.owner.draftBody = this.thirdField.getString();
            return;
        } else if (cmd == this.expressionCommand) {
            // The form type, channel, recipient and text are parked in InGameCanvas statics before
            // the chat tool opens. A later chat form reads chatText back as its initial text.
            if (this.formType == 2) {
                InGameCanvas.chatRecipient = new StringBuffer().append(this.firstField.getString()).toString();
            } else if (this.formType == 1) {
                if (this.subType == 0) {
                    InGameCanvas.chatRecipient = new StringBuffer().append(this.firstField.getString()).toString();
                } else {
                    // For channels other than private, the recipient is cleared, since those
                    // layouts have no firstField.
                    InGameCanvas.chatRecipient = "";
                }
            }
            InGameCanvas.chatFormType = this.formType;
            InGameCanvas.chatChannel = this.subType;
            InGameCanvas.chatText = this.secondField.getString();
            this.owner.openChatTool(0);
            this.owner.resumeGame();
            return;
        } else if (cmd == this.showSetCommand) {
            if (this.formType == 2) {
                InGameCanvas.chatRecipient = new StringBuffer().append(this.firstField.getString()).toString();
            } else if (this.formType == 1) {
                if (this.subType == 0) {
                    InGameCanvas.chatRecipient = new StringBuffer().append(this.firstField.getString()).toString();
                } else {
                    InGameCanvas.chatRecipient = "";
                }
            }
            // Same capture as the expression tool, but it also sets equippedFromChat and loads the
            // equipped items before returning to the game.
            InGameCanvas.equippedFromChat = true;
            InGameCanvas.chatChannel = this.subType;
            InGameCanvas.chatText = this.secondField.getString();
            InGameCanvas.chatFormType = this.formType;
            this.owner.openChatTool(1);
            this.owner.loadEquippedItems();
            this.owner.resumeGame();
            return;
        } else if (cmd == this.sendCommand) {
            // The path the chat types actually use, since they carry sendCommand instead of
            // submitCommand. Its logic mirrors the submit cases for types 1 and 2.
            switch (this.formType) {
                case 1: {
                    this.pendingText = this.secondField.getString();
                    if (this.pendingText.trim().equals("")) {
                        this.owner.showAlert("Введите отдавать контент!", 2000);
                        return;
                    }
                    if (this.subType == 0) {
                        if (this.firstField.getString().trim().equals("")) {
                            this.owner.showAlert("Введите объекта отправить!", 2000);
                            return;
                        } else {
                            this.owner.game.sendChatMessage((byte) 1, this.pendingText, this.firstField.getString(), 0);
                        }
                    } else if (this.subType == 1) {
                        if (this.owner.game.teamMembers.size() <= 0) {
                            this.owner.showAlert("Вы не можете отдаватькоманду команда новости!", 2000);
                            return;
                        } else {
                            this.owner.game.sendChatMessage((byte) 2, this.pendingText, null, 0);
                        }
                    } else if (this.subType == 2) {
                        this.owner.game.sendChatMessage((byte) 3, this.pendingText, null, 0);
                    } else if (this.subType == 3) {
                        this.owner.game.sendChatMessage((byte) 4, this.pendingText, null, 0);
                    } else if (this.subType == 4) {
                        this.owner.game.sendChatMessage((byte) 5, this.pendingText, null, 0);
                    } else if (this.subType == 5) {
                        this.owner.game.sendChatMessage((byte) 6, this.pendingText, null, 0);
                    }
                    InGameCanvas.resetChatState();
                    this.owner.resumeGame();
                    if (this.returnFlag) {
                        this.owner.setScreen((byte) 10, true);
                        return;
                    }
                    return;
                }
                case 2: {
                    this.pendingText = this.secondField.getString();
                    if (this.pendingText.trim().equals("")) {
                        this.owner.showAlert("Введите отдавать контент!", 2000);
                        return;
                    } else if (this.firstField.getString().trim().equals("")) {
                        this.owner.showAlert("Введите объекта отправить!", 2000);
                        return;
                    } else {
                        // Private messages from type 2 pass owner.chatItemId, while type 1 passes
                        // 0.
                        this.owner.game.sendChatMessage((byte) 1, this.pendingText, this.firstField.getString(), this.owner.chatItemId);
                        InGameCanvas.resetChatState();
                        this.owner.resumeGame();
                        return;
                    }
                }
                default:
                    return;

            }
        } else {
            return;
        }
    }

    /**
     * Needs the first three text fields to exist, as they do on the type 8 mail form, whose layout
     * matches title, recipient and body.
     */
    public final void setFieldTexts(String title, String recipient, String body) {
        this.firstField.setString(title);
        this.secondField.setString(recipient);
        this.thirdField.setString(body);
    }

    // Each category choice rebuilds the sub-category choices that follow it.
    public final void itemStateChanged(Item item) {
        // A new top category drops every deeper choice and resets the depth to 0. Picking
        // "Сокровище" at index 5 opens a choice over row 5 labelled "Сокровище". Picking "Открыть"
        // or "Цель", whose row 4 is null, only clears.
        if (item == this.thirdChoice) {
            int selectedIndex = this.thirdChoice.getSelectedIndex();
            String selectedOption = this.thirdChoice.getString(selectedIndex);
            // Deletes items 8, 7 and 6, leaving the six base items of the search form.
            removeItems(5, 3);
            this.categoryDepth = 0;
            if (this.categoryItems[selectedIndex] != null && !selectedOption.equals("Открыть")) {
                this.fourthChoice = new ChoiceGroup(selectedOption, ChoiceGroup.POPUP, this.categoryItems[selectedIndex], null);
                append(this.fourthChoice);
                return;
            }
        } else if (item == this.fourthChoice) {
            int selectedIndex = this.fourthChoice.getSelectedIndex();
            String selectedOption = this.fourthChoice.getString(selectedIndex);
            // Deletes items 8 and 7 and keeps the new fourth choice selection at index 6.
            removeItems(6, 2);
            this.categoryDepth = 1;
            // The row of the second level is four rows per third choice, plus one, plus the fourth
            // choice. For example, third choice 1 ("Оборудование") with fourth choice 2 ("Доспехи")
            // reads categoryItems[7]. A null row, or an "Открыть" pick, adds no further level.
            int index = this.thirdChoice.getSelectedIndex() * 4 + 1 + selectedIndex;
            // With the rows filled, only top pick 1 reaches a second level, using rows 6 to 8. Top
            // pick 2 would read row 9 or above, which is null.
            if (this.categoryItems[index] != null && !selectedOption.equals("Открыть")) {
                this.fifthChoice = new ChoiceGroup(selectedOption, ChoiceGroup.POPUP, this.categoryItems[index], null);
                append(this.fifthChoice);
                return;
            }
        } else if (item == this.fifthChoice) {
            int selectedIndex = this.fifthChoice.getSelectedIndex();
            String selectedOption = this.fifthChoice.getString(selectedIndex);
            // Deletes only item 8, the third-level choice, if it is present.
            removeItems(7, 1);
            this.categoryDepth = 2;
            // The third sub-level opens only when the fifth choice's label, which is the option
            // text picked one level up, is "Доспехи". It reads the rows from 33 upward by selected
            // index, so index 1 reads row 33. Index 0 is "Открыть" and is excluded before the row
            // is used.
            if (this.fifthChoice.getLabel().equals("Доспехи") && !selectedOption.equals("Открыть") && this.categoryItems[selectedIndex + 32] != null) {
                // "Плащ" at index 8 would read row 40, which is null, so it opens no level.
                this.sixthChoice = new ChoiceGroup(selectedOption, ChoiceGroup.POPUP, this.categoryItems[selectedIndex + 32], null);
                append(this.sixthChoice);
                return;
            }
        } else if (item == this.sixthChoice) {
            // Picking in the deepest choice only records the depth. There is no further level to
            // build.
            this.categoryDepth = 3;
        }
    }

    // Deletes the form items after startIndex and drops the matching sub-category choices.
    private void removeItems(int startIndex, int count) {
        // Deletes from the highest index downward so earlier deletions don't shift the items still
        // to be removed. The size check skips indices that were never appended.
        for (int idx = startIndex + count; idx > startIndex; idx--) {
            if (idx < size()) {
                delete(idx);
            }
        }
        // The count tells which references to drop: 3 clears all three sub-choices, 2 the last
        // two, and 1 only the sixth. All callers pass a startIndex of 5 or more.
        if (startIndex >= 5) {
            if (this.fourthChoice != null && count >= 3) {
                this.fourthChoice = null;
            }
            if (this.fifthChoice != null && count >= 2) {
                this.fifthChoice = null;
            }
            if (this.sixthChoice != null && count >= 1) {
                this.sixthChoice = null;
            }
        }
        // System.gc only asks the VM to collect the discarded ChoiceGroups. It gives no guarantee
        // of when memory is freed.
        System.gc();
    }
}
