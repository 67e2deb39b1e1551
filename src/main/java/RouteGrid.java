/**
 * A grid that RoutePlanner searches: its width in cells (at most 50), whether diagonal steps are
 * allowed and which cells may be walked on.
 */
public interface RouteGrid {
	/**
	 * A byte, so never more than 127.
	 */
	byte getColumnCount();

	boolean allowsDiagonal();

	/**
	 * Both coordinates are bytes.
	 */
	boolean isPassable(byte col, byte row);
}
