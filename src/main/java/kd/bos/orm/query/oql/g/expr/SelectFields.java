package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * An OQL select list: comma-separated items "expression [[AS] alias]", where an expression is a
 * property path ("entry.qty"), a literal, a function call or any expression over them, and
 * "*" / "a.*" select every property of the root / of object a.
 */
public class SelectFields {
	/**
	 * Each item is {expression, alias or null}, in the order of the select list.
	 */
	private final List<String[]> items = new ArrayList<>();

	private SelectFields() {
	}

	public static SelectFields parseFrom(String text) {
		SelectFields sf = new SelectFields();
		for (String item : split(text)) {
			sf.items.add(splitAlias(item));
		}
		return sf;
	}

	public List<PropertyField> createPropertyFields(String rootObjName) {
		List<PropertyField> ret = new ArrayList<>(items.size());
		for (String[] item : items) {
			String expr = item[0];
			// "&&" binds tighter than "||", so a bare "*" is always a star, while "a.*" counts
			// only when it tokenizes to a single token.
			if ("*".equals(expr) || expr.endsWith(".*") && PropertySegExpress.tokenize(expr).size() == 1) {
				// The object is "" for "*" and "a" for "a.*", because the last two characters are
				// dropped.
				String obj = expr.length() == 1 ? "" : expr.substring(0, expr.length() - 2);
				// A star without an alias is aliased by its own text.
				ret.add(new PropertyField(obj, item[1] == null ? expr : item[1]));
			} else {
				ret.add(new PropertyField(rootObjName, new PropertySegExpress(expr), item[1]));
			}
		}
		return ret;
	}

	/** Splits at the commas outside parentheses and quotes; empty items are dropped. */
	static List<String> split(String text) {
		List<String> ret = new ArrayList<>();
		int depth = 0, start = 0, n = text.length();
		char quote = 0;
		// The loop runs one step past the end and treats that step as a comma, so the last item is
		// emitted like the others.
		for (int i = 0; i <= n; i++) {
			char c = i < n ? text.charAt(i) : ',';
			// A doubled quote closes and reopens the quote, so "'a''b'" stays a single quoted run.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				String item = text.substring(start, Math.min(i, n)).trim();
				if (item.length() > 0) {
					ret.add(item);
				}
				start = i + 1;
			}
		}
		return ret;
	}

	/** {expression, alias or null}: the alias is a trailing word after "AS" or after an operand. */
	private static String[] splitAlias(String item) {
		List<String> ts = PropertySegExpress.tokenize(item);
		int n = ts.size();
		if (n >= 2 && isName(ts.get(n - 1))) {
			String last = ts.get(n - 1), prev = ts.get(n - 2);
			int pos = item.lastIndexOf(last);
			String expr = item.substring(0, pos).trim();
			// The check n >= 3 makes "as x" on its own stay an expression with no alias.
			if ("as".equalsIgnoreCase(prev) && n >= 3) {
				// Drops the trailing "as" (two characters): "qty as q" gives {"qty", "q"}.
				return new String[] {expr.substring(0, expr.length() - 2).trim(), last};
			}
			// A bare trailing word is an alias only after something that ends an operand: "qty q"
			// gives alias q, but "a + b" keeps b in the expression.
			if (isName(prev) || ")".equals(prev) || "*".equals(prev) || prev.endsWith(".*") || isLiteral(prev)
					|| "end".equalsIgnoreCase(prev)) {
				return new String[] {expr, last};
			}
		}
		return new String[] {item, null};
	}

	private static boolean isName(String t) {
		char c = t.charAt(0);
		// Keywords and words ending in "*" never become aliases, so "case ... end" keeps its
		// "end".
		return (Character.isLetter(c) || c == '_' || c == '$') && !t.endsWith("*") && !isKeyword(t);
	}

	private static boolean isLiteral(String t) {
		return t.charAt(0) == '\'' || Character.isDigit(t.charAt(0));
	}

	private static boolean isKeyword(String t) {
		// Locale.ENGLISH keeps case folding independent of the default locale.
		switch (t.toLowerCase(Locale.ENGLISH)) {
			case "as": case "end": case "distinct": case "null": case "and": case "or": case "not": case "is": case "in":
			case "like": case "then": case "else": case "when": case "case": case "asc": case "desc": case "true":
			case "false":
				return true;
			default:
				return false;
		}
	}
}
