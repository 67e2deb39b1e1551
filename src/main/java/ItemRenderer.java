import javax.microedition.lcdui.Graphics;

/**
 * Draws the items and slots of a BoardView grid and maps a touch on the grid to a slot. Each grid
 * owner supplies the drawing; the grid geometry is set by BoardView before getTouchedIndex.
 */
public abstract class ItemRenderer {
    int gridX;
    int gridY;
    int gridWidth;
    int gridHeight;
    int cellWidth;
    int cellHeight;
    int gridSlots;
    int gridColumns;

    public abstract void drawItem(int x, int y, Graphics graphics, ItemInfo item);

    public abstract void drawSlot(int x, int y, Graphics graphics);

    public abstract void drawEmptySlot(int x, int y, Graphics graphics);

    public abstract void drawTooltip(ItemInfo item, int x, int y, Graphics graphics);

    /**
     * False shows the tooltip only for a short while after the cursor moves.
     */
    public abstract boolean alwaysShowTooltip();

    /**
     * Slot under the pointer, counted row by row from the grid's top left cell, or -1 when the
     * pointer is outside the grid or past the last slot. Passing true consumes the pointer.
     */
    public final int getTouchedIndex(boolean consume) {
        int index = -1;
        // The box is inclusive at both ends, so its far corner is origin plus size minus one; a
        // grid 100 wide at x 10 covers 10 to 109.
        if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, new int[]{gridX, gridY, gridX + gridWidth - 1, gridY + gridHeight - 1})) {
            // Integer division picks the cell: with 20x20 cells and 5 columns, a pointer 45 right
            // and 25 down from the grid corner is row 1, column 2, slot 7.
            index = (PointerInput.pointerY - gridY) / cellHeight * gridColumns + (PointerInput.pointerX - gridX) / cellWidth;
            // Cells in the last row past gridSlots lie inside the box but hold no slot.
            if (index >= gridSlots) {
                index = -1;
            }
        }
        // The pointer is consumed whether or not a slot was hit.
        if (consume) {
            PointerInput.resetPointer();
        }
        return index;
    }

    /**
     * Draws slot hint icon number icon, a 16x16 cell of the outfit position strip; nothing is
     * drawn while the strip is not loaded.
     */
    public static void drawIcon(int x, int y, byte icon, Graphics graphics) {
        if (GameData.outfitPosImage != null) {
            // The icon number times 16 is the x offset in the strip, so icon 3 starts at 48.
            UiUtil.drawImageClipped(GameData.outfitPosImage, x, y, icon << 4, 0, 16, 16, graphics);
        }
    }

    /**
     * Draws text in a small dark box whose top left corner is at x, y.
     */
    public static void drawLabel(String text, int x, int y, Graphics graphics, int color) {
        // Three pixels of padding on each side; the text starts at x + 3.
        int boxWidth = GameData.smallFont.stringWidth(text) + 6;
        graphics.setColor(1184274);
        graphics.fillRect(x, y, boxWidth, GameData.fontHeight + 2);
        graphics.setColor(8021322);
        graphics.drawRect(x, y, boxWidth, GameData.fontHeight + 2);
        UiUtil.drawTextWithShadow(text, x + 3, y + 1, UiUtil.TOP_LEFT, -1, color, graphics);
    }
}
