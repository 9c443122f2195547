/*
 * Collects updated rows of one table for data sync. On the first getRows or getEntityKeys, each
 * value array becomes a property-name map over the changed columns plus the row's table key, and
 * each row's root entity key is derived. Rows, tableOids, tablePkField and tablePkFieldStr must be
 * set before that first read.
 */
package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * Updated rows: the changed columns' values by column index, with the rows' keys and, for locale
 * rows, their parents' keys.
 */
public class UpdateDataSyncValue extends DataSyncValue {
	private final boolean isLocale;
	private final List<DbMetadataColumn> columns = new ArrayList<>();
	private List<Object[]> values;
	private List<Object> tableOids, entityOids;
	private DbMetadataColumn tablePkField, entityPkField;
	private String tablePkFieldStr, entityPkFieldStr, mainPKName;

	public UpdateDataSyncValue(String tableName, String entityNumber, boolean isLocale) {
		super(tableName, entityNumber);
		this.isLocale = isLocale;
	}

	public void setColumnsLs(DbMetadataColumn[] columns) {
		this.columns.clear();
		this.columns.addAll(Arrays.asList(columns));
	}

	public void addColumn(DbMetadataColumn column) {
		columns.add(column);
	}

	public void setRows(List<Object[]> rows) {
		this.values = rows;
	}

	public void setTableOids(List<Object> tableOids) {
		this.tableOids = tableOids;
	}

	public void setTablePkField(DbMetadataColumn tablePkField) {
		this.tablePkField = tablePkField;
	}

	public void setTablePkFieldStr(String tablePkFieldStr) {
		this.tablePkFieldStr = tablePkFieldStr;
	}

	public void setMainPKName(String mainPKName) {
		this.mainPKName = mainPKName;
	}

	public void setEntityPkFieldStr(String entityPkFieldStr) {
		this.entityPkFieldStr = entityPkFieldStr;
	}

	public void setEntityOids(List<Object> entityOids) {
		this.entityOids = entityOids;
	}

	public void setEntityPkField(DbMetadataColumn entityPkField) {
		this.entityPkField = entityPkField;
	}

	@Override
	protected void build() {
		if (!rows.isEmpty() || values == null) {
			return;
		}
		// Copied here, so columns added after the first build do not change the rows.
		DbMetadataColumn[] cs = columns.toArray(new DbMetadataColumn[0]);
		// tablePkField only supplies the table whose parent relation decides the entity key.
		DbMetadataTable table = tablePkField.getTable();
		for (int i = 0; i < values.size(); i++) {
			rows.add(row(cs, values.get(i)));
			// tableOids is parallel to values; the key goes in under tablePkFieldStr and replaces
			// a changed column of that name.
			rows.get(i).put(tablePkFieldStr, tableOids.get(i));
			// Without entityOids the parent key is null, so a row of the root's locale table gets
			// a null entity key; a root row with key 42 gets 42.
			entityKeys.add(entityKey(table, tableOids.get(i), entityOids == null ? null : entityOids.get(i)));
		}
	}

	@Override
	public String toString() {
		// getRows here runs the build if it has not run yet; entityPkField only decides whether
		// the parent name is shown.
		return "update " + getEntityNumber() + "/" + getTableName() + (isLocale ? " (locale)" : "") + " by " + tablePkFieldStr
				+ (entityPkField == null ? "" : " parent " + entityPkFieldStr) + " main pk " + mainPKName + ": " + getRows();
	}
}
