package kd.bos.orm.datasync;

import kd.bos.dts.DtsService;

/**
 * Whether data sync is on for the current account.
 */
public final class DtsAccountPower {
	private DtsAccountPower() {
	}

	public static boolean isAccountDtsEnable() {
		// The service is asked on every call; nothing is cached here.
		return DtsService.isEnable();
	}
}
