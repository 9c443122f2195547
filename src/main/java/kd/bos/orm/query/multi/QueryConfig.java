package kd.bos.orm.query.multi;

import kd.bos.util.ConfigurationUtil;

/**
 * Query switches read from configuration on each call.
 */
public class QueryConfig {

	/** Splitting object queries per entry path (ORMImplBase.query0). */
	public static boolean isQueryOptimizeEnable() {
		// On by default.
		return ConfigurationUtil.getBoolean("orm.query.optimize.enable", true);
	}

	/** Skipping queries whose all-AND filter contains 1!=1. */
	public static boolean isOneNotEqualsOneEnable() {
		// On by default.
		return ConfigurationUtil.getBoolean("orm.opt.onenotequalsone.enable", true);
	}

	public static boolean isParallelAlwaysEnable() {
		// Off by default.
		return ConfigurationUtil.getBoolean("orm.query.parallel.always", false);
	}

	/** Text put right after SELECT when parallel queries are always on. */
	public static String getParallelHint() {
		// Empty by default.
		return ConfigurationUtil.getString("orm.query.parallel.hint", "");
	}
}
