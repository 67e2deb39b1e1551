import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static byte and drawing helpers.
 */
final class DataIO {
    static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }
}
