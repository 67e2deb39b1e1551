import javax.microedition.lcdui.Graphics;

/**
 * Base widget; the four links form the navigation graph between widgets.
 */
public abstract class Widget extends Asset {
	public byte kind;
	public byte align = 0;
	public byte depth = 0;
	/** Draw layer on the map: 1 props (Monster), 3 player characters. */
	public byte layer;
	public boolean focusable = false;
	public boolean enabled = false;
	public short x;
	public short y;
	public short index;
	public short needsConfirm;
	public ActionQueue game;
	public Widget prevLink = null;
	public Widget nextLink = null;
	public Widget upLink = null;
	public Widget downLink = null;
	public short xOffset;
	public short yOffset;
	public short widthHint;
	public short heightHint;
	public boolean pressed = false;
	public boolean visible = true;
	public int lastTick;
	public byte phase = 0;
	public static byte STATE_NONE = 0;
	public static byte STATE_SELECTED = 1;
	public static byte STATE_FOCUSED = 4;

	public Widget() {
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
		needsConfirm = 0;
		index = 0;
		y = 0;
		x = 0;

		downLink = null;
		upLink = null;
		prevLink = null;
		nextLink = null;

		pressed = false;
		phase = 0;
	}
}
