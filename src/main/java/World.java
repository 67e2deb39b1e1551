import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game world and its camera: a grid (LayoutBox) whose offsetX and offsetY are the camera's
 * top left corner in map pixels, holding the actors on the map, the player's own actor, the game
 * session and the tick counter that map objects start from.
 */
public class World extends LayoutBox implements RouteGrid {
	/** World ticks so far; MapObject.begin records it. */
	public int tick;
	/** The player's own actor. */
	public Actor player;
	public GameSession session;
	/** Detail setting; below 5 an NPC's bubble icon is drawn with its blinking tag frame. */
	public byte detailLevel;
	/** Actors on the map, searched by findActor. */
	public Vector actors = new Vector();

	/**
	 * Returns the actor of that kind (MapObject.kind: 2 NPC, 3 player character) whose idText is id,
	 * or null.
	 */
	public final Actor findActor(int id, byte kind) {
		// idText holds the id as text, the way load writes it (String.valueOf of the short it
		// reads), so the number is compared as a string.
		String idText = String.valueOf(id);
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.kind == kind && idText.equals(actor.idText))
				return actor;
		}
		return null;
	}

	// The map the world shows: its layer, blocked cells, exits, props, effects and the camera.
	/** Map loaded (load), its layer and its blocked cells by row and column (1 blocks). */
	public int mapId = -1;
	public MapLayer map;
	private byte[][] blocks;
	/** Rows of the map; columnCount holds its columns. */
	public short rowCount;
	/** Exits (MapExit), props (MapProp) and running effects (ParticleEmitter) on the map. */
	public Vector exits = new Vector();
	public Vector props = new Vector();
	public Vector emitters = new Vector();
	/** Props whose bounds meet the view (MapProp.begin), drawn in that order. */
	private Vector visible = new Vector();
	/** Particles the effects hand over (place): two lists fixed on the screen and one on the map. */
	private Particle[] placed = new Particle[3];
	/** The view: camX, camY from its top left to the followed actor, and its edges in map pixels. */
	public int camX;
	public int camY;
	public int viewTop;
	/** Map pixel that placed map particles count from. */
	public int originX;
	public int originY;
	/** The actor the camera follows and the one selected (currentActor). */
	public Actor camera;
	public Actor selected;
	/** Map (screen) the player shows and the layer of the actor followed into it (PlayerActor.beginWalk). */
	public int screenId;
	/** A map layer laid out in blocks that follows the camera; -1 none (the present maps have none). */
	public int layoutIndex = -1;
	public TileLayer layout;

	public World() {
		setCellSize(16, 16);
		setBounds(0, 0, 360, 333);
		camX = halfWidth;
		camY = halfHeight;
	}

	/**
	 * Reads map id: its layer (MapLayer.load), then a byte for each cell, row by row (1 blocks),
	 * the exits (MapExit.read), the props (MapProp.load) and the NPCs, each a count byte first.
	 * An NPC is its id (short), name, position in map pixels (two shorts), walking state, frame
	 * sheet id (short), trigger, trigger action, speech and data bytes (a count, then the bytes).
	 */
	public final boolean load(int id) {
		InputStream stream = getClass().getResourceAsStream("/data/map/" + id);
		if (stream == null)
			return false;
		// A missing resource has already returned false above, before anything is dropped, so the
		// map on show stays.
		unload();
		try {
			DataInputStream in = new DataInputStream(stream);
			map = new MapLayer();
			if (!map.load(in))
				return false;
			// Set before the NPCs are read, since place copies mapId into each actor.
			mapId = id;
			columnCount = (short) map.dataWidth;
			rowCount = (short) map.dataHeight;
			// Indexed [row][col] and sized by the layer's data; isPassable reads it the same way.
			blocks = new byte[rowCount][columnCount];
			for (int row = 0; row < rowCount; row++)
				in.readFully(blocks[row]);
			// read gives -1 at the end of the stream, which the i > 0 test treats like a count of
			// 0; counts run from 0 to 255.
			for (int i = in.read(); i > 0; i--) {
				MapExit exit = new MapExit(this);
				exit.read(in);
				exits.addElement(exit);
			}
			for (int i = in.read(); i > 0; i--) {
				MapProp prop = new MapProp();
				prop.game = this;
				prop.load(in);
				props.addElement(prop);
			}
			for (int i = in.read(); i > 0; i--) {
				NpcActor npc = new NpcActor();
				npc.idText = String.valueOf(in.readShort());
				npc.name = in.readUTF();
				// Java evaluates arguments left to right, so the first short is x and the second
				// y.
				place(npc, in.readShort(), in.readShort());
				npc.state = in.readByte();
				npc.frameSheet = (FrameSheet) ResourceCache.acquire(ResourceCache.TYPE_SHEET, String.valueOf(in.readShort()), false);
				npc.trigger = in.readByte();
				npc.triggerState = in.readByte();
				npc.dialogText = in.readUTF();
				byte[] data = new byte[in.read()];
				in.readFully(data);
				// A count of 0 leaves the NPC with null data, not an empty array.
				npc.setData(data.length > 0 ? data : null);
			}
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Puts an actor on the map at map pixel (x, y), standing, shown from the next tick. */
	public final void place(Actor actor, int x, int y) {
		actor.game = this;
		actor.updateView(x, y);
		actor.clearMotion();
		actor.mapId = (short) mapId;
		actor.phase = MapObject.STATE_PLACED;
		// After unload the player is already listed, so placing it again doesn't list it twice.
		if (!actors.contains(actor))
			actors.addElement(actor);
	}

	/** Empties the map of everything but the player. */
	public final void unload() {
		if (map != null)
			map.reset();
		map = null;
		for (int i = 0; i < props.size(); i++)
			((MapProp) props.elementAt(i)).reset();
		props.removeAllElements();
		visible.removeAllElements();
		exits.removeAllElements();
		emitters.removeAllElements();
		actors.removeAllElements();
		// The player's actor outlives every map change.
		if (player != null)
			actors.addElement(player);
		selected = null;
		// Fresh lists, so particles of the old map are never updated or drawn again.
		placed = new Particle[3];
	}

	/** The selected actor, which the player walks to (PlayerActor.beginWalk). */
	public final Actor currentActor() {
		return selected;
	}

	/** Moves the view's top left to map pixel (x, y), kept on the map, and the map layer's windows with it. */
	public final void setCamera(int x, int y) {
		int mapWidth = columnCount * cellWidth;
		int mapHeight = rowCount * cellHeight;
		// The far edge is clamped first and 0 after, so a map smaller than the view sits at 0.
		// With 16-pixel cells, 40 columns make 640 pixels, and a 360 wide view keeps offsetX at
		// most 280. A 20 column map (320) gives -40, then 0.
		offsetX = x > mapWidth - width ? mapWidth - width : x;
		offsetY = y > mapHeight - height ? mapHeight - height : y;
		if (offsetX < 0)
			offsetX = 0;
		if (offsetY < 0)
			offsetY = 0;
		viewLeft = offsetX;
		viewRight = offsetX + width;
		viewTop = offsetY;
		viewBottom = offsetY + height;
		if (map != null) {
			map.offsetX = offsetX;
			map.offsetY = offsetY;
			map.viewLeft = offsetX;
			map.windowRight = viewRight;
			map.windowTop = offsetY;
			map.windowBottom = viewBottom;
			map.firstCol = offsetX / map.cellWidth;
			// End bounds are exclusive and one past the cell under the view's far edge, so a
			// partly shown cell is still drawn. With 16-pixel cells, offset 280 and viewRight 640
			// give firstCol 17 and endCol 41.
			map.endCol = viewRight / map.cellWidth + 1;
			map.firstRow = offsetY / map.cellHeight;
			map.endRow = viewBottom / map.cellHeight + 1;
		}
	}

	/** The exit that covers cell (col, row), or null. */
	public final MapExit exitAt(int col, int row) {
		for (int i = 0; i < exits.size(); i++) {
			MapExit exit = (MapExit) exits.elementAt(i);
			if (exit.contains(col, row))
				return exit;
		}
		return null;
	}

	public final byte getColumnCount() {
		// The cast keeps the low byte, so only counts up to 127 come back unchanged.
		return (byte) columnCount;
	}

	/**
	 * Routes step along rows and columns only.
	 */
	public final boolean allowsDiagonal() {
		return false;
	}

	/** Cells off the map block. */
	public final boolean isPassable(byte col, byte row) {
		// Before any map is loaded blocks is null and every cell blocks.
		return blocks != null && col >= 0 && row >= 0 && col < columnCount && row < rowCount && blocks[row][col] == 0;
	}

	public final void addVisible(MapProp prop, boolean shown) {
		visible.addElement(prop);
		prop.inView = shown;
	}

	public final void removeVisible(MapProp prop) {
		visible.removeElement(prop);
		prop.inView = false;
	}

	/** Takes a particle into list 0 or 1 (screen) or 2 (map), at the front. */
	public final void place(Particle particle, int list) {
		particle.next = placed[list];
		placed[list] = particle;
	}

	/** One tick: every actor, prop and effect moves on; finished effects and particles go. */
	public final void update() {
		tick++;
		for (int i = 0; i < actors.size(); i++)
			((Actor) actors.elementAt(i)).begin();
		for (int i = 0; i < props.size(); i++)
			((MapProp) props.elementAt(i)).begin();
		// Walked from the end, so removeElementAt doesn't shift an emitter not yet visited into an
		// index already passed.
		for (int i = emitters.size() - 1; i >= 0; i--) {
			ParticleEmitter emitter = (ParticleEmitter) emitters.elementAt(i);
			if (emitter.begin() == 0) {
				emitter.reset();
				emitters.removeElementAt(i);
			}
		}
		for (int list = 0; list < 3; list++) {
			Particle previous = null;
			Particle following;
			for (Particle particle = placed[list]; particle != null; particle = following) {
				// Read before reset and recycle hand the particle back for reuse.
				following = particle.next;
				if (particle.update()) {
					previous = particle;
					continue;
				}
				// A removed particle leaves previous where it was; the list head moves only while
				// the first particles go.
				if (previous == null) {
					placed[list] = following;
				} else {
					previous.next = following;
				}
				particle.reset();
				Particle.recycle(particle);
			}
		}
	}

	/** The map, then the props, the actors from the top of the map down, the effects and the particles. */
	public void paint(Graphics g) {
		if (map == null)
			return;
		map.paint(g);
		for (int i = 0; i < visible.size(); i++)
			((MapProp) visible.elementAt(i)).drawShadow(g);
		Vector order = new Vector();
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			int at = 0;
			// Insertion by posY; <= puts an actor after those with the same posY. Equal ones keep
			// their list order, and actors lower on the map are drawn over higher ones.
			while (at < order.size() && ((Actor) order.elementAt(at)).posY <= actor.posY)
				at++;
			order.insertElementAt(actor, at);
		}
		for (int i = 0; i < order.size(); i++) {
			Actor actor = (Actor) order.elementAt(i);
			actor.drawShadow(g);
			actor.drawBody(g);
			actor.drawFocus(g);
		}
		for (int i = 0; i < emitters.size(); i++)
			((ParticleEmitter) emitters.elementAt(i)).drawShadow(g);
		for (int list = 0; list < 3; list++) {
			// Lists 0 and 1 draw from the screen's corner. List 2 is shifted by its map origin
			// less the camera: originX 500 and offsetX 280 put it at x 220.
			int x = list == 2 ? originX - offsetX : 0;
			int y = list == 2 ? originY - offsetY : 0;
			for (Particle particle = placed[list]; particle != null; particle = particle.next)
				particle.draw(g, x, y);
		}
	}

	// The quick slots: SlotCache.releaseAll hands each slot's item back here.
	/** The item at that tier and index of the bag leaves its quick slot; the server is told. */
	public final void releaseSlot(byte tier, byte index) {
		// Reset so the packet carries just the two bytes, tier and index.
		session.writer.reset();
		session.writer.write(tier);
		session.writer.write(index);
		session.connection.send(GameSession.RELEASE, session.writer.toBytes());
	}
}
