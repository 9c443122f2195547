package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A referenced entity saved with its owner, and the owner's "<name>_id" property that holds its key.
 */
public class ComplexPropertyMap extends PropertyMap {
	/**
	 * This map is built without registering tables, so the referenced type's table is not part of
	 * the owner's database.
	 */
	private final DataEntityTypeMap complexPropertyTypeMap;
	private final ISimpleProperty refIdProperty;

	ComplexPropertyMap(IDataEntityProperty property, DataEntityTypeMap complexPropertyTypeMap, ISimpleProperty refIdProperty) {
		super(property);
		this.complexPropertyTypeMap = complexPropertyTypeMap;
		this.refIdProperty = refIdProperty;
	}

	public DataEntityTypeMap getComplexPropertyTypeMap() {
		return complexPropertyTypeMap;
	}

	/** The "<name>_id" property, or null. */
	public ISimpleProperty getRefIdProperty() {
		return refIdProperty;
	}
}
