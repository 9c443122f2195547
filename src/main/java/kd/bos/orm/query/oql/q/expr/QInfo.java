/*
 * Splits OQL text into sections. It finds the top-level clause keywords in a masked copy and cuts
 * the original text between consecutive matches. set stores each section and reads DISTINCT and
 * TOP off the SELECT head. The getters return the raw section text for the section parsers: null
 * for an absent section, and -1 when there is no TOP.
 */
package kd.bos.orm.query.oql.q.expr;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An OQL statement split into its sections:
 * "SELECT [DISTINCT] [TOP n] select FROM entity [WHERE ..] [GROUP BY ..] [HAVING ..] [ORDER BY ..]".
 * Keywords ignore case; sections keep their text for the section parsers.
 */
public class QInfo {
	private static final Pattern CLAUSE = Pattern.compile("(?i)\\b(select|from|where|group\\s+by|having|order\\s+by)\\b");
	private static final Pattern HEAD = Pattern.compile("(?is)\\s*(distinct\\s+)?(top\\s+(\\d+)\\s+)?(.*)");

	private String entityName;
	private String selectFields;
	private String filters;
	private String groupBys;
	private String having;
	private String orderBys;
	private int top = -1;
	private boolean distinct;
	private boolean shouldSelectPK;

	private QInfo() {
	}

	/** forObjects: the result becomes objects, so the primary keys are selected too. */
	public static QInfo parse(String oql, boolean forObjects) {
		QInfo q = new QInfo();
		q.shouldSelectPK = forObjects;
		// Masking keeps every index, so match offsets in the masked text cut the original. In
		// "select a from t where b in (select c from u)" the inner select and from are blanked and
		// not matched.
		Matcher m = CLAUSE.matcher(mask(oql));
		String key = null;
		int start = 0;
		while (true) {
			boolean found = m.find();
			// Each match closes the section opened by the one before, and the last section runs to
			// the end. Text before the first keyword is dropped, and a repeated keyword overwrites
			// the earlier section.
			if (key != null) {
				q.set(key, oql.substring(start, found ? m.start() : oql.length()).trim());
			}
			if (!found) {
				break;
			}
			// Collapses inner whitespace so that "GROUP" followed by a newline and "BY" is keyed
			// as "group by".
			key = m.group(1).toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
			start = m.end();
		}
		if (q.entityName == null || q.selectFields == null) {
			throw new IllegalArgumentException("OQL needs SELECT and FROM: " + oql);
		}
		return q;
	}

	/** Blanks quoted text and parenthesised parts, so keywords are found at the top level only. */
	private static String mask(String s) {
		char[] cs = s.toCharArray();
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < cs.length; i++) {
			char c = cs[i];
			boolean blank = quote != 0 || depth > 0;
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
				blank = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				blank = true;
			}
			if (blank) {
				cs[i] = ' ';
			}
		}
		return new String(cs);
	}

	private void set(String key, String text) {
		switch (key) {
			case "select":
				Matcher m = HEAD.matcher(text);
				// HEAD ends in a dot-all ".*", so it matches any text: "distinct top 10 a, b"
				// gives distinct, top 10 and "a, b".
				m.matches();
				distinct = m.group(1) != null;
				top = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
				selectFields = m.group(4).trim();
				break;
			case "from":
				// Only the first word is kept, so "entity e" gives "entity".
				entityName = text.split("\\s+")[0];
				break;
			case "where":
				filters = text;
				break;
			case "group by":
				groupBys = text;
				break;
			case "having":
				having = text;
				break;
			default:
				orderBys = text;
		}
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public String getFilters() {
		return filters;
	}

	public String getGroupBys() {
		return groupBys;
	}

	public String getHaving() {
		return having;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public int getTop() {
		return top;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isShouldSelectPK() {
		return shouldSelectPK;
	}
}
