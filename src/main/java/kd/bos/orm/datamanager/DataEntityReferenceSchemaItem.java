package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A reference of an entity level: the property holding the referenced key and the property the
 * referenced object goes to.
 */
public class DataEntityReferenceSchemaItem {
	private final ISimpleProperty referenceOidProperty;
	private final IComplexProperty referenceObjectProperty;

	/**
	 * Both properties sit on the same level. As DataEntityReferenceSchema builds it, the key
	 * property is named after the object property plus "_id".
	 */
	public DataEntityReferenceSchemaItem(ISimpleProperty referenceOidProperty, IComplexProperty referenceObjectProperty) {
		this.referenceOidProperty = referenceOidProperty;
		this.referenceObjectProperty = referenceObjectProperty;
	}

	public ISimpleProperty getReferenceOidProperty() {
		return referenceOidProperty;
	}

	public IComplexProperty getReferenceObjectProperty() {
		return referenceObjectProperty;
	}
}
