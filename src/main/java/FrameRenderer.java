import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the framed box of a PanelView: an optional fill, an optional border and an optional top
 * image.
 */
public final class FrameRenderer {

    /**
     * A fillStyle of 0 leaves the inside unfilled and a borderStyle of 0 draws no border. The
     * image, when there is one, is drawn at x, y with the given anchor, over the fill and border.
     */
    public static void drawFrame(Graphics graphics, Image image, byte borderStyle, byte fillStyle, int width, int height, int fillColor, int x, int y, int anchor) {
        if (fillStyle != 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if (borderStyle != 0) {
            // Any non-zero borderStyle draws the same fixed colour.
            graphics.setColor(8021322);
            // drawRect covers width + 1 by height + 1 pixels, so the border reaches one pixel past
            // the fill's right and bottom edges.
            graphics.drawRect(x, y, width, height);
        }
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }
}
