package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;

/**
 * The "multilanguagetext" collection: one row per locale (pk "pkid", "localeid" and the texts of
 * the multi-language properties) in the table "<alias>_l".
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
	/**
	 * setAlias and DynamicLocaleTextProperty find the collection by this exact name, ignoring
	 * case.
	 */
	public static final String NAME = "multilanguagetext";

	public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	@Override
	protected DynamicObjectCollection createCollection(DynamicObject owner) {
		// Locale rows use LocaleDynamicObjectCollection instead of the plain collection.
		return new LocaleDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
	}
}
