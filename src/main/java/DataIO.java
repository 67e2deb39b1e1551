import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static byte and drawing helpers.
 */
final class DataIO {
    /** A big-endian short from the stream. */
    static short readShort(java.io.InputStream in) throws java.io.IOException {
        return (short) ((in.read() << 8) | (in.read() & 0xFF));
    }

    static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }
}
