/*
 * Holds shared constants for the ORM package: configuration keys, the id column name and its
 * dotted suffix, aggregate function names and the literal one as string and Integer.
 */
package kd.bos.orm.config;

public class ORMConstants {
	private ORMConstants() {}
	public static final String PG_IGNORE_CAE = "orm.opt.pg.ignorecase";
	public static final String COUNT_IN_MEMORY = "orm.opt.count.inmemory";
	public static final String TRUE_STRING = "true";

	public static final String ID= "id";
	public static final String DOT_ID = ".id";
	public static final String FUNC_SUM = "sum";
	public static final String FUNC_COUNT = "count";

	public static final String ONE_STRING = "1";
	public static final Integer ONE_INTEGER = 1;
}
