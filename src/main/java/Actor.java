import javax.microedition.lcdui.Graphics;

/**
 * A character on the world map (player characters, NPCs): a widget at map pixel (index,
 * needsConfirm) that walks to a point, plays an action facing one of eight directions and can
 * show a speech bubble over its head.
 */
public abstract class Actor extends Widget {
	/** Directions, clockwise from north (y falling), as in PathMover's route codes. */
	public static final byte DIR_NORTH = 0;
	public static final byte DIR_NORTHEAST = 1;
	public static final byte DIR_EAST = 2;
	public static final byte DIR_SOUTHEAST = 3;
	public static final byte DIR_SOUTH = 4;
	public static final byte DIR_SOUTHWEST = 5;
	public static final byte DIR_WEST = 6;
	public static final byte DIR_NORTHWEST = 7;

	/** Milliseconds a speech bubble stays up after bubbleTime. */
	private static final int BUBBLE_MILLIS = 3000;
	/** Widest line of a speech bubble, in pixels. */
	private static final int BUBBLE_WIDTH = 100;

	public String name = "";
	public String idText = "";
	/** The player's money in copper (gold * 10000 + silver * 100 + copper). */
	public long gold;
	public boolean hasDialog = false;
	/** Movement state set by setMoveState: 0 standing, 1 walking. */
	public byte action = 0;
	/** Action played, set by setAction. */
	public byte anim = 0;
	public byte direction = DIR_SOUTH;
	/** Set by stepMove on each tick the actor moved. */
	public boolean pathPending = false;
	/** Walking speed in sixteenths of a pixel per tick. */
	public int baseSpeed = 32;
	/** Position in sixteenths of a pixel while walking. */
	public int nextX;
	public int nextY;
	private short destX;
	private short destY;
	/**
	 * Event handled during the walk: 4 applies pendingTarget as the speed, 5 nothing, 6 starts the
	 * effect.
	 */
	public byte eventCode = 0;
	/** Speed that event 4 applies. */
	public int pendingTarget;
	/** Ticks since the last startEffect. */
	public int effectTimer = 0;
	/** Ticks the current effect lasts; counted down by begin. */
	public int delay = 0;
	/** Flags set for the actor; NpcActor does not wander while flags[0] is set. */
	public boolean[] flags = new boolean[8];
	/** Pixels from the feet up to the top of the body; negative above the feet. */
	public short bodyHeight = 0;
	/** Non-zero while a speech bubble with bubbleText shows, since bubbleTime. */
	public byte bubbleFlag = 0;
	public long bubbleTime;
	public String bubbleText;

	/**
	 * Starts a walk to map pixel (x, y): the actor turns toward it and plays action anim until
	 * stepMove reaches it.
	 */
	public void moveTo(int x, int y, byte anim) {
		destX = (short) x;
		destY = (short) y;
		nextX = index << 4;
		nextY = needsConfirm << 4;
		setMoveState((byte) 1);
		setAction(anim, directionTo(x - index, y - needsConfirm));
	}

	// Direction of a step by (dx, dy); no step keeps the current direction.
	private byte directionTo(int dx, int dy) {
		if (dx == 0)
			return dy == 0 ? direction : dy < 0 ? DIR_NORTH : DIR_SOUTH;
		if (dy == 0)
			return dx > 0 ? DIR_EAST : DIR_WEST;
		if (dx > 0)
			return dy < 0 ? DIR_NORTHEAST : DIR_SOUTHEAST;
		return dy < 0 ? DIR_NORTHWEST : DIR_SOUTHWEST;
	}

	/**
	 * Moves one tick toward the end of the walk, at most baseSpeed sixteenths of a pixel on each
	 * axis, and sets pathPending if the actor moved; at the end point it does nothing.
	 */
	public void stepMove() {
		int dx = (destX << 4) - nextX;
		int dy = (destY << 4) - nextY;
		if (dx == 0 && dy == 0)
			return;
		nextX += dx > baseSpeed ? baseSpeed : dx < -baseSpeed ? -baseSpeed : dx;
		nextY += dy > baseSpeed ? baseSpeed : dy < -baseSpeed ? -baseSpeed : dy;
		index = (short) (nextX >> 4);
		needsConfirm = (short) (nextY >> 4);
		pathPending = true;
	}

	public void setMoveState(byte state) {
		action = state;
	}

	public void setAction(byte anim, byte direction) {
		this.anim = anim;
		this.direction = direction;
	}

	/**
	 * Starts the actor's effect, which lasts delay ticks.
	 */
	public void startEffect() {
		effectTimer = 0;
	}

	/**
	 * Sets the walking speed. The two flags are what callers pass (true, false in the present
	 * code); the actor does not use them.
	 */
	public void applyTarget(int speed, boolean now, boolean notify) {
		baseSpeed = speed;
	}

	/**
	 * Counts the effect ticks and marks the actor pressed while its feet are inside the camera's
	 * view; always 1.
	 */
	public byte begin() {
		super.begin();
		effectTimer++;
		if (delay > 0)
			delay--;
		pressed = index >= owner.offsetX && index < owner.offsetX + owner.width
				&& needsConfirm >= owner.offsetY && needsConfirm < owner.offsetY + owner.height;
		return 1;
	}

	public void drawShadow(Graphics g) {
	}

	public void drawBody(Graphics g) {
	}

	public void drawFocus(Graphics g) {
	}

	/**
	 * Draws text in a bubble over the actor's head while bubbleFlag is set; BUBBLE_MILLIS after
	 * bubbleTime the bubble is cleared instead.
	 */
	public void drawBubble(Graphics g, String text) {
		if (bubbleFlag == 0 || text == null)
			return;
		if (UiUtil.nowMillis() - bubbleTime > BUBBLE_MILLIS) {
			bubbleFlag = 0;
			bubbleText = null;
			return;
		}
		String[] lines = UiUtil.wrapText(text, BUBBLE_WIDTH, GameData.smallFont);
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, GameData.smallFont.stringWidth(lines[i]));
		int h = lines.length * GameData.fontHeight;
		int x = index - owner.offsetX - (w >> 1) - 3;
		int y = needsConfirm - owner.offsetY + bodyHeight - h - 8;
		g.setColor(0xffffff);
		g.fillRoundRect(x, y, w + 6, h + 4, 6, 6);
		g.setColor(0);
		g.drawRoundRect(x, y, w + 6, h + 4, 6, 6);
		for (int i = 0; i < lines.length; i++)
			UiUtil.drawText(lines[i], x + 3, y + 2 + i * GameData.fontHeight, g);
	}

	/**
	 * Also stops the actor and clears its name, events, flags and bubble, so it can be reused.
	 */
	public void reset() {
		super.reset();
		name = "";
		idText = "";
		hasDialog = false;
		action = 0;
		anim = 0;
		pathPending = false;
		eventCode = 0;
		effectTimer = 0;
		delay = 0;
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		bubbleFlag = 0;
		bubbleText = null;
	}
}
