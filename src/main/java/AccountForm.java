/*
 * Builds one data-entry form for a GameScreen owner and, when OK is pressed, checks what was typed
 * and hands it to the owner. The constructor reads a mode byte and picks which text fields, popup
 * choice and description to append, often filling them from the owner's stored values or
 * GameData.tabNames. commandAction branches on the same mode and runs an ordered chain of checks
 * for emptiness, allowed characters, minimum length and matching pairs. The first check that fails
 * shows a 2000 ms alert and leaves the form up. Otherwise the values go to a GameScreen send
 * method or into the owner's stored fields, and the owner's screen state may change. The
 * constructor and the handler must agree on which fields exist in each mode, because any field a
 * mode does not build stays null.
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
 * The form registers itself as the listener for its own commands in every mode the switch handles,
 * so all soft-key handling for this screen runs in commandAction below.
 */
final class AccountForm extends Form implements CommandListener, ItemStateListener {
    /**
     * commandAction tells the buttons apart by reference, so this exact instance must be the one
     * added to the form. For a mode value the switch does not handle, it stays null, and no
     * command or listener is added at all.
     */
    private Command okCommand;
    /**
     * Built before the switch, so every handled mode gets the same Back button with CANCEL type
     * and priority 1.
     */
    private Command backCommand;
    /**
     * The account field is present in every handled mode except mode 6 when owner.passwordMode is
     * 2. In modes 3 and 8 its text comes from the owner's input field 0. In mode 4 it comes from
     * owner.fieldValues[0], and in the other modes from GameData.tabNames[0].
     */
    private TextField accountField;
    /**
     * Its meaning changes by mode. In most modes it holds the game or advanced password, but in
     * modes 27 and 30 it holds an ID number with a maximum size of 18.
     */
    private TextField passwordField;
    /**
     * Its meaning also changes by mode: a password confirmation in mode 4, a new password in modes
     * 5, 9 and 29, a phone number in modes 8 and 22, an email in mode 24, and an advanced password
     * in modes 26 and 28.
     */
    private TextField confirmField;
    /**
     * In modes 4 and 26 it holds the real name. In the remaining modes that use it, it holds the
     * second copy that must equal confirmField.
     */
    private TextField extraField;
    /**
     * Only modes 4 and 26 create this field, and only those branches of commandAction read it.
     */
    private TextField idField;
    /**
     * Static text shown at the top in modes 5, 7 and 9. Nothing reads it back.
     */
    private StringItem descriptionItem;
    /**
     * Built as a POPUP in modes 4, 21 and 26. Modes 4 and 26 convert its index into a document
     * type by adding 1. Mode 21 sends the index unchanged.
     */
    private ChoiceGroup typeChoice;
    /**
     * Set once in the constructor, and both the constructor's switch and the handler's if-chain
     * branch on it. Changing a mode number means changing both places.
     */
    private byte mode;
    /**
     * Holds 36 one-character strings: the lowercase latin letters and the digits. Callers
     * lowercase the text before calling isAllowed, so uppercase letters pass as well.
     */
    private String[] allowedChars;
    /**
     * The screen that provides alerts, state changes, the shared stored values and the network
     * send helpers that this form works through.
     */
    private GameScreen owner;

