/*
 * Cuts an array into consecutive batches, keeping element order.
 */
package kd.bos.xdb.util;

import java.util.Arrays;

public final class ArrayUtil {
	private ArrayUtil() {
	}

	/** Consecutive pieces of at most batchSize elements. */
	public static Object[][] split(Object[] array, int batchSize) {
		// A batch size of zero or below is treated as 1, so every batch holds at least one
		// element.
		int size = Math.max(batchSize, 1);
		// Ceiling division: 5 elements in batches of 2 give 3 parts, the last holding one element;
		// an empty array gives no parts.
		Object[][] parts = new Object[(array.length + size - 1) / size][];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = Arrays.copyOfRange(array, i * size, Math.min(array.length, (i + 1) * size));
		}
		return parts;
	}
}
