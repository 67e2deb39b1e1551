/**
 * Holds no state; the editor state passed in is ignored.
 */
final class Placeholder {

    public Placeholder(final EditorState obj) {
        super();
    }
}
