/*
 * Runs the character screens: a role list with a popup menu, a creation form, a waiting/result
 * screen, a yes/no confirmation dialog and a delete-confirmation input. The byte `screen` selects
 * the active screen, and `previousScreen` records where it came from so results and the back key
 * know where to return. handleKey handles key codes, update handles pointer input each frame, and
 * paint draws the active screen; paint can also switch screens when a result arrives. Requests go
 * out through the shared writer and connection, and onResponse parses replies from the reader into
 * resultCode, roleList and roleSlots. The waiting screen shows a loader while resultCode is 0 and
 * shows an outcome once a reply sets it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * 角色创建/选择/管理界面
 */
public final class RoleCreationScreen {
    /**
     * Outcome of the last request: 0 while waiting, a positive code whose meaning depends on
     * previousScreen, or -1 when the role-list reply has status -2; setScreen resets it to 0. It
     * is volatile so reads see writes made on other threads.
     */
    private volatile int resultCode = 0;
    /**
     * Graphics from the latest paint call, kept so drawArrows can draw without a parameter.
     */
    private Graphics graphics;
    private Menu menu;
    /**
     * Last key code passed to handleKey; -1000 until the first key arrives.
     */
    private volatile int keyCode = -1000;
    /**
     * Counts paints from 0 to 10 and wraps; entering screen 9 resets it.
     */
    private byte phaseCounter = 0;
    /**
     * Creation form values as strings. Entries 1 to 3 go through Integer.parseInt and
     * Byte.parseByte, so they must always hold decimal numbers. An empty entry 0 means no name
     * yet, and then the confirm key opens the name box instead of sending a create request.
     */
    public String[] roleValues = { "", "0", "0", "0" };     // nickname, classIdx, gender, sectId
    /**
     * Labels assigned in order to form children 0 to 3 when the creation form is built.
     */
    private String[] fieldLabels = { "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u0413\u0435\u043d\u0434\u0435\u0440\u043d\u043e\u0433\u043e", "\u0421\u0442\u0440\u0430\u043d\u0430" };   // 名称、设置、性别、国家
    private String descriptionText = "";
    private Vector pendingRoles = new Vector(3);
    /**
     * Incremented when a create succeeds and decremented when a delete succeeds.
     */
    private int createdCount = 0;
    /**
     * Screen codes handled here: 7 role list, 8 creation form, 9 waiting/result, 11 confirmation
     * dialog, 12 delete-confirmation input. Starts on 9, which shows the loader until a reply sets
     * resultCode.
     */
    private byte screen = 9;
    private byte previousScreen = 9;
    /**
     * Index of the form field being edited: 0 name, 1 class, 2 gender, 3 sect, 4 the description
     * box. fieldValue holds the option index of fields 1 to 3 while they are cycled.
     */
    private int editField = 0;
    private int fieldValue = 0;
    private PacketBuffer reader;
    private PacketBuffer writer;
    private GameConnection connection;
    GameSession session;
    /**
     * Preview roles from the creation-data reply, indexed by classIndex * 2 + gender. The creation
     * form draws only while this is non-null, and a successful create takes the new role from
     * here.
     */
    private RoleInfo[] roleSlots;
    /**
     * Set to 1 when delete input fails validation; paint then shows the warning banner for 8
     * frames and clears it.
     */
    private int warningTimer = 0;
    /**
     * With reselected, detects a second tap on the same list row, which update treats as a
     * confirm.
     */
    private int lastSelected = -1;
    private boolean reselected = false;
    /**
     * Id of the role a delete request will target, recorded when the delete action is chosen.
     */
    private int selectedRoleId = 0;
    /**
     * Tap rectangles as {x, y, width, height} for the four form rows on screen 8, stacked 22 px
     * apart from y = 54.
     */
    private int[][] buttonBounds = { { 100, 54, 100, 22 }, { 100, 76, 100, 22 }, { 100, 98, 100, 22 }, { 100, 120, 100, 22 } };
    /**
     * Cleared just before the MIDlet quits so paint stops drawing.
     */
    private boolean active = true;
    /**
     * Number of rows the visible list window is shifted down; added to the tapped row to get
     * selectedIndex.
     */
    private byte scrollOffset = 0;
    private String bottomText = "";
    /**
     * Description text per class index, shown in the form's description box when the class field
     * is focused.
     */
    private String[] classDescriptions = { " ", " ", " ", " " };
    /**
     * Animation phase 0 to 9 shared by every drawArrows call; it advances once per call, so three
     * times per paint of the form.
     */
    private byte arrowPhase = 0;
    /**
     * Creation form loaded from a resource the first time screen 8 is entered. It is set back to
     * null when the form is left or submitted, so the next visit rebuilds it.
     */
    private UiPanel form = null;
    /**
     * scrollTick counts paints, and after scrollDelay of them the description box turns one page.
     */
    private byte scrollTick = 0;
    private byte scrollDelay = 30;
    private static String listTitle = "\u0421\u043f\u0438\u0441\u043e\u043a \u043f\u0435\u0440\u0441\u043e\u0432";
    /**
     * Role list of RoleInfo or null. After a list reply it always holds exactly four entries, and
     * a null entry is an empty slot that offers creation.
     */
    private Vector roleList = new Vector();
    /**
     * Index into roleList of the highlighted row; also used by getSelectedRole and the delete
     * reply.
     */
    private byte selectedIndex = 0;
    /**
     * List screen sub-state: 0 browsing, 1 popup menu open, 2 and 3 a message dialog drawn over
     * the menu.
     */
    private byte subState = 0;
    private int entryCount;
    private String[] columnHeaders = { "\u0418\u043c\u044f", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c",
            "\u0421\u0442\u0440\u0430\u043d\u0430" };
    /**
     * Menu for a normal role; the handlers map command 0 to entering the game, 1 to the delete
     * flow and 2 to creation.
     */
    private String[] rowActions = { "\u0412 \u0438\u0433\u0440\u0443",
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043b\u043e\u0433\u0438\u043d",
            "\u0421\u043e\u0437\u0434\u0430\u0442\u044c" };
    /**
     * Menu used by handleKey when the role is locked; command 0 opens the rename box, 1 shows the
     * subState 3 dialog, 2 starts deletion and 3 starts creation.
     */
    private String[] renameActions = { "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f",
            "\u0412 \u0438\u0433\u0440\u0443",
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043b\u043e\u0433\u0438\u043d",
            "\u0421\u043e\u0437\u0434\u0430\u0442\u044c" };
    /**
     * Set once a role is created successfully.
     */
    static boolean rolesLoaded;
    /**
     * Frames the delete warning banner has been visible so far; it resets after 8.
     */
    private byte warnFrames = 0;
    /**
     * Text for the delete confirmation, filled through setInput while screen 12 is active and
     * cleared whenever that screen is left.
     */
    private String textInput = "";
    /**
     * Prompt drawn above the delete input, chosen by getPrompt when screen 12 opens.
     */
    private String prompt = "";
    private TextInputForm textBox = null;
    private Alert alert = null;

    /**
     * Reuses the session's connection and packet buffers. Every request here resets the single
     * shared writer before filling it, so requests must not be interleaved.
     */
    public RoleCreationScreen(GameSession gameSession) {
        session = gameSession;
        connection = gameSession.connection;
        reader = gameSession.reader;
        writer = gameSession.writer;
    }

