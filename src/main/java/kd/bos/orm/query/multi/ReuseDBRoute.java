package kd.bos.orm.query.multi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * One shared DBRoute per route key: a query runs on its entity's route, or on the given route when
 * the entity names none or the same one.
 */
public class ReuseDBRoute {
	private static final Map<String, DBRoute> routes = new ConcurrentHashMap<>();

	public static DBRoute useDBRoute(IDataEntityType entityType, DBRoute dbRoute) {
		String key = entityType.getDBRouteKey();
		// A blank route key keeps the given route, even when it is null; route keys are compared
		// ignoring case.
		if (key == null || key.trim().isEmpty() || dbRoute != null && key.equalsIgnoreCase(dbRoute.getRouteKey())) {
			return dbRoute;
		}
		// Each route is created once per key and kept for the life of the process.
		return routes.computeIfAbsent(key, DBRoute::new);
	}
}
