package kd.bos.orm.query;

import java.util.function.BiFunction;

/**
 * A SQL fragment with its bind values. A SQL builder, when set, rewrites the fragment against the
 * context it is compiled in; a full-text condition also keeps the ordinary filter it became.
 */
public class QParameter {
	private final String sql;
	private final Object[] parameters;
	private BiFunction<String, QContext, String> sqlBuilder;
	private QFilter matchTransferQFilter;

	public QParameter(String sql, Object... params) {
		this.sql = sql;
		// A null varargs array becomes empty, so getParameters never returns null.
		this.parameters = params == null ? new Object[0] : params;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setSQLBuilder(BiFunction<String, QContext, String> sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}

	/** The fragment as the SQL builder renders it in this context, or as given. */
	String buildSql(QContext ctx) {
		// The builder always receives the stored fragment, which is never replaced, so each
		// context renders it afresh.
		return sqlBuilder == null ? sql : sqlBuilder.apply(sql, ctx);
	}

	public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
		this.matchTransferQFilter = matchTransferQFilter;
	}

	public QFilter getMatchTransferQFilter() {
		return matchTransferQFilter;
	}

	@Override
	public String toString() {
		return sql;
	}
}
