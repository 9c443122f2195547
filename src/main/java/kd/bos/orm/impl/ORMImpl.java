package kd.bos.orm.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricClient;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

/**
 * Implements ORM by delegating each operation to an ORMImplSnapshot built in the constructor. Most
 * data operations are wrapped the same way: stat.beginTrace, a TraceSpan tagged with the entity,
 * stat.beginSql, the delegate call, then endSql and endTrace in finally blocks, so every begin is
 * matched even when the delegate throws. Several query paths also log a rebuilt OQL text and
 * convert failures through rethrow.
 */
final public class ORMImpl implements ORM {
	private static final Log log = LogFactory.getLog("ORM");
	public static final String   ORM_SQL_PREFIX = "/*ORM*/ ";
	public static final String   QUERY_INNER_PK_PREFIX = "INNER_";
	/**
	 * 使用ORM引擎的算法的标示名,用于走算法管理框架,也用于KSQL trace
	 */
	public static final String   algo_name = "ORM";
	/**
	 * Type name given to the DynamicObjectCollection built by the toPlainDynamicObjectCollection
	 * overloads that take no DynamicObjectType.
	 */
	public static final String   plain_object_name = "PlainObject";
	/**
	 * Span type passed to every Tracer.create in this class, and the type checked in traceOQL
	 * before the OQL tag is added.
	 */
	public static final String   tracer_type = algo_name;
	private static final String  TRACER_ALGOKEY = "algo";
	private static final String  TRACER_ENTITY_NAME = "entity";
	private static final String  TRACER_OQL = "oql";
	/**
	 * Shared by query and query0; every DynamicObjectCollection query is timed under this one
	 * metric whatever the entity.
	 */
	private final static Timer   timerForQuery = MetricSystem.timer("kd.metrics.orm.query");
	/**
	 * Holds one timer per algoKey, created on demand in queryDataSet, so each algorithm key gets
	 * its own timing series.
	 */
	private final static MetricClient metricClientForQueryDataSet;
	private final static ThreadLocal<Long> tlEntityTypeCacheCreateTime;
	private final static ThreadLocal<String> tlEntityTypeCacheCreateThread;
	/**
	 * Entity-type cache map kept per thread; every ORMImpl built on the same thread wraps the same
	 * map, so types resolved by one instance are visible to the others on that thread.
	 */
	private final static ThreadLocal<Map<String,IDataEntityType>> tlEntityTypeCache;

	static{
		metricClientForQueryDataSet = new MetricClient("kd.metrics.orm.queryDataSet");
		//放在static里面,是为了有多个ORMImpl时也是统一放到一个ThreadLocal下,避免浪费
		tlEntityTypeCacheCreateTime = ThreadLocals.create(() -> System.nanoTime());
		tlEntityTypeCacheCreateThread = ThreadLocals.create(() -> Thread.currentThread().getName());
		// Creating the map also stamps the creation time and forces the thread-name ThreadLocal to
		// initialise, so both describe the moment this thread's cache first came into use.
		tlEntityTypeCache = ThreadLocals.create(() -> {
			tlEntityTypeCacheCreateTime.set(System.nanoTime());
			//只是为了记录线程名称
			tlEntityTypeCacheCreateThread.get();
			return new HashMap<>(20);
		});
	}
	
	/**
	 * Clears only the calling thread's map; caches held by other threads stay untouched.
	 */
	public static void clearEntityTypeCache(){
		tlEntityTypeCache.get().clear();
	}
	
	private static final String CHECK_ALGO_KEY="ORM.check_algo_key";
	/**
	 * Starts true and is replaced by the observer whenever the ORM.check_algo_key setting changes;
	 * read only by queryDataSet.
	 */
	private static boolean checkAlgoKey=true;
	static{
		ConfigurationUtil.observeBoolean(CHECK_ALGO_KEY, checkAlgoKey, value -> checkAlgoKey=value);
	}	
	/**
	 * Obtained once at construction, so every call on this instance reports to the same
	 * cost-statistics object.
	 */
	private ORMCostStat	  stat;
	private final ORMImplBase impl;
	/**
	 * The same hint and optimization instances are handed to the delegate and returned by hint()
	 * and optimization(), so settings made through those accessors reach the queries the delegate
	 * runs.
	 */
	private final ORMHint     ormHint=new ORMHint();
	private final ORMOptimization ormOptimization = new ORMOptimization();
	private final ORMEntityTypeCacheMap entityTypeCache;
	
