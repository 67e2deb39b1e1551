import javax.microedition.lcdui.Graphics;

/**
 * Base of what stands on the world map (actors, props, effects): a map position, the world's tick
 * and the draw passes.
 */
public abstract class MapObject extends Asset {
	public byte kind;
	public byte align = 0;
	public byte depth = 0;
	/** Draw layer on the map: 1 props (MapProp), 3 player characters. */
	public byte layer;
	public boolean flipX = false;
	public boolean flipY = false;
	public short cellCol;
	public short cellRow;
	public short posX;
	public short posY;
	public World game;
	public MapObject prevLink = null;
	public MapObject nextLink = null;
	public MapObject upLink = null;
	public MapObject downLink = null;
	public short boundsLeft;
	public short boundsTop;
	public short boundsRight;
	public short boundsBottom;
	/**
	 * MapProp.begin reads this to decide whether to add the object to the world's visible list or
	 * remove it.
	 */
	public boolean inView = false;
	public boolean visible = true;
	public int lastTick;
	/**
	 * Holds one of the STATE_ values. MapProp sets STATE_PLACED once its bounds are known.
	 */
	public byte phase = 0;
	public static byte STATE_NONE = 0;
	public static byte STATE_SELECTED = 1;
	public static byte STATE_PLACED = 4;

	public MapObject() {
		visible = true;
	}

	/**
	 * Records the game's tick when the widget starts; the game must be set first.
	 */
	public byte begin() {
		lastTick = game.tick;
		return 1;
	}

	public abstract void drawShadow(Graphics graphics);

	public abstract void drawBody(Graphics graphics);

	public abstract void drawFocus(Graphics graphics);

	/**
	 * Clears position, links and press state; visibility and focusability are left as they are.
	 */
	public void reset() {
		posY = 0;
		posX = 0;
		cellRow = 0;
		cellCol = 0;

		downLink = null;
		upLink = null;
		prevLink = null;
		nextLink = null;

		inView = false;
		// Back at STATE_NONE, a reused MapProp recomputes its bounds before it is drawn again.
		phase = STATE_NONE;
	}
}
