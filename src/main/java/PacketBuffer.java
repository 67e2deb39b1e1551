/*
 * Requests are built by appending at length and replies are read by moving pos forward through
 * whatever array setData installed. reset sets both counters back to zero and keeps the current
 * array, so the next request overwrites the old bytes. toBytes copies out only the first length
 * bytes.
 */
import java.io.UnsupportedEncodingException;

/**
 * Two-way packet buffer: requests are written into it and replies are read from it. Big-endian;
 * a string is a u16 byte length followed by its UTF-8 bytes.
 */
final class PacketBuffer {
    /**
     * Starts at 64 bytes; write doubles it as needed, so the 65th byte moves the data into a
     * 128-byte array.
     */
    private byte[] data = new byte[64];
    private int length;
    private int pos;

    public final void reset() {
        length = 0;
        pos = 0;
    }

    public final void setData(byte[] packet) {
        // The packet array itself becomes the buffer, not a copy, and a null packet reads as
        // empty.
        data = packet != null ? packet : new byte[0];
        length = data.length;
        pos = 0;
    }

    public final byte[] toBytes() {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    public final void write(byte value) {
        if (length == data.length) {
            // Doubling copies only the length bytes written so far.
            byte[] grown = new byte[length << 1];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        data[length++] = value;
    }

    public final void write(boolean value) {
        write((byte) (value ? 1 : 0));
    }

    public final void write(int value) {
        // Most significant byte first: 0x01020304 goes out as 01, 02, 03, 04.
        for (int shift = 24; shift >= 0; shift -= 8) {
            write((byte) (value >> shift));
        }
    }

    public final void write(String value) {
        byte[] bytes = utf8(value);
        // A 300-byte string gets the prefix 0x01, 0x2C.
        write((byte) (bytes.length >> 8));
        write((byte) bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            write(bytes[i]);
        }
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking each byte stops its sign bit from spreading into the bytes already shifted
            // in.
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public final String readString() {
        int size = ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
        // pos moves past the string first, so the string's bytes start at pos - size.
        pos += size;
        try {
            return new String(data, pos - size, size, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data, pos - size, size);
        }
    }

    /** Skips one string field. */
    public final void skipString() {
        readString();
    }

    private static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    // The clan's fields (ClanMenu): shorts and longs, big-endian like the rest.
    public final void writeShort(short value) {
        write((byte) (value >> 8));
        write((byte) value);
    }

    public final short readShort() {
        // Only the low byte is masked, so the high byte carries the sign.
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public final int readUnsignedShort() {
        // Bytes 0xFF 0xFF read as 65535 here and as -1 from readShort.
        return readShort() & 0xFFFF;
    }

    public final long readLong() {
        // The low half is masked so a negative second int does not fill the upper 32 bits with
        // ones.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }
}
