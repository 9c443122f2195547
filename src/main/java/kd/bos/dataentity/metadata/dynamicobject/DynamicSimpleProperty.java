/*
 * Describes a scalar property: its value class, the default that reads give back while the entity
 * slot holds null, the key and privacy flags, and the SQL column type taken from the value class.
 * Reads and saves both go through getValueFast, so both see the default, while writes and dirty
 * tracking stay with the base class.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;

/**
 * A scalar property with a default value returned while none is set.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	private Object defaultValue;
	private boolean primaryKey;
	private long privacyType;
	private boolean encrypt;

	public DynamicSimpleProperty() {
	}

	/**
	 * The class given here decides getDbType; the default is never written into the entity and is
	 * only returned in place of null.
	 */
	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		setName(name);
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public long getPrivacyType() {
		return privacyType;
	}

	@Override
	public boolean isEncrypt() {
		return encrypt;
	}

	/**
	 * A slot that was never set, or was set to null, reads as the default.
	 */
	@Override
	public Object getValueFast(Object entity) {
		Object v = super.getValueFast(entity);
		return v == null ? defaultValue : v;
	}

	@Override
	public void setDirty(Object entity, boolean dirty) {
		((DataEntityBase) entity).getDataEntityState().setPropertyDirty(getOrdinal(), dirty);
	}

	/**
	 * Because this reads through getValueFast, a null slot is saved as the default.
	 */
	@Override
	public Object getSaveValue(Object entity, OperateOption option, RowOperateType operate) {
		return getValueFast(entity);
	}

	/** The java.sql.Types code of the column, from the value class. */
	public int getDbType() {
		return dbType(propertyType);
	}

	/**
	 * Classes are compared exactly except for dates, where any Date subclass such as Timestamp
	 * gives TIMESTAMP; int.class gives INTEGER, Double gives DECIMAL, and any unlisted class, such
	 * as Float, gives OTHER.
	 */
	static int dbType(Class<?> c) {
		if (c == String.class || c == ILocaleString.class) {
			return Types.VARCHAR;
		} else if (c == Long.class || c == long.class) {
			return Types.BIGINT;
		} else if (c == Integer.class || c == int.class) {
			return Types.INTEGER;
		} else if (c == Short.class || c == short.class) {
			return Types.SMALLINT;
		} else if (c == BigDecimal.class || c == Double.class || c == double.class) {
			return Types.DECIMAL;
		} else if (c == Boolean.class || c == boolean.class) {
			return Types.BOOLEAN;
		} else if (Date.class.isAssignableFrom(c)) {
			return Types.TIMESTAMP;
		}
		return Types.OTHER;
	}
}
