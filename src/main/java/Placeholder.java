final class Placeholder {

    /**
     * The game state argument is accepted and ignored.
     */
    public Placeholder(final GameState obj) {
        super();
    }
}
