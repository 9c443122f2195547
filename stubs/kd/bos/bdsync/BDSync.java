/*
 * Stand-in for the basedata-sync service's client.
 */
package kd.bos.bdsync;

import kd.bos.db.DBRoute;

public interface BDSync {
	/** The basedata entity is copied into the database of the route. */
	boolean isAvailable(String entityName, DBRoute route);
}
