package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

/**
 * What to read: the root keys, or a where clause over the root table with its parameters.
 */
public final class ReadWhere {
	private final Object[] readOids;
	private String whereSql;
	private final List<SqlParameter> sqlParams;

	public ReadWhere(Object[] oids) {
		// A null array is rejected; an empty one is accepted.
		if (oids == null) {
			throw new IllegalArgumentException("oids");
		}
		readOids = oids;
		sqlParams = null;
	}

	public ReadWhere(String whereSql, List<SqlParameter> sqlParams) {
		// A null readOids is what tells a where read from a key read.
		readOids = null;
		this.whereSql = whereSql;
		this.sqlParams = sqlParams;
	}

	/** Exactly one non-null key. */
	public boolean getIsSingleValue() {
		// For example, {null} and {1, 2} both give false.
		return readOids != null && readOids.length == 1 && readOids[0] != null;
	}

	/** Null for a where clause. */
	public Object[] getReadOids() {
		return readOids;
	}

	public String getWhereSql() {
		return whereSql;
	}

	public void setWhereSql(String whereSql) {
		this.whereSql = whereSql;
	}

	public List<SqlParameter> getSqlParams() {
		return sqlParams;
	}
}
