package kd.bos.orm.dataentity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Table aliases T1, T2, ... one per table name; a table with its alias ends with a space, so a join can follow.
 */
public class TableAliasGenner {
	private final Map<String, String> aliases = new HashMap<>();

	public String getAlias(String tableName) {
		// Names are case-insensitive: "Orders" and "ORDERS" both get T1. The size is read before
		// the insert, so the next new table gets T2.
		return aliases.computeIfAbsent(tableName.toLowerCase(Locale.ENGLISH), k -> "T" + (aliases.size() + 1));
	}

	public String getTableName(String name, boolean withAlias) {
		return withAlias ? name + ' ' + getAlias(name) + ' ' : name;
	}
}
