package kd.bos.db.pktemptable.utils;

import kd.bos.db.DBType;

public final class TableVariableUtil {
	private TableVariableUtil() {
	}

	/** PostgreSQL has no table-valued parameters, so key lists go through temp tables. */
	public static boolean allowUseTableVariable(DBType dbType) {
		// False for every type, DM included.
		return false;
	}

	/**
	 * Null gives false.
	 */
	public static boolean isDMDbType(DBType dbType) {
		return dbType == DBType.DM;
	}
}
