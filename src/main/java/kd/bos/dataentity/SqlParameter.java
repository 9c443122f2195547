package kd.bos.dataentity;

/**
 * A bind value with its java.sql.Types code; the name is informational, values bind by position.
 */
public class SqlParameter {
	private final String name;
	/**
	 * Holds a java.sql.Types constant, such as Types.VARCHAR.
	 */
	private final int dbType;
	private final Object value;

	public SqlParameter(int dbType, Object value) {
		this(null, dbType, value);
	}

	public SqlParameter(String name, int dbType, Object value) {
		this.name = name;
		this.dbType = dbType;
		this.value = value;
	}

	public int getDbType() {
		return dbType;
	}

	public Object getValue() {
		return value;
	}
}
