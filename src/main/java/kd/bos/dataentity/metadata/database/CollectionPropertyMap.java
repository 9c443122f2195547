package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A collection kept in a child table, with the child table's parent key column.
 */
public class CollectionPropertyMap extends PropertyMap {
	private final DataEntityTypeMap collectionItemPropertyTypeMap;

	CollectionPropertyMap(IDataEntityProperty property, DataEntityTypeMap collectionItemPropertyTypeMap) {
		super(property);
		this.collectionItemPropertyTypeMap = collectionItemPropertyTypeMap;
	}

	public DataEntityTypeMap getCollectionItemPropertyTypeMap() {
		return collectionItemPropertyTypeMap;
	}

	/** The column in the child table that holds the parent's key. */
	public DbMetadataColumn getParentColumn() {
		// Every CollectionPropertyMap is built with a child table that has a parent relation, so
		// the relation here is not null.
		return collectionItemPropertyTypeMap.getDbTable().getParentRelation().getChildColumn();
	}
}
