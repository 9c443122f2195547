/*
 * Gives a new service for the route on every call; nothing is cached.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;

public final class PKTempTableServiceFactory {
	private PKTempTableServiceFactory() {
	}

	public static PKTempTableService getService(DBRoute route) {
		return new PKTempTableService(route);
	}
}
