package kd.bos.db;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the engine's SQL into PostgreSQL: {@code SELECT [DISTINCT] TOP n} and
 * {@code TOP limit,start} become {@code LIMIT n [OFFSET start]} at the end of the same (sub)query.
 */
final class SqlDialect {
	/**
	 * Group 1 is the text removed, group 2 the row count, group 3 the offset. Whitespace must
	 * follow the numbers.
	 */
	private static final Pattern TOP = Pattern.compile("(?i)\\bSELECT\\s+(?:DISTINCT\\s+)?(TOP\\s+(\\d+)(?:\\s*,\\s*(\\d+))?)\\s");

	private SqlDialect() {
	}

	static String toPostgres(String sql) {
		// SQL without "TOP" anywhere is returned unchanged.
		if (sql.length() < 4 || !sql.toUpperCase().contains("TOP")) {
			return sql;
		}
		// Matching and parenthesis counting run on the masked copy, so TOP or parentheses inside
		// literals and comments are ignored; masking keeps every position, so edits apply to the
		// original.
		String masked = mask(sql);
		Matcher m = TOP.matcher(masked);
		// edits by position, applied from the end: text to insert, or a range to drop
		TreeMap<Integer, Object> edits = new TreeMap<>();
		while (m.find()) {
			edits.put(m.start(1), m.end(1));
			int end = endOfQuery(masked, m.end());
			String limit = " LIMIT " + m.group(2) + (m.group(3) == null ? "" : " OFFSET " + m.group(3));
			// When two queries end at the same place, the later match's text goes first.
			edits.merge(end, limit, (a, b) -> b.toString() + a);
		}
		StringBuilder sb = new StringBuilder(sql);
		// Applied from the end backwards so earlier positions stay valid. "SELECT TOP 10,20 a FROM
		// t;" becomes "SELECT  a FROM t LIMIT 10 OFFSET 20;".
		edits.descendingMap().forEach((at, e) -> {
			if (e instanceof Integer) {
				sb.delete(at, (Integer) e);
			} else {
				sb.insert(at, (String) e);
			}
		});
		return sb.toString();
	}

	/** Where the (sub)query that starts before {@code from} ends: its closing parenthesis or the end. */
	private static int endOfQuery(String masked, int from) {
		int depth = 0;
		int i = from;
		for (; i < masked.length(); i++) {
			char c = masked.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && depth-- == 0) {
				break;
			}
		}
		// The limit goes before trailing whitespace and semicolons.
		while (i > from && (Character.isWhitespace(masked.charAt(i - 1)) || masked.charAt(i - 1) == ';')) {
			i--;
		}
		return i;
	}

	/** The SQL with string literals, quoted names and comments blanked out. */
	private static String mask(String sql) {
		char[] c = sql.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Opens a string literal, a quoted name, a block comment or a line comment, and picks
			// its closing marker.
			String close = c[i] == '\'' ? "'" : c[i] == '"' ? "\"" : sql.startsWith("/*", i) ? "*/" : sql.startsWith("--", i) ? "\n" : null;
			if (close != null) {
				int end = sql.indexOf(close, i + 1 + (close.length() - 1));
				// An unclosed span is blanked to the end. A doubled quote closes and reopens the
				// literal, so it is still blanked whole.
				end = end < 0 ? c.length : end + close.length();
				for (int j = i; j < end; j++) {
					c[j] = ' ';
				}
				i = end - 1;
			}
		}
		return new String(c);
	}
}
