package kd.bos.dataentity.metadata;

/**
 * A property of an entity type; its alias is the column, and an empty alias means not stored.
 */
public interface IDataEntityProperty extends IMetadata {
	Class<?> getPropertyType();

	Object getValue(Object entity);

	/** Sets the value and marks the property dirty when it changed. */
	void setValue(Object entity, Object value);

	Object getValueFast(Object entity);

	void setValueFast(Object entity, Object value);

	/** The index in the owner's property collection. */
	int getOrdinal();

	IDataEntityType getParent();

	boolean isDbIgnore();

	/** Null or empty for the main table, otherwise the group of the table "<table>_<group>". */
	String getTableGroup();

	boolean isEnableNull();
}
