/*
 * Forwards emptiness checks to kd.bos.util.StringUtils.
 */
package kd.bos.orm.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return kd.bos.util.StringUtils.isEmpty(s);
	}
}
