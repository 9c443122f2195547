package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * DISTINCT when a one-to-many table (entry or multi-select basedata) is joined without any of its
 * fields selected, so its rows would only repeat the selected ones.
 */
public class WithEntityEntryDistinctable implements Distinctable {
	private static final WithEntityEntryDistinctable instance = new WithEntityEntryDistinctable();

	public static Distinctable get() {
		return instance;
	}

	@Override
	public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap, QContext ctx) {
		for (Map.Entry<String, Boolean> e : joinEntitySelectFieldMap.entrySet()) {
			// A join with selected fields is not checked here; only joins with none of their
			// fields selected are checked.
			if (!e.getValue()) {
				EntityItem ei = ctx.getEntityItem(e.getKey());
				// Keys that resolve to no entity item are skipped.
				if (ei != null && (ORMConfiguration.isEntryEntityType(ei.entityType) || ORMConfiguration.isMulBasedata(ei.entityType))) {
					return true;
				}
			}
		}
		return false;
	}
}
