package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Sharding hints for ORM writes and reads: a hint on the root table's keys when the table is
 * sharded, else none. The hints are returned unset.
 */
public final class ShardingHinter {
	private ShardingHinter() {
	}

	public static boolean isSharding(String tableName) {
		return DB.isSharded(tableName);
	}

	/** A table sharded on its own keys; the database layer shards no table by another's keys. */
	public static boolean isMainTable(String tableName) {
		// Same check as isSharding.
		return DB.isSharded(tableName);
	}

	/** The root entity of the row's entity; the name of the root's key goes into parentPKNameRef. */
	public static DynamicObject getMainEntity(IColumnValuePair oid, AtomicReference<String> parentPKNameRef) {
		// Only a SyncColumnValuePair carries an entity; any other oid gives null and so no hint.
		DynamicObject e = oid instanceof SyncColumnValuePair ? ((SyncColumnValuePair) oid).getDataEntity() : null;
		// Walks up the parents to the root entity.
		while (e != null && e.getParent() instanceof DynamicObject) {
			e = (DynamicObject) e.getParent();
		}
		// parentPKNameRef is left unchanged when there is no entity.
		if (e != null) {
			parentPKNameRef.set(e.getDataEntityType().getPrimaryKey().getName());
		}
		return e;
	}

	public static ShardingHintContext tryHint(IColumnValuePair oid) {
		DynamicObject main = oid == null ? null : getMainEntity(oid, new AtomicReference<>());
		return main == null ? null : tryHint(main.getDataEntityType(), new Object[] { main.getPkValue() });
	}

	public static ShardingHintContext tryHint(String tableName, ISaveMetaRow[] rows) {
		List<Object> pks = new ArrayList<>();
		IDataEntityType root = null;
		for (ISaveMetaRow row : rows) {
			DynamicObject main = getMainEntity(row.getOid(), new AtomicReference<>());
			if (main != null) {
				root = main.getDataEntityType();
				pks.add(main.getPkValue());
			}
		}
		// Rows with no root entity are skipped. The root type is the last one found, so all rows
		// should share one root type.
		return root == null || !isSharding(tableName) ? null : tryHint(root, pks.toArray());
	}

	public static ShardingHintContext tryHint(IDataEntityType dt, Object[] oids) {
		// Uses the aliases of the type and of its key, not their names.
		return tryHint(dt.getAlias(), dt.getPrimaryKey().getAlias(), Arrays.asList(oids));
	}

	public static ShardingHintContext tryHint(String mainTable, String rootPkField, List<Object> pks) {
		// An unsharded table or no keys gives null, so callers must check for null before set().
		if (!isSharding(mainTable) || pks.isEmpty()) {
			return null;
		}
		ShardingHintContext ctx = ShardingHintContext.createAndSet(mainTable,
				new HintCondition[] { new HintCondition(rootPkField, FilterType.in_range, pks) });
		// Closed at once, so the hint is not active on return. A task sets it around its own
		// statement, as BatchUpdateSeqTask does.
		ctx.close();
		return ctx;
	}

	/** Root key to shard index; keys of unsharded tables have none. */
	public static Map<Object, Long> queryShardingIndex(DBRoute route, String mainTable, List<Object> pks) {
		// Always an empty map here, so no key gets an index.
		return new HashMap<>();
	}

	/** A test hook; nothing to check without sharding. */
	public static void todoTest() {
	}
}
