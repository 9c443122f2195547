/*
 * Rewrites a QFilter in place so that OR conditions naming objects in other databases can run in
 * one main query. The entry method first checks that OR nests exist and that the objects they
 * touch do not all share the root's database; failures there are logged and leave the filter
 * unchanged. It then groups each filter whose object lives in another database under that object's
 * full name. For each group it queries the key values matching the condition in that database and
 * turns the condition into "reference in (ids)", walking up the reference path until it reaches an
 * object the root's database can join. A condition that finds no rows becomes "1 != 1".
 */
package kd.bos.orm.query.crossdb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;

/**
 * Stateless holder of static helpers; every pass works only on the QFilter objects and the configs
 * map handed in by the caller.
 */
public class CrossDBORQuery {

    /**
     * Shared zero-length result that parseIds returns when a query finds no rows.
     */
    private static final Object[] emptyIds = new Object[]{};

    private static final Log logger = LogFactory.getLog(CrossDBORQuery.class);

    /**
     * Mutates filter and its nests in place and returns nothing. The configs map starts empty and
     * is handed to isExistsCrossDBOR and then to every later same-database check.
     */
    public static void tranferFilterForCrossDBOR(QContext ctx, String rootObjName, QFilter filter) {
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        boolean existsCrossDBOR;
        try {
            existsCrossDBOR = isExistsCrossDBOR(ctx, rootObjName, filter, configs);
        } catch (Exception e) {
            logger.error("judge cross db or error", e);
            return;
        }
        if (!existsCrossDBOR) {
            return;
        }
        logger.info("跨库or的QFilter为:" + filter.toSerializedString());
        // Keys are full object names such as "root.customer.group". Only filters whose objects
        // cannot share the root's database get an entry.
        Map<String, List<QFilter>> groupQFilterByFullObjectName = groupQFilterByFullObjectName(ctx, rootObjName, filter, configs);
        queryInDB(ctx, groupQFilterByFullObjectName, rootObjName, configs);

    }

