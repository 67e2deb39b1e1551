/**
 * The map point last tapped, in map pixels; a route loaded by PlayerActor.loadPath ends there.
 */
final class MapCursor {
	/**
	 * loadPath appends x and y, unscaled, as the route's last waypoint.
	 */
	static int x;
	static int y;
}
