package kd.bos.xdb.datasource;

/**
 * The product behind a connection.
 */
public enum DBType {
	/**
	 * The constant names are lower case, so name() and valueOf() use lower-case product names.
	 */
	postgresql, mysql, oracle, sqlserver, dm
}
