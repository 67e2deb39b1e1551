/*
 * Draws one map layer in three passes: vertical color bands at the back, then grid cells from a
 * cell sheet, then freely placed frames from a frame sheet. load reads the layer from a stream and
 * gets both sheets from ResourceCache by numeric id. It also works out each tile's pixel bounds in
 * advance, so paint can cull against the view edges without touching the sheet. paint needs load
 * to have run and the inherited offsets and view edges to be set, and reset gives both sheets back
 * to the cache.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapLayer extends LayoutBox
{
    private byte                 bandHeight;
    private byte                 bandCount;
    private FrameSheet tileset	= null;
    private short[]		tileData;
    /**
     * One color per background band; the empty default makes paint draw no bands.
     */
    int[]		colors			= new int[0];
    /** The view in map pixels across (viewLeft to windowRight) and down (windowTop to windowBottom); tiles outside it are skipped. */
    int windowRight;
    int windowBottom;

    /**
     * The defaults are 10-pixel bands, 30 of them, 16x16 cells and a 360x333 box; the band values
     * stay until load finds bands.
     */
    public MapLayer()
    {
        this.bandHeight      = 10;
        this.bandCount      = 30;
        this.setCellSize(16, 16);
        this.setBounds(0, 0, 360, 333);
    }

    public final boolean load(final InputStream dataInput)
    {
        try
        {
            // The stream order is fixed: width and height in cells, a cell block, a tile block,
            // then a band block. Each block opens with a count byte and is skipped when that byte
            // is zero, or -1 at end of stream.
            this.dataWidth  =  DataIO.readShort(dataInput);
            this.dataHeight = DataIO.readShort(dataInput);
            this.pixelWidth    = this.dataWidth  * this.cellWidth;
            this.pixelHeight =    this.dataHeight * this.cellWidth;
            final  int cellCount;
            if ((cellCount =  dataInput.read())>0)
            {
                cellSheet  = (TileSheet) ResourceCache.acquire(ResourceCache.TYPE_SHEET,String.valueOf(DataIO.readShort(dataInput)) , false);
                cellData = new byte[cellCount * 3];
                dataInput.read(cellData);
            }
            final  int tileCount;
            if ((tileCount = dataInput.read()) > 0)
            {
                tileset = (FrameSheet)ResourceCache.acquire(ResourceCache.TYPE_SHEET,String.valueOf(DataIO.readShort(dataInput)) , false);
                // 7 entries per tile: x, y, left, top, right, bottom, frame with flip flags
                tileData = new short[tileCount * 7];
                for (int i = 0; i < tileCount; ++i)
                {
                    final int base = i*7;
                    tileData[base]  = DataIO.readShort(dataInput);
                    tileData[base+1]  = DataIO.readShort(dataInput);
                    tileData[base+6]  = DataIO.readShort(dataInput);
                    // The low byte holds the frame number; bit 15 flips horizontally and bit 14
                    // vertically, the same flags paint passes to drawFrame.
                    final int frame   = ( tileData[base+6] & '\u00ff');
                    final int  frameBase   = frame*6;
                    final boolean flipX  = (tileData[base+6] & 32768) != 0x0;
                    final boolean flipY = (tileData[base+6] & 16384) != 0x0;
                    // Each frame record in frameData is 6 entries long: width and height at
                    // offsets 2 and 3, pivot x and y at 4 and 5.
                    final int frameWidth=   ( this.tileset.frameData[frameBase+2] & '\uffff');
                    final int frameHeight=  ( this.tileset.frameData[frameBase+3] & '\uffff');
                    int pivotX;
                    int offsetX =  pivotX = this.tileset.frameData[frameBase+4];
                    int pivotY;
                    int offsetY;
                    offsetY =  (pivotY = this.tileset.frameData[frameBase+5]);
                    // Example: width 16 and pivot x -4 give offsetX -4, so left is x-4 and right
                    // is x+12; flipped, offsetX is -15+4 = -11, so left is x-11 and right is x+5.
                    if (flipX)
                    {
                        // mirrored horizontally: offset measured from the other side
                        offsetX = -(frameWidth - 1) - pivotX;
                    }
                    if (flipY)
                    {
                        // mirrored vertically
                        offsetY = -(frameHeight - 1) - pivotY;
                    }
                    // These bounds serve only for culling in paint; drawing still passes the
                    // anchor x and y.
                    tileData[base+2] =  (short)(this.tileData[base] + offsetX); //left
                    tileData[base+3]=   (short)(this.tileData[base+1] + offsetY); //top
                    tileData[base+4] = (short)(this.tileData[base+2]  + frameWidth); //right
                    tileData[base+5] = (short)(this.tileData[base+3]  + frameHeight); //bottom
                }
            }
            // background color bands
            final int bands;
            // The stored byte is one more than the band count, so 0 or 1 means no bands and the
            // constructor's band values stay.
            if ((bands = dataInput.read() - 1) > 0)
            {
                this.colors = new int[bands];
                for (int i = 0; i < bands; ++i)
                {
                    this.colors[i] = DataIO.readInt(dataInput);
                }
                // Example: a 320-pixel-tall map with 4 colors gives 80-pixel bands, and a
                // 333-pixel view then needs 333/80 = 4 of them; both results are stored in bytes,
                // so they must not exceed 127.
                this.bandHeight = (byte)(this.pixelHeight / bands);
                this.bandCount = (byte)(this.height   / this.bandHeight);
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any read or resource failure is printed and reported as false; fields set before the
            // failure keep their new values.
            ex.printStackTrace();
            return false;
        }

    }

    public final void paint(final Graphics g)
    {
        final int top;
        // Example: offsetY 25 with 10-pixel bands starts at band 2 with a 5-pixel shift, so
        // bandCount+1 bands are drawn, the first one partly above the top edge.
        int  firstBand  =  ((top = this.offsetY) / this.bandHeight);
        int shift  =  (top % this.bandHeight);
        final int  visibleBands   =  ( (( shift == 0) ?  this.bandCount :  (this.bandCount + 1)));
        if (firstBand + visibleBands > this.colors.length)
        {
            // Near the end, the start is pulled back so no band index passes the array end; with
            // fewer bands than fit, they are drawn from the first and the rest is left unfilled.
            firstBand = Math.max(0, this.colors.length - visibleBands);
        }
        for (int i = 0; i < visibleBands && firstBand + i < this.colors.length; ++i)
        {
            g.setColor(this.colors[firstBand + i]);
            g.fillRect(0, i * this.bandHeight - shift, 360, this.bandHeight);
        }
        // A sheet pass runs only once the cache reports that sheet loaded, so a layer whose sheets
        // are still loading draws only its bands.
        if (cellSheet  != null && cellSheet.isLoaded())
        {
            final int  cellCount =   (this.cellData.length  / 3);
            int  pos  =  0;
            for (int i = 0; i < cellCount; ++i)
            {
                // 3 bytes per cell: column with flipX bit, row with flipY bit, source x/y nibbles
                final int col =  cellData[pos] & 0x7f;
                final boolean flipX = (cellData[pos] & 0x80) != 0x0;
                ++pos;
                final int row =  cellData[pos] & 0x7f;
                final boolean flipY = (cellData[pos] & 0x80) != 0x0;
                ++pos;
                final int srcX =   cellData[pos] & 15;
                final int srcY =   (cellData[pos] & 240) >> 4;
                ++pos;
                // The column and row ranges are half-open: firstCol and firstRow are included,
                // endCol and endRow are not.
                if ((col >=  this.firstCol  && col <  this.endCol) && (row >= firstRow     && row < endRow))
                {
                    this.cellSheet.drawCell(g, srcX, srcY, col * this.cellWidth -  this.offsetX, row * this.cellHeight -  this.offsetY, flipX, flipY);
                }
            }
        }
        if (this.tileset != null && this.tileset.isLoaded())
        {
            for (int tileCount   =  (this.tileData.length / 7), m = 0; m < tileCount; ++m)
            {
                final int base = m * 7;
                // skip tiles outside the visible area
                if (this.tileData[base+4]  < this.viewLeft)  continue;
                if (this.tileData[base+2] > this.windowRight) continue;
                if (this.tileData[base+5] < this.windowTop)  continue;
                if (this.tileData[base+3] > this.windowBottom) continue;
                // The anchor is shifted by the view's left and top edges into screen coordinates.
                this.tileset.drawFrame(g, this.tileData[base+6]&'\u00ff',   this.tileData[base]  - this.viewLeft,this. tileData[base+1] - this.windowTop,(tileData[base+6]  & 32768) != 0x0,(tileData[base+6]  & 16384) != 0x0,(byte)0);
            }
        }
    }

    public final void reset()
    {
        // Each sheet is released only if held and is then set to null, so a second reset releases
        // nothing and paint skips both sheet passes.
        super.reset();
        if (this.cellSheet != null)
        {
            ResourceCache.release( this.cellSheet);
        }
        this.cellSheet = null;
        if (this.tileset != null)
        {
            ResourceCache.release(this. tileset);
        }
        this.tileset = null;
    }
}
