/*
 * Stand-in for the basedata-sync service: a registry of (basedata entity, route) pairs whose data
 * the service copies into that route's database; empty by default.
 */
package kd.bos.bdsync;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BDSyncFactory {
	private static final Set<String> synced = ConcurrentHashMap.newKeySet();
	private static final BDSync bdSync = (entityName, route) -> entityName != null && route != null
			&& synced.contains(key(entityName, route.getRouteKey()));

	private BDSyncFactory() {
	}

	private static String key(String entityName, String routeKey) {
		return (entityName + "@" + routeKey).toLowerCase(Locale.ENGLISH);
	}

	public static BDSync getBDSync() {
		return bdSync;
	}

	/** Declares the basedata entity synced into the route's database, or not. */
	public static void setSynced(String entityName, String routeKey, boolean on) {
		if (on) {
			synced.add(key(entityName, routeKey));
		} else {
			synced.remove(key(entityName, routeKey));
		}
	}
}
