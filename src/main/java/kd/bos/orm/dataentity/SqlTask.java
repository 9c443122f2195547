/*
 * Runs one SQL statement with its bind values on a route through DB.execute and returns the count
 * it gives, optionally inside a sharding hint context supplied by setShardingHintContext; getLevel
 * reports the level fixed at construction.
 */
package kd.bos.orm.dataentity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * One statement with its bind values.
 */
public class SqlTask implements IDatabaseTask {
	private final DBRoute route;
	private final String sql;
	private final Object[] params;
	private final int level;
	private ShardingHintContext ctx;

	SqlTask(DBRoute route, String sql, Object[] params, int level) {
		this.route = route;
		this.sql = sql;
		this.params = params;
		this.level = level;
	}

	public void setShardingHintContext(ShardingHintContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public int execute() {
		if (ctx == null) {
			return DB.execute(route, sql, params);
		}
		// The hint is set only around this one statement and closed in finally, even when the
		// statement throws.
		ctx.set();
		try {
			return DB.execute(route, sql, params);
		} finally {
			ctx.close();
		}
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return sql;
	}
}
