/*
 * Pairs a simple property with the column DataEntityTypeMap made for it; that column's index
 * locates the property's value in read rows and written row arrays.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A simple property stored in a column.
 */
public class SimplePropertyMap extends PropertyMap {
	private final DbMetadataColumn dbColumn;

	SimplePropertyMap(IDataEntityProperty property, DbMetadataColumn dbColumn) {
		super(property);
		this.dbColumn = dbColumn;
	}

	public DbMetadataColumn getDbColumn() {
		return dbColumn;
	}
}
