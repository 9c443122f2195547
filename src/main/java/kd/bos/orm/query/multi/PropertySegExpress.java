package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.orm.query.QContext;

/**
 * An OQL expression split into property segments (root-relative paths such as "entry.qty") and
 * the other segments (functions, keywords, operators, literals). Properties are resolved through
 * a QContext (putFieldMap) and rendered as "&lt;short alias&gt;.&lt;column&gt;".
 */
public class PropertySegExpress {
	/**
	 * Keywords are matched in lowercase and never become properties.
	 */
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("null", "distinct", "and", "or", "not", "is",
			"in", "like", "ilike", "between", "case", "when", "then", "else", "end", "as", "true", "false", "exists",
			"asc", "desc", "all", "any", "escape", "interval"));

	private String text;
	private final List<String> segs;
	private final BitSet props = new BitSet();
	private final List<String> propertyNames = new ArrayList<>();
	private final List<String> stringNames = new ArrayList<>();
	private final Map<String, PropertyField> fieldMap = new LinkedHashMap<>();

	public PropertySegExpress(String text) {
		this.text = text.trim();
		this.segs = tokenize(this.text);
		for (int i = 0, n = segs.size(); i < n; i++) {
			String t = segs.get(i);
			// Quoted strings, operators, numbers and wildcard paths such as "a.*" are neither
			// properties nor names.
			if (!isWordStart(t.charAt(0)) || Character.isDigit(t.charAt(0)) || t.endsWith("*")) {
				continue;
			}
			// A word followed by "(" is taken as a function name.
			if (KEYWORDS.contains(t.toLowerCase(Locale.ENGLISH)) || i + 1 < n && "(".equals(segs.get(i + 1))) {
				stringNames.add(t);
			} else {
				props.set(i);
				// Names are kept once, in first-seen order, but every occurrence keeps its bit in
				// props, so toSQL renders each one.
				if (!propertyNames.contains(t)) {
					propertyNames.add(t);
				}
			}
		}
	}

	/**
	 * Splits OQL text into tokens: quoted strings, words and dotted paths (also "a.*"), numbers,
	 * two-character operators (&lt;= &gt;= &lt;&gt; != || ::) and single characters.
	 */
	public static List<String> tokenize(String s) {
		List<String> ts = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int j = i + 1;
			// A doubled quote stays inside the string; an unclosed string runs to the end of the
			// text.
			if (c == '\'' || c == '"') {
				while (j < n) {
					if (s.charAt(j++) == c) {
						if (j < n && s.charAt(j) == c) {
							j++;
						} else {
							break;
						}
					}
				}
			} else if (isWordStart(c)) {
				while (j < n) {
					char ch = s.charAt(j);
					if (isWordStart(ch)) {
						j++;
					} else if (ch == '.' && j + 1 < n && (isWordStart(s.charAt(j + 1)) || s.charAt(j + 1) == '*')) {
						j += s.charAt(j + 1) == '*' ? 2 : 1;
					} else {
						break;
					}
				}
			} else if (j < n && "<>!|:".indexOf(c) >= 0 && "=>|:".indexOf(s.charAt(j)) >= 0) {
				j++;
			}
			ts.add(s.substring(i, j));
			i = j;
		}
		return ts;
	}

	static boolean isWordStart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	public List<String> getFullPropertyNames() {
		return propertyNames;
	}

	/** The words that are not properties: function names and keywords. */
	public List<String> getFullStringNames() {
		return stringNames;
	}

	/** The properties resolved by the last context that joined this expression. */
	public List<PropertyField> getPropertyFields() {
		return new ArrayList<>(fieldMap.values());
	}

	/** The single property of a non-expression, resolved if a context did so. */
	public PropertyField getPropertyField() {
		if (propertyNames.isEmpty()) {
			return null;
		}
		// Lowercased to match the keys written by putFieldMap; when nothing is bound, an unbound
		// field is built from the path.
		PropertyField pf = fieldMap.get(propertyNames.get(0).toLowerCase(Locale.ENGLISH));
		return pf != null ? pf : new PropertyField(propertyNames.get(0));
	}

	public boolean isProperty() {
		return segs.size() == 1 && props.get(0);
	}

	public boolean isExpress() {
		return !isProperty();
	}

	/** The constant when the whole expression is one literal, else null. */
	public Literal getLiteral() {
		if (segs.size() != 1 || props.get(0)) {
			return null;
		}
		String t = segs.get(0);
		char c = t.charAt(0);
		if (c == '\'') {
			return new Literal(DataType.StringType);
		}
		if ("null".equalsIgnoreCase(t)) {
			return new Literal(DataType.NullType);
		}
		if (Character.isDigit(c)) {
			try {
				// A decimal point or exponent makes it BigDecimal, otherwise a long; "3000000000"
				// does not fit an int and gives LongType.
				if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0) {
					new BigDecimal(t); // a number, else NumberFormatException
					return new Literal(DataType.BigDecimalType);
				}
				long v = Long.parseLong(t);
				return new Literal(v == (int) v ? DataType.IntegerType : DataType.LongType);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Binds a property, named root-qualified ("bill.entry.qty"), to its resolved field. */
	public void putFieldMap(String fullPropertyName, PropertyField field) {
		// The root segment is dropped and the key lowercased: "bill.Entry.qty" becomes
		// "entry.qty".
		fieldMap.put(fullPropertyName.substring(fullPropertyName.indexOf('.') + 1).toLowerCase(Locale.ENGLISH), field);
	}

	/** The SQL text: properties become their columns, the rest is kept. */
	public String toSQL(QContext ctx) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		String prev = null;
		for (int i = 0, n = segs.size(); i < n; i++) {
			String t = segs.get(i);
			// No space goes after "(", before ")" or ",", nor between a function name and its "(":
			// "sum ( entry.qty )" becomes "sum(<alias>.<column>)".
			if (prev != null && !"(".equals(prev) && !")".equals(t) && !",".equals(t)
					&& !("(".equals(t) && isWordStart(prev.charAt(0)) && !props.get(i - 1))) {
				sb.append(' ');
			}
			// With a null context the paths are kept as text, which replaceProperty relies on.
			if (props.get(i) && ctx != null) {
				PropertyField pf = fieldMap.get(t.toLowerCase(Locale.ENGLISH));
				// A property no context has bound renders as NULL.
				sb.append(pf == null ? "NULL" : pf.toSelectField(false, ctx));
			} else {
				sb.append(t);
			}
			prev = t;
		}
		return sb.toString();
	}

	/**
	 * Points the single property at another one, given as a field whose root-relative path is
	 * taken; an expression with several properties is left unchanged.
	 */
	void replaceProperty(PropertyField pf) {
		if (propertyNames.size() == 1) {
			String now = pf.getParentFullName();
			// Every occurrence of the single property is replaced, not only the first.
			for (int i = props.nextSetBit(0); i >= 0; i = props.nextSetBit(i + 1)) {
				segs.set(i, now);
			}
			propertyNames.set(0, now);
			fieldMap.clear();
			// The text is rebuilt with paths, not columns, and with the spacing of toSQL.
			text = toSQL(null);
		}
	}

	/** The expression as written (after a replacement, as rebuilt). */
	@Override
	public String toString() {
		return text;
	}
}
