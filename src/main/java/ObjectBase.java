/*
 * Base for UI widgets placed on a UiPanel. Subclasses supply key handling, drawing, activation,
 * hit testing and reset, while readFrom loads the layout they share. Positions read from the
 * stream are shifted by a fixed base, and focus neighbours are read only for focusable widgets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class ObjectBase
{
    public byte kind;
    
    short offsetX;
    
    short offsetY;
    
    short width;
    
    short height;
    
    byte id;
    
    boolean focusable;
    
    UiPanel scene;
    
    byte upId;
    
    byte downId;
    
    byte leftId;
    
    byte rightId;
    /**
     * Added to every offset read in readFrom: a stream x of 10 becomes 70 and a stream y of 10
     * becomes 30.
     */
    private short baseX = 60;
    private short baseY = 20;


    public ObjectBase(UiPanel scene)
    {
        this.scene = scene;
    }
    
    public abstract void onKey(int key);
    
    public abstract void draw(Graphics graphics, short scroll);
    
    public abstract void setActive(boolean active);

    /**
     * Stream order: an id byte, four big-endian shorts for x, y, width and height, a boolean, then
     * the optional four neighbour bytes.
     */
    public void readFrom(DataInputStream stream)
    throws IOException
    {
        id = stream.readByte();
        offsetX = stream.readShort();
        offsetX = (short)(offsetX + baseX);
        offsetY = stream.readShort();
        offsetY = (short)(offsetY + baseY);
        width = stream.readShort();
        height = stream.readShort();
        focusable = stream.readBoolean();
        // The four neighbour ids (up, down, left, right) are present in the stream only when the
        // flag is set; otherwise they keep their old values.
        if (focusable)
        {
            upId = stream.readByte();
            downId = stream.readByte();
            leftId = stream.readByte();
            rightId = stream.readByte();
        }
    }

    public abstract byte hitTest(int x, int y);
    
    public abstract void reset();
}
