package kd.bos.xdb;

import kd.bos.xdb.context.XDBContext;

/**
 * Entry to the sharding engine. Sharding is off: statements run on the logical tables.
 */
public final class XDB {
	private XDB() {
	}

	/**
	 * The new context becomes this thread's current one at once, so close it to bring back the one
	 * before.
	 */
	public static XDBContext createContext() {
		return new XDBContext();
	}
}
