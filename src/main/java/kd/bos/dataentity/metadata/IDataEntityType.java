package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type: its name is the entity number, its alias the table; it owns the properties and
 * reads and writes the state of its entities.
 */
public interface IDataEntityType extends IMetadata, Cloneable {
	LocaleString getDisplayName();

	/**
	 * The ordinals of these properties index the value slots of each entity.
	 */
	DataEntityPropertyCollection getProperties();

	/** The primary key property, or null. */
	ISimpleProperty getPrimaryKey();

	Object createInstance();

	/** The owning type of an entry or locale item type; null for a root type. */
	IDataEntityType getParent();

	String getExtendName();

	String getDBRouteKey();

	DataEntityCacheType getCacheType();

	String getVersion();

	/**
	 * A new list of the simple and complex properties changed since load; with includehasDefault
	 * also every one that has a value or a default.
	 */
	List<IDataEntityProperty> getDirtyProperties(Object entity, boolean includehasDefault);

	/**
	 * The table keys used on save to find deleted rows.
	 */
	PkSnapshotSet getPkSnapshot(Object entity);

	void setPkSnapshot(Object entity, PkSnapshotSet pkSnapshotSet);

	/** Marks the entity as loaded from the database and clears its dirty flags. */
	void setFromDatabase(Object entity);

	void setFromDatabase(Object entity, boolean fromDatabase);

	/** Marks every property of the entity dirty, or none. */
	void setDirty(Object entity, boolean dirty);

	/**
	 * Query objects hold query results and cannot be saved.
	 */
	boolean isQueryObj(Object entity);

	IModifyTimeProperty getModifyTimeProperty();

	IModifierProperty getModifierProperty();

	boolean isForceUpdateModifier();

	boolean isFullIndexDataSynced();

	boolean isTriggerDBRecord();

	String toPlainString();

	/**
	 * Declared public here so callers can clone through the interface; it may still throw.
	 */
	Object clone() throws CloneNotSupportedException;
}
