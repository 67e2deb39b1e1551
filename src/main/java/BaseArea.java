/**
 * Base of the areas read from resources: the map layers and the named entry tables.
 */
public abstract class BaseArea {
    /**
     * Empty here, so an area that keeps no state needs no override.
     */
    public void reset() {
    }
}
