import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One particle of an effect, kept in its emitter's lists (or the world's, World.place) by
 * layer and reused through a pool (obtain, recycle).
 */
final class Particle {
	private static final Vector pool = new Vector();
	Particle next;
	/** Low four bits: 2 stays with the emitter, 3 and 4 screen slots, 5 on the map. */
	byte type;
	/** Low four bits order the draw. */
	byte layer;
	int x;
	int y;
	private int life;
	private int stepX;
	private int stepY;
	private int cellCol;
	private int cellRow;
	private Context context;

	/** A particle from the pool, or a new one; the kind is the pool's only kind. */
	static Object obtain(byte kind) {
		// A pooled particle comes back with its old fields. init then sets every data field again.
		if (pool.isEmpty())
			return new Particle();
		Particle particle = (Particle) pool.lastElement();
		pool.removeElementAt(pool.size() - 1);
		return particle;
	}

	static void recycle(Particle particle) {
		pool.addElement(particle);
	}

	/** Data: type, layer, x, y, ticks to live, step x, step y, sheet column, sheet row. */
	final void init(ParticleEmitter emitter, Context context, byte[] data) {
		this.context = context;
		// Every value is a signed byte, so positions and steps start between -128 and 127, and
		// life is at most 127.
		type = data[0];
		layer = data[1];
		x = data[2];
		y = data[3];
		life = data[4];
		stepX = data[5];
		stepY = data[6];
		cellCol = data[7];
		cellRow = data[8];
	}

	/** Moves a step; false once its life is over. */
	final boolean update() {
		x += stepX;
		y += stepY;
		// Counts down before the test: life 1 ends after one update, and life 0 or less also ends
		// at once.
		return --life > 0;
	}

	final void reset() {
		next = null;
		context = null;
	}

	final void draw(Graphics g, int originX, int originY) {
		// Nothing is drawn until the context's sheet is loaded.
		if (context != null && context.sheet != null && context.sheet.isLoaded())
			context.sheet.drawCell(g, cellCol, cellRow, originX + x, originY + y, false, false);
	}
}
