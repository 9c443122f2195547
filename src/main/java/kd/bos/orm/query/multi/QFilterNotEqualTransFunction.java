/*
 * Turns a negative comparison (!=, <>, not in, not like) whose property path crosses databases
 * into positive sub-queries, then uses the ids they return in a "not in" on the near side. apply
 * does nothing unless NOTEQUAL_ENABLE is set; otherwise it transfers the main filter and then each
 * nested filter separately. transfer may first shorten a primary-key property to its reference,
 * then asks ORMUtil whether a cross-database lookup is needed, which also fills a DBConfig map
 * that is reused later. query flips the operator on a copy and calls queryRecursionBySingleQuery,
 * which runs one query per database hop while walking the property path back toward the root. It
 * then rewrites the original filter to "not in ids", or to 1=1 when nothing matched. Multi-type
 * base-data values also get a type-name condition nested in front.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.SelectFields;

public class QFilterNotEqualTransFunction implements Function<QFilter, QFilter> {
	
	private String rootObjName;
	
	private QContext ctx;
	
	private static final Log logger = LogFactory.getLog(QFilterNotEqualTransFunction.class);
	
	public QFilterNotEqualTransFunction(String rootObjName, QContext ctx) {
		this.rootObjName = rootObjName;
		this.ctx = ctx;
	}

	@Override
	public QFilter apply(QFilter filter) {
		if(!ORMConfig.NOTEQUAL_ENABLE.getBoolean()) {
			return filter;
		}
		//主过滤器的转换
		transfer(filter);
		//嵌套的过滤器不能直接当成主过滤器来处理
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		// A filter without nests is already fully handled by the transfer call above.
		if(nests == null || nests.isEmpty()) {
			return filter;
		}
		for(QFilter.QFilterNest nest : nests) {
			transfer(nest.getFilter());
		}
		return filter;
	}
	
	private void transfer(QFilter filter) {
		if(filter == null) {
			return;
		}
		handlePrimaryKey(filter);
		//存储所有的config，减少重复查询
		Map<String, Set<DBConfig>> configs = new HashMap<>();
		Set<String> allFullOjbectNames = new HashSet<>();
		//判断是否有多库查询
		if(ORMUtil.isNotEqualsAndCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjName)) {
			// The configs map filled by isNotEqualsAndCrossDB is passed on, so the recursion can
			// reuse it instead of looking configs up again.
			query(filter, configs);
		}
	}
	
	private void handlePrimaryKey(QFilter filter) {
		if(!ORMConfig.NOTEQUAL_OPT_PRIMARYKEY.getBoolean()) {
			return;
		}
		// Join filters are left alone; only plain negative comparisons are candidates for this
		// shortening.
		if(filter.isJoinFilter() || filter.isJoinSQLFilter()) {
			return;
		}
		String operator = filter.getCP();
		if(!("not in".equalsIgnoreCase(operator) 
				|| "<>".equalsIgnoreCase(operator) 
				|| "!=".equalsIgnoreCase(operator) 
				|| "not like".equalsIgnoreCase(operator))) {
			return;
		}
		PropertyField propertyField = null;
		try {
			// The first parsed field of the property expression is used; if parsing fails, the
			// error is logged and the context's parsed property is used instead.
			propertyField = SelectFields.parseFrom(filter.getProperty())
					.createPropertyFields(rootObjName).get(0);
		} catch (Exception e) {
			logger.error("getFilterProperty error", e);
			propertyField = filter.__getParsedProperty(ctx);
		}
		String filterProperty = ORMUtil.getFullObjectName(rootObjName, propertyField);
		// A property that resolves to the root object itself is examined in its raw form.
		if(rootObjName.equals(filterProperty)) {
			filterProperty = filter.getProperty(); 
		}
		// The property needs an object part. For example, "a.b.id" splits into object "a.b" and
		// field "id", while a single segment or a root-level field is left unchanged.
		int dotIndex = filterProperty.lastIndexOf(".");
		if(dotIndex == -1) {
			return;
		}
		String fullObject = filterProperty.substring(0, dotIndex);
		if(fullObject.equalsIgnoreCase(rootObjName)) {
			return;
		}
		String prefix = rootObjName + ".";
		String newFullObjectName = fullObject;
		if(!newFullObjectName.startsWith(prefix)) {
			newFullObjectName = prefix + newFullObjectName;
		}
		EntityItem entityItem = ctx.getEntityItem(newFullObjectName);
		if(entityItem == null) {
			return;
		}
		IDataEntityProperty propertyType = entityItem.getPropertyItem(filterProperty.substring(dotIndex + 1)).getPropertyType();
		if (propertyType instanceof ISimpleProperty) {
			ISimpleProperty simpleProperty = (ISimpleProperty)propertyType;
			String cp = filter.getCP();
			// A negative test on the primary key of a referenced object is rewritten to test the
			// reference itself, so "a.b.id" becomes "a.b". Expression properties are excluded.
			if (simpleProperty.isPrimaryKey() && propertyField != null && !propertyField.getPropertySegExpress().isExpress()
					&& ("not in".equalsIgnoreCase(cp) 
							|| "<>".equalsIgnoreCase(cp) 
							|| "!=".equalsIgnoreCase(cp) 
							|| "not like".equalsIgnoreCase(cp))) {
				filter.__setProperty(fullObject);
			}
		}
	}

	//转换成1=1，将转换的复杂结构分解成易读的过滤器
	private void query(QFilter filter, Map<String, Set<DBConfig>> configs) {
		// The copy gets the positive operator: != and <> become =, not in becomes in, and any
		// other operator becomes like, with a NotLikeHint reversed to match.
		QFilter newFilter = filter.__copy(false);
		String cp = newFilter.getCP();
		if("!=".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp)) {
			newFilter.__setCP("=");
		} else if ("not in".equalsIgnoreCase(cp)) {
			newFilter.__setCP("in");
		} else {
			//not like hintreverse
			newFilter.__setCP("like");
			if(filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
				newFilter.setQFilterHint(((NotLikeHint)filter.getQFilterHint()).reverse());
			}
		}
		// The original value is captured here because the filter's value is overwritten below, yet
		// the multi-type check still needs it.
		Object filterValue = filter.getValue();		
		String newProperty = queryRecursionBySingleQuery(newFilter, configs);
		// The recursion marks "no rows found" as property "1", operator != and value 1. In that
		// case the original negative condition holds for every row, so it becomes 1=1.
		boolean is1Equals1 = "!=".equalsIgnoreCase(newFilter.getCP()) && newFilter.getValue() == ORMConstants.ONE_INTEGER && ORMConstants.ONE_STRING.equalsIgnoreCase(newFilter.getProperty());
		filter.maskCurrent();
		if(is1Equals1) {
			filter.__setCP("=");
			filter.__setValue(1);
			filter.__setProperty("1");
		} else {
			// For example, if the resolved property is "p.q.name" and the query on q for name = v
			// returns ids [5,7], the filter becomes "p.q not in [5,7]", unless a further hop moved
			// the property closer to the root.
			filter.__setCP("not in");
			filter.__setValue(newFilter.getValue());
			filter.__setProperty(newProperty);
		}
		// The entity is found from the join property's full object name, and its last segment
		// names the property whose type is checked.
		if (filterValue instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue value = (MultiBaseDataFilterValue) filterValue;
			String joinProperty = value.getJoinProperty();
			String fullObjectName = ORMUtil.getFullObjectName(rootObjName, joinProperty);
			EntityItem entityItem = ctx.getEntityItem(fullObjectName);
			String property = joinProperty;
			int index = joinProperty.lastIndexOf(".");
			if (index != -1) {
				property = joinProperty.substring(index + 1);
			}
			setMultiTypeBaseDataType(property, entityItem, fullObjectName, filter, value);
		}
		
	}
	
	//递归操作，一次只能存在一次跨库查询
	private String queryRecursionBySingleQuery(QFilter filter, Map<String, Set<DBConfig>> configs) {
		String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjName);
		int index = filterProperty.lastIndexOf(".");
		// A single-segment property needs no lookup in another database and is returned as it is.
		if(index == -1) {
			return filterProperty;
		}
		String property = filterProperty.substring(index + 1);
		// The filter is narrowed to the last segment so it can be queried against the entity that
		// owns that field.
		filter.__setProperty(property);
		String fullObjectName = null;
		String entityName, recursionProperty;
		// For a multi-type value, the base-data entity itself is queried with the unwrapped value,
		// and the join property becomes the next hop.
		if(filter.getValue() instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue value = (MultiBaseDataFilterValue)filter.getValue();
			//参数是多类型基础资料的情况需要特殊处理过滤器
			entityName = value.getBaseDataName();
			//正确处理所有的查询
			filter.__setValue(value.getValue());
			recursionProperty = value.getJoinProperty();
			fullObjectName = entityName;
		} else {
			fullObjectName = ORMUtil.getFullObjectName(rootObjName, filterProperty);
			entityName = getEntityName(fullObjectName);
			recursionProperty = filterProperty.substring(0, index);
			// When merging is enabled, the walk goes upward while the parent object is not an
			// entry entity and shares a database with the current one. For example,
			// recursionProperty "p.q" and property "name" become "q.name" queried on p, with
			// recursionProperty "p".
			if(ORMConfig.NOTEQUAL_SAMEDBMERGE_ENABLE.getBoolean()) {
				//优化连续同种数据库的查询
				while(true) {
					int dotIndex = recursionProperty.lastIndexOf(".");
					if(dotIndex == -1) {
						break;
					}
				//此时的filterproperty一定是扩展形式，而不是引用形式
					int suffixDot = fullObjectName.lastIndexOf(".");
					String newfullObject = fullObjectName.substring(0, suffixDot);
					EntityItem entityItem = ctx.getEntityItem(newfullObject);
					if(ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
						//遇到 分录就不处理
						break;
					}
					Set<String> allFullOjbectNames = new HashSet<>();
					allFullOjbectNames.add(fullObjectName);
					allFullOjbectNames.add(newfullObject);
					// Only the configs of the two objects being compared are passed to the
					// cross-database check.
					Map<String, Set<DBConfig>> newConfigs = new HashMap<>(2);
					Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<String, Set<DBConfig>> entry = iterator.next();
						String key = entry.getKey();
						if(allFullOjbectNames.contains(key)) {
							newConfigs.put(key, entry.getValue());
						}
					}
					if(ORMUtil.isExistsCrossDB(ctx, rootObjName, newConfigs, allFullOjbectNames, false)) {
						//跨库,不能合并
						break;
					} else {
						fullObjectName = newfullObject;
						entityName = getEntityName(newfullObject);
						int nextDot = recursionProperty.lastIndexOf(".");
						if(nextDot != -1) {
							//如果还可以作为过滤属性
							property = recursionProperty.substring(nextDot + 1) + "." + filter.getProperty();
							recursionProperty = recursionProperty.substring(0, nextDot);
							filter.__setProperty(property);	
						}
					}
				}
			}
		}
		MultiQuery multiQuery = createMultiQuery(entityName, fullObjectName, filter);
		// The algo key set around the query is cleared in the finally block, even if the query
		// throws.
		String sqlWithAlgoKey = ORMUtil.setSqlWithAlgoKey();
		DataSet dataSet;
		try {
			dataSet = multiQuery.query(this.getClass().getName());
		} finally {
			ORMUtil.clearSqlWithAlgoKey(sqlWithAlgoKey);
		}
		filter.maskCurrent();
		List<Object> ids = new ArrayList<>(16);
		// The try-with-resources block closes the result set once every "id" has been read.
		try (DataSet ds = dataSet) {
			while(ds.hasNext()) {
				ids.add(ds.next().get("id"));
			}
		}
		// No matching rows gives the "1 != 1" marker and returns the root name; query detects this
		// marker and replaces the whole negative condition with 1=1.
		if(ids.isEmpty()) {
			//没有数据的时候需要加上1!=1的未查询到结构的过滤
			filter.__setProperty("1");//属性为1，表示不查数据库，直接返回
			filter.__setCP("!=");
			filter.__setValue(1);
			return rootObjName;
		}
		// Otherwise the filter becomes "recursionProperty in ids", and a single-segment property
		// ends the walk at the root.
		filter.__setProperty(recursionProperty);
		filter.__setCP("in");
		filter.__setValue(ids);
		int suffixDot = recursionProperty.lastIndexOf(".");
		if(suffixDot == -1) {
			return recursionProperty;
		}
		String newFullObjectSuffix = recursionProperty.substring(0, suffixDot);
		EntityItem entityItem = ctx.getEntityItem(rootObjName + "." + newFullObjectSuffix);
		if(entityItem == null) {
			throw new IllegalArgumentException(" the entity  " + newFullObjectSuffix + " not exists");
		}
		// An entry entity stops the recursion, leaving the in-list at this level.
		if(ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
			return recursionProperty;
		}
		Set<String> allFullOjbectNames = new HashSet<>();
		allFullOjbectNames.add(newFullObjectSuffix);
		allFullOjbectNames.add(rootObjName);
		// If the next object up still lives in a different database from the root, the same
		// filter, now an "in" list one level up, is queried again.
		if(ORMUtil.isExistsCrossDB(ctx, rootObjName, configs, allFullOjbectNames, false)) {
			//继续查询
			return queryRecursionBySingleQuery(filter, configs);
		} else {
			//没有跨库,结束查询
			return recursionProperty;
		}
	}
	
	private String getEntityName(String fullObjectName) {
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if(entityItem == null) {
			// An unknown full object name fails immediately instead of building a query without an
			// entity type.
			throw new IllegalArgumentException(" the entity  " + fullObjectName + " not exists");
		}
		return entityItem.entityType.getName();
	}

	private MultiQuery createMultiQuery(String entityName, String fullObjectName, QFilter filter) {
		IDataEntityType dt = null;
		// For a plain value the entity type comes from the context, falling back to a lookup by
		// name if that throws. A multi-type value is always resolved by its base-data name.
		if(!(filter.getValue() instanceof MultiBaseDataFilterValue)) {
			try {
				dt = ctx.getEntityItem(fullObjectName).entityType;
			} catch (Exception e) {
				//引用属性不存在
				logger.error("ger DataEntity error", e);
				//多类型基础资料且引用属性不存在的情况下，兼容老逻辑,引用属性也不带了，joinproperty字段是后面处理的，所以也不存在过滤器属性为1的情况
				dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
			}
		} else {
			dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
		}
		
		// The query is routed by the entity type's DB route key and selects only "id", with a
		// single filter and no paging.
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		return MultiQuery.create(dbRoute, dt, "id", false, new QFilter[] {filter}, null, null, null, -1, 0, -1, ctx.getEntityTypeCache(), ctx.getORMHint(), new ORMOptimization(),null);
	}
	
	/**
	 * 如果查询的过滤条件由于和多类型基础资料相关联，则需要加多一个过滤器
	 * @param property
	 * @param entityItem
	 * @param fullObjectName
	 * @param filter
	 * @param value
	 */
	private void setMultiTypeBaseDataType(String property, EntityItem entityItem, String fullObjectName, QFilter filter, MultiBaseDataFilterValue value) {
		// A failure while resolving the type name is only logged, so the filter keeps its "not in"
		// without the added type condition.
		IDataEntityProperty propertyType = entityItem.getPropertyItem(property).getPropertyType();
		try {
			String typeName = ORMUtil.getFullTypeName(propertyType, fullObjectName, ctx);
			filter.addFirstNest(new QFilter(typeName, "=", value.getBaseDataName()), "AND");
		} catch (Exception e) {
			logger.error("get multitypebasedata type error", e);
		}
	}

}
