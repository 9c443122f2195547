package kd.bos.dataentity.metadata.database;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.AutoSync;

/**
 * A column of a table; its index is its position in the table's columns, which also indexes the
 * values of read rows and of the row arrays written in batches.
 */
public class DbMetadataColumn {
	private final String name;
	private final int dbType;
	private final String tableGroup;
	private final boolean enableNull;
	private final DbMetadataTable table;
	private final int columnIndex;
	private boolean encrypt;

	DbMetadataColumn(String name, int dbType, String tableGroup, boolean enableNull, DbMetadataTable table, int columnIndex) {
		this.name = name;
		this.dbType = dbType;
		this.tableGroup = tableGroup;
		this.enableNull = enableNull;
		this.table = table;
		this.columnIndex = columnIndex;
	}

	public String getName() {
		return name;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	/** The java.sql.Types code. */
	public int getDbType() {
		return dbType;
	}

	public String getTableGroup() {
		return tableGroup;
	}

	public boolean getEnableNull() {
		return enableNull;
	}

	public DbMetadataTable getTable() {
		return table;
	}

	public String getPlaceholder() {
		return "?";
	}

	/** Columns mapped from entity types are never filled by the database. */
	public AutoSync getAutoSync() {
		return AutoSync.Never;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/** A value to store in place of an encrypted one: null where allowed, else blank or 0. */
	public Object getDefaultValue() {
		// Examples for a NOT NULL column: VARCHAR gives a single space, BIGINT gives 0, and a date
		// type gives null.
		if (enableNull) {
			return null;
		}
		switch (dbType) {
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
				return " ";
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return 0;
			default:
				return null;
		}
	}

	/** A copy under another name, at the position of the table's column of that name, else -1. */
	public DbMetadataColumn clone(String newName, boolean enableNull) {
		// -1 means the copy has no value slot in the row arrays.
		int index = -1;
		for (DbMetadataColumn c : table.getColumns()) {
			// Names match ignoring case, groups match exactly; addColumn keeps each name and group
			// pair unique, so there is at most one match.
			if (c.name.equalsIgnoreCase(newName) && c.tableGroup.equals(tableGroup)) {
				index = c.columnIndex;
			}
		}
		DbMetadataColumn c = new DbMetadataColumn(newName, dbType, tableGroup, enableNull, table, index);
		// The copy keeps the encrypt flag but takes the nullability passed in.
		c.encrypt = encrypt;
		return c;
	}

	/** Appends this column's value of the row as a parameter; dates are bound as timestamps. */
	public void addSqlParameter(List<kd.bos.db.SqlParameter> params, Object[] row) {
		Object value = row[columnIndex];
		// A Timestamp is passed as it is; any other Date, java.sql.Date included, becomes a
		// Timestamp of the same millisecond.
		if (value instanceof Date && !(value instanceof Timestamp)) {
			value = new Timestamp(((Date) value).getTime());
		}
		params.add(new kd.bos.db.SqlParameter(name, dbType, value));
	}

	@Override
	public String toString() {
		return name;
	}
}
