package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Ties a property to its place in the database.
 */
public abstract class PropertyMap {
	private final IDataEntityProperty property;

	/**
	 * Maps are created only inside this package.
	 */
	PropertyMap(IDataEntityProperty property) {
		this.property = property;
	}

	public IDataEntityProperty getDataEntityProperty() {
		return property;
	}
}
