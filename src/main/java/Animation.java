import javax.microedition.lcdui.Graphics;

/**
 * A shared animation of a map object (MapProp): its actions, each a run of cells of one tile
 * sheet (AnimationFrames), played by the world's tick.
 */
final class Animation {
	String resourceId;
	TileSheet sheet;
	AnimationFrames[] actions;
	/** The world's tick while attached; AnimationFrames picks its frame by it. */
	int frameCounter;
	int frameWidth;
	int frameHeight;
	int originX;
	int originY;
	/** 0 draws from the cell's corner, otherwise from its centre (MapProp). */
	byte anchorMode;

	final boolean isReady() {
		return sheet != null && sheet.isLoaded();
	}

	final void attach(World world) {
		// frameCounter keeps the tick at the moment of attaching; it is not advanced here.
		frameCounter = world.tick;
	}

	final void detach() {
	}

	/** Draws the current frame of an action with its top left at (x, y); palette is not used. */
	final void draw(Graphics g, int action, int x, int y, boolean flipX, boolean flipY, Object palette, byte flags) {
		// isReady is not checked here; action must index into actions.
		actions[action].draw(g, x, y, flipX, flipY);
	}
}
