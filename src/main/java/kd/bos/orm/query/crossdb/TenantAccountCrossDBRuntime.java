package kd.bos.orm.query.crossdb;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Cross-database access of a tenant's account. Tables are not mapped across schemas here: a table
 * is always read under its own name on the route of its query, and objects on different databases
 * are joined in memory.
 */
public class TenantAccountCrossDBRuntime {

	/** Cross-schema table mapping; nothing needs to be recorded per entity while it is off. */
	public static void parseEntityTables(IDataEntityType entityType, Map<String, IDataEntityType> entityTypeCache) {
	}

	/** Whether tables of other databases may be read through cross-schema names. */
	public static boolean isCrossDBEnable() {
		// Off unless the configuration key orm.crossdb.enable is true.
		return ConfigurationUtil.getBoolean("orm.crossdb.enable", false);
	}

	/** True when every route key resolves to a database the first one can share. */
	public static boolean useSameDB(Set<String> routeKeys) {
		// An empty key set gives true.
		DBConfig first = null;
		for (String key : routeKeys) {
			DBConfig c = DataSourceFactory.getDBConfig(key);
			if (first == null) {
				first = c;
			} else if (!first.canSharing(c)) {
				return false;
			}
		}
		return true;
	}

	/** The table name as seen from the route: unchanged, since no cross-schema mapping exists. */
	public static String getCrossDBTable(String table, String routeKey, boolean withCrossDBObjectOrFilter) {
		return table;
	}
}
