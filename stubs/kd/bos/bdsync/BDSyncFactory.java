/*
 * Stand-in for the basedata-sync service: no basedata entity is copied into another route's
 * database.
 */
package kd.bos.bdsync;

public final class BDSyncFactory {
	private static final BDSync bdSync = (entityName, route) -> false;

	private BDSyncFactory() {
	}

	public static BDSync getBDSync() {
		return bdSync;
	}
}
