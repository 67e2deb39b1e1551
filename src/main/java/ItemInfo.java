/*
 * Holds one item's stats as plain public fields, plus optional parallel per-slot arrays, and
 * builds a text label from the category table and the item name. allocate sizes the parallel
 * arrays. countFilled reads slot use from amounts alone, counting every entry not equal to -1. The
 * static registry Hashtable is shared by all instances.
 */
import java.util.Hashtable;

public final class ItemInfo
{
    /**
     * Indexed by kind in describe; a kind outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] categoryNames = {"Ювелирные изделия", "Линг устройства", "Грех управления", "Врожденные Линбао", "Врожденные сокровище"};

    public static final String[] rarityNames = {"Генеральная", "Отлично", "Отлично", "Совершенный"};

    public int value;

    public short weight;

    public byte bonus;

    public byte level = 0;

    public String name = "Маг пространство";

    public byte kind = 0;

    public byte quality = 0;

    public byte slot;
    
    public int price;
    
    public short damage;
    
    public int minDamage;
    
    public int maxDamage;
    
    public byte count = 1;
    
    public byte strength;
    
    public byte agility;
    
    public byte slotCount;
    
    public String[] recipeNames = null;
    
    public byte[] amounts = null;
    
    public short[] costs = null;
    
    public byte[] flags = null;
    
    public short[] values = null;
    
    public static Hashtable registry = new Hashtable();
    
    public byte extra;
    
    public boolean equipped = false;
    
    public boolean broken = false;
    
    public byte[] sockets = new byte[2];

    public ItemInfo()
    {
        equipped = false;
        broken = false;
    }

    /**
     * A zero or negative count returns early and leaves every array null.
     */
    public final void allocate(byte slots)
    {
        if (slots <= 0)
            return;
        recipeNames = new String[slots];
        amounts = new byte[slots];
        costs = new short[slotCount];
        flags = new byte[slots];
        values = new short[slots];
    }

    public final String describe()
    {
        // Category name and item name are joined with no separator; a positive bonus of 3 appends
        // "(+3)".
        String text = new StringBuffer(String.valueOf(categoryNames[kind])).append(name).toString();
        if (bonus > 0)
            text = new StringBuffer(String.valueOf(text)).append("(+").append(bonus).append(")").toString();
        return text;
    }

    /**
     * Returns 0 when amounts was never allocated; a fresh array is zero-filled, so every entry
     * counts as filled until it is set to -1.
     */
    public final byte countFilled()
    {
        byte filled = 0;
        if (amounts == null)
            return filled;
        
        for (byte i = 0; i < amounts.length; i++)
        {
            if (amounts[i] != -1)
                filled++;
        }
        return filled;
    }
}
