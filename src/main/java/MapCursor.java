/**
 * The map point last tapped, in map pixels; a route loaded by PathMover.loadPath ends there.
 */
final class MapCursor {
	static int counter;
	static int scrollY;
}
