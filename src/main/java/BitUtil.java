/*
 * Sets and tests single bits of a long; bit positions outside 0 to 63 leave the value unchanged or
 * test as false.
 */
import java.util.Random;

public final class BitUtil {
	static {
		int[] masks = {
				~0xF, ~0xF0, ~0xF00, ~0xF000, ~0xF0000, ~0xF00000, ~0xF000000,
				0xFFFFFFF
		};
		new Random();
	}

	public static long setBit(long value, boolean flag, int bit) {
		if (bit < 0 || bit > 63)
			return value;
		value |= 1L << bit;
		return value;
	}

	public static boolean testBit(long value, int bit) {
		if (bit < 0 || bit > 63)
			return false;
		if ((value & 1L << bit) != 0L)
			return true;
		return false;
	}
}