    /**
     * Reads the current thread's cache, its creation time and its thread name, so an instance
     * constructed on one thread carries that thread's cache even if it is later used elsewhere.
     */
    public ORMImpl(){
    	this.stat = ORMCostStat.get();
    	this.entityTypeCache = new ORMEntityTypeCacheMap(tlEntityTypeCache.get(),tlEntityTypeCacheCreateTime.get(),tlEntityTypeCacheCreateThread.get());
    	this.impl = new ORMImplSnapshot(entityTypeCache,ormHint, ormOptimization);
    }
    
    
	/**
	 * Clears the cache wrapper of this instance, which shares its map with the thread's static
	 * cache.
	 */
	public void debug_clearEntityTypeCache(){
		entityTypeCache.clear();
	}
	public int debug_getEntityTypeCacheSize(){
		return entityTypeCache.size();
	}
	
	@Override
	public ORMHint hint(){
		return this.ormHint;
	}

	@Override
	public ORMOptimization optimization() {
		return ormOptimization;
	}


	
	/** ORM sql体系 */


	@Override
	public Object insert(DynamicObject obj) {
		// Wraps the single object and returns the first id from the list overload; the ORMCostStat
		// and trace bookkeeping happens there.
		return insert(new DynamicObject[]{obj}).get(0);
	}
	
	@Override
	public List<Object> insert(DynamicObject[] objs) {
		return insert(Arrays.asList(objs));
	}
	
