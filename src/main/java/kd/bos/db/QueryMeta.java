package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * The columns a query is expected to give (matched by position) and per-field value conversions,
 * such as decryption.
 */
public class QueryMeta {
	private RowMeta rowMeta;
	/**
	 * One function per field; a field with no entry is read unchanged.
	 */
	private final Map<Field, Function<Object, Object>> transFunctions = new HashMap<>();

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public void setTransFunction(Field field, Function<Object, Object> fn) {
		// A second call for the same field replaces the first function.
		transFunctions.put(field, fn);
	}

	/**
	 * Null when the field has no conversion.
	 */
	Function<Object, Object> getTransFunction(Field field) {
		return transFunctions.get(field);
	}
}
