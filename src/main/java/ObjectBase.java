import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for panel objects read from a binary stream; subclasses draw, track state and answer cell
 * queries.
 */
public abstract class ObjectBase
{
    public byte kind;
    
    short offsetX;
    
    short offsetY;
    
    short width;
    
    short height;
    
    byte type;
    
    boolean hasExtra;
    
    UiPanel scene;
    
    byte param1;
    
    byte param2;
    
    byte param3;
    
    byte param4;
    private short baseX = (short)60;
    private short baseY = (short)20;


    public ObjectBase(UiPanel scene)
    {
        this.scene = scene;
    }
    
    public abstract void setState(int state);
    
    public abstract void draw(Graphics graphics, short scrollOffset2);
    
    public abstract void setActive(boolean active);

    public void readFrom(DataInputStream stream)
    throws IOException
    {
        type = stream.readByte();
        offsetX = stream.readShort();
        // Stored positions are relative; a fixed offset of 60,20 moves them into panel
        // coordinates.
        offsetX = (short)((int)offsetX + (int)baseX);
        offsetY = stream.readShort();
        offsetY = (short)((int)offsetY + (int)baseY);
        width = stream.readShort();
        height = stream.readShort();
        hasExtra = stream.readBoolean();
        // The four params are present in the stream only when the flag is set; otherwise they keep
        // their old values.
        if (hasExtra)
        {
            param1 = stream.readByte();
            param2 = stream.readByte();
            param3 = stream.readByte();
            param4 = stream.readByte();
        }
    }

    public abstract byte getCell(int col, int row);
    
    public abstract void reset();
}
