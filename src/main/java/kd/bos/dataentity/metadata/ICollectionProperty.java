package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.EntryInfo;

/**
 * A collection of child entities kept in the item type's table.
 */
public interface ICollectionProperty extends IDataEntityProperty {
	/**
	 * The type of each row; its table holds the child rows.
	 */
	IDataEntityType getItemType();

	/** A new copy of the entity's page of this collection, or null when it was not paged. */
	EntryInfo getEntryInfo(Object entity);

	/** The parent key column of the child table; null means the parent's primary key alias. */
	String getFkFieldName();
}
