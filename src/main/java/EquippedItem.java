/**
 * EquippedItem starts at tier2 1 and tier 0 with both states cleared.
 */
public final class EquippedItem extends GameItem {

	public short actionCode;

	public byte tier2;

	public byte stateA;

	public byte stateB;

	public byte extra;

	public EquippedItem() {
		tier2 = 1;
		stateA = 0;
		stateB = 0;
		// tier comes from GameItem; extra and actionCode keep the default 0.
		tier = 0;
	}
}
