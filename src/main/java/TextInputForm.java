/*
 * Text entry screen for the role-creation screen: OK hands the text back to the owner, and Back
 * only returns to the main view. With no label the form asks for a name and rejects blank input
 * with a two-second alert. It then either renames the selected role through the session or stores
 * the name as the first role value. With a label, the trimmed text goes to owner.setInput instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class TextInputForm extends Form implements CommandListener {
	private Command okCommand;

	private Command backCommand;

	private RoleCreationScreen owner;

	private TextField inputField;

	private boolean renameRole;

	private String fieldLabel = null;

	public TextInputForm(RoleCreationScreen owner, String label,
			String initial, boolean renameRole) {
		super("Введите:");
		this.owner = owner;
		okCommand = new Command("ОК", Command.OK, 1);
		backCommand = new Command("Назад", Command.CANCEL, 1);
		fieldLabel = label;
		if (fieldLabel == null) {
			// renameRole is stored only when there is no label, so the labelled form always sees
			// false.
			this.renameRole = renameRole;

			// Names are capped at 6 characters.
			inputField = new TextField("Введите имя:", initial, 6, TextField.ANY);
		} else
			inputField = new TextField(fieldLabel, initial, 6, TextField.ANY);
		append(inputField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * The caller sets the field's maximum size and input constraints; the label is also the form
	 * title, and a non-null label sends OK to setInput.
	 */
	public TextInputForm(RoleCreationScreen owner, String label,
			String initial, int maxSize, int flags) {
		super(label);
		this.owner = owner;
		okCommand = new Command("ОК", Command.OK, 1);
		backCommand = new Command("Назад", Command.CANCEL, 1);
		fieldLabel = label;
		inputField = new TextField(label, initial, maxSize, flags);
		append(inputField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			if (fieldLabel == null) {
				// Only the blank check trims; the name that is stored or sent keeps any
				// surrounding spaces.
				if ((inputField.getString().trim()).equals("")) {
					owner.showAlert("Введите характер:", 2000);
					return;
				} else {
					// The renameRole path renames the current role and switches screens before
					// returnToMain runs.
					if (renameRole) {
						owner.session.sendRename(inputField.getString(), owner
								.getSelectedRole().roleId);
						owner.setScreen((byte)9,
								(byte)7);
					} else
						owner.roleValues[0] = inputField.getString();
				}
			} else {
				owner.setInput(inputField.getString().trim());
			}
			owner.returnToMain();
		} else if (command == backCommand)
			owner.returnToMain();
	}
}
