/*
 * Lets PathSelector.TryGetMaping resolve a dotted property path against an entity type mapping:
 * each name is matched case-insensitively, a complex or collection property steps into its type
 * mapping, and a simple property ends at its column. For example "entry.qty" steps from the
 * collection "entry" into its item type and ends at the column of "qty".
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;

/**
 * Steps over an entity type mapping: an entity stands for its table, a simple property for its
 * column (the end of a path).
 */
public class DataEntityTypeSelector extends PathSelector<DataEntityTypeMap, Object> {
	public DataEntityTypeSelector(DataEntityTypeMap map) {
		super(map);
	}

	@Override
	protected Object getTarget() {
		return source.getDbTable();
	}

	@Override
	protected PathSelector<?, ?> select(String name) {
		// Simple properties are searched first, so they win over a complex or collection property
		// of the same name.
		for (SimplePropertyMap p : source.getSimpleProperties()) {
			if (p.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				// A leaf step: any further path segment yields null and fails the lookup.
				return new PathSelector<DbMetadataColumn, Object>(p.getDbColumn()) {
					@Override
					protected Object getTarget() {
						return source;
					}

					@Override
					protected PathSelector<?, ?> select(String child) {
						return null;
					}
				};
			}
		}
		for (ComplexPropertyMap p : source.getComplexProperties()) {
			if (p.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				return new DataEntityTypeSelector(p.getComplexPropertyTypeMap());
			}
		}
		for (CollectionPropertyMap p : source.getCollectionProperties()) {
			if (p.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				return new DataEntityTypeSelector(p.getCollectionItemPropertyTypeMap());
			}
		}
		// Null makes TryGetMaping report this name as unmapped.
		return null;
	}
}
