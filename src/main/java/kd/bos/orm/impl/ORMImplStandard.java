/*
 * Runs ORM queries for an entity by turning an entity name, select list, filters, grouping,
 * ordering and paging into a MultiQuery, then executing it for row sets, counts, aggregates, SQL
 * trees, row metadata or join counts. Most paths go through doCreateMultiQuery, which audits the
 * request, resolves the entity type from the shared cache, optionally coerces filter values to the
 * column types, and rewrites wildcard select lists before MultiQuery.create. Aggregation uses SQL
 * only when config flags allow it and all sub-queries resolve to a single database; otherwise it
 * falls back to MultiQuery.queryForAggregate. The static dumpMetaCacheOnError flag is shared by
 * all instances and is updated through a configuration observer.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.audit.Audit;
import kd.bos.audit.orm.NoFilterQuery;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public abstract class ORMImplStandard extends ORMImplBase {
	private static final Log log = LogFactory.getLog("ORM");
	// 审计接口名
	private static final String AUDIT_ORM_EMPTY_SELECTFIELDS = "orm,orm_empty_selectfields";
	private static final String AUDIT_ORM_WITHALL_SELECTFIELDS = "orm,orm_withall_selectfields";

	/**
	 * Read only in the failure path of queryDataSet; starts false and is overwritten by the
	 * observer registered below.
	 */
	private static boolean dumpMetaCacheOnError = false;
	private static final String ORM_DUMP_METACACHE_ON_ERROR = "orm.dump_metacache_on_error";
    static {
        // Passes the current value as the default and registers a callback that assigns each
        // observed value of the key to the static flag.
        ConfigurationUtil.observeBoolean(ORM_DUMP_METACACHE_ON_ERROR, dumpMetaCacheOnError, v -> dumpMetaCacheOnError = v);
    }

	public ORMImplStandard(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint,
			ORMOptimization optimization) {
		super(entityTypeCache, ormHint, optimization);
	}

	/**
	 * Builds the select list from the entity's metadata with SelectFieldBuilder and delegates to
	 * query with the same filters, order and top.
	 */
	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		String selectFields = new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true);
		return query(entityName, selectFields, filters, orderBys, top);
	}
	
    @Override
	protected DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length, Distinctable distinctable) {

		// Paging rule: a negative from becomes 0; a negative length means no limit (top -1, length
		// MAX_VALUE); otherwise top = from + length, e.g. from 20, length 10 gives top 30.
		if (from < 0)
			from = 0;
		int top;
		if (length < 0) {
			top = -1;
			length = Integer.MAX_VALUE;
		}
		else
			top = from + length;
		try {
		    MultiQuery mq = doCreateMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, from, length, distinctable);
		    DataSet ds = mq.query(algoKey, filters, orderBys);
		    // When the MultiQuery could not push top into SQL, the window is cut from the result
		    // instead, e.g. range(20, 10) yields rows 20 to 29; with from 0 and top -1 the full
		    // set is returned untouched.
		    if (!mq.isQueryWithTop() && (from > 0 || top != -1))// cursor
		        ds = ds.range(from, length);
		    return ds;
		} catch (Exception e) {
		    // The cache dump is written only when the flag is on and error logging is enabled;
		    // either way the exception is rethrown as a runtime exception.
		    if (dumpMetaCacheOnError) {
		        StringBuilder metaString = new StringBuilder("Dump meta cache on error: ");
		        if (this.entityTypeCache instanceof ORMEntityTypeCacheMap) {
		            metaString.append(((ORMEntityTypeCacheMap)this.entityTypeCache).toDumpString());
		        }
		        else {
		            metaString.append(this.entityTypeCache);
		        }
		        if (log.isErrorEnabled()) log.error(metaString.toString(), e);
		    }
		    throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * Rewrites a select list that contains wildcard fields. The first pass collects wildcard
	 * aliases, ORMUtil.parseQueryFieldInfo expands them, and the second pass rebuilds the list,
	 * giving an explicit field a "2" suffix alias when a wildcard already produces it. For
	 * example, "*, name" on entity bd becomes "*,name name2" if the expansion yields a field
	 * aliased "bd.name".
	 */
	private String handleIdAsterisk(String selectFields, String entityName, IDataEntityType dt) {
		if (!StringUtil.isEmpty(selectFields)) {
			selectFields = selectFields.trim();
			SelectFields sf = SelectFields.parseFrom(selectFields);
			List<PropertyField> fields = sf.createPropertyFields(entityName);
			// A list that yields no property fields is returned trimmed but otherwise unchanged.
			if (CollectionUtils.isEmpty(fields)) {
				return selectFields;
			}
			boolean containsStar = false;
			try {
				StringBuilder startColumn = new StringBuilder();
				for (int i = 0; i < fields.size(); i++) {
					PropertyField propertyField = fields.get(i);
					PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress();
					// A field counts as a wildcard only when it has no segment expression and its
					// alias is "*" or contains "*", as in "entry.*".
					if (propertySegExpress == null && ("*".equals(propertyField.getAlias()) || propertyField.getAlias().contains("*"))) {
						containsStar = true;
						startColumn.append(propertyField.getAlias()).append(",");
					}
				}
				if (containsStar) {
					String column = startColumn.toString();
					// Drops the trailing comma left by the loop, e.g. "*,entry.*," becomes
					// "*,entry.*".
					column = column.substring(0, column.length() - 1);
					List<PropertyField> propertyFields = ORMUtil.parseQueryFieldInfo(column, entityName, dt);
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < fields.size(); i++) {
						PropertyField propertyField = fields.get(i);
						PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress();
						if (propertySegExpress == null) {
							if ("*".equals(propertyField.getAlias()) || propertyField.getAlias().contains("*")) {
								builder.append(propertyField.getAlias());
							} else {
								// Any other field without a segment expression aborts the rewrite,
								// and the trimmed original list is returned.
								log.warn(propertyField.getName() + "'s PropertySegExpress is empty." + selectFields);
								return selectFields;
							}
						} else {
							String fieldName = propertySegExpress.toString().trim();
							if (needSetAlias(entityName, fieldName, propertyField.getAlias(), propertyFields)) {
								builder.append(fieldName).append(" ").append(fieldName).append("2");
							} else {
								// An alias is written only when it differs from the field name, so
								// plain fields stay unaliased.
								if (propertyField.getName().equals(propertyField.getAlias())) {
									builder.append(fieldName);
								} else {
									builder.append(fieldName).append(" ").append(propertyField.getAlias());
								}
							}
						}
						if (i != fields.size() - 1) {
							builder.append(",");
						}
					}
					selectFields = builder.toString();
				}
			} catch (Exception e) {
				log.error("解析查询列异常", e);
			}
		}

		return selectFields;
	}

	/**
	 * True only for a field with no explicit alias (alias equals name) whose entity-qualified name
	 * matches the alias of a field produced by the wildcard expansion; the name is prefixed with
	 * the entity name unless it already starts with it.
	 */
	private boolean needSetAlias(String entityName, String fieldName, String alias, List<PropertyField> propertyFields) {
		if (!fieldName.equals(alias)) {
			return false;
		}
		if (!fieldName.startsWith(entityName)) {
			fieldName = entityName + "." + fieldName;
		}
		for (PropertyField field : propertyFields) {
			if (fieldName.equals(field.getAlias())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length, Distinctable distinctable) {
		// Same paging normalisation as queryDataSet, but only top reaches the MultiQuery, because
		// createMultiQuery fixes start and length at 0.
		if (from < 0)
			from = 0;
		int top;
		if (length < 0) {
			top = -1;
			length = Integer.MAX_VALUE;
		} else {
			top = from + length;
		}
		MultiQuery mq = createMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, distinctable);
		return mq.getQuerySql();
	}

	@Override
	protected boolean isQueryInSameDB(String entityName, String selectFields,
			QFilter[] filters) {
		// Builds the query without grouping, ordering or top, only to inspect how it is split into
		// single queries.
		MultiQuery mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, -1, null);

		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		Set<DBConfig> mergedDBConfigSet = null;
		// For each single query, resolves the DB configs serving its tables for the current
		// tenant, account and route key, and keeps the intersection in the set taken from the
		// first query.
		for (SingleQuery query: mq.getQueries()) {
		    Set<String> tables = query.getTables(true, true, true, true);
		    Set<DBConfig> queryDBConfigSet = DataSourceFactory.getDBConfigs(
		            tenantId,
		            query.getDBRoute().getRouteKey(),
		            accountId,
		            tables.toArray(new String[tables.size()]));
		    if (mergedDBConfigSet == null) {
		        mergedDBConfigSet = queryDBConfigSet;
		    } else {
		        mergedDBConfigSet.retainAll(queryDBConfigSet);
		    }
		}

		// True only if at least one DB config serves every single query; with no single queries
		// the set stays null and the result is false.
		return mergedDBConfigSet != null && !mergedDBConfigSet.isEmpty();
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct) {
	    return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top) {
	    // Zero or negative top means no limit, e.g. count(..., 0) behaves like top -1.
	    if (top <= 0) {
	        top = -1;
	    }
	    MultiQuery mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, top, distinct);
	    return mq.queryForCount(algoKey, false, top, filters);
	}

	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		// The aggregate function strings are parsed once and turned into the select list used to
		// build the query.
		AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
		String queryFields = ORMUtil.generateSelectFields(aggregateFuncs);
		MultiQuery mq = createMultiQuery(entityName, queryFields, false, filters, null, null, null, -1, null);
		// Marks the shared context of the first single query as aggregate before any path runs, so
		// SQL and fallback execution both see the function list.
		QContext allCtx = mq.getQueries()[0].getAllCtx();
		allCtx.setAggregate(true);
		allCtx.setFuncs(funcs);
		
		// 校验是否使用sql聚合
		Object[] result;
		// With SQL aggregation disabled, or when sub-queries cannot be merged into a single leaf,
		// queryForAggregate is used; a failing SQL aggregation is logged and retried the same way.
		if (ORMConfig.AGGREGATE_BY_SQL.getBoolean()) {
			if (mq.getQueries().length == 1) {
				try {
					result = aggregateInSameDB(mq, false, funcs, aggregateFuncs, entityName,
							filters, algoKey);
				} catch (Exception e) {
					log.error("aggregate error", e);
					result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
				}
			} else {
				// Several single queries are built into a tree and merged where possible; only a
				// tree that collapses to one leaf is aggregated by SQL, with shouldMerge true.
				QueryTreeNode root = QueryTreeNode.create(mq.getQueries());
				QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
				if (root.isLeaf()) {
					try {
						result = aggregateInSameDB(mq, true, funcs, aggregateFuncs, entityName,
								filters, algoKey);
					} catch (Exception e) {
						log.error("aggregate error", e);
						result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
					}
				} else {
					result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
				}
			}
		} else {
			result = mq.queryForAggregate(algoKey, aggregateFuncs, filters);
		}
		return result;
	}
	
	/* 按照分组进行聚合。
	 * useSqlAggregate 为数据是否可以由sql聚合，数据分布在多个库中时由内存聚合；
	 * needDistinct 是否需要distinct
	 * */
	@Override
	public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupbyFields) {
	    // Without a group-by array this line fails before any query is built, since String.join is
	    // given the array directly.
	    AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
	    String queryFields = ORMUtil.generateSelectFields(aggregateFuncs);
	    String groupFieldsJoin = String.join(",", groupbyFields);
	    // This first query selects the aggregate arguments plus the group fields and is used only
	    // to judge needDistinct and how the query is split.
	    MultiQuery mq = createMultiQuery(entityName, queryFields + "," + groupFieldsJoin, false, filters, null, null, null, -1, null);

	    boolean useSqlAggregate = false;
	    boolean needDistinct;
	    QueryTreeNode root;
	    try {
	        SelectFields selectFields = SelectFields.parseFrom(queryFields);
	        List<PropertyField> pfs = selectFields.createPropertyFields(entityName);
	        // needDistinct is derived from the parsed aggregate fields, the shared context and the
	        // filters; a parse failure becomes an IllegalArgumentException naming the entity and
	        // fields.
	        needDistinct = ORMUtil.needDistinct(pfs.toArray(new PropertyField[pfs.size()]), mq.getQueries()[0].getAllCtx(), filters);
	    } catch (Exception e) {
	        throw new IllegalArgumentException(entityName + " select field error: " + queryFields, e);
	    }
	    // The set of ids behind the aggregate fields decides eligibility: with two distinct ids,
	    // e.g. one from the header and one from an entry, SQL grouping is not used.
	    String[] ids = ORMUtil.getIds(aggregateFuncs.getFields());
	    Set<String> idSet = new HashSet<>(2);
	    for (String id : ids) {
	        idSet.add(id);
	    }
	    if (mq.getQueries().length == 1) {
	        if (!needDistinct && idSet.size() <= 1) {
	            useSqlAggregate = true;
	        }
	    } else {
	        // Reduces unneeded joins, assigns databases and joins within the same database; a
	        // single leaf afterwards means everything can run in one database.
	        QContext allCtx = mq.getQueries()[0].getAllCtx();
	        root = QueryTreeNode.create(mq.getQueries());
	        QueryUtils.reduceUnnessesaryJoin(root, allCtx, optimization.isReduceUnnessesaryJoin());
	        PrepareJoinDB.prepare(root);
	        QueryUtils.joinInSameDatabase(root);
	        if (root.isLeaf()) {
	            if (!needDistinct && idSet.size() <= 1) {
	                useSqlAggregate = true;
	            }
	        }
	    }

	    // SQL grouping also requires the AGGREGATE_INMEMORY flag. The query is rebuilt to select
	    // the function expressions and group fields with a GROUP BY, e.g. funcs {"sum(amount)"}
	    // and groups {"org"} give "sum(amount),org" grouped by "org".
	    if (useSqlAggregate && ORMConfig.AGGREGATE_INMEMORY.getBoolean()) {
	        String queryField = String.join(",", String.join(",", funcs), groupFieldsJoin);
	        mq = createMultiQuery(entityName, queryField, false, filters, groupFieldsJoin, null, null, -1, null);
	        QContext allCtx = mq.getQueries()[0].getAllCtx();
	        allCtx.setAggregateByGroup(true);
	        return mq.query(algoKey);
	    }
	    // All other cases aggregate through queryForAggregate using the first query and the group
	    // field names.
	    return mq.queryForAggregate(algoKey, aggregateFuncs, groupbyFields);
	}
	
	/**
	 * Start and length are always 0 here, so paging only reaches the query through top.
	 */
	private MultiQuery createMultiQuery(String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, Distinctable distinctable) {
	    return doCreateMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top,  0, 0, distinctable);
	}

	private MultiQuery doCreateMultiQuery(String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters,
			String groupBys, QFilter[] havings, String orderBys, int top, int start, int length, Distinctable distinctable) {
		// The trace span is closed by try-with-resources whether creation succeeds or throws.
		try (TraceSpan ts = Tracer.create(ORMImpl.tracer_type, "doCreateMultiQuery")) {

			if (Audit.isEnable()) {
				// The no-filter audit fires only for an unlimited query (top < 0) where neither
				// filters nor havings holds a non-null element.
				boolean notTopNoFilter = top < 0;
				if (notTopNoFilter) {
					notTopNoFilter = judgeNotTopNoFilter(filters, notTopNoFilter);
					notTopNoFilter = judgeNotTopNoFilter(havings, notTopNoFilter);
				}
				if (notTopNoFilter) {
					NoFilterQuery.audit("No top no filter query, oql=select " + selectFields + " from " + entityName + ".");
				}
				if (Audit.isEnable(AUDIT_ORM_EMPTY_SELECTFIELDS)
						&& (null == selectFields || selectFields.trim().length() == 0)) {
					Audit.auditDirect(AUDIT_ORM_EMPTY_SELECTFIELDS, 1, 0L, 0L,
							new Object[] { ExceptionUtil.getStackTrace("selectFields is empty") });
				}
				if (Audit.isEnable(AUDIT_ORM_WITHALL_SELECTFIELDS) && (null != selectFields)
						&& selectFields.indexOf('*') != -1) {
					Audit.auditDirect(AUDIT_ORM_WITHALL_SELECTFIELDS, 1, 0L, 0L,
							new Object[] { ExceptionUtil.getStackTrace("selectFields with * : " + selectFields) });
				}
			}
			// Entity metadata comes from the shared type cache; its route key selects the database
			// route for the query.
			IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
			DBRoute dbRoute = new DBRoute((dt.getDBRouteKey()));
			DataEntityPropertyCollection fields = dt.getProperties();

			// Boolean.getBoolean reads a JVM system property; when it is true, filter values are
			// coerced in place before the query is built.
			if (Boolean.getBoolean("orm.datatype.strict")) {
				resetFiterType(fields, filters);
			}
			
			// The wildcard rewrite runs after the audits, so the audit messages show the select
			// list as the caller passed it.
			selectFields = handleIdAsterisk(selectFields, entityName, dt);

			return MultiQuery.create(dbRoute, dt, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, start, length,
					entityTypeCache, ormHint, optimization, distinctable);
		}
	}

	@Override
	public RowMeta genRowMeta(String entityName, String selectFields) {
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		DBRoute dbRoute = new DBRoute((dt.getDBRouteKey()));
		// Built with top 1 and no filters only so that MultiQuery can derive the result's row
		// metadata.
		MultiQuery mq = MultiQuery.create(dbRoute, dt, selectFields, false, null, null, null, null, 1, 0, 0,
				entityTypeCache, ormHint, optimization, null);
		return mq.genRowMeta();
	}
 
	/**
	 * Coerces filter values to the JDBC types of the properties they name. Dotted filter paths are
	 * first collected into a nested map of referenced prefixes. Property types are then read
	 * reflectively through getDbType, and sub-entity types are added only under referenced
	 * prefixes. Finally, top-level filters and their direct nests are coerced.
	 */
	private void resetFiterType(DataEntityPropertyCollection fields, QFilter[] filters) {
		if (filters == null) {
			return; 
		}
		
		// Nested map of referenced path prefixes, e.g. filter "org.parent.number" yields {org:
		// {parent: {}}}.
		Map refEntityNames = new HashMap(4);
		for (QFilter filter : filters) {
			if (filter != null) {
				parseEntityNameFromFilter(filter, refEntityNames, 1);
			}
		}
		
		Map<String, Integer> fieldTypeMapping = new HashMap<>();
		// A property with getDbType is recorded under its own name; one without it is expanded
		// only when it is a collection property referenced by a filter. An exception on one
		// property is logged, and the remaining properties are still processed.
		fields.forEach(prop -> {
			try {
				if (prop instanceof DynamicProperty) {
					DynamicProperty dp = (DynamicProperty) prop;
					String subEntityName = dp.getName();
					Map nameMap = (Map) refEntityNames.get(subEntityName);
					Method m = getDbTypeMethod(prop.getClass());
					if (m != null) {
						int dbtype = (int) m.invoke(prop);
						fieldTypeMapping.put(dp.getName(), dbtype);
						if (nameMap != null && dp instanceof DynamicComplexProperty) {
							DynamicComplexProperty dcp = (DynamicComplexProperty)dp;
							IDataEntityType subentityType = dcp.getDynamicComplexPropertyType();
							getSubEntityFieldtype(nameMap, fieldTypeMapping, subEntityName, subentityType);
						}
					} else { // 对于引用复杂类型
						if (dp instanceof ICollectionProperty  && nameMap != null) {
							ICollectionProperty dcp = (ICollectionProperty)dp;
							IDataEntityType subentityType =  dcp.getItemType();
							getSubEntityFieldtype(nameMap, fieldTypeMapping, subEntityName, subentityType);
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		});

		// Only the nests returned by getNests(true) are coerced, one level below each top-level
		// filter; properties without a recorded type keep their values.
		for (QFilter filter : filters) {
			if (filter != null) {
				String propF = filter.getProperty();
				Integer type = fieldTypeMapping.get(propF);
				if (type != null) {
					Object v = filter.getValue();
					resetFilterValue(filter, type, v);
				}
				List<QFilter.QFilterNest> nestFilters = filter.getNests(true);
				if (nestFilters != null) {
					nestFilters.forEach(nfilter -> {
						QFilter _qf = nfilter.getFilter();
						Integer _type = fieldTypeMapping.get(_qf.getProperty());
						if (_type != null) {
							Object v = _qf.getValue();
							resetFilterValue(_qf, _type, v);
						}
					});
				}
			}
		}
	}

	/**
	 * Looks up a public no-argument getDbType; returns null, after logging, when the class has
	 * none or the lookup is refused.
	 */
	private Method getDbTypeMethod(Class<? extends IDataEntityProperty> clazz) {
		try {
			Method m  = clazz.getMethod("getDbType");
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			log.error(clazz.getName() + "not exists method : getDbType");
		} catch (SecurityException e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Records every segment but the last of a dotted property as nested map keys, e.g. "a.b.c"
	 * gives a then b; nests are followed recursively, and anything deeper than level 5 is ignored.
	 */
	private void parseEntityNameFromFilter(QFilter filter, Map refEntityNames, int level) {
		if (filter == null) {
			return;
		}
		if (level > 5) {
			// 解析层级过深的, 暂不优化
			return;
		}
		String propF = filter.getProperty();
		// indexOf('.') > 0 skips properties without a dot or starting with one.
		if (propF.indexOf('.') > 0) {
			String[] subEntitys = propF.split("\\.");
			Map _entitys = refEntityNames;
			for (int i = 0; i < subEntitys.length - 1; i++) {
				if (!_entitys.containsKey(subEntitys[i])) {
					_entitys.put(subEntitys[i], new HashMap(4));
				}
				_entitys = (Map) _entitys.get(subEntitys[i]);
			}
		}

		// 处理子过滤的引用属性数据
		List<QFilter.QFilterNest> nestFilters = filter.getNests(true);
		if (nestFilters != null) {
			nestFilters.forEach(nfilter -> {
				QFilter _qf = nfilter.getFilter();
				parseEntityNameFromFilter(_qf, refEntityNames, level + 1);
			});
		}
	}

	/**
	 * Records each typed sub-property under pre plus "." plus its name, e.g. pre "org" and
	 * property "number" give "org.number"; it recurses into a complex property only when a filter
	 * referenced that name at this level.
	 */
	private void getSubEntityFieldtype(Map entityNames, Map<String, Integer> fieldTypeMapping, String pre, IDataEntityType subentityType) {
		DataEntityPropertyCollection fields = subentityType.getProperties();
		fields.forEach(v -> {
			Method m = getDbTypeMethod(v.getClass());
			if (m != null) {
				try {
					int dbtype = (int) m.invoke(v);
					if (v instanceof DynamicProperty) {
						DynamicProperty dp = (DynamicProperty) v;
						String subEntityName = dp.getName();
						fieldTypeMapping.put(pre + "." + dp.getName(), dbtype);
						if (dp instanceof DynamicComplexProperty ) {
							Map nameMap = (Map)entityNames.get(subEntityName);
							if (nameMap != null) {
								DynamicComplexProperty dcp = (DynamicComplexProperty)dp;
								IDataEntityType subsubentityType = dcp.getDynamicComplexPropertyType();
								getSubEntityFieldtype(nameMap, fieldTypeMapping, pre + "." + subEntityName, subsubentityType);
							}
						}
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		});
	}

	/**
	 * Coerces one filter value to the given JDBC type; values built from custom functions are left
	 * alone, and types other than BIGINT, CHAR, VARCHAR and TIMESTAMP are not touched.
	 */
	@SuppressWarnings("unchecked")
	private void resetFilterValue(QFilter filter, int type, Object v) {
		// 自定义函数值不处理
		if (filter.isExpressValue()) {
			return;
		}
		// BIGINT: null becomes 0L; a string is parsed; iterables become a LinkedList and arrays an
		// Object[] with string elements parsed and other elements kept, e.g. ["1","2"] becomes
		// [1L, 2L].
		if (type == Types.BIGINT) {
			if (v == null) { // 查询值为空时，用默认填充
				filter.__setValue(0l);
			} else {
				if (v instanceof String) {
					filter.__setValue(stringToLong((String) v));
				} else if (v instanceof Iterable) {
					List<Object> list = new LinkedList<>();
					Iterator<?> iter = ((Iterable<?>) v).iterator();
					while (iter.hasNext()) {
						Object vvi = iter.next();
						if (vvi instanceof String) {
							list.add(stringToLong((String) vvi));
						} else {
							list.add(vvi);
						}
					}
					filter.__setValue(list);
				} else if (v.getClass().isArray()) {
					int c = Array.getLength(v);
					Object[] vv = new Object[c];
					for (int i = 0; i < vv.length; i++) {
						Object vvi = Array.get(v, i);
						if (vvi instanceof String) {
							vv[i] = stringToLong((String) vvi);
						} else {
							vv[i] = vvi;
						}
					}
					filter.__setValue(vv);
				}
			}
		}
		// CHAR or VARCHAR: strings, booleans and null are kept; other values become strings
		// through String.valueOf, element by element for iterables and arrays, e.g. 42 becomes
		// "42".
		if (type == Types.CHAR || type == Types.VARCHAR) {
			if (v instanceof String || v instanceof Boolean) {
				// 字符串或布尔值保持原样
			} else {
				if (v == null) {
					return;
				}
				if (v instanceof Iterable) {
					List<Object> list = new LinkedList<>();
					Iterator<?> iter = ((Iterable<?>) v).iterator();
					while (iter.hasNext()) {
						Object vvi = iter.next();
						if (vvi instanceof String || vvi instanceof Boolean) {
							list.add(vvi);
						} else {
							list.add(String.valueOf(vvi));
						}
					}
					filter.__setValue(list);
				} else if (v.getClass().isArray()) {
					int c = Array.getLength(v);
					Object[] vv = new Object[c];
					for (int i = 0; i < vv.length; i++) {
						Object vvi = Array.get(v, i);
						if (vvi instanceof String || vvi instanceof Boolean) {
							vv[i] = vvi;
						} else {
							vv[i] = String.valueOf(vvi);
						}
					}
					filter.__setValue(vv);
				} else {
					filter.__setValue(String.valueOf(v));
				}
			}
		}
		// TIMESTAMP: null becomes the current time; a string is parsed with Timestamp.valueOf, so
		// it must be in JDBC escape format such as "2000-01-31 08:00:00"; other values are kept.
		if (type == Types.TIMESTAMP) {
			if(v == null){
				filter.__setValue(new Timestamp(System.currentTimeMillis()));
			} else if(v instanceof String) {
				filter.__setValue(Timestamp.valueOf((String) v));
			}
		}
	}

	/**
	 * Non-numeric text such as "abc" raises a RuntimeException with the parse error as its cause,
	 * which aborts the whole query.
	 */
	public Object stringToLong(String value) {
		try {
			return Long.valueOf(value);
		} catch (Exception e) {
			throw new RuntimeException("not long value ", e);
		}
	}

	@Override
	protected int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		// Applies the same strict type coercion as doCreateMultiQuery but builds the query
		// directly, with no limit, no audit and no wildcard rewrite, only to report the largest
		// join table count.
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		DBRoute dbRoute = DBRoute.of((dt.getDBRouteKey()));
		DataEntityPropertyCollection fields = dt.getProperties();
		if (Boolean.getBoolean("orm.datatype.strict") ) {
			resetFiterType(fields, filters);
		}

		MultiQuery mq = MultiQuery.create(dbRoute, dt, selectFields, false, filters, null, null, orderBys, -1, 0,
				Integer.MAX_VALUE,  entityTypeCache, ormHint, optimization, null);
		return mq.getMaxQueryJoinTableCount();
	}

	@Override  
	protected MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] 
			filters) { 
		// Plain query with no grouping, ordering, limit or distinct handling.
		return createMultiQuery(entityName, selectFields, false, filters, null, null, null, -1,  null);
	}
	
	private boolean judgeNotTopNoFilter(QFilter[] filters, boolean notTopNoFilter) {
		// A null or empty array leaves the incoming flag unchanged; the first non-null filter
		// clears it.
		if (filters != null && filters.length > 0) {
			for (QFilter f : filters) {
				if (f != null) {
					notTopNoFilter = false;
					break;
				}
			}
		}
		return notTopNoFilter;
	}
	
	/**
	 * 按分组分别用sql聚合，结果按原函数顺序合并
	 */
	private Object[] aggregateInSameDB(
			MultiQuery originMq,
			boolean shouldMerge,
			String[] funcs, AggregateFuncs aggregateFuncs, String entityName, QFilter[] filters, String algoKey) {

		// ORMUtil.groupBy maps each group key to the indexes of the functions in that group; with
		// a single group the original query aggregates everything. Otherwise each group gets its
		// own query, and result i of a group is stored at fieldIndex.get(i), e.g. a group with
		// indexes [0, 2] fills result slots 0 and 2. A null or empty group result leaves its slots
		// null.
		Map<String, List<Integer>> groups = ORMUtil.groupBy(aggregateFuncs);
		if (groups.size() == 1 ){//只有一个分组时，直接使用原有的查询即可
			return originMq.aggregateBySql(shouldMerge, algoKey, aggregateFuncs, filters);
		} 
		Object[] result = new Object[funcs.length]; 
		Iterator<Map.Entry<String, List<Integer>>> iterator =  groups.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<Integer>> next = iterator.next();
			List<Integer> fieldIndex = next.getValue();
			AggregateFuncs newAggFunc = ORMUtil.rebuildFuncs(fieldIndex, funcs);
			String queryFields = ORMUtil.generateSelectFields(newAggFunc);
			MultiQuery newMq = createMultiQuery(entityName, queryFields, false, filters, null, null, null, -1, null);
			Object[] newResult = newMq.aggregateBySql(shouldMerge, algoKey, newAggFunc, filters);
			if (newResult != null && newResult.length > 0) {
				for (int i = 0; i < newResult.length; i++) {		
					result[fieldIndex.get(i)]= newResult[i];
				}
			} 
		}
		return result;
	}
 
}
