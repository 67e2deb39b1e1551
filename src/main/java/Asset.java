/**
 * Base of everything placed on the world map: map items (AssetItem) and map objects (MapObject).
 */
public abstract class Asset {
	/**
	 * Object group set by each constructor: 1 player characters (PlayerActor), 2 NPCs (NpcActor), 4
	 * particle emitters (ParticleEmitter).
	 */
	public byte group;
}
