/**
 * Static lookup from a byte index to one of 32 fixed int colors; an index outside 0 to 31 throws,
 * and the private constructor blocks instances.
 */
public final class ColorTable {
	private static int[] colors = new int[] { 0, 8421504, 12632256,
			16777215, 16711680, 8388608, 8388736, 16711935, 32768, 65280,
			8421376, 16776960, 255, 128, 32896, 65535, 8900331, 49151,
			2003199, 4286945, 65407, 3329330, 11403055, 16737095, 16729344,
			16753920, 16766720, 14329120, 15787660, 16777100, 11393254,
			8900346 };

	private ColorTable() {
	}

	public static final int color(byte index) {
		return colors[index];
	}
}
