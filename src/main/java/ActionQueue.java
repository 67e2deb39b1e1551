import java.util.Vector;

/**
 * The game world and its camera: a grid (LayoutBox) whose offsetX and offsetY are the camera's
 * top left corner in map pixels, holding the actors on the map, the player's own actor, the game
 * session and the tick counter that widgets start from.
 */
public class ActionQueue extends LayoutBox {
	/** World ticks so far; Widget.begin records it. */
	public int tick;
	/** The player's own actor. */
	public Actor player;
	public GameSession session;
	/** Detail setting; below 5 an NPC's bubble icon is drawn with its blinking tag frame. */
	public byte detailLevel;
	/** Actors on the map, searched by findActor. */
	public Vector actors = new Vector();

	/**
	 * Returns the actor of that kind (Widget.kind: 2 NPC, 3 player character) whose idText is id,
	 * or null.
	 */
	public final Actor findActor(int id, byte kind) {
		String idText = String.valueOf(id);
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.kind == kind && idText.equals(actor.idText))
				return actor;
		}
		return null;
	}
}
