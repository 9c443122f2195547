/*
 * Static factory for empty sparse long bit sets; it cannot be instantiated.
 */
package kd.bos.algo.util.bitset;

public final class BitSetFactory {
	private BitSetFactory() {
	}

	public static LongBitSet createLong() {
		return new LongBitSet();
	}
}
