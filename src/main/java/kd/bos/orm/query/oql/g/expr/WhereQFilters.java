/*
 * Parses condition text once into a tree of Node objects, then turns that tree into a QFilter and
 * binds the call's parameters to it. The constructor tokenizes with PropertySegExpress and runs a
 * recursive descent: parseOr calls parseAnd, which calls parseNot, which calls parseCond, and
 * value and expression read the operands. pos is the shared cursor into ts, and paramCount counts
 * every "?" read. NOT is applied during parsing by rewriting the subtree, so no node in the tree
 * stands for NOT. createQFilter does not change the tree, so each call walks it with a fresh
 * parameter iterator.
 */
package kd.bos.orm.query.oql.g.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * An OQL condition ("WHERE"/"HAVING" text): "left cp right" conditions combined with AND, OR, NOT
 * and parentheses. cp is any QCP operator (also "not in", "is not null", "between a and b"); a
 * right side is a literal, a "?" taking the next parameter, a list "(?, 'x', 3)" for in, or a
 * property/expression (a column compare).
 */
public class WhereQFilters {
	/**
	 * Marker stored as a node value where a "?" stood; bind checks for it by identity.
	 */
	private static final Object PARAM = new Object();
	/**
	 * These words end a left operand. After a closing parenthesis they also make isGroup treat the
	 * parentheses as part of an operand. "not" and "is" are listed so that "a not like b" and "a
	 * is null" stop the left side there.
	 */
	private static final List<String> CPS = Arrays.asList("=", "<", ">", "<=", ">=", "<>", "!=", "like", "ilike", "in",
			"is", "not", "between", "ftlike", "match", "exists");

	private final List<String> ts;
	private int pos;
	private final Node root;
	private int paramCount;

	/**
	 * Tokens left after the top-level OR are rejected, not ignored, for example two conditions
	 * with no AND/OR between them or a stray ")".
	 */
	private WhereQFilters(String text) {
		this.ts = PropertySegExpress.tokenize(text);
		this.root = parseOr();
		if (pos < ts.size()) {
			throw new IllegalArgumentException("Cannot parse condition at '" + ts.get(pos) + "': " + text);
		}
	}

	public static WhereQFilters parseFrom(String text) {
		return new WhereQFilters(text);
	}

	/** Builds the filter, taking the parameters in order of their "?". */
	public QFilter createQFilter(Object[] params) {
		// A null array acts as no parameters, and bind then throws on the first "?". Parameters
		// are taken depth-first in item order, which is the order of the "?" marks in the text.
		Iterator<Object> it = params == null ? new ArrayList<>().iterator() : Arrays.asList(params).iterator();
		return root.build(it);
	}

	/**
	 * Counted while parsing, so it is known before any parameters are bound.
	 */
	public int usedParamCount() {
		return paramCount;
	}

	/** A condition, or an AND (or) list of nodes. */
	private static class Node {
		/**
		 * For a leaf, left and value are the two sides and cp is the operator. value is a literal,
		 * PARAM, a List for in, or expression text when express is true. items is null for a leaf;
		 * in a list, or chooses OR over AND.
		 */
		String left, cp;
		Object value;
		boolean express;
		boolean or;
		List<Node> items;

		/**
		 * Returns a new negated tree and leaves this one untouched. Lists follow De Morgan: "not
		 * (a = 1 and b > 2)" becomes "a != 1 or b <= 2".
		 */
		Node negate() {
			Node n = new Node();
			if (items != null) {
				n.or = !or;
				n.items = new ArrayList<>();
				for (Node item : items) {
					n.items.add(item.negate());
				}
				return n;
			}
			n.left = left;
			n.value = value;
			n.express = express;
			switch (cp) {
				case "=": n.cp = "!="; break;
				case "!=": case "<>": n.cp = "="; break;
				case "<": n.cp = ">="; break;
				case ">": n.cp = "<="; break;
				case "<=": n.cp = ">"; break;
				case ">=": n.cp = "<"; break;
				// Any other operator toggles a "not " prefix, so "like" and "not like", "in" and
				// "not in", "exists" and "not exists" swap. The two null tests swap with each
				// other.
				default:
					n.cp = cp.startsWith("not ") ? cp.substring(4) : cp.startsWith("is not") ? "is null"
							: "is null".equals(cp) ? "is not null" : "not " + cp;
			}
			return n;
		}

