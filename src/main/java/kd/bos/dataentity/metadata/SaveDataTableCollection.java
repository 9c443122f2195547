package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/**
 * Save tables in the order they were added, also found by table name.
 */
public class SaveDataTableCollection extends ArrayList<ISaveDataTable> {
	/**
	 * Matches the schema name ignoring case; the first match wins, and it returns null when
	 * nothing matches.
	 */
	public ISaveDataTable get(String tableName) {
		for (ISaveDataTable table : this) {
			if (table.getSchema().getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}
}
