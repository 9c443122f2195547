package kd.bos.orm.datamanager;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.DataManager;
import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the data managers, and their factory.
 */
public final class DataManagerUtils {
	private DataManagerUtils() {
	}

	public static IDataManager getDataManager(IDataEntityType dt) {
		if (dt == null) {
			// The null type is rejected with an ORM argument error before any manager is built.
			throw new ORMArgInvalidException("??????", "getDataManager: the entity type must not be null");
		}
		// Every call builds a new manager; none is shared.
		return new DataManager(dt);
	}

	/** Share the table mapping of a type between data managers (orm.datamanager.cachemetadata). */
	public static boolean getCacheMetadata() {
		return ConfigurationUtil.getBoolean("orm.datamanager.cachemetadata", true);
	}

	/** Entities per read or save batch (orm.datamanager.batchsize). */
	public static int getBatchSize() {
		int n = ConfigurationUtil.getInteger("orm.datamanager.batchsize", 5000);
		// Zero or negative settings fall back to the default, so -1 gives 5000.
		return n > 0 ? n : 5000;
	}

	/** Reading a missing key throws rather than giving null (orm.datamanager.throwwhennotfind). */
	public static boolean getThrowExceptionWhenNotFind() {
		return ConfigurationUtil.getBoolean("orm.datamanager.throwwhennotfind", true);
	}
}
