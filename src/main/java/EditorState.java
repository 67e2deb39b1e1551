/**
 * Shared text editor state (GameMIDlet.editorState). The focused InputField hands its text here
 * and draws its caret at caretPosition; the typing itself is done on native forms (AccountForm,
 * DataEntryForm, TextInputForm), whose results are written back into the field. It also holds the
 * open/ready state of the shared input dialog that RoleCreationScreen shows.
 */
public final class EditorState {
	/** True while an InputField is focused. */
	boolean active = false;

	/** While false, up and down stay in a mode-0 InputField instead of moving the focus. */
	boolean navigationEnabled = true;

	boolean dialogOpen = false;

	/** Set once the dialog has its text, so its keys may be acted on. */
	boolean dialogReady = false;

	private int caret = 0;

	/**
	 * Starts editing text with the caret after its last character.
	 */
	public final void setText(String text) {
		// text must not be null; "abc" puts the caret at 3.
		caret = text.length();
	}

	/**
	 * Index in the edited text before which the caret is drawn.
	 */
	public final int caretPosition() {
		return caret;
	}

	public final void stopEditing() {
		// Only the caret is reset; active is left to the caller.
		caret = 0;
	}

	/**
	 * The dialog draws its own text; setting it makes the dialog ready for keys.
	 */
	public final void setDialogText(String text) {
		// The text itself is not kept.
		dialogReady = true;
	}

	public final void clearDialog() {
		dialogReady = false;
	}
}
