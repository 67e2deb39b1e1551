/**
 * Holds one loaded chunk's text, flag and numeric fields plus several optional arrays; clearData
 * drops the strings and arrays to null but leaves grid and every numeric and flag field as they
 * are.
 */
public final class ChunkData {
	String name;
	String description;
	byte kind;
	int value;
	short level;
	byte flags;
	boolean active = false;
	boolean enabled;
	boolean visible;
	int index;
	int size;
	byte[] scriptData = null;
	String[] scriptLines = null;
	byte[] iconData = null;
	String[] iconNames = null;
	short[][] grid = null;
	String[] labels = null;
	byte[] rawData = null;
	byte[] extraData = null;
	String[] extraNames = null;

	public final void clearData() {
		this.scriptData = null;
		this.scriptLines = null;
		this.name = null;
		this.description = null;
		this.labels = null;
		this.rawData = null;
		this.extraData = null;
		this.extraNames = null;
		this.iconNames = null;
		this.iconData = null;
	}
}
