/*
 * Groups the rows of a data set by one field's value, so that joins can fetch the matching rows by
 * key.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a data set grouped by one field's value; integral numbers and their text match.
 */
public class HashTable {
	private final RowMeta rowMeta;
	private final Map<Object, List<Row>> rows = new HashMap<>();

	public HashTable(RowMeta rowMeta, int keyIndex, Iterable<Row> source) {
		this.rowMeta = rowMeta;
		for (Row row : source) {
			rows.computeIfAbsent(key(row.get(keyIndex)), k -> new ArrayList<>()).add(row);
		}
	}

	/**
	 * Normalizes keys so equal integral numbers of different types meet as decimal text: Integer
	 * 5, Long 5, BigDecimal 5.00 and the string "5" share one bucket, while 5.5 and non-numbers
	 * stay as they are.
	 */
	static Object key(Object v) {
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
			return v.toString();
		}
		if (v instanceof BigDecimal && ((BigDecimal) v).stripTrailingZeros().scale() <= 0) {
			return ((BigDecimal) v).toBigInteger().toString();
		}
		return v;
	}

	RowMeta getRowMeta() {
		return rowMeta;
	}

	List<Row> get(Object key) {
		// A null key, or a key with no rows, gives an empty list; otherwise the stored list itself
		// is returned.
		return key == null ? Collections.emptyList() : rows.getOrDefault(key(key), Collections.emptyList());
	}
}
