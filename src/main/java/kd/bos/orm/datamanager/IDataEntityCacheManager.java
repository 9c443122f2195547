package kd.bos.orm.datamanager;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A cache of entities of one type by primary key.
 */
public interface IDataEntityCacheManager {
	/**
	 * The type whose keys the cache holds. A false from isNotExistPK means unknown, not present.
	 */
	IDataEntityType getDataEntityType();

	/** The cached entities of the keys found. */
	Map<Object, Object> get(Object[] pks);

	/** The key is known not to exist. */
	boolean isNotExistPK(Object pk);
}
