import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tile sheet: an image cut into equal cells, each drawn alone and mirrored as asked.
 */
final class TileSheet {
    private Image image;
    private int cellWidth;
    private int cellHeight;

    TileSheet(Image image, int cellWidth, int cellHeight) {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    final boolean isLoaded() {
        return image != null;
    }

    final void drawCell(Graphics g, int col, int row, int x, int y, boolean flipX, boolean flipY) {
        // Flipping both axes is the same as turning 180 degrees, and a vertical flip alone is a
        // mirror turned 180 degrees.
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(image, col * cellWidth, row * cellHeight, cellWidth, cellHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Cell index, counted row by row, as an image of its own (Context.loadInto). */
    final Image cellImage(int index) {
        // A leftover partial column is ignored. With a 100 px image and 16 px cells there are 6
        // columns, so index 7 is column 1, row 1.
        int columns = image.getWidth() / cellWidth;
        return Image.createImage(image, index % columns * cellWidth, index / columns * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE);
    }
}
