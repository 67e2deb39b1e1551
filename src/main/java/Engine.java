/**
 * The world's clock as the player's walk reads it.
 */
final class Engine {
	/** Milliseconds a frame lasts (InGameCanvas pads each frame to 100 ms); a step is scaled by it against 100. */
	static int frameMillis = 100;
	/** Above 0 while a cursor is shown on the map; equipment effects are not started then. */
	static int cursorMode = 0;
}
