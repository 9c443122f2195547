package kd.bos.algo.util.bitset;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse set of longs: only the 64-bit words that hold a member are kept.
 */
public class LongBitSet {
	private final Map<Long, Long> words = new HashMap<>();

	public void set(long v) {
		// v >> 6 picks the word and v & 63 the bit, so 130 sets bit 2 of word 2.
		words.merge(v >> 6, 1L << (v & 63), (a, b) -> a | b);
	}

	public boolean get(long v) {
		Long w = words.get(v >> 6);
		return w != null && (w & (1L << (v & 63))) != 0;
	}
}
