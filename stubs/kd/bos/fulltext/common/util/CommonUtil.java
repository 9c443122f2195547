/*
 * Stand-in for the full-text search server's client: the page size of a paged search, from the
 * system property "fulltext.maxmatchsize" (10000 by default).
 */
package kd.bos.fulltext.common.util;

public class CommonUtil {
	public static int getMaxMatchSize() {
		return Integer.getInteger("fulltext.maxmatchsize", 10000);
	}
}
