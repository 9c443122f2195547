/*
 * Delegates the emptiness check to the platform StringUtils, so both agree.
 */
package kd.bos.ksql.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return kd.bos.util.StringUtils.isEmpty(s);
	}
}
