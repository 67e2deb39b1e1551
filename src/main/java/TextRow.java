public final class TextRow extends CharacterInfo {
    /**
     * Marks this row type with tier 1.
     */
    public TextRow() {
        this.tier = 1;
    }
}
