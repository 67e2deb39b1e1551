/**
 * Static name tables of the world.
 */
public final class GameData2 {
	/** One code per flag in GameData.flags; the world data fills it. */
	public static String[] codes = {};
	/**
	 * Tags that NpcActor.getText appends in brackets to an NPC's name, indexed by the NPC data
	 * bytes above 5. No such table is in the code yet, so it is empty.
	 */
	public static String[] altNames = {};
	/** The icon sheet (ResourceCache context) of each item tier (GameItem.tier), and at 5 of the clan skills. */
	public static short[] flags = {32, 32, 32, 32, 32, 33};
	/**
	 * Clan ranks by number (ClanMenu): a lower number is a higher rank, 0 the leader; 0 and 1
	 * are officers.
	 */
	public static String[] rankNames = {
		"Глава", "Заместитель", "Старейшина", "Участник"
	};
}
