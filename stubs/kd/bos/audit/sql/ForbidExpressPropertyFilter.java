/*
 * Stand-in for the platform's audit service: records SQL whose filter uses an expression
 * property.
 */
package kd.bos.audit.sql;

import kd.bos.audit.Audit;

public class ForbidExpressPropertyFilter {
	private static final String TYPE = "sql,forbidexpresspropertyfilter";

	public static boolean isEnable() {
		return Audit.isEnable(TYPE);
	}

	public static boolean audit(String sql) {
		Audit.auditDirect(TYPE, 1, 0L, 0L, sql);
		return true;
	}
}