    /**
     * Frees every listed role and preview slot, empties both collections, resets the session and
     * drops the loading images and player before switching job icons off. handleKey repeats the
     * same teardown inline before entering the game.
     */
    public final void release() {
        for (int i = 0; i < roleList.size(); i++) {
            RoleInfo role = (RoleInfo) roleList.elementAt(i);
            if (role != null) {
                role.release();
            }
        }
        roleList.removeAllElements();
        if (roleSlots != null) {
            for (int i = 0; i < roleSlots.length; i++) {
                if (roleSlots[i] != null) {
                    roleSlots[i].release();
                }
                roleSlots[i] = null;
            }
        }
        roleSlots = null;
        session.reset();
        UiUtil.loadingImage1 = null;
        UiUtil.loadingImage2 = null;
        session.player = null;
        GameData.loadJobIcon(false);
    }

    /**
     * Switches screen and records the origin. It always clears editField, the loader progress,
     * resultCode and pointer state first, so a caller that wants a resultCode must set it after
     * this call.
     */
    public final void setScreen(byte id, byte from) {
        screen = id;
        previousScreen = from;
        editField = 0x0;
        UiUtil.progress = 0x0;
        resultCode = 0x0;
        PointerInput.resetAll();
        switch (screen) {
            case 0x7: //角色列表选择
                entryCount = 0x0;
                break;
            case 0x8: //角色创建界面
                // The form is built only when absent, so values already in the box survive a
                // return from the text box or the dialog.
                if (form == null) {
                    form = null;
                    form = new UiPanel();
                    form.loadResource("/data/ui/createRole.bin");
                    int length = fieldLabels.length;
                    // Children 0 to 3 are the four field rows, and child 4 is the description box.
                    for (int i = 0; i < length; i++) {
                        ((FormTextBox) form.getChild((byte) i)).label = fieldLabels[i];
                        ((FormTextBox) form.getChild((byte) i)).showLabel = true;
                    }
                    ObjectBase element = (FormTextBox) form.getChild((byte) 0x4);
                    // Stretches the description box so it keeps equal margins across the 360 px
                    // width and reaches y = 328.
                    element.width = (short) (360 - 2 * element.offsetX);
                    element.height = (short) (328 - element.offsetY);
                    // Starts with the name hint in the description box and the marquee on page 1.
                    setDescription(0x0, 0x0);
                    resetMarquee();
                    return;
                }
                break;
            case 0x9:
                phaseCounter = 0x0;
                return;
            case 0xc: //输入密码界面
                // Opens the editor dialog on the current delete text. handleDeleteKey acts only
                // once the editor reports the dialog ready.
                GameMIDlet.editorState.dialogOpen = true;
                GameMIDlet.editorState.setDialogText(textInput);
                byte mode = session.account.loginMode;
                if (mode == 0) {
                    return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Stores the key, then routes it by screen. While a session message is visible, any key only
     * dismisses it.
     */
    public final void handleKey(int code) {
        keyCode = code;
        if (session.messageVisible) {
            session.messageVisible = false;
            return;
        }
        switch (screen) {
            case 0x7: { //角色列表选择
                int key = keyCode;
                if (subState == 0) {
                    switch (key) {
                        case -7: //退出角色选择
                            // The back key leaves character selection for the login level and
                            // turns sound back on.
                            session.setLevel(GameSession.LEVEL_LOGIN);
                            GameData.soundEnabled = true;
                            break;
                        case -6:
                        case -5: {
                            // An occupied slot opens the popup menu; a locked role gets the menu
                            // that adds rename.
                            RoleInfo role = (RoleInfo) roleList.elementAt(selectedIndex);
                            if (role != null) {
                                if (role.locked) {
                                    menu = new Menu(renameActions);
                                } else {
                                    menu = new Menu(rowActions);
                                }
                                subState = 0x1;
                                PointerInput.resetAll();
                                break;
                            }
                            // 空位：请求角色创建数据
                            requestRoleInfo();
                            setScreen((byte) 0x9, (byte) 0x8);
                            break;
                        }
                        case -2:
                        case -1:
                            entryCount = 0x0;
                            // Up and down keys move the highlight, and entryCount is reset on each
                            // move.
                            selectedIndex = UiUtil.cycleIndex(selectedIndex, 0x3, key);
                            break;
                        default:
                            break;
                    }
                } else if (subState == 0x1) {
                    RoleInfo role = (RoleInfo) roleList.elementAt(selectedIndex);
                    // The menu consumes the key; takeCommand returns -1 when nothing was chosen
                    // and -2 on cancel.
                    menu.onKey(key);
                    byte command = menu.takeCommand();
                    if (command != -1) {
                        if (command == -2) {
                            menu = null;
                            subState = 0x0;
                        } else if (role.locked) {
                            if (command == 0) {
                                // Opens the text box in rename mode with no initial text.
                                showTextBox(null, null, true);
                            } else if (command == 1) {
                                subState = 0x3;
                            } else if (command == 2) {
                                if (role != null) {
                                    // Starts deletion: remember the target, close any open editor
                                    // dialog and empty the input before switching to screen 12.
                                    // The prompt is set after setScreen so it reflects the current
                                    // login mode.
                                    selectedRoleId = role.roleId;
                                    closeInputDialog();
                                    textInput = "";
                                    setScreen((byte) 0xc, (byte) 0x7);
                                    prompt = getPrompt(false);
                                }
                            } else if (command == 3) {
                                // Creation needs an empty slot; the first null entry triggers a
                                // creation-data request. In this locked branch, a full list does
                                // nothing.
                                for (int i = 0; i < roleList.size(); i++) {
                                    if (roleList.elementAt(i) == null) {
                                        requestRoleInfo();
                                        setScreen((byte) 0x8, (byte) 0x7);
                                        return;
                                    }
                                }
                            }
                        } else if (command == 0) {
                            if (role != null) {
                                // Copies the role into the shared entering-role record, sends a
                                // join using two tab values and the role id, and puts the session
                                // into send mode.
                                GameData.enteringRole[GameData.roleIdIndex] = Integer.toString(role.roleId);
                                GameData.enteringRole[GameData.roleNameIndex] = role.roleName;
                                GameData.enteringRole[GameData.roleClassIndex] = String.valueOf(role.classId);
                                GameData.enteringRole[GameData.roleGenderIndex] = String.valueOf(role.gender);
                                GameData.enteringRole[GameData.roleSectIndex] = String.valueOf(role.sectId);
                                GameData.enteringRole[GameData.roleLevelIndex] = String.valueOf(role.level);
                                session.screen.signature = role.motto;
                                subState = 0x0;
                                session.sendJoin(GameData.tabNames[0x2], GameData.tabNames[0x1], GameData.enteringRole[GameData.roleIdIndex]);
                                session.setState(GameSession.MODE_SEND);
                            }
                        } else if (command == 1) {
                            if (role != null) {
                                selectedRoleId = role.roleId;
                                closeInputDialog();
                                textInput = "";
                                setScreen((byte) 0xc, (byte) 0x7);
                                prompt = getPrompt(false);
                            }
                        } else if (command == 2) {
                            // With no empty slot, sub-state 2 shows a dialog over the menu, and
                            // activateButtons registers its tap area.
                            for (int i = 0; i < roleList.size(); i++) {
                                if (roleList.elementAt(i) == null) {
                                    requestRoleInfo();
                                    setScreen((byte) 0x8, (byte) 0x7);
                                    return;
                                }
                            }
                            subState = 0x2;
                            activateButtons();
                        }
                    }
                    if (menu != null) {
                        // Clears the taken command so the next key does not run it again.
                        menu.clearCommand();
                    }
                } else if (subState == 0x2) {
                    // Confirm, back or a tap on either dialog area closes the dialog and returns
                    // to the menu.
                    if (key == -6 || key == -5 || key == -7) {
                        PointerInput.resetAll();
                        subState = 0x1;
                    }
                    if (PointerInput.consumeHitA() || PointerInput.consumeHitB()) {
                        PointerInput.resetAll();
                        subState = 0x1;
                    }
                } else if (subState == 0x3 && (key == -6 || key == -5 || key == -7)) {
                    subState = 0x1;
                }
                return;
            }
            case 0x8: { //角色创建界面
                int key = keyCode;
                if (form != null) {
                    // The form sees every key first, so focus moves have already happened when the
                    // -1 and -2 cases read form.selectedId.
                    form.handleEvent(key);
                }
                switch (key) {
                    case -7:
                        // Backing out discards the form, so the next visit rebuilds it and reloads
                        // its labels.
                        if (form != null) {
                            form.clearChildren();
                            form = null;
                        }
                        setScreen((byte) 0x7, (byte) 0x8);
                        break;
                    case -6:
                    case -5:
                        if (!roleValues[0x0].equals("")) {
                            if (form != null) {
                                form.clearChildren();
                                form = null;
                            }
                            resultCode = 0x0;
                            // Create request 0x10 holds an int parsed from tabNames[2], the name,
                            // then class, gender and sect as single bytes. Its reply is handled in
                            // onResponse case 0x10.
                            writer.reset();
                            writer.write(Integer.parseInt(GameData.tabNames[0x2]));
                            writer.write(roleValues[0x0]);
                            writer.write(Byte.parseByte(roleValues[0x1]));
                            writer.write(Byte.parseByte(roleValues[0x2]));
                            writer.write(Byte.parseByte(roleValues[0x3]));
                            connection.send(0x10, writer.toBytes());
                            setScreen((byte) 0x9, (byte) 0x8);
                            break;
                        }
                        // 名字为空时打开输入框
                    case 35:
                        showTextBox(null, roleValues[0x0], false);
                        break;
                    case -4:
                    case -3:
                        if (editField == 0x1) {
                            // Left and right cycle the focused field through its option count. For
                            // example, with 4 classes, cycleRange moves the index within 0 to 3.
                            fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.classNames.length, key);
                        } else if (editField == 0x2) {
                            fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.genders.length, key);
                        } else if (editField == 0x3) {
                            fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.sectNames.length, key);
                        }
                        if (editField >= 0x1 && editField <= 0x3) {
                            roleValues[editField] = String.valueOf(fieldValue);
                        }
                        // Gender has no description, so only class and sect refresh the
                        // description box.
                        if (editField != 0x1 && editField != 0x3) {
                            break;
                        }
                        setDescription(editField, fieldValue);
                        break;
                    case -2:
                    case -1:
                        // Focus already moved in form.handleEvent. Reload the option index from
                        // roleValues so left and right continue from the stored value.
                        editField = form.selectedId;
                        if (editField >= 0x1 && editField <= 0x3) {
                            fieldValue = Integer.parseInt(roleValues[editField]);
                        }
                        // Name, class and sect update the description on focus; gender and the
                        // description box keep the previous text.
                        if (editField == 0x0 || editField == 0x1 || editField == 0x3) {
                            setDescription(editField, fieldValue);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 0x9: {
                int key = keyCode;
                // Input here is accepted only after a reply has set a positive resultCode; while
                // waiting, keys are ignored.
                if (resultCode > 0x0) {
                    if (key != -6 && key != -5 && !PointerInput.consumeHitA()) {
                        if ((key == -7 || PointerInput.consumeHitB()) && previousScreen == 0x7) {
                            // After a failed rename (3 to 5), back returns to the list.
                            if (resultCode == 0x3 || resultCode == 0x4 || resultCode == 0x5) {
                                setScreen(previousScreen, (byte) 0x9);
                                break;
                            }
                            if (resultCode == 0x6) {
                                // After a successful rename, back reloads the role list and waits
                                // on screen 9 with origin 6, so the list reply is shown as a fresh
                                // load.
                                subState = 0x0;
                                roleSlots = null;
                                requestRoleList(false);
                                setScreen((byte) 0x9, (byte) 0x6);
                            }
                        }
                    } else {
                        // Origin 6 is the list load; confirming its result quits the MIDlet.
                        if (previousScreen == 0x6) {
                            active = false;
                            session.midlet.quit();
                            break;
                        }
                        if (previousScreen != 0x7) {
                            setScreen(previousScreen, (byte) 0x9);
                            break;
                        }
                        // Confirming a successful rename enters the game with the selected role.
                        // It repeats the release teardown, except that the level switch to
                        // LEVEL_ENTER happens before the job icons are switched off.
                        if (resultCode == 0x6) {
                            RoleInfo selected;
                            if ((selected = getSelectedRole()) != null) {
                                GameData.enteringRole[GameData.roleIdIndex] = Integer.toString(selected.roleId);
                                GameData.enteringRole[GameData.roleNameIndex] = selected.roleName;
                                GameData.enteringRole[GameData.roleClassIndex] = String.valueOf(selected.classId);
                                GameData.enteringRole[GameData.roleGenderIndex] = String.valueOf(selected.gender);
                                GameData.enteringRole[GameData.roleSectIndex] = String.valueOf(selected.sectId);
                                GameData.enteringRole[GameData.roleLevelIndex] = String.valueOf(selected.level);
                                session.screen.signature = selected.motto;
                                subState = 0x0;
                                for (int i = 0; i < roleList.size(); i++) {
                                    RoleInfo role = (RoleInfo) roleList.elementAt(i);
                                    if (role != null) {
                                        role.release();
                                    }
                                }
                                roleList.removeAllElements();
                                if (roleSlots != null) {
                                    for (int i = 0; i < roleSlots.length; i++) {
                                        if (roleSlots[i] != null) {
                                            roleSlots[i].release();
                                        }
                                        roleSlots[i] = null;
                                    }
                                }
                                roleSlots = null;
                                session.reset();
                                UiUtil.loadingImage1 = null;
                                UiUtil.loadingImage2 = null;
                                session.player = null;
                                session.setLevel(GameSession.LEVEL_ENTER);
                                GameData.loadJobIcon(false);
                                break;
                            }
                        } else if (resultCode == 0x3 || resultCode == 0x4 || resultCode == 0x5) {
                            // Confirming a rename failure reopens the rename box so another name
                            // can be tried.
                            showTextBox(null, null, true);
                            break;
                        }
                    }
                }
                return;
            }
            case 0xb: {
                int key = keyCode;
                // On the confirmation dialog, only -6 and -5 confirm and only -7 cancels. Coming
                // from the list, confirm sends the delete with the current textInput.
                if (key != -6 && key != -5) {
                    if (key == -7) {
                        if (previousScreen == 0x7) {
                            setScreen(previousScreen, (byte) 0xb);
                            break;
                        }
                        if (previousScreen == 0x8) {
                            setScreen((byte) 0x8, (byte) 0xb);
                        }
                    }
                } else {
                    if (previousScreen == 0x7) {
                        requestDelete(selectedRoleId, textInput);
                        setScreen((byte) 0x9, (byte) 0x7);
                        break;
                    }
                    if (previousScreen == 0x8) {
                        setScreen((byte) 0x8, (byte) 0xb);
                        break;
                    }
                }
                return;
            }
            case 0xc: //输入密码界面
                // Screen 12 keys go through handleDeleteKey, which update also calls for taps on
                // the two button areas.
                handleDeleteKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Pointer counterpart of handleKey, called each frame. It reads and consumes PointerInput
     * state for the active screen.
     */
    public final void update() {
        switch (screen) {
            case 0x7:
                if (subState == 0x0) {
                    // The list zone starts at x 9, y 125 and is 342 px wide and 174 px tall: three
                    // rows of 58 px, matching the rows drawn by drawRoleListScreen.
                    if (PointerInput.trackZone(PointerInput.dragX, PointerInput.dragY, 9, 125, 342, 174, 58, false)) {
                        // Converts the tapped visible row to a list index by adding scrollOffset;
                        // for example, row 1 with offset 1 selects index 2.
                        selectedIndex = (byte) (PointerInput.selectedIndex + scrollOffset);
                        scrollOffset = PointerInput.stepIndex(selectedIndex, 3, 4, scrollOffset);
                        // 再次点中同一行视为确认
                        if (lastSelected != selectedIndex) {
                            lastSelected = selectedIndex;
                        } else {
                            reselected = true;
                            lastSelected = -1;
                        }
                    }
                    // A left soft tap or a second tap on the same row confirms; otherwise only a
                    // right soft tap acts, going back to login.
                    if (!PointerInput.consumeLeftSoftTap() && !reselected) {
                        if (PointerInput.consumeRightSoftTap()) {
                            session.setLevel(GameSession.LEVEL_LOGIN);
                            GameData.soundEnabled = true;
                            PointerInput.resetAll();
                        }
                        break;
                    }
                    reselected = false;
                    if (roleList.elementAt(selectedIndex) != null) {
                        // The pointer path always opens rowActions, so command numbering below
                        // follows that menu.
                        menu = new Menu(rowActions);
                        subState = 0x1;
                        // The release of this tap must not count as a tap on the new popup.
                        PointerInput.resetAll();
                    } else {
                        requestRoleInfo();
                        setScreen((byte) 0x9, (byte) 0x8);
                    }
                } else if (subState == 0x1) {
                    RoleInfo role = (RoleInfo) roleList.elementAt(selectedIndex);
                    menu.handlePointer();
                    byte command = menu.takeCommand();
                    if (command != -1) {
                        if (command == -2) {
                            menu = null;
                            subState = 0x0;
                        } else if (command == 0x0) {
                            if (role != null) {
                                GameData.enteringRole[GameData.roleIdIndex] = Integer.toString(role.roleId);
                                GameData.enteringRole[GameData.roleNameIndex] = role.roleName;
                                GameData.enteringRole[GameData.roleClassIndex] = String.valueOf(role.classId);
                                GameData.enteringRole[GameData.roleGenderIndex] = String.valueOf(role.gender);
                                GameData.enteringRole[GameData.roleSectIndex] = String.valueOf(role.sectId);
                                GameData.enteringRole[GameData.roleLevelIndex] = String.valueOf(role.level);
                                session.screen.signature = role.motto;
                                subState = 0x0;
                                session.sendJoin(GameData.tabNames[0x2], GameData.tabNames[0x1], GameData.enteringRole[GameData.roleIdIndex]);
                                session.setState(GameSession.MODE_SEND);
                            }
                        } else if (command == 0x1) {
                            if (role != null) {
                                selectedRoleId = role.roleId;
                                closeInputDialog();
                                textInput = "";
                                setScreen((byte) 0xc, (byte) 0x7);
                                prompt = getPrompt(false);
                            }
                        } else if (command == 0x2) {
                            for (int i = 0; i < roleList.size(); i++) {
                                if (roleList.elementAt(i) == null) {
                                    requestRoleInfo();
                                    setScreen((byte) 0x8, (byte) 0x7);
                                    return;
                                }
                            }
                            subState = 0x2;
                            activateButtons();
                        }
                    }
                    if (menu != null) {
                        menu.clearCommand();
                    }
                    break;
                } else if (subState == 0x2 && (PointerInput.consumeLeftSoftTap() || PointerInput.consumeRightSoftTap()
                        || PointerInput.consumeHitA() || PointerInput.consumeHitB())) {
                    PointerInput.resetAll();
                    subState = 0x1;
                }
                return;
            case 0x8:
                // Each row tap moves focus to that row. The name row opens the text box, and the
                // other rows advance their value by one step, as key -4 would.
                if (isTapped(buttonBounds[0x0])) {
                    showTextBox(null, roleValues[0x0], false);
                    form.setFocus((byte) 0x0);
                }
                if (isTapped(buttonBounds[0x1])) {
                    editField = 0x1;
                    fieldValue = Integer.parseInt(roleValues[editField]);
                    setDescription(editField, fieldValue);
                    fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.classNames.length, -0x4);
                    roleValues[editField] = String.valueOf(fieldValue);
                    setDescription(editField, fieldValue);
                    form.setFocus((byte) 0x1);
                }
                if (isTapped(buttonBounds[0x2])) {
                    editField = 0x2;
                    fieldValue = Integer.parseInt(roleValues[editField]);
                    setDescription(editField, fieldValue);
                    fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.genders.length, -0x4);
                    roleValues[editField] = String.valueOf(fieldValue);
                    setDescription(editField, fieldValue);
                    form.setFocus((byte) 0x2);
                }
                if (isTapped(buttonBounds[0x3])) {
                    editField = 0x3;
                    fieldValue = Integer.parseInt(roleValues[editField]);
                    setDescription(editField, fieldValue);
                    fieldValue = UiUtil.cycleRange(fieldValue, GameTexts.sectNames.length, -0x4);
                    roleValues[editField] = String.valueOf(fieldValue);
                    setDescription(editField, fieldValue);
                    form.setFocus((byte) 0x3);
                }
                return;
            case 0x9:
                // A tap on the soft key or dialog area confirms a result. Origin 6 quits, and any
                // other origin returns to the screen it came from.
                if (resultCode > 0 && (PointerInput.consumeLeftSoftTap() || PointerInput.consumeHitA())) {
                    if (previousScreen == 0x6) {
                        active = false;
                        session.midlet.quit();
                        break;
                    }
                    setScreen(previousScreen, (byte) 0x9);
                }
                return;
            case 0xb:
                // Mirrors the key handling on the confirmation dialog, with taps on hit area A or
                // the left soft key confirming and hit area B or the right soft key cancelling.
                if (!PointerInput.consumeHitA() && !PointerInput.consumeLeftSoftTap()) {
                    if (PointerInput.consumeHitB() || PointerInput.consumeRightSoftTap()) {
                        if (previousScreen == 0x7) {
                            setScreen(previousScreen, (byte) 0xb);
                            break;
                        }
                        if (previousScreen == 0x8) {
                            setScreen((byte) 0x8, (byte) 0xb);
                        }
                    }
                } else {
                    if (previousScreen == 0x7) {
                        requestDelete(selectedRoleId, textInput);
                        setScreen((byte) 0x9, (byte) 0x7);
                        break;
                    }
                    if (previousScreen == 0x8) {
                        setScreen((byte) 0x8, (byte) 0xb);
                        break;
                    }
                }
                return;
            case 0xc:
                // Tapping the input field opens a native text form. It passes 6 when loginMode is
                // 0 and 16 otherwise, matching the longest text handleDeleteKey accepts in each
                // mode.
                if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, UiUtil.inputFieldArea)) {
                    textBox = null;
                    byte mode = session.account.loginMode;
                    if (mode == 0) {
                        textBox = new TextInputForm(this, "\u0412\u0432\u0432\u0435\u0434\u0438\u0442\u0435 delete", "", 0x6, 0x0);
                    } else {
                        textBox = new TextInputForm(this,
                                "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c",
                                "", 0x10, 0x0);
                    }
                    Display.getDisplay(session.midlet).setCurrent(textBox);
                }
                // The two button areas act as the confirm and back soft keys.
                if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, UiUtil.buttonAreas[0x0])) {
                    handleDeleteKey(-0x6);
                }
                if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, UiUtil.buttonAreas[0x1])) {
                    handleDeleteKey(-0x7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys on the delete-confirmation screen. Nothing happens until the editor dialog
     * reports ready, and only an origin of 7 is handled.
     */
    private void handleDeleteKey(int key) {
        if (GameMIDlet.editorState.dialogReady) {
            if (key != -6 && key != -5) {
                if (key == -7 && previousScreen == 0x7) {
                    setScreen(previousScreen, (byte) 0xc);
                    closeInputDialog();
                    textInput = "";
                }
            } else if (previousScreen == 0x7) {
                // Key -5 with no text opens the native input form instead of validating; -6 with
                // no text goes on to validation and fails.
                if (key == -5 && textInput.equals("")) {
                    textBox = null;
                    byte mode = session.account.loginMode;
                    if (mode == 0) {
                        textBox = new TextInputForm(this, "\u0412\u0432\u0432\u0435\u0434\u0438\u0442\u0435 delete", "", 0x6, 0x0);
                    } else {
                        textBox = new TextInputForm(this,
                                "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c", "",
                                0x10, 0x0);
                    }
                    Display.getDisplay(session.midlet).setCurrent(textBox);
                    return;
                }
                byte mode = session.account.loginMode;
                boolean valid;
                // Login mode 0 needs the exact text "delete"; other modes need a password of 6 to
                // 16 characters. For example, "abc12" has length 5 and fails, which sets
                // warningTimer to 1 so paint shows the banner.
                if (mode == 0) {
                    valid = textInput.equals("delete");
                } else if (textInput.equals("")) {
                    valid = false;
                } else if (textInput.length() < 0x6 || textInput.length() > 0x10) {
                    valid = false;
                } else {
                    valid = true;
                }
                if (!valid) {
                    warningTimer = 1;
                    return;
                }
                // Sends the delete, waits on screen 9 with origin 7, then clears the editor, the
                // input and the list sub-state.
                requestDelete(selectedRoleId, textInput);
                setScreen((byte) 0x9, (byte) 0x7);
                closeInputDialog();
                textInput = "";
                subState = 0x0;
            }
        }
    }

    /**
     * Picks the prompt or, with warning set, the shorter warning text. Login mode 0 uses the texts
     * that ask for the word "delete", and other modes use the password texts.
     */
    private String getPrompt(boolean warning) {
        String str = warning ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 delete"
                : "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 delete \u0434\u043b\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f";
        byte mode = session.account.loginMode;
        if (mode != 0) {
            str = warning ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c 6-16 \u0441\u0438\u0432\u043e\u043b\u043e\u0432"
                    : "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c \u0434\u043b\u044f \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438";
        }
        return str;
    }

    public final RoleInfo getSelectedRole() {
        return (RoleInfo) roleList.elementAt(selectedIndex);
    }

    /**
     * rect is {x, y, width, height}; inRect takes the rectangle and pointer coordinates
     * interleaved as x, pointerX, y, pointerY, width, height.
     */
    private static boolean isTapped(int[] rect) {
        return PointerInput.inRect(rect[0x0], PointerInput.pointerX, rect[0x1], PointerInput.pointerY, rect[0x2], rect[0x3]);
    }

    /**
     * Draws the active screen; does nothing after quit.
     */
    public final void paint(Graphics graphics) {
        if (!active) {
            return;
        }
        phaseCounter++;
        if (phaseCounter > 0xa) {
            phaseCounter = 0x0;
        }
        graphics.setFont(GameData.smallFont);
        this.graphics = graphics;

        switch (screen) {
            case 0x7:
                drawSubState(graphics);
                GameData.drawHorizontalArrows(graphics);
                GameData.drawLeftArrow(graphics);
                return;
            case 0x8:
                // The form is drawn only once the creation-data reply has filled roleSlots, so a
                // slow reply leaves only the arrows on screen.
                if (roleSlots != null) {
                    UiUtil.drawHeader("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", graphics);
                    if (form != null) {
                        form.paint(graphics);
                        if (form.selectedId == 0x4) {
                            // Outlines the description box when it has focus.
                            ObjectBase element = (FormTextBox) form.getChild((byte) 0x4);
                            graphics.setColor(5439234);
                            graphics.drawRect(element.offsetX, element.offsetY + 3, element.width, element.height);
                        }
                    }
                    // The width of a fixed sample string serves as the layout unit. Values are
                    // centred at valueX, which is five units plus 5 px right of the box's left
                    // edge.
                    int charWidth = GameData.smallFont.stringWidth("\u041d\u0435\u0442");
                    short left = ((FormTextBox) form.getChild((byte) 0x4)).offsetX;
                    int valueX = left + (charWidth << 1) + 5 + charWidth * 3;
                    short top = ((FormTextBox) form.getChild((byte) 0x0)).offsetY;
                    int classIndex = Integer.parseInt(roleValues[0x1]);
                    int genderIndex = Integer.parseInt(roleValues[0x2]);
                    int sectIndex = Integer.parseInt(roleValues[0x3]);
                    UiUtil.drawFramedLabel(graphics, roleValues[0x0], left + (charWidth << 1) + 5, top, charWidth * 6 + 10,
                            GameData.fontHeightCopy, form.selectedId, 0);
                    // The three value rows sit 25 px apart below the name row, and each arrow pair
                    // brackets that row's value width.
                    drawArrows(valueX, top + 25 + 3, charWidth * 3 + 10, form.selectedId == 1);
                    drawArrows(valueX, top + 50 + 3, (charWidth << 1) + 10, form.selectedId == 2);
                    drawArrows(valueX, top + 75 + 3, charWidth * 3 + 10, form.selectedId == 3);
                    int classColor = form.selectedId == 1 ? 5439234 : GameData.colorGold;
                    UiUtil.drawTextWithShadow(GameTexts.classNames[classIndex], valueX, top + 25, Graphics.TOP | Graphics.HCENTER, -1, classColor, graphics);
                    int genderColor = form.selectedId == 2 ? 5439234 : GameData.colorGold;
                    UiUtil.drawTextWithShadow(GameTexts.genders[genderIndex], valueX, top + 50, Graphics.TOP | Graphics.HCENTER, -1, genderColor, graphics);
                    int sectColor = form.selectedId == 3 ? 5439234 : GameData.colorGold;
                    UiUtil.drawTextWithShadow(GameTexts.sectNames[sectIndex], valueX, top + 75, Graphics.TOP | Graphics.HCENTER, -1, sectColor, graphics);
                    int iconAreaX = left + (charWidth << 3) + 30;
                    int iconAreaWidth = 350 - iconAreaX;
                    // The job icon strip has one 16 px frame per class, so class 2 draws from x =
                    // 32.
                    UiUtil.drawImageClipped(GameData.jobIconImage, iconAreaX + iconAreaWidth / 2 - 8, top + 8, classIndex << 4, 0, 16, 16, graphics);
                    RoleInfo preview = null;
                    // The preview comes from roleSlots[class * 2 + gender]. For example, class 2
                    // with gender 1 uses slot 5, and a gender other than 0 or 1 draws no preview.
                    if (genderIndex == 0x0) {
                        preview = roleSlots[classIndex << 0x1];
                    } else if (genderIndex == 0x1) {
                        preview = roleSlots[(classIndex << 0x1) + 0x1];
                    }
                    if (preview != null) {
                        drawRoleIcon(graphics, iconAreaX + iconAreaWidth / 2, top + 100 - 20, preview, (byte) 0x3);
                    }
                    // With an empty name the left soft key opens the input, so its label differs
                    // from the create label.
                    if (roleValues[0x0].equals("")) {
                        UiUtil.drawFooter("\u0412\u0445\u043e\u0434", "\u041d\u0430\u0437\u0430\u0434", graphics);
                    } else {
                        UiUtil.drawFooter("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", graphics);
                    }
                    // The description label advances one page every scrollDelay (30) paints while
                    // it is not focused, and wraps back to page 1 after the last.
                    if (form != null && form.selectedId != 0x4) {
                        FormTextBox label = (FormTextBox) form.getChild((byte) 0x4);
                        scrollTick++;
                        if (scrollTick >= scrollDelay) {
                            scrollTick = 0;
                            if (label.page >= label.pageCount) {
                                label.page = 0x1;
                            } else {
                                label.page++;
                            }
                        }
                    }
                }
                GameData.drawHorizontalArrows(graphics);
                GameData.drawLeftArrow(graphics);
                return;
            case 0x9: {
                // Shows the loader while waiting. resultCode -1 shows only a header and empty
                // footer, set when the list reply has status -2.
                if (resultCode == 0) {
                    UiUtil.drawLoadingScreen(graphics);
                    break;
                }
                if (resultCode == -1) {
                    UiUtil.drawHeader("United Services", graphics);
                    UiUtil.drawFooter(null, null, graphics);
                    break;
                }
                graphics.setColor(GameData.colorWhite);
                String message = "";
                boolean showMessage = false;
                // Code 10 shows a message for any origin; the origin switch below may replace it.
                if (resultCode == 10) {
                    message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438";
                    showMessage = true;
                }
                switch (previousScreen) {
                    // Origin 6 is the list load: success moves straight to the list, and codes 2
                    // and 3 show a message.
                    case 0x6:
                        if (resultCode == 1) {
                            setScreen((byte) 0x7, (byte) 0x6);
                            break;
                        }
                        if (resultCode == 0x2) {
                            message = "\u041d\u0435\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x3) {
                            message = "\u0412\u0435\u0440\u0441\u0438\u044f \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043d\u0438\u0437\u043a\u0438\u043c";
                            showMessage = true;
                        }
                        break;
                    case 0x7:
                        // On origin 7, code 1 returns to the list at once; codes 2 to 6 come from
                        // the rename reply handled in onResponse.
                        if (resultCode == 1) {
                            setScreen((byte) 0x7, (byte) 0x9);
                            message = "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0435\u043d";
                            break;
                        }
                        if (resultCode == 0x2) {
                            message = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x3) {
                            message = "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u043b\u0438\u043d\u043d\u043e\u0435 \u0438\u043c\u044f";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x4) {
                            message = "\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0435 \u0441\u0438\u043c\u0432\u043e\u043b\u044b";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x5) {
                            message = "\u0418\u043c\u044f \u0437\u0430\u043d\u044f\u0442\u043e, \u0432\u0432\u0435\u0441\u0442\u0438 \u0441\u043d\u043e\u0432\u0430";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x6) {
                            message = "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u043e";
                            showMessage = true;
                        }
                        break;
                    case 0x8:
                        // Origin 8 is creation: success goes to the list, and codes 2 to 4 map
                        // from the create reply's status.
                        if (resultCode == 0x1) {
                            setScreen((byte) 0x7, (byte) 0x8);
                            break;
                        }
                        if (resultCode == 0x2) {
                            message = "\u0418\u043c\u044f \u0437\u0430\u043d\u044f\u0442\u043e";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x3) {
                            message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c";
                            showMessage = true;
                            break;
                        }
                        if (resultCode == 0x4) {
                            message = "\u041e\u0448\u0438\u0431\u043a\u0430";
                            showMessage = true;
                        }
                        break;
                    default:
                        break;
                }
                if (showMessage) {
                    // Rename outcomes use dialog style 3, and all other messages use style 0.
                    if (previousScreen == 0x7 && (resultCode == 0x6 || resultCode == 0x5 || resultCode == 0x4 || resultCode == 0x3)) {
                        UiUtil.drawDialog(graphics, message, (byte) 0x3);
                        break;
                    }
                    UiUtil.drawDialog(graphics, message, (byte) 0x0);
                }
                return;
            }
            case 0xb:
                UiUtil.drawDialog(graphics, bottomText, (byte) 0x3);
                return;
            case 0xc: //输入密码界面
                // When opened from the list, the list and any popup stay visible behind the input
                // dialog.
                if (previousScreen == 0x7) {
                    drawSubState(graphics);
                    GameData.drawHorizontalArrows(graphics);
                    GameData.drawLeftArrow(graphics);
                }
                UiUtil.drawInfoDialog(graphics, prompt, textInput);
                // The warning banner stays up for 7 paints; on the 8th the counters reset and
                // normal drawing resumes.
                if (warningTimer == 0x1) {
                    String warning = getPrompt(true);
                    warnFrames++;
                    if (warnFrames < 0x8) {
                        graphics.setColor(3932168);
                        graphics.fillRect(0x14, 0xa0, 0x140, 0x28);
                        UiUtil.drawTextWithShadow(warning, 180 - GameData.smallFont.stringWidth(warning) / 2, 170, UiUtil.TOP_LEFT, -1, GameData.colorWhite, graphics);
                        return;
                    }
                    warnFrames = 0x0;
                    warningTimer = 0x0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a pair of triangles, each 5 px wide and 10 px tall, just outside a value of the given
     * width centred on centerX. For example, width 40 at centerX 100 puts the left tip at x 75 and
     * the right base at x 120.
     */
    private void drawArrows(int centerX, int y, int width, boolean focused) {
        int half = width >> 0x1;
        int leftX = centerX - half - 0x5;
        int rightX = centerX + half;
        arrowPhase++;
        arrowPhase %= 0xa;
        if (focused) {
            // pulse is 0 for phases 0 to 4 and 3 for phases 5 to 9, so focused arrows jump 3 px
            // outwards for half of each cycle.
            int pulse = arrowPhase / 0x5 * 0x3;
            leftX -= pulse;
            rightX += pulse;
        }
        graphics.setColor(GameData.colorPinkGrey);
        graphics.fillTriangle(leftX, y + 0x5, leftX + 0x5, y, leftX + 0x5, y + 0xa);
        graphics.fillTriangle(rightX, y, rightX, y + 0xa, rightX + 0x5, y + 0x5);
    }

    /**
     * Chooses the description for a field. Field 0 gets a fixed hint, field 1 the class
     * description and field 3 the sect title, while other fields keep the previous text.
     */
    private void setDescription(int fieldIndex, int valueIndex) {
        if (fieldIndex == 0x0) {
            descriptionText = "\u041d\u0438\u043a \u043d\u0435 \u0431\u043e\u043b\u0435\u0435 6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432";
        } else if (fieldIndex == 0x1) {
            descriptionText = classDescriptions[valueIndex];
        } else if (fieldIndex == 0x3) {
            descriptionText = GameTexts.sectTitles[valueIndex];
        }
        if (form != null) {
            FormTextBox label = (FormTextBox) form.getChild((byte) 0x4);
            // Empty text leaves the box unchanged. Otherwise pageCount is cleared before setText
            // and the marquee restarts on page 1.
            if (descriptionText != null && !"".equals(descriptionText)) {
                label.pageCount = 0;
                label.setText(descriptionText);
                resetMarquee();
            }
        }
    }

    /**
     * Restarts the description marquee: counter to 0 and page back to 1.
     */
    private void resetMarquee() {
        scrollTick = 0;
        if (form != null) {
            FormTextBox label = (FormTextBox) form.getChild((byte) 0x4);
            label.page = 0x1;
        }
    }

    /**
     * The size argument is not used; the role always draws with the fixed arguments 2 and 3.
     */
    private static void drawRoleIcon(Graphics graphics, int x, int y, RoleInfo data, byte size) {
        if (data != null) {
            data.draw(graphics, x, y, 0x2, 0x3);
        }
    }

    private void drawRoleRow(Graphics g, int x, int y, RoleInfo role, int color, boolean selected) {
        String name = role.roleName;
        String sect = GameTexts.sectNames[role.sectId];
        String level = new StringBuffer(String.valueOf(role.level)).append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c")
                .toString();
        String job = GameTexts.classNames[role.classId];

        // The role model is drawn at the fixed x 12, not at the x passed in.
        role.draw(g, 12, y + 2);
        UiUtil.drawImageClipped(GameData.jobIconImage, 12, y + 25, role.classId << 4, 0, 16, 16, g);
        g.setColor(16762624);
        UiUtil.drawTextWithShadow(name, 35, y + 2, 0, -1, color, g);
        UiUtil.drawTextWithShadow(sect, 280, y + 2, 0, -1, color, g);
        UiUtil.drawTextWithShadow(job, 35, y + 25, 0, -1, GameData.colorWhite, g);
        UiUtil.drawTextWithShadow(level, 150, y + 25, 0, -1, GameData.colorWhite, g);
        UiUtil.drawTextWithShadow(role.motto, 280, y + 25, 0, -1, GameData.colorWhite, g);
    }

    /**
     * Draws the header, a 60 px preview band for the selected role, and the list panel that ends
     * at y = 333.
     */
    private void drawRoleListScreen(Graphics g) {
        UiUtil.drawPanelFrame(0, 0, 360, UiUtil.topBarHeight, 2828325, g);
        UiUtil.drawTextWithShadow(listTitle, 180, 5, Graphics.TOP | Graphics.HCENTER, -1, 16762624, g);
        UiUtil.drawBox(0, UiUtil.topBarHeight, 360, 60, 0, g);
        int listTop = UiUtil.topBarHeight + 60;
        int listHeight = 333 - listTop;
        UiUtil.drawBox(0, listTop, 360, listHeight, 0, g);
        g.setColor(7802127);
        g.fillRect(5, listTop + 10, 350, 25);
        for (int col = 0; col < columnHeaders.length; col++) {
            UiUtil.drawTextWithShadow(columnHeaders[col], 25 + col * 130, listTop + 11, UiUtil.TOP_LEFT, 1968128, 16762624, g);
        }
        UiUtil.drawFooter("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f", "\u041d\u0430\u0437\u0430\u0434", g);
        byte count;
        // With an empty roleList (before any list reply), only the frame and footer are drawn.
        if ((count = (byte) roleList.size()) <= 0) {
            return;
        }
        RoleInfo selectedRole;
        try {
            // Guarded because selectedIndex can point past the end of the vector.
            selectedRole = (RoleInfo) roleList.elementAt(selectedIndex);
        } catch (Exception e) {
            selectedRole = null;
        }
        if (selectedRole != null) {
            drawRoleIcon(g, 180, 70, selectedRole, (byte) 0x3);
        }

        int[] range;
        // visibleRange gives the first and end indices to show; when the window ends before row 4
        // it is shifted by scrollOffset so it follows pointer scrolling.
        if ((range = InGameCanvas.visibleRange(4, 3, selectedIndex))[1] < 4) {
            range[0] += scrollOffset;
            range[1] += scrollOffset;
        }
        for (int i = range[0]; i < range[1]; i++) {
            RoleInfo entry = (RoleInfo) roleList.elementAt(i);
            if (selectedIndex == i) {
                // Rows are 58 px apart starting at y 125, the same grid update uses for taps.
                UiUtil.drawSmallBox(10, 125 + 58 * (i - range[0]), 340, 50, 0, g);
                if (entry != null) {
                    drawRoleRow(g, 10, 125 + 58 * (i - range[0]), entry, 16762624, false);
                    continue;
                }
                // An empty selected slot changes the footer to the create label, then falls
                // through to draw the create text in the row.
                UiUtil.drawFooter("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", g);
            } else if (entry != null) {
                drawRoleRow(g, 10, 125 + 58 * (i - range[0]), entry, 16762624, false);
                continue;
            }
            UiUtil.drawTextWithShadow("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", 20,
                    125 + 58 * (i - range[0]) + (50 - GameData.fontHeight) / 2, 0, -1, 16762624, g);
        }
        InGameCanvas.drawScrollBar(count, 3, selectedIndex, 360, listTop, listHeight - 2, g);
        UiUtil.drawCorners(0, listTop, 360, listHeight, g);
    }

    private void drawMenuScreen(Graphics g) {
        drawRoleListScreen(g);
        menu.draw(g);
    }

    /**
     * Draws the list, then the popup menu for sub-states 1 to 3, and for 2 and 3 a message dialog
     * on top.
     */
    private void drawSubState(Graphics g) {
        if (subState == 0x0) {
            drawRoleListScreen(g);
        } else if (subState == 0x1) {
            drawMenuScreen(g);
        } else if (subState == 0x2) {
            drawMenuScreen(g);
            UiUtil.drawDialog(g, "\u0418\u043c\u044f \u0437\u0430\u043d\u044f\u0442\u043e!", (byte) 0x3);
        } else if (subState == 0x3) {
            drawMenuScreen(g);
            UiUtil.drawDialog(g, "\u041d\u0435 \u0432\u0435\u0440\u043d\u044b\u0439 \u043d\u0438\u043a", (byte) 0x3);
        }
        // The session's error message overlays everything here; handleKey dismisses it on the next
        // key.
        if (session.messageVisible) {
            UiUtil.drawDialog(g, session.errorMessage, (byte) 0x1);
        }
    }

    /**
     * Receives text from the input form. On screen 3 it fills tabNames entry 0 or 1, chosen by
     * editField; on screen 12 it stores the delete text.
     */
    public final void setInput(String input) {
        if (screen == 0x3) {
            if (editField < 0x2) {
                GameData.tabNames[editField] = input;
            }
        } else if (screen == 0xc) {
            textInput = input;
        }
    }

    /**
     * Asks for creation data (message 18) with an empty body; the reply arrives in onResponse as
     * 0x12, the same id.
     */
    private void requestRoleInfo() {
        writer.reset();
        connection.send(18, writer.toBytes());
    }

    /**
     * Sends delete request 0x16 with the role id and the typed text, clearing resultCode so a
     * result screen waits for the reply.
     */
    private void requestDelete(int roleId, String password) {
        resultCode = 0x0;
        writer.reset();
        writer.write(roleId);
        writer.write(password);
        connection.send(0x16, writer.toBytes());
    }

    /**
     * Requests the role list (message 20) with a single boolean flag; the reply is parsed in
     * onResponse case 20.
     */
    final void requestRoleList(boolean createIfEmpty) {
        resultCode = 0x0;
        writer.reset();
        writer.write(createIfEmpty);
        connection.send(20, writer.toBytes());
    }

    /**
     * Dispatches a server reply by message id; the payload is read from reader, and the first
     * byte read is always a status code that picks the branch.
     */
    public final void onResponse(int messageId) {
        byte status;
        // Each case matches the id of the request that caused the reply.
        switch (messageId) {
            case 0x10: {
                // A successful create reuses the preview role for the chosen class and gender as
                // the new role. roleSlots must still be loaded here, or the lookup fails.
                if ((status = reader.readByte()) == 0x1) {
                    rolesLoaded = true;
                    createdCount++;
                    new RoleInfo();
                    int classIndex = Integer.parseInt(roleValues[0x1]);
                    int gender;
                    RoleInfo newRole;
                    if ((gender = Integer.parseInt(roleValues[0x2])) == 0x0) {
                        newRole = roleSlots[classIndex << 0x1];
                    } else {
                        newRole = roleSlots[(classIndex << 0x1) + 1];
                    }
                    // The reply supplies the id and motto, and the other fields come from the form
                    // values.
                    newRole.roleId = reader.readInt();
                    newRole.motto = reader.readString();
                    newRole.sectId = Byte.parseByte(roleValues[0x3]);
                    newRole.roleName = roleValues[0x0];
                    newRole.gender = Byte.parseByte(roleValues[0x2]);
                    // The new role takes the first empty list slot and becomes the selection; with
                    // no empty slot it is not listed.
                    for (int slot = 0; slot < roleList.size(); slot++) {
                        if (roleList.elementAt(slot) == null) {
                            roleList.setElementAt(newRole, slot);
                            selectedIndex = (byte) slot;
                            break;
                        }
                    }
                    // Switches to the list first, because setScreen clears resultCode and the code
                    // below sets it afterwards.
                    setScreen((byte) 0x7, (byte) 0x8);
                    if (roleSlots != null) {
                        for (int slot = 0; slot < roleSlots.length; slot++) {
                            // Frees every other preview but not the new role, which now lives in
                            // roleList.
                            if (roleSlots[slot] != null && roleSlots[slot] != newRole) {
                                roleSlots[slot].release();
                            }
                            roleSlots[slot] = null;
                        }
                        roleSlots = null;
                    }
                    roleValues[0x0] = "";
                    resultCode = 0x1;
                    activateButtons();
                    break;
                }
                // Create status mapping: 1 success, 4 gives result 2, 5 gives result 4, and any
                // other status gives result 3; for example, status 2 yields 3.
                if (status == 0x4) {
                    resultCode = 0x2;
                    activateButtons();
                    break;
                }
                if (status != 0x2 && status == 0x5) {
                    resultCode = 0x4;
                    activateButtons();
                    break;
                }
                resultCode = 0x3;
                activateButtons();
                return;
            }
            case 0x12: {
                if ((status = reader.readByte()) == 0x1) {
                    // The codec reads the preview roles from the reader; then two bytes follow,
                    // default sect first, then default class.
                    CharacterListCodec codec = new CharacterListCodec();
                    codec.readSlots(reader);
                    roleSlots = codec.slots();
                    int defaultSect = reader.readByte();
                    int defaultClass = reader.readByte();
                    // Resets the name and applies the server defaults. Gender keeps its previous
                    // value.
                    roleValues[0x0] = "";
                    roleValues[0x1] = String.valueOf(defaultClass);
                    roleValues[0x3] = String.valueOf(defaultSect);
                    editField = 0x0;
                    fieldValue = 0x0;
                    setDescription(editField, fieldValue);
                    resultCode = 0x1;
                    activateButtons();
                    subState = 0x0;
                } else {
                    resultCode = 0x2;
                    activateButtons();
                }
                // Opens the form in either case, with origin 7 so back returns to the list.
                setScreen((byte) 8, (byte) 7);
                return;
            }
            case 20: {
                if ((status = reader.readByte()) == 0x1) {
                    // Rebuilds the list as four empty slots, then fills them in reply order from
                    // index 0. A reply with more than four roles would make setElementAt throw.
                    pendingRoles.removeAllElements();
                    roleList.removeAllElements();
                    for (int index = 0; index < 0x4; index++) {
                        roleList.addElement(null);
                    }
                    CharacterListCodec codec = new CharacterListCodec();
                    codec.readRoles(reader);
                    RoleInfo[] roles = codec.roles();
                    for (int index = 0; index < roles.length; index++) {
                        roleList.setElementAt(roles[index], index);
                    }
                    resultCode = 0x1;
                    activateButtons();
                    break;
                }
                // List status mapping: 0 gives result 2, -1 gives 3, -2 gives -1, and any other
                // status leaves the loader waiting.
                if (status == 0x0) {
                    resultCode = 0x2;
                    activateButtons();
                    break;
                }
                if (status == -0x1) {
                    resultCode = 0x3;
                    activateButtons();
                    break;
                }
                if (status == -0x2) {
                    resultCode = -0x1;
                }
                return;
            }
            case 0x16: {
                if ((status = reader.readByte()) == 0x1) {
                    // The deleted role is the selected one, so selectedIndex must not change
                    // between sending the delete and getting this reply.
                    SettingsStore.confirmDelete(((RoleInfo) roleList.elementAt(selectedIndex)).roleId);
                    ((RoleInfo) roleList.elementAt(selectedIndex)).release();
                    roleList.setElementAt(null, selectedIndex);
                    createdCount--;
                    // 压缩列表：已有角色在前，空位补在后面
                    Vector compacted = new Vector();
                    int size = roleList.size();
                    for (int index = 0; index < size; index++) {
                        if (roleList.elementAt(index) != null) {
                            compacted.addElement(roleList.elementAt(index));
                        }
                    }
                    // Pads the compacted list back to the original size; elementAt throws for each
                    // missing index, which adds a null. For example, deleting index 2 of [A, null,
                    // C, D] gives [A, D, null, null].
                    for (int index = 0; index < size; index++) {
                        try {
                            compacted.elementAt(index);
                        } catch (Exception e) {
                            compacted.addElement(null);
                        }
                    }
                    roleList = compacted;
                    // After compaction the selection returns to the first row.
                    selectedIndex = 0;
                    session.showStatus("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0435\u043d");
                } else if (status == 0x0) {
                    session.showStatus("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
                } else if (status == 0x2) {
                    session.showStatus("\u041e\u0448\u0438\u0431\u043a\u0430 \u041f\u0430\u0440\u043e\u043b\u044c!");
                } else if (status == 0x65) {
                    // Status 0x65 carries its own message text in the reply.
                    session.showStatus(reader.readString());
                }
                // Every delete reply returns to the list with origin 11 and reports through the
                // session status instead of resultCode.
                setScreen((byte) 0x7, (byte) 0xb);
                return;
            }
            case GameSession.RENAME: {
                // Rename status mapping: 1 gives 6, -1 gives 3, -2 gives 4, -3 gives 5; the screen
                // 9 handlers read these codes for origin 7.
                if ((status = reader.readByte()) == 0x1) {
                    resultCode = 0x6;
                    activateButtons();
                    return;
                }
                if (status == -0x1) {
                    resultCode = 0x3;
                    activateButtons();
                    return;
                }
                if (status == -0x2) {
                    resultCode = 0x4;
                    activateButtons();
                    return;
                }
                if (status == -0x3) {
                    resultCode = 0x5;
                    activateButtons();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers the dialog tap area that consumeHitA and consumeHitB check. It is called whenever
     * a result or dialog becomes visible.
     */
    private static void activateButtons() {
        PointerInput.setHitArea(20, 166, 159, 38, 25);
    }

    /**
     * Clears the shared editor dialog and marks it closed, so no old text carries into the next
     * input.
     */
    private void closeInputDialog() {
        GameMIDlet.editorState.clearDialog();
        GameMIDlet.editorState.dialogOpen = false;
    }

    /**
     * Reuses one Alert and shows the message for 2000 ms.
     */
    public final void showAlert(String message, int timeout) {
        if (alert == null) {
            alert = new Alert("");
        }
        alert.setString(message);
        alert.setTimeout(2000);
        Display.getDisplay(session.midlet).setCurrent(alert);
    }

    /**
     * Replaces any previous text form with a new one holding the initial text, in rename or plain
     * mode, and makes it the current display.
     */
    private void showTextBox(String hint, String initial, boolean rename) {
        textBox = null;
        textBox = new TextInputForm(this, null, initial, rename);
        Display.getDisplay(session.midlet).setCurrent(textBox);
    }

    /**
     * Makes the in-game canvas the current display again, for example after a text form or alert
     * has been shown.
     */
    public final void returnToMain() {
        Display.getDisplay(session.midlet).setCurrent(session.midlet.inGameCanvas);
    }
}
