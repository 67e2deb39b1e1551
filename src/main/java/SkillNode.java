/**
 * A cell of the clan skill tree (ClanMenu.selectedCell): its name and item id, its place in the
 * grid, the level it needs and the keys of the cells up, right, down and left of it (-1 none).
 */
public class SkillNode {
	public String name;
	public int itemId;
	public int column;
	public int row;
	public int requiredLevel;
	/**
	 * Kept in the order up, right, down, left. Each node gets its own array.
	 */
	public int[] neighbors = {-1, -1, -1, -1};
}
