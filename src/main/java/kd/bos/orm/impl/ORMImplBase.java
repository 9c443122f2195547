/*
 * Abstract base of an ORM implementation: subclasses supply the storage-facing operations
 * (filtered reads, insert, save, update, delete, count, aggregate, SQL building), and this class
 * builds lookups, existence checks and object queries on top of them. OQL input arrives as a QInfo
 * whose having and where texts are turned into QFilter arrays, with one parameter array split
 * between them, before reaching the abstract queryDataSet or getQuerySql. query0 and query00 break
 * a select that reaches several entry or one-to-many paths into a header query plus one query per
 * path, each restricted to the header ids. mergeCollection and dfsMerge then graft those results
 * onto the header objects. The entity type cache, ORM hint and optimization passed to the
 * constructor are shared by every DynamicObjectParser created here.
 */
package kd.bos.orm.impl;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.QueryConfig;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public abstract class ORMImplBase {
    private static final Log log = LogFactory.getLog(ORMImplBase.class);
	/**
	 * Cache used both to resolve entity types through ORMConfiguration.innerGetDataEntityType and
	 * by every DynamicObjectParser built here; the constructor stores the caller's map itself, so
	 * entries added here are seen by the caller.
	 */
	protected final Map<String, IDataEntityType> entityTypeCache;
	/**
	 * Used only by setPrimaryKey to fill in primary keys before an object is persisted.
	 */
	protected final SequenceReader sequenceReader = new SequenceReader();
    protected final ORMHint ormHint;
	protected final ORMOptimization optimization;

	/**
	 * Stores the three collaborators as given; none of them is checked for null here.
	 */
	protected ORMImplBase(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
		this.optimization = optimization;
	}
	
	public abstract DynamicObjectCollection getByFilter(String entityName,
			QFilter[] filters, String orderBys, int maxRowCount);
	
	public abstract List<Object> insert(List<DynamicObject> objs);
	
	public abstract List<Object> save(List<DynamicObject> objs);
	
	public abstract int update(List<DynamicObject> objs);
	
	public abstract int delete(String entityName, List<Object> ids);
	
	public abstract int count(String algoKey, String entityName, String queryFields, QFilter[] filters, Distinctable distinctable);
	
	public abstract int count(String algoKey, String entityName, String queryFields, QFilter[] filters, Distinctable distinctable, int top);
	
	public abstract Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);
    
    public abstract DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupBys);

    public abstract RowMeta genRowMeta(String entityName, String selectFields);
	
	/**
	 * Callers in this class always pass skip 0. As max_rows they pass -1, 1 (in exists) or a
	 * caller-supplied limit, and distinctable is null except on the OQL DISTINCT path and the id
	 * pre-query in query00.
	 */
	protected abstract DataSet queryDataSet(String algoKey, String entityName, 
			String selectFields, boolean shouldSelectPK, 
			QFilter[] filter, String groupBys, 
			QFilter[] havings, String orderBys, int skip, int max_rows, Distinctable distinctable);
	
	protected abstract SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK, 
			QFilter[] filters, String groupBys, 
			QFilter[] havings, String orderBys, int skip, int max_rows, Distinctable distinctable);

	protected abstract boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);
	
	protected abstract int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys);
	
	protected abstract MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);
	
	/**
	 * 执行QInfo.
	 *
	 * @param algoKey the algo key
	 * @param qInfo the q info
	 * @param params the params
	 * @return the data set
	 */
	DataSet queryDataSet(String algoKey, QInfo qInfo, Object[] params) {
		// Having placeholders are assumed to take the leading entries of params, so having is
		// parsed first and the where clause gets whatever remains. Example: params [a, b, c] with
		// a having that uses 1 parameter gives where params [b, c].
		int havingUsedParamCount = 0;
    	String having = qInfo.getHaving();
    	QFilter[] havingFilters = null;
    	if(having != null && having.trim().length() > 0) {
    		WhereQFilters wq = WhereQFilters.parseFrom(having);
    		havingFilters = new QFilter[]{ wq.createQFilter(params) };
    		havingUsedParamCount = wq.usedParamCount();
    	}
    	
	    String filters = qInfo.getFilters();
        QFilter[] whereFilters = null;
        if(filters != null && filters.trim().length() > 0) {
        	Object[] whereFilterParams = params;
        	// The array is sliced only when having consumed something; otherwise params, possibly
        	// null or empty, is passed to QFilter.of unchanged.
        	if(whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
        		whereFilterParams = new Object[params.length - havingUsedParamCount];
        		System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
        	}
        	whereFilters = QFilter.of(filters, whereFilterParams).toArray();
        }
        
        // DISTINCT in the OQL maps to the shared WithDistinctable; otherwise null is passed and no
        // distinct handling is requested.
        Distinctable distinctable = qInfo.isDistinct() ? WithDistinctable.get() : null;
        
        // skip is fixed at 0 and the OQL top becomes max_rows, so OQL has no way to skip rows
        // here.
        return queryDataSet(algoKey, 
        		qInfo.getEntityName(), qInfo.getSelectFields(), qInfo.isShouldSelectPK(), 
        		whereFilters, qInfo.getGroupBys(), havingFilters, qInfo.getOrderBys(), 
        		0, qInfo.getTop(), distinctable);
	}
	
	/**
	 * 获得查询sql.
	 *
	 * @param qInfo the q info
	 * @param params the params
	 * @return the query sql
	 */
	SqlTreeNode getQuerySql(QInfo qInfo, Object[] params) {
		// Repeats the parameter split of queryDataSet(String, QInfo, Object[]) exactly, so the SQL
		// returned corresponds to the query that method would run for the same OQL and params.
		int havingUsedParamCount = 0;
    	String having = qInfo.getHaving();
    	QFilter[] havingFilters = null;
    	if(having != null && having.trim().length() > 0) {
    		WhereQFilters wq = WhereQFilters.parseFrom(having);
    		havingFilters = new QFilter[]{ wq.createQFilter(params) };
    		havingUsedParamCount = wq.usedParamCount();
    	}
    	
	    String filters = qInfo.getFilters();
        QFilter[] whereFilters = null;
        if(filters != null && filters.trim().length() > 0) {
        	Object[] whereFilterParams = params;
        	if(whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
        		whereFilterParams = new Object[params.length - havingUsedParamCount];
        		System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
        	}
        	whereFilters = QFilter.of(filters, whereFilterParams).toArray();
        }
        
        Distinctable distinctable = qInfo.isDistinct() ? WithDistinctable.get() : null;
        
        return getQuerySql(qInfo.getEntityName(), qInfo.getSelectFields(), qInfo.isShouldSelectPK(), 
        		whereFilters, qInfo.getGroupBys(), havingFilters, qInfo.getOrderBys(), 
        		0, qInfo.getTop(), distinctable);
	}

    /**
	 * Returns the dynamic object collection of the requested identities. The
	 * sorting of the dynamic object collection is the same as the sorting of the
	 * requested identities.
	 * 
	 * @param entityName
	 * @param ids
	 * @return
	 */
	public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
		// Only dynamic entity types are accepted; a DataEntityType is rejected up front because
		// the result collection below is typed as DynamicObjectType.
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		if(dt instanceof DataEntityType)
			throw new IllegalArgumentException(String.format("DataEntityType '%s' that is not using the getByIds method.", entityName));
		IDataEntityProperty pkProperty = dt.getPrimaryKey();
		// One IN filter fetches every requested row in a single read, in whatever order storage
		// returns them; the order of ids is restored below.
		QFilter filter = new QFilter(pkProperty.getName(), "in", ids);
		List<DynamicObject> list = getByFilter(entityName, new QFilter[] { filter }, null, -1);
		// Keys are String.valueOf of the primary key, so an id passed as Long 5 still matches a pk
		// value whose string form is "5".
		Map<String, DynamicObject> map = new HashMap<>(list.size());
		for (DynamicObject obj : list) {
			map.put(String.valueOf(pkProperty.getValueFast(obj)), obj);
		}
		
		DynamicObjectCollection cc = new DynamicObjectCollection((DynamicObjectType) dt, null);
		// Walking ids rather than the read result restores the caller's order. Example: ids [3, 1,
		// 2] yields objects 3, 1, 2. Ids with no row are skipped, and an id listed twice adds the
		// same object twice.
		for (Object id : ids) {
			DynamicObject obj = map.get(String.valueOf(id));
			if(obj != null)
				cc.add(obj);
		}

		return cc;
	}

    /**
     * Delete based on filter.<b>
     * Note: This method queries the related records based on filtering conditions,
     * and then delete the results.
     * 
     * @param entityName
     * @param filters
     * @return The number of data items affected
     */
    public int deleteFetched(String entityName, QFilter[] filters) {
    	// Reads only the primary keys matching the filters and then hands them to the abstract
    	// delete, so the delete works on exactly the rows that matched at read time.
    	IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
    	String queryEntityName = entityName;
		String pkProperty = dt.getPrimaryKey().getName();
    	// For an entry type the key is qualified with the entry name and the read runs against the
    	// parent entity. Example: "bill.entry" reads from "bill" selecting "entry.<pk>", while
    	// delete still receives "bill.entry".
    	if(ORMConfiguration.isEntryEntityType(dt)) {
    		pkProperty = dt.getName() + '.' + pkProperty;
    		int index = entityName.lastIndexOf('.');
    		queryEntityName = entityName.substring(0, index);
    	}
    	
    	int size = 0;
    	try (DataSet ds = queryDataSet(ORMImpl.algo_name, queryEntityName, pkProperty, false, filters, null, null, null, 0, -1, null);) {
    		List<Object> pks = new ArrayList<>();
    		// Column 0 is the only selected column, the primary key.
    		Iterator<Row> iter = ds.iterator();
    		while(iter.hasNext()) {
    			pks.add(iter.next().get(0));
    		}
    		// Delete is called even when no rows matched, with an empty pk list.
    		size = delete(entityName, pks);
    	}
    	
    	return size;
	}
    
    /**
     * Determines whether the record exists.
     * @param entityName The BOS Entity.
     * @param pk The identity.
     * @return
     */
    public boolean exists(String entityName, Object pk) {
    	// A null key can never match, so it answers false without any query.
    	if(pk == null) return false;
    	
    	DynamicObjectType dt = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
    	// Coerces pk to the key's Java type so the equality filter compares like with like. A
    	// String key takes String.valueOf(pk); any other key turns a non-Number whose text is all
    	// digits into a Long. Example: "42" becomes 42L, while "-4" or "4a" are left as they are.
    	if(String.class == dt.getPrimaryKey().getPropertyType()) {
    		if(!(pk instanceof String)) {
    			pk = String.valueOf(pk);
    		}
    	} else {
    		if(!Number.class.isAssignableFrom(pk.getClass())) {
    			String s = String.valueOf(pk);
    			if( s.matches("\\d+")) {
    				pk = Long.valueOf(s);
    			}
    		}
    	}
    	
    	QFilter qFilter = new QFilter(dt.getPrimaryKey().getName(), "=", pk);
    	return exists(entityName, qFilter.toArray());
    }
    
    /**
     * Determines whether the record exists.
     * @param entityName The BOS Entity.
     * @param filters The filters.
     * @return
     */
    public boolean exists(String entityName, QFilter[] filters) {
    	// Selects only the primary key with max_rows 1, so at most one row is fetched just to test
    	// for emptiness; the try block closes the DataSet.
    	DynamicObjectType dt = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
    	String pkName = dt.getPrimaryKey().getName();
    	
    	try (DataSet ds = queryDataSet(ORMImpl.algo_name, entityName, pkName, false, filters, null, null, null, 0, 1, null);) {
    		return !ds.isEmpty();
    	}
    }
        
	/**
	 * Query the DynamicObject set based on filter condition query.
	 *
	 * @param entityName the entity name
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @param maxRowCount
	 * @return
	 */
	public DynamicObjectCollection query(String entityName, 
			String selectFields,
			QFilter[] filters,
			String orderBys, 
			int maxRowCount) {
        // The AlgoContext and the DataSet both close when parsing finishes, so the returned
        // collection must not depend on either staying open.
        try (AlgoContext ctx = Algo.newContext()) {
			// max_rows is -1 here; maxRowCount is applied by the parser instead. getMulti passes
			// along the first MultiBaseDataFilterValue found in the filters, or null.
			try (DataSet ds = queryDataSet(ORMImpl.algo_name, entityName, selectFields, true, filters, null, null, orderBys, 0, -1,
					null);) {
				return new DynamicObjectParser(ds, entityName, entityTypeCache, optimization, ormHint, getMulti(filters)).parse(maxRowCount);
			}
		}
	}

    /**
     * 按分录拆分为多个子查询, 分别查询后合并结果
     *
     * @param entityName
     * @param selectFields
     * @param filters
     * @param orderBys
     * @param maxRowCount
     * @return
     */
    public DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                          int maxRowCount) {
        // The split below is used only when ORMUtil.isAllAndFilter accepts the filters and
        // QueryConfig enables query optimization; in every other case the single-query path gives
        // the result.
        if (!ORMUtil.isAllAndFilter(filters) || !QueryConfig.isQueryOptimizeEnable()){
            log.info("query0 filter not all and condition or query opt disable, call the original method");
            return query(entityName, selectFields, filters, orderBys, maxRowCount);
        }

        // mainQuery collects header-only fields, filters and orders. firstOrderQuery is the entry
        // subquery that owns the leading order-by, if any. The map groups entry subqueries by
        // entry entity name.
        SubQuery mainQuery = null;
        SubQuery firstOrderQuery = null;
        Map<String, SubQuery> allSubQueryMap = new HashMap<>(8);

        //1、先根据查询字段，初始化子查询
        String[] selectFieldArr = selectFields.split(",");
        // Step 1 splits selectFields on commas. Example: "billno, entry.qty, entry.price" gives a
        // main query on "billno" and one entry subquery selecting "id,", the entry id properties,
        // then "entry.qty,entry.price".
        for (String selectField : selectFieldArr) {
            selectField = selectField.trim();
            String entryEntityName = ORMUtil.getEntryEntity(entityName, selectField, entityTypeCache);
            if (Objects.nonNull(entryEntityName)) {
                Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName, entityTypeCache);
                SubQuery sub = allSubQueryMap.get(entryEntityName);
                if (sub == null) {
                    StringBuilder idFields = new StringBuilder();
                    idFields.append("id,");
                    list.forEach(s -> idFields.append(s).append(","));
                    idFields.append(selectField);
                    sub = new SubQuery(idFields.toString());
                    allSubQueryMap.put(entryEntityName, sub);
                } else {
                    sub.setSelectFileds(sub.getSelectFileds() + "," + selectField);
                }
            } else {
                if (mainQuery == null) {
                    mainQuery = new SubQuery(selectField);
                } else {
                    mainQuery.setSelectFileds(mainQuery.getSelectFileds() + "," + selectField);
                }
            }
        }
        //2、根据filter条件，初始化子查询
        List<QFilter> filterList = new ArrayList<>();
        // Filters are flattened into copies, nested ones included, so the and() calls made by the
        // SubQuery setters combine the copies rather than the caller's filters.
        getFlatFilters(filters, filterList);

        // Each flat filter is ANDed into the query of the entry it touches. A header-only filter
        // creates the main query with just "id" when no header field was selected.
        for (QFilter filter : filterList) {
            String entryEntityName = ORMUtil.getEntryEntity(entityName, filter.getProperty(), entityTypeCache);
            if (Objects.nonNull(entryEntityName)) {
                Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName, entityTypeCache);
                entryEntityName = entryEntityName.trim();
                SubQuery sub = allSubQueryMap.get(entryEntityName);
                if (sub == null) {
                    StringBuilder idFields = new StringBuilder();
                    idFields.append("id,");
                    list.forEach(s -> idFields.append(s).append(","));
                    sub = new SubQuery(idFields.toString(), filter);
                    allSubQueryMap.put(entryEntityName, sub);
                } else {
                    sub.setFilter(filter);
                }
            } else {
                if (mainQuery == null) {
                    mainQuery = new SubQuery("id", filter);
                } else {
                    mainQuery.setFilter(filter);
                }
            }
        }
        //3、根据排序条件, 初始化子查询
        if (orderBys != null && orderBys.trim().length() > 0) {
            // Only the first order term can decide the order of the main query; it is removed here
            // so the loop below handles the rest.
            List<OrderByInfo> orderByInfos = OrderBys.parseFrom(orderBys).createOrderInfos(entityName);
            if (!CollectionUtils.isEmpty(orderByInfos)) {
                OrderByInfo firstOrderByInfo = orderByInfos.remove(0);
                String entryEntityName = ORMUtil.getEntryEntity(entityName, firstOrderByInfo.getFullObjectName(), entityTypeCache);
                if (Objects.nonNull(entryEntityName)) {
                    Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName, entityTypeCache);
                    entryEntityName = entryEntityName.trim();
                    SubQuery first = allSubQueryMap.get(entryEntityName);
                    if (first == null) {
                        StringBuilder idFields = new StringBuilder();
                        list.forEach(s -> idFields.append(s).append(","));
                        first = new SubQuery(idFields.toString(), firstOrderByInfo.toString());
                        allSubQueryMap.put(entryEntityName, first);
                    } else {
                        first.setOrderBys(firstOrderByInfo.toString());
                    }
                    // An entry subquery that owns the first sort is flagged first. It later
                    // becomes the main query itself and is skipped in step 6.
                    firstOrderQuery = first;
                    firstOrderQuery.setFirst(true);
                } else {
                    if (mainQuery == null) {
                        mainQuery = new SubQuery("id", firstOrderByInfo.toString());
                    } else {
                        mainQuery.setOrderBys(firstOrderByInfo.toString());
                    }
                }
            }

            //遍历处理orderbys
            for (OrderByInfo orderByInfo : orderByInfos) {
                // The remaining order terms are appended to their entry subquery or to the main
                // query, in the order written.
                String entryEntityName = ORMUtil.getEntryEntity(entityName, orderByInfo.getFullObjectName(), entityTypeCache);
                if (Objects.nonNull(entryEntityName)) {
                    Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName, entityTypeCache);
                    entryEntityName = entryEntityName.trim();
                    SubQuery sub = allSubQueryMap.get(entryEntityName);
                    if (sub == null) {
                        StringBuilder idFields = new StringBuilder();
                        idFields.append("id,");
                        list.forEach(s -> idFields.append(s).append(","));
                        sub = new SubQuery(idFields.toString(), orderByInfo.toString());
                        allSubQueryMap.put(entryEntityName, sub);
                    } else {
                        sub.setOrderBys(orderByInfo.toString());
                    }
                } else {
                    if (mainQuery == null) {
                        mainQuery = new SubQuery("id", orderByInfo.toString());
                    } else {
                        mainQuery.setOrderBys(orderByInfo.toString());
                    }
                }
            }
        }

        // With zero or one entry subquery there is nothing to split (the main query is not in the
        // map), so the ordinary query is used with the original arguments.
        if (allSubQueryMap.size() <= 1) {
            return query(entityName, selectFields, filters, orderBys, maxRowCount);
        }

        //4、执行主查询（id，其他无分录字段）
        try (AlgoContext ctx = Algo.newContext()) {
            // Reaching here needs at least two entry subqueries; if nothing at all touched the
            // header, no main query exists and the call fails.
            if (Objects.isNull(mainQuery)) {
                throw new IllegalArgumentException(String.format("the query %s properties not contain bills property.", entityName));
            }

            //主查询
            DataSet mainDataSet;
            // When an entry term leads the sort, the header fields are prepended to that
            // subquery's fields and the header filter is ANDed onto its own. The result is then
            // read as the main data set in that subquery's order.
            if (Objects.nonNull(firstOrderQuery)) {
                firstOrderQuery.setSelectFileds(mainQuery.getSelectFileds() + "," + firstOrderQuery.getSelectFileds());
                firstOrderQuery.setFilter(mainQuery.getFilter());
                mainDataSet = queryDataSet(ORMImpl.algo_name, entityName, firstOrderQuery.selectFields, true, firstOrderQuery.filter == null ? null : firstOrderQuery.filter.toArray(),
                        null, null, firstOrderQuery.orderBys, 0, -1, null);
            } else {
                // Every filter, entry filters too, so only headers with matching entry rows come back.
                mainDataSet = queryDataSet(ORMImpl.algo_name, entityName, mainQuery.selectFields, true, filters,
                        null, null, mainQuery.orderBys, 0, -1, null);
            }

            //5、主查询结果集填充
            DataSet copy = mainDataSet.copy();
            // A copy is iterated so mainDataSet itself is left for the parser below. The ids come
            // from every row, while the parser then keeps at most maxRowCount objects.
            List<Object> ids = new ArrayList<>();
            for (Row row : copy) {
                ids.add(row.get("id"));
            }

            // maxRowCount is applied here, to the header objects; the entry reads below are not
            // limited.
            DynamicObjectParser parser = new DynamicObjectParser(mainDataSet, entityName, entityTypeCache, optimization, ormHint, getMulti(filters));
            DynamicObjectCollection mainCollection = parser.parse(maxRowCount);
            Map<String, DynamicObjectCollection> subObjectsMap = new HashMap<>();

            //6、分录子表结构查询并填充
            allSubQueryMap.forEach((k, v) -> {
                // Each other entry subquery is restricted to the header ids ANDed with its own
                // filter. It is read from the root entity and parsed with no limit, keyed by entry
                // name for the merge.
                if (!v.first) {
                    QFilter mainQFilter = new QFilter("id", "in", ids.toArray());
                    v.filter = v.filter == null ? mainQFilter : mainQFilter.and(v.filter);
                    DataSet ds = queryDataSet(ORMImpl.algo_name, entityName, v.selectFields, true, v.filter.toArray(),
                            null, null, v.orderBys, 0, -1, null);
                    DynamicObjectParser subParser = new DynamicObjectParser(ds, entityName,
                            entityTypeCache, optimization, ormHint, getMulti(v.filter.toArray()));
                    DynamicObjectCollection subCollection = subParser.parse(-1);
                    subObjectsMap.put(k, subCollection);
                }
            });

            //7、结果合并
            mergeCollection(entityName, mainCollection, subObjectsMap);
            // mergeCollection fills mainCollection in place, so the header collection is returned
            // after the entry rows have been grafted on.
            return mainCollection;
        }
    }

    /**
     * 按一对多路径分层构建子查询, 先取主键再分别查询后合并结果
     *
     * @param entityName
     * @param selectFields
     * @param filters
     * @param orderBys
     * @param maxRowCount
     * @return
     */
    public DynamicObjectCollection query00(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                           int maxRowCount) {
        if (!ORMUtil.isAllAndFilter(filters) || !QueryConfig.isQueryOptimizeEnable()){
            log.info("query00 filter not all and condition or query opt disable, call the original method");
            return query(entityName, selectFields, filters, orderBys, maxRowCount);
        }

        //树形结构的根节点
        LayerQuery rootQuery = new LayerQuery(entityName, entityName, "root");
        // allSubQuery holds one layer per one-to-many path. subQueryQFilterMap holds, per path,
        // the AND of every filter on that path.
        Map<String, LayerQuery> allSubQuery = new HashMap<>(8);
        Map<String, QFilter> subQueryQFilterMap = new HashMap<>();

        String[] selectFieldArr = selectFields.split(",");
        for (String selectField : selectFieldArr) {
            selectField = selectField.trim();
            String objPath = ORMUtil.getOneToMoreEntityPath(entityName, selectField, entityTypeCache);
            if (Objects.nonNull(objPath)) {
                // putIfAbsentAndGet keeps the first layer created for a path, so its origin names
                // whichever clause touched that path first.
                LayerQuery query = putIfAbsentAndGet(allSubQuery, objPath, new LayerQuery(entityName, objPath, "select"));
                query.selectFields.add(selectField);

                //如果存在一对多字段，填充唯一性标识属性
                Set<String> fullPathIds = ORMUtil.allOneToMoreIdProperty(entityName, objPath, entityTypeCache);
                fullPathIds.forEach(id -> {
                    if (!query.selectFields.contains(id)) {
                        query.selectFields.add(id);
                    }
                });
            } else {
                //如果是非一对多字段，则增加主查询
                rootQuery.selectFields.add(selectField);
            }
        }

        List<QFilter> filterList = new ArrayList<>();
        getFlatFilters(filters, filterList);
        for (QFilter filter : filterList) {
            String objPath = ORMUtil.getOneToMoreEntityPath(entityName, filter.getProperty(), entityTypeCache);
            if (Objects.nonNull(objPath)) {
                LayerQuery query = putIfAbsentAndGet(allSubQuery, objPath, new LayerQuery(entityName, objPath, "filter"));
                // Copies are merged per path with QFilter::and. Example: two filters on
                // "bill.entry" become one ANDed filter stored under that key.
                subQueryQFilterMap.merge(query.entityPath, filter.copy(), QFilter::and);

                //如果存在一对多字段，填充唯一性标识属性
                Set<String> ids = ORMUtil.allOneToMoreIdProperty(entityName, objPath, entityTypeCache);
                ids.forEach(id -> {
                    if (!query.selectFields.contains(id)) {
                        query.selectFields.add(id);
                    }
                });
            } else {
                //如果是非一对多字段，则增加主查询
                rootQuery.filters.add(filter);
            }
        }

        if (orderBys != null && orderBys.trim().length() > 0) {
            List<OrderByInfo> orderByInfoList = OrderBys.parseFrom(orderBys).createOrderInfos(entityName);
            for (OrderByInfo orderByInfo : orderByInfoList) {
                // Order terms are classified by their property path; those outside any one-to-many
                // path sort the root query.
                String objPath = ORMUtil.getOneToMoreEntityPath(entityName, orderByInfo.getPropertySegExpress().toString(), entityTypeCache);
                if (Objects.nonNull(objPath)) {
                    LayerQuery query = putIfAbsentAndGet(allSubQuery, objPath, new LayerQuery(entityName, objPath, "orderBy"));
                    query.orderBys.add(orderByInfo.toString());

                    //如果存在一对多字段，填充唯一性标识属性
                    Set<String> ids = ORMUtil.allOneToMoreIdProperty(entityName, objPath, entityTypeCache);
                    ids.forEach(id -> {
                        if (!query.selectFields.contains(id)) {
                            query.selectFields.add(id);
                        }
                    });
                } else {
                    //如果是非一对多字段，则增加主查询
                    rootQuery.orderBys.add(orderByInfo.toString());
                }
            }
        }

        // A single one-to-many path needs no layering, so the plain query is used.
        if (allSubQuery.size() <= 1) {
            return query(entityName, selectFields, filters, orderBys, maxRowCount);
        } else {
            // Each layer gets "id" for matching to headers, plus every path filter whose key
            // contains the layer key as a substring. Example: a filter on "bill.entry.sub" also
            // restricts the "bill.entry" layer, so deeper conditions narrow shallower rows.
            allSubQuery.forEach((key, query) -> {
                //添加唯一性标识
                if (!query.selectFields.contains("id")) {
                    query.selectFields.add("id");
                }

                //添加一对多字段condition
                subQueryQFilterMap.forEach((k, filter) -> {
                    if (k.contains(key)) {
                        query.filters.add(filter.copy());
                    }
                });
            });

            //res ids
            List<Object> ids = new ArrayList<>();

            //先根据query 和 orderBy,顺序获取 分页的前几条数据的 id
            try (AlgoContext ctx = Algo.newContext()) {
                //orderBy 字段
                String usedSelectFields = "id";
                // With an order, the id pre-query also selects the select and order fields,
                // because the order terms must be in the select list. With orderBys null only "id"
                // is selected.
                if (orderBys != null) {
                    usedSelectFields = getSelectFields(selectFields, orderBys);
                }

                //主查询
                DataSet ds = queryDataSet(ORMImpl.algo_name, entityName, usedSelectFields, true, filters,
                        null, null, orderBys, 0, maxRowCount, WithEntityEntryDistinctable.get());
                // Collects ids in sorted order until the rows run out or maxRowCount ids are held.
                // With maxRowCount -1 the size test never matches, so every row is read.
                Iterator<Row> iterator = ds.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Row row = iterator.next();
                    ids.add(row.get("id"));
                } while (ids.size() != maxRowCount);
            }

            //根据获取的ids列表 拼接查询条件 获取结果
            try (AlgoContext ctx1 = Algo.newContext()) {
                //主查询
                QFilter mainQFilter = new QFilter("id", "in", ids.toArray());
                // The root query is limited to the pre-fetched ids plus the header-only filters,
                // so the filter array passed below always has at least that id filter.
                rootQuery.filters.add(mainQFilter);
                // Header fields are joined back into one comma list and the root-level order terms
                // are applied.
                DataSet mainDataSet = queryDataSet(ORMImpl.algo_name,
                        entityName,
                        String.join(",", rootQuery.selectFields),
                        true,
                        rootQuery.filters.size() == 0 ? null : rootQuery.filters.toArray(new QFilter[0]),
                        null,
                        null,
                        String.join(",", rootQuery.orderBys),
                        0,
                        -1,
                        null);

                //主查询结果集填充
                DynamicObjectParser parser = new DynamicObjectParser(mainDataSet, entityName, entityTypeCache, optimization, ormHint, getMulti(filters));
                // maxRowCount is applied again here, to the header objects built from the
                // id-limited read.
                DynamicObjectCollection mainCollection = parser.parse(maxRowCount);
                Map<String, DynamicObjectCollection> subObjectsMap = new HashMap<>();

                //分录子表结构查询并填充
                allSubQuery.forEach((k, v) -> {
                    // Each layer is limited to the same id list and read with its own fields,
                    // filters and orders, unlimited, before being keyed by path for the merge.
                    QFilter idsFilter = new QFilter("id", "in", ids.toArray());
                    v.filters.add(idsFilter);
                    DataSet ds = queryDataSet(ORMImpl.algo_name, entityName, String.join(",", v.selectFields), true, v.filters.toArray(new QFilter[0]),
                            null, null, String.join(",", v.orderBys), 0, -1, null);
                    DynamicObjectParser subParser = new DynamicObjectParser(ds, entityName,
                            entityTypeCache, optimization, ormHint, getMulti(v.filters.toArray(new QFilter[0])));
                    DynamicObjectCollection subCollection = subParser.parse(-1);
                    subObjectsMap.put(k, subCollection);
                });

                //合并
                mergeCollection(entityName, mainCollection, subObjectsMap);
                // The header collection, now holding the merged layer rows, is the result.
                return mainCollection;
            }
        }
    }

    /**
     * 按路径层级由浅到深对子表结果排序
     *
     * @param rootName
     * @param subCollection
     * @return
     */
    private static Map<String, DynamicObjectCollection> sortSubCollection(String rootName,
                                                                          Map<String, DynamicObjectCollection> subCollection) {
        // Orders the path keys shallow first, so a parent collection is attached before any deeper
        // path is merged into it.
        Map<String, DynamicObjectCollection> ret = new LinkedHashMap<>();
        boolean flag = true;
        int i = 0;
        // Round i strips the root prefix, then i more segments, and adds every key whose remainder
        // has no dot. Example with root "bill": round 0 adds "bill.entry"; round 1 adds
        // "bill.entry.sub". Re-putting an existing key keeps its LinkedHashMap position.
        while (flag) {
            int num = i;

            subCollection.forEach((k, v) -> {
                String temp = k;
                // The root-name prefix and its dot are removed only when the key starts with the
                // root name.
                if (temp.startsWith(rootName)) {
                    temp = temp.substring(k.indexOf(".") + 1);
                }
                for (int j = 0; j < num; j++) {
                    int index = temp.indexOf(".");
                    temp = temp.substring(index + 1);
                }
                int index = temp.indexOf(".");
                if (index == -1) {
                    ret.put(k, v);
                }
            });

            // Rounds continue until every key has been added; each round strips one more segment,
            // so every key is reached at its depth.
            flag = ret.size() != subCollection.size();
            i++;
        }
        return ret;
    }

    /**
     * 主查询的数据集与分录子表的数据集合并
     *
     * @param rootName
     * @param mainCollection
     * @param subCollection
     * @return
     */
    private DynamicObjectCollection mergeCollection(String rootName,
                                                    DynamicObjectCollection mainCollection,
                                                    Map<String, DynamicObjectCollection> subCollection
    ) {

        //sort subCollection
        Map<String, DynamicObjectCollection> subC = sortSubCollection(rootName, subCollection);

        // Every header is compared with every row of every path collection. A row whose "id"
        // equals the header's "id" is merged into that header along the path, shallow paths first.
        mainCollection.forEach(main -> {
            subC.forEach((entryPath, collection) -> {
                for (DynamicObject sub : collection) {
                    if (sub.get("id").equals(main.get("id"))) {
                        // The root entity name is dropped so dfsMerge gets a path of property
                        // names relative to the header object.
                        if (entryPath.startsWith(rootName)) {
                            entryPath = entryPath.substring(entryPath.indexOf(".") + 1);
                        }
                        dfsMerge(main, entryPath, sub);
                    }
                }
            });
        });
        return mainCollection;
    }

    /**
     * 深度优先遍历合并
     *
     * @param main
     * @param entryPath
     * @param sub
     */
    private void dfsMerge(DynamicObject main, String entryPath, DynamicObject sub) {
        // The first path segment names the property to merge at this level, and the rest of the
        // path is handled by recursion.
        int index = entryPath.indexOf(".");
        String propertyName = entryPath;
        if (index != -1) {
            propertyName = entryPath.substring(0, index);
        }

        // A property the header lacks takes the sub row's value whole.
        if (main.get(propertyName) == null) {
            main.set(propertyName, sub.get(propertyName));
        } else if (main.get(propertyName) instanceof DynamicObject) {
            // A single nested object is merged by descending one segment on both sides.
            dfsMerge((DynamicObject) main.get(propertyName), entryPath.substring(index + 1), (DynamicObject) sub.get(propertyName));
        } else if (main.get(propertyName) instanceof DynamicObjectCollection) {
            DynamicObjectCollection mainC = (DynamicObjectCollection) main.get(propertyName);
            DynamicObjectCollection sourceC = (DynamicObjectCollection) sub.get(propertyName);
            // An empty target collection is replaced by the sub row's collection as is.
            if (mainC == null || mainC.isEmpty()) {
                main.set(propertyName, sourceC);
                return;
            }

            // At the last segment, target elements matching a source element are removed and every
            // source element is appended. Example: main [e1, e2] and source [e2', e3'] give [e1,
            // e2', e3'].
            if (index == -1) {
                List<DynamicObject> beRemoved = new ArrayList<>();
                sourceC.forEach(s -> {
                    for (DynamicObject obj : mainC) {

                        //safe search
                        if (ORMConfiguration.isMulBasedata(s.getDataEntityType())) {
                            // Multi-basedata rows are matched on "pkid" and other rows on "id".
                            if (s.get("pkid").equals(obj.get("pkid"))) {
                                beRemoved.add(obj);
                            }
                        } else {
                            if (s.get("id").equals(obj.get("id"))) {
                                beRemoved.add(obj);
                            }
                        }
                    }
                });
                mainC.removeAll(beRemoved);
                mainC.addAll(sourceC);
                return;
            }

            // At an inner segment, elements that match on pkid or id are paired and merged one
            // level deeper.
            mainC.forEach(s -> {
                for (DynamicObject obj : sourceC) {

                    //safe search
                    if (ORMConfiguration.isMulBasedata(s.getDataEntityType())) {
                        if (s.get("pkid").equals(obj.get("pkid"))) {
                            dfsMerge(s, entryPath.substring(index + 1), obj);
                        }
                    } else {
                        if (s.get("id").equals(obj.get("id"))) {
                            dfsMerge(s, entryPath.substring(index + 1), obj);
                        }
                    }
                }
            });
        }
    }

    /**
     * Per-entry subquery state for query0: a comma select string, an ANDed filter, a comma order
     * string and the first flag.
     */
    private static class SubQuery {
        private String selectFields;
        private QFilter filter;
        private String orderBys;
        private DataSet dataSet;
        private boolean first;

        public SubQuery(String selectFields) {
            this.selectFields = selectFields;
        }

        public SubQuery(String selectFields, QFilter filter) {
            this.selectFields = selectFields;
            this.filter = filter;
        }

        public SubQuery(String selectFields, String orderBys) {
            this.selectFields = selectFields;
            this.orderBys = orderBys;
        }

        public String getSelectFileds() {
            return selectFields;
        }

        public void setSelectFileds(String selectFields) {
            this.selectFields = selectFields;
        }

        public QFilter getFilter() {
            return filter;
        }

        /**
         * Setting a filter ANDs it onto any existing one instead of replacing it; that is how
         * several filters on one entry accumulate.
         */
        public void setFilter(QFilter filter) {
            if (Objects.nonNull(this.filter)) {
                this.filter = this.filter.and(filter);
            } else {
                this.filter = filter;
            }
        }

        public String getOrderBys() {
            return orderBys;
        }

        /**
         * Appends with a comma, so order terms keep the order in which they were added.
         */
        public void setOrderBys(String orderBys) {
            if (!StringUtils.isEmpty(this.orderBys)) {
                this.orderBys = this.orderBys + "," + orderBys;
            } else {
                this.orderBys = orderBys;
            }
        }

        public DataSet getDataSet() {
            return dataSet;
        }

        public void setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        public boolean isFirst() {
            return first;
        }

        public void setFirst(boolean first) {
            this.first = first;
        }
    }

    /**
     * One layer of query00: a one-to-many path with its select fields, filters and order terms
     * kept as lists and joined with commas when run.
     */
    private static class LayerQuery {
        private String rootObjName;
        private String entityPath;

        //select/filter/orderBy/root/==>分层构建不同的变量
        private String origin;
        private List<String> selectFields;
        private List<QFilter> filters;
        private List<String> orderBys;

        public LayerQuery(String rootObjName, String entityPath, String origin) {
            this.rootObjName = rootObjName;
            this.entityPath = entityPath;
            this.origin = origin;
            this.selectFields = new ArrayList<>();
            this.filters = new ArrayList<>();
            this.orderBys = new ArrayList<>();
        }
    }

    /**
     * Returns the value already mapped to the key, or the supplied value after storing it. The
     * supplied value is built by the caller even when it ends up discarded.
     */
    public static <K, V> V putIfAbsentAndGet(Map<K, V> map, K key, V value) {
        V existingValue = map.putIfAbsent(key, value);
        return existingValue != null ? existingValue : value;
    }

    /**
	 * 根据OQL语句查询动态对象集合.
	 *
	 * @param oql
	 * @param params
	 * @return
	 */
	public DynamicObjectCollection query(String oql, Object[] params) {
		// Parses the OQL, runs it with the parameter split of queryDataSet(String, QInfo,
		// Object[]), and lets the parser stop at the OQL top.
		QInfo qInfo = QInfo.parse(oql, true);
        try (AlgoContext ctx = Algo.newContext()) {
			try (DataSet ds = queryDataSet(ORMImpl.algo_name, qInfo, params);) {
				return new DynamicObjectParser(ds, qInfo.getEntityName(), entityTypeCache, optimization, ormHint).parse(qInfo.getTop());
			}
		}
	}

	/**
	 * Convenience form with no group-by or having, skip 0, max_rows -1 and no distinct handling.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, shouldSelectPK, filters, null, null, orderBys, 0, -1, null);
	}
	
	/**
	 * Wraps the object in a one-element array for SequenceReader and returns the key it now holds.
	 */
	public Object setPrimaryKey(DynamicObject obj) {
		IDataEntityType dt = obj.getDataEntityType();
		sequenceReader.autoSetPrimaryKey(new Object[] { obj }, dt);
		return obj.getPkValue();
	}

	/**
	 * Returns the value of the first filter, top-level or nested, that holds a
	 * MultiBaseDataFilterValue. Each top filter is checked before its nests; when none is found
	 * the result is null.
	 */
	private MultiBaseDataFilterValue getMulti(QFilter[] filters){
		List<QFilter> filerList = new ArrayList<>();
		getFilters(filters, filerList);
		if (CollectionUtils.isEmpty(filerList)) {
			return null;
		}

		for (QFilter filter : filerList) {
			if (filter == null) {
				continue;
			}

			Object value = filter.getValue();
			if (value instanceof MultiBaseDataFilterValue) {
				return (MultiBaseDataFilterValue) value;
			}
		}

		return null;
	}

	/**
	 * Adds each non-null filter followed by the filters of its getNests(true) entries. These are
	 * the original objects, not copies, so this is only for reading.
	 */
	private void getFilters(QFilter[] filterArray, List<QFilter> filtes) {
		if (filterArray == null || filterArray.length == 0) {
			return;
		}

		for (QFilter filter : filterArray) {
			if (filter == null) {
				continue;
			}
			filtes.add(filter);
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (CollectionUtils.isEmpty(nests)) {
				continue;
			}

			for (QFilter.QFilterNest nest : nests) {
				if (nest == null) {
					continue;
				}
				filtes.add(nest.getFilter());
			}
		}
	}

	/**
	 * Unions the select fields with the first token of each order term, lowercased. Example:
	 * "billno, entry.qty" with "billdate desc, billno" gives billno, entry.qty and billdate. The
	 * HashSet leaves the result order unspecified, and select fields are not lowercased.
	 */
	private String getSelectFields(String selectFields, String orderBys) {
		Set<String> selectFieldSet = new HashSet<>(16);
		selectFieldSet.addAll(Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList()));
		if (!StringUtil.isEmpty(orderBys)) {
			String[] tempStrs = orderBys.trim().split(",");
			for (String temp : tempStrs) {
				selectFieldSet.add(temp.trim().split(" ")[0].toLowerCase().trim());
			}
		}
		return Joiner.on(',').join(selectFieldSet);
	}

	/**
	 * Same flattening as getFilters, but each entry is a __copy(false), so callers can combine the
	 * results without touching the filters they were given.
	 */
	private void getFlatFilters(QFilter[] filterArray, List<QFilter> filters) {
		if (filterArray == null || filterArray.length == 0) {
			return;
		}
		for (QFilter filter : filterArray) {
			if (filter == null) {
				continue;
			}
			filters.add(filter.__copy(false));
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (CollectionUtils.isEmpty(nests)) {
				continue;
			}
			for (QFilter.QFilterNest nest : nests) {
				if (nest == null) {
					continue;
				}
				filters.add(nest.getFilter().__copy(false));
			}
		}
	}
}
