/*
 * Stores one row as a plain array, indexed in the order of its RowMeta.
 */
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row held as an array of values.
 */
public class ArrayRow implements Row {
	private final RowMeta rowMeta;
	private final Object[] values;

	public ArrayRow(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	/** The values of any row, by position. */
	public static Object[] values(Row row) {
		// For an ArrayRow this is the row's own array, not a copy, so writing to it changes the
		// row; other rows are copied value by value.
		if (row instanceof ArrayRow) {
			return ((ArrayRow) row).values;
		}
		Object[] v = new Object[row.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = row.get(i);
		}
		return v;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Object get(String field) {
		// Lookups by name go through the meta and throw for an unknown field.
		return values[rowMeta.getFieldIndex(field, true)];
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
