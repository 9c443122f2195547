package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;

/**
 * The rows of one table changed by a write, sent to data sync.
 */
public abstract class DataSyncValue {
	private final String tableName;
	private final String entityNumber;
	private int count;
	/** The changed rows as property values, and each row's key of the entity it belongs to. */
	protected final List<Map<String, Object>> rows = new ArrayList<>();
	protected final List<Object> entityKeys = new ArrayList<>();

	protected DataSyncValue(String tableName, String entityNumber) {
		this.tableName = tableName;
		this.entityNumber = entityNumber;
	}

	public String getTableName() {
		return tableName;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Rows are built on first read. Subclasses skip build once rows is non-empty, so setters
	 * called after that are not seen.
	 */
	public List<Map<String, Object>> getRows() {
		build();
		return rows;
	}

	public List<Object> getEntityKeys() {
		build();
		return entityKeys;
	}

	/** Fills rows and entityKeys from what was set. */
	protected abstract void build();

	/** One row as property name to value. */
	protected static Map<String, Object> row(DbMetadataColumn[] columns, Object[] values) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (DbMetadataColumn c : columns) {
			// A column with a negative index has no value and maps to null. Otherwise values must
			// reach that index.
			m.put(field(c), c.getColumnIndex() < 0 ? null : values[c.getColumnIndex()]);
		}
		return m;
	}

	private static String field(DbMetadataColumn c) {
		// Prefers the property name mapped to the column, matched by identity, and falls back to
		// the column name.
		for (SimplePropertyMap p : c.getTable().getDataEntityTypeMap().getSimpleProperties()) {
			if (p.getDbColumn() == c) {
				return p.getDataEntityProperty().getName();
			}
		}
		return c.getName();
	}

	/** The key of the root entity of a row: its own key in the root table, the parent key in the root's locale table. */
	protected static Object entityKey(DbMetadataTable table, Object pk, Object parentPk) {
		if (table.getParentRelation() == null) {
			// For example, a root row gives its pk, a locale row of the root table gives parentPk,
			// and an entry row gives null.
			return pk;
		}
		return table.isLocale() && table.getParentRelation().getParentTable().getParentRelation() == null ? parentPk : null;
	}
}
