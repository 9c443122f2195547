/*
 * The expression is parsed once, and the root-qualified object name is derived from it through
 * PropertyField; toGroupByString renders the parsed expression as SQL against the aliases of the
 * given context.
 */
package kd.bos.orm.query.multi;

import kd.bos.orm.query.QContext;

/**
 * One GROUP BY item: an expression over root-relative properties.
 */
public class GroupByInfo {
	private final PropertySegExpress pse;
	private final String fullObjectName;

	public GroupByInfo(String rootObjName, String expression) {
		this.pse = new PropertySegExpress(expression);
		this.fullObjectName = new PropertyField(rootObjName, pse, null).getFullObjectName();
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public PropertySegExpress getPropertySegExpress() {
		return pse;
	}

	public String toGroupByString(QContext ctx) {
		return pse.toSQL(ctx);
	}

	@Override
	public String toString() {
		return pse.toString();
	}
}
