/**
 * Searches a grid for a route with an A*-style search over at most 50 columns, using static tables
 * that every call reuses, which is why findRoute is synchronized. Costs and parent links are
 * bit-packed per cell in nodeCosts, closed cells are bits in visitedMasks, and the open list lives
 * in pathCols and pathRows, sorted so the lowest total cost sits at the end. The class also serves
 * as its own RouteGrid: a fixed 20 by 20 map without diagonal moves.
 */
public final class RoutePlanner implements RouteGrid {
	private static final long[] visitedMasks = new long[50];
	private static final int[] [] nodeCosts = new int[50][50];
	private static final byte[] pathCols = new byte[128];
	private static final byte[] pathRows = new byte[128];
	private static byte[][] blockedTiles;

	/**
	 * Returns comma-joined col,row pairs from the first step after the start through the goal, or
	 * null when the grid is null, start equals goal, the grid is wider than 50 or the goal is
	 * never reached.
	 */
	public static synchronized String findRoute(byte startCol, byte startRow, byte goalCol, byte goalRow, RouteGrid grid) {
		if (grid == null) {
			return null;
		} else if (startRow == goalRow && startCol == goalCol) {
			return null;
		} else {
			byte maxSteps;
			if ((maxSteps = grid.getColumnCount()) > 50) {
				return null;
			} else {
				StringBuffer buffer = new StringBuffer();
				short i;
				// The shared tables are zeroed so nothing from an earlier search leaks into this
				// one.
				for (i = 0; i < 50; i++) {
					visitedMasks[i] = 0L;
				}

				for (i = 0; i < 50; i++) {
					for (int j = 0; j < 50; j++) {
						nodeCosts[i][j] = 0;
					}
				}

				for (i = 0; i < 128; i++) {
					pathCols[i] = 0;
					pathRows[i] = 0;
				}

				boolean diagonalAllowed = grid.allowsDiagonal();
				boolean found = false;
				// The start node's parent is packed as (0,0); the backtrack loop ends at the start
				// node itself.
				setCost(startCol, startRow, packNode((byte) 0, (byte) 0, 0, heuristic(startCol, startRow, goalCol, goalRow)));
				int openCount = pushOpen(startCol, startRow, 0);

				while (!found && openCount > 0) {
					byte curCol = pathCols[openCount - 1];
					byte curRow = pathRows[openCount - 1];
					pathCols[openCount - 1] = 0;
					pathRows[openCount - 1] = 0;
					--openCount;
					int g = unpackG(nodeCosts[curRow][curCol]);
					// The popped cell is closed before its neighbours are examined, so it never
					// becomes an open node again.
					visitedMasks[curRow] = BitUtil.setBit(visitedMasks[curRow], true, curCol);

					for (byte row = (byte) (curRow - 1); !found && row <= curRow + 1; ++row) {
						for (byte col = (byte) (curCol - 1); !found && col <= curCol + 1; ++col) {
							// A neighbour must lie inside the column count and the fixed 20 rows,
							// be orthogonal unless diagonals are allowed, differ from the current
							// cell and be passable.
							if (col >= 0 && col < maxSteps && row >= 0 && row < 20 && (diagonalAllowed || col == curCol || row == curRow) && (col != curCol || row != curRow) && grid.isPassable(col, row)) {
								if (goalCol == col && goalRow == row) {
									buffer.append(String.valueOf(col)).append(",").append(String.valueOf(row));
									// walk the parent links back to the start node
									col = curCol;
									row = curRow;

									do {
										// The walk stops at the start cell, which is not part
										// of the route.
										if (col != startCol || row != startRow) {
											// Each earlier cell is prepended as "col,row,", then
											// that cell's packed parent picks the next one; when
											// the goal's neighbour is the start itself, the loop
											// exits at once and the route is just the goal.
											buffer.insert(0, ",").insert(0, String.valueOf(row)).insert(0, ",").insert(0, String.valueOf(col));
											int parent = nodeCosts[row][col];
											col = (byte) (parent & 63);
											row = (byte) (parent >> 6 & 63);
										}
									} while (col != startCol || row != startRow);

									found = true;
								} else if (!BitUtil.testBit(visitedMasks[row], col)) {
									int g2;
									// Straight steps cost 5 and diagonal ones 7, on the same scale
									// of 5 per cell as the heuristic.
									if (col != curCol && row != curRow) {
										g2 = g + 7;
									} else {
										g2 = g + 5;
									}

									boolean inOpen;
									// An open cell is updated only when this path gives it a lower
									// g; it is removed and pushed again so the list stays sorted.
									if (!(inOpen = isOpen(col, row, openCount)) || unpackG(col >= 0 && col < 50 && row >= 0 && row < 50 ? nodeCosts[row][col] : 0) > g2) {
										if (inOpen) {
											openCount = removeOpen(col, row, openCount);
										}

										setCost(col, row, packNode(curCol, curRow, g2, heuristic(col, row, goalCol, goalRow)));
										openCount = pushOpen(col, row, openCount);
									}
								}
							}
						}
					}
				}

				if (!found) {
					return null;
				} else {
					return buffer.toString();
				}
			}
		}
	}

	private static int heuristic(byte startCol, byte startRow, byte goalCol, byte goalRow) {
		// Manhattan distance times 5: from (2,3) to (5,7) it gives 5 × (3 + 4) = 35.
		return 5 * (Math.abs(goalCol - startCol) + Math.abs(goalRow - startRow));
	}

