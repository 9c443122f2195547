package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.SqlBuilder;

/**
 * The parts of the select (and entry row count) statement of one table.
 */
public class SelectSql {
	/**
	 * Public fields, filled and read directly; select and count parts are kept apart.
	 */
	public String SelectSqlStr;
	public String SelectWhere;
	public List<SqlParameter> SelectParams;
	public String CountSql;
	public String CountWhere;
	public List<SqlParameter> CountParams;
	public String CountGroupBySqlpart;
	public SqlBuilder SelectSqlBuild;
	public SqlBuilder CountSqlBuild;
}
