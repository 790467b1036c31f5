// 16.16 fixed-point arithmetic: 65536 is 1.0
public final class FixedMath {

	// Converts a whole number to 16.16
	public static final int toFixed(int value) {
		return value << 16;
	}

	// Converts a 16.16 value to a whole number, dropping the fraction
	public static final int toInt(int value) {
		return value >> 16;
	}

	// Multiplies two 16.16 values
	public static final int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	// Divides two 16.16 values
	public static final int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	// Square root of a 16.16 value, found bit by bit as the whole root of value << 16
	public static final int sqrt(int value) {
		long rest = (long) value << 16;
		long root = 0L;
		long bit = 1L << 46;
		while (bit > rest) {
			bit >>= 2;
		}
		while (bit != 0L) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}
}