		QFilter build(Iterator<Object> params) {
			if (items == null) {
				QFilter f = new QFilter(left, cp, bind(value, params));
				f.__setExpressValue(express);
				return f;
			}
			List<QFilter> fs = new ArrayList<>(items.size());
			for (Node item : items) {
				fs.add(item.build(params));
			}
			// The first filter collects the others through or(), so it is the one returned.
			if (or) {
				QFilter ret = fs.get(0);
				for (int i = 1; i < fs.size(); i++) {
					ret.or(fs.get(i));
				}
				return ret;
			}
			// The head must be a plain condition; AND lets any of them lead.
			QFilter head = null;
			for (QFilter f : fs) {
				if (f.getNests(false).isEmpty()) {
					head = f;
					break;
				}
			}
			if (head == null) {
				head = new QFilter(ORMConstants.ONE_STRING, "=", ORMConstants.ONE_INTEGER);
			}
			for (QFilter f : fs) {
				if (f != head) {
					head.and(f);
				}
			}
			return head;
		}

		/**
		 * Recurses into lists, so "in (?, 'x', ?)" takes two parameters in order and keeps 'x'.
		 */
		private static Object bind(Object v, Iterator<Object> params) {
			if (v == PARAM) {
				if (!params.hasNext()) {
					throw new IllegalArgumentException("Too few parameters for the condition.");
				}
				return params.next();
			}
			if (v instanceof List) {
				List<Object> ret = new ArrayList<>();
				for (Object o : (List<?>) v) {
					ret.add(bind(o, params));
				}
				return ret;
			}
			return v;
		}
	}

	private String peek() {
		return pos < ts.size() ? ts.get(pos) : null;
	}

	private boolean peekIs(String word) {
		return word.equalsIgnoreCase(peek());
	}

	private String next() {
		if (pos >= ts.size()) {
			throw new IllegalArgumentException("Unexpected end of condition.");
		}
		return ts.get(pos++);
	}

	private void expect(String t) {
		if (!t.equalsIgnoreCase(next())) {
			throw new IllegalArgumentException("'" + t + "' expected in condition near " + pos);
		}
	}

	private Node list(boolean or, Node first) {
		Node n = new Node();
		n.or = or;
		n.items = new ArrayList<>();
		n.items.add(first);
		return n;
	}

	private Node parseOr() {
		Node first = parseAnd(), n = null;
		while (peekIs("or")) {
			next();
			n = n == null ? list(true, first) : n;
			add(n, parseAnd());
		}
		return n == null ? first : n;
	}

	private Node parseAnd() {
		Node first = parseNot(), n = null;
		while (peekIs("and")) {
			next();
			n = n == null ? list(false, first) : n;
			add(n, parseNot());
		}
		return n == null ? first : n;
	}

	/** Adds an item, flattening a list of the same kind. */
	private static void add(Node list, Node item) {
		// If the first item was itself a list of the same kind, such as the group in "(a or b) or
		// c", its items are copied up, giving one flat OR of a, b and c.
		if (list.items.size() == 1 && list.items.get(0).items != null && list.items.get(0).or == list.or) {
			list.items = new ArrayList<>(list.items.get(0).items);
		}
		if (item.items != null && item.or == list.or) {
			list.items.addAll(item.items);
		} else {
			list.items.add(item);
		}
	}

	private Node parseNot() {
		// "not exists" is left to parseCond so that it becomes one condition rather than a negated
		// exists.
		if (peekIs("not") && !"exists".equalsIgnoreCase(pos + 1 < ts.size() ? ts.get(pos + 1) : null)) {
			next();
			return parseNot().negate();
		}
		if ("(".equals(peek()) && isGroup()) {
			next();
			Node n = parseOr();
			expect(")");
			return n;
		}
		return parseCond();
	}

	/** A "(" opens a condition group unless an operator follows its closing ")". */
	private boolean isGroup() {
		int depth = 0;
		for (int i = pos; i < ts.size(); i++) {
			String t = ts.get(i);
			if ("(".equals(t)) {
				depth++;
			} else if (")".equals(t) && --depth == 0) {
				String after = i + 1 < ts.size() ? ts.get(i + 1).toLowerCase(Locale.ENGLISH) : ")";
				// For example "(a + b) > 3" is an operand followed by ">" and goes to parseCond,
				// while "(a = 1 or b = 2) and c = 3" is a group.
				return !CPS.contains(after) && !"+-*/%||".contains(after);
			}
		}
		// With no matching ")", the "(" is taken as a group, and expect(")") then reports the
		// missing parenthesis.
		return true;
	}

	/** Tokens up to a top-level stop word or operator, as expression text. */
	private String expression(boolean stopAtCp) {
		int start = pos, depth = 0;
		while (pos < ts.size()) {
			String t = ts.get(pos), l = t.toLowerCase(Locale.ENGLISH);
			// Only top-level tokens stop the scan, so commas and ANDs inside a function call's
			// parentheses stay in the operand.
			if (depth == 0 && (")".equals(t) || ",".equals(t) || "and".equals(l) || "or".equals(l)
					|| stopAtCp && CPS.contains(l))) {
				break;
			}
			depth += "(".equals(t) ? 1 : ")".equals(t) ? -1 : 0;
			pos++;
		}
		if (start == pos) {
			throw new IllegalArgumentException("Operand expected in condition near " + pos);
		}
		return new PropertySegExpress(String.join(" ", ts.subList(start, pos))).toSQL(null);
	}

