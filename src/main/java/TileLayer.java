/**
 * A layer of the map laid out in blocks of cells, whose visible window follows the player
 * (PlayerActor.updateView) while the world's layoutIndex names one.
 */
final class TileLayer {
	/**
	 * The class holds only fields. The code that uses it keeps them consistent with each other.
	 */
	int mapCols;
	int mapRows;
	int viewCols;
	int viewRows;
	int viewCol;
	int viewRow;
	int viewEndCol;
	int viewEndRow;
	int originCol;
	int originRow;
	int offsetCol;
	int offsetRow;
	/** Cells in a block across and down. */
	int cellWidth;
	int cellHeight;
	int blockCols;
	int blockRows;
	int blockViewCols;
	int blockViewRows;
	int blockCol;
	int blockRow;
	int blockEndCol;
	int blockEndRow;
}
