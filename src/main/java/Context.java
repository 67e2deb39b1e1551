/**
 * What an effect's particles are drawn from: a tile sheet whose cells they show.
 */
final class Context {
	TileSheet sheet;

	/** Puts the sheet's cell of each id, as an image of its own, into images under the id's text; returns images. */
	final java.util.Hashtable loadInto(short[] ids, java.util.Hashtable images) {
		for (int i = 0; i < ids.length; i++) {
			// Keys are the decimal text of each id; a repeated id replaces the earlier image.
			images.put(String.valueOf(ids[i]), sheet.cellImage(ids[i]));
		}
		return images;
	}
}
