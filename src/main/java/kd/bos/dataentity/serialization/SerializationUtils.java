/*
 * Converts between JSON text and plain Java values. toJsonString hands writing to JSONUtils and
 * rethrows its IOException unchecked. fromJsonString runs a recursive-descent Parser whose single
 * index moves forward through the text as value calls itself for each member and element.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;

/**
 * JSON text to maps, lists, strings, Long or BigDecimal numbers, booleans and null.
 */
public final class SerializationUtils {
	private SerializationUtils() {
	}

	/**
	 * Throws ClassCastException when the top-level value is not of the requested class, e.g. a
	 * JSON array requested as Map.
	 */
	public static <T> T fromJsonString(String json, Class<T> cls) {
		return cls.cast(new Parser(json).value());
	}

	static String toJsonString(Object value) {
		try {
			return JSONUtils.toString(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static final class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		/**
		 * Dispatches on the first non-blank character; anything that does not open an object,
		 * array, string or literal is read as a number.
		 */
		Object value() {
			switch (next()) {
				case '{':
					i++;
					Map<String, Object> map = new LinkedHashMap<>();
					if (next() == '}') {
						i++;
						return map;
					}
					do {
						// Keys are parsed as any value and then cast, so a non-string key fails
						// with ClassCastException.
						String key = (String) value();
						if (next() != ':') {
							throw error();
						}
						i++;
						map.put(key, value());
					} while (more('}'));
					return map;
				case '[':
					i++;
					List<Object> list = new ArrayList<>();
					if (next() == ']') {
						i++;
						return list;
					}
					do {
						list.add(value());
					} while (more(']'));
					return list;
				case '"':
					return string();
				case 't':
					return word("true", Boolean.TRUE);
				case 'f':
					return word("false", Boolean.FALSE);
				case 'n':
					return word("null", null);
				default:
					return number();
			}
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		/**
		 * Consumes a comma or the closing bracket and returns true only for the comma, which makes
		 * the caller read another item.
		 */
		private boolean more(char close) {
			char c = next();
			i++;
			if (c == ',' || c == close) {
				return c == ',';
			}
			throw error();
		}

		private Object word(String w, Object value) {
			if (!s.startsWith(w, i)) {
				throw error();
			}
			i += w.length();
			return value;
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			for (char c = s.charAt(++i); c != '"'; c = s.charAt(++i)) {
				if (c == '\\') {
					c = s.charAt(++i);
					int k = "nrtbf".indexOf(c);
					if (k >= 0) {
						c = "\n\r\t\b\f".charAt(k);
					} else if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					}
				}
				sb.append(c);
			}
			i++;
			return sb.toString();
		}

		private Object number() {
			int start = i;
			// Takes the run of number characters: "42" gives Long 42, while "4.2", "1e3" or a
			// value too large for long fail Long.valueOf and become BigDecimal.
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			try {
				return Long.valueOf(n);
			} catch (NumberFormatException e) {
				// An empty run means no number starts here.
				if (n.isEmpty()) {
					throw error();
				}
				return new BigDecimal(n);
			}
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("invalid JSON at " + i + ": " + s);
		}
	}
}
