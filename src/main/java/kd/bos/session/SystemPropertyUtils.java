/*
 * Reads tenant-scoped settings through ConfigurationUtil, where a blank value counts as absent.
 */
package kd.bos.session;

import kd.bos.util.ConfigurationUtil;

/**
 * Tenant parameters: the property "tenant.&lt;tenantId&gt;.&lt;key&gt;" first, then the global key.
 */
public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String tenantId) {
		// A null or blank tenant id skips the tenant key. For tenant "t1" and key "x" the lookup
		// tries "tenant.t1.x", then "x".
		String value = tenantId == null || tenantId.trim().isEmpty() ? null
				: ConfigurationUtil.getString("tenant." + tenantId + "." + key, null);
		return value != null ? value : ConfigurationUtil.getString(key, null);
	}

	public static boolean getBooleanExt(String tenantId, String key, boolean defaultValue) {
		String value = getProptyByTenant(key, tenantId);
		// Only "true", in any case and with spaces trimmed, reads as true; any other value that is
		// set reads as false.
		return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim());
	}
}
