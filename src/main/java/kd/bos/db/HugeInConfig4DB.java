package kd.bos.db;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings for rewriting large IN lists. The default threshold stays far below PostgreSQL's limit
 * of 32767 bind values per statement.
 */
public final class HugeInConfig4DB {
	/**
	 * The constant names are the accepted values of db.hugein.opttype.
	 */
	public enum OptType {
		temp_table, split_in
	}

	private HugeInConfig4DB() {
	}

	/** IN lists with more distinct values than this are rewritten. */
	public static int inThreshold() {
		// With the default, a list of exactly 1000 distinct values is not rewritten; 1001 are.
		return ConfigurationUtil.getInteger("db.hugein.threshold", 1000);
	}

	/** The largest IN list allowed; 0 or less means no limit. */
	public static int inMaxSize() {
		return ConfigurationUtil.getInteger("db.hugein.maxsize", 0);
	}

	public static boolean isEnableOpt() {
		return ConfigurationUtil.getBoolean("db.hugein.enable", true);
	}

	public static OptType getOptType() {
		// valueOf is case-sensitive and throws IllegalArgumentException for any name other than
		// temp_table or split_in.
		return OptType.valueOf(ConfigurationUtil.getString("db.hugein.opttype", OptType.temp_table.name()));
	}

	/** Whether IN values are sent as bind parameters. */
	public static boolean isParamWithSql() {
		return ConfigurationUtil.getBoolean("db.hugein.paramwithsql", true);
	}
}
