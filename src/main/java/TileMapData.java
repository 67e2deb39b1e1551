/*
 * Holds a tile map's names, tile types, flags, ids, grid and heights plus a cache; reset empties
 * the cache and drops every array.
 */
import java.util.Hashtable;

public final class TileMapData
{
    public byte  kind;
    public String[]  names;
    public byte[] tileTypes;
    public byte[]   flags;
    public short[]   tileIds;
    public short[][]  tileGrid;
    public short[]  heights;
    public Hashtable cache;

    public final void reset() {
        this.cache.clear();
        this.names = null;
        this.tileTypes = null;
        this.flags = null;
        this.tileIds = null;
        this.tileGrid = null;
        this.heights = null;
    }
}
