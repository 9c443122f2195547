package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * An entry: a collection of rows of an EntryType.
 */
public class EntryProp extends DynamicCollectionProperty {
	/**
	 * Each element of the collection is one row of itemType.
	 */
	public EntryProp(String name, EntryType itemType) {
		super(name, itemType);
	}
}
