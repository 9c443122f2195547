/*
 * Holds the field order of a data set and a case-insensitive index from field key to position,
 * built once in the constructor.
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ordered fields of a data set; lookups by alias or name ignore case.
 */
public class RowMeta {
	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields;
		for (int i = 0; i < fields.length; i++) {
			// Aliases are indexed before names, and putIfAbsent keeps the first entry, so an alias
			// wins over another field's equal name and the earlier of two equal aliases wins.
			index.putIfAbsent(key(fields[i].getAlias()), i);
		}
		for (int i = 0; i < fields.length; i++) {
			index.putIfAbsent(key(fields[i].getName()), i);
		}
	}

	private static String key(String name) {
		// Keys are trimmed and lower-cased in the English locale, so " BillNo" finds billno; null
		// maps to the empty key.
		return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
	}

	/** The field's position, or -1 (or an exception when failIfMissing) when absent. */
	public int getFieldIndex(String name, boolean failIfMissing) {
		Integer i = index.get(key(name));
		if (i == null && failIfMissing) {
			throw new IllegalArgumentException("Field not found: " + name + " in " + this);
		}
		return i == null ? -1 : i;
	}

	public Field[] getFields() {
		return fields;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return getField(name, true);
	}

	public Field getField(String name, boolean failIfMissing) {
		int i = getFieldIndex(name, failIfMissing);
		return i < 0 ? null : fields[i];
	}

	public int getFieldCount() {
		return fields.length;
	}

	public String getFieldName(int index) {
		// The names reported outward are aliases, not the original field names.
		return fields[index].getAlias();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getFieldName(i);
		}
		return names;
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
