/*
 * Stand-in for the platform's audit service: audit types are switched on by the system property
 * "audit.enable" (all) or "audit.enable.<type>", and records are kept in memory.
 */
package kd.bos.audit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Audit {
	private static final List<String> records = new CopyOnWriteArrayList<>();

	public static boolean isEnable() {
		return Boolean.getBoolean("audit.enable");
	}

	public static boolean isEnable(String type) {
		return isEnable() || Boolean.getBoolean("audit.enable." + type);
	}

	public static void auditDirect(String type, int count, long cost, long size, Object... args) {
		records.add(type + ":" + java.util.Arrays.toString(args));
	}
}
