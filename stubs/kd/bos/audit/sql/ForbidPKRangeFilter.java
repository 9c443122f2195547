/*
 * Stand-in for the platform's audit service: records SQL with a range comparison on the primary
 * key.
 */
package kd.bos.audit.sql;

import kd.bos.audit.Audit;

public class ForbidPKRangeFilter {
	private static final String TYPE = "sql,forbidpkrangefilter";

	public static boolean isEnable() {
		return Audit.isEnable(TYPE);
	}

	public static boolean audit(String sql) {
		Audit.auditDirect(TYPE, 1, 0L, 0L, sql);
		return true;
	}
}
