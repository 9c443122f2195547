package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.MultiBaseDataFilterValue;

/**
 * Turns query rows into objects of the entity. Columns are named by property paths relative to
 * the entity ("billno", "entryentity.qty", "entryentity.material.name"): a path through a
 * collection leads to its rows, one through a reference to a referenced object kept by its owner.
 * The rows of the entity and of each collection are told apart by their primary key column
 * ("id", "entryentity.id"); without one every query row makes a new object. Columns that name no
 * property are ignored; a column naming a reference itself holds the referenced key.
 */
public class DynamicObjectParser {
	private final DataSet ds;
	private final String entityName;
	private final Map<String, IDataEntityType> entityTypeCache;
	private final MultiBaseDataFilterValue multi;
	private final List<Level> levels = new ArrayList<>();
	private final List<DynamicObject> created = new ArrayList<>();

	public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint) {
		this(ds, entityName, entityTypeCache, optimization, hint, null);
	}

	/**
	 * multi, when given, names the basedata type that the references at its join property hold.
	 */
	public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint, MultiBaseDataFilterValue multi) {
		this.ds = ds;
		this.entityName = entityName;
		this.entityTypeCache = entityTypeCache;
		this.multi = multi;
	}

	/** The objects of the first maxRowCount distinct entity rows (all when negative). */
	public DynamicObjectCollection parse(int maxRowCount) {
		DynamicObjectType type = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		Level root = new Level("", type, null, null);
		levels.add(root);
		List<Column> columns = columns(ds.getRowMeta(), root);
		DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
		// Sized after columns() has added every level. A level is added after its parent, so
		// within a row the parent's object is always set before its children's.
		DynamicObject[] objs = new DynamicObject[levels.size()];
		for (Row row : ds) {
			for (int i = 0; i < objs.length; i++) {
				Level lv = levels.get(i);
				// Once maxRowCount root objects exist, new root keys give null and their columns
				// are skipped. Rows of roots already taken still fill their collections. Example:
				// with a limit of 2, a third distinct id is dropped, while further entry rows of
				// the first two ids are still read.
				objs[i] = lv.parent == null ? object(lv, row, null, maxRowCount < 0 || ret.size() < maxRowCount ? ret : null)
						: objs[levels.indexOf(lv.parent)] == null ? null : object(lv, row, objs[levels.indexOf(lv.parent)], null);
			}
			for (Column c : columns) {
				Object v = row.get(c.index);
				// A null owner means the level has no row here, so the column is skipped.
				DynamicObject owner = objs[levels.indexOf(c.level)];
				// Referenced objects are created only for non-null values, so an all-null
				// reference stays null. A reference already set is reused, so several columns of
				// the same reference fill one object.
				for (int i = 0; owner != null && v != null && i < c.refs.size(); i++) {
					DynamicObject ref = (DynamicObject) c.refs.get(i).getValueFast(owner);
					if (ref == null) {
						ref = newObject((DynamicObjectType) c.refTypes.get(i));
						c.refs.get(i).setValueFast(owner, ref);
					}
					owner = ref;
				}
				// A null value is written only to a property directly on the level's object. It
				// never creates a reference or clears one.
				if (owner != null && (v != null || c.refs.isEmpty())) {
					c.property.setValueFast(owner, v == null ? null : DataSetDataType.getDataType(c.property.getPropertyType()).convert(v));
				}
			}
		}
		// Objects stay in init mode while all rows fill them and leave it together at the end.
		for (DynamicObject obj : created) {
			obj.endInit();
		}
		return ret;
	}

	/**
	 * The object of the row at the level: found by its key among the parent's rows, or added to
	 * the parent's collection (to the result for the root, when one is given). Null when the level
	 * has no row here (empty key of an outer joined collection).
	 */
	private DynamicObject object(Level lv, Row row, DynamicObject parent, DynamicObjectCollection result) {
		Object key = lv.keyIndex < 0 ? null : row.get(lv.keyIndex);
		// An empty key in a collection means an outer join found no row there. The root is never
		// checked.
		if (lv.parent != null && lv.keyIndex >= 0 && ORMUtil.isEmptyId(key)) {
			return null;
		}
		// Keys are looked up per parent object by identity, so the same entry key under two
		// parents makes two objects. The root uses the null parent.
		Map<Object, DynamicObject> rows = lv.rows.computeIfAbsent(parent, p -> new HashMap<>());
		// Without a key column the key is null, so every row makes a new object.
		DynamicObject obj = key == null ? null : rows.get(key);
		// For the root past the limit, nothing is created and null is returned.
		if (obj == null && (lv.parent != null || result != null)) {
			obj = newObject(lv.type);
			(lv.parent == null ? result : (DynamicObjectCollection) lv.collection.getValueFast(parent)).add(obj);
			if (key != null) {
				rows.put(key, obj);
			}
		}
		return obj;
	}

	private DynamicObject newObject(DynamicObjectType type) {
		DynamicObject obj = new DynamicObject(type);
		obj.beginInit();
		created.add(obj);
		return obj;
	}

	/** Resolves each column's path; the levels of the collections met are added on the way. */
	private List<Column> columns(RowMeta rm, Level root) {
		List<Column> columns = new ArrayList<>();
		for (int i = 0; i < rm.getFieldCount(); i++) {
			String[] names = rm.getField(i).getAlias().split("\\.");
			Column c = new Column(i);
			Level lv = root;
			IDataEntityType t = root.type;
			String path = "";
			// The walk stops as soon as the column is dropped.
			for (int k = 0; k < names.length && c != null; k++) {
				IDataEntityProperty p = t.getProperties().get(names[k]);
				path = k == 0 ? names[k] : path + '.' + names[k];
				boolean last = k == names.length - 1;
				// Later names resolve against the referenced type. A path ending at the reference
				// itself fills the referenced key.
				if (p instanceof IComplexProperty) {
					// The join property is compared case-insensitively.
					t = multi != null && path.equalsIgnoreCase(multi.getJoinProperty())
							? ORMConfiguration.innerGetDataEntityType(multi.getBaseDataName(), entityTypeCache)
							: ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) p, entityTypeCache);
					c.refs.add(p);
					c.refTypes.add(t);
					c.property = last ? t.getPrimaryKey() : null;
				} else if (p instanceof ICollectionProperty && c.refs.isEmpty() && !last) {
					lv = level(path, (ICollectionProperty) p, lv);
					t = lv.type;
				} else if (p != null && last && !(p instanceof ICollectionProperty)) {
					c.property = p;
				} else {
					// An unknown name, a path ending at a collection, or a collection reached
					// through a reference drops the column.
					c = null;
				}
			}
			if (c != null && c.property != null) {
				c.level = lv;
				columns.add(c);
				// The first column holding the level's own primary key, not reached through a
				// reference, becomes its key column.
				if (c.refs.isEmpty() && lv.keyIndex < 0 && c.property == lv.type.getPrimaryKey()) {
					lv.keyIndex = i;
				}
			}
		}
		return columns;
	}

	private Level level(String path, ICollectionProperty p, Level parent) {
		// Paths match case-insensitively, so "EntryEntity.qty" and "entryentity.id" share one
		// level.
		for (Level lv : levels) {
			if (lv.path.equalsIgnoreCase(path)) {
				return lv;
			}
		}
		Level lv = new Level(path, (DynamicObjectType) p.getItemType(), p, parent);
		levels.add(lv);
		return lv;
	}

	/** The entity or one collection's rows. */
	private static class Level {
		final String path;
		final DynamicObjectType type;
		final ICollectionProperty collection;
		final Level parent;
		final Map<DynamicObject, Map<Object, DynamicObject>> rows = new IdentityHashMap<>();
		int keyIndex = -1;

		Level(String path, DynamicObjectType type, ICollectionProperty collection, Level parent) {
			this.path = path;
			this.type = type;
			this.collection = collection;
			this.parent = parent;
		}
	}

	/** A column: the property it fills, on the level's object or on a reference reached from it. */
	private static class Column {
		final int index;
		/**
		 * refs and refTypes are parallel: entry i is the reference property and the type it leads
		 * to.
		 */
		final List<IDataEntityProperty> refs = new ArrayList<>();
		final List<IDataEntityType> refTypes = new ArrayList<>();
		Level level;
		IDataEntityProperty property;

		Column(int index) {
			this.index = index;
		}
	}
}
