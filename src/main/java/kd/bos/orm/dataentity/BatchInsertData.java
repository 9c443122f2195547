package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The rows to insert into one table: one value per column of the table (by column index), the
 * column default where none was given.
 */
public class BatchInsertData {
	private final DbMetadataTable table;
	private final List<Object[]> rows = new ArrayList<>();
	/**
	 * Parallel to rows: index i of both lists describes the same insert.
	 */
	private final List<IColumnValuePair> oids = new ArrayList<>();

	public BatchInsertData(DbMetadataTable table) {
		this.table = table;
	}

	public void insert(IColumnValuePair[] inputValues, IColumnValuePair oid) {
		rows.add(toRow(table, inputValues, oid));
		oids.add(oid);
	}

	static Object[] toRow(DbMetadataTable table, IColumnValuePair[] values, IColumnValuePair oid) {
		List<DbMetadataColumn> columns = table.getColumns();
		// Every column index must lie in 0..columns.size()-1, or the assignment throws.
		Object[] row = new Object[columns.size()];
		for (DbMetadataColumn c : columns) {
			// Defaults go in first, so a column missing from the input still gets its default.
			row[c.getColumnIndex()] = c.getDefaultValue();
		}
		// The key goes in before the input values, so an input value for the key column overrides
		// it.
		if (oid != null && table.getPrimaryKey() != null) {
			row[table.getPrimaryKey().getColumnIndex()] = oid.getValue();
		}
		for (IColumnValuePair v : values) {
			// a column copied under a name the table does not map has no place in the row
			if (v.getColumn().getColumnIndex() >= 0) {
				row[v.getColumn().getColumnIndex()] = v.getValue();
			}
		}
		return row;
	}

	public DbMetadataTable getTable() {
		return table;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public List<IColumnValuePair> getOIds() {
		return oids;
	}
}