	private Node cond(String left, String cp, Object value, boolean express) {
		Node n = new Node();
		n.left = left;
		n.cp = cp;
		n.value = value;
		n.express = express;
		return n;
	}

	private Node parseCond() {
		// A "not" reaches here only directly before "exists", because parseNot consumes any other
		// leading "not".
		if (peekIs("exists") || peekIs("not")) {
			String cp = peekIs("not") ? "not exists" : "exists";
			next();
			if ("not exists".equals(cp)) {
				expect("exists");
			}
			return cond(expression(false), cp, null, false);
		}
		String left = expression(true);
		String op = next().toLowerCase(Locale.ENGLISH);
		boolean not = false;
		// A "not" after the left side prefixes the operator: "a not like ?" gives cp "not like".
		if ("not".equals(op)) {
			not = true;
			op = next().toLowerCase(Locale.ENGLISH);
		}
		switch (op) {
			case "is":
				boolean isNot = peekIs("not");
				if (isNot) {
					next();
				}
				expect("null");
				return cond(left, isNot ? "is not null" : "is null", null, false);
			case "in":
				Object v;
				if ("(".equals(peek())) {
					next();
					List<Object> vs = new ArrayList<>();
					// Items are read until ")", and the commas between them are skipped. A column
					// reference in the list is rejected.
					while (!")".equals(peek())) {
						Object item = value();
						if (item instanceof Expr) {
							throw new IllegalArgumentException("An in list takes literals and '?' only near " + pos);
						}
						vs.add(item);
						if (",".equals(peek())) {
							next();
						}
					}
					next();
					v = vs;
				} else {
					v = value();
				}
				return cond(left, not ? "not in" : "in", v, false);
			case "between":
				Object low = value();
				expect("and");
				// "x between 1 and 5" becomes x >= 1 AND x <= 5. With not, negation turns it into
				// x < 1 OR x > 5.
				Node n = list(false, cond(left, ">=", low, false));
				n.items.add(cond(left, "<=", value(), false));
				return not ? n.negate() : n;
			default:
				String cp = not ? "not " + op : op;
				int start = pos;
				Object value = value();
				// A right side that is not a plain literal or parameter is read again, from where
				// it began, as expression text. For "qty > price * 2", value stops at "price"
				// because "*" follows; pos rewinds and "price * 2" becomes a column compare.
				if (value instanceof Expr) {
					pos = start;
					return cond(left, cp, expression(false), true);
				}
				return cond(left, cp, value, false);
		}
	}

	/** Marks an operand that is not a literal or parameter. */
	private static class Expr {
	}

	private Object value() {
		String t = next();
		String after = peek();
		// A token is a literal only when a boundary follows it; anything longer is an expression
		// and gives the Expr marker.
		boolean single = after == null || ")".equals(after) || ",".equals(after) || "and".equalsIgnoreCase(after)
				|| "or".equalsIgnoreCase(after);
		// A minus before a number is folded into it, so "-5" gives Integer -5.
		if ("-".equals(t) && after != null && Character.isDigit(after.charAt(0))) {
			Object n = value();
			return n instanceof BigDecimal ? ((BigDecimal) n).negate() : n instanceof Long ? -(Long) n
					: n instanceof Integer ? (Object) (-(Integer) n) : n;
		}
		if (!single) {
			return new Expr();
		}
		char c = t.charAt(0);
		if ("?".equals(t)) {
			paramCount++;
			return PARAM;
		} else if (c == '\'') {
			// Drops the surrounding quotes and turns each doubled quote back into one, so 'it''s'
			// gives it's.
			return t.substring(1, t.length() - 1).replace("''", "'");
		} else if (Character.isDigit(c)) {
			BigDecimal d = new BigDecimal(t);
			// Whole numbers written without a point become Integer when they fit and Long
			// otherwise: "42" gives an Integer, "3000000000" a Long, and "1.50" stays a
			// BigDecimal.
			if (d.scale() <= 0 && t.indexOf('.') < 0) {
				long l = d.longValueExact();
				return l == (int) l ? (Object) (int) l : (Object) l;
			}
			return d;
		}
		switch (t.toLowerCase(Locale.ENGLISH)) {
			case "null":
				return null;
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			default:
				// Any other word, such as a property name, is an operand that expression reads.
				return new Expr();
		}
	}
}
