/**
 * A clan skill as ClanMenu.readSkills reads it from a reply (225, 252, 106): its id, name, level,
 * kind and icon id. ClanMenu keeps them by the id's decimal string.
 */
public final class SkillInfo {
	public short id;
	public String name;
	/**
	 * Level and kind are single bytes, -128 to 127.
	 */
	public byte level;
	public byte kind;
	public short iconId;
}
