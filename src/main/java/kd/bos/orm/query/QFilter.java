package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;

/**
 * A filter: a head condition "property cp value" followed by AND/OR nests, evaluated with SQL
 * precedence (AND before OR); a nest that has nests of its own is a parenthesised group.
 * Properties are root-relative paths or expressions; compiling against a QContext registers the
 * joins they need and gives "(alias.column cp ?)" with bind values.
 */
public class QFilter implements QCP {
	private static final long serialVersionUID = 1L;

	private String property;
	private String cp;
	private Object value;
	private QFilterHint hint;
	private final List<QFilterNest> nests = new ArrayList<>();
	private boolean expressValue;
	private boolean joinFilter;
	private boolean joinSQLFilter;
	private boolean onMetaJoinPropertyFilter;
	private ORMHint.JoinHint joinHint;
	private String joinEntityPath;
	/**
	 * Holds raw join SQL or a full-text search result. Being transient, it is not serialized.
	 */
	private transient QParameter selfDefinedQParameter;
	/**
	 * Transient, so a deserialized filter has null here until toQParameter or maskCurrent sets a
	 * new list.
	 */
	private transient List<PropertyField> parsedPropertyFields = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		// Surrounding blanks are dropped; a null property is kept as null.
		this.property = property == null ? null : property.trim();
		this.cp = canonical(cp);
		this.value = value;
	}

	public QFilter(String property, String cp, Object value, QFilterHint hint) {
		this(property, cp, value);
		this.hint = hint;
	}

	/** Lower-case words, single spaces: "NOT  IN" becomes "not in"; an unknown operator throws. */
	private String canonical(String cp) {
		// For example " NOT   IN " becomes "not in".
		String c = cp == null ? "" : cp.trim().replaceAll("\\s+", " ");
		if (c.isEmpty() || !isCP(c)) {
			throw new IllegalArgumentException("Unknown compare operator: " + cp);
		}
		// Only operators starting with a letter are lower-cased; "<>" and ">=" stay as given.
		return Character.isLetter(c.charAt(0)) ? c.toLowerCase(Locale.ENGLISH) : c;
	}

	/** Parses an OQL WHERE fragment; each "?" takes the next parameter. */
	public static QFilter of(String whereOql, Object... params) {
		return WhereQFilters.parseFrom(whereOql).createQFilter(params);
	}

	/** Joins the entity named by joinProperty ("entity.prop") on property = joinProperty, inner. */
	public static QFilter join(String property, String joinProperty) {
		return join(property, joinProperty, null, ORMHint.JoinHint.INNER, false);
	}

	/**
	 * A join filter; filter, if given, is ANDed as an extra ON condition. onMetaJoinProperty marks a
	 * join whose condition is the metadata's own join (used as is in the ON clause).
	 */
	public static QFilter join(String property, String joinProperty, QFilter filter, ORMHint.JoinHint hint,
			boolean onMetaJoinProperty) {
		QFilter f = new QFilter(property, "=", joinProperty);
		f.joinFilter = true;
		f.expressValue = true;
		f.joinHint = hint;
		f.onMetaJoinPropertyFilter = onMetaJoinProperty;
		// For example "bd_x.id" gives the join path "bd_x"; text without a dot is used whole.
		int dot = joinProperty.lastIndexOf('.');
		f.joinEntityPath = (dot < 0 ? joinProperty : joinProperty.substring(0, dot)).toLowerCase(Locale.ENGLISH);
		// The extra filter becomes an AND nest of the join filter, and the join filter itself is
		// returned.
		return filter == null ? f : f.and(filter);
	}

	/** Raw join SQL for the object joinEntityPath, appended after the joins of its query. */
	public static QFilter joinSQL(String joinEntityPath, String sql, Object[] params) {
		// The head is the "1 = 1" placeholder, so in a WHERE it compiles to "1=1"; the SQL itself
		// travels in selfDefinedQParameter.
		QFilter f = new QFilter(ORMConstants.ONE_STRING, "=", ORMConstants.ONE_INTEGER);
		f.joinSQLFilter = true;
		f.joinEntityPath = joinEntityPath;
		f.selfDefinedQParameter = new QParameter(sql, params);
		return f;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			// A null filter is ignored; this is returned for chaining.
			nests.add(new QFilterNest(true, filter));
		}
		return this;
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(false, filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** Inserts a nest before all others; op is "AND" or "OR". */
	public void addFirstNest(QFilter filter, String op) {
		// Anything but "AND" (case ignored, trimmed) counts as OR. A null op throws.
		nests.add(0, new QFilterNest("AND".equalsIgnoreCase(op.trim()), filter));
	}

	public void clearNests() {
		nests.clear();
	}

	/** The direct nests (a copy), or with recursive every descendant nest, depth first. */
	public List<QFilterNest> getNests(boolean recursive) {
		List<QFilterNest> ret = new ArrayList<>(nests.size());
		for (QFilterNest nest : nests) {
			ret.add(nest);
			if (recursive) {
				// Depth first: each nest is followed by all of its descendants.
				ret.addAll(nest.filter.getNests(true));
			}
		}
		return ret;
	}

	/**
	 * The top-level AND-connected groups: the filter itself when any direct nest is an OR (the
	 * whole chain is then one disjunction), else the head alone and the groups of each nest.
	 */
	public List<QFilter> recombine() {
		// For example "a AND b AND (c OR d)" gives [a, b, c OR d], while "a OR b AND c" gives the
		// filter itself.
		for (QFilterNest nest : nests) {
			if (!nest.and) {
				return Collections.singletonList(this);
			}
		}
		List<QFilter> ret = new ArrayList<>();
		// The copy shares this filter's parsed-field list rather than copying it.
		QFilter head = __copy(false);
		head.parsedPropertyFields = parsedPropertyFields;
		ret.add(head);
		for (QFilterNest nest : nests) {
			ret.addAll(nest.filter.recombine());
		}
		return ret;
	}

	/** The truth of the whole structure when evaluator decides each head (this and each nest filter). */
	public boolean eval(QFilterEvaluator evaluator) {
		// Every head is evaluated, with no short-circuit. For "a OR b AND c", cur=a, then any=a
		// and cur=b, then cur=b&&c, giving a || (b && c).
		boolean any = false, cur = evaluator.evaluate(this);
		for (QFilterNest nest : nests) {
			boolean v = nest.filter.eval(evaluator);
			if (nest.and) {
				cur = cur && v;
			} else {
				any = any || cur;
				cur = v;
			}
		}
		return any || cur;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public QFilter copy() {
		return __copy(true);
	}

	/** A copy of the head, and with withNests a deep copy of the nests; values are shared. */
	public QFilter __copy(boolean withNests) {
		// Value objects are shared, so changing a value collection changes both filters. The
		// parsed-field list starts empty.
		QFilter f = new QFilter(property, cp, value, hint);
		f.expressValue = expressValue;
		f.joinFilter = joinFilter;
		f.joinSQLFilter = joinSQLFilter;
		f.onMetaJoinPropertyFilter = onMetaJoinPropertyFilter;
		f.joinHint = joinHint;
		f.joinEntityPath = joinEntityPath;
		// Shared, so a copied full-text filter reuses the search result instead of searching
		// again.
		f.selfDefinedQParameter = selfDefinedQParameter;
		if (withNests) {
			for (QFilterNest nest : nests) {
				f.nests.add(new QFilterNest(nest.and, nest.filter.__copy(true)));
			}
		}
		return f;
	}

	/** Neutralises the head to the always-true "1 = 1"; the nests stay. */
	public void maskCurrent() {
		// joinHint and joinEntityPath are left as they are.
		property = ORMConstants.ONE_STRING;
		cp = "=";
		value = ORMConstants.ONE_INTEGER;
		hint = null;
		expressValue = false;
		joinFilter = false;
		joinSQLFilter = false;
		onMetaJoinPropertyFilter = false;
		selfDefinedQParameter = null;
		parsedPropertyFields = new ArrayList<>();
	}

	public String getProperty() {
		return property;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public String getCP() {
		return cp;
	}

	public void __setCP(String cp) {
		// Validated and normalised like the constructor's operator; __setProperty does not trim.
		this.cp = canonical(cp);
	}

	public Object getValue() {
		return value;
	}

	/** Stores the value as given (identity is kept). */
	public void __setValue(Object value) {
		this.value = value;
	}

	/** The value as supplied; like hints are applied only when the SQL is built. */
	public Object getOriginValue() {
		return value;
	}

	public QFilterHint getQFilterHint() {
		return hint;
	}

	public void setQFilterHint(QFilterHint hint) {
		this.hint = hint;
	}

	/** The value is a property or expression (column compare, join), not a literal. */
	public boolean isExpressValue() {
		return expressValue;
	}

	/** Package use: the OQL parser marks column-to-column compares. */
	public void __setExpressValue(boolean expressValue) {
		this.expressValue = expressValue;
	}

	public boolean isJoinFilter() {
		return joinFilter;
	}

	public boolean isJoinSQLFilter() {
		return joinSQLFilter;
	}

	public boolean isOnMetaJoinPropertyFilter() {
		return onMetaJoinPropertyFilter;
	}

	public String getJoinEntityPath() {
		return joinEntityPath;
	}

	public ORMHint.JoinHint getJoinHint() {
		return joinHint;
	}

	public QParameter __getSelfDefinedQParameter() {
		return selfDefinedQParameter;
	}

	public void __setSelfDefinedQParameter(QParameter qp) {
		this.selfDefinedQParameter = qp;
	}

	/** The fields the last compile resolved for the head (properties of expressions included). */
	public List<PropertyField> __getParsedPropertyFields() {
		return parsedPropertyFields;
	}

	private static String rootName(QContext ctx) {
		return ctx.getMainEntityItem().getFullObjectName();
	}

	private static PropertyField parse(QContext ctx, String text) {
		return new PropertyField(rootName(ctx), new PropertySegExpress(text), null);
	}

	/** The property parsed against the context and registered there (joins included). */
	public PropertyField __getParsedProperty(QContext ctx) {
		PropertyField pf = parse(ctx, property);
		// A full-text slot is not a property, so it is not registered in the context.
		PropertyField put = isSlot() ? null : ctx.putPerformJoinField(pf);
		return put == null ? pf : put;
	}

	/** The value as a field when it is a property or expression, registered in the context. */
	public PropertyField __getParsedExpressValue(QContext ctx) {
		if (!expressValue || value == null) {
			return null;
		}
		PropertyField pf = parse(ctx, value.toString());
		// A join filter registers its value together with the filter and the full property name.
		PropertyField put = joinFilter ? ctx.putPerformJoinField(pf, this, ORMUtil.getFullName(rootName(ctx), property))
				: ctx.putPerformJoinField(pf);
		return put == null ? pf : put;
	}

	/** The SQL of a resolved field: "B.fid" or the expression's SQL. */
	public String getPropertyAlias(QContext ctx, PropertyField pf) {
		return pf.toSelectField(false, ctx);
	}

	private boolean isSlot() {
		return ("ftlike".equals(cp) || "match".equals(cp)) && QMatches._isMatchSolt(property);
	}

	/** The SQL of the head and the nests, with the bind values in order. */
	public QParameter toQParameter(QContext ctx) {
		List<Object> params = new ArrayList<>();
		// Reset on each compile. It holds only this head's fields; nests keep their own.
		parsedPropertyFields = new ArrayList<>();
		StringBuilder sql = new StringBuilder(headSql(ctx, params));
		for (QFilterNest nest : nests) {
			// Raw join SQL nests add nothing to the WHERE and bind no parameters.
			if (nest.filter.joinSQLFilter) {
				continue;
			}
			QParameter qp = nest.filter.toQParameter(ctx);
			// A nest with nests of its own is parenthesised, as in "a AND (b OR c)".
			boolean group = !nest.filter.nests.isEmpty();
			sql.append(nest.and ? " AND " : " OR ").append(group ? "(" : "").append(qp.getSql()).append(group ? ")" : "");
			Collections.addAll(params, qp.getParameters());
		}
		return new QParameter(sql.toString(), params.toArray());
	}

	private void addParsed(PropertyField pf) {
		if (pf.isExpress()) {
			parsedPropertyFields.addAll(pf.getPropertySegExpress().getPropertyFields());
		} else {
			parsedPropertyFields.add(pf);
		}
	}

	private String headSql(QContext ctx, List<Object> params) {
		// A raw join SQL head is always true in the WHERE.
		if (joinSQLFilter) {
			return "1=1";
		}
		boolean match = "ftlike".equals(cp) || "match".equals(cp);
		QParameter qp = selfDefinedQParameter;
		// A full-text filter searches once and keeps the result as its self-defined parameter; the
		// ordinary filter it became is compiled again in each context. A like hint on it asks for a
		// plain LIKE (the table fallback copies such a filter), so that one is not searched.
		if (qp == null && match && !ORMUtil.isFuzzyQuery(hint)) {
			qp = QMatches.toQParameter(ctx, rootName(ctx), isSlot() ? null : __getParsedProperty(ctx), this);
			// Cached here, so later compiles in other contexts skip the search.
			selfDefinedQParameter = qp;
		}
		if (qp != null) {
			if (!isSlot()) {
				addParsed(__getParsedProperty(ctx));
			}
			// The transferred ordinary filter is compiled again in the current context.
			if (match && qp.getMatchTransferQFilter() != null) {
				qp = qp.getMatchTransferQFilter().toQParameter(ctx);
			}
			Collections.addAll(params, qp.getParameters());
			return '(' + qp.buildSql(ctx) + ')';
		}
		// Only = and !=/<> are short-cut; other operators on "1" fall through to normal compiling.
		if (ORMConstants.ONE_STRING.equals(property) && isOne(value)) {
			if ("=".equals(cp)) {
				return "1=1";
			} else if ("!=".equals(cp) || "<>".equals(cp)) {
				return "1!=1";
			}
		}
		if ("exists".equals(cp) || "not exists".equals(cp)) {
			return existsSql(ctx);
		}
		PropertyField pf = parse(ctx, property);
		PropertyField put = ctx.putPerformJoinField(pf);
		// An unresolvable plain property compiles to "1=1", so the condition drops out of the
		// WHERE.
		if (put == null && !pf.isExpress()) {
			return "1=1";
		}
		pf = put == null ? pf : put;
		addParsed(pf);
		String col = getPropertyAlias(ctx, pf);
		if (expressValue) {
			PropertyField vf = __getParsedExpressValue(ctx);
			addParsed(vf);
			return '(' + col + ' ' + cp + ' ' + getPropertyAlias(ctx, vf) + ')';
		}
		// Only the inner value is compared.
		Object v = value instanceof MultiBaseDataFilterValue ? ((MultiBaseDataFilterValue) value).getValue() : value;
		String c = cp;
		// IS NULL and IS NOT NULL bind nothing, whatever the value.
		if ("is null".equals(c) || "is not null".equals(c)) {
			return '(' + col + ' ' + c.toUpperCase(Locale.ENGLISH) + ')';
		}
		if (v instanceof QEmptyValue) {
			// For example "(COALESCE(TRIM(CAST(B.fname AS VARCHAR)),'')='')". Every operator other
			// than = gives <>''.
			return "(COALESCE(TRIM(CAST(" + col + " AS VARCHAR)),'')" + ("=".equals(c) ? "=''" : "<>''") + ')';
		}
		if (v instanceof QParameter) {
			Collections.addAll(params, ((QParameter) v).getParameters());
			// A subquery value, for example "(B.fid IN (SELECT ...))"; its parameters are bound
			// first.
			return '(' + col + ' ' + c.toUpperCase(Locale.ENGLISH) + " (" + ((QParameter) v).buildSql(ctx) + "))";
		}
		// Arrays, collections and iterables turn = into in and !=/<> into not in.
		boolean many = v instanceof Collection || v instanceof Iterable || v != null && v.getClass().isArray();
		if ("=".equals(c) && many) {
			c = "in";
		} else if (("!=".equals(c) || "<>".equals(c)) && many) {
			c = "not in";
		}
		if ("in".equals(c) || "not in".equals(c)) {
			// Duplicates are removed. A single value under in binds one placeholder.
			Object[] vs = many ? QFilterUtil.getWithoutDuplicateInValues(v) : new Object[] {v};
			if (vs.length == 0) {
				// An empty list binds nothing: in is always false and not in always true.
				return "in".equals(c) ? "1!=1" : "1=1";
			}
			// The capacity is only an estimate; the builder grows as needed.
			StringBuilder sb = new StringBuilder(col.length() + vs.length * 2 + 12).append('(').append(col)
					.append("in".equals(c) ? " IN (" : " NOT IN (");
			for (int i = 0; i < vs.length; i++) {
				sb.append(i == 0 ? "?" : ",?");
				params.add(vs[i]);
			}
			return sb.append("))").toString();
		}
		// A null value with = or !=/<> becomes IS [NOT] NULL; other operators bind null as is.
		if (v == null && ("=".equals(c) || "!=".equals(c) || "<>".equals(c))) {
			return '(' + col + ("=".equals(c) ? " IS NULL)" : " IS NOT NULL)");
		}
		// The property's own entity type chooses the like and escape form; the root type is used
		// when it has none.
		IDataEntityType dt = pf.getEntityType() != null ? pf.getEntityType() : ctx.getMainEntityItem().entityType;
		String escape = "";
		if (ORMUtil.isFuzzyQuery(hint)) {
			// A fuzzy hint overrides the written operator: LikeHint gives like, any other fuzzy
			// hint gives not like.
			c = hint instanceof LikeHint ? ORMUtil.getLikeCP(dt) : ORMUtil.getNotLikeCP(dt);
			v = ORMUtil.transferAndAppendPercent(hint, String.valueOf(v), dt);
			escape = ORMUtil.addEscapeClause(dt);
		} else if (c.endsWith("like") && v instanceof String && !((String) v).isEmpty() && ORMUtil.isEffective(dt)) {
			v = ORMUtil.escapeSpecialChar(dt, (String) v);
			escape = ORMUtil.addEscapeClause(dt);
		}
		params.add(v);
		// Like operators are upper-cased and others kept as given, for example "(B.fqty >= ?)".
		return '(' + col + ' ' + (c.endsWith("like") ? c.toUpperCase(Locale.ENGLISH) : c) + " ?" + escape.trim() + ')';
	}

	private static boolean isOne(Object v) {
		// 1, 1L and 1.0 match; 1.5 does not, since its double differs. The string "1" matches.
		return v instanceof Number && ((Number) v).intValue() == 1 && ((Number) v).doubleValue() == 1
				|| ORMConstants.ONE_STRING.equals(v);
	}

	/**
	 * [NOT] EXISTS over a child object of the property's object: the rows of an entry or
	 * multi-select basedata, "EXISTS (SELECT 1 FROM t X WHERE X.fk = P.pk)", or the object a
	 * reference points at, "EXISTS (SELECT 1 FROM t X WHERE X.pk = P.ref)".
	 */
	private String existsSql(QContext ctx) {
		// The root name is prefixed unless the path already starts with it.
		String path = property.startsWith(rootName(ctx) + '.') ? property : rootName(ctx) + '.' + property;
		EntityItem ei = ctx.getEntityItem(path);
		// The root itself and unknown paths have no join property, so they throw.
		if (ei == null || ei.joinProperty == null) {
			throw new IllegalArgumentException("exists needs a child object path: " + property);
		}
		EntityItem parent = ei.joinProperty.getParentEntityItem();
		// Rows link on the parent's primary key; a reference links on the parent's reference
		// column.
		boolean rows = ei.joinProperty.getParentJoinPropertyType() instanceof ICollectionProperty;
		PropertyField link = ctx.putPerformJoinField(new PropertyField(parent.getFullObjectName(),
				rows ? parent.entityType.getPrimaryKey().getName() : ei.joinProperty.getParentJoinPropertyType().getName(), null));
		// The "#exists" key gives the subquery its own alias, apart from any join of the same
		// path.
		String alias = ctx.getSimpleEntityAlias(path + "#exists");
		return ("exists".equals(cp) ? "EXISTS" : "NOT EXISTS") + " (SELECT 1 FROM " + ei.entityType.getAlias() + ' ' + alias
				+ " WHERE " + alias + '.' + (rows ? ei.getFkFieldName() : ei.entityType.getPrimaryKey().getAlias()) + '='
				+ link.toSelectField(false, ctx) + ')';
	}

	/** OQL-like text of the whole filter, e.g. "billno = 'B001' AND (qty > 1 OR qty < 0)". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (joinSQLFilter) {
			sb.append("JOIN SQL ").append(selfDefinedQParameter);
		} else {
			sb.append(property).append(' ').append(cp);
			// "is null" and "is not null" print no value.
			if (!cp.startsWith("is ")) {
				sb.append(' ').append(expressValue ? String.valueOf(value) : valueText(value));
			}
		}
		for (QFilterNest nest : nests) {
			sb.append(nest.and ? " AND " : " OR ");
			sb.append(nest.filter.nests.isEmpty() ? nest.filter.toString() : "(" + nest.filter + ")");
		}
		return sb.toString();
	}

	private static String valueText(Object v) {
		if (v instanceof String) {
			// Quotes are doubled, so it's prints as 'it''s'.
			return '\'' + ((String) v).replace("'", "''") + '\'';
		}
		if (v != null && (v.getClass().isArray() || v instanceof Iterable)) {
			StringBuilder sb = new StringBuilder("(");
			if (v.getClass().isArray()) {
				for (int i = 0, n = Array.getLength(v); i < n; i++) {
					sb.append(i == 0 ? "" : ",").append(valueText(Array.get(v, i)));
				}
			} else {
				for (Object o : (Iterable<?>) v) {
					// A length of 1 means only "(" so far, so this is the first element.
					sb.append(sb.length() == 1 ? "" : ",").append(valueText(o));
				}
			}
			return sb.append(')').toString();
		}
		return String.valueOf(v);
	}

	/** The text with the hint, for logs. */
	public String toSerializedString() {
		return hint == null ? toString() : toString() + " [hint " + hint.getClass().getSimpleName() + ']';
	}

	/**
	 * One AND/OR step of a filter chain.
	 */
	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean and;
		private final QFilter filter;

		/**
		 * Package-private, so nests are only made through and, or and addFirstNest.
		 */
		QFilterNest(boolean and, QFilter filter) {
			this.and = and;
			this.filter = filter;
		}

		public QFilter getFilter() {
			return filter;
		}

		public boolean isAnd() {
			return and;
		}

		public void maskCurrent() {
			// Masks the nested filter's head in place; that filter object is the one held by the
			// chain.
			filter.maskCurrent();
		}

		@Override
		public String toString() {
			return (and ? "AND " : "OR ") + filter;
		}
	}
}
