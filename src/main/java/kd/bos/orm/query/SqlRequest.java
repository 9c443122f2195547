package kd.bos.orm.query;

import kd.bos.db.DBRoute;

/**
 * The SQL of one single query, its parameters, its route and the link column to its parent.
 */
public class SqlRequest {
	private final String sql;
	private final Object[] params;
	private final DBRoute dbRoute;
	private final String parentFK;

	public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
		this.sql = sql;
		// Null params become empty, so getParams never returns null.
		this.params = params == null ? new Object[0] : params;
		this.dbRoute = dbRoute;
		this.parentFK = parentFK;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String toString() {
		return sql;
	}
}
