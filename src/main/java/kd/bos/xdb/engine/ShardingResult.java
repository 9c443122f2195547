package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * How one statement was routed: the parsed statement and the physical SQL per shard.
 */
public class ShardingResult {
	private final StatementInfo statementInfo;
	private final SQLInfo[] sqlInfos;

	/**
	 * Both values are kept as given; the array is not copied, so changes made to it by the caller
	 * show here.
	 */
	public ShardingResult(StatementInfo statementInfo, SQLInfo[] sqlInfos) {
		this.statementInfo = statementInfo;
		this.sqlInfos = sqlInfos;
	}

	public StatementInfo getStatementInfo() {
		return statementInfo;
	}

	public SQLInfo[] getSQLInfos() {
		return sqlInfos;
	}
}
