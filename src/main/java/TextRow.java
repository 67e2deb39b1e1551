/**
 * A game item whose constructor sets its tier to 1.
 */
public final class TextRow extends GameItem {
    public TextRow() {
        this.tier = 1;
    }
}
