package kd.bos.orm.query.multi;

import kd.bos.orm.query.QContext;

/**
 * One ORDER BY item: an expression over root-relative properties and its direction.
 */
public class OrderByInfo {
	private final String rootObjName;
	private final PropertySegExpress pse;
	private final boolean desc;
	private String fullObjectName;

	public OrderByInfo(String rootObjName, String expression, boolean desc) {
		this.rootObjName = rootObjName;
		this.pse = new PropertySegExpress(expression);
		this.desc = desc;
		// Kept in step with the expression by replaceWhenOneProperty.
		this.fullObjectName = new PropertyField(rootObjName, pse, null).getFullObjectName();
	}

	/** The root-qualified object path of the (first) property, the root if there is none. */
	public String getFullObjectName() {
		return fullObjectName;
	}

	public PropertySegExpress getPropertySegExpress() {
		return pse;
	}

	/** "&lt;column or expression SQL&gt;[ DESC]"; the context has joined the properties. */
	public String toOrderByString(QContext ctx) {
		return desc ? pse.toSQL(ctx) + " DESC" : pse.toSQL(ctx);
	}

	/** Replaces the single property by the given field (e.g. an entry key by the parent's link). */
	public void replaceWhenOneProperty(PropertyField field) {
		// Expressions with several properties, or none, stay unchanged.
		if (pse.getFullPropertyNames().size() == 1) {
			pse.replaceProperty(field);
			fullObjectName = new PropertyField(rootObjName, pse, null).getFullObjectName();
		}
	}

	/** The OQL item, e.g. "entry.qty desc". */
	@Override
	public String toString() {
		// Lower-case "desc", unlike the "DESC" that toOrderByString writes into the SQL.
		return desc ? pse + " desc" : pse.toString();
	}
}
