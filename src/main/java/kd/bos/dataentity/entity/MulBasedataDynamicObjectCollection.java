package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of a multi-select basedata property (pk "pkid", basedata id column fbasedataid).
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
		// Adds no behaviour; the type itself marks multi-select basedata rows.
		super(type, parent);
	}
}