	@Override
	public List<Object> insert(List<DynamicObject> objs) {
		// The span is tagged with the first object's entity name only for a non-null, non-empty
		// list; the delegate is still called in the other cases.
		try {
			stat.beginTrace();
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "insert")) {
				if (objs != null && objs.size() > 0) {
					ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
				}
				try{
					stat.beginSql();
					return impl.insert(objs);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	@Override
	public boolean update(DynamicObject obj) {
		// True when at least one row was reported as updated.
		return update(new DynamicObject[]{obj}) > 0;
	}
	
	@Override
	public int update(DynamicObject[] objs) {
		return update(Arrays.asList(objs));
	}
	
	@Override
	public int update(List<DynamicObject> objs) {
		try {
			stat.beginTrace();
			try (TraceSpan ts=Tracer.create(ORMImpl.tracer_type,"update")) {
				// Only the first object's type names the span; a list mixing entity types is still
				// passed whole to the delegate.
				if (objs != null && objs.size() > 0) {
					ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
				}
				try{
					stat.beginSql();
					return impl.update(objs);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	@Override
	public boolean delete(DynamicObject obj) {
		// A null object returns false without opening a trace or touching the delegate.
		if (obj != null) {
			return delete(Collections.<DynamicObject>singletonList(obj)) > 0;
		}
		return false;
	}
	
	@Override
	public int delete(DynamicObject[] objs) {
		return delete(Arrays.asList(objs));
	}

	@Override
	public int delete(final List<DynamicObject> objs) {
		// The list must not be null, since size() is called on it directly; an empty list returns
		// 0 with no trace or SQL bookkeeping.
		int n = objs.size();
		if (n > 0) {
			// Only primary keys are forwarded; the entity name is taken from the first object, so
			// all objects are deleted as that entity.
			List<Object> ids = new ArrayList<>(n);
			for (int i=0; i<n; i++) {
				ids.add(objs.get(i).getPkValue());
			}
			
			
			try {
				stat.beginTrace();
				
				try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "delete")) {
					ts.addTag(ORMImpl.TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
					
					try{
						stat.beginSql();
						return this.impl.delete(objs.get(0).getDataEntityType().getName(), ids);
					}finally{
						stat.endSql();
					}
				}
			}finally{
				stat.endTrace();
			}
		}
		return 0;
	}

	

	
	@Override
	public boolean delete(String entityName, Object id) {
		// Deletes one id and reports whether at least one row was removed.
		return delete(entityName, new Object[]{id}) > 0;
	}

	@Override
	public int delete(String entityName, Object[] ids) {
		return delete(entityName, Arrays.asList(ids));
	}
	


	@Override
	public int delete(String entityName, List<Object> ids) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "delete")) {
				
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				
				try{
					stat.beginSql();
					return impl.delete(entityName, ids);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	
	
	@Override
	public int delete(String entityName, QFilter[] filters) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "delete")) {
				
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				
				try{
					stat.beginSql();
					// Delegates to deleteFetched, the filter-based path, rather than the id-list
					// delete used by the other overloads.
					return impl.deleteFetched(entityName,filters);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}	
	}
	


	@Override
	public boolean exists(final String entityName, final Object id) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "exists")) {
				
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				// The traced OQL selects "[PK]" with a PK = id filter, for example "SELECT TOP -1"
				// is never written because top is -1, giving "SELECT [PK] FROM entity WHERE ...".
				traceOQL(ts, entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1);
				try{
					stat.beginSql();
					return this.impl.exists(entityName, id);
				}catch(Exception e){
					log.error("exists error,OQL:" + createTraceOQL(entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1), e);
					throw rethrow("exists error", e);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	
	@Override
	public boolean exists(final String entityName, final QFilter[] filters) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "exists")) {
				
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				// Same "[PK]" select text as the id overload, but with the caller's filters in the
				// traced OQL.
				traceOQL(ts, entityName, "[PK]", filters, null, -1);
				try{
					stat.beginSql();
					return this.impl.exists(entityName, filters);
				}catch(Exception e){					
					log.error("exists error,OQL:" + createTraceOQL(entityName, "[PK]", filters, null, -1), e);
					throw rethrow("exists error", e);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}

	@Override
	public DynamicObject getById(String entityName, Object id) {
		// Returns the first row from getByIds, or null when no row matches the id.
		DynamicObjectCollection cc = getByIds(entityName, Collections.<Object>singletonList(id));
		if (cc.size() > 0) {
			return cc.get(0);
		}
		return null;
	}

	@Override
	public DynamicObjectCollection getByIds(final String entityName, final List<Object> ids) {
		try{
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "getByIds")) {
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				
				try{
					stat.beginSql();
					return this.impl.getByIds(entityName, ids);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}

	@Override
	public DynamicObjectCollection getByFilter(final String entityName, final QFilter[] filters) {
		return getByFilter(entityName, filters, null);
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys) {
		// Top -1 means no row limit; createTraceOQL also omits TOP for any negative value.
		return getByFilter(entityName, filters, orderBys, -1);
	}

	@Override
	public DynamicObjectCollection getByFilter(final String entityName, final QFilter[] filters, final String orderBys, final int top) {
		try {
			stat.beginTrace();
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "getByFilter")) {
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				// An empty select string is traced, so the rebuilt text reads "SELECT FROM entity
				// ..." with no field list.
				traceOQL(ts, entityName, "", filters, orderBys, top);
				
				try{
					stat.beginSql();
					return this.impl.getByFilter(entityName, filters, orderBys, top);
				}catch(Exception e){
					
					log.error("getByFilter error,OQL: " + createTraceOQL(entityName, "", filters, orderBys, top), e);
					throw rethrow("getByFilter error", e);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	@Override
	public DynamicObject queryOne(final String entityName, final QFilter[] filters) {
		// The select list comes from SelectFieldBuilder over this instance's entity-type cache,
		// then the call runs through query0 with top 1.
		return queryOne(entityName, new SelectFieldBuilder(entityName,entityTypeCache).buildSelectFields(true), filters);
	}
	
	@Override
	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		// Top is fixed at 1; the first row is returned, or null on an empty result.
		List<DynamicObject> list = query0(entityName, selectFields, filters, null, 1);
		return list.size() > 0 ? list.get(0) : null;
	}
	
	@Override
	public DataSet queryDataSetAlone(Callable<DataSet> query) {
		
		// Passes straight to DB.queryAlone with no stat, trace or timing bookkeeping.
		return DB.queryAlone(query);
	}
	
	@Override
	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		// Builds the default select list the same way as queryOne(entityName, filters).
		return query(entityName, new SelectFieldBuilder(entityName,entityTypeCache).buildSelectFields(true), filters);
	}
	
	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	} 

	@Override
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		try {
			stat.beginTrace();
			// Started before the span and stopped in its own finally, so the timer covers trace
			// setup, the query and failure handling.
			Timer.Context context = timerForQuery.time();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "query")) {
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				traceOQL(ts, entityName, selectFields, filters, orderBys, top);
				try{
					stat.beginSql();
					return this.impl.query(entityName, selectFields, filters, orderBys, top);
				}catch(Exception e){
					log.error("query error,OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, top), e);
					throw rethrow("query error", e);
				}finally{
					
					stat.endSql();
					
				}
			}finally {
				context.stop();
			}
		}finally{
			stat.endTrace();
		}

		
	}

