package kd.bos.dataentity;

import kd.bos.util.ConfigurationUtil;

/**
 * System switches for writing the modify time and the modifier back on save; each is on unless
 * its property is set to something other than "true".
 */
public final class DynamicObjectParamUtils {
	private DynamicObjectParamUtils() {
	}

	/**
	 * Each switch is read through ConfigurationUtil on every call, and nothing is cached here.
	 */
	public static boolean isEnableUpdateModify() {
		return ConfigurationUtil.getBoolean("orm.updatemodify.enable", true);
	}

	public static boolean isEnableUpdateModifierNew() {
		return ConfigurationUtil.getBoolean("orm.updatemodifier.new.enable", true);
	}

	public static boolean isEnableUpdateModifierAudit() {
		return ConfigurationUtil.getBoolean("orm.updatemodifier.audit.enable", true);
	}
}
