/**
 * Public mutable cell record; row, column and id default to -1.
 */
public class Cell {
	public int row = -1;
	public int column = -1;
	public short length = 6;
	public byte kind = 0;
	public short id = -1;
}