    /**
     * Resolves every grouped filter to key values by querying the database of its object, and
     * rewrites it into an "in" condition one level up. It recurses while the rewritten property
     * still points into another database. The rewritten QFilter objects are the nests of the
     * caller's filter, so these changes reach the main query.
     */
    private static void queryInDB(QContext ctx, Map<String, List<QFilter>> groupFilter, String rootName, Map<String, Set<DBConfig>> configs) {
        if (groupFilter == null || groupFilter.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<QFilter>> next : groupFilter.entrySet()) {
            String fullObjectName = next.getKey();
            List<QFilter> filters = next.getValue();
            // Group keys carry the root name as their first segment, so they look up the same way
            // the main query's entity items do.
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            if (entityItem == null) {
                throw new IllegalArgumentException(" the entity  " + fullObjectName + " not exists");
            }
            IDataEntityType dt = entityItem.entityType;
            // Entry entities are climbed to their bill so the lookup runs on the bill's database
            // route.
            DBRoute dbRoute = getDBroute(dt);
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                filter.toQParameter(ctx);
                dt = entityItem.entityType;
                // Full-text conditions are first turned into ordinary filters by handFtlike, which
                // runs its own recursion.
                if ("ftlike".equals(filter.getCP()) || "match".equals(filter.getCP())) {
                    handFtlike(ctx, filter, configs);
                    continue;
                }
                Object filterValue = filter.getValue();
                // Conditions on multi-type base data resolve level by level against each entity's
                // own route, not this group's route.
                if (filterValue instanceof MultiBaseDataFilterValue) {
                    handMultiTypeBasedata(ctx, filter);
                    continue;
                }
                // Only the last path segment names a property of this object, e.g.
                // "customer.group.number" gives property "number" and index at the "n".
                String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootName);
                int index = filterProperty.lastIndexOf(".") + 1;
                String property = filterProperty.substring(index);
                IDataEntityProperty dp = dt.getProperties().get(property); // 属性本身
                String field = ORMUtil.getField(dp);
                String pk;
                // The configured flag decides whether ids are read from the relation key or from
                // the primary key of this object.
                if (ORMConfig.TEMP_CROSSOR_PK.getBoolean()) {
                    pk = ORMUtil.getRelationKey(dt, entityItem);
                } else {
                    pk = ORMUtil.getPrimaryKey(dt);
                }

                // A condition already on the key needs no lookup here. Cutting the last segment
                // turns "customer.group.id" into "customer.group", the reference field that holds
                // the same ids.
                if (field.equals(pk)) {
                    filter.__setProperty(filterProperty.substring(0, index - 1));
                    int lastDotIndex = filter.getProperty().lastIndexOf(".");
                    // With no dot left, or on an object in the root's database (an entry), the
                    // property can run in the main query as it is.
                    if (lastDotIndex < 0 || isSameDB(filter.getProperty(), rootName, configs)) {
                        continue;
                    }
                    Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                    List<QFilter> list = new ArrayList<>();
                    list.add(filter);

                    // The parent object of "root.customer.group" is "root.customer". The same
                    // filter is then resolved one level up.
                    int objectLastDotIndex = fullObjectName.lastIndexOf(".");
                    newgroupFilter.put(fullObjectName.substring(0, objectLastDotIndex), list);

                    queryInDB(ctx, newgroupFilter, rootName, configs);
                    continue;
                }
                // Runs the condition in this object's database and rewrites the filter to the
                // reference that points here.
                Object[] result = query(property, pk, field, dp, filter, ctx, dbRoute, dt);
                handleContinue(fullObjectName, filter, result, rootName, ctx, configs);

            }

        }

    }

    /**
     * Builds "SELECT pk FROM table WHERE field cp (?...)" for one non-localized condition and
     * returns the distinct key values found. Numbers come back as Long unless the entity's primary
     * key type is String.
     */
    private static Object[] getResult(String pk, String field, IDataEntityProperty dp, QFilter filter, QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        StringBuilder sql = new StringBuilder(128);
        sql.append("/*ORM*/ ")
                .append("SELECT ")
                .append(pk)
                .append(" FROM ")
                .append(getTable(dp))
                .append(" WHERE ");

        List<Object> plist = new LinkedList<>();

        //处理空白字符的值
        if (filter.getValue() instanceof QEmptyValue) {

            // A blank-value condition is rendered by the filter's own SQL generation on a copy,
            // and the table alias is then removed, because this query reads a single table without
            // aliases.
            QFilter copyFilter = filter.__copy(false);

            QParameter qParameter = copyFilter.toQParameter(ctx);

            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();

            // The alias is the text before the first dot, with any leading brackets cut at the
            // last "(", e.g. "((T3.FNAME" gives "T3".
            int index = parameterSql.indexOf(".");

            String alias = parameterSql.substring(0, index);
            if (alias.startsWith("(")) {
                int lastBracketIndex = alias.lastIndexOf("(");
                alias = alias.substring(lastBracketIndex + 1);
            }

            // "(T11.FID = ''  or T11.FID is null or length(T11.FID) = 0)"
            // ==> FID = ''  or FID is null or length(FID) = 0
            parameterSql = parameterSql.replace(alias + ".", "");
            sql.append(parameterSql);

            // Parameters produced for the copied filter are bound in their original order.
            for (int i = 0; i < parameters.length; i++) {
                plist.add(parameters[i]);
            }

        } else {
            // An "in" list is written by SqlBuilder.appendIn, so this branch returns without the
            // placeholder and escape handling below.
            if ("in".equals(filter.getCP())) {
                //处理in为空集合的情况
                Object[] params = getParams(filter.getValue());
                // "in" with no values can match nothing, so no query is sent.
                if (params.length == 0) {
                    return new Object[0];
                }
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("/*ORM*/ ")
                    .append("SELECT ")
                    .append(pk)
                    .append(" FROM ")
                    .append(getTable(dp))
                    .append(" WHERE ");

                sqlBuilder.appendIn(field, params);
                return DB.query(dbRoute, sqlBuilder, rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
            } else if ("not in".equals(filter.getCP())) {
                //处理notin为空集合的情况
                Object[] params = getParams(filter.getValue());
                // "not in" with no values excludes nothing, so every key of the table is returned
                // through the condition "1=1".
                if (params.length == 0) {
                    sql.append("1=1");
                    return DB.query(dbRoute, sql.toString(), plist.toArray(),
                        rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
                }
            }

            QFilterHint qFilterHint = filter.getQFilterHint();
            // Contains, starts-with and ends-with hints become the entity's LIKE operator, and
            // not-contains its NOT LIKE operator. Other conditions keep the filter's own operator,
            // a non-empty "not in" among them.
            if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
                sql.append(field).append(' ').append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isNotContains(qFilterHint)) {
                sql.append(field).append(' ').append(ORMUtil.getNotLikeCP(dt));
            } else {
                sql.append(field).append(" ").append(filter.getCP());
            }

            // Placeholders are built from the original value, so fuzzy hints can be turned into a
            // pattern there.
            joinQuestionMark(sql, filter.getOriginValue(), plist, filter, dt);

            // A fuzzy pattern always gets the escape clause. A plain "like" gets it only when
            // ORMUtil.isEffective holds for the entity, and then its values are escaped first.
            if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equalsIgnoreCase(filter.getCP())) {
                if (ORMUtil.isEffective(dt)) {
                    // Every bound value is cast to String here, so a plain "like" must carry
                    // string values.
                    for (int i = 0; i < plist.size(); i++) {
                        plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
                    }
                    sql.append(ORMUtil.addEscapeClause(dt));
                }
            }


        }

        // parseIds drops duplicates, so the result order does not follow the table rows.
        return DB.query(dbRoute, sql.toString(), plist.toArray(), rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));

    }

    /**
     * Turns a filter value into a flat array: collections and arrays are spread, a multi-type base
     * data value is unwrapped, and anything else becomes a one-element array.
     */
    private static Object[] getParams(Object value) {
        Object[] params;
        if (value instanceof Collection) {
            params = ((Collection<?>) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                params = ((Collection<?>) originValue).toArray();
            } else {
                params = new Object[]{originValue};
            }
        } else {
            params = new Object[]{value};
        }
        return params;
    }


    /**
     * Same lookup as getResult for a localized property, read from the entity's language table.
     * Rows are limited to the language of the current ORM hint, and the query runs on the entity's
     * own route key.
     */
    private static Object[] getResultLang(IDataEntityType dt, QFilter filter, String propertyName, String pk, String field, QContext ctx) {
        String mainTable = dt.getAlias(); // 主表的表名
        ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get(DynamicLocaleProperty.NAME);
        String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias();
        String langTable = localeProperty.getItemType()
                .getAlias(); // 语言表的表名
        // A non-empty table group is appended to both table names, e.g. "T_BD" with group "L"
        // becomes "T_BD_L".
        String tableGroup = localeProperty.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable = mainTable + '_' + tableGroup;
            langTable = langTable + '_' + tableGroup;
        }

        StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();

        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String langTableWithAlias = langTable + " " + langTableAlias + " ";

        // Main and language rows are joined on the primary key column, which both tables carry
        // under the same name.
        String joinField = dt.getPrimaryKey().getAlias(); // 主键字段名
        String langField = langTableAlias + "." + field;

        // For this property type the key comes from the main table A, with the language row
        // left-joined, so main rows without a language row still reach the WHERE clause.
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)) {
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(pk)
                    .append(" FROM ")
                    .append(mainTableWithAlias).append(" LEFT JOIN ").append(langTableWithAlias).append(" ON ")
                    .append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias).append('.').append(joinField)
                    .append(" AND ")
                    .append(langTableAlias).append('.').append(localeField).append(" =? ")
                    .append(" WHERE ")
                    .append(" (");
            field = langField;
        } else {
            // Otherwise only the language table B is read and the key is taken from its rows.
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.').append(pk)
                    .append(" FROM ")
                    .append(langTableWithAlias)
                    .append(" WHERE ")
                    .append(langTableAlias).append('.').append(localeField).append(" =? ")
                    .append(" AND (");
            field = langField;
        }

        // The language is always the first bound value, ahead of the condition's own parameters.
        plist.add(ctx.getORMHint().getLang().toString());

        // 处理空白字符的值
        if (filter.getValue() instanceof QEmptyValue) {

            // For "=" a blank matches NULL, the empty string or a single space; any other operator
            // asks for a value that is not null and not a single space.
            if ("=".equals(filter.getCP())) {
                sql.append(langField).append(" IS NULL OR ").append(langField).append("='' OR ").append(langField).append("=?");
            } else {
                sql.append(field)
                        .append(" ");
                sql.append("is not null and ").append(field).append("!=").append("?");
            }
            sql.append(")");
            plist.add(" ");
        } else {

            // The same empty-list rules as getResult apply. Here an empty "not in" must also close
            // the bracket opened after the locale condition.
            if ("in".equals(filter.getCP())) {
                //处理in为空集合的情况
                Object[] params = getParams(filter.getValue());
                if (params.length == 0) {
                    return new Object[0];
                }
            }
            if ("not in".equals(filter.getCP())) {
                //处理notin为空集合的情况
                Object[] params = getParams(filter.getValue());
                if (params.length == 0) {
                    sql.append("1=1)");
                    return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
                        rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
                }
            }

            // field now holds "B.<column>", so the condition always targets the language table.
            sql.append(field)
                    .append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isNotContains(qFilterHint)) {
                sql.append(ORMUtil.getNotLikeCP(dt));
            } else {
                sql.append(filter.getCP());
            }


            // The condition's values follow the language parameter in plist.
            joinQuestionMark(sql, filter.getOriginValue(), plist, filter, dt);

            if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equalsIgnoreCase(filter.getCP())) {
                if (ORMUtil.isEffective(dt)) {
                    // Escaping starts at index 1 so the language value at index 0 is bound
                    // unchanged.
                    for (int i = 1; i < plist.size(); i++) {
                        plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
                    }
                    sql.append(ORMUtil.addEscapeClause(dt));
                }
            }

            sql.append(" )");
        }

        // Closing " )" pairs with the "(" opened after WHERE or AND above.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
                rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * Appends a bracketed list of placeholders and adds the matching values to plist. It writes
     * nothing for "is null" and "is not null", which take no parameter.
     */
    private static void joinQuestionMark(StringBuilder sql, Object value, List<Object> plist, QFilter filter, IDataEntityType dt) {
        String cp = filter.getCP();
        if ("is not null".equals(cp) || "is null".equals(cp)) {
            return;
        }
        sql.append(" (");
        Object[] params;
        if (value instanceof Collection) {
            params = ((Collection<?>) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                params = ((Collection<?>) originValue).toArray();
            } else {
                // A single fuzzy value is wrapped into a pattern by ORMUtil; values taken from
                // collections are bound as they are.
                if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                    params = new Object[]{ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(originValue), dt)};
                } else {
                    params = new Object[]{originValue};
                }
            }
        } else if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
            params = new Object[]{ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(value), dt)};
        } else {
            params = new Object[]{value};
        }
        // Every placeholder except the last gets a comma, e.g. three values give " (?,?,? )".
        for (int i = 0; i < params.length; i++) {
            if (params.length == 1 || i >= params.length - 1) {
                sql.append("?");
            } else {
                sql.append("?,");
            }
            plist.add(params[i]);
        }
        sql.append(" )");
    }

    /**
     * Records the object path of one filter's property in curFullObjNames, or the root name when
     * the property has no dot. It adds that path and each shorter prefix to allFullObjNames. For
     * "customer.group.name", cur gets "customer.group" and all gets "customer.group" and
     * "customer".
     */
    private static void addFullObjectName(QContext ctx, QFilter filter, Set<String> allFullObjNames, Set<String> curFullObjNames, String rootObjectName) {
        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjectName);
        int filterDotIndex = filterProperty.lastIndexOf(".");
        // A dot at index 0 is treated like no dot, so the root name is recorded.
        if (filterDotIndex > 0) {
            curFullObjNames.add(filterProperty.substring(0, filterDotIndex));
        } else {
            curFullObjNames.add(rootObjectName);
        }
        int index = filterProperty.lastIndexOf(".");
        if (index <= 0) {
            return;
        }
        String fullObj = filterProperty.substring(0, index);
        allFullObjNames.add(fullObj);
        filterProperty = fullObj;
        // Each pass cuts one segment, until no dot is left past the first character.
        while ((index = filterProperty.lastIndexOf(".")) > 0) {
            String subFullObjectName = filterProperty.substring(0, index);
            allFullObjNames.add(subFullObjectName);
            filterProperty = subFullObjectName;
        }
    }

    /**
     * 整个过滤条件中，是否存在or条件，且不在同一个库查询
     */
    private static boolean isExistsCrossDBOR(QContext ctx, String rootObjectName, QFilter filter, Map<String, Set<DBConfig>> configs) {

        // Disabled by configuration, nothing is rewritten.
        if (!ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
            logger.info("cross db or not open ,if want to support ,please config the parameter 'orm.enable.crossdbor=true'");
            return false;
        }

        Set<String> allFullObjNames = new HashSet<>();

        Set<String> curFullObjNames = new HashSet<>();

        allFullObjNames.add(rootObjectName);
        addFullObjectName(ctx, filter, allFullObjNames, curFullObjNames, rootObjectName);

        // Nests are read with getNests(true); the same call is used when grouping, so both passes
        // see the same set of nested filters.
        List<QFilter.QFilterNest> nests = filter.getNests(true);

        boolean existsOR = false;
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFi = nest.getFilter();
            addFullObjectName(ctx, nestFi, allFullObjNames, curFullObjNames, rootObjectName);
            // A single nest that is not joined by AND is enough to count as an OR.
            if (!nest.isAnd()) {
                existsOR = true;
            }

        }

        if (!existsOR) {
            return false;
        }

        // When all conditions name one object, a single database serves the query.
        if (curFullObjNames.size() <= 1) {
            return false;
        }
        // The object names, the root and every prefix, are checked by ORMUtil, which also receives
        // the configs map that the later same-database checks read.
        return ORMUtil.isExistsCrossDB(ctx, rootObjectName, configs, allFullObjNames);
    }

    /**
     * Picks out the top filter and each nest whose property leaves the main entity and cannot
     * share its database. The result keys are the root name plus the object path of the property.
     * Filters on the same object are collected in one list, in nest order.
     */
    private static Map<String, List<QFilter>> groupQFilterByFullObjectName(QContext ctx, String rootObjectName, QFilter filter, Map<String, Set<DBConfig>> configs) {

        Map<String, List<QFilter>> map = new HashMap<>();

        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjectName);

        // Properties without a dot belong to the main entity and stay in the main query.
        if (!isPropertyOfMainEntity(filterProperty)) {
            if (!isSameDB(filterProperty, rootObjectName, configs)) {
                List<QFilter> mapFilters = new ArrayList<>();
                mapFilters.add(filter);
                int index = filterProperty.lastIndexOf(".");
                // For "customer.group.number" under root "bill" the key is "bill.customer.group".
                String key = rootObjectName + "." + filterProperty.substring(0, index);
                // A multi-type base data value is grouped under its join property instead of its
                // path.
                if (filter.getValue() instanceof MultiBaseDataFilterValue) {
                    MultiBaseDataFilterValue multiBaseDataVale = (MultiBaseDataFilterValue) filter.getValue();
                    key = rootObjectName + "." + multiBaseDataVale.getJoinProperty();

                }
                map.put(key, mapFilters);

            }

        }

        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = ORMUtil.getFilterProperty(ctx, nestFilter, rootObjectName);
            if (isPropertyOfMainEntity(nestFilterProperty)) {
                //是主实体的属性
                continue;
            }
            if (isSameDB(nestFilterProperty, rootObjectName, configs)) {
                continue;
            }
            int index = nestFilterProperty.lastIndexOf(".");
            String nestFilterFullObjectName = rootObjectName + "." + nestFilterProperty.substring(0, index);
            if (nestFilter.getValue() instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multiBaseDataVale = (MultiBaseDataFilterValue) nestFilter.getValue();
                nestFilterFullObjectName = rootObjectName + "." + multiBaseDataVale.getJoinProperty();

            }
            // Nests on one object share a list; the top filter, when present, is always first in
            // its list.
            List<QFilter> filters = map.get(nestFilterFullObjectName);
            if (filters == null) {
                filters = new ArrayList<>();
                map.put(nestFilterFullObjectName, filters);
            }
            filters.add(nestFilter);
        }
        return map;

    }

    /**
     * True when the property path has no dot, i.e. names a field of the root entity itself.
     */
    private static boolean isPropertyOfMainEntity(String property) {
        return !property.contains(".");
    }

    /**
     * Walks every object prefix of the property, longest first, and requires that each can share a
     * database with the root. Either side missing from configs counts as a different database. A
     * property without a dot is always the same database.
     */
    private static boolean isSameDB(String property, String rootObjectName, Map<String, Set<DBConfig>> configs) {
        while (true) {
            int index = property.lastIndexOf(".");
            if (index == -1) {
                return true;
            }
            String subEntityKey = rootObjectName + "." + property.substring(0, index);
            // Configs are keyed by full object name, so each prefix gets the root name in front of
            // it.
            Set<DBConfig> dbConfigs = configs.get(rootObjectName);
            Set<DBConfig> propertyConfigs = configs.get(subEntityKey);
            if (dbConfigs == null) {
                return false;
            }
            if (propertyConfigs == null) {
                return false;
            }
            // Every pairing of the root's configs with the object's configs must be shareable; one
            // failing pair ends the check.
            for (DBConfig config : dbConfigs) {
                for (DBConfig innerConfig : propertyConfigs) {
                    if (!config.canSharing(innerConfig)) {
                        return false;
                    }
                }
            }
            property = property.substring(0, index);

        }

    }

    /**
     * Table of the entity that owns the property, with its table group as a suffix, e.g. "T_BD"
     * and group "A" give "T_BD_A".
     */
    private static String getTable(IDataEntityProperty dp) {
        String table = dp.getParent().getAlias(); // 数据实体表的表名
        String tableGroup = dp.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            table = table + '_' + tableGroup;
        }
        return table;
    }

    /**
     * Reads column 1 of every row into a set, so repeated keys collapse to one. Values are read as
     * long when isNumber is set, else as strings.
     */
    private static Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
        Set<Object> list = new HashSet<>();
        if (isNumber) {
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
        } else {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        // empty query
        if (list.size() == 0) {
            // No rows gives the shared empty array rather than a new one.
            return emptyIds;
        }
        Object[] ret = new Object[list.size()];
        int i = 0;
        for (Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }

    /**
     * Turns a full-text condition into an ordinary filter through QMatches and copies its
     * property, operator and value onto the original filter. The copied filter is then resolved
     * through queryInDB when its property has a dot.
     */
    private static void handFtlike(QContext ctx, QFilter filter, Map<String, Set<DBConfig>> configs) {
        String rootObjName = ctx.getMainEntityItem().getFullObjectName();
        QParameter qParameter = QMatches.toQParameter(ctx, rootObjName, new Object(), filter);
        QFilter matchTransferQFilter = qParameter.getMatchTransferQFilter();
        boolean hasParameter = hasParameter(matchTransferQFilter.getValue());
        filter.maskCurrent();
        if (hasParameter) {
            // With a fuzzy hint the original value and the hint are copied, so placeholder
            // building can form the pattern from them.
            if (ORMUtil.isFuzzyQuery(matchTransferQFilter.getQFilterHint())) {
                filter.__setProperty(matchTransferQFilter.getProperty());
                filter.__setCP(matchTransferQFilter.getCP());
                filter.__setValue(matchTransferQFilter.getOriginValue());
                filter.setQFilterHint(matchTransferQFilter.getQFilterHint());
            } else {
                filter.__setProperty(matchTransferQFilter.getProperty());
                filter.__setCP(matchTransferQFilter.getCP());
                filter.__setValue(matchTransferQFilter.getValue());
            }


            int lastDotIndex = filter.getProperty().lastIndexOf(".");
            // A property on the root needs no lookup and stays in the main query.
            if (lastDotIndex == -1) {
                return;//没有相关子查询，单库搜索不用处理
            }

            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            // The group key puts the root name in front of the object path, in the form queryInDB
            // expects.
            newgroupFilter.put(rootObjName + "." + filter.getProperty().substring(0, lastDotIndex), list);

            queryInDB(ctx, newgroupFilter, rootObjName, configs);

        } else {
            // No search terms leaves the condition as "1 != 1", which matches no row.
            filter.__setProperty("1");
            filter.__setCP("!=");
            filter.__setValue(1);
        }
    }


    /**
     * Counts the values through QFilterUtil. When counting fails, the error is logged and any
     * non-null value counts as present.
     */
    private static boolean hasParameter(Object value) {
        try {
            return QFilterUtil.getValueSize(value) > 0;
        } catch (Exception e) {
            logger.error("hasParameter error", e);
            return value != null;
        }
    }

    /**
     * Rewrites the filter to "in" on the reference that leads to fullObjectName, dropping the root
     * name, e.g. "bill.customer.group" gives "customer.group in (ids)". It recurses while that
     * reference still lies in another database.
     */
    private static void handleContinue(String fullObjectName, QFilter filter, Object[] result, String rootName, QContext ctx, Map<String, Set<DBConfig>> configs) {

        int propertyIndex = fullObjectName.indexOf(".");
        String newProperty = fullObjectName.substring(propertyIndex + 1);
        filter.__setProperty(newProperty);
        filter.__setCP("in");
        // With no ids the condition cannot hold, so it becomes "1 != 1" below instead of an empty
        // "in".
        if (result != null && result.length > 0) {
            filter.__setValue(result);
            int dotIndex = newProperty.lastIndexOf(".");
            if (dotIndex > -1) {
                // A reference reachable from the root's database can be joined by the main query,
                // so the walk stops here.
                if (isSameDB(newProperty, rootName, configs)) {
                    return;
                }

                // The next level is the parent object, e.g. "bill.customer", and its lookup is run
                // against the ids just found.
                int lastDotIndex = fullObjectName.lastIndexOf(".");
                Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                List<QFilter> list = new ArrayList<>();
                list.add(filter);
                newgroupFilter.put(fullObjectName.substring(0, lastDotIndex), list);
                queryInDB(ctx, newgroupFilter, rootName, configs);
            }

        } else {
            filter.__setValue(1);
            filter.__setProperty("1");
            filter.__setCP("!=");
        }
    }

    /**
     * Entry entity types are climbed through their parents until a non-entry type is reached, and
     * its route key decides the database.
     */
    private static DBRoute getDBroute(IDataEntityType dt) {
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        return DBRoute.of(billRootDT.getDBRouteKey());
    }


    /**
     * Picks the lookup for one condition. Localized properties go to the language table, except GL
     * properties when the single-language mode is on, which read the main table like ordinary
     * fields.
     */
    public static Object[] query(String property, String pk, String field, IDataEntityProperty dp, QFilter filter, QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        Object[] result;
        if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, property)) {
                result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
            } else {
                result = getResultLang(dt, filter, property, pk, field, ctx);
            }
        } else {
            result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
        }
        return result;
    }

    /**
     * Resolves a multi-type base data condition one path level per pass, each in that level's own
     * database. It ends on the value's join property once it reaches the top or a key field.
     */
    private static void handMultiTypeBasedata(QContext ctx, QFilter filter) {
        MultiBaseDataFilterValue filterValue = (MultiBaseDataFilterValue) filter.getValue();

        // For "customer.group.number" the first pass finds group ids, the next finds customer ids
        // with those groups, and the property ends as the join property.
        do {
            String filterProperty = filter.getProperty();
            int index = filterProperty.lastIndexOf(".");
            if (index == -1) {
                filter.__setProperty(filterValue.getJoinProperty());
                return;
            }
            EntityItem entityItem = ctx.getEntityItem(filterProperty.substring(0, index));
            IDataEntityType dt = entityItem.entityType;
            String property = filterProperty.substring(index + 1);
            IDataEntityProperty dp = dt.getProperties().get(property); // 属性本身
            String field = ORMUtil.getField(dp);
            String pk;
            if (ORMConfig.TEMP_CROSSOR_PK.getBoolean()) {
                pk = ORMUtil.getRelationKey(dt, entityItem);
            } else {
                pk = ORMUtil.getPrimaryKey(dt);
            }


            // A condition on the key already holds the ids the join property needs.
            if (field.equals(pk)) {
                filter.__setProperty(filterValue.getJoinProperty());
                return;
            }
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            // Each pass queries with the route of the entity being read, not the bill root's
            // route.
            Object[] result = query(property, pk, field, dp, filter, ctx, dbRoute, dt);

            String newProperty = filterProperty.substring(0, index);
            filter.__setProperty(newProperty);
            filter.__setCP("in");
            if (result != null && result.length > 0) {
                filter.__setValue(result);
            } else {
                // No match at any level makes the whole condition "1 != 1" and ends the walk.
                filter.__setValue(1);
                filter.__setProperty("1");
                filter.__setCP("!=");
                return;
            }

        } while (true);

    }


}
