package kd.bos.orm.query.multi;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;

/**
 * One select, filter, order or group item: a property (root-qualified object path plus name,
 * bound by QContext to a table alias, column and property type) or an expression. The alias is
 * the DataSet column name.
 */
public class PropertyField {
	private String fullObjectName;
	private String name;
	private String alias;
	private String entityAlias = "";
	private String field;
	private IDataEntityType entityType;
	private IDataEntityProperty peropertyType;
	private EntityItemProperty propertyItem;
	private boolean multiLangProperty;
	private final boolean express;
	private final PropertySegExpress pse;

	/** "bill.entry.qty" or "bill.entry.qty alias"; the alias defaults to the path as written. */
	public PropertyField(String fullName) {
		// The first whitespace ends the path and the rest is the alias: "bill.entry.qty  q" gives
		// path "bill.entry.qty" and alias "q".
		String s = fullName.trim();
		int sp = 0;
		while (sp < s.length() && !Character.isWhitespace(s.charAt(sp))) {
			sp++;
		}
		String path = s.substring(0, sp);
		int dot = path.lastIndexOf('.');
		// Without a dot the whole path is the name and the object path is "".
		this.fullObjectName = dot < 0 ? "" : path.substring(0, dot);
		this.name = path.substring(dot + 1);
		this.alias = sp < s.length() ? s.substring(sp).trim() : path;
		this.express = false;
		// The expression is built from the path without its root: "bill.entry.qty" gives
		// "entry.qty".
		this.pse = new PropertySegExpress(getParentFullName());
	}

	public PropertyField(String fullObjectName, String name, String alias) {
		this.fullObjectName = fullObjectName;
		this.name = name;
		this.alias = alias;
		this.express = false;
		this.pse = new PropertySegExpress(getParentFullName());
	}

	/**
	 * A parsed item. A single property becomes a property field under the root; an expression
	 * keeps its text as name and lives on the object of its first property (the root if none).
	 */
	public PropertyField(String rootObjName, PropertySegExpress pse, String alias) {
		this.pse = pse;
		this.express = pse.isExpress();
		String path = pse.isProperty() ? pse.toString()
				: pse.getFullPropertyNames().isEmpty() ? "" : pse.getFullPropertyNames().get(0);
		int dot = path.lastIndexOf('.');
		// Only the relative part is lowercased: root "bill" and path "Entry.Qty" give object
		// "bill.entry" and name "Qty".
		this.fullObjectName = dot < 0 ? rootObjName : rootObjName + '.' + path.substring(0, dot).toLowerCase(Locale.ENGLISH);
		this.name = express ? pse.toString() : path.substring(dot + 1);
		// A null alias falls back to the text as written.
		this.alias = alias == null ? pse.toString() : alias;
	}

	/** A wildcard item: "*" under a root-relative object path ("" for the root). */
	public PropertyField(String objectPath, String alias) {
		this.fullObjectName = objectPath;
		this.name = "*";
		this.alias = alias;
		this.express = false;
		this.pse = null;
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public void setFullObjectName(String fullObjectName) {
		this.fullObjectName = fullObjectName;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getFullName() {
		// With an empty object path this yields ".name".
		return fullObjectName + '.' + name;
	}

	/** The path without the root object: "org.id" for bill.org / id, "org" for bill / org. */
	public String getParentFullName() {
		// The first dot ends the root segment: "bill.entry" with "qty" gives "entry.qty"; a
		// root-only object gives just the name.
		int dot = fullObjectName.indexOf('.');
		return dot < 0 ? name : fullObjectName.substring(dot + 1) + '.' + name;
	}

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}

	public IDataEntityProperty getPeropertyType() {
		return peropertyType;
	}

	public void setPeropertyType(IDataEntityProperty peropertyType) {
		this.peropertyType = peropertyType;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public EntityItemProperty getPropertyItem() {
		return propertyItem;
	}

	public void setPropertyItem(EntityItemProperty propertyItem) {
		this.propertyItem = propertyItem;
	}

	public boolean isMultiLangProperty() {
		return multiLangProperty;
	}

	public void setMultiLangProperty(boolean multiLangProperty) {
		this.multiLangProperty = multiLangProperty;
	}

	/** A multi-language text whose general text is also kept in the main table's column. */
	public boolean isGLField() {
		// A field not yet bound to a property is never a GL field.
		if (peropertyType == null) {
			return false;
		}
		IDataEntityType dt = peropertyType.getParent();
		// For a property held in a multi-language type, the check is made on the type that owns
		// that type.
		if (ORMConfiguration.isMultiLangDataEntityType(dt)) {
			dt = dt.getParent();
		}
		return dt != null && ORMConfiguration.isGLPropertyType(dt, peropertyType.getName());
	}

	/** A multi-language field read from the language table, so the main table is not needed. */
	public boolean canIgnoreJoinMainTable() {
		// In single-language mode a GL field is read from the main table's column, so the main
		// table must stay joined.
		return multiLangProperty && !(ORMConfiguration.useSingleLang() && isGLField());
	}

	public boolean isInnerField() {
		return alias != null && alias.startsWith(ORMImpl.QUERY_INNER_PK_PREFIX);
	}

	public boolean isExpress() {
		return express;
	}

	public PropertySegExpress getPropertySegExpress() {
		return pse;
	}

	public boolean isSameWith(PropertyField other) {
		// Columns are compared only when both sides are bound; an unbound field matches any
		// column.
		return express == other.express && name.equalsIgnoreCase(other.name)
				&& fullObjectName.equalsIgnoreCase(other.fullObjectName)
				&& (field == null || other.field == null || field.equalsIgnoreCase(other.field));
	}

	public String toSelectField(boolean withAlias, QContext ctx) {
		return toSelectField(withAlias, false, ctx);
	}

	/** "&lt;short alias&gt;.&lt;column&gt;" or the expression's SQL, with " AS &lt;alias&gt;" if asked. */
	public String toSelectField(boolean withAlias, boolean regenerateAlias, QContext ctx) {
		String sql;
		if (express) {
			sql = pse.toSQL(ctx);
		} else if (field == null || "__NULL_FIELD".equals(field)) {
			sql = "NULL";
		} else {
			sql = ctx.getSimpleEntityAlias(entityAlias) + '.' + field;
		}
		return withAlias ? sql + genShortAlias(sql, regenerateAlias) : sql;
	}

	/**
	 * " AS &lt;alias&gt;": the alias itself when it is a plain identifier (so outer SQL can name
	 * it), otherwise its letters and digits joined by '_'; regenerate gives a second name.
	 */
	public String genShortAlias(String selectExpr, boolean regenerate) {
		StringBuilder sb = new StringBuilder();
		String a = alias == null || alias.isEmpty() ? name : alias;
		// The loop stops once 30 characters are kept, and each other character becomes '_':
		// "entry.qty" gives "entry_qty".
		for (int i = 0; i < a.length() && sb.length() < 30; i++) {
			char c = a.charAt(i);
			sb.append(PropertySegExpress.isWordStart(c) ? c : '_');
		}
		// An empty result or one with a leading digit gets 'F' first, so "1x" gives "F1x" and the
		// length can reach 31.
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
			sb.insert(0, 'F');
		}
		if (regenerate) {
			// The identity hash suffix tells apart two columns that share an alias; it differs per
			// instance and is not stable across runs.
			sb.append("_R").append(Integer.toHexString(System.identityHashCode(this)));
		}
		return " AS " + sb;
	}

	@Override
	public String toString() {
		return express ? name : getFullName();
	}
}
