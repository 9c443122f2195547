package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A long text; its property "<name>_tag" holds the full text.
 */
public class LargeTextProp extends DynamicSimpleProperty {
	public LargeTextProp(String name) {
		// The value is typed as String.
		super(name, String.class, null);
	}
}
