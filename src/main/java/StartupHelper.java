/**
 * Takes an EditorState but keeps nothing; the constructor is empty.
 */
final class StartupHelper {
	public StartupHelper(EditorState editorState) {
	}
}
