/*
 * Converts a table select's result rows into QuickRow value arrays indexed by column index. Each
 * value is converted to the DataType of the property mapped to its column. The type array is built
 * once in the constructor and reused for every handle call.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.orm.datamanager.QuickRow;
import kd.bos.db.DataSetDataType;
import kd.bos.db.ResultSetHandler;

/**
 * Reads the rows of a table's select (its columns in order) as values of the mapped properties'
 * types; the parent key column takes the type of the parent's key.
 */
public class QuickRowSetCallBack implements ResultSetHandler<List<QuickRow>> {
	private final List<DbMetadataColumn> columns;
	private final DataType[] types;

	public QuickRowSetCallBack(DbMetadataTable tableSchema) {
		columns = tableSchema.getColumns();
		types = new DataType[columns.size()];
		for (SimplePropertyMap p : tableSchema.getDataEntityTypeMap().getSimpleProperties()) {
			// Columns with no simple property mapped keep a null type and therefore keep their raw
			// JDBC value.
			types[p.getDbColumn().getColumnIndex()] = DataSetDataType.getDataType(p.getDataEntityProperty().getPropertyType());
		}
		if (tableSchema.getParentRelation() != null) {
			DbMetadataTable parent = tableSchema.getParentRelation().getParentTable();
			// The parent key column is typed from the parent entity's key property.
			types[tableSchema.getParentRelation().getChildColumn().getColumnIndex()] = DataSetDataType
					.getDataType(parent.getDataEntityTypeMap().getDataEntityType().getPrimaryKey().getPropertyType());
		}
	}

	@Override
	public List<QuickRow> handle(ResultSet rs) throws Exception {
		List<QuickRow> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] values = new Object[columns.size()];
			for (int j = 0; j < values.length; j++) {
				// Result column j+1 is columns.get(j), so the select must list columns in
				// getColumns order; each value lands at that column's index.
				int i = columns.get(j).getColumnIndex();
				Object v = rs.getObject(j + 1);
				values[i] = types[i] == null ? v : types[i].convert(v);
			}
			rows.add(new QuickRow(values));
		}
		return rows;
	}
}
