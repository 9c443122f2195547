/*
 * Describes an entity type assembled at run time. Its properties live in one owned, ordered
 * collection, and adding a property there gives the property this type as its parent and its
 * position as its ordinal. The type answers metadata queries by scanning that collection for the
 * primary key, modify-time and modifier properties. It reads and changes per-entity flags through
 * each entity's DataEntityState. Parent links set by collection properties let entry and locale
 * types use the owner's database route key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type built in code; its entities are DynamicObjects. Set the alias (the table) before
 * adding multi-language properties, whose locale table is named "<alias>_l".
 */
public class DynamicObjectType implements IDataEntityType {
	private String name;
	private String alias;
	private String dbRouteKey;
	private IDataEntityType parent;
	/**
	 * Not a view, so each DynamicProperty added here gets setParent(this, size before the add):
	 * the first gets ordinal 0, the next 1, and so on. Those ordinals index the entity's dirty
	 * flags and DataEntityTypeMap's maps by ordinal.
	 */
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection(new ArrayList<>(), this, false);
	private DataEntityCacheType cacheType = DataEntityCacheType.Share;
	private boolean forceUpdateModifier;
	private boolean fullIndexDataSynced;
	private boolean triggerDBRecord = true;

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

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

	/** Also renames the locale table of the multi-language properties to "<alias>_l". */
	public void setAlias(String alias) {
		this.alias = alias;
		// The lookup ignores case, and only a DynamicLocaleProperty is renamed. If the alias is
		// set before any multi-language property exists, there is nothing to rename, and the
		// locale type takes alias + "_l" when it is created.
		IDataEntityProperty locale = properties.get(DynamicLocaleProperty.NAME);
		if (locale instanceof DynamicLocaleProperty) {
			((DynamicLocaleProperty) locale).getDynamicCollectionItemPropertyType().setAlias(alias + "_l");
		}
	}

	@Override
	public String getDBRouteKey() {
		// entry and language rows live in their owner's database
		return dbRouteKey == null && parent != null ? parent.getDBRouteKey() : dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/**
	 * Returns its argument, so a caller can register and keep the property in one step. For a
	 * DynamicLocaleTextProperty, the add also creates the locale collection from the current
	 * alias.
	 */
	public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
		properties.add(property);
		return property;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	@Override
	public String getExtendName() {
		return name;
	}

	/** Types built in code keep no cache flag. */
	public String getCacheFlag() {
		return null;
	}

	/** Types built in code carry no metadata version. */
	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public DataEntityCacheType getCacheType() {
		return cacheType;
	}

	@Override
	public boolean isForceUpdateModifier() {
		return forceUpdateModifier;
	}

	@Override
	public boolean isFullIndexDataSynced() {
		return fullIndexDataSynced;
	}

	@Override
	public boolean isTriggerDBRecord() {
		return triggerDBRecord;
	}

	/** The property that numbers entry rows from 1; null unless this is an entry type. */
	public ISimpleProperty getSeqProperty() {
		return null;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		// Returns the first simple property flagged as key in property order, or null if none is
		// flagged.
		for (IDataEntityProperty p : properties) {
			if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
				return (ISimpleProperty) p;
			}
		}
		return null;
	}

	@Override
	public IModifyTimeProperty getModifyTimeProperty() {
		return find(IModifyTimeProperty.class);
	}

	@Override
	public IModifierProperty getModifierProperty() {
		return find(IModifierProperty.class);
	}

	/**
	 * Returns the first property that is an instance of cls, in property order, or null.
	 */
	private <T> T find(Class<T> cls) {
		for (IDataEntityProperty p : properties) {
			if (cls.isInstance(p)) {
				return cls.cast(p);
			}
		}
		return null;
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public List<IDataEntityProperty> getDirtyProperties(Object entity, boolean includehasDefault) {
		DynamicObject obj = (DynamicObject) entity;
		DataEntityState state = obj.getDataEntityState();
		List<IDataEntityProperty> result = new ArrayList<>();
		for (IDataEntityProperty p : properties) {
			// Collection properties are skipped. Any other property counts when its dirty flag is
			// set or, with includehasDefault, when it holds a non-null value. Because getValueFast
			// creates an empty LocaleString for a locale text property, such a property is listed
			// whenever includehasDefault is true.
			if (!(p instanceof ICollectionProperty) && (state.isPropertyDirty(p.getOrdinal())
					|| includehasDefault && p.getValueFast(obj) != null)) {
				result.add(p);
			}
		}
		return result;
	}

	@Override
	public PkSnapshotSet getPkSnapshot(Object entity) {
		return state(entity).getPkSnapshotSet();
	}

	@Override
	public void setPkSnapshot(Object entity, PkSnapshotSet pkSnapshotSet) {
		state(entity).setPkSnapshotSet(pkSnapshotSet);
	}

	@Override
	public void setFromDatabase(Object entity) {
		setFromDatabase(entity, true);
	}

	/** Becoming loaded also clears the dirty flags. */
	@Override
	public void setFromDatabase(Object entity, boolean fromDatabase) {
		state(entity).setFromDatabase(fromDatabase);
		// Marking an entity not loaded leaves its dirty flags as they are.
		if (fromDatabase) {
			state(entity).setDirty(false);
		}
	}

	@Override
	public void setDirty(Object entity, boolean dirty) {
		state(entity).setDirty(dirty);
	}

	@Override
	public boolean isQueryObj(Object entity) {
		// An entity that is not a DynamicObject is never a query object.
		return entity instanceof DynamicObject && ((DynamicObject) entity).isQueryObj();
	}

	private static DataEntityState state(Object entity) {
		// Any entity that is not a DataEntityBase fails here with a ClassCastException.
		return ((DataEntityBase) entity).getDataEntityState();
	}

	@Override
	public String toPlainString() {
		// For example, type bill with alias t_bill and properties id(fid) and name(fname) gives
		// "bill(t_bill): id(fid) name(fname)"; a missing alias prints as null.
		StringBuilder sb = new StringBuilder(name + "(" + alias + "):");
		for (IDataEntityProperty p : properties) {
			sb.append(' ').append(p.getName()).append('(').append(p.getAlias()).append(')');
		}
		return sb.toString();
	}

	/** A shallow copy that shares the properties. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return name;
	}
}
