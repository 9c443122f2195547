package kd.bos.dataentity.entity;

import java.util.Arrays;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity of a DynamicObjectType: one value slot per property, read and written through the
 * properties.
 */
public class DynamicObject extends DataEntityBase implements IDataStorage {
	private final DynamicObjectType type;
	private final boolean queryObj;
	private Object[] values;
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this(type, false);
	}

	/** A new entity, with the primary key set when pk is not null. */
	public DynamicObject(DynamicObjectType type, Object pk) {
		this(type, false);
		if (pk != null) {
			// Skipped for null, so the key slot stays empty.
			type.getPrimaryKey().setValueFast(this, pk);
		}
	}

	/** A query object holds query results and cannot be saved. */
	public DynamicObject(DynamicObjectType type, boolean isQueryObj) {
		this.type = type;
		this.queryObj = isQueryObj;
		// One slot per property at creation; setLocalValue grows the array if properties were
		// added since.
		this.values = new Object[type.getProperties().size()];
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public boolean isQueryObj() {
		return queryObj;
	}

	/** The owning entity of a collection row, null for a root. */
	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	public IDataStorage getDataStorage() {
		return this;
	}

	@Override
	public Object getLocalValue(IDataEntityProperty property) {
		int i = property.getOrdinal();
		// An ordinal past the array reads as null, so a property added later reads as unset.
		return i < values.length ? values[i] : null;
	}

	/** Stores a value without marking it dirty. */
	public void setLocalValue(IDataEntityProperty property, Object value) {
		int i = property.getOrdinal();
		if (i >= values.length) {
			// Grows to at least the current property count: ordinal 7 with 5 slots and 9
			// properties gives 9 slots.
			values = Arrays.copyOf(values, Math.max(i + 1, type.getProperties().size()));
		}
		values[i] = value;
	}

	@Override
	int getPropertyCount() {
		return type.getProperties().size();
	}

	public Object get(String name) {
		return property(name).getValue(this);
	}

	public Object get(int index) {
		return type.getProperties().get(index).getValue(this);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(int index, Object value) {
		type.getProperties().get(index).setValue(this, value);
	}

	public String getString(String name) {
		Object v = get(name);
		// Uses the stored object's toString, and null stays null rather than becoming "null".
		return v == null ? null : v.toString();
	}

	public Object getPkValue() {
		ISimpleProperty pk = type.getPrimaryKey();
		// Null when the type has no primary key property.
		return pk == null ? null : pk.getValueFast(this);
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null) {
			// An unknown name throws instead of returning null.
			throw new ORMArgInvalidException("DynamicObject", "property " + name + " does not exist in " + type.getName());
		}
		return p;
	}
}
