package kd.bos.orm.impl;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.util.ConfigurationUtil;

/**
 * Resolves entity types by name or dotted path and classifies types and properties. A root name
 * is looked up in the caller's cache (ORM.setDataEntityType, the thread's cache), then among the
 * types registered with {@link #registerDataEntityType}.
 */
public class ORMConfiguration {
	/**
	 * Keys are lower-cased. ConcurrentHashMap lets any thread register and rejects a null type.
	 */
	private static final Map<String, IDataEntityType> registry = new ConcurrentHashMap<>();

	/**
	 * Makes a type resolvable by name for every ORM (the platform's metadata source).
	 */
	public static void registerDataEntityType(String entityName, IDataEntityType dt) {
		// Locale.ENGLISH keeps case mapping independent of the default locale, which matters for
		// letters such as i in Turkish.
		registry.put(entityName.toLowerCase(Locale.ENGLISH), dt);
	}

	/**
	 * The type of a root entity name or of a path through collection and reference properties
	 * (bill.entryentity.material); null when a later segment is not an entity.
	 */
	public static IDataEntityType innerGetDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
		// For example, "Bill.EntryEntity.Material" becomes ["bill", "entryentity", "material"].
		String[] names = entityNamePath.toLowerCase(Locale.ENGLISH).split("\\.");
		// The caller's cache wins over the registry, so a type set on an ORM overrides the
		// registered one.
		IDataEntityType dt = entityTypeCache.get(names[0]);
		if (dt == null) {
			dt = registry.get(names[0]);
			if (dt == null) {
				// Only an unknown root name throws. Unknown later segments end in null.
				throw new EntityNotExistsException(String.format("entity %s does not exist", names[0]));
			}
		}
		for (int i = 1; i < names.length && dt != null; i++) {
			IDataEntityProperty p = dt.getProperties().get(names[i]);
			if (p instanceof ICollectionProperty) {
				dt = ((ICollectionProperty) p).getItemType();
			} else if (p instanceof IComplexProperty) {
				// May add the referenced type to the caller's cache.
				dt = innerGetBaseDataEntityType((IComplexProperty) p, entityTypeCache);
			} else {
				// A simple or unknown property ends the path, and the loop stops on null.
				dt = null;
			}
		}
		return dt;
	}

	/**
	 * The type a reference property points to: the cached or registered type of that name, else
	 * the property's own type, then cached under its name for later lookups by name.
	 */
	public static IDataEntityType innerGetBaseDataEntityType(IComplexProperty basedataProperty, Map<String, IDataEntityType> entityTypeCache) {
		IDataEntityType ref = basedataProperty.getComplexType();
		String name = ref.getName().toLowerCase(Locale.ENGLISH);
		IDataEntityType dt = entityTypeCache.get(name);
		if (dt == null) {
			dt = registry.get(name);
		}
		if (dt == null) {
			dt = ref;
			// Writes into the caller's map. Through ORMEntityTypeCacheMap that is the thread
			// layer, which other ORMs of the thread can see.
			entityTypeCache.put(name, dt);
		}
		return dt;
	}

	/** Entry and sub-entry types. */
	public static boolean isEntryEntityType(IDataEntityType dt) {
		return dt instanceof EntryType;
	}

	/** Entry types whose parent is an entry type. */
	public static boolean isSubEntityType(IDataEntityType dt) {
		return dt instanceof EntryType && dt.getParent() instanceof EntryType;
	}

	/** The row type of a multi-select basedata property. */
	public static boolean isMulBasedata(IDataEntityType dt) {
		// The row type's name must equal the collection property's name on the parent.
		return dt != null && dt.getParent() != null && isMulBasedataProp(dt.getParent().getProperties().get(dt.getName()));
	}

	/**
	 * A multi-select basedata property: a collection (not an entry, not the locale rows) whose rows
	 * refer to the basedata through the property "fbasedataid".
	 */
	public static boolean isMulBasedataProp(IDataEntityProperty p) {
		return p instanceof ICollectionProperty && !(p instanceof EntryProp) && !(p instanceof DynamicLocaleProperty)
				&& ((ICollectionProperty) p).getItemType().getProperties().get("fbasedataid") instanceof IComplexProperty;
	}

	/** A stand-alone entity type (no owner), such as the target of a reference. */
	public static boolean isBasedata(IDataEntityType dt) {
		// A root type without a primary key does not count.
		return dt != null && dt.getParent() == null && dt.getPrimaryKey() != null;
	}

	public static boolean isEntryProPropertyType(IDataEntityProperty p) {
		return p instanceof EntryProp;
	}

	/** A multi-language text, kept per locale in the "<table>_l" table. */
	public static boolean isMultiLangPropertyType(IDataEntityProperty p) {
		return p instanceof ILocaleProperty;
	}

	/** The row type of the locale table. */
	public static boolean isMultiLangDataEntityType(IDataEntityType dt) {
		if (dt == null) {
			return false;
		}
		String alias = dt.getAlias() == null ? "" : dt.getAlias().toLowerCase(Locale.ENGLISH);
		// A null alias counts as "". "t_x_l" matches and "temp_x_l" does not; a type named
		// DynamicLocaleProperty.NAME always matches.
		return DynamicLocaleProperty.NAME.equalsIgnoreCase(dt.getName()) || (alias.endsWith("_l") && !alias.startsWith("temp_"));
	}

	/** The multi-language property also keeps its general text in a column of the main table. */
	public static boolean isGLPropertyType(IDataEntityType dt, String propertyName) {
		IDataEntityProperty p = dt.getProperties().get(propertyName);
		// A blank or missing alias means there is no main-table column.
		return p instanceof ILocaleProperty && !p.isDbIgnore() && p.getAlias() != null && !p.getAlias().isEmpty();
	}

	/** Single-language mode (key orm.singlelang.enable): general texts are read from the main table. */
	public static boolean useSingleLang() {
		// Defaults to false when the key is not set.
		return ConfigurationUtil.getBoolean("orm.singlelang.enable", false);
	}
}
