/*
 * Tracks up to six equipped items in primarySlots, each with the bag index it came from, plus six
 * secondary items. Adding a primary item copies its icon image from the owner session's cache into
 * a local imageCache. Removing it hands the image back to the owner cache if that cache lacks it,
 * and drops the local copy once no other primary slot shows the same icon. addSecondary asks the
 * icon-sheet Context for the item's tier to load its icon into pendingCache. clear empties every
 * table.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SlotCache
{
    public GameItem[] primarySlots;
    
    public GameItem[] secondarySlots;
    
    private byte[] bagIndices;
    
    private Hashtable imageCache;
    
    private Hashtable pendingCache;
    
    public String key;
    
    public short tick;
    
    public long time;
    
    private GameSession owner;
    
    public SlotCache(GameSession owner)
    {
        primarySlots = new GameItem[6];
        secondarySlots = new GameItem[6];
        bagIndices = new byte[6];
        imageCache = new Hashtable();
        pendingCache = new Hashtable();
        this.owner = owner;
        for (byte i = 0; i < 6; i++)
        {
            primarySlots[i] = null;
            secondarySlots[i] = null;
        }
    }
    
    /**
     * Fills the first empty primary slot and returns true, or returns false when all six are set.
     * The icon is kept only if the owner cache already holds it, so getImage can return null for a
     * filled slot.
     */
    public final boolean tryAddSlot(GameItem info, byte bagIndex)
    {
        boolean added = false;
        for (byte slot = 0; slot < 6; slot++)
        {
            if (primarySlots[slot] == null)
            {
                primarySlots[slot] = info;
                bagIndices[slot] = bagIndex;
                if (primarySlots[slot] != null)
                {
                    added = true;
                    String key = String.valueOf(primarySlots[slot].iconId);
                    Image image = (Image)owner.cache.get(key);
                    if (image != null)
                        imageCache.put(key, image);
                    break;
                }
                return true;
            }
        }
        return added;
    }
    
    public final void addSecondary(GameItem info)
    {
        // When every secondary slot is full the item is not stored, but its icon is still
        // requested.
        for (byte b = 0; b < secondarySlots.length; b++)
        {
            if (secondarySlots[b] == null)
            {
                secondarySlots[b] = info;
                break;
            }
        }
        GameItem info2 = info;
        SlotCache self = this;
        if (info2 != null)
        {
            short[] iconIds = new short[1];
            iconIds[0] = info2.iconId;
            // The item's tier picks the icon sheet through GameData.iconSheets.
            Context context = (Context)ResourceCache.acquire(ResourceCache.TYPE_CONTEXT, String.valueOf(GameData.iconSheets[info2.tier]), false);
            iconIds = UiUtil.uniqueSorted(iconIds);
            // The table returned by loadInto replaces pendingCache.
            self.pendingCache = context.loadInto(iconIds, self.pendingCache);
        }
    }
    
    public final void removeSlot(byte slot)
    {
        if (primarySlots[slot] != null)
        {
            // The item is marked visible again as it leaves the slot.
            primarySlots[slot].visible = true;
            String key = String.valueOf(primarySlots[slot].iconId);
            // The image goes back to the owner cache only when that cache lacks the key, so an
            // existing entry there is never replaced.
            if (!owner.cache.containsKey(key) && imageCache.containsKey(key))
                owner.cache.put(key, imageCache.get(key));
            short iconId = primarySlots[slot].iconId;
            SlotCache self = this;
            boolean lastUser = true;
            // The image is dropped from imageCache only when no other slot with the same power is
            // still set.
            for (byte other = 0; other < 6; other++)
            {
                if (other != slot && self.primarySlots[other] != null && self.primarySlots[other].iconId == iconId)
                {
                    lastUser = false;
                    break;
                }
            }
            if (lastUser && imageCache.containsKey(key))
                imageCache.remove(String.valueOf(primarySlots[slot].iconId));

            primarySlots[slot] = null;
        }
    }
    
    public final void removeAll()
    {
        for (byte slot = 0; slot < 6; slot++)
            removeSlot(slot);
    }
    
    /**
     * Asks the world to free each filled slot by tier and bag index; the slots themselves stay
     * filled.
     */
    public final void releaseAll()
    {
        for (byte slot = 0; slot < 6; slot++)
        {
            if (primarySlots[slot] != null)
                owner.world.releaseSlot(primarySlots[slot].tier, bagIndices[slot]);
        }
    }
    
    public final void clear()
    {
        for (byte i = 0; i < 6; i++)
        {
            primarySlots[i] = null;
            secondarySlots[i] = null;
        }
        // After clear, bagIndices is null, so tryAddSlot and releaseAll will throw until a new
        // SlotCache is made.
        bagIndices = null;
        imageCache.clear();
        pendingCache.clear();
        key = null;
    }

    /** The image kept for slot b's item, or null when the slot is empty. */
    public final Image getImage(byte slot)
    {
        return primarySlots[slot] == null ? null : (Image)imageCache.get(String.valueOf(primarySlots[slot].iconId));
    }
}
