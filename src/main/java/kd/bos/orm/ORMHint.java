package kd.bos.orm;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.util.ConfigurationUtil;

/**
 * Per-ORM query hints: join type per entity path, language, and how a query runs.
 */
public class ORMHint {
	public enum JoinHint {
		DEFAULT, LEFT, INNER
	}

	private final Map<String, JoinHint> joinHints = new HashMap<>();
	private Lang lang;
	private boolean queryAlone;
	private Integer cacheSize;
	private boolean convertField;
	private boolean selectNullIfNotExistsProperty;
	private List<String> queryOrders;

	/**
	 * Tables always joined INNER: configuration key orm.innerjoin.tables, comma separated.
	 */
	public static boolean isInnerJoinConfigured(String tableName) {
		if (tableName == null) {
			return false;
		}
		// An empty setting means no table is forced INNER.
		String tables = ConfigurationUtil.getString("orm.innerjoin.tables", "");
		// Names are trimmed and compared ignoring case, so the setting "T_A, t_b" matches "t_b".
		for (String t : tables.split(",")) {
			if (t.trim().equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	public JoinHint joinHint(String entityPath) {
		return joinHint(entityPath, JoinHint.LEFT);
	}

	/**
	 * The join set for the path (relative to the root); DEFAULT becomes replaceDefaultHint (LEFT if null).
	 */
	public JoinHint joinHint(String entityPath, JoinHint replaceDefaultHint) {
		// Lookup lowercases the path in the English locale, so keys must be stored lowercase to
		// match.
		JoinHint h = entityPath == null ? null : joinHints.get(entityPath.toLowerCase(Locale.ENGLISH));
		if (h == null || h == JoinHint.DEFAULT) {
			h = replaceDefaultHint;
		}
		// Never DEFAULT or null: the result is always LEFT or INNER.
		return h == null || h == JoinHint.DEFAULT ? JoinHint.LEFT : h;
	}

	public Lang getLang() {
		// An unset language follows the current request.
		return lang == null ? Lang.get() : lang;
	}

	public boolean isQueryAlone() {
		return queryAlone;
	}

	public Integer getCacheSize() {
		return cacheSize;
	}

	public boolean isConvertField() {
		return convertField;
	}

	public boolean isSelectNullIfNotExistsProperty() {
		return selectNullIfNotExistsProperty;
	}

	/**
	 * Entity paths (relative to the root) in the order their join nodes are queried; null for none.
	 */
	public List<String> getQueryOrders() {
		// Callers must handle null.
		return queryOrders;
	}
}