	// parent col in bits 0-5, parent row in bits 6-11, h in bits 12-21, g in bits 22-31
	private static int packNode(byte col, byte row, int g, int h) {
		// Any out-of-range part turns the whole value into 0, meaning parent (0,0) with g and h of
		// 0; parent (3,2), g 10 and h 35 pack to 3 | 2<<6 | 35<<12 | 10<<22.
		if (col < 50 && row < 50 && g >= 0 && g < 1024 && h >= 0 && h < 1024) {
			return col | row << 6 | h << 12 | g << 22;
		} else {
			return 0;
		}
	}

	private static int unpackF(int node) {
		return (node >> 12 & 1023) + unpackG(node);
	}

	private static int unpackG(int node) {
		return node >> 22 & 1023;
	}

	private static int pushOpen(byte col, byte row, int count) {
		// The list holds at most 128 cells; a push onto a full list is dropped and count comes
		// back unchanged.
		if (col >= 0 && col < 50 && row >= 0 && row < 50 && count < 128) {
			int f = unpackF(nodeCosts[row][col]);
			pathCols[count] = col;
			pathRows[count] = row;

			// Insertion step: the new cell moves toward the front past each entry with a smaller
			// f, keeping the array in descending f; on a tie it stays behind and is popped first.
			// Setting j to 0 ends the loop after the decrement.
			for (int j = count - 1; j >= 0; --j) {
				if (f > unpackF(nodeCosts[pathRows[j]][pathCols[j]])) {
					byte tmpCol = pathCols[j + 1];
					pathCols[j + 1] = pathCols[j];
					pathCols[j] = tmpCol;
					byte tmpRow = pathRows[j + 1];
					pathRows[j + 1] = pathRows[j];
					pathRows[j] = tmpRow;
				} else {
					j = 0;
				}
			}

			++count;
			return count;
		} else {
			return count;
		}
	}

	private static void setCost(byte col, byte row, int value) {
		if (col >= 0 && col < 50 && row >= 0 && row < 50) {
			nodeCosts[row][col] = value;
		}

	}

	private static boolean isOpen(byte col, byte row, int count) {
		for (int i = 0; i < count; ++i) {
			if (pathCols[i] == col && pathRows[i] == row) {
				return true;
			}
		}

		return false;
	}

	private static int removeOpen(byte col, byte row, int count) {
		boolean found = false;

		// Once the cell is found, each later entry swaps one place forward, carrying the cell to
		// the end where it is cleared; the rest keep their order, and an absent cell leaves count
		// unchanged.
		for (int j = 0; j < count; ++j) {
			if (found) {
				byte tmpCol = pathCols[j - 1];
				pathCols[j - 1] = pathCols[j];
				pathCols[j] = tmpCol;
				byte tmpRow = pathRows[j - 1];
				pathRows[j - 1] = pathRows[j];
				pathRows[j] = tmpRow;
			} else {
				found = pathCols[j] == col && pathRows[j] == row;
			}
		}

		if (found) {
			--count;
			pathCols[count] = 0;
			pathRows[count] = 0;
		}

		return count;
	}

	public final byte getColumnCount() {
		return 20;
	}

	public final boolean allowsDiagonal() {
		return false;
	}

	public final boolean isPassable(byte col, byte row) {
		// Indexed as [row][col]; any value above zero in the static table marks a blocked cell.
		if (blockedTiles[row][col] > 0) {
			return false;
		} else {
			return true;
		}
	}

	static {
		byte[][] blocks = new byte[20][];
		byte[] row;
		blocks[0] = new byte[20];
		blocks[1] = new byte[20];
		row = new byte[20];
		row[4] = 1;
		blocks[2] = row;
		row = new byte[20];
		row[4] = 1;
		row[12] = 1;
		blocks[3] = row;
		row = new byte[20];
		row[5] = 1;
		row[6] = 1;
		row[12] = 1;
		blocks[4] = row;
		row = new byte[20];
		row[5] = 1;
		row[12] = 1;
		row[13] = 1;
		blocks[5] = row;
		row = new byte[20];
		row[7] = 1;
		row[13] = 1;
		row[14] = 1;
		row[15] = 1;
		blocks[6] = row;
		row = new byte[20];
		row[2] = 1;
		row[3] = 1;
		row[4] = 1;
		row[5] = 1;
		row[7] = 1;
		row[8] = 1;
		row[9] = 1;
		row[10] = 1;
		row[12] = 1;
		blocks[7] = row;
		row = new byte[20];
		row[3] = 1;
		row[4] = 1;
		row[5] = 1;
		row[11] = 1;
		blocks[8] = row;
		row = new byte[20];
		row[4] = 1;
		row[9] = 1;
		row[10] = 1;
		blocks[9] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[15] = 1;
		row[16] = 1;
		row[17] = 1;
		row[18] = 1;
		blocks[10] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[15] = 1;
		blocks[11] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[15] = 1;
		blocks[12] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[15] = 1;
		blocks[13] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[15] = 1;
		blocks[14] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[12] = 1;
		row[13] = 1;
		row[14] = 1;
		blocks[15] = row;
		row = new byte[20];
		row[4] = 1;
		row[10] = 1;
		row[11] = 1;
		blocks[16] = row;
		row = new byte[20];
		row[4] = 1;
		blocks[17] = row;
		row = new byte[20];
		row[4] = 1;
		row[11] = 1;
		blocks[18] = row;
		row = new byte[20];
		row[4] = 1;
		row[11] = 1;
		blocks[19] = row;
		blockedTiles = blocks;
	}
}
