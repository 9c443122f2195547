package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The ordered properties of a type, found by name without regard to case. Adding to a type's own
 * collection makes the property part of the type (parent, ordinal); a view only lists properties.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private final IDataEntityType parent;
	private final boolean view;

	public DataEntityPropertyCollection(List<IDataEntityProperty> list, IDataEntityType parent, boolean view) {
		// Elements passed in here are copied without going through add, so they get no parent or
		// ordinal.
		super(list);
		this.parent = parent;
		this.view = view;
	}

	@Override
	public boolean add(IDataEntityProperty p) {
		// The ordinal is the index the property is about to take: with 3 properties already
		// present, the new one gets 3.
		int ordinal = size();
		super.add(p);
		// A view only lists properties, so it never re-parents a property owned by another type.
		if (!view && p instanceof DynamicProperty) {
			((DynamicProperty) p).setParent(parent, ordinal);
		}
		return true;
	}

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) {
			// The first match ignoring case wins; returns null when none matches.
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		List<ICollectionProperty> result = new ArrayList<>();
		for (IDataEntityProperty p : this) {
			// With onlyDbProperty set, collections marked isDbIgnore are left out.
			if (p instanceof ICollectionProperty && !(onlyDbProperty && p.isDbIgnore())) {
				result.add((ICollectionProperty) p);
			}
		}
		return result;
	}
}
