/*
 * Shared error codes whose {0} placeholder KDException fills with its first argument.
 */
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode bOS = new ErrorCode("bos.error", "{0}");
	public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: {0}");
	public static final ErrorCode tableNotDefined = new ErrorCode("bos.tableNotDefined", "Table not defined: {0}");
}
