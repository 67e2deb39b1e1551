/*
 * Holds the geometry of a cell-based area: the cell size, the on-screen bounds, and how many
 * columns and rows of cells cover those bounds. It also carries a cell byte array and a sheet for
 * subclasses to use. Call setCellSize before setBounds, because setBounds divides by the current
 * cell size. paint only fills the background.
 */
import javax.microedition.lcdui.Graphics;

public abstract class LayoutBox extends BaseArea
{
  public byte followedLayer;
  public short columnCount = 1;

  public short selectedId = -1;

  public int backgroundColor = -1;

  /**
   * setCellSize keeps the half sizes in step with the full sizes. The defaults match 8-pixel
   * cells.
   */
  public byte cellWidth = 8;
  public byte halfCellWidth = 4;
  public byte cellHeight = 8;
  public byte halfCellHeight = 4;

  /**
   * Shifts are log2 of the cell size. They change only when both cell sizes are 8 or 16; any other
   * size keeps the previous shifts.
   */
  private byte shiftX = 3;
  private byte shiftY = 3;

  public int dataWidth;
  public int dataHeight;

  public int pixelWidth;
  public int pixelHeight;

  public int x = 0;
  public int y = 0;
  public int rightEdge = 0;
  public int bottomEdge = 0;
  public int width = 360;
  public int halfWidth = 180;
  public int height = 360;
  public int halfHeight = 180;
  /**
   * These are computed at construction from the 360-pixel default width: (360 >> 3) + 1 = 46.
   */
  public int cols = (this.width >> this.shiftX) + 1;
  public int rows = (this.height >> this.shiftY) + 1;
  public int offsetX = 0;
  public int offsetY = 0;
  public int viewLeft = -1;
  public int windowTop = -1;
  public int viewRight;
  public int viewBottom;
  public int firstCol = -1;
  public int firstRow = -1;
  public int endCol;
  public int endRow;
  public boolean dirty = false;
  public boolean enabled = false;
  public byte[] cellData;
  public TileSheet cellSheet;
  public int frameCount = 0;

  public void reset()
  {
    super.reset();
    this.cellData = null;
    this.dirty = false;
  }

  public final void setCellSize(int cellWidth, int cellHeight) {
    this.cellWidth = (byte)cellWidth;
    this.cellHeight = (byte)cellHeight;
    this.halfCellWidth = (byte)(this.cellWidth >> 1);
    this.halfCellHeight = (byte)(this.cellHeight >> 1);

    byte codeX = cellSizeCode(cellWidth);
    byte codeY = cellSizeCode(cellHeight);
    if ((codeX != -1) && (codeY != -1)) {
      this.shiftX = codeX;
      this.shiftY = codeY;
    }
  }

  // log2 of the supported cell sizes, -1 otherwise
  private static byte cellSizeCode(int size) {
    if (size == 8)
      return 3;
    if (size == 16) {
      return 4;
    }
    return -1;
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    // x and width are fixed to the 360-pixel screen width; the x and width given are ignored.
    this.x = 0;
    this.y = y;
    this.width = 360;
    this.height = height;
    this.halfWidth = 180;
    this.halfHeight = (height / 2);
    this.rightEdge = (this.x + this.width);
    this.bottomEdge = (this.y + this.height);

    this.cols = (this.width / this.cellWidth + 1);
    // A partial cell at the right edge needs one extra column. A width of 360 with 8-pixel cells
    // gives 360/8 + 1 = 46. With 16-pixel cells, 360 % 16 is 8, so the count is 22 + 2 = 24.
    if (this.width % this.cellWidth == 0)
      this.cols = (this.width / this.cellWidth + 1);
    else {
      this.cols = (this.width / this.cellWidth + 2);
    }
    this.rows = (this.height / this.cellHeight + 1);
  }

  public void paint(Graphics g)
  {
    // A value of -1 means no background, so nothing is filled.
    if (this.backgroundColor != -1) {
      g.setColor(this.backgroundColor);
      g.fillRect(this.x, this.y, this.width, this.height);
    }
  }
}
