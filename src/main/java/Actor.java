import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the world map (player characters, NPCs): a map object at map pixel (posX,
 * posY) that walks to a point, plays an action facing one of eight directions and can
 * show a speech bubble over its head.
 */
public abstract class Actor extends MapObject {
	/** Directions, clockwise from north (y falling), as in PlayerActor's route codes. */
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
	public long money;
	public boolean hasDialog = false;
	/** Movement state set by setMode: 0 standing, 1 walking. */
	public byte action = 0;
	/** Action played, set by setAnim. */
	public byte anim = 0;
	public byte facing = DIR_SOUTH;
	/** Set by stepMove on each tick the actor moved. */
	public boolean moved = false;
	/** Walking speed in sixteenths of a pixel per tick. */
	public int baseSpeed = 32;
	/** Position in sixteenths of a pixel while walking. */
	public int nextX;
	public int nextY;
	private short destX;
	private short destY;
	/**
	 * Event handled during the walk: 4 applies pendingSpeed as the speed, 5 nothing, 6 starts the
	 * effect; the player's walk also uses 3 (to the target) and 99 (along a route), 0 standing.
	 */
	public byte stage = 0;
	/** Speed that event 4 applies. */
	public int pendingSpeed;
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
		// Walk position is kept in sixteenths of a pixel: posX 10 becomes 160, so stepMove can
		// move by fractions of a pixel.
		nextX = posX << 4;
		nextY = posY << 4;
		setMode((byte) 1);
		// Facing is chosen once from the whole offset and does not change during the walk.
		setAnim(anim, directionTo(x - posX, y - posY));
	}

	// Direction of a step by (dx, dy); no step keeps the current facing.
	private byte directionTo(int dx, int dy) {
		// A zero offset keeps the current facing, so moveTo onto the actor's own spot does not
		// turn it.
		if (dx == 0)
			return dy == 0 ? facing : dy < 0 ? DIR_NORTH : DIR_SOUTH;
		if (dy == 0)
			return dx > 0 ? DIR_EAST : DIR_WEST;
		if (dx > 0)
			return dy < 0 ? DIR_NORTHEAST : DIR_SOUTHEAST;
		return dy < 0 ? DIR_NORTHWEST : DIR_SOUTHWEST;
	}

	/**
	 * Moves one tick toward the end of the walk, at most baseSpeed sixteenths of a pixel on each
	 * axis, and sets moved if the actor moved; at the end point it does nothing.
	 */
	public void stepMove() {
		moved = false;
		// Remaining distance in sixteenths. From posX 10 to x 20 at baseSpeed 32 there are 160 to
		// go: five ticks of 32 sixteenths, 2 pixels each.
		int dx = (destX << 4) - nextX;
		int dy = (destY << 4) - nextY;
		if (dx == 0 && dy == 0)
			return;
		// Each axis is clamped on its own, so a walk runs diagonally until one axis is done, then
		// straight along the other.
		nextX += dx > baseSpeed ? baseSpeed : dx < -baseSpeed ? -baseSpeed : dx;
		nextY += dy > baseSpeed ? baseSpeed : dy < -baseSpeed ? -baseSpeed : dy;
		// The fraction is dropped: nextX 175 gives pixel 10.
		posX = (short) (nextX >> 4);
		posY = (short) (nextY >> 4);
		moved = true;
	}

	public void setMode(byte state) {
		action = state;
		// moveStep follows baseSpeed only here; setSpeed does not touch it, so a speed change
		// reaches moveStep at the next setMode.
		moveStep = state == 1 ? baseSpeed : 0;
	}

	public void setAnim(byte anim, byte facing) {
		this.anim = anim;
		this.facing = facing;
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
	public void setSpeed(int speed, boolean now, boolean notify) {
		baseSpeed = speed;
	}

	/**
	 * Counts the effect ticks and marks the actor inView while its feet are inside the camera's
	 * view; always 1.
	 */
	public byte begin() {
		// super.begin runs before the counters; delay counts down to 0 and stops there.
		super.begin();
		effectTimer++;
		if (delay > 0)
			delay--;
		// Only the feet point is tested, against the half-open view from offset to offset + size,
		// so an actor whose feet are just off screen is not inView.
		inView = posX >= game.offsetX && posX < game.offsetX + game.width
				&& posY >= game.offsetY && posY < game.offsetY + game.height;
		return 1;
	}

	public void drawShadow(Graphics g) {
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
		// Expiry is checked only when drawn, so a bubble that is not drawn keeps bubbleFlag set
		// past BUBBLE_MILLIS.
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
		// The box is w + 6 wide, 3 pixels each side, centred on the feet, and sits 8 pixels above
		// bodyHeight. Two lines at fontHeight 12 make h 24 and a box 28 high.
		int x = posX - game.offsetX - (w >> 1) - 3;
		int y = posY - game.offsetY + bodyHeight - h - 8;
		g.setColor(GameData.colorWhite);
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
		// MapObject's reset runs first, then the actor's own fields.
		super.reset();
		name = "";
		idText = "";
		hasDialog = false;
		action = 0;
		anim = 0;
		moved = false;
		stage = 0;
		effectTimer = 0;
		delay = 0;
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		bubbleFlag = 0;
		bubbleText = null;
	}

	// The player's walking (PlayerActor): its state, the map checks and the effects drawn with it.
	/**
	 * For each facing, the headings a controlled walk tries in order: straight on, the diagonal
	 * and the side to its right, then to its left.
	 */
	public static final byte[][] moveTables = new byte[8][];
	public static final byte[] oppositeDirs = new byte[8];
	static {
		for (int f = 0; f < 8; f++) {
			// Headings wrap with & 7: north (0) tries 0, 1, 2, 7, 6; northwest (7) tries 7, 0, 1,
			// 6, 5.
			moveTables[f] = new byte[]{(byte) f, (byte) ((f + 1) & 7), (byte) ((f + 2) & 7), (byte) ((f + 7) & 7), (byte) ((f + 6) & 7)};
			// The opposite heading is four steps round: west (6) gives east (2).
			oppositeDirs[f] = (byte) ((f + 4) & 7);
		}
	}
	/** Draw order among actors of one layer. */
	public byte priority;
	/** Map (screen) the actor is on. */
	public short mapId;
	public boolean alive = true;
	/** Set by an effect frame (ParticleEmitter) on its host. */
	public boolean queued;
	/** 1 while the player walks by keys or along a route (PlayerActor), 0 while it follows. */
	public byte walkPhase;
	/** Set by the actor's states; while blocked[6] is set no equipment effect starts (PlayerActor). */
	public boolean[] blocked = new boolean[8];
	public int substage;
	public int waiting;
	/** The actor's frames (drawBody); slotGrid holds the layers of the equipment slots. */
	public FrameSheet frameSheet;
	public FrameSheet[][] slotGrid;
	/** Action code of each equipment slot (applySlotCode). */
	public short[] slotRows;
	public boolean hasSlots;
	public byte slotMode;
	/** A controlled step: its size (set by setMode), the step taken and whether diagonals are tried. */
	public int moveStep;
	public int dx;
	public int dy;
	public boolean diagonal;
	/** Milliseconds since the position was last sent. */
	public int millisSinceSent;
	/** Item to use on the target when it is reached; -1 none. */
	public int pendingItem = -1;
	/** The map cell under the actor (updateView). */
	public int col;
	public int row;
	public Vector messages = new Vector();
	public Vector queue = new Vector();
	public Actor target;
	public Image spriteA;
	public Image spriteB;
	public Image imageA;
	public Image imageB;
	public boolean active = true;
	/** Offsets of the body from the feet, added where effects are drawn. */
	public int drawX;
	public int drawY;

	/** Puts the actor at map pixel (x, y) and on the cell under it. */
	protected void updateView(int x, int y) {
		posX = (short) x;
		posY = (short) y;
		destX = (short) x;
		destY = (short) y;
		// Cell under the feet by integer division; x 37 with cellWidth 16 gives column 2.
		col = x / game.cellWidth;
		row = y / game.cellHeight;
	}

	/** 0 when map pixel (x, y) may be walked on, 1 where the map blocks or ends. */
	protected int checkEncounter(int x, int y) {
		// Negative coordinates are caught first, since integer division truncates toward zero and
		// -5 / cellWidth would give cell 0.
		if (x < 0 || y < 0)
			return 1;
		return game.isPassable((byte) (x / game.cellWidth), (byte) (y / game.cellHeight)) ? 0 : 1;
	}

	/** Stops the walk where the actor stands. */
	public void clearMotion() {
		setMode((byte) 0);
		// The fine position is set back to the standing pixel, so the next walk starts where the
		// actor stopped.
		nextX = posX << 4;
		nextY = posY << 4;
		moved = false;
		stage = 0;
	}

	/** Drops the frames the actor holds. */
	public void clearCaches() {
		frameSheet = null;
		slotGrid = null;
	}

	/** Keeps the action code of an equipment slot. */
	public void applySlotCode(short code, int slot) {
		slotRows[slot] = code;
	}

	/** A menu key on the actor; the actor itself does nothing with it. */
	public void handleMenuKey(short mainPart, short subPart, short fullAction) {
	}

	/** The body: the frame of the facing, stepping between two frames while walking. */
	public void drawBody(Graphics g) {
		if (frameSheet != null && frameSheet.isLoaded())
			paintEffects(g, frameSheet, 0, (facing >> 1) * 2 + (action == 1 ? (game.tick >> 1) & 1 : 0), anim, 0, 0, 0, (byte) 0);
	}

	/** Draws frame frameIndex of animData at (x, y) from the actor's feet; bit 1 of flags mirrors across, bit 0 down. */
	public void paintEffects(Graphics g, FrameSheet animData, int animIndex, int frameIndex, int animCode, int animIndex2, int x, int y,
			byte flags) {
		// drawX and drawY are added to every frame, so they shift the body and effects alike.
		animData.drawFrame(g, frameIndex, posX - game.offsetX + x + drawX, posY - game.offsetY + y + drawY, (flags & 2) != 0,
				(flags & 1) != 0, flags);
	}

	/** Starts the effect of pattern patternId with the particles of contextId at the actor, after delay ticks. */
	public ParticleEmitter spawnEmitter(int patternId, int contextId, int delay, int x, int y) {
		// Resources are keyed by the id's decimal text; with no pattern no emitter is made and
		// null is returned.
		Pattern pattern = (Pattern) ResourceCache.acquire(ResourceCache.TYPE_PATTERN, String.valueOf(patternId), false);
		if (pattern == null)
			return null;
		ParticleEmitter emitter = new ParticleEmitter();
		emitter.init(this, pattern, (Context) ResourceCache.acquire(ResourceCache.TYPE_CONTEXT, String.valueOf(contextId), false), delay);
		// (x, y) offsets the emitter from the actor's feet.
		emitter.posX = (short) (posX + x);
		emitter.posY = (short) (posY + y);
		game.emitters.addElement(emitter);
		return emitter;
	}
	// The player's clan fields (ClanMenu): clan id (-1 none), title, code, rank (-1 none, 0 the
	// leader), contribution.
	public int clanId = -1;
	public String clanTitle = "";
	public String clanCode = "";
	public byte clanRank = -1;
	public int contribution;
}
