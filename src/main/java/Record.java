/**
 * Plain record of id, type, flags and name; index starts at -1.
 */
public final class Record {

	public int id;

	public byte type;

	public byte flags;

	public byte index;

	public String name;

	public Record() {
		index = -1;
	}
}
