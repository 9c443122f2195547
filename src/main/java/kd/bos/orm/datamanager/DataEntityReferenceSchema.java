package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The references of an entity type tree by level path ("", "entry", "entry.sub"): each reference
 * property whose key is kept in its sibling "<name>_id".
 */
public class DataEntityReferenceSchema {
	/**
	 * There is one cache per flag, keyed by type, so a DB-only schema never serves a request for
	 * all properties.
	 */
	private static final ObjectCache<IDataEntityType, DataEntityReferenceSchema> dbCache = ObjectCache.create();
	private static final ObjectCache<IDataEntityType, DataEntityReferenceSchema> allCache = ObjectCache.create();
	private final Map<String, List<DataEntityReferenceSchemaItem>> items = new HashMap<>();

	/** The schema of the type, or null when it has no references. */
	public DataEntityReferenceSchema getReferenceSchema(IDataEntityType dt, boolean onlyDbProperty) {
		DataEntityReferenceSchema s = (onlyDbProperty ? dbCache : allCache).getOrAdd(dt, t -> {
			DataEntityReferenceSchema n = new DataEntityReferenceSchema();
			n.build(t, "", onlyDbProperty);
			return n;
		});
		// An empty schema stays cached but reaches callers as null.
		return s.items.isEmpty() ? null : s;
	}

	private void build(IDataEntityType dt, String path, boolean onlyDbProperty) {
		for (IDataEntityProperty p : dt.getProperties()) {
			// Only references to types with a primary key count.
			if (p instanceof IComplexProperty && ((IComplexProperty) p).getComplexType().getPrimaryKey() != null) {
				IDataEntityProperty oid = dt.getProperties().get(p.getName() + "_id");
				// The key must be a simple property named after the reference plus "_id". With
				// onlyDbProperty, a DB-ignored key drops the reference.
				if (oid instanceof ISimpleProperty && !(onlyDbProperty && oid.isDbIgnore())) {
					items.computeIfAbsent(path, k -> new ArrayList<>())
							.add(new DataEntityReferenceSchemaItem((ISimpleProperty) oid, (IComplexProperty) p));
				}
			}
		}
		for (ICollectionProperty cp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
			// Entry paths join names with dots: "entry", then "entry.sub".
			build(cp.getItemType(), path.isEmpty() ? cp.getName() : path + "." + cp.getName(), onlyDbProperty);
		}
	}

	/** The references of the level; every item here has its object property. */
	public Iterable<DataEntityReferenceSchemaItem> getItemsByPropertyPath(String propertyPath, boolean mustHaveReferenceObjectProperty) {
		List<DataEntityReferenceSchemaItem> levelItems = items.get(propertyPath);
		// An unknown path gives an empty list. A known one gives the stored list itself, so
		// callers must not modify it.
		return levelItems == null ? Collections.emptyList() : levelItems;
	}
}
