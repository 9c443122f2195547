package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The item type of an entry: its rows are numbered from 1 by the property named "seq".
 */
public class EntryType extends DynamicObjectType {
	public EntryType(String name) {
		super(name);
	}

	@Override
	public ISimpleProperty getSeqProperty() {
		// Looked up by name on every call, so a "seq" added later is found.
		IDataEntityProperty seq = getProperties().get("seq");
		// Null when there is no "seq" property or it is not simple.
		return seq instanceof ISimpleProperty ? (ISimpleProperty) seq : null;
	}
}