    public AccountForm(GameScreen owner, byte mode, String title) {
        // The title string passed in becomes the form's title. Which fields follow depends only on
        // the mode.
        super(title);
        this.owner = owner;
        this.backCommand = new Command("Назад", Command.CANCEL, 1);
        // Each entry is a String rather than a char, because isAllowed compares one-character
        // substrings with equals.
        this.allowedChars = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p",
                "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        this.mode = mode;
        // form refers to the same object as this, and every case builds the form through it.
        AccountForm form = this;
        // For a mode value with no case here, the form stays empty, with no commands and no
        // listener, so it cannot be submitted or dismissed through this class.
        switch (this.mode) {
            case 3:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Mode 3 starts from the text of the owner's input fields 0 and 1, and
                // commandAction writes the accepted values back to the same two fields. Both
                // fields have a maximum size of 16, which sets the upper length limit the alerts
                // mention.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameScreen.getInputField(form.owner, 0).text, 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите пароль:", GameScreen.getInputField(form.owner, 1).text, 16, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                // Without this call neither OK nor Back would reach commandAction. Every case ends
                // with the same three lines for this reason.
                form.setCommandListener(form);
                break;
            case 4:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Mode 4 prefills account and password from owner.fieldValues. The confirm field
                // starts with the same password, so the match check passes until the user edits
                // one of the two.
                form.accountField = new TextField("Пожалуйста, введите счет:", form.owner.fieldValues[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите пароль:", form.owner.fieldValues[1], 16, TextField.ANY);
                form.confirmField = new TextField("Подтвердите пароль:", form.owner.fieldValues[1], 16, TextField.ANY);
                // The name, document type and ID fields are always created but only appended when
                // lastCode is 1. commandAction reads them under the same condition, so the two
                // checks must stay in step.
                form.extraField = new TextField("Пожалуйста, введите реальное имя:", "", 16, TextField.ANY);
                // The ID field allows 18 characters, while the account and password fields allow
                // 16.
                form.idField = new TextField("Пожалуйста, введите ID номер:", "", 18, TextField.ANY);
                // The order of these three labels matters: commandAction turns selected index 0, 1
                // or 2 into document type 1, 2 or 3.
                String[] choices = new String[]{"ID", "Военный билет", "Паспорт"};
                // A POPUP ChoiceGroup always has exactly one entry selected, so
                // getSelectedIndex never returns -1 here.
                form.typeChoice = new ChoiceGroup("Выбор типа документа", ChoiceGroup.POPUP, choices, null);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                if (GameScreen.lastCode == 1) {
                    form.append(form.extraField);
                    form.append(form.typeChoice);
                    form.append(form.idField);
                }
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 5:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // From mode 5 onward the account is prefilled from GameData.tabNames[0], and every
                // password field starts empty so it has to be typed again.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Введите старый пароль:", "", 16, TextField.ANY);
                form.confirmField = new TextField("Введите новый пароль:", "", 16, TextField.ANY);
                form.extraField = new TextField("Пожалуйста, подтвердите новый пароль:", "", 16, TextField.ANY);
                // The description item is appended first, so it appears above the input fields.
                form.descriptionItem = new StringItem("Описание:", "Подтвердите");
                form.append(form.descriptionItem);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 6:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // When owner.passwordMode is 2, accountField is never created and stays null. The
                // mode 6 branch of commandAction reads accountField only when passwordMode is not
                // 2, so these two conditions must stay the same.
                if (form.owner.passwordMode != 2) {
                    form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                }
                if (form.owner.passwordMode == 2) {
                    // With passwordMode 2 the single field asks for a new password. Otherwise a
                    // plain password field follows the account field.
                    form.passwordField = new TextField("Введите новый пароль:", "", 16, TextField.ANY);
                } else {
                    form.passwordField = new TextField("Пароль:", "", 16, TextField.ANY);
                }
                if (form.owner.passwordMode != 2) {
                    form.append(form.accountField);
                }
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 7:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Mode 7 builds the same four-field layout as modes 5 and 9, with a description
                // explaining the advanced password.
                form.accountField = new TextField("Номер счета (обязательно):", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Игры Пароль (обязательно):", "", 16, TextField.ANY);
                form.confirmField = new TextField("Расширенный Пароль (обязательно):", "", 16, TextField.ANY);
                form.extraField = new TextField("Старший подтверждение пароля (обязательно):", "", 16, TextField.ANY);
                form.descriptionItem = new StringItem("Описание:", "Расширенный пароль используется для замораживания счета");
                form.append(form.descriptionItem);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 8:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Like mode 3, mode 8 takes the account from the owner's input field 0 rather than
                // from GameData.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameScreen.getInputField(form.owner, 0).text, 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                // The phone field has a maximum size of 11 and constraint PHONENUMBER. It
                // starts as "13", so the 11-digit check on submit fails until the user completes
                // the number.
                form.confirmField = new TextField("Номер телефона (обязательно):", "13", 11, TextField.PHONENUMBER);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 9:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Mode 9 asks for the old advanced password and the new one twice, with the same
                // layout as mode 5.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Введите старый старший Пароль:", "", 16, TextField.ANY);
                form.confirmField = new TextField("Введите новые передовые пароль", "", 16, TextField.ANY);
                form.extraField = new TextField("Пожалуйста, подтвердите новый пароль Расширенный", "", 16, TextField.ANY);
                form.descriptionItem = new StringItem("Описание:", "Подтвердите");
                form.append(form.descriptionItem);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 21:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                // choices is the local declared in case 4. Its scope covers the whole switch
                // block, so later cases reassign it instead of declaring it again.
                choices = new String[]{"Телефон назад", "Электронная почта назад"};
                form.typeChoice = new ChoiceGroup("Найдите способы:", ChoiceGroup.POPUP, choices, null);
                form.append(form.accountField);
                form.append(form.typeChoice);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 22:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Mode 22 collects the account, the advanced password and the same phone number
                // twice.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                // These phone fields use constraint ANY, unlike mode 8, so the handler is the
                // only thing that limits their content, and it only checks the length.
                form.confirmField = new TextField("Пожалуйста, введите номер своего мобильного телефона:", "", 11, TextField.ANY);
                form.extraField = new TextField("Пожалуйста, убедитесь, номер телефона:", "", 11, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 23:
                form.okCommand = new Command("ОК", Command.OK, 1);
                // Modes 23 and 25 build identical two-field forms, and their handlers differ only
                // in which send method they call.
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 24:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                // The email fields allow up to 50 characters, far more than the 16 used for
                // account and password.
                form.confirmField = new TextField("Пожалуйста, введите адрес электронной почты:", "", 50, TextField.ANY);
                form.extraField = new TextField("Проверить указанный электронный адрес:", "", 50, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 25:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 26:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                // Mode 26 combines the game password, the advanced password and the real-name
                // block, and it appends the name, type and ID fields without any lastCode
                // condition.
                form.passwordField = new TextField("Пожалуйста, введите пароль:", "", 16, TextField.ANY);
                form.confirmField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                form.extraField = new TextField("Пожалуйста, введите реальное имя:", "", 16, TextField.ANY);
                form.idField = new TextField("Пожалуйста, введите ID номер:", "", 18, TextField.ANY);
                choices = new String[]{"ID", "Военный билет", "Паспорт"};
                form.typeChoice = new ChoiceGroup("Выбор типа документа", ChoiceGroup.POPUP, choices, null);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.append(form.typeChoice);
                form.append(form.idField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 27:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                // passwordField is reused here for an 18-character ID number, not a password, so
                // the handler for mode 27 checks only that it is not blank.
                form.passwordField = new TextField("Пожалуйста, введите ID номер:", "", 18, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 28:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                form.passwordField = new TextField("Пожалуйста, введите пароль:", "", 16, TextField.ANY);
                form.confirmField = new TextField("Пожалуйста, введите Расширенный Пароль:", "", 16, TextField.ANY);
                // extraField is the second copy of the advanced password, which mode 28 compares
                // with confirmField.
                form.extraField = new TextField("Убедитесь, что старший Пароль:", "", 16, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 29:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                // Mode 29 asks for the old advanced password and the new one twice. The handler
                // sends the change with selector byte 1.
                form.passwordField = new TextField("Введите старый высокий Пароль:", "", 16, TextField.ANY);
                form.confirmField = new TextField("Пожалуйста, введите новый старший Пароль:", "", 16, TextField.ANY);
                form.extraField = new TextField("Пожалуйста, подтвердите новый старший Пароль:", "", 16, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.append(form.confirmField);
                form.append(form.extraField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
                break;
            case 30:
                form.okCommand = new Command("ОК", Command.OK, 1);
                form.accountField = new TextField("Пожалуйста, введите счет:", GameData.tabNames[0], 16, TextField.ANY);
                // Mode 30 has the same two fields as mode 27, and its handler calls
                // sendUnlockRequest instead of sendFreezeRequest.
                form.passwordField = new TextField("Пожалуйста, введите ID номер:", "", 18, TextField.ANY);
                form.append(form.accountField);
                form.append(form.passwordField);
                form.addCommand(form.okCommand);
                form.addCommand(form.backCommand);
                form.setCommandListener(form);
        }
    }

    /**
     * Runs on a soft-key press. A validation failure shows a 2000 ms message and returns before
     * the final showSelf, so the form stays on screen for correction. Modes that fall
     * through the chain without returning end at showSelf.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Inside the OK branch each mode runs its own checks in a fixed order, so when several
        // inputs are bad, the first failing check decides which single alert the user sees.
        if (command == okCommand) {
            if (this.mode == 3) {
                // trim is used only for the blank test. Later checks use the raw text, so "
                // abc123" is not blank but then fails isAllowed because of the spaces.
                if (this.accountField.getString().trim().equals("") || this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                    return;
                }
                // Lowercasing lets mixed case pass: "Abc123" becomes "abc123", and every character
                // is in allowedChars.
                if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                }
                // Only the lower bound is checked here. Text cannot exceed 16 because of the
                // TextField maximum size, so the "6 to 16" alert is fully enforced between the
                // two.
                if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16", 2000);
                    return;
                }
                // The accepted values go back into the same owner input fields the form was filled
                // from. The two calls differ only in the boolean flag passed to setText.
                GameScreen.getInputField(this.owner, 0).setText(this.accountField.getString(), true);
                GameScreen.getInputField(this.owner, 1).setText(this.passwordField.getString(), false);
                // Mode 3 sends nothing itself. It sets the owner menu's focus to 5 and falls
                // through to the shared showSelf.
                this.owner.currentMenu.setFocus((byte)5);
            } else if (this.mode == 4) {
                // Mode 4 checks in this order: blank account, blank passwords, password match,
                // characters, then length. So "abc" with a mismatched confirmation reports the
                // mismatch, not the length.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                }
                if (this.passwordField.getString().trim().equals("") || this.confirmField.getString().trim().equals("")) {
                    this.owner.showAlert("Пароль не может быть пустым", 2000);
                    return;
                }
                if (!this.passwordField.getString().equals(this.confirmField.getString())) {
                    this.owner.showAlert("Два пароля нет.", 2000);
                    return;
                }
                // confirmField is not checked for characters. By this point it equals
                // passwordField exactly, so checking the password covers both.
                if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                }
                if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Номер счета и пароль длиной от 6 до 16.", 2000);
                    return;
                }
                String realName = "";
                byte documentType = 0;
                String documentNumber = "";
                // valid stays 1 when lastCode is not 1. The real-name values then go out as
                // "", 0 and "", and documentType 0 means no document type was given.
                int valid = 1;
                if (GameScreen.lastCode == 1) {
                    // The name and ID fields are read only when lastCode is 1. In that case they
                    // are the ones the constructor appended, so they hold the user's input.
                    if (this.extraField.getString().trim().equals("")) {
                        this.owner.showAlert("Пожалуйста, введите свое имя", 2000);
                        valid = 0;
                    } else if (this.idField.getString().trim().equals("")) {
                        this.owner.showAlert("Пожалуйста, введите идентификационный номер", 2000);
                        valid = 0;
                    } else {
                        realName = this.extraField.getString();
                        // Index plus one maps the popup to types 1 to 3. For example, the third
                        // entry (index 2) gives documentType 3.
                        documentType = (byte)(this.typeChoice.getSelectedIndex() + 1);
                        documentNumber = this.idField.getString();
                    }
                }
                // A failed name or ID check has already shown its alert. Returning here keeps the
                // form up and skips both the request and showSelf.
                if (valid == 0) {
                    return;
                }
                // The saved login is written before sendLoginRequest is called, so it is filled
                // even if the server later rejects the registration.
                GameScreen.getCredentials(this.owner)[0] = this.accountField.getString();
                GameScreen.getCredentials(this.owner)[1] = this.passwordField.getString();
                GameScreen.sendLoginRequest(this.owner, this.accountField.getString(), this.passwordField.getString(), realName, documentType, documentNumber);
                // The pending state is set before setScreen moves to state 9, with the current
                // state passed as the place to return to.
                GameScreen.enterLoginScreen(this.owner, (byte)3);
                this.owner.setScreen((byte)9, GameScreen.getScreenId(this.owner));
            } else if (this.mode == 5) {
                // Mode 5 needs all four fields filled before anything else is checked.
                if (this.accountField.getString().trim().equals("") || this.passwordField.getString().trim().equals("") || this.confirmField.getString().trim().equals("") || this.extraField.getString().trim().equals("")) {
                    this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                    return;
                }
                // The new password and its confirmation are compared before the character check,
                // so a mismatch is reported even if either copy has bad characters.
                if (!this.confirmField.getString().equals(this.extraField.getString())) {
                    this.owner.showAlert("Два пароля нет!", 2000);
                    return;
                }
                if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase()) || !this.isAllowed(this.confirmField.getString().toLowerCase()) || !this.isAllowed(this.extraField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                }
                // extraField is left out of the length check because it already equals
                // confirmField.
                if (this.accountField.getString().length() < 6 || this.confirmField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16", 2000);
                    return;
                }
                // The final byte chooses which password sendPasswordChange updates: 0 here for the
                // game password, and 1 in mode 29 for the advanced password.
                GameScreen.sendPasswordChange(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString(), (byte)0);
                // Unlike mode 4, the return state passed to setScreen is the fixed value 3 rather
                // than the current screen id.
                this.owner.setScreen((byte)9, (byte)3);
            } else if (this.mode == 6) {
                // With passwordMode 2 only the new password is checked, for blankness and
                // characters. There is no minimum length in this path.
                if (this.owner.passwordMode == 2) {
                    if (this.passwordField.getString().trim().equals("")) {
                        this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                    } else if (!this.isAllowed(this.passwordField.getString().toLowerCase())) {
                        this.owner.showAlert("Недопустимые символы", 2000);
                    } else {
                        // showSelf runs before the credentials are stored, on both success
                        // paths. Failure paths only show a message.
                        this.owner.showSelf();
                        // Only fieldValues[1] changes here, so the stored account in
                        // fieldValues[0] stays as it was.
                        this.owner.fieldValues[1] = this.passwordField.getString();
                    }
                } else if (this.accountField.getString().trim().equals("") || this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                } else if (this.isAllowed(this.accountField.getString().toLowerCase()) && this.isAllowed(this.passwordField.getString().toLowerCase())) {
                    if (this.accountField.getString().length() >= 6 && this.passwordField.getString().length() >= 6) {
                        this.owner.showSelf();
                        // These stored values are the ones mode 4 uses to prefill its account,
                        // password and confirmation fields.
                        this.owner.fieldValues[0] = this.accountField.getString();
                        this.owner.fieldValues[1] = this.passwordField.getString();
                    } else {
                        this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16", 2000);
                    }
                } else {
                    this.owner.showAlert("Недопустимые символы", 2000);
                }
                // Mode 6 sets subScreen and switches state whether validation passed or failed,
                // then returns so the shared showSelf at the end is skipped.
                this.owner.subScreen = 1;
                this.owner.setScreen((byte)1, GameScreen.getScreenId(this.owner));
                return;
            } else if (this.mode == 28) {
                // In mode 28 every field is checked for blankness first, then characters, then
                // length, then the two comparisons.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Пароль не может быть пустым", 2000);
                    return;
                } else if (this.confirmField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите пароль старший", 2000);
                    return;
                } else if (this.extraField.getString().trim().equals("")) {
                    this.owner.showAlert("Убедитесь, что старший пароль", 2000);
                    return;
                } else if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase()) || !this.isAllowed(this.confirmField.getString().toLowerCase()) || !this.isAllowed(this.extraField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                } else if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6 || this.confirmField.getString().length() < 6 || this.extraField.getString().length() < 6) {
                    this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16.", 2000);
                    return;
                } else if (!this.confirmField.getString().equals(this.extraField.getString())) {
                    this.owner.showAlert("Введите пароль для двух высокого уровня несоответствий.", 2000);
                    return;
                } else if (this.passwordField.getString().equals(this.extraField.getString())) {
                    this.owner.showAlert("Пароль и передовые пароль не может же.", 2000);
                    return;
                } else {
                    // Account, game password and advanced password are sent. The handler then
                    // falls through to showSelf and does not change the owner's screen state.
                    GameScreen.sendAdvancedPassword(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString());
                }
            } else if (this.mode == 8) {
                if (this.accountField.getString().trim().equals("") || this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Имя пользователя и пароль не может быть пустым", 2000);
                    return;
                } else if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                } else if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16.", 2000);
                    return;
                } else if (this.confirmField.getString().length() < 11 || this.confirmField.getString().length() > 11) {
                    this.owner.showAlert("Введите правильный номер телефона", 2000);
                    return;
                } else {
                    // The owner's display is restored before the request is built.
                    this.owner.showSelf();
                    // The buffer is reset before anything is written. The write order then sets
                    // the request layout: four fixed byte values, then the account, the advanced
                    // password and the phone, in that order.
                    GameScreen.getOutBuffer(this.owner).reset();
                    GameScreen.getOutBuffer(this.owner).write((byte)1);
                    GameScreen.getOutBuffer(this.owner).write((byte)5);
                    GameScreen.getOutBuffer(this.owner).write((byte)3);
                    GameScreen.getOutBuffer(this.owner).write((byte)32);
                    GameScreen.getOutBuffer(this.owner).write(this.accountField.getString());
                    GameScreen.getOutBuffer(this.owner).write(this.passwordField.getString());
                    GameScreen.getOutBuffer(this.owner).write(this.confirmField.getString());
                    // send runs only after all writes, with the value 21. The owner then moves to
                    // state 9 with 19 passed as its second argument, the same call used after mode
                    // 29.
                    this.owner.sender.send((byte)21);
                    this.owner.setScreen((byte)9, (byte)19);
                }
            } else if (this.mode == 29) {
                // Mode 29 checks the new password match before characters and length. extraField
                // is left out of the length check because it must already equal confirmField.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Старый пароль не может быть пустым высокого", 2000);
                    return;
                } else if (this.confirmField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите Ваш пароль для нового старшего", 2000);
                    return;
                } else if (this.extraField.getString().trim().equals("")) {
                    this.owner.showAlert("Убедитесь, что пароль для нового старшего", 2000);
                    return;
                } else if (!this.confirmField.getString().equals(this.extraField.getString())) {
                    this.owner.showAlert("Введите новый пароль дважды несовместимы старший!", 2000);
                    return;
                } else if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase()) || !this.isAllowed(this.confirmField.getString().toLowerCase()) || !this.isAllowed(this.extraField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                } else if (this.accountField.getString().length() < 6 || this.confirmField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Номер счета и пароль длиной от 6 до 16", 2000);
                    return;
                } else {
                    GameScreen.sendPasswordChange(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString(), (byte)1);
                    this.owner.setScreen((byte)9, (byte)19);
                }
            } else if (this.mode == 21) {
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else {
                    // The popup index goes out as 0 or 1 without the +1 used for document types.
                    GameScreen.sendPasswordRecovery(this.owner, this.accountField.getString(), (byte)this.typeChoice.getSelectedIndex());
                }
            } else if (this.mode == 22) {
                // Mode 22 checks the account and advanced password for blankness with trim. The
                // two phone fields are checked for emptiness without trim.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Расширенный пароль не может быть пустым", 2000);
                    return;
                } else if (this.confirmField.getString().equals("")) {
                    this.owner.showAlert("Номер телефона не может быть пустым", 2000);
                    return;
                } else if (this.extraField.getString().equals("")) {
                    this.owner.showAlert("Пожалуйста, убедитесь, телефон", 2000);
                    return;
                } else if (this.confirmField.getString().length() != 11) {
                    this.owner.showAlert("Телефон неверно", 2000);
                    return;
                } else if (!this.confirmField.getString().trim().equals(this.extraField.getString().trim())) {
                    this.owner.showAlert("Введите телефонный номер дважды несовместимы", 2000);
                    return;
                } else if (!this.isAllowed(this.accountField.getString().toLowerCase()) || !this.isAllowed(this.passwordField.getString().toLowerCase())) {
                    this.owner.showAlert("Недопустимые символы", 2000);
                    return;
                } else if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Счет, передовые длину пароля от 6 до 16", 2000);
                    return;
                } else {
                    // Only the first phone copy is sent, since it has already been shown to match
                    // the second.
                    GameScreen.sendPhoneBind(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString());
                }
            } else if (this.mode == 23) {
                // Mode 23 checks only that the account and advanced password are not blank, and
                // then sends them.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите пароль учетной записи, старший", 2000);
                    return;
                } else {
                    GameScreen.sendPhoneUnbind(this.owner, this.accountField.getString(), this.passwordField.getString());
                }
            } else if (this.mode == 24) {
                // Mode 24 has no character check. It checks blankness, then the minimum length of
                // account and advanced password, then compares the two trimmed email copies.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Расширенный пароль не может быть пустым", 2000);
                    return;
                } else if (this.confirmField.getString().trim().equals("") || this.extraField.getString().trim().equals("")) {
                    this.owner.showAlert("Электронная почта не может быть пустым", 2000);
                    return;
                } else if (this.accountField.getString().length() < 6 || this.passwordField.getString().length() < 6) {
                    this.owner.showAlert("Имя пользователя и пароль длиной от 6 до 16", 2000);
                    return;
                } else if (!this.confirmField.getString().trim().equals(this.extraField.getString().trim())) {
                    this.owner.showAlert("Введите адрес электронной почты двух несовместимых.", 2000);
                    return;
                } else {
                    // The email is sent as typed, untrimmed, even though the comparison above used
                    // trimmed copies.
                    GameScreen.sendMailBind(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString());
                }
            } else if (this.mode == 25) {
                // Mode 25 has the same blank checks as mode 23 and sends through the mail-unbind
                // call.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Расширенный пароль не может быть пустым", 2000);
                    return;
                } else {
                    GameScreen.sendMailUnbind(this.owner, this.accountField.getString(), this.passwordField.getString());
                }
            } else if (this.mode == 26) {
                // Mode 26 checks only that each field is non-blank, with no character or length
                // rules, and then sends everything together with the 1-based document type.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Пароль не может быть пустым", 2000);
                    return;
                } else if (this.confirmField.getString().trim().equals("")) {
                    this.owner.showAlert("Расширенный пароль не может быть пустым", 2000);
                    return;
                } else if (this.extraField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите свое имя", 2000);
                    return;
                } else if (this.idField.getString().trim().equals("")) {
                    this.owner.showAlert("Идентификационный номер не может быть пустым", 2000);
                    return;
                } else {
                    GameScreen.sendDocumentBind(this.owner, this.accountField.getString(), this.passwordField.getString(), this.confirmField.getString(), this.extraField.getString(), (byte)(1 + this.typeChoice.getSelectedIndex()), this.idField.getString());
                }
            } else if (this.mode == 27) {
                // Modes 27 and 30 check only that the account and ID number are not blank.
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите номер счета связанных документов", 2000);
                    return;
                } else {
                    // As in the other send branches here, control falls through to the shared
                    // showSelf with no change of owner state.
                    GameScreen.sendFreezeRequest(this.owner, this.accountField.getString(), this.passwordField.getString());
                }
            } else if (this.mode == 30) {
                if (this.accountField.getString().trim().equals("")) {
                    this.owner.showAlert("Счет не может быть пустым.", 2000);
                    return;
                } else if (this.passwordField.getString().trim().equals("")) {
                    this.owner.showAlert("Пожалуйста, введите номер счета связанных документов", 2000);
                    return;
                } else {
                    GameScreen.sendUnlockRequest(this.owner, this.accountField.getString(), this.passwordField.getString());
                }
            } else {
                return;
            }
        } else if (command == this.backCommand) {
            // Back always sets subScreen to 0. The state is switched from 9 to 6 only when the
            // owner is in state 9, and the display is then restored in every case.
            this.owner.subScreen = 0;
            if (GameScreen.getScreenId(this.owner) == 9) {
                this.owner.setScreen((byte)6, (byte)9);
            }
        } else {
            // Any command other than OK or Back is ignored, and showSelf is skipped.
            return;
        }
        // Every path that reaches here without returning ends by restoring the owner's display:
        // successful sends, mode 3, and Back.
        this.owner.showSelf();
    }

    public final void itemStateChanged(Item item) {
    }

    // true when every character of the (lowercased) text is a latin letter or digit
    private boolean isAllowed(String text) {
        // ok starts as 1 and drops to 0 at the first character not found in the table. The outer
        // loop still scans to the end, and nothing sets ok back to 1. An empty string skips the
        // loop and returns true, but every caller rejects blank text before calling.
        byte ok = 1;
        for (int i = 0; i < text.length(); ++i) {
            // Each character is taken as a one-character substring so it can be compared with the
            // String entries in allowedChars.
            String ch = text.substring(i, i + 1);
            boolean allowed = false;
            // A linear search over the 36 entries for each input character. For example, "ab_1"
            // fails at "_" because no entry equals it.
            for (int j = 0; j < this.allowedChars.length; ++j) {
                if (!ch.equals(this.allowedChars[j])) continue;
                allowed = true;
                break;
            }
            // Any single unmatched character makes the method return false, whatever the other
            // characters are.
            if (allowed) continue;
            ok = 0;
        }
        return ok != 0;
    }
}
