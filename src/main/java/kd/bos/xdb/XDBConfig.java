package kd.bos.xdb;

import kd.bos.util.ConfigurationUtil;

/**
 * Sharding settings; sharding is off, so SQL is never parsed for it.
 */
public class XDBConfig {
	/**
	 * One shared instance; it has no fields, so every caller reads the same settings through it.
	 */
	private static final XDBConfig instance = new XDBConfig();

	public static XDBConfig get() {
		return instance;
	}

	/** How many keys one shard-index probe query takes. */
	public int getQueryIndexBatchSize() {
		// Looked up on each call rather than held in a field, so a changed setting shows on the
		// next probe.
		return ConfigurationUtil.getInteger("xdb.query.index.batchsize", 1000);
	}

	public boolean isParseSkip() {
		return false;
	}
}
