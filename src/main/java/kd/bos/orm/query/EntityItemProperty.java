package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * A property of an entity item, as queries resolve it.
 */
public class EntityItemProperty {
	/**
	 * Not final so that replaceFullPropertiesEntityItem can re-point it.
	 */
	private EntityItem entityItem;
	private final IDataEntityProperty propertyType;

	/**
	 * A text of the language rows stands for the owner's multi-language property of that name, so
	 * it is read from the language table.
	 */
	public EntityItemProperty(EntityItem owner, IDataEntityProperty property, Map<String, IDataEntityType> entityTypeCache) {
		this.entityItem = owner;
		IDataEntityType dt = owner == null ? null : owner.entityType;
		// Applies only to a locale row type that has a parent. A parent property of the same name
		// that is not an ILocaleProperty leaves the given property in place.
		IDataEntityProperty text = dt != null && dt.getParent() != null && ORMConfiguration.isMultiLangDataEntityType(dt)
				? dt.getParent().getProperties().get(property.getName()) : null;
		this.propertyType = text instanceof ILocaleProperty ? text : property;
	}

	public String getPropertyName() {
		return propertyType.getName();
	}

	public IDataEntityProperty getPropertyType() {
		return propertyType;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	/** Re-points the property at the item that absorbed the full properties of its type. */
	public void replaceFullPropertiesEntityItem(EntityItem entityItem) {
		this.entityItem = entityItem;
	}

	@Override
	public String toString() {
		// Uses the current item, which may have been replaced.
		return entityItem + "." + getPropertyName();
	}
}