	/**
	 * Private variant used by both queryOne methods; it differs from query in span name, in
	 * trimming the entity name and in calling query00 on the delegate.
	 */
	private DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		try {
			stat.beginTrace();
			
			Timer.Context context = timerForQuery.time();
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "query0")) {
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				traceOQL(ts, entityName, selectFields, filters, orderBys, top);
				
				try{
					stat.beginSql();
					// Trimming is skipped for a null or empty name, which reaches query00
					// unchanged.
					if(!StringUtils.isEmpty(entityName)) {
						entityName = entityName.trim();
					}
					return this.impl.query00(entityName, selectFields, filters, orderBys, top);
				}catch(Exception e){					
					log.error("query0 error,OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, top), e);
					throw rethrow("query0 error", e);
				}finally{
					stat.endSql();
				}
			}finally {
				context.stop();
			}
		}finally{
			stat.endTrace();
		}

	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		// Defaults: no ordering, from 0, length -1 and no distinct.
		return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, null);
	}

	
	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable) {
		// Top is passed as the length with from 0, so it caps the number of rows.
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
	}

	
	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
	}
	
	@Override
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
		// When the check is on, a 36-character key containing exactly four hyphens (36 minus 32)
		// is refused with a localized IllegalArgumentException before any tracing or timing
		// starts.
		if(checkAlgoKey && algoKey != null 
			&& algoKey.length() == 36 && algoKey.replaceAll("-", "").length() == 32) {
			throw new IllegalArgumentException(BosRes.get(
                            "bos-ormengine",
                            "ORMImpl_0",
                            "algoKey不符合规范:{0}",
                            new Object[]{algoKey}
                    ));
		}
		try {
			stat.beginTrace();
			// Timer is chosen per algoKey; the timing context is stopped in the finally below even
			// if the query fails.
			Timer timer = metricClientForQueryDataSet.timer(algoKey);
			Timer.Context context = timer.time();
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "queryDataSet")) {
				
				// The delegate receives deep copies of the filters, while the trace and error log
				// use the caller's originals.
				QFilter[] newFilters = copyQFilters(filters);
				
				ts.addTag(TRACER_ALGOKEY, algoKey);
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				// The traced TOP is from + length; for example from 10 and length 20 gives TOP 30,
				// while the defaults 0 and -1 give -1 and no TOP.
				traceOQL(ts, entityName, selectFields, filters, orderBys, from+length);
				try{
					stat.beginSql();
					// Passes false and two nulls ahead of orderBys, which getQuerySql also passes
					// for the same positions.
					return this.impl.queryDataSet(algoKey, entityName, selectFields, false, newFilters, null, null, orderBys, from, length, distinctable);
				}catch(Exception e){
					
					log.error("OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, from+length), e);
					// Empty content, so the wrapped message ends with a newline and nothing after
					// it.
					throw rethrow("", e);
					
				}finally{
					stat.endSql();
				}
			}finally {
				context.stop();
			}
		}finally{
			stat.endTrace();
		}
	}

	
	/**
	 * Returned, not thrown, so callers write "throw rethrow(...)". A KDException comes back as is.
	 * Anything else becomes a RuntimeException whose message is "CAUSE: " plus the printed stack
	 * trace cut to 512 characters and "...", then a newline and the content; the original stays
	 * attached as the cause.
	 */
	private RuntimeException rethrow(String content, Throwable e){
		if(e instanceof KDException){
			return (KDException)e;
		}
		StringWriter sw=new StringWriter(1<<10);
		e.printStackTrace(new PrintWriter(sw));
		StringBuilder msg=new StringBuilder(1<<20);
		msg.append("CAUSE: ").append(sw.toString());
		if (msg.length() > 512) {
			msg.setLength(512);
			msg.append("...");
		}
		msg.append('\n').append(content);
		
		
		
		return new RuntimeException(msg.toString(), e);
	}
	
	

	@Override
	public DataSet pageQueryDataSet(String algoKey, final String entityName, final String selectFields, QFilter[] filters, String orderBys, int from, int length,
			Distinctable distinctable) {
		// Same path as queryDataSet, including the algoKey check and the filter copy.
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, distinctable);
	}

	@Override
	public int count(String algoKey, String entityName, QFilter[] filters) {
		// Counts over the "id" field with no distinct and no top.
		return count(algoKey, entityName, "id", filters, null);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return count(algoKey, entityName, selectFields, filters, null);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct) {
		return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "count")) {
				
				ts.addTag(TRACER_ALGOKEY, algoKey);
				ts.addTag(ORMImpl.TRACER_ENTITY_NAME, entityName);
				
				// The trace text never shows distinct or top, even when they are passed to the
				// delegate.
				traceOQL(ts, entityName, selectFields, filters, null, -1);
				
				try{
					stat.beginSql();
					return this.impl.count(algoKey, entityName, selectFields, filters, distinct, top);
				}catch(Exception e){
					log.error("count error,OQL:" + createTraceOQL(entityName, selectFields, filters, null, -1), e);
					throw rethrow("count error", e);
				}finally{
					
					stat.endSql();
					
				}
			}
		}finally{
			stat.endTrace();
		}
	}

	@Override
	public RowMeta createRowMeta(final String entityName, final String selectFields) {
		return impl.genRowMeta(entityName, selectFields);
	}
	
	@Override
	public IDataEntityType getDataEntityType(final String entityNamePath) {
		// Resolves through ORMConfiguration using this instance's cache, so the lookup shares the
		// thread's cached types.
		return ORMConfiguration.innerGetDataEntityType(entityNamePath, entityTypeCache);
	}
	
	@Override
	public void setDataEntityType(String entityName, IDataEntityType dt){
		try {
			// A clone is cached rather than the caller's instance; a type that refuses cloning
			// ends in a RuntimeException and nothing is stored.
			IDataEntityType clone = (IDataEntityType)dt.clone();
			entityTypeCache.putInstanceCache(entityName, clone);

		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone error", e);
		}
	}

	@Override
	public DynamicObject newDynamicObject(final String entityName) {
		return newDynamicObject(entityName, null);
	}

	@Override
	public DynamicObject newDynamicObject(DynamicObjectType type) {
		return new DynamicObject(type, null);
	}



	@Override
	public DynamicObject newDynamicObject(final String entityName, final Object id) {
		// The resolved type must be a DynamicObjectType, or the cast fails with
		// ClassCastException.
		DynamicObjectType type = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		return new DynamicObject(type, id);
	}
	

	@Override
	public void clearDirty(DynamicObject obj) {
		ORMUtil.clearDirty(obj);
	}
	
	@Override
	public void clearDirty(final DynamicObjectCollection cc) {
		ORMUtil.clearDirty(cc);
	}

	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length) {
		try{
			// Skips the first begin rows; if the data set has fewer, skipping stops early and the
			// result is empty.
			Iterator<Row> iter = ds.iterator();
			for(int i = 0;i < begin; ++i){
				if(iter.hasNext()){
					iter.next();
				}else{
					break;
				}
			}
			final Iterator<Row> iter0 = iter;
			final int length0 = length;
			// Each hasNext call advances the counter before checking, so it returns false once it
			// has been called more than length times. With begin 2 and length 3 over ten rows,
			// rows at indexes 2, 3 and 4 are returned. A length of 0 or less yields no rows.
			Iterator<Row> pagedIter = new Iterator<Row>(){
				private int i = 0;
				@Override
				public Row next() {
					return iter0.next();
				}
				@Override
				public boolean hasNext() {
					if(++i > length0){
						return false;
					}
					return iter0.hasNext();
				}		
			};
			return ORMUtil.toDynamicObjectCollection(pagedIter, ds.getRowMeta(), plain_object_name); 
		}finally{
			// The data set is closed whether the conversion succeeds or throws, so callers must
			// not read it afterwards.
			ds.close();
		}
	}


	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length) {
		// Same paging as the DataSet overload, applied to an in-memory list; nothing is closed
		// here.
		Iterator<Row> iter = ds.iterator();
		for(int i = 0;i < begin; ++i){
			if(iter.hasNext()){
				iter.next();
			}else{
				break;
			}
		}
		final Iterator<Row> iter0 = iter;
		final int length0 = length;
		Iterator<Row> pagedIter = new Iterator<Row>(){
			private int i = 0;
			@Override
			public Row next() {
				return iter0.next();
			}
			@Override
			public boolean hasNext() {
				if(++i > length0){
					return false;
				}
				return iter0.hasNext();
			}		
		};
		return ORMUtil.toDynamicObjectCollection(pagedIter, rowMeta, plain_object_name);
	}
	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds,int begin,int length){
		// Paging is left to the cached data set's own iterator(begin, length).
		return ORMUtil.toDynamicObjectCollection(cds.iterator(begin, length), cds.getRowMeta(), plain_object_name);
	}
	@Override
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		// Converts every row into a collection whose type name is plain_object_name.
		return ORMUtil.toDynamicObjectCollection(ds, plain_object_name);
	}
	
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
		// Unlike the other overloads, the rows are shaped by the given DynamicObjectType instead
		// of a plain type.
		return ORMUtil.toDynamicObjectCollection(ds, dt);
	}
	
	@Override
	public Object setPrimaryKey(DynamicObject obj) {
		// Only SQL cost is recorded here; no trace span or beginTrace is opened.
		try {
			stat.beginSql();
			return impl.setPrimaryKey(obj);
		}finally{
			stat.endSql();
		}
	}
	
	


	@Override
	public long genLongId(String entityName) {
		// Resolves the entity type through the cache, then uses its alias as the key for
		// DB.genLongId.
		return genLongId(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache));
	}



	@Override
	public long genLongId(IDataEntityType dt) {
		return DB.genLongId(dt.getAlias());
	}



	@Override
	public long[] genLongIds(String entityName, int count) {
		return genLongIds(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache), count);
	}



	@Override
	public long[] genLongIds(IDataEntityType dt, int count) {
		// Requests count ids in one call, keyed by the type's alias.
		return DB.genLongIds(dt.getAlias(), count);
	}



	@Override
	public String genStringId(String entityName) {
		return genStringId(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache));
	}



	@Override
	public String genStringId(IDataEntityType dt) {
		return DB.genStringId(dt.getAlias());
	}



	@Override
	public String[] genStringIds(String entityName, int count) {
		return genStringIds(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache), count);
	}



	@Override
	public String[] genStringIds(IDataEntityType dt, int count) {
		return DB.genStringIds(dt.getAlias(), count);
	}

	//-----------------OQL----------------

	@Override
	public DynamicObject queryOne(String oql, Object[] params) {
		// The parse flag here is true, while queryDataSet and getQuerySql parse with false.
		QInfo qInfo = QInfo.parse(oql, true);
		// The algorithm context stays open for the whole query and is closed when the method
		// exits, including on failure.
		try(AlgoContext ctx = Algo.newContext()){
			int havingUsedParamCount = 0;
			//解析having部分
			String having = qInfo.getHaving();
			QFilter[] havingFilters = null;
			// Having parameters are taken from the front of params, so the count of parameters the
			// having clause used is kept for the where clause.
			if(having != null && having.trim().length() > 0){//有having的时候, 认为filters已经写成了占位符参数
				WhereQFilters wq = WhereQFilters.parseFrom(having);
				havingFilters = new QFilter[]{wq.createQFilter(params)};
				havingUsedParamCount = wq.usedParamCount();
			}
			//解析where子句部分,如果有having,则最前面的params跳过，使用紧接着的其它参数。
			String filters = qInfo.getFilters();
			QFilter[] whereFilters = null;
			if(filters != null && filters.trim().length() > 0){
				Object[] whereFilterParams = params;
				// Skips the parameters the having clause used. For example, with params [a, b, c]
				// and a having clause that uses one parameter, the where clause gets [b, c].
				if(whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0){
					whereFilterParams = new Object[params.length - havingUsedParamCount];
					System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length); 
				}
				whereFilters = QFilter.of(filters, whereFilterParams).toArray();
			}
			
			// havingFilters is built but not passed on; query0 receives only the where filters,
			// the entity, the select list and the ordering, with top 1.
			List<DynamicObject> list = query0(qInfo.getEntityName(), qInfo.getSelectFields(), whereFilters, qInfo.getOrderBys(), 1);
			return list.size() > 0 ? list.get(0) : null;
		}
	}
	
	@Override
	public DynamicObjectCollection query(String oql, Object[] params) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "query_oql")) {
				ts.addTag(TRACER_OQL, oql);
				try{
					stat.beginSql();
					// The delegate parses the OQL itself; no OQL is rebuilt for the trace because
					// the original text is tagged directly.
					return this.impl.query(oql, params);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}




	@Override
	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "queryDataSet_oql")) {
				ts.addTag(TRACER_ALGOKEY, algoKey);
				ts.addTag(TRACER_OQL, oql);
				try{
					stat.beginSql();
					return this.impl.queryDataSet(algoKey, QInfo.parse(oql, false), params);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}



	@Override
	public Object save(DynamicObject obj) {
		List<Object> ids = save(Collections.singletonList(obj));
		// Returns the first id from the list overload, or null when it returns none.
		return ids.size() > 0 ? ids.get(0) : null;
	}

	@Override
	public List<Object> save(DynamicObject[] objs) {
		return save(Arrays.asList(objs));
	}

	@Override
	public List<Object> save(List<DynamicObject> objs) {
		try {
			stat.beginTrace();
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "save")) {
				if (objs != null && objs.size() > 0) {
					ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
				}
				try{
					stat.beginSql();
					// The entity tag again depends on a non-null, non-empty list, as in insert and
					// update.
					return impl.save(objs);
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}



	@Override
	public SqlTreeNode getQuerySql(String oql, Object[] params) {
		// Builds the SQL tree without stat, trace or timing bookkeeping.
		return impl.getQuerySql(QInfo.parse(oql, false), params);
	}


	@Override
	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
		return getQuerySql(entityName, selectFields, filters, orderBys, from, length, null);
	}

	@Override
	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
		// Same argument layout as queryDataSet's delegate call, so the tree reflects what that
		// query would run.
		return impl.getQuerySql(entityName, selectFields, false, filters, null, null, orderBys, from, length, distinctable);
	}
	
	@Override
	public boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
		// Forwarded without tracing; the answer comes entirely from the delegate.
		return impl.isQueryInSameDB(entityName, selectFields, filters);
	}



	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "aggregate")) {
				
				ts.addTag(TRACER_ALGOKEY, algoKey);
				ts.addTag(TRACER_ENTITY_NAME, entityName);
				// The functions are joined with commas only to build trace and log text. funcs
				// must hold at least one entry, since with none substring(0, -1) throws before the
				// query runs.
				StringBuilder selectFields = new StringBuilder();
				for(String func : funcs){
					selectFields.append(func).append(',');
				}
				traceOQL(ts, entityName, selectFields.substring(0, selectFields.length()-1), filters, null, -1);
				try{
					stat.beginSql();
					return this.impl.aggregate(algoKey, entityName, funcs, filters);
				}catch(Exception e){
					
					log.error("aggregate error,OQL:" + createTraceOQL(entityName, selectFields.substring(0, selectFields.length()-1),  filters, null, -1), e);
					throw rethrow("aggregate error", e);
					
				}finally{
					stat.endSql();
				}
			}
		}finally{
			stat.endTrace();
		}
	}


	@Override
	public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupFields) {
		try {
			stat.beginTrace();
			
			try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "aggregate")) {
				
				ts.addTag(TRACER_ALGOKEY, algoKey);
				ts.addTag(TRACER_ENTITY_NAME, entityName);
				
				// Same comma-joined trace text as the scalar aggregate; the group fields are not
				// included in it.
				StringBuilder selectFields = new StringBuilder();
				for(String func : funcs){
					selectFields.append(func).append(',');
				}
				traceOQL(ts, entityName, selectFields.substring(0, selectFields.length()-1), filters, null, -1);
				
				try{
					stat.beginSql();
					return this.impl.aggregate(algoKey, entityName, funcs, filters, groupFields);
				}catch(Exception e){
					
					log.error("aggregate error,OQL:" + createTraceOQL(entityName, selectFields.substring(0, selectFields.length()-1),  filters, null, -1), e);
					throw rethrow("aggregate error", e);									
					
				}finally{
					
					stat.endSql();
					
				}
			}
		}finally{
			stat.endTrace();
		}
	}
	
	
	@Override
	public String getEntityTypeCacheDumpString(){
		return entityTypeCache.toDumpString();
	}


	@Override
	public int getMaxQueryJoinTableCount(String entityName,String selectFields,QFilter[] filters,String orderBys){
		// Null entity or select fields are rejected first, then blank ones, each with a
		// RuntimeException before the delegate is reached.
		if(entityName==null || selectFields==null) {
			throw new RuntimeException("param entityName selectFields can not be null");
		}
		if(StringUtils.isEmpty(entityName.trim()) || StringUtils.isEmpty(selectFields.trim())) {
			throw new RuntimeException("param entityName selectFields can not be empty or blank");
		}
		return this.impl.getMaxQueryJoinTableCount(entityName, selectFields, filters, orderBys);
	}


	@Override
	public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
		
		// Forwarded with no stat or trace bookkeeping.
		return impl.$createMultiQuery(entityName, selectFields, filters);
	}
	
	
	
	
	//逐个深拷贝QFilter,查询使用拷贝而不是调用方传入的原对象
	private QFilter[] copyQFilters(QFilter[] filters) {
		
		// A null or empty array is returned as is and no copies are made.
		if(filters != null && filters.length > 0)
		{
			QFilter[] newFilters = new QFilter[filters.length];
		
			int i = 0;
			
			for(QFilter filter : filters)
			{
				// Null entries stay null at the same index, so copies keep the caller's positions.
				if (filter != null) {
					newFilters[i] = filter.__copy(true);
				}
				
				i++;
			}
			
			return newFilters;
		}
		
		return filters;
	}


	private void printFilters(QFilter[] oldFilters, QFilter[] newFilters) {
	    
		try
	    {
	      if ((oldFilters != null) && (oldFilters.length > 0)) {
	        for (int i = 0; i < oldFilters.length; i++)
	        {
	          if (oldFilters[i] != null)
	            log.info("原QFilter" + (i + 1) + "为:" + oldFilters[i].toSerializedString()); else
	            log.info("原QFilter" + (i + 1) + "为:null");
	        }
	      }
	      else {
	        log.info("原QFilter为:null");
	      }
	      
	      if ((newFilters != null) && (newFilters.length > 0))
	        for (int i = 0; i < newFilters.length; i++)
	        {
	          if (newFilters[i] != null)
	            log.info("新QFilter" + (i + 1) + "为:" + newFilters[i].toSerializedString()); else
	            log.info("新QFilter" + (i + 1) + "为:null");
	        }
	      else {
	        log.info("新QFilter为:null");
	      }
	    }
	    catch (Exception e) {
	      log.error("打印Qfilter异常", e);
	    }
		
	}
	
	

	/**
	 * Without groupbyFields or havings, the rebuilt text has no group or having part.
	 */
	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		
		traceOQL(ts, entityName, selectFields, filters, orderBys, top, null, null);
	}
	
	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,String groupbyFields) {
		traceOQL(ts, entityName, selectFields, filters, orderBys, top, groupbyFields, null);
	}
	
	
	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,String groupbyFields,
			QFilter[] havings) {
		// The tag is built only when tracing is active and both the ORM type and its "oql" tag are
		// enabled, so the string is not assembled otherwise.
		if (Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) && TraceConfig.isTagEnable(tracer_type, TRACER_OQL)) {
			ts.addTag(TRACER_OQL, createTraceOQL(entityName, selectFields, filters, orderBys, top,null,groupbyFields,havings));
		}
	}
	
	private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		
		return createTraceOQL(entityName, selectFields, filters, orderBys, top, null,null,null);
	}

	/**
	 * Text is rebuilt for tracing and logging only. For example, top 1, select "id,name", entity
	 * "e" and one filter f give "SELECT TOP 1 id,name FROM e WHERE f"; a negative top leaves out
	 * TOP.
	 */
	private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top,Distinctable distinctable,String groupbyFields,
			QFilter[] havings) {
		StringBuilder oql = new StringBuilder(128);
		oql.append("SELECT");
		if (top >= 0) {
			oql.append(" TOP ").append(top);
		}
		if(distinctable!=null){
			oql.append(" distinct ");
		}
		if(selectFields!=null && selectFields.length()>0){
			oql.append(' ').append(selectFields);
		}
		oql.append(" FROM ").append(entityName);
		appendQFilter(oql, filters, "WHERE");
		// Group fields are appended as given, with no keyword added, so the caller's string must
		// supply any GROUP BY text.
		if(groupbyFields!=null) {
			oql.append(' ').append(groupbyFields);
		}
		appendQFilter(oql, havings, "having");
		if(orderBys!= null && orderBys.length() > 0){
			oql.append(" ORDER BY ").append(orderBys);
		}
		return oql.toString();
	}
	
	private void appendQFilter(StringBuilder oql, QFilter[] filters, String keyWords) {
		// Nothing is written for a null or empty array, not even the keyword.
		if(filters!= null && filters.length > 0){
			oql.append(' ').append(keyWords).append(' ');
			for(int i=0,n=filters.length; i<n; i++){
				if(i > 0){
					oql.append(" AND ");
				}
				QFilter qfilter = filters[i];
				if(qfilter != null){
					// Filters with nested filters are wrapped in parentheses so their inner terms
					// stay grouped against the AND joins.
					boolean multi = qfilter.getNests(false).size()>0;
					
					if(multi) { oql.append('(');}
					oql.append(qfilter);
					if(multi) { oql.append(')');}
				}
				else{
					// A null entry still takes its place in the AND chain; for example [a, null]
					// renders " WHERE a AND  NULL ".
					oql.append(" NULL ");
				}
			}
		}
	}
}
