package kd.bos.db.splittingread;

import kd.bos.util.ConfigurationUtil;

/**
 * Read/write routing of the thread's statements.
 */
public final class ThreadReadWriteContext {
	private ThreadReadWriteContext() {
	}

	/** Temp tables may be used unless {@code db.temptable.enable} is false. */
	public static boolean isAllowUseTempTable() {
		// Default true, so only an explicit false turns temp tables off.
		return ConfigurationUtil.getBoolean("db.temptable.enable", true);
	}

	/** Every route has one writable database and no read replica, so statements already go there. */
	public static void forceSetWriteMode() {
	}
}
