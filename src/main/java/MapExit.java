/*
 * Reads one map exit from a stream: an id, a mode byte, in mode 0 a target map id and a label,
 * then a list of grid cells. While reading, it tracks the cells' bounding box, notes which border
 * the cells touch using World's column and row counts, and derives a pixel center from the box.
 * contains uses that box as a quick reject before it scans the cell list, so read must run first.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MapExit
{
    public byte exitId = -1;
    
    public String title = "Неизвестно";
    
    private short mapId = -1;
    
    public short[][] cells;
    
    private byte mode;
    
    private World game;
    
    private short minCol = 1000;
    
    private short minRow = 1000;
    
    private short maxCol = -1;
    
    private short maxRow = -1;
    
    public short centerX = -1;
    
    public short centerY = -1;
    
    public byte edgeX = -1;
    
    public byte edgeY = -1;

    public MapExit(World game)
    {
        this.game = game;
    }

    public final void read(InputStream input)
    throws IOException
    {
        exitId = (byte)input.read();
        mode = (byte)input.read();
        if (mode == 0)
        {
            mapId = DataIO.readShort(input);
            if (mapId != -1)
            {
                title = new StringBuffer("Ведущий").append(DataIO.readString(input)).toString();
                // One trailing byte after the label is skipped.
                input.read();
            }
        }
        // The count is one unsigned byte, so there are at most 255 cells; at end of stream read
        // returns -1 and the array allocation throws.
        int count = input.read();
        cells = new short[count][];
        for (int i = 0; i < count; i++)
        {
            short row = (short)input.read();
            short col = (short)input.read();
            short[] cell = new short[2];
            // Each cell is stored as {col, row}: the first byte read, the row, goes to index 1.
            cell[1] = row;
            cell[0] = col;
            cells[i] = cell;
            // edgeX 3 marks the left column and 1 the right; edgeY 0 marks the top row and 2 the
            // bottom; a later cell overwrites an earlier one.
            if (col == 0)
                edgeX = 3;
            else if (col == game.columnCount - 1)
                edgeX = 1;
            if (row == 0)
                edgeY = 0;
            else if (row == game.rowCount - 1)
                edgeY = 2;
            if (minCol > col)
                minCol = col;
            if (maxCol < col)
                maxCol = col;
            if (minRow > row)
                minRow = row;
            if (maxRow < row)
                maxRow = row;
        }
        // Pixel center of the box: columns 2..4 with cellWidth 16 give (4+2+1)*16/2 = 56.
        centerX = (short)((maxCol + minCol + 1) * game.cellWidth >> 1);
        centerY = (short)((maxRow + minRow + 1) * game.cellHeight >> 1);
    }

    public final boolean contains(int x, int y)
    {
        // x is a column and y a row, matching cell[0] and cell[1].
        if (x < minCol || x > maxCol || y < minRow || y > maxRow)
            return false;
        int count = cells.length;
        for (int i = 0; i < count; i++)
        {
            short[] cell = cells[i];
            if (x == cell[0] && y == cell[1])
                return true;
        }
        return false;
    }
}
