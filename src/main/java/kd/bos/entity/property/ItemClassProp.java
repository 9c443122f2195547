package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A basedata reference whose basedata type is named by another property of the same entity.
 */
public class ItemClassProp extends DynamicComplexProperty {
	/**
	 * Name of the property of the same entity whose value picks the basedata type; null until set.
	 */
	private String typePropName;

	public ItemClassProp(String name, DynamicObjectType complexType) {
		super(name, complexType);
	}

	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
