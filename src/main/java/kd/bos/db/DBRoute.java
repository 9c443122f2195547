package kd.bos.db;

import java.util.Objects;

/**
 * Names a logical database by its route key; {@link kd.bos.db.datasource.DataSourceFactory} maps
 * the key to a physical one.
 */
public class DBRoute {
	/**
	 * Equality is by key, so DBRoute.of("base") equals base and can stand for it as a map key.
	 */
	public static final DBRoute base = new DBRoute("base");
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute workflow = new DBRoute("workflow");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the key only; two routes with a null key are equal.
		return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(routeKey);
	}

	@Override
	public String toString() {
		return "DBRoute[" + routeKey + ']';
	}
}
