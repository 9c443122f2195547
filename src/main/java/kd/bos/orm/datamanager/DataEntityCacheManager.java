/*
 * Caches data entities in one shared distributed cache, with a per-process local cache
 * (DataEntityLocalCacheManager) in front of it. Reads check the local cache first, fetch the
 * misses as JSON from the distributed region for the entity's sub-type, rebuild them and copy them
 * back into the local cache. Writes serialize each entity, leave out any that exceed the
 * configured size limits, and record the sub-type region under a root-type region so that removal
 * can find every sub-type. A separate number region maps entity numbers to primary keys for
 * lookups by number. Region names carry the current account id, taken from RequestContext.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

public class DataEntityCacheManager implements IDataEntityCacheManager{

 
	/**
	 * Every instance uses this one cache. Accounts and entity types are kept apart only by region
	 * keys.
	 */
	private static DistributeSessionlessCache cache=null;
	
	private static Log logger=LogFactory.getLog(DataEntityCacheManager.class); 
	private IDataEntityType dt;
	private String regionKey; //子类
	private String rootType;//适用父类
	 
	private String numberRegionKey;//编码缓存，编码与id对应关系，只支持单个basedata唯一子类
	/**
	 * Zero means the limit has not been read yet. The getters below load it on first use, and the
	 * configuration observers reload it from the system property (default 300*1024) when it
	 * changes.
	 */
	private static int localcacheSingleSize = 0;
	private static int rediscacheSingleSize = 0;
	private static final String BASEDATA_LOCALCACHE_SINGLESIZE = "basedata.localcache.singlesize";
	private static final String BASEDATA_REDISCACHE_SINGLESIZE = "basedata.rediscache.singlesize";
	private static final String SPAN_TYPE_DATAENTITYCACHEMANAGER = "DataEntityCacheManager";
	
	static{
		cache= CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataentity",new DistributeCacheHAPolicy());
		ConfigurationUtil.observeChange(BASEDATA_LOCALCACHE_SINGLESIZE, (k, v) -> {
			localcacheSingleSize = Integer.getInteger(BASEDATA_LOCALCACHE_SINGLESIZE, 300 * 1024);
		});
		ConfigurationUtil.observeChange(BASEDATA_REDISCACHE_SINGLESIZE, (k, v) -> {
			rediscacheSingleSize = Integer.getInteger(BASEDATA_REDISCACHE_SINGLESIZE, 300 * 1024);
		});
	}
	
	/**
	 * Only rootType is set, so dt, regionKey and numberRegionKey stay null. Such an instance suits
	 * removeByPrimaryKey, removeByDt and removeByFilterDt, which work from the root type. The get
	 * and put paths dereference dt.
	 */
	public DataEntityCacheManager(String tableName){
		this.rootType=tableName.toLowerCase();
	}
	
	public DataEntityCacheManager(IDataEntityType dt){
		try{
			if(dt==null)
				throw new IllegalArgumentException("dt");
			
			if(dt.getPrimaryKey()==null)
			{
				throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataEntityCacheManager_0", "实体缺乏主键，无法缓存处理。", new Object[] {}));
			}
			this.dt=dt;
			this.rootType=dt.getAlias().toLowerCase();
			// The sub-type region includes the account id current at construction, so the instance
			// stays bound to that account even though getRootType reads the context again on each
			// call.
			this.regionKey=getSubType();	
			this.numberRegionKey=regionKey+"_number";
		}catch(RuntimeException e){
			if(dt==null){
				EntityTracer.addLocaleTag("dt","");
			}
			else{
				EntityTracer.addLocaleTag("dt", dt);
				EntityTracer.addLocaleTag("dtVersion",
						dt.getVersion()==null?"":dt.getVersion());
			}

			// Tags the entity type and its version before handing off. If throwException returns
			// normally, the original exception is still rethrown on the next line.
			EntityTracer.throwException(e);
			throw e;
		}
	}
	
	/**
	 * 获取传递条件的缓存处理。
	 * @return 缓存id
	 */
	public Object[] getCachePks(QFilter[] filters) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		return localCacheManager.getCachePks(filters);
		
	}

	public void putCachePks(QFilter[] filters, Object[] pks) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
	    localCacheManager.putCachePks(filters, pks);
	}



	/**
	 * Missing keys are collected by the local lookup, read in one batch from the distributed
	 * region and rebuilt with entity state. Each rebuilt entity is keyed by its own primary key
	 * value. An entry that fails to deserialize is logged and left out of the result, not thrown.
	 */
	private Map<Object,Object> get(String[] pks){
		if(pks.length>0)
		{
			DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
			List<String> notFindpks = new ArrayList<String>();
			Map<Object, Object> cacheMap = localCacheManager.get(pks, notFindpks);
			if(notFindpks.size() > 0) {
				 Map<Object, Object> redisCacheMap = new HashMap<Object, Object>();
				 List<String> strs=(List<String>)cache.get(this.regionKey, notFindpks.toArray(new String[0]));	        
			     
				 IDataEntityProperty pkProp=dt.getPrimaryKey();
				
				 for(String strObj : strs)
				 {
					 // Blank strings are skipped, so keys with no cached value are simply absent
					 // from the returned map.
					 if(StringUtils.isNotBlank(strObj)){
						 try{
							 Map<String,Object> mapObject=SerializationUtils.fromJsonString(strObj,Map.class);
					      
							 DataEntityDeserializerOption option = new DataEntityDeserializerOption();
							 option.setIncludeDataEntityState(true);
				      
							 Object obj=DataEntitySerializer.convertMapToDataEntity(dt, mapObject,option);
							 redisCacheMap.put(pkProp.getValueFast(obj), obj);
						 }catch(Exception e){
					    	 logger.error("读取缓存失败"+dt.getName()+this.regionKey,e);
					      }
					 }
				 }
				 cacheMap.putAll(redisCacheMap);
				 // Copies the entities found remotely into the local cache, so the next read of
				 // these keys is served locally.
				 localCacheManager.put(redisCacheMap.values().toArray());
			}
			return cacheMap;
		}
		return new HashMap<Object, Object>();
	}
	
	public void put(Object[] dataEntities){
		// Registers this sub-type under the root type first, so that removeByDt and
		// removeByPrimaryKey can later reach this region.
		putType();
		Map<String,String> cacheMap=new HashMap<String,String>(dataEntities.length);
		IDataEntityProperty pkProp=dt.getPrimaryKey();
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(true);
		Map<Object,Object> localMap = new HashMap<Object,Object>(dataEntities.length);
		for(Object obj : dataEntities){
			String data= DataEntitySerializer.serializerToString(obj,option);
			// Limits are compared with the serialized length in characters. With both limits at
			// the default 307200, a 310000-character entity is cached nowhere and a 1000-character
			// one goes to both caches. If the local limit is lower, an entity between the two
			// limits is cached only remotely.
			if(data.length() < getRedisCacheSingleSize()) {
				String key=getKey(pkProp.getValueFast(obj));
				cacheMap.put(key,data);
				if(data.length() < getLocalCacheSingleSize()) {
					localMap.put(key, obj);
				}else {
					logger.info("data size > localcacheSingleSize. dt:={},pk:={},size:={}. If there are too many logs, adjust the MC parameters '"
							+BASEDATA_LOCALCACHE_SINGLESIZE+"'.",dt.getExtendName(),pkProp.getValueFast(obj),data.length());
				}
			}else {
				logger.info("data size > rediscacheSingleSize. dt:={},pk:={},size:={}. If there are too many logs, adjust the MC parameters '"
						+BASEDATA_REDISCACHE_SINGLESIZE+"'.",dt.getExtendName(),pkProp.getValueFast(obj),data.length());
			}
		}
		try{
			if(cacheMap.size() > 0) {
				// All entries are written in one call. On failure the message includes the whole
				// map, and the local cache below is not updated.
				cache.put(this.regionKey,cacheMap, getDefaultTimeout());
			}
		}catch(Exception e ){
			throw new RuntimeException(e.getMessage() + ":" +cacheMap, e);
		}
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(dt);
		lCacheManager.put(localMap);

	}
	public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		localCacheManager.putNotExistPKs(oids, dataEntities);
	}
	public void putNotExistPKs(Object[] notExistPKs) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		localCacheManager.putNotExistPKs(notExistPKs);
	}
	/**
	 * 判断是否是不存在的pk 只根据本地缓存结果判断
	 */
	@Override
	public boolean isNotExistPK(Object pk) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		return localCacheManager.isNotExistPK(pk);
	}
	
	/**
	 * Null keys are ignored. Each key is removed from every sub-type region registered under the
	 * root type, because the same key may be cached under several sub-types. Afterwards the entire
	 * local cache for the root type is cleared, not only these keys.
	 */
	public void removeByPrimaryKey(Object...pks) {
		if(pks==null)
			return;
		List<String> listPk = new ArrayList<>();
		for(Object pk : pks){
			if(pk!=null)
				listPk.add(pk.toString());
		}
		if(listPk.size()>0){
			
			String[] keys = listPk.toArray(new String[0]);	
			Collection<String> subTypes=getTypes();
			
			for(String subType : subTypes){
				cache.remove(subType,keys);
			}
		}
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByDt();
	}
	
	/**
	 * Drops each registered sub-type region and the number region, then clears the local cache for
	 * the root type. A blank numberRegionKey (table-name constructor) skips the number region.
	 */
	public void removeByDt(){
		Collection<String> subTypes=getTypes();	
		cache.remove(subTypes.toArray(new String[0]));
		if(StringUtils.isNotBlank(this.numberRegionKey))
			cache.remove(this.numberRegionKey);
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByDt();
	}
	
	public void removeByFilterDt() {
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByFilterDt();
	}
	
	/**
	 * 子类的regionkeys
	 */
	private void putType(){
		// Only the field name matters, since getTypes reads just the key set. The value "1" is a
		// placeholder.
		Map<String,String> subtype=new HashMap<String,String>() ;
		subtype.put(getSubType(), "1");
		cache.put(getRootType(), subtype, this.getDefaultTimeout());
	}
	
	
	/**
	 *获取所有子类
	 */
	private Collection<String> getTypes(){
		Map<String,String> subTypes=cache.getAll(this.getRootType());		
		return subTypes.keySet();
	}
	
	/**
	 * 父类
	 */
	private String getRootType() {
		// For example, account "100" and root type "bd_x" give "100.bd_x".
		RequestContext context = RequestContext.get();
		return context.getAccountId()+"." +this.rootType.toLowerCase();
	}
	/**
	 *子类
	 */
	private String getSubType(){
		String region;
		// Dynamic types are told apart by extend name, other types by name.
		if(dt instanceof DynamicObjectType)
		{
			region = ((DynamicObjectType)dt).getExtendName();
		}
		else
			region = dt.getName();
		RequestContext context = RequestContext.get();
		return context.getAccountId()+"." +region;
	}
	
	private String getKey(Object id){
		return id.toString();
	}

	@Override
	public Map<Object, Object> get(Object[] pkArray) {
		String[] pks = new String[pkArray.length];
		// Keys are compared as strings, so a null element here throws.
		for(int i=0;i<pkArray.length;i++) {
			pks[i]=pkArray[i].toString();
		}
		return get(pks);
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return this.dt;
	}
	
	/**
	 * Each non-blank number is resolved to a primary key one call at a time, the entities are
	 * fetched through get, and the results are re-keyed by number. Numbers with no mapping, or
	 * whose entity is no longer cached, are absent. If two numbers map to the same key, only the
	 * later number remains in the result.
	 */
	public Map<Object,Object> getByNumbers(String... numbers){
		
		Map<String,String> pkNumberMap = new HashMap<>();
		for(String num : numbers){
			if(StringUtils.isNotBlank(num)){
				
				String pk = (String)cache.get(this.numberRegionKey, num);
				if(StringUtils.isNotBlank(pk))
					pkNumberMap.put(pk, num);
				
			}

			
		}
		Map<Object,Object> pkObjs = get(pkNumberMap.keySet().toArray(new String[0]));
		Map<Object,Object> map = new HashMap<>(pkNumberMap.size());
		for(Map.Entry<Object,Object> entry: pkObjs.entrySet()){
			String pk = entry.getKey().toString();
			String number = pkNumberMap.get(pk);
			map.put(number, entry.getValue());
		}
		return map;
	}

	/**
	 * Writes the number-to-key mapping before caching the entities themselves through put. If the
	 * mapping write fails, no entity is cached. A null number or primary key value throws in
	 * getKey.
	 */
	public void putByNumbers(String numberPropKey, Object[] dataEntities) {
		Map<String,String> cacheMap=new HashMap<String,String>(dataEntities.length);
		
		String[] pks = new String[dataEntities.length];
		
		IDataEntityProperty pkProp=dt.getPrimaryKey();
		IDataEntityProperty numberProp = dt.getProperties().get(numberPropKey);
		int i = 0;
		for(Object obj : dataEntities) {
			String pk = getKey(pkProp.getValueFast(obj));
			pks[i++] = pk;
			cacheMap.put(getKey(numberProp.getValueFast(obj)), getKey(pkProp.getValueFast(obj)));
		}
		
		try{
			if(cacheMap.size() > 0) {
				cache.put(this.numberRegionKey, cacheMap, this.getDefaultTimeout());
			}
		}catch(Exception e ){
			throw new RuntimeException(e.getMessage() + ":" +cacheMap, e);
		}
		
		put(dataEntities);
		
	}


	private int getDefaultTimeout(){
		// The timeout can be overridden by this system property. A non-numeric value throws
		// NumberFormatException, and 3600 is used when the property is absent.
		String s = System.getProperty("redis.defaulttimeout.dataentity");
		if(s!=null){
			return  Integer.parseInt(s.trim());
		}
		return 3600;
	}

	private int getLocalCacheSingleSize(){
		if(localcacheSingleSize == 0)
			localcacheSingleSize = Integer.getInteger(BASEDATA_LOCALCACHE_SINGLESIZE, 300 * 1024);
		return localcacheSingleSize;
	}
	private int getRedisCacheSingleSize() {
		if(rediscacheSingleSize == 0)
			rediscacheSingleSize = Integer.getInteger(BASEDATA_REDISCACHE_SINGLESIZE, 300 * 1024);
		return rediscacheSingleSize;
	}
}
