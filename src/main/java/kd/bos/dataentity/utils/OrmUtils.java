/*
 * Visits and copies DynamicObject trees. The walker gives the listener one list per property path,
 * gathering the rows of each collection property across all parent entities. clone rebuilds an
 * entity property by property, recurses into collection rows with the same flags, and then carries
 * over the load state.
 */
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.PropertyStockNode;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Walking and copying entity trees.
 */
public final class OrmUtils {
	private OrmUtils() {
	}

	/**
	 * Calls the listener with the entities of the root level (path "") and then, level by level,
	 * with all rows of each collection (path "entry", "entry.subentry").
	 */
	public static void DataEntityWalker(List<Object> entities, IDataEntityType dt, DataEntityWalkerListner listener,
			boolean onlyDbProperty) {
		walk(entities, dt, listener, onlyDbProperty, "");
	}

	private static void walk(List<Object> entities, IDataEntityType dt, DataEntityWalkerListner listener,
			boolean onlyDbProperty, String path) {
		// Each collection property's subtree is visited before the next collection property at the
		// same level, so paths are reported depth first.
		listener.callback(new DataEntityWalkerEventArgs(new PropertyStockNode(path), entities));
		for (ICollectionProperty cp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
			List<Object> rows = new ArrayList<>();
			for (Object e : entities) {
				// Null entities add no rows but stay in the list passed to the listener.
				if (e != null) {
					rows.addAll((List<?>) cp.getValueFast(e));
				}
			}
			// A path whose rows are all empty is not reported, and neither are the collections
			// below it.
			if (!rows.isEmpty()) {
				// Example: a root type with collection entry whose rows hold subentry gives paths
				// "", "entry", "entry.subentry".
				walk(rows, cp.getItemType(), listener, onlyDbProperty, path.isEmpty() ? cp.getName() : path + "." + cp.getName());
			}
		}
	}

	/**
	 * A copy with its own rows and texts; referenced entities are shared. Without clearPrimaryKey
	 * it keeps the loaded flag and the key snapshots; with it, it is new and has no keys.
	 */
	public static Object clone(DynamicObject src, boolean onlyDbProperty, boolean clearPrimaryKey) {
		DynamicObject copy = new DynamicObject(src.getDataEntityType());
		// Values are set while the copy initialises, so the copy starts with no dirty flags.
		copy.beginInit();
		ISimpleProperty pk = src.getDataEntityType().getPrimaryKey();
		for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
			Object v = src.getLocalValue(p);
			// Null values, db-ignored properties when onlyDbProperty is set, and the key when
			// clearPrimaryKey is set are skipped; rows also drop their own type's key, since the
			// flags pass down.
			if (v == null || onlyDbProperty && p.isDbIgnore() || clearPrimaryKey && p == pk) {
				continue;
			}
			if (v instanceof DynamicObjectCollection) {
				// The copy's own collection is filled with cloned rows, so adding or removing rows
				// on one side leaves the other unchanged.
				List<DynamicObject> rows = (DynamicObjectCollection) p.getValueFast(copy);
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
				}
			} else if (v instanceof ILocaleString) {
				((ILocaleString) p.getValueFast(copy)).putAll((ILocaleString) v);
			} else {
				copy.setLocalValue(p, v);
			}
		}
		copy.endInit();
		DataEntityState from = src.getDataEntityState();
		// With clearPrimaryKey the copy keeps the default state of a newly created entity.
		if (!clearPrimaryKey) {
			copy.getDataEntityState().setFromDatabase(from.getFromDatabase());
			if (from.getPkSnapshotSet() != null) {
				PkSnapshotSet set = new PkSnapshotSet(from.getPkSnapshotSet().Snapshots.size());
				for (PkSnapshot s : from.getPkSnapshotSet().Snapshots) {
					PkSnapshot c = new PkSnapshot();
					c.TableName = s.TableName;
					// The id arrays are copied, so changing the copy's snapshot leaves the
					// source's unchanged.
					c.Oids = s.Oids == null ? null : Arrays.copyOf(s.Oids, s.Oids.length);
					c.Opids = s.Opids == null ? null : Arrays.copyOf(s.Opids, s.Opids.length);
					set.Snapshots.add(c);
				}
				copy.getDataEntityState().setPkSnapshotSet(set);
			}
		}
		return copy;
	}
}
