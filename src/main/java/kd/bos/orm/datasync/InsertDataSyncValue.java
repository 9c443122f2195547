/*
 * Collects inserted rows of one table for data sync. On the first getRows or getEntityKeys it maps
 * each value array to property names over the columns from setColumnsLs and derives each row's
 * root entity key; the key column names only feed toString.
 */
package kd.bos.orm.datasync;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * Inserted rows: each row holds a value per column of the table, by column index.
 */
public class InsertDataSyncValue extends DataSyncValue {
	private final boolean isLocale;
	private DbMetadataColumn[] columns;
	private String pkColumn, parentPkColumn, mainPKName;
	private List<Object[]> values;

	public InsertDataSyncValue(String tableName, String entityNumber, boolean isLocale) {
		super(tableName, entityNumber);
		this.isLocale = isLocale;
	}

	public void setColumnsLs(DbMetadataColumn[] columns, String pkColumn, String parentPkColumn) {
		this.columns = columns;
		this.pkColumn = pkColumn;
		this.parentPkColumn = parentPkColumn;
	}

	public void setRows(List<Object[]> rows) {
		this.values = rows;
	}

	public void setMainPKName(String mainPKName) {
		this.mainPKName = mainPKName;
	}

	@Override
	protected void build() {
		// Builds once per object; without setRows nothing is built.
		if (!rows.isEmpty() || values == null) {
			return;
		}
		// Needs at least one column: the table is taken from the first, so an empty array throws
		// here.
		DbMetadataTable table = columns[0].getTable();
		for (Object[] v : values) {
			rows.add(row(columns, v));
			Object parent = table.getParentRelation() == null ? null : v[table.getParentRelation().getChildColumn().getColumnIndex()];
			// The root table gives the row's own key, the root's locale table gives its parent
			// key, and any other table gives null.
			entityKeys.add(entityKey(table, v[table.getPrimaryKey().getColumnIndex()], parent));
		}
	}

	@Override
	public String toString() {
		return "insert " + getEntityNumber() + "/" + getTableName() + (isLocale ? " (locale)" : "") + " pk " + pkColumn
				+ (parentPkColumn == null ? "" : " parent " + parentPkColumn) + " main pk " + mainPKName + ": " + getRows();
	}
}
