package kd.bos.xdb.sharding.sql;

/**
 * The physical SQL a statement became.
 */
public class SQLInfo {
	private final String sql;

	/**
	 * The text is kept unchanged, with no null or empty check.
	 */
	public SQLInfo(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
