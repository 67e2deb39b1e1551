import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static byte and drawing helpers.
 */
final class DataIO {
    /** A big-endian short from the stream. */
    static short readShort(java.io.InputStream in) throws java.io.IOException {
        // Operands are evaluated left to right, so the high byte is read first. read() gives -1 at
        // end of stream, which is folded into the value rather than thrown.
        return (short) ((in.read() << 8) | (in.read() & 0xFF));
    }

    static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }

    // Readers of the world's data (MapLayer, MapExit) and the 16-byte SaveRecord.
    private static final java.util.Random random = new java.util.Random();

    /** A number from 0 to n - 1. */
    static int randomBelow(byte n) {
        // Clearing the sign bit keeps the remainder in 0..n-1; n must be positive, as 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /** A big-endian int from the stream. */
    static int readInt(java.io.InputStream in) throws java.io.IOException {
        // The low half is masked so its sign does not spread: 0x0001 and 0xFFFF give 0x0001FFFF.
        return (readShort(in) << 16) | (readShort(in) & 0xFFFF);
    }

    /** A string as readUTF reads it: a u16 byte length and UTF-8. */
    static String readString(java.io.InputStream in) throws java.io.IOException {
        // A fresh DataInputStream on each call; it holds no buffer, so no bytes are lost between
        // calls.
        return new java.io.DataInputStream(in).readUTF();
    }

    static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
    }

    static int readInt(byte[] data, int pos) {
        return (readShort(data, pos) << 16) | (readShort(data, pos + 2) & 0xFFFF);
    }

    static void writeShort(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    static void writeInt(byte[] data, int pos, int value) {
        writeShort(data, pos, value >> 16);
        writeShort(data, pos + 2, value);
    }
}
