/**
 * Holds an item's stats and flags and builds its display strings from name, level and bonus; a
 * level or bonus of zero or below adds nothing to the text.
 */
public class GameItem {
	public boolean flagged = false;
	public byte tier;
	public int cost;
	public short weight;
	public String name = "";
	public short iconId;
	public byte stars;
	public short level = 0;
	public boolean hidden = false;
	public boolean usable = true;
	public boolean locked = false;
	public byte slot;
	public byte bonus = 0;
	public boolean visible = true;
	public byte ordinal = 0;
	public boolean special = false;

	/**
	 * Level comes before bonus: name "Sword", level 3 and bonus 2 give "Sword(3Ур)+2".
	 */
	public final String getDisplayName() {
		String displayName = this.name;
		if (this.level > 0) {
			displayName = (new StringBuffer()).append(displayName).append("(").append(this.level).append("Ур)").toString();
		}

		if (this.bonus > 0) {
			displayName = (new StringBuffer()).append(displayName).append("+").append(this.bonus).toString();
		}

		return displayName;
	}

	public final String getNameWithBonus() {
		String text = this.name;
		if (this.bonus > 0) {
			text = new StringBuffer(String.valueOf(text)).append("+").append(this.bonus).toString();
		}

		return text;
	}

	/**
	 * True only when the given level reaches this item's level and usable is set; a required level
	 * of 5 against item level 5 passes.
	 */
	public final boolean isUnlockedAt(int requiredLevel) {
		boolean unlocked = false;
		if (requiredLevel >= this.level && this.usable) {
			unlocked = true;
		}

		return unlocked;
	}
}
