/*
 * Caches loaded entity objects per table in a local memory cache that is shared per account under
 * region "bd". Each instance works with three entries in that cache, keyed by the lowercased table
 * name. The first is a map of sub-caches that hold objects by primary-key string. The second maps
 * a filter string to the primary keys it returned. The third records primary keys found to be
 * absent, with the time each was recorded. Reads through get return only objects that
 * DataDirtyChecker finds unchanged and report the rest to the caller. Tenant settings for weak
 * limits and item size are static, loaded lazily and reloaded when configuration changes.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;

class DataEntityLocalCacheManager {

  /**
   * Shared by every instance created for the same account, so the three entries below are visible
   * across instances for one table.
   */
  private LocalMemoryCache rootCache;
  /**
   * Values are entity objects keyed by the string form of their primary key; only the constructor
   * taking an entity type sets it, so get and put need that constructor.
   */
  private Map<Object, Object> subDataEntityCache;// 子缓存
  // 实体类型
  private IDataEntityType dt;

  /**
   * Key of the map of sub-caches in rootCache; rootFilterType and rootNotExistPKs derive from it.
   */
  private String rootType;

  private String rootFilterType;
//记录已知不存在的PK
  private String rootNotExistPKs;
  
	// 基础资料缓存的属性，用于LocalCacheManager做弱缓存的判断和配置
	private static final String BASEDATA_LOCALCACHE_WEAKCFG = "basedata.localcache.weakcfg";
	/**
	 * Tenant property read as an int and passed as the max item count of the cache region.
	 */
	private static final String BASEDATA_LOCALCACHE_MAX_ITEMSIZE = "basedata.localcache.maxitemsize";
	/**
	 * Maps a lowercased table name, compared with rootType, to the batch size above which the weak
	 * switch applies; null until first read.
	 */
	private static Map<String, Integer> basedataWeakLimit;
	/** 最大的对象数量 */
	private static int maxItemSize = 0;
	
	static {
		// A change to either key reloads both settings, using the tenant of the request context
		// current when the listener runs.
		ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_WEAKCFG, (key, newValue) -> {
			readConfig();
		});
		ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_MAX_ITEMSIZE, (key, newValue) -> {
			readConfig();
		});
	}

  /**
   * 实例化<code>DataEntityLocalCacheManager</code>.
   *
   * @param tableName java.lang.String
   */
	public DataEntityLocalCacheManager(String tableName) {
    // Lowercasing lets names differing only in case share entries, e.g. "T_BD_X" gives "t_bd_x",
    // "t_bd_x.filter" and "t_bd_x.notexistpks".
    rootType = tableName.toLowerCase();
    rootFilterType = rootType + ".filter";
    rootNotExistPKs = rootType + ".notexistpks";
	  CacheConfigInfo info = new CacheConfigInfo();
	  info.setTimeout(3600);// 60分钟
	  info.setMaxItemSize(getMaxItemSize());// 最大对象数量
    // The region is chosen by account id, so all tables of one account share its size limit and
    // timeout.
    rootCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
  }

  /**
   * Returns null when this filter combination was never stored.
   */
  public Object[] getCachePks(QFilter[] filters) {
    String key = getFilterKey(filters);
    return getFilterCache().get(key);
  }

  public void putCachePks(QFilter[] filters, Object[] pks) {
    String key = getFilterKey(filters);
    getFilterCache().put(key, pks);
  }

  /**
   * Joins the string form of each non-null filter with commas, e.g. {a, null, b} gives "a,b"; a
   * null or empty array maps to the fixed key "null".
   */
  private String getFilterKey(QFilter[] filters) {
  	if (filters == null || filters.length == 0) {
      return "null";
  	}

  	StringBuilder sb = new StringBuilder(20);
  	for (int i = 0; i < filters.length; i++) {
  		if (filters[i] == null)
  			continue;

  		sb.append(filters[i]).append(',');
  	}

  	// Drops the trailing comma left by the loop.
  	if (sb.length() > 1) {
      sb.deleteCharAt(sb.length() - 1);
  	}

  	return sb.toString();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object[]> getFilterCache() {
    // The filter map is created on first use and stored back so later calls reuse it.
    Map<String, Object[]> filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
  	if (filterCache == null) {
      filterCache = new ConcurrentReferenceHashMap<String, Object[]>();
      rootCache.put(rootFilterType, filterCache);
    }
    return filterCache;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Map<Object, Object>> getDataEntityCache() {
    // Map from sub type to sub-cache, created on first use under rootType.
    Map<String, Map<Object, Object>> dataEntityCache =
        (Map<String, Map<Object, Object>>) rootCache.get(rootType);
    if (dataEntityCache == null) {
      dataEntityCache =
          new ConcurrentReferenceHashMap<String, Map<Object, Object>>();
      rootCache.put(rootType, dataEntityCache);
    }
    return dataEntityCache;
  }

  /**
   * 实例化<code>DataEntityLocalCacheManager</code>.
   *
   * @param dt kd.bos.dataentity.metadata.IDataEntityType
   */
  public DataEntityLocalCacheManager(IDataEntityType dt) {
    // Runs the table-name constructor with the alias, so cache keys follow the alias and not the
    // name.
    this(dt.getAlias().toLowerCase());
    // 只有一个key才有缓存处理
    if (dt.getPrimaryKey() == null) {
      throw new IllegalArgumentException(
      		BosRes.get("bos-ormengine", "DataEntityLocalCacheManager_0", "实体缺乏主键，无法缓存处理。", new Object[] {null}));
    }
    this.dt = dt;

    // Must come after dt is set, because getSubType reads dt.
    subDataEntityCache = getCache(getSubType());
  }

  /**
   * Returns the sub-cache for a sub type, creating and registering an empty one when absent.
   */
  private Map<Object, Object> getCache(String subType) {
    Map<String, Map<Object, Object>> dataEntityCache =
        getDataEntityCache();

    Map<Object, Object> retcache = dataEntityCache.get(subType);
    if (retcache == null) {
      retcache =
          new ConcurrentReferenceHashMap<Object, Object>();
      dataEntityCache.put(subType, retcache);
    }
    return retcache;
  }

  /**
   * 获取缓存中未变脏的数据，未命中的主键加入notFindpks
   *
   * @param pks
   * @param notFindpks
   * @return
   */
  private Map<Object, Object> get(String[] pks, List<String> notFindpks) {

    // Hits are keyed by the primary key value read from the object, not by the string passed in.
    Map<Object, Object> cacheMap = new HashMap<Object, Object>();
    if (pks.length > 0) {
      IDataEntityProperty pkProp = dt.getPrimaryKey();
      for (String pk : pks) {
        Object obj = subDataEntityCache.get(pk);
        // A dirty object counts as a miss so the caller reloads it; it stays cached until a later
        // put replaces it.
        if (obj == null || DataDirtyChecker.isDirty(obj)) {
          notFindpks.add(pk);
        } else {
          cacheMap.put(pkProp.getValueFast(obj), obj);
        }
      }
    }
    return cacheMap;
  }

  /**
   * Each object is stored under the string form of its primary key; a batch above getMaxKeySize
   * (default 300000) is not cached at all.
   */
  public void put(Object[] dataEntitys) {
    IDataEntityProperty pkProp = dt.getPrimaryKey();
    // 大数据量时不进行缓存
    if (dataEntitys.length > getMaxKeySize())
      return;

    convertWeakHashMap(dataEntitys.length);

    for (Object obj : dataEntitys) {
      subDataEntityCache.put(getKey(pkProp.getValueFast(obj)), obj);
    }

  }
//弱缓存是基于切换判断，当数量较多时切换为弱缓存
  private void convertWeakHashMap(int dataSize) {
    // When the batch exceeds the weak limit and the sub-cache is not a ConcurrentReferenceHashMap,
    // its entries are copied into a new one, which is registered under the same sub type and used
    // from then on.
    if (isWeakRefenceLimit(dataSize) && !(subDataEntityCache instanceof ConcurrentReferenceHashMap)) {
      Map<String, Map<Object, Object>> dataEntityCache =
          getDataEntityCache();
      Map<Object, Object> weakHashMap = new ConcurrentReferenceHashMap<Object, Object>(16);
      weakHashMap.putAll(subDataEntityCache);

      dataEntityCache.put(getSubType(), weakHashMap);

      this.subDataEntityCache = weakHashMap;
    }
  }

  /**
   * Keys are stored as given, while get looks them up by pk string, so only string keys can later
   * hit.
   */
  public void put(Map<Object, Object> dataEntitys) {
    if (dataEntitys.size() > getMaxKeySize())
      return;

    convertWeakHashMap(dataEntitys.size());

    subDataEntityCache.putAll(dataEntitys);
  }
//记录不存在的主键
  public void putNotExistPKs(Object[] notExistPKs) {
    // All ids of one call share the same millisecond time stamp.
    Map<String, Long> map = new HashMap<>();
    Date currTime = new Date();
    for (Object pk : notExistPKs) {
      if (pk == null)
        continue;
      
      map.put(pk.toString(), currTime.getTime());
    }
    if (map.isEmpty())
      return;
    Map<String, Long> notExistPKsCache = getNotExistPKsCache();
    // The whole batch is skipped if it would bring the map to the limit or above, e.g. 299990
    // cached plus 10 new equals 300000, so nothing is stored.
    if (map.size() + notExistPKsCache.size() >= getMaxKeySize())
      return;
    notExistPKsCache.putAll(map);
  }

  public void removeByDt() {

    // Dropping rootType removes the sub-caches of every sub type of this table, not only this
    // instance's.
    rootCache.remove(new String[] {rootType});
    removeByFilterDt();
  }

  public void removeByFilterDt() {
		rootCache.remove(new String[] { rootFilterType });
		rootCache.remove(new String[] { rootNotExistPKs });
  }

  private String getSubType() {
    String subType;
    // Sub types split one table's cache, e.g. extend name "x" with cache flag "f" gives "x-f"; a
    // blank flag leaves just "x".
    if (dt instanceof DynamicObjectType) {
      subType = ((DynamicObjectType) dt).getExtendName();
      String cacheFlag = ((DynamicObjectType) dt).getCacheFlag();
      if (StringUtils.isNotBlank(cacheFlag)) {
        subType = String.format("%s-%s", subType, cacheFlag);
      }
    } else {
      subType = dt.getName();
    }
    return subType;
  }

  private String getKey(Object id) {
    return id.toString();
  }

  /**
   * Each id is converted with toString, so a null element throws NullPointerException; misses are
   * appended to notFindpks.
   */
  @SuppressWarnings("unchecked")
  public Map<Object, Object> get(Object[] pkArray, List<String> notFindpks) {
    String[] pks = new String[pkArray.length];
    for (int i = 0; i < pkArray.length; i++) {
      pks[i] = pkArray[i].toString();
    }
    return get(pks, notFindpks);

  }

  public IDataEntityType getDataEntityType() {
    return dt;
  }

  /**
   * 获取默认是100000 以上资料便用弱缓存，获得基础资料配置则按照配置来
   * 
   * @param dataSize
   * @return
   */
	private boolean isWeakRefenceLimit(int dataSize) {
    // True above the table's configured limit or above 100000 in any case, e.g. limit 5000 and
    // 6000 objects gives true.
    Integer size = getBasedataWeakLimit().get(rootType);
    return (size != null && dataSize > size) || dataSize > 100000;
  }

  
	@SuppressWarnings("unchecked")
	private static void readConfig() {
		// With a blank tenant id nothing is read and both fields keep their previous values.
		String tenantId = RequestContext.get().getTenantId();
		if (StringUtils.isNotBlank(tenantId)) {
			String weakcfg = SystemPropertyUtils.getProptyByTenant(BASEDATA_LOCALCACHE_WEAKCFG, tenantId);
			if (StringUtils.isNotBlank(weakcfg)) {
				basedataWeakLimit = (Map<String, Integer>) SerializationUtils.fromJsonString(weakcfg, Map.class);
			} else {
				basedataWeakLimit = new HashMap<String, Integer>();
			}

			String itemSizeStr = SystemPropertyUtils.getProptyByTenant(BASEDATA_LOCALCACHE_MAX_ITEMSIZE, tenantId);
			if (StringUtils.isNotBlank(itemSizeStr)) {
				maxItemSize = Integer.parseInt(itemSizeStr);
			} else {
				maxItemSize = 100000;
			}
	}
    
  }

	/**
	 * Retries the read while the map is still null and then returns a new empty map without
	 * storing it.
	 */
	private static Map<String, Integer> getBasedataWeakLimit() {
		if (basedataWeakLimit == null) {
			readConfig();
		}
		return basedataWeakLimit == null ? new HashMap<String, Integer>() : basedataWeakLimit;
	}
  
	private int getMaxItemSize() {
		// Zero marks the value as not yet read; it can stay zero when no tenant is set.
		if (maxItemSize == 0) {
			readConfig();
		}
		return maxItemSize;
	}

  /**
   * 大数据量时不进行缓存
   */
  private int getMaxKeySize() {
    // The JVM system property overrides the default; a non-numeric value throws
    // NumberFormatException.
    String s = System.getProperty("orm.dataentity.localcache.maxkeysize");
    if (s != null) {
      return Integer.parseInt(s.trim());
    }
    return 300000;
  }

/**
 * 防止频繁重复查询不存在的数据
 * @param oids 本次查询ID
 * @param dataEntities 本次查询到的数据
 */
  public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
    if (oids == null || oids.length == 0) {
      return;
    }

    // 如果加载出来的数据小于查询的个数，才有可能存在缺失的情况
    if (dataEntities == null || oids.length > dataEntities.length) {
      if (dataEntities == null || dataEntities.length == 0) {
        // 本次一条数据都没查出来，则可以整体缓存
        putNotExistPKs(oids);
      }

      // Collects the keys of the objects found; ids outside this set are recorded, e.g. ids
      // {1,2,3} with objects for 1 and 3 records "2".
      Set<String> existPKs = new HashSet<>(16);
      IDataEntityProperty pkProp = dt.getPrimaryKey();
      if (dataEntities != null) {
        for (Object dataEntity : dataEntities) {
          existPKs.add(getKey(pkProp.getValueFast(dataEntity)));
        }
      }

      List<String> notExistPKs = new ArrayList<>();
      String pkValue;
      for (Object oid : oids) {
        if (oid == null) {
          continue;
        }
        pkValue = oid.toString();
        if (existPKs.contains(pkValue) == false) {
          notExistPKs.add(pkValue);
        }
      }
      if (notExistPKs.isEmpty() == false) {
        putNotExistPKs(notExistPKs.toArray(new String[0]));
      }
    }
  }
//加载后判断单据主键是不存在的
  public boolean isNotExistPK(Object pk) {
	    // A null id is never reported as absent.
	    if (pk == null) {
	        return false;
	    }
		Map<String, Long> notExistPKsCache = getNotExistPKsCache();
		return notExistPKsCache.containsKey(pk.toString());		
	}
  @SuppressWarnings("unchecked")
private Map<String, Long> getNotExistPKsCache() {
      Map<String, Long> notExistPKsCache = (Map<String, Long>)rootCache.get(rootNotExistPKs);
      if (notExistPKsCache == null) {
          // Unlike the other entries this is a ConcurrentHashMap, so recorded ids are held
          // strongly.
          notExistPKsCache = new ConcurrentHashMap<String, Long>();
        rootCache.put(rootNotExistPKs, notExistPKsCache);
      }
      return notExistPKsCache;
    }

  /**
   * Decides whether a cached object was changed in place after loading, by its own state and by
   * its nested rows.
   */
  static class DataDirtyChecker {
    
    private DataDirtyChecker() {}
    
    /**
     * Objects other than DynamicObject are never dirty, and a runtime error during the check
     * counts as clean.
     */
    public static boolean isDirty(Object obj) {
      try {
        if (!(obj instanceof DynamicObject)) {
          return false;
        }
        return isDirty((DynamicObject) obj, 1);
      } catch (RuntimeException exp) {
        return false;
      }
    }

    @SuppressWarnings("unchecked")
    private static boolean isDirty(DynamicObject obj, int callCount) {
      // callCount starts at 1 at the top object; rows nested deeper than four levels count as
      // clean.
      if (callCount > 4 || obj == null) {
        return false;
      }

      boolean dirty = obj.getDataEntityState().getDataEntityDirty();
      if (dirty) {
        return true;
      }

      Boolean removeItems = obj.getDataEntityState().getRemovedItems();
      if (removeItems != null && removeItems) {
        return true;
      }

      // The direct parent is used, so snapshots are looked up one level up, not at the top
      // ancestor.
      DynamicObject root = getRootEntity(obj);

      for (ICollectionProperty colp : obj.getDataEntityType().getProperties()
          .getCollectionProperties(false)) {
        Object colpVal = obj.getDataStorage().getLocalValue(colp);
        // Only locale and multi-basedata collections are inspected; other collection properties
        // are skipped.
        if (colpVal instanceof LocaleDynamicObjectCollection
            || colpVal instanceof MulBasedataDynamicObjectCollection) {
          DynamicObjectCollection rows = (DynamicObjectCollection) colpVal;
          
          PkSnapshot snapshot = getPkSnapshot(root, colp);
          // A row count that differs from the snapshot's id count means rows were added or
          // removed.
          if (snapshot != null && snapshot.Oids.length != rows.size()) {
            return true;
          }
          
          for (DynamicObject row : rows) {
            boolean colpDirty = isDirty(row, callCount + 1);
            if (colpDirty) {
              return true;
            }
          }
        }
      }
      return false;
    }
    
    // 一般是3级调用：根实体>明细，明细>语言文件，明细>其它实体的mulbasedata<不知道会不会有语言文件>
    private static DynamicObject getRootEntity(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        
        // Goes up one level only; an object without a parent is its own root.
        DynamicObject parent = (DynamicObject) obj.getParent();
        if (parent != null) {
            return parent;
        }
        
        return obj;
    }

    private static PkSnapshot getPkSnapshot(DynamicObject root, ICollectionProperty colp) {
      if (root == null || root.getDataEntityState() == null
          || root.getDataEntityState().getPkSnapshotSet() == null
          || root.getDataEntityState().getPkSnapshotSet().Snapshots == null
          || colp.getItemType() == null)
        return null;

      for (PkSnapshot snapshot : root.getDataEntityState().getPkSnapshotSet().Snapshots) {
        // The snapshot is matched by table name, ignoring case, against the alias of the
        // collection's item type.
        if (StringUtils.equalsIgnoreCase(snapshot.TableName, colp.getItemType().getAlias())) {
          return snapshot;
        }
      }

      return null;
    }
  }
}
