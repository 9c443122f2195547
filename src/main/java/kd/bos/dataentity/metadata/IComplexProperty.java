package kd.bos.dataentity.metadata;

/**
 * A reference to an entity of another type.
 */
public interface IComplexProperty extends IDataEntityProperty {
	/**
	 * The declared type; the per-entity overload may differ or be null.
	 */
	IDataEntityType getComplexType();

	/** The referenced type for this entity, or null. */
	IDataEntityType getComplexType(Object entity);

	/** True for a pure reference; false when the referenced entity is saved with its owner. */
	boolean getReadOnly();

	/** Sets a loaded reference without making the entity dirty. */
	void loadValue(Object entity, Object value);
}
