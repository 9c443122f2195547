/*
 * Backs an entry collection of a DynamicObject. The collection is made on first read and kept as
 * the owner's local value, and the item type is linked to whichever owner type this property is
 * added to.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A collection of rows of the item type, kept in the item type's table; the value is created
 * empty on first access.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
	private final DynamicObjectType itemType;
	private String fkFieldName;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		setName(name);
		this.itemType = itemType;
		this.propertyType = DynamicObjectCollection.class;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public void setParent(IDataEntityType parent, int ordinal) {
		// Adding this property to a type's own collection also makes that type the item type's
		// parent, so an item type without its own route key uses the parent's.
		super.setParent(parent, ordinal);
		itemType.setParent(parent);
	}

	@Override
	public String getFkFieldName() {
		return fkFieldName;
	}

	@Override
	public Object getValueFast(Object entity) {
		DynamicObject obj = (DynamicObject) entity;
		Object v = obj.getLocalValue(this);
		if (v == null) {
			v = createCollection(obj);
			obj.setLocalValue(this, v);
		}
		return v;
	}

	/**
	 * DynamicLocaleProperty overrides this to return a LocaleDynamicObjectCollection.
	 */
	protected DynamicObjectCollection createCollection(DynamicObject owner) {
		return new DynamicObjectCollection(itemType, owner);
	}

	@Override
	public EntryInfo getEntryInfo(Object entity) {
		// The entry info is found in the owner's state under the item type's name, not the
		// property's name.
		return ((DynamicObject) entity).getDataEntityState().getEntryInfo(itemType.getName());
	}
}
