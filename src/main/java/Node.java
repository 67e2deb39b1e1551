/*
 * A talent-tree node read from a binary stream and linked to its parents by name through a shared
 * NamedEntryTable. read fills the name, type, rarity, four stats and parent names. linkParents
 * then adds this node to the children of each parent found in the table, skipping names that are
 * not found, so parents must be registered first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Node {
	public String name;

	public String talentName;

	public short level;

	public byte type;

	public byte rarity;

	public byte count;

	public short cost;

	public short[] stats;

	public String[] parentNames;

	public Vector children;

	private NamedEntryTable registry;

	public Node(NamedEntryTable database) {
		this.talentName = "Талант";
		this.level = 1;
		this.type = 0;
		this.rarity = 0;
		this.count = 1;
		this.stats = null;
		this.parentNames = null;
		this.children = null;
		registry = database;
	}

	public final void linkParents() {
		if (parentNames == null)
			return;
		for (int i = 0; i < parentNames.length; i++) {
			Node targetParent;
			if ((targetParent = registry.getEntry(parentNames[i])) != null) {
				Node childNode = this;
				Node parentNode = targetParent;
				if (targetParent.children == null) {
					parentNode.children = new Vector();
				}
				parentNode.children.addElement(childNode);
			}
		}
	}

	public final void read(InputStream stream) throws IOException {
		// Names are the decimal text of a short id, so an id of 12 gives "12", and the lookups key
		// on that text.
		name = (String.valueOf(DataIO.readShort(stream)));
		type = ((byte)stream.read());
		rarity = ((byte)stream.read());
		stats = new short[4];
		for (int j = 0; j < 4; j++)
			stats[j] = DataIO.readShort(stream);
		// read returns -1 at the end of the stream, which makes the array allocation below throw.
		int parentCount = stream.read();
		parentNames = new String[parentCount];
		for (int k = 0; k < parentCount; k++)
			parentNames[k] = (String.valueOf(DataIO.readShort(stream)));
	}
}
