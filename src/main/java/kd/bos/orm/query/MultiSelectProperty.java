package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stands for the main entity's primary key inside a multi-select basedata item.
 */
public class MultiSelectProperty extends DynamicSimpleProperty {
	public MultiSelectProperty(String name, Class<?> propertyType, Object defaultValue, IDataEntityType parent) {
		// Name, type and default go to DynamicSimpleProperty unchanged; only the parent link is
		// added here.
		super(name, propertyType, defaultValue);
		setParent(parent, -1);
	}
}
