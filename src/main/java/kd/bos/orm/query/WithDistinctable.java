/*
 * Supplies one shared strategy that asks for DISTINCT on every query, whatever the entity type,
 * joined tables or context.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Always DISTINCT (OQL SELECT DISTINCT).
 */
public class WithDistinctable implements Distinctable {
	private static final WithDistinctable instance = new WithDistinctable();

	public static Distinctable get() {
		return instance;
	}

	@Override
	public boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap, QContext ctx) {
		return true;
	}
}
