package kd.bos.db.pktemptable.config;

import kd.bos.util.ConfigurationUtil;

public final class PKTempTableConfig {
	private PKTempTableConfig() {
	}

	/** Whether the ORM uses the pktemptable service (true) or the older temptable.pk API. */
	public static boolean isNewVersion() {
		return ConfigurationUtil.getBoolean("db.pktemptable.newversion", true);
	}

	/** The width of long-string key columns unless a hint asks for more. */
	public static int getConfigurationBigStringLength() {
		// The service takes the larger of this and the hint: a hint of 4000 gives varchar(4000),
		// one of 100 still 2000.
		return ConfigurationUtil.getInteger("db.pktemptable.bigstring.length", 2000);
	}
}
