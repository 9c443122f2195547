/*
 * Loads referenced data entities through an entity cache, reading from the database only for what
 * the cache cannot supply. GetTasks lets the base class collect reference lists per entity type,
 * then fills each reference from the cache and loads the nested references of those cached
 * objects. Read handles database reads: it reads through the base class, loads their nested
 * references, stores the results, and records keys that were not found. When the reference-share
 * strategy applies, caching happens under a shared type that holds every property of the requested
 * type, and values are copied into instances of the requested type by property name. A per-thread
 * flag, or flow control, can bypass the cache in Read.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.refstrategy.BasedataRefShareFactory;
import kd.bos.orm.datamanager.refstrategy.BasedataRefShareStrategy;
import kd.bos.util.ThreadLocals;

public class CachedLoadReferenceObjectManager extends LoadReferenceObjectManager {
	private static Log logger = LogFactory.getLog(CachedLoadReferenceObjectManager.class);
	/**
	 * Per-thread switch, false by default; because it is thread-local, disabling only affects
	 * loads running on the thread that set it.
	 */
	private static ThreadLocal<Boolean> disabledRefCache = ThreadLocals.create(() -> {
		return false;
	});

	public CachedLoadReferenceObjectManager(IDataEntityType dt, boolean onlyDbProperty) {
		super(dt, onlyDbProperty);
	}

	/**
	 * Stays in effect for the calling thread until it is set again.
	 */
	public static void disableRefBasedataCache(boolean disable){
		disabledRefCache.set(disable);
	}

	/**
	 * With the cache bypassed, the entities are read and their references loaded, but nothing is
	 * put into the cache. Otherwise the read runs against the shared type when sharing applies,
	 * and the results are cached under that type before being returned.
	 */
	protected Object[] Read(IDataEntityType dt, Object[] oids) {
		if (disabledCache(dt, oids)) {
			return readDataInReference(dt, oids);
		}
		IDataEntityType cacheDT = dt;
		long time = System.currentTimeMillis();
		if (isShareCache( dt)) {
			ReadRefCacheLog.info("CachedLoadReferenceObjectManager：read isShareCache() time {}", System.currentTimeMillis() - time);
			cacheDT = getShareRefDT(dt);
		}
		time = System.currentTimeMillis();
		Object[] dataEntities = readDataInReference(cacheDT, oids);
		ReadRefCacheLog.info("CachedLoadReferenceObjectManager：read reference share {}: size {}, time {}", dt.getName(), oids.length , System.currentTimeMillis() - time);
		time = System.currentTimeMillis();
		putCache(cacheDT, oids, dataEntities);
		ReadRefCacheLog.info("CachedLoadReferenceObjectManager：put share cache {}: size {}, time {}", dt.getName(), oids.length, System.currentTimeMillis() - time);
		// Same extend name means the shared type is the requested type, so the read objects are
		// returned as they are.
		if (dt.getExtendName().equals(cacheDT.getExtendName())) {
			return dataEntities;
		}

		time = System.currentTimeMillis();
		// isShareCache has already checked that every property of dt exists in cacheDT with the
		// same name and type, so the lookup by name finds a property. beginInit/endInit bracket
		// the bulk fast-set of values.
		Object [] newDataEntities = new DynamicObject[dataEntities.length];
		for(int i = 0; i < newDataEntities.length; i++){
			DynamicObject obj = (DynamicObject)dataEntities[i];
			DynamicObject newObj = (DynamicObject)dt.createInstance();
			newObj.beginInit();
			for (IDataEntityProperty prop : dt.getProperties()) {
				prop.setValueFast(newObj, cacheDT.getProperties().get(prop.getName()).getValue(obj));
			}
			newObj.endInit();
			newDataEntities[i] = newObj;
		}
		ReadRefCacheLog.info("CachedLoadReferenceObjectManager：load {}({}) ref share convert time:{}", dt.getName(),
				newDataEntities.length, System.currentTimeMillis() - time);
		return newDataEntities;
	}

	/**
	 * The identity comparison works because the flag is stored through boxing, which yields the
	 * canonical Boolean instances. When the flag is off, RefCacheLimitFlow decides from the type
	 * and key count whether to skip the cache.
	 */
	private boolean disabledCache(IDataEntityType dt, Object[] oids) {
		if(Boolean.TRUE == disabledRefCache.get()) {
			return true;
		}
		RefCacheLimitFlow limitFlow = new RefCacheLimitFlow();
		return limitFlow.isCacheFlowControl(dt, oids);
	}

	/**
	 * Each task is one entity type with its references. Tasks are filled in place and then
	 * returned to the base class.
	 */
	protected Collection<DataEntityReferenceList> GetTasks(Object[] dataEntities) {
		Collection<DataEntityReferenceList> tasks = super.GetTasks(dataEntities);
		for (DataEntityReferenceList task : tasks) {
			if (isShareCache( task.getDataEntityType())) {
				doTaskFromCacheWithShare(task);
			} else {
				doTaskFromCache(task);
			}
		}
		return tasks;
	}

	private void doTaskFromCache(DataEntityReferenceList task) {
		// The set removes duplicate keys, so the batch cache lookup asks for each key once even
		// when many references point at it.
		List<DynamicObject> fromCacheObjects = new ArrayList<DynamicObject>(task.size());
		Set<Object> pkids = new HashSet<Object>(task.size());
		for (DataEntityReference item : task) {
			pkids.add(item.getOid());
		}

		// A Share cache type lets references hold the cached instance itself. Any other type gets
		// a fresh copy, so changes through one reference do not reach the cached object.
		boolean bShare = task.getDataEntityType().getCacheType() == DataEntityCacheType.Share;
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(task.getDataEntityType());
		Map<Object, Object> cacheMap = cacheManager.get(pkids.toArray());
		ReadRefCacheLog.readTypeStatistics(task);

		for (DataEntityReference item : task) {
			DynamicObject dataEntity = (DynamicObject) cacheMap.get(item.getOid());
			if (dataEntity != null) {
				if (bShare) {
					item.setDataEntity(dataEntity);
				} else {
					DynamicObjectType dt = (DynamicObjectType) task.getDataEntityType();
					DynamicObject newobj = new DynamicObject(dt);
					for (IDataEntityProperty prop : cacheManager.getDataEntityType().getProperties()) {
						Object val = prop.getValue(dataEntity);
						prop.setValue(newobj, val);
					}
					item.setDataEntity(newobj);
					fromCacheObjects.add(newobj);
				}
				fromCacheObjects.add(dataEntity);
			} else if (cacheManager.isNotExistPK(item.getOid())) {
				item.setDataEntity(null);
			}
		}

		// Runs a second load over the objects taken from the cache, using the cache manager's
		// type, so their own references are filled from cache or database too.
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(cacheManager.getDataEntityType(),
				super.getOnlyDbProperty());
		Object[] cacheObjects = fromCacheObjects.toArray();
		// Only when the QueryOrmError system property is true: if the first cached object's type
		// is not the cache manager's type instance, this throws with both types' names, extend
		// names and property lists.
		if (Boolean.getBoolean("QueryOrmError")) {
			if (cacheObjects.length > 0 && cacheObjects[0] instanceof DynamicObject) {
				DynamicObject o = (DynamicObject) cacheObjects[0];
				if (o.getDataEntityType() != cacheManager.getDataEntityType()) {

					String error = BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_0", "缓存中对象属性为：{0}",
							new Object[] { o.getDataEntityType().getName() + o.getDataEntityType().getExtendName()
									+ getPropertiesString(o.getDataEntityType()) });
					error += BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_1", "缓存管理的对象属性：{0}",
							new Object[] { cacheManager.getDataEntityType().getName()
									+ cacheManager.getDataEntityType().getExtendName()
									+ getPropertiesString(cacheManager.getDataEntityType()) });

					throw new RuntimeException(error);
				}
			}
		}
		manager.Load(cacheObjects);
	}

	/**
	 * Like doTaskFromCache, but the cache is keyed by the shared type from the strategy, and
	 * values are mapped into the requested type by property name.
	 */
	private void doTaskFromCacheWithShare(DataEntityReferenceList task) {
		DynamicObjectType det = (DynamicObjectType) task.getDataEntityType();
		IDataEntityType shareDt = getShareRefDT(det);
		IDataEntityCacheManager cacheManager = new DataEntityCacheManager(shareDt);

		List<DynamicObject> fromCacheObjects = new ArrayList<DynamicObject>(task.size());
		Set<Object> pkids = new HashSet<Object>(task.size());
		for (DataEntityReference item : task) {
			pkids.add(item.getOid());
		}

		Map<Object, Object> cacheMap = cacheManager.get(pkids.toArray());
		ReadRefCacheLog.readTypeStatistics(task);

		boolean bShare = det.getCacheType() == DataEntityCacheType.Share;
		for (DataEntityReference item : task) {
			DynamicObject dataEntity = (DynamicObject) cacheMap.get(item.getOid());
			if (dataEntity != null) {
				if (bShare) {
					// With Share caching, the cached instance is used directly only when the
					// requested type is the shared type. Otherwise a copy of the requested type is
					// built, and copyState carries over its database flag and key snapshots.
					if (det.equals(shareDt)) {
						item.setDataEntity(dataEntity);
						fromCacheObjects.add(dataEntity);
					} else {
						DynamicObject newobj = new DynamicObject(det);

						for (IDataEntityProperty prop : det.getProperties()) {
							IDataEntityProperty shareProp = shareDt.getProperties().get(prop.getName());
							Object val = shareProp.getValue(dataEntity);
							prop.setValue(newobj, val);
						}
						copyState(dataEntity, newobj);

						item.setDataEntity(newobj);
						fromCacheObjects.add(newobj);
					}
				} else {
					// Non-shared cache types always get a copy, so the cached shared object is
					// never handed out.
					DynamicObject newobj = new DynamicObject(det);
					for (IDataEntityProperty prop : det.getProperties()) {
						Object val = shareDt.getProperties().get(prop.getName()).getValue(dataEntity);
						prop.setValue(newobj, val);
					}
					item.setDataEntity(newobj);
					fromCacheObjects.add(newobj);
				}
			} else if (cacheManager.isNotExistPK(item.getOid())) {
				item.setDataEntity(null);
			}
		}

		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(cacheManager.getDataEntityType(),
				super.getOnlyDbProperty());
		Object[] cacheObjects = fromCacheObjects.toArray();
		if (Boolean.getBoolean("QueryOrmError")) {
			if (cacheObjects.length > 0 && cacheObjects[0] instanceof DynamicObject) {
				DynamicObject o = (DynamicObject) cacheObjects[0];
				if (o.getDataEntityType() != cacheManager.getDataEntityType()) {

					String error = BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_0", "缓存中对象属性为：{0}",
							new Object[] { o.getDataEntityType().getName() + o.getDataEntityType().getExtendName()
									+ getPropertiesString(o.getDataEntityType()) });
					error += BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_1", "缓存管理的对象属性：{0}",
							new Object[] { cacheManager.getDataEntityType().getName()
									+ cacheManager.getDataEntityType().getExtendName()
									+ getPropertiesString(cacheManager.getDataEntityType()) });

					throw new RuntimeException(error);
				}
			}
		}
		manager.Load(cacheObjects);
	}

	/**
	 * Copies the from-database flag and builds a new snapshot set with copied Oids/Opids arrays,
	 * so the copy and the cached object never share snapshot arrays. A null array stays null.
	 */
	private void copyState(DynamicObject dataEntity, DynamicObject newobj) {
		DataEntityState oldState = dataEntity.getDataEntityState();
		PkSnapshotSet oldSet = oldState.getPkSnapshotSet();
		DataEntityState newState = newobj.getDataEntityState();
		newState.setFromDatabase(oldState.getFromDatabase());
		PkSnapshotSet set = new PkSnapshotSet();

		set.Snapshots = new ArrayList<PkSnapshot>(oldSet.Snapshots.size());
		for (PkSnapshot oPKSnap : oldSet.Snapshots) {
			PkSnapshot snap = new PkSnapshot();
			snap.TableName = oPKSnap.TableName;
			if (oPKSnap.Oids != null)
				snap.Oids = Arrays.copyOf(oPKSnap.Oids, oPKSnap.Oids.length);
			if (oPKSnap.Opids != null)
				snap.Opids = Arrays.copyOf(oPKSnap.Opids, oPKSnap.Opids.length);
			set.Snapshots.add(snap);
		}
		newState.setPkSnapshotSet(set);
	}

	/**
	 * Joins property names with a trailing comma, e.g. "id,number," for properties id and number.
	 */
	private String getPropertiesString(IDataEntityType type) {
		StringBuilder sb = new StringBuilder();
		for (IDataEntityProperty p : type.getProperties()) {
			sb.append(p.getName()).append(',');
		}
		return sb.toString();
	}

	/**
	 * Loads the references of the freshly read entities with onlyDbProperty false, whatever this
	 * manager was built with.
	 */
	private Object[] readDataInReference(IDataEntityType dt, Object[] oids) {
		Object[] dataEntities = super.Read(dt, oids);
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(dt, false);
		manager.Load(dataEntities);
		return dataEntities;
	}

	private IDataEntityType getShareRefDT(IDataEntityType dt) {
		return getRefShareStrategy().getShareRefDT(dt);
	}

	/**
	 * Entities are cached only when the type has a primary key and something was read. If fewer
	 * entities come back than keys asked for, the missing keys are recorded, e.g. 5 keys with 3
	 * rows found marks 2 keys as not existing.
	 */
	private void putCache(IDataEntityType dt, Object[] oids, Object[] dataEntities) {
		ISimpleProperty pk = dt.getPrimaryKey();
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		if (pk != null && dataEntities.length > 0) {
			cacheManager.put(dataEntities);
		}

		if (oids != null && oids.length > dataEntities.length) {
			cacheManager.putNotExistPKs(oids, dataEntities);
		}
	}

	/**
	 * Sharing is off under the default strategy, matched by its class name. It is also off when
	 * the shared type has fewer properties than dt, or lacks any of dt's properties by name and
	 * type, since the copy in Read and doTaskFromCacheWithShare needs every property.
	 */
	private boolean isShareCache(IDataEntityType dt) {

		if (getRefShareStrategy().getClass().getName().equals("kd.bos.orm.datamanager.refstrategy.DefaultRefShareStrategy"))
			return false;

		IDataEntityType shareDT = getShareRefDT(dt);
		DataEntityPropertyCollection props = shareDT.getProperties();
		if (props.size() < dt.getProperties().size()) {
			ReadRefCacheLog.info("CachedLoadReferenceObjectManager-shareCache: cachetype miss hit,cachedt={}, dt={}.",
					shareDT.getExtendName(), dt.getExtendName());
			return false;
		}

		if (!containsAll(props, dt.getProperties())) {
			ReadRefCacheLog.info("CachedLoadReferenceObjectManager-shareCache: cachetype miss hit,cachedt={}, dt={}.",
					shareDT.getExtendName(), dt.getExtendName());
			return false;
		}

		return true;
	}


	/**
	 * The factory is asked afresh on each call, so the strategy is not held by this manager.
	 */
	private BasedataRefShareStrategy getRefShareStrategy() {
		return BasedataRefShareFactory.createRefShareStrategy();
	}

	/**
	 * True for an empty subProps. Each property is found by a linear scan, so cost grows with the
	 * product of the two sizes.
	 */
	private boolean containsAll(DataEntityPropertyCollection props, DataEntityPropertyCollection subProps) {
		for (IDataEntityProperty prop : subProps) {
			if (!containProp(props, prop)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A match needs an equal name and the identical property type object, compared with ==.
	 */
	private boolean containProp(DataEntityPropertyCollection propCollection, IDataEntityProperty prop) {
		for (IDataEntityProperty propItem : propCollection) {
			if (StringUtils.equals(propItem.getName(), prop.getName())
					&& propItem.getPropertyType() == prop.getPropertyType()) {
				return true;
			}
		}

		return false;
	}
}
