/**
 * Holds one slot's counts, text, state, rank and owning emitter.
 */
public final class ItemSlot {
	public int count;
	public short amount;
	String label;
	String tooltip;
	byte state = -1;
	byte rank = 1;
	boolean locked = false;
	public ParticleEmitter owner = null;
}
