package kd.bos.xdb.tablemanager;

/**
 * A logical table name and the names of its shard tables ({@code <name>_<index>}).
 */
public class TableName {
	private final String aliasName;

	private TableName(String aliasName) {
		this.aliasName = aliasName;
	}

	public static TableName of(String name) {
		return new TableName(name);
	}

	public String getAliasName() {
		return aliasName;
	}

	/**
	 * The index follows an underscore: alias t_bill and index 3 give t_bill_3, and index -1 gives
	 * t_bill_-1.
	 */
	public String getShardingTable(long index) {
		return aliasName + '_' + index;
	}
}
