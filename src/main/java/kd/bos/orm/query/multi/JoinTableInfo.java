/*
 * Callers fill in the parts of one join through setters, and toJoinSql assembles them into a LEFT
 * or INNER JOIN clause. In that clause both aliases are shortened by the context, and the table
 * name may be swapped for a cross-database name for the route. The join filter's parameters are
 * captured as a side effect of toJoinSql, so getJoinParameters only holds those of the latest
 * call.
 */
package kd.bos.orm.query.multi;

import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;

/**
 * One joined table of a SingleQuery: table, alias key, the column pair of the ON condition, an
 * optional extra ON text and an optional join filter.
 */
public class JoinTableInfo {
	private final EntityItem entityItem;
	private final JoinTableTypeEnum joinTableType;
	private String table;
	private String tableAlias;
	private ORMHint.JoinHint join;
	private String field;
	private String joinField;
	private String joinTableAlias;
	private String andExpress;
	private QFilter joinFilter;
	/**
	 * Set by toJoinSql: null before its first call and after any call made without a join filter.
	 */
	private Object[] joinParameters;

	public JoinTableInfo(EntityItem entityItem, JoinTableTypeEnum joinTableType) {
		this.entityItem = entityItem;
		this.joinTableType = joinTableType;
	}

	/**
	 * {@code \r\nLEFT|INNER JOIN <table> <alias> ON <alias>.<field>=<joined alias>.<joinField>} plus
	 * the extra ON text and the join filter; the filter's parameters are kept for
	 * getJoinParameters().
	 */
	public String toJoinSql(String routeKey, boolean withCrossDBObjectOrFilter, QContext ctx) {
		// Both aliases go through the context, so the ON condition uses the same short names as
		// the rest of the statement.
		String alias = ctx.getSimpleEntityAlias(tableAlias);
		// Any hint other than INNER, null included, gives a LEFT JOIN.
		StringBuilder sb = new StringBuilder(64).append("\r\n").append(join == ORMHint.JoinHint.INNER ? "INNER" : "LEFT")
				.append(" JOIN ").append(TenantAccountCrossDBRuntime.getCrossDBTable(table, routeKey, withCrossDBObjectOrFilter))
				.append(' ').append(alias).append(" ON ").append(alias).append('.').append(field).append('=')
				.append(ctx.getSimpleEntityAlias(joinTableAlias)).append('.').append(joinField);
		if (andExpress != null && andExpress.length() > 0) {
			sb.append(" AND ").append(andExpress);
		}
		// Cleared on every call, so a join whose filter was removed does not keep the parameters
		// of an earlier call.
		joinParameters = null;
		if (joinFilter != null) {
			QParameter qp = joinFilter.toQParameter(ctx);
			// The filter SQL is parenthesised, so an OR inside it cannot break out of the AND with
			// the ON condition.
			sb.append(" AND (").append(qp.getSql()).append(')');
			joinParameters = qp.getParameters();
		}
		return sb.toString();
	}

	/** A shallow copy, for rewiring a join without touching the context's list. */
	public JoinTableInfo copy() {
		JoinTableInfo c = new JoinTableInfo(entityItem, joinTableType);
		c.table = table;
		c.tableAlias = tableAlias;
		c.join = join;
		c.field = field;
		c.joinField = joinField;
		c.joinTableAlias = joinTableAlias;
		c.andExpress = andExpress;
		// The filter and the parameter array are shared, so changing the filter through the copy
		// changes the original's join as well.
		c.joinFilter = joinFilter;
		c.joinParameters = joinParameters;
		return c;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public JoinTableTypeEnum getJoinTableType() {
		return joinTableType;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public ORMHint.JoinHint getJoin() {
		return join;
	}

	public void setJoin(ORMHint.JoinHint join) {
		this.join = join;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}

	public String getJoinTableAlias() {
		return joinTableAlias;
	}

	public void setJoinTableAlias(String joinTableAlias) {
		this.joinTableAlias = joinTableAlias;
	}

	public void setAndExpress(String andExpress) {
		this.andExpress = andExpress;
	}

	public QFilter getJoinFilters() {
		return joinFilter;
	}

	public void setJoinFilter(QFilter joinFilter) {
		this.joinFilter = joinFilter;
	}

	public Object[] getJoinParameters() {
		return joinParameters;
	}
}
