/*
 * Holds the tables a parsed statement names, keeping the given list itself rather than a copy.
 */
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

/**
 * The tables a parsed statement names.
 */
public class StatementInfo {
	private final List<TableInfo> tableInfos;

	public StatementInfo(List<TableInfo> tableInfos) {
		this.tableInfos = tableInfos;
	}

	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}
}
