package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The raw value slots of an entity.
 */
public interface IDataStorage {
	/** The stored value, without defaults and without creating a collection. */
	Object getLocalValue(IDataEntityProperty property);
}
