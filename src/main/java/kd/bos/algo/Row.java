package kd.bos.algo;

/**
 * One row of a data set; lookups by name ignore case and fail for an unknown field.
 */
public interface Row {
	Object get(int index);

	Object get(String field);

	int size();

	default String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}

	default Integer getInteger(int index) {
		// Converts through IntegerType, so a Long or "7" comes back as an Integer. Non-numeric
		// text is returned unchanged, and the cast then throws ClassCastException.
		return (Integer) DataType.IntegerType.convert(get(index));
	}

	default Integer getInteger(String field) {
		return (Integer) DataType.IntegerType.convert(get(field));
	}

	default Long getLong(String field) {
		return (Long) DataType.LongType.convert(get(field));
	}
}
