package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * How a child item joins its parent: the parent-side property (its column; an empty column means
 * the parent's primary key) and the child-side property.
 */
public class EntityItemJoinProperty {
	private final EntityItem parentEntityItem;
	private final IDataEntityProperty parentOriginProperty;
	private final IDataEntityProperty parentJoinPropertyType;
	private final IDataEntityProperty subJoinPropertyType;

	/**
	 * Built from the parent's collection or reference property. A reference without a column of
	 * its own joins (and links) through its "&lt;name&gt;_id" sibling; the child side is the
	 * referenced (or row) type's primary key.
	 */
	public EntityItemJoinProperty(EntityItem parent, IDataEntityProperty parentProperty, Map<String, IDataEntityType> entityTypeCache) {
		this.parentEntityItem = parent;
		// For a collection, the join stays on the collection property itself.
		IDataEntityProperty join = parentProperty;
		IDataEntityType sub = null;
		if (parentProperty instanceof IComplexProperty) {
			sub = ((IComplexProperty) parentProperty).getComplexType();
			String alias = parentProperty.getAlias();
			// A property without a parent has no "_id" sibling to look up.
			IDataEntityProperty idProperty = parentProperty.getParent() == null ? null
					: parentProperty.getParent().getProperties().get(parentProperty.getName() + "_id");
			// A reference with its own column joins through that column, even when an "_id"
			// sibling exists.
			if ((alias == null || alias.isEmpty()) && idProperty != null) {
				join = idProperty;
			}
		} else if (parentProperty instanceof ICollectionProperty) {
			sub = ((ICollectionProperty) parentProperty).getItemType();
		}
		this.parentJoinPropertyType = join;
		// The origin is the chosen join property, so for a reference routed through "_id" it is
		// the sibling, not the reference.
		this.parentOriginProperty = join;
		// Neither a reference nor a collection leaves the child-side property null.
		this.subJoinPropertyType = sub == null ? null : sub.getPrimaryKey();
	}

	public EntityItemJoinProperty(EntityItem parent, IDataEntityProperty parentJoinPropertyType, IDataEntityProperty subJoinPropertyType) {
		this.parentEntityItem = parent;
		this.parentOriginProperty = parentJoinPropertyType;
		this.parentJoinPropertyType = parentJoinPropertyType;
		this.subJoinPropertyType = subJoinPropertyType;
	}

	public EntityItem getParentEntityItem() {
		return parentEntityItem;
	}

	public IDataEntityProperty getParentJoinPropertyType() {
		return parentJoinPropertyType;
	}

	public IDataEntityProperty getSubJoinPropertyType() {
		return subJoinPropertyType;
	}

	/** The property as declared on the parent (its name names the link field). */
	public IDataEntityProperty getParentOriginProperty() {
		return parentOriginProperty;
	}
}
