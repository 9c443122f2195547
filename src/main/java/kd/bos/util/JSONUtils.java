/*
 * Writes a value as JSON text, recursing through maps, collections and arrays. Any other object
 * becomes a JSON string of its toString.
 */
package kd.bos.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes maps, collections, arrays, numbers, booleans and strings as JSON.
 */
public final class JSONUtils {
	private JSONUtils() {
	}

	public static String toString(Object value) throws IOException {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			// null, numbers and booleans are written by their toString, so null prints as null.
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				// Keys are always written as strings through String.valueOf, and entries follow
				// the map's iteration order.
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (value instanceof Collection || value.getClass().isArray()) {
			// Arrays, primitive ones included, are read one element at a time through reflection,
			// which boxes the primitives.
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[Array.getLength(value)];
			if (!(value instanceof Collection)) {
				for (int i = 0; i < items.length; i++) {
					items[i] = Array.get(value, i);
				}
			}
			sb.append('[');
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, items[i]);
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					// Characters below 0x20 become unicode escapes: a newline is written as a
					// backslash, the letter u and 000a.
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
