/*
 * acquire turns a type and id into a key such as "0/hero", reads the resource on a miss and counts
 * one more user. release counts down, and when the last user goes it drops the resource unless the
 * key was marked kept. keys maps each resource back to its key, so a holder can release by the
 * object alone.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The world's shared resources, read once from /data/res/<type>/<id> and counted by their users:
 * type 0 a tile sheet (TileSheet, first byte 0) or frame sheet (FrameSheet, first byte 1),
 * then animations, effect contexts and effect patterns. A resource acquired with keep stays when
 * its last user releases it.
 */
final class ResourceCache {
	static final byte TYPE_SHEET = 0;
	static final byte TYPE_ANIMATION = 1;
	static final byte TYPE_CONTEXT = 2;
	static final byte TYPE_PATTERN = 3;
	private static final Hashtable byKey = new Hashtable();
	private static final Hashtable keys = new Hashtable();
	private static final Hashtable users = new Hashtable();
	private static final Hashtable kept = new Hashtable();

	/** The resource, read on first use; null when it cannot be read. */
	static Object acquire(byte type, String id, boolean keep) {
		String key = type + "/" + id;
		Object resource = byKey.get(key);
		if (resource == null) {
			resource = read(type, id);
			// An unreadable resource is neither stored nor counted.
			if (resource == null)
				return null;
			byKey.put(key, resource);
			keys.put(resource, key);
		}
		Integer count = (Integer) users.get(key);
		// The first acquire stores 1, the next one 2, and so on.
		users.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
		if (keep)
			kept.put(key, key);
		return resource;
	}

	static void release(byte type, String id) {
		String key = type + "/" + id;
		Integer count = (Integer) users.get(key);
		// A key with no users is ignored.
		if (count == null)
			return;
		if (count.intValue() > 1) {
			users.put(key, new Integer(count.intValue() - 1));
		} else {
			users.remove(key);
			// A kept resource stays in byKey with no users, so a later acquire reuses it without
			// reading it again.
			if (kept.get(key) == null) {
				Object resource = byKey.get(key);
				byKey.remove(key);
				keys.remove(resource);
			}
		}
	}

	static void release(Object resource) {
		String key = (String) keys.get(resource);
		// The key is parsed back into its parts: its first character is the single-digit type and
		// the id starts after "d/".
		if (key != null)
			release((byte) (key.charAt(0) - '0'), key.substring(2));
	}

	private static Object read(byte type, String id) {
		try {
			// For example, type 1 and id "hero" read /data/res/1/hero.
			InputStream stream = ResourceCache.class.getResourceAsStream("/data/res/" + type + "/" + id);
			if (stream == null)
				return null;
			DataInputStream in = new DataInputStream(stream);
			Object resource;
			if (type == TYPE_SHEET) {
				// For a sheet, the first byte chooses the kind: 0 reads an image path followed by
				// cell width and height bytes.
				if (in.read() == 0) {
					resource = new TileSheet(UiUtil.loadImage(in.readUTF()), in.read(), in.read());
				} else {
					String image = in.readUTF();
					// A count byte, then six bytes per frame.
					byte[] frames = new byte[in.read() * 6];
					in.readFully(frames);
					resource = new FrameSheet(UiUtil.loadImage(image), frames);
				}
			} else if (type == TYPE_ANIMATION) {
				Animation animation = new Animation();
				animation.resourceId = id;
				animation.sheet = new TileSheet(UiUtil.loadImage(in.readUTF()), in.read(), in.read());
				animation.frameWidth = in.read();
				animation.frameHeight = in.read();
				animation.originX = in.readByte();
				animation.originY = in.readByte();
				animation.anchorMode = in.readByte();
				// A count byte gives the number of actions; each action is a frame-count byte
				// followed by three bytes per frame.
				animation.actions = new AnimationFrames[in.read()];
				for (int i = 0; i < animation.actions.length; i++) {
					AnimationFrames frames = new AnimationFrames();
					frames.animation = animation;
					frames.frameCount = in.readByte();
					frames.frames = new byte[frames.frameCount * 3];
					in.readFully(frames.frames);
					animation.actions[i] = frames;
				}
				resource = animation;
			} else if (type == TYPE_CONTEXT) {
				Context context = new Context();
				context.sheet = new TileSheet(UiUtil.loadImage(in.readUTF()), in.read(), in.read());
				resource = context;
			} else {
				Pattern pattern = new Pattern();
				// A frame-count byte, then for each frame a flag byte and a particle-count byte,
				// with each particle stored as a length byte followed by that many bytes.
				pattern.frameCount = in.read();
				pattern.frames = new byte[pattern.frameCount][][];
				pattern.frameFlags = new byte[pattern.frameCount];
				for (int i = 0; i < pattern.frameCount; i++) {
					pattern.frameFlags[i] = in.readByte();
					pattern.frames[i] = new byte[in.read()][];
					for (int j = 0; j < pattern.frames[i].length; j++) {
						pattern.frames[i][j] = new byte[in.read()];
						in.readFully(pattern.frames[i][j]);
					}
				}
				resource = pattern;
			}
			in.close();
			return resource;
		} catch (Exception e) {
			// Any read error yields null, so acquire caches nothing.
			e.printStackTrace();
			return null;
		}
	}
}
