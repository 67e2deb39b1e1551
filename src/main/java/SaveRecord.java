/**
 * A fixed 16-byte header for one saved data block: id, version, timestamp, size, a flags byte,
 * data offset and state. load and toBytes share the same DataIO layout (2+2+4+2+1+4+1 bytes), so a
 * header written by toBytes reads back with the same fields. dataId is stored as a short, so it
 * must parse as an integer or toBytes throws. The flags byte packs the data type into its low four
 * bits and the file marker into its top bit.
 */
final class SaveRecord
{
    public String dataId;
    
    private short version;
    
    private int lastDate;
    
    public short dataSize;
    
    public byte flags = 0;
    
    public int dataOffset = -1;

    public byte[] data;
    
    public int infoIndex = -1;
    
    public byte state = 0;
    
    private static byte recordSize = 16;

    public SaveRecord()
    {
    }

    public SaveRecord(String saveId, int base, int size1, int size2, byte baseType, boolean isFile, int index)
    {
        dataId = saveId;
        version = 0;
        lastDate = -1;
        updateTimestamp();
        dataSize = 0;
        if (isFile)
        {
            // The top bit marks a file, and the state becomes 3.
            flags |= 0x80;
            state = 3;
        }
        // baseType is added, not OR-ed, into the low bits: baseType 2 on a file gives flags 0x82.
        flags += baseType;
        dataOffset = -1;
    }

    public final String toString()
    {
        return new StringBuffer("[dataType=").append(flags & 0x0F).append(",dataId=").append(dataId).append(",version=").append(version).append(",lastDate=").append(lastDate).append(",dataSize=").append(dataSize).append(",isFile=").append(isFile()).append(",state=").append(state).append(",infoIndex=").append(infoIndex).append("]").toString();
    }

    public final void updateTimestamp()
    {
        // Seconds since the epoch, cut to eight decimal digits, so the value wraps every
        // 100,000,000 seconds.
        lastDate = (int)(UiUtil.nowMillis() / 1000L) % 100000000;
    }

    public final boolean load(byte[] data)
    {
        // Anything other than exactly 16 bytes is rejected before any field changes.
        if (data == null || data.length != recordSize)
            return false;
        try
        {
            int pos = 0;
            // The id is kept as the decimal text of the stored short.
            dataId = String.valueOf(DataIO.readShort(data, pos));
            pos += 2;
            version = DataIO.readShort(data, pos);
            pos += 2;
            lastDate = DataIO.readInt(data, pos);
            pos += 4;
            dataSize = DataIO.readShort(data, pos);
            pos += 2;
            flags = data[pos];
            pos++;
            dataOffset = DataIO.readInt(data, pos);
            pos += 4;
            state = data[pos];
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final byte[] toBytes()
    {
        byte[] data = new byte[recordSize];
        int pos = 0;
        DataIO.writeShort(data, pos, Integer.parseInt(dataId));
        pos += 2;
        DataIO.writeShort(data, pos, version);
        pos += 2;
        DataIO.writeInt(data, pos, lastDate);
        pos += 4;
        DataIO.writeShort(data, pos, dataSize);
        pos += 2;
        data[pos] = flags;
        pos++;
        DataIO.writeInt(data, pos, dataOffset);
        pos += 4;
        data[pos] = state;
        return data;
    }

    public final boolean isFile()
    {
        if ((flags & 0x80) != 0)
            return true;
        return false;
    }
    public final byte getDataType()
    {
        return (byte)(flags & 0x0F);
    }
}
