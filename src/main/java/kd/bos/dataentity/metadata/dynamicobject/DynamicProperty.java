package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Base of the properties of a DynamicObjectType; the value lives in the entity's slot at the
 * property's ordinal.
 */
public abstract class DynamicProperty implements IDataEntityProperty {
	private String name;
	private String alias;
	private IDataEntityType parent;
	/**
	 * Stays -1 until setParent; the dirty flags are indexed by this ordinal.
	 */
	private int ordinal = -1;
	private String tableGroup;
	private boolean dbIgnore;
	/**
	 * Nullable unless a caller turns it off.
	 */
	private boolean enableNull = true;
	protected Class<?> propertyType = Object.class;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	/** Called when the property is added to its type's property collection. */
	public void setParent(IDataEntityType parent, int ordinal) {
		this.parent = parent;
		this.ordinal = ordinal;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	@Override
	public boolean isEnableNull() {
		return enableNull;
	}

	public void setEnableNull(boolean enableNull) {
		this.enableNull = enableNull;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public Object getValue(Object entity) {
		// Reads and writes here go the same way as the fast ones.
		return getValueFast(entity);
	}

	@Override
	public Object getValueFast(Object entity) {
		return ((DynamicObject) entity).getLocalValue(this);
	}

	/** Sets the value unless the stored one equals it. */
	@Override
	public void setValue(Object entity, Object value) {
		// Objects.equals treats two nulls as equal, so storing an equal value leaves the dirty
		// flag untouched.
		if (!Objects.equals(((DynamicObject) entity).getLocalValue(this), value)) {
			setValueFast(entity, value);
		}
	}

	/** Stores the value; it is dirty unless the entity is being initialised. */
	@Override
	public void setValueFast(Object entity, Object value) {
		DynamicObject obj = (DynamicObject) entity;
		obj.setLocalValue(this, value);
		// Values loaded between beginInit and endInit are stored without marking the property
		// dirty.
		if (!obj.isInitializing()) {
			obj.getDataEntityState().setPropertyDirty(ordinal, true);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
