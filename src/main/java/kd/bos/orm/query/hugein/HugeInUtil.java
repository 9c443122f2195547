/*
 * Finds IN filters whose deduplicated values exceed the configured threshold (or reach 2000 on DM)
 * and rewrites them so that the value list is not bound inline. The rewrite is a table-valued
 * parameter subquery, a join to a temp table, or an IN subquery over a temp table. findOptInFilter
 * first turns ftlike filters that carry an IN-based match filter into plain filters, then tests
 * the root and every nested filter. The temp-table paths first force write mode on the thread
 * context, then load the non-null distinct values into a temp table. They return an AutoRelease
 * that the caller closes to release the table; onQueried ends any sharding hint context opened
 * here.
 */
package kd.bos.orm.query.hugein;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlParameter;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterEvaluator;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QFilterJoinSQLTransFunction;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.util.Closeable;
import kd.bos.xdb.util.Pair;

import org.apache.logging.log4j.util.Strings;

public class HugeInUtil {
	/**
	 * Sentinel parameter value used when the rewritten SQL names a temp table and has no value
	 * list to bind. toString prints its name.
	 */
	public static final Object REMOVED_PARAMETER = new Object() {
		public String toString() {
			return "REMOVED_PARAMETER";
		}
	};
	/**
	 * On DM databases, an IN filter with at least this many values is chosen even when it is under
	 * the configured threshold.
	 */
	private static final int dm_max_in_count = 2000;

