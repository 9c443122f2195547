/*
 * Stand-in for the platform's audit service: records a query with neither a top nor a filter.
 */
package kd.bos.audit.orm;

import kd.bos.audit.Audit;

public class NoFilterQuery {
	public static void audit(String message) {
		Audit.auditDirect("orm,nofilterquery", 1, 0L, 0L, message);
	}
}
