package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Base of entity types that describe plain Java classes; the ORM accepts only DynamicObjectType.
 */
public abstract class DataEntityType implements IDataEntityType {
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone throws unless the runtime class implements Cloneable.
		return super.clone();
	}
}