	/**
	 * Changes the filter tree in place: ftlike filters are converted, and each IN filter tested
	 * gets its values deduplicated. Returns the chosen filters with the root first, then the
	 * filters from getNests(true).
	 */
	public static List<QFilter> findOptInFilter(QFilter filter, DBRoute dbRoute) {
		transFTLikeFilter(filter);

		List<QFilterNest> nests = filter.getNests(true);
		List<QFilter> allFilters = new ArrayList<QFilter>(nests.size() + 1);
		allFilters.add(filter);

		Map<QFilter, QFilterNest> parentMap = new HashMap<QFilter, QFilterNest>(nests.size());
		for (QFilterNest nest : nests) {
			parentMap.put(nest.getFilter(), nest);
			allFilters.add(nest.getFilter());
		}

		List<QFilter> ret = new ArrayList<QFilter>(allFilters.size());
		for (QFilter f : allFilters) {
			if (__isOptInFilter(f, parentMap, dbRoute)) {
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * Runs recursively over direct nests. A matching ftlike filter takes the property, value and
	 * cp of its match filter, gets that filter's nests prepended, and loses its self-defined
	 * parameter so it is handled as an ordinary IN filter.
	 */
	private static void transFTLikeFilter(QFilter filter) {
		if (filter != null) {
			QParameter qp = filter.__getSelfDefinedQParameter();
			QFilter q = (qp != null ? qp.getMatchTransferQFilter() : null);
			if ("ftlike".equalsIgnoreCase(filter.getCP()) && q != null && containsIn(q)) {
				filter.__setProperty(q.getProperty());
				filter.__setValue(q.getValue());
				filter.__setCP(q.getCP());
				tranferSelfParamterToNests(filter, qp.getMatchTransferQFilter());
				filter.__setSelfDefinedQParameter(null);
			}
			List<QFilterNest> nests = filter.getNests(false);
			if (CollectionUtils.isEmpty(nests)) {
				return;
			}

			for (QFilterNest nest : nests) {
				transFTLikeFilter(nest.getFilter());
			}
		}

	}

	/**
	 * Checks only the filter itself and the filters from getNests(true) for a cp equal to "in",
	 * ignoring case. A "not in" cp does not count.
	 */
	private static boolean containsIn(QFilter matchQFiler) {
		String cp = matchQFiler.getCP();
		if ("in".equalsIgnoreCase(cp)) {
			return true;
		}

		List<QFilterNest> nests = matchQFiler.getNests(true);
		if (CollectionUtils.isEmpty(nests)) {
			return false;
		}

		for (QFilterNest nest : nests) {
			QFilter filter = nest.getFilter();
			if (filter != null && "in".equalsIgnoreCase(filter.getCP())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds the nest list so that the match filter's nests come first and the filter's own
	 * nests follow, each with its and/or connector kept. The own nests are read before clearNests
	 * so they can be appended again.
	 */
	private static void tranferSelfParamterToNests(QFilter filter, QFilter matchQFilter) {
		if (matchQFilter == null) {
			return;
		}
		List<QFilterNest> nests = matchQFilter.getNests(false);
		if (CollectionUtils.isEmpty(nests)) {
			return;
		}

		List<QFilterNest> filterNests = filter.getNests(false);
		filter.clearNests();
		for (QFilterNest nest : nests) {
			QFilter nestFilter = nest.getFilter();
			if (nest.isAnd()) {
				filter.and(nestFilter);
			} else {
				filter.or(nestFilter);
			}
		}

		for (QFilterNest nest : filterNests) {
			QFilter nestFilter = nest.getFilter();
			if (nest.isAnd()) {
				filter.and(nestFilter);
			} else {
				filter.or(nestFilter);
			}
		}
	}

	private static boolean __isOptInFilter(QFilter filter, Map<QFilter, QFilterNest> parentMap, DBRoute dbRoute) {
		// The cp test is a substring match, so both "in" and "not in" pass.
		if (filter.isExpressValue() || filter.getCP() == null
				|| filter.getCP().toLowerCase().indexOf("in") == -1) {
			return false;
		}

		Object value = filter.getValue();
		if (value == null)
			return false;
		// The deduplicated values are written back before the size check, so a later rewrite
		// starts from the distinct list.
		Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
		filter.__setValue(params);
		int size = params.length;

		// Throws when the distinct count is over the configured maximum, even if no rewrite would
		// follow.
		HugeInConfig.limitInSize(size);

		if (size >= dm_max_in_count && DB.getDBType(dbRoute) == DBType.DM) {
			return true;
		}

		// For example, with a threshold of 500, 600 distinct values select the filter and 500 do
		// not.
		return size > HugeInConfig.inThreshold();
	}

	@Deprecated
	public static void optWithVariableTable(QFilter filter) {
		__alterInQFilter(filter, " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))", false);
	}

	public static void optWithVariableTable(QFilter filter, DBType dbType) {
		// 达梦添加别名
		String inSql = " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))";
		// On DM the table function gets the alias TV, and its column is qualified with it.
		if (TableVariableUtil.isDMDbType(dbType)) {
			inSql = " IN (SELECT TV.COLUMN_VALUE FROM UDT_INTTABLE(?) as TV)";
		}
		__alterInQFilter(filter, inSql, false);
	}

	/**
	 * The copy is taken before the new QParameter is attached, and its own parameter is cleared,
	 * so the SQL builder renders the column from the filter's earlier state. When removeParameter
	 * is true, no value list is bound.
	 */
	private static void __alterInQFilter(QFilter filter, String inSQL, boolean removeParameter) {
		Object value = filter.getValue();
		QFilter oldFilter = filter.copy();
		oldFilter.__setSelfDefinedQParameter(null);

		QParameter qp = new QParameter(filter.getProperty() + inSQL,
				removeParameter ? REMOVED_PARAMETER : new SqlParameter(value));
		// Runs when the SQL is built. It replaces the raw property name in the QParameter text
		// with the resolved column alias.
		qp.setSQLBuilder((sql, ctx) -> {
			PropertyField field = oldFilter.__getParsedProperty(ctx);
			if (oldFilter != null && !oldFilter.getProperty().equalsIgnoreCase(field.getAlias())) {
				oldFilter.toQParameter(ctx);
			}
			String propertyAlias = oldFilter.getPropertyAlias(ctx, oldFilter.__getParsedProperty(ctx));
			String cp = oldFilter.getCP();
			// For "not in", "t0.fid" becomes "t0.fid NOT " and is then trimmed, so the result is
			// "t0.fid NOT IN (...)".
			if ("not in".equalsIgnoreCase(cp.trim()))
				propertyAlias += " NOT ";
			return propertyAlias.trim() + inSQL;
		});
		filter.__setSelfDefinedQParameter(qp);
	}

	/**
	 * Returns null when the filter is not rewritten: it cannot become a join, its distinct count
	 * is at or under the threshold (the distinct set is then written back as its value), or temp
	 * tables are disallowed. Otherwise it masks the filter and returns the release handle with the
	 * join filter, and the caller must close the handle.
	 */
	public static Pair<AutoRelease, QFilter> optWithTemplateTableAsJoin(QFilter filter, QFilter rootFilter,
			DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache, DBType dbType,
			String fullObjName, QContext ctx) {

		// 不能转换JOIN
		if (!__canTransToJoin(filter, rootFilter))
			return null;

		Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());

		// 不需要
		if (noNullValueSet.size() <= HugeInConfig.inThreshold()) {
			// 顺便去重
			filter.__setValue(noNullValueSet);
			return null;
		}

		// 禁用临时表
		if (!ThreadReadWriteContext.isAllowUseTempTable()) {
			return null;
		}

		// Write mode is forced on the thread context before any temp table below is created or
		// filled.
		ThreadReadWriteContext.forceSetWriteMode();
		String joinProperty = filter.getProperty();

		// 尝试hint

		ShardingHintContext shc = tryHint(filter, noNullValueSet);

		// 建立table
		if (PKTempTableConfig.isNewVersion()) {
			// The new-version tables are joined through raw inner join SQL built by getInnerSql.
			// That SQL is passed through QFilterJoinSQLTransFunction before the original filter is
			// masked.
			AbstractPKTempTable table = __createNewVersionTempTable(filter, noNullValueSet, dbRoute, ctx);
			String innerJoinSql = getInnerSql(filter, ctx, table, fullObjName);
			QFilter joinFilter = QFilter.joinSQL(fullObjName, innerJoinSql, null);

			QFilterJoinSQLTransFunction function = new QFilterJoinSQLTransFunction();
			function.apply(joinFilter);
			filter.maskCurrent();

			DynamicObjectType dt;
			// A table reused within a transaction also gets a version property, matching the
			// fversion condition in getInnerSql.
			if (table.isReuseInTx()) {
				dt = __createDataEntityType(table.getName(), dbRoute.getRouteKey(), table.getVersionFieldName());
			} else {
				dt = __createDataEntityType(table.getName(), dbRoute.getRouteKey());
			}
			// The one-column entity type is cached under the table name so that the query can
			// resolve the joined table.
			entityTypeCache.put(table.getName(), dt);
			return new Pair<AutoRelease, QFilter>(createAutoRelease(table::close, shc), joinFilter);
		} else {
			kd.bos.db.temptable.pk.PKTempTable table = __createTempTable(filter, noNullValueSet, dbRoute, ctx);
			// The legacy table is joined on "<table>.id", which the registered entity type maps to
			// the column fid.
			QFilter joinFilter = QFilter.join(joinProperty, table.getTable() + ".id");
			// 替换原始filter
			filter.maskCurrent();

			DynamicObjectType dt = __createDataEntityType(table.getTable(), dbRoute.getRouteKey());
			entityTypeCache.put(table.getTable(), dt);
			return new Pair<AutoRelease, QFilter>(createAutoRelease(table::release, shc), joinFilter);
		}

	}

	/**
	 * close releases the table. onQueried ends only the hint context, so the hint can end once the
	 * query has run while the table stays until close.
	 */
	private static AutoRelease createAutoRelease(Closeable ac, ShardingHintContext shc) {
		return new AutoRelease() {
			@Override
			public void close() {
				ac.close();
			}

			@Override
			public void onQueried() {

				if (shc != null) {
					shc.close();
				}
			}
		};
	}

	/**
	 * A hint is tried only when the thread has no hint context yet and the first parsed field is
	 * the entity's primary key. It returns null when a context already exists, so the caller never
	 * closes a context it did not open.
	 */
	private static ShardingHintContext tryHint(QFilter filter, Set<Object> noNullValueSet) {
		ShardingHintContext shc = ShardingHintContext.get();
		if (shc == null) {
			if (!filter.__getParsedPropertyFields().isEmpty()) {
				PropertyField pf = filter.__getParsedPropertyFields().get(0);
				if (pf.getEntityType().getPrimaryKey() == pf.getPeropertyType()) {
					shc = ShardingHinter.tryHint(pf.getEntityType(), noNullValueSet.toArray());
					if (shc != null) {
						shc.set();
						return shc;
					}
				}
			}
		}

		return null;
	}

	private static boolean __canTransToJoin(QFilter filter, QFilter rootFilter) {
		if (filter.getCP() != null) {
			// Spaces are removed first, so "not  in" and "NOT IN" are both refused.
			String cp = filter.getCP().replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
			// not in 不转换为join
			if ("notin".equals(cp)) {
				return false;
			}
		}

		// The evaluator returns false only for this filter. Conversion is allowed only when
		// rootFilter.eval with this evaluator returns false.
		QFilterEvaluator evalor = f -> f != filter;
		return !rootFilter.eval(evalor);
	}

	/**
	 * 转成无null的集合
	 */
	private static Set<Object> __asNoNullValueSet(Object values) {
		// Accepts arrays (primitive ones included, through reflection), any Collection, or else
		// casts to Iterable. For example, {1, null, 1} becomes {1}.
		Set<Object> noNullValueSet = new HashSet<Object>();
		if (values.getClass().isArray()) {
			int size = Array.getLength(values);
			for (int i = 0; i < size; i++) {
				noNullValueSet.add(Array.get(values, i));
			}
		} else if (values instanceof Collection) {
			noNullValueSet.addAll((Collection<? extends Object>) values);
		} else {
			for (Object value : (Iterable<?>) values) {
				noNullValueSet.add(value);
			}
		}
		noNullValueSet.remove(null);
		return noNullValueSet;
	}

	private static kd.bos.db.temptable.pk.PKTempTable __createTempTable(QFilter filter, Set<Object> noNullValueSet,
			DBRoute dbRoute, QContext ctx) {
		kd.bos.db.temptable.pk.PKTempTable table;
		// The table type is chosen from the first element in HashSet order, so a mixed set is
		// typed by whichever element comes first. The set must not be empty; callers only reach
		// here with more values than the threshold.
		if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
			// 使用LONG型表
			table = kd.bos.db.temptable.pk.PKTempTable.createPKLong(dbRoute);
		} else {
			PropertyField pf = filter.__getParsedProperty(ctx);
			// For an expression, the field type is taken from the first field the expression
			// refers to.
			if (pf.isExpress()) {
				List<PropertyField> fields = new ArrayList<>(pf.getPropertySegExpress().getPropertyFields());
				pf = fields.get(0);
			}
			// Fields that are neither the entity primary key nor a complex property use the
			// big-string table. Primary-key and complex fields use the string table.
			if (pf.getPeropertyType() != pf.getEntityType().getPrimaryKey()
					&& !(pf.getPeropertyType() instanceof IComplexProperty)) {
				// 普通字段, 字符类型
				table = kd.bos.db.temptable.pk.PKTempTable.createPKBigString(dbRoute);
			} else {
				// 基础资料主键字段, 字符类型
				table = kd.bos.db.temptable.pk.PKTempTable.createPKString(dbRoute);
			}
		}
		table.insert(noNullValueSet);
		return table;
	}

	private static AbstractPKTempTable __createNewVersionTempTable(QFilter filter, Set<Object> noNullValueSet,
			DBRoute dbRoute, QContext ctx) {
		AbstractPKTempTable table;
		if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
			// 使用LONG型表
			table = PKTempTableServiceFactory.getService(dbRoute).createPKLong(true);
		} else {
			PropertyField pf = filter.__getParsedProperty(ctx);
			if (pf.isExpress()) {
				List<PropertyField> fields = new ArrayList<>(pf.getPropertySegExpress().getPropertyFields());
				pf = fields.get(0);
			}
			if (pf.getPeropertyType() != pf.getEntityType().getPrimaryKey()
					&& !(pf.getPeropertyType() instanceof IComplexProperty)) {
				// 普通字段, 字符类型
				int maxStringLength = 0;
				for (Object o : noNullValueSet) {
					if (o instanceof String) {
						maxStringLength = Math.max(((String) o).length(), maxStringLength);
					}
				}
				// For example, if the longest value has 300 characters and the configured length
				// is 255, a hint for 300 is opened. The try block scopes the hint to the create
				// call only.
				if (maxStringLength > PKTempTableConfig.getConfigurationBigStringLength()) {
					try (PKTempTableHint ignored = PKTempTableHints.newHint(maxStringLength)) {
						table = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
					}
				} else {
					table = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
				}
			} else {
				// 基础资料主键字段, 字符类型
				table = PKTempTableServiceFactory.getService(dbRoute).createPKString(true);
			}
		}
		table.insert(noNullValueSet);
		return table;
	}

	/**
	 * Builds a one-column entity named after the table: property id mapped to column fid as
	 * primary key, on the query's route key.
	 */
	private static DynamicObjectType __createDataEntityType(String name, String dbRouteKey) {
		DynamicObjectType dt = new DynamicObjectType();
		dt.setName(name);
		dt.setAlias(name);
		dt.setDBRouteKey(dbRouteKey);

		DynamicSimpleProperty pid = new DynamicSimpleProperty();
		pid.setAlias("fid");
		pid.setName("id");
		pid.setPrimaryKey(true);

		dt.getProperties().add(pid);
		return dt;
	}

	private static DynamicObjectType __createDataEntityType(String name, String dbRouteKey,
			String tempTableVersionFieldName) {
		DynamicObjectType dt = new DynamicObjectType();
		dt.setName(name);
		dt.setAlias(name);
		dt.setDBRouteKey(dbRouteKey);

		DynamicSimpleProperty pid = new DynamicSimpleProperty();
		pid.setAlias("fid");
		pid.setName("id");
		pid.setPrimaryKey(true);

		dt.getProperties().add(pid);
		// The version property maps to the lowercased version column name and is added only while
		// the new-version configuration is on.
		if (PKTempTableConfig.isNewVersion()) {
			DynamicSimpleProperty pversion = new DynamicSimpleProperty();
			pversion.setAlias(tempTableVersionFieldName.toLowerCase());
			pversion.setName("version");
			dt.getProperties().add(pversion);
		}
		return dt;
	}

	/**
	 * Unlike the join rewrite, this one has no __canTransToJoin check, so it also handles "not
	 * in". It returns null in the same threshold and disallowed-temp-table cases. The filter's
	 * values move into the temp table, and only its table name appears in the SQL.
	 */
	public static AutoRelease optWithTemplateTableAsSubQuery(QFilter filter, DBRoute dbRoute, QContext ctx) {
		Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());

		// 不需要
		if (noNullValueSet.size() <= HugeInConfig.inThreshold()) {
			// 顺便去重
			filter.__setValue(noNullValueSet);
			return null;
		}

		// 禁用临时表
		if (!ThreadReadWriteContext.isAllowUseTempTable()) {
			return null;
		}

		ThreadReadWriteContext.forceSetWriteMode();

		ShardingHintContext shc = tryHint(filter, noNullValueSet);

		// 建立table
		if (PKTempTableConfig.isNewVersion()) {
			AbstractPKTempTable table = __createNewVersionTempTable(filter, noNullValueSet, dbRoute, ctx);
			String inSQL = " IN (SELECT FID FROM " + table.getName() + ")";
			// A reused table can hold rows of several versions. For version 3 the subquery becomes
			// "... WHERE <version column> = 3", which keeps out rows stored under other versions.
			if (table.isReuseInTx()) {
				inSQL = " IN (SELECT FID FROM " + table.getName() + " WHERE " + table.getVersionFieldName() + " = "
						+ table.getVersion() + ")";
			}
			__alterInQFilter(filter, inSQL, true);
			return createAutoRelease(table::close, shc);
		} else {
			kd.bos.db.temptable.pk.PKTempTable table = __createTempTable(filter, noNullValueSet, dbRoute, ctx);
			__alterInQFilter(filter, " IN (SELECT FID FROM " + table.getTable() + ")", true);
			return createAutoRelease(table::release, shc);
		}
	}

	/**
	 * Builds SQL of the form "inner join T t2 on t0.fid=t2.fid", where t0 is the owner alias and
	 * fid is the joined field's column. When the field has no entity alias, the owner comes from
	 * its full object name, with "_L" added for multi-language fields and "_<group>" for fields in
	 * a table group.
	 */
	private static String getInnerSql(QFilter filter, QContext ctx, AbstractPKTempTable table, String sqlObjectName) {
		PropertyField propertyField = filter.__getParsedProperty(ctx);
		String joinField = propertyField.getField();
		String ownerAlias;
		if (StringUtils.isEmpty(propertyField.getEntityAlias())) {
			String fullObjectName = propertyField.getFullObjectName();
			// For example, "root.entry" gives the root name "root".
			int index = fullObjectName.indexOf(".");
			String rootName = fullObjectName;
			if (index != -1) {
				rootName = fullObjectName.substring(0, index);
			}
			IDataEntityProperty propertyType = QueryUtils.getPropertyType(propertyField, filter, ctx, rootName,
					fullObjectName);
			if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
					&& (!ORMConfiguration.useSingleLang() || !propertyField.isGLField())) {
				ownerAlias = ctx.getSimpleEntityAlias(fullObjectName + "_L");
			} else {
				String tableGroup = null == propertyType ? "" : propertyType.getTableGroup();
				if (tableGroup != null && tableGroup.length() > 0) {
					ownerAlias = ctx.getSimpleEntityAlias(fullObjectName + "_" + tableGroup);
				} else {
					ownerAlias = ctx.getSimpleEntityAlias(fullObjectName);
				}
			}
		} else {

			String fullObjectName = propertyField.getEntityAlias();
			// 带出字段根据id过滤时 关联表过滤
			if (ORMConfig.ALIAS_NEW.getBoolean()) {
				IDataEntityProperty peropertyType = propertyField.getPeropertyType();
				if (peropertyType != null && !ORMConfiguration.isEntryEntityType(peropertyType.getParent())) {
					if (peropertyType instanceof DynamicSimpleProperty) {
						DynamicSimpleProperty simpleProperty = (DynamicSimpleProperty) (peropertyType);
						if (simpleProperty.isPrimaryKey()) {
							String fullName = propertyField.getFullName();
							int index = fullName.lastIndexOf(".");
							if (index != -1) {
								fullName = fullName.substring(0, index);
								if (!fullName.equalsIgnoreCase(sqlObjectName)) {
									index = fullName.lastIndexOf(".");
									if (index != -1) {
										String joinFieldName = fullName.substring(index + 1);
										fullName = fullName.substring(0, index);
										String rootName = ctx.getMainEntityItem().getFullObjectName();
										if (fullName.equals(rootName)) {
											fullObjectName = fullName;
										} else {
											// A path that does not start with the root entity name
											// gets the root name prepended.
											if (!fullName.startsWith(rootName + ".")) {
												fullObjectName = rootName + "." + fullName;
											} else {
												fullObjectName = fullName;
											}
										}
										EntityItem entityItem = ctx.getEntityItem(fullObjectName);
										joinField = entityItem.getPropertyItem(joinFieldName).getPropertyType()
												.getAlias();
										String group = entityItem.getPropertyItem(joinFieldName).getPropertyType()
												.getTableGroup();
										if (Strings.isNotEmpty(group)) {
											fullObjectName += "_" + group;
										}
									}
								}
							}
						}
					}
				}
			}
			ownerAlias = ctx.getSimpleEntityAlias(fullObjectName);

		}
		String simpleEntityAlias = ctx.getSimpleEntityAlias(table.getName());

		String innerJoinSQL;
		// For an expression property, the rendered expression SQL becomes the left side of the
		// join condition instead of owner.field.
		if (propertyField.isExpress()) {
			String sql = filter.getPropertyAlias(ctx, filter.__getParsedProperty(ctx));
			innerJoinSQL = "inner join " + table.getName() + " " + simpleEntityAlias + " on " + sql + "="
					+ simpleEntityAlias + ".fid";
		} else {
			innerJoinSQL = "inner join " + table.getName() + " " + simpleEntityAlias + " on " + ownerAlias + "."
					+ joinField + "=" + simpleEntityAlias + ".fid";
		}
		// For example, version 3 adds " and t2.fversion=3", which keeps the join to this use's
		// rows of a reused table.
		if (table.isReuseInTx()) {
			innerJoinSQL = innerJoinSQL + " and " + simpleEntityAlias + ".fversion=" + table.getVersion();
		}
		return innerJoinSQL;
	}

}
