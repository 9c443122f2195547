package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;

/**
 * Maps route keys to databases. {@code db.url}, {@code db.user} and {@code db.password} give the
 * default database; {@code db.route.<routeKey>.url|user|password} (key in lower case) override
 * them for one route.
 */
public final class DataSourceFactory {
	private DataSourceFactory() {
	}

	public static DBConfig getDBConfig(String routeKey) {
		// Trimmed and lower-cased with Locale.ENGLISH so "Base " and "base" read the same keys
		// whatever the default locale. A null key reads "db.route..url" and so on.
		String p = "db.route." + (routeKey == null ? "" : routeKey.trim().toLowerCase(Locale.ENGLISH)) + '.';
		return new DBConfig(get(p, "url", "jdbc:postgresql://localhost:5432/orm"), get(p, "user", "orm"), get(p, "password", "orm"));
	}

	private static String get(String prefix, String name, String defaultValue) {
		// Each setting falls back on its own: route key, then db.<name>, then the built-in
		// default. A route may override only its URL.
		return ConfigurationUtil.getString(prefix + name, ConfigurationUtil.getString("db." + name, defaultValue));
	}

	/** The databases serving the route, as a new mutable set. */
	public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String[] tableNames) {
		// One database per route; tenant, account and table names do not change the result.
		return new HashSet<>(Collections.singleton(getDBConfig(routeKey)));
	}

	public static Connection open(DBConfig config) throws SQLException {
		// Opens a new physical connection each call; the caller must close it.
		return DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
	}
}
