package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORMHint;

/**
 * The ORM engine with its writes: keys from the SequenceReader, rows through the data manager of
 * each entity type, all in one transaction.
 */
class ORMImplSnapshot extends ORMImplStandard {
	ORMImplSnapshot(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
		super(entityTypeCache, ormHint, optimization);
	}

	/** Writes every object as new: no snapshot, all values dirty. */
	@Override
	public List<Object> insert(List<DynamicObject> objs) {
		if (objs != null) {
			for (DynamicObject obj : objs) {
				// Without a pk snapshot, DataManager treats the object as new and invalidates no
				// key for it.
				obj.getDataEntityType().setPkSnapshot(obj, null);
				ORMUtil.setDirty(obj, true);
			}
		}
		return write(objs, true);
	}

	@Override
	public List<Object> save(List<DynamicObject> objs) {
		return write(objs, true);
	}

	@Override
	public int update(List<DynamicObject> objs) {
		// The count of objects passed, not of rows the database changed.
		return write(objs, false).size();
	}

	/** Saves (fills empty keys first) or updates the objects per entity type; gives their keys. */
	private List<Object> write(List<DynamicObject> objs, boolean save) {
		List<Object> pks = new ArrayList<>();
		if (objs == null || objs.isEmpty()) {
			return pks;
		}
		// LinkedHashMap keeps types in order of first appearance, and they are written in that
		// order.
		Map<IDataEntityType, List<DynamicObject>> byType = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			byType.computeIfAbsent(obj.getDataEntityType(), k -> new ArrayList<>()).add(obj);
		}
		try (TXHandle h = TX.required("ORM." + (save ? "save" : "update"))) {
			try {
				for (Map.Entry<IDataEntityType, List<DynamicObject>> e : byType.entrySet()) {
					Object[] array = e.getValue().toArray();
					DataManager dm = new DataManager(e.getKey());
					if (save) {
						// Keys are filled before the save so that every key read below is set.
						sequenceReader.autoSetPrimaryKey(array, e.getKey());
						dm.save(array);
					} else {
						dm.update(array);
					}
				}
			} catch (RuntimeException ex) {
				// Any runtime exception marks the transaction for rollback, so no type's rows are
				// kept from a failed batch.
				h.markRollback();
				throw ex;
			}
		}
		// Collected after the transaction closes, in the order of objs, not grouped by type.
		for (DynamicObject obj : objs) {
			pks.add(obj.getPkValue());
		}
		return pks;
	}

	/** Deletes by keys in one transaction; an entry path (bill.entry) uses the route of its nearest routed owner. */
	@Override
	public int delete(String entityName, List<Object> ids) {
		// An empty list returns 0 without opening a transaction.
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		IDataEntityType routed = dt;
		// Walks up to the nearest owner with a route key. If none has one, the root's blank key is
		// used.
		while (StringUtils.isBlank(routed.getDBRouteKey()) && routed.getParent() != null) {
			routed = routed.getParent();
		}
		try (TXHandle h = TX.required("ORM.delete")) {
			try {
				return new DataManager(dt, DBRoute.of(routed.getDBRouteKey())).delete(ids.toArray());
			} catch (RuntimeException ex) {
				h.markRollback();
				throw ex;
			}
		}
	}
}
