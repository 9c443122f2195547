/*
 * Rewrites filters on multi-select basedata properties so that they can be evaluated as plain
 * primary-key conditions. apply passes the filter and each nested filter to handleProperty, which
 * changes the filter in place. For exists and not exists, the property is moved up to the
 * multi-select level. For !=, <>, not in and not like, the positive operator is run against the
 * multi-select tables, dfs walks the matching ids up the path, and the filter becomes a not in on
 * the owner's id or is masked. SQL is built in getResult or getResultLang, and parseField collects
 * the distinct ids; rootObjName and ctx from the constructor are shared by all steps.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 主要处理过程如下：
 * <ul>
 * <li>在多选基础资料中查询满足条件的记录</li>
 * <li>递归查询满足前面条件的记录(因为可能多选基础资料中的【上几层】还是多选)</li>
 * <li>以主键形式返回</li>
 * </ul>
 *
 */
public class QFilterMulBasedataPropTransFunction implements Function<QFilter, QFilter> {
    
    /**
     * Root entity name: property paths not starting with it plus "." get it prefixed before they
     * are looked up in ctx.
     */
    private String rootObjName;
    /**
     * Context used to resolve entity items by full object name, to turn filters into SQL
     * parameters and to read the language hint.
     */
    private QContext ctx;
    /**
     * Shared zero-length result that parseField returns when a query yields no rows.
     */
    private static final Object[] emptyIds = new Object[0];
    /**
     * Entry property class loaded by name; getField tests properties against it.
     */
    private static final Class<?> entryProp;

    static {
        try {
            // If the class cannot be loaded, class initialization fails and this function cannot
            // be used at all.
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    public QFilterMulBasedataPropTransFunction(String rootObjName, QContext ctx) {
        this.rootObjName = rootObjName;
        this.ctx = ctx;
    }

    @Override
    public QFilter apply(QFilter filter) {
        // A null filter is returned as is.
        if (filter != null) {
            handleProperty(filter);
            // Each nested filter gets the same treatment as the top-level one.
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (!CollectionUtils.isEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestF = nest.getFilter();
                    handleProperty(nestF);
                }
            }
        }
        // The filter is changed in place, so the same instance is returned.
        return filter;
    }

    private void handleProperty(QFilter filter) {
    	
    	// support exists / not exists on multi-select basedata properties
		if ("exists".equalsIgnoreCase(filter.getCP()) || "not exists".equalsIgnoreCase(filter.getCP())) {
			
			// only support point condition
			String property = filter.getProperty();
			// Requires a chained path: for "mulbd.number", i > 0 and the path becomes "mulbd"; a
			// property without a dot is left unchanged.
			int i = property.lastIndexOf(".");
			if (i > 0) {
				property = property.substring(0, i);
				String fullObjectName;
				// With root "bill", "mulbd" becomes "bill.mulbd", while "bill.mulbd" is kept as
				// is.
				if (!property.startsWith(rootObjName + ".")) {
					fullObjectName = rootObjName + "." + property;
				} else {
					fullObjectName = property;
				}
				
				// find its parent entityItem
				EntityItem entityItem = ctx.getEntityItem(fullObjectName);
				EntityItem mulBaseDataEntityItem = ORMUtil.getMulBaseDataEntityItem(entityItem);
				
				// move the property up to the multi-select basedata level
				if (mulBaseDataEntityItem != null) {
					// The filter now tests existence on the multi-select level itself, e.g.
					// "mulbd.number" becomes "mulbd"; the negated-operator block below then no
					// longer matches, because the operator is exists or not exists.
					filter.__setProperty(property);
				}
			}
		}
		
    	/*
         * 处理多选属性的 !=、<>、not in、not like：
         * 先按相反的运算符查出多选基础资料中满足条件的记录，再转换为上层主键的 not in 条件。
         */
        if ("!=".equalsIgnoreCase(filter.getCP())
                || "<>".equalsIgnoreCase(filter.getCP())
                || "not in".equalsIgnoreCase(filter.getCP())
                || "not like".equalsIgnoreCase(filter.getCP())) {
            
        	// 只处理链式属性
            int i = filter.getProperty().lastIndexOf(".");
            // Plain, unchained properties need no rewrite.
            if (i <= 0) {
                return;
            }
             
            // Same root prefixing as in the exists block: "mulbd.number" with root "bill" resolves
            // "bill.mulbd".
            String fullObjectName = filter.getProperty().substring(0, i).startsWith(rootObjName + ".")? filter.getProperty().substring(0, i): rootObjName + "." + filter.getProperty().substring(0, i);
            EntityItem fullEntityItem = ctx.getEntityItem(fullObjectName);
            // An empty list means the path crosses no multi-select basedata, so the filter stays
            // as it is.
            List<EntityItem> mulBaseDataEntityItemList = ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem);
            if(mulBaseDataEntityItemList.size() == 0){
                return;
            }
            // The last multi-select item in the list is the level whose owner ids end up in the
            // not in.
            EntityItem mulBaseDataEntityItem = mulBaseDataEntityItemList.get(mulBaseDataEntityItemList.size()-1);
            IDataEntityType dt = fullEntityItem.entityType;
            // The last path segment is looked up on the entity type of the parent path; it may be
            // absent.
            IDataEntityProperty dp = dt.getProperties().get(filter.getProperty().substring(filter.getProperty().lastIndexOf(".") + 1));
            
            // get one last chain and filter directly
            if(mulBaseDataEntityItemList.size() == 1 && ORMConfiguration.isMulBasedata(dt)){
                // With one multi-select level and the property sitting directly on it, the filter
                // is left for direct evaluation.
                return;
            }

            // property not found: use the parent's primary key only for nested multi-select basedata
            if(Objects.isNull(dp)){
                // A missing property is only tolerated on a nested multi-select level, where the
                // parent's primary key stands in for it; otherwise the filter is left untouched.
                boolean curMulti = ORMConfiguration.isMulBasedata(dt);
                if(mulBaseDataEntityItemList.size() > 1 && curMulti){
                    dp = dt.getParent().getPrimaryKey();
                }else {
                    return;
                }
            }
           
            String originCp = filter.getCP();
            // The negated operator is turned into its positive form, e.g. "not in" becomes "in",
            // so the query finds the rows to exclude.
            String cp = transCp(originCp);
            Object value = filter.getOriginValue();
            String propertyName = filter.getProperty().substring(filter.getProperty().lastIndexOf(".")+1);
            // Ids already walked up the path by dfs when more than one level is involved.
            Object[] ids = getMultiBasedataIds(fullObjectName, dt, dp, cp, value,propertyName,filter);
            if (ids.length > 0) {
                IDataEntityType relDt = mulBaseDataEntityItem.entityType;
                DBRoute relDbRoute = new DBRoute(relDt.getDBRouteKey());

                IDataEntityType parentDt = relDt.getParent();

                // Reads the owners of the matched items from the multi-select table by its
                // fbasedataid column; getResult selects the first non-multi-select ancestor's key
                // when parentDt is itself multi-select.
                Object[] billIds = getResult(parentDt, relDt.getAlias(), "fbasedataid", "in", ids, relDbRoute, filter);
                // The owner path drops the last segment: "bill.mulbd" gives "bill" and then "id",
                // and "bill.entry.mulbd" gives "entry.id"; a path not starting with the root is
                // kept unchanged.
                String newProperty = mulBaseDataEntityItem.getFullObjectName().substring(0,mulBaseDataEntityItem.getFullObjectName().lastIndexOf("."));
                if(newProperty.startsWith(rootObjName)) {
                    if (newProperty.equals(rootObjName)) {
                        newProperty = "id";
                    } else {
                        newProperty = newProperty.substring(newProperty.indexOf(".")+1) + ".id";
                    }
                }
               
                if(billIds.length > 0) {
                    // For example, number != "A" on mulbd becomes id not in the ids of bills
                    // having any item with number "A".
                    filter.__setProperty(newProperty);
                    filter.__setCP("not in");
                    filter.__setValue(billIds);
                }else{
                    // No owners match, so the condition is masked through maskCurrent.
                    filter.maskCurrent();
                }
            }else{
                // 没有查到ids，则该条件为无效条件，需要mask
                filter.maskCurrent();
            }

            // 对于not in/not like而言，需要mask嵌套条件中针对多选基础资料的部分
            if(!"<>".equalsIgnoreCase(originCp) && !"!=".equalsIgnoreCase(originCp)){
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    // Nest properties get the root prefix so they can be compared with full object
                    // names.
                    String filterFullObjectName = nest.getFilter().getProperty().startsWith(rootObjName + ".")? nest.getFilter().getProperty(): rootObjName + "." + nest.getFilter().getProperty();
                    for (EntityItem entityItem : ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem)) {
                        if(filterFullObjectName.equalsIgnoreCase(entityItem.getFullObjectName())){
                            nest.maskCurrent();
                        }
                    }
                }
            }

        }

    }

    /**
     * Runs the positive condition on the property's own table and then climbs the path with dfs
     * when more than one level is involved.
     */
    private Object[] getMultiBasedataIds(String fullObjectName, IDataEntityType dt, IDataEntityProperty dp, String cp,
            Object value,String propertyName,QFilter filter) {
        Object[] ids;
        String field = getField(dp);
        // Multilingual properties use the single base table only in single-language mode for GL
        // properties; otherwise they are queried through the locale table in the context's current
        // language.
        if(ORMConfiguration.isMultiLangPropertyType(dp)){
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) {
                ids = getResult(dt, getTable(dp), field, cp, value,
                        new DBRoute(dt.getDBRouteKey()),filter);
            } else {
                ids = getResultLang(dt, propertyName, field, cp, value, ctx.getORMHint().getLang().toString(),filter);
            }
        }else {
            ids = getResult(dt, getTable(dp), field, cp, value, new DBRoute(dt.getDBRouteKey()),filter);
        }

        // No matches means there is nothing to climb.
        if (ids.length <= 0) {
            return ids;
        }
        // one level multi-select basedata, don't need to find deeper
        if (fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(ctx.getEntityItem(fullObjectName)).size() == 1) {
            return ids;
        }
        return dfs(fullObjectName, ids,filter);
    }

    /**
     * Recursive climb: each step drops the last path segment and queries the parent entity for
     * rows whose field is in ids. For example, "bill.a.b" queries the type of "bill.a" by b's
     * field, then the type of "bill" by a's field, and then stops because no dot is left. It also
     * stops on empty ids or on a single-level fbasedataid path.
     */
    private Object[] dfs(String fullObjectName, Object[] ids,QFilter filter) {

        if (ids.length <= 0) {
            return ids;
        }

        if (fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(ctx.getEntityItem(fullObjectName)).size() == 1) {
            return ids;
        }

        if(!fullObjectName.contains(".")){
            return ids;
        }

        String newfullObjectName = fullObjectName.substring(0, fullObjectName.lastIndexOf("."));
        IDataEntityType dt = ctx.getEntityItem(newfullObjectName).entityType;
        String propertyName = fullObjectName.substring(fullObjectName.lastIndexOf(".") + 1);
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        String field = getField(dp);
        // Multi-select basedata properties are matched on the key from getMultiPrimaryKey rather
        // than on their own column.
        if (ORMConfiguration.isMulBasedataProp(dp)) {
            field = getMultiPrimaryKey(dt);
        }
        // 处理多语言文本情形，区分GL属性和多语属性
        String cp = "in";
        Object value = ids;

        Object[] retIds;
        if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) {
                retIds = getResult(dt, getTable(dp), field, cp, value, new DBRoute(dt.getDBRouteKey()),filter);
            } else {
                retIds = getResultLang(dt, propertyName, field, cp, value, ctx.getORMHint().getLang().toString(),filter);
            }
        } else {
            retIds = getResult(dt, getTable(dp), field, cp, value, new DBRoute(dt.getDBRouteKey()),filter);
        }
    
        return dfs(newfullObjectName, retIds,filter);
    }

    /**
     * Builds "SELECT key FROM table WHERE ..." in one of three shapes: empty-value operators, in
     * lists through SqlBuilder, and other operators through placeholders. It returns the distinct
     * keys.
     */
    private Object[] getResult(IDataEntityType dt, String tableName, String whereField, String cp, Object value, DBRoute dbRoute,QFilter filter) {

        // Selects dt's own primary key unless dt is multi-select, in which case the key of the
        // nearest non-multi-select ancestor is used.
        String selectField = dt.getPrimaryKey().getAlias();
        // 若为多选基础资料，则查询上层非多选实体的主键字段
        if(ORMConfiguration.isMulBasedata(dt)) {
            selectField = getMultiPrimaryKey(dt);
        }
        // 主键类型，根据主键类型返回对应 Long or String数组
        Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();

        StringBuilder sql = new StringBuilder(128);
        
        sql.append("/*ORM*/ ").append("SELECT ")
           .append(selectField)
           .append(" FROM ").append(tableName)
           .append(" WHERE ");
        List<Object> plist = new LinkedList<>();
        //兼容空值操作符号
        if (value instanceof QEmptyValue){
            // The filter is copied so that swapping the operator leaves the original untouched.
            QFilter copyFilter = filter.__copy(false);
            copyFilter.__setCP(cp);
            QParameter qParameter = copyFilter.toQParameter(ctx);
            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();
            // The alias is cut from the generated SQL, which starts with "(alias." or
            // "(COALESCE(CAST(alias." for instance. The single-table query below has no alias, so
            // every "alias." prefix is removed before the text is appended.
            int index = parameterSql.indexOf(".");
            String alias = parameterSql.substring(0, index);
            alias = alias.substring(alias.lastIndexOf('(') + 1).trim();
            parameterSql =parameterSql.replace(alias+".","");
            sql.append(parameterSql);
            // Parameters of the generated text are passed on in order.
            for (int i = 0; i < parameters.length; i++) {
                plist.add(parameters[i]);
            }
        }else {
            sql.append(whereField).append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            // Contains, starts-with and ends-with hints always use the like operator given by
            // getLikeCP; the not-contains hint does so only when cp is like.
            if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isNotContains(qFilterHint) && cp.equals("like")) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else {
                sql.append(cp);
            }
            // In lists return early: the operator already appended to sql is not used on this
            // path.
            if ("in".equals(cp)) {
                // in 条件改用 SqlBuilder 拼接
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("/*ORM*/ ").append("SELECT ").append(selectField).append(" FROM ").append(tableName)
                        .append(" WHERE ");
                Object[] params = getParams(value);
                sqlBuilder.appendIn(whereField, params);
                return DB.query(dbRoute, sqlBuilder,
                        rs -> parseField(rs, selectFieldType != String.class));
            }
            // Placeholders follow the operator text just appended.
            appendWhereCondition(dt, sql, value, plist, cp);
            // With a not-like hint, each parameter is rewritten by transferAndAppendPercent and an
            // escape clause is added.
            if (filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
                for (int i = 0; i < plist.size(); i++) {
                    plist.set(i, ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(plist.get(i)), dt));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equals(cp) && ORMUtil.isEffective(dt)) {
                // 执行转义
                for (int i = 0; i < plist.size(); i++) {
                    // The cast expects every like parameter to be a String.
                    plist.set(i, ORMUtil.escapeSpecialChar((String)plist.get(i)));
                }
            }

        }


        // Runs the query on the route passed in by the caller, not on one derived from dt.
        return DB.query(dbRoute, sql.toString(), plist.toArray(), rs -> parseField(rs, selectFieldType != String.class));
    }

    /**
     * Same result as getResult, but the condition is tested on the locale table for the given
     * locale id. GL properties left join the base table to the locale rows; other properties query
     * the locale table alone.
     */
    private static Object[] getResultLang(IDataEntityType dt, String propertyName, String whereField, String cp,
            Object value, String localeId,QFilter filter) {
        String selectField = dt.getPrimaryKey().getAlias();
        // 若为多选基础资料，则查询上层非多选实体的主键字段
        if(ORMConfiguration.isMulBasedata(dt)) {
            selectField = getMultiPrimaryKey(dt);
        }
        // 主键类型，根据主键类型返回对应 Long or String数组
        Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();
        String mainTable = dt.getAlias();

        // dt is expected to have a locale collection property; its item type supplies the locale
        // table name and the localeid column.
        ICollectionProperty localeProperty =
                (ICollectionProperty)dt.getProperties().get(DynamicLocaleProperty.NAME);
        String localeField =
                localeProperty.getItemType().getProperties().get("localeid")
                        .getAlias();

        String langTable = localeProperty.getItemType().getAlias();
        String tableGroup = localeProperty.getTableGroup();
        // 多语表也遵守表分组机制
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable += ('_' + tableGroup);
            langTable += ('_' + tableGroup);
        }

        StringBuilder sql = new StringBuilder(256);

        List<Object> plist = new LinkedList<>();
        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + ' ' + mainTableAlias + ' ';
        String langTableWithAlias = langTable + ' ' + langTableAlias + ' ';
        String joinField = dt.getPrimaryKey().getAlias();
        String glField = mainTableAlias + '.' + whereField;
        String langField = langTableAlias + '.' + whereField;
        StringBuilder tempSb = new StringBuilder();
        // GL属性：基表 left join 当前语言的多语表进行过滤；否则直接在多语表中按当前语言过滤
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)) {
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(selectField)
                    .append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ").append(langTableWithAlias)
                    .append(" ON ").append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias)
                    .append('.').append(joinField).append(" AND ").append(langTableAlias).append('.').append(localeField)
                    .append(" =? ").append(" WHERE ").append(" (");
            tempSb.append(langField);
            whereField = tempSb.toString();
        } else {
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.').append(selectField)
                    .append(" FROM ").append(langTableWithAlias).append(" WHERE ").append(langTableAlias).append('.')
                    .append(localeField).append(" =? ").append(" AND (");
            whereField = langField;
        }
        // The locale id is always the first parameter, which is why the escaping loops below start
        // at index 1.
        plist.add(localeId);
        //兼容空值操作符号
        if (value instanceof QEmptyValue) {
            // Equality with an empty value matches null, an empty string, or a single space; any
            // other operator matches not null and not a single space.
            if ("=".equals(cp)) {
                sql.append(whereField).append(" IS NULL OR ").append(whereField)
                        .append("='' OR ").append(langField).append("=?");
            } else {
                sql.append(whereField).append(" ");
                sql.append("is not null and ").append(whereField).append("!=").append("?");
            }

            sql.append(")");

            // Fills the single-space placeholder of either empty-value form.
            plist.add(" ");
        } else {
            sql.append(whereField).append(" ");
            QFilterHint qFilterHint = filter.getQFilterHint();
            if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else if (ORMUtil.isNotContains(qFilterHint) && cp.equals("like")) {
                sql.append(ORMUtil.getLikeCP(dt));
            } else {
                sql.append(cp);
            }
            appendWhereCondition(dt, sql, value, plist, cp);
            sql.append(" )");
            // 执行转义
            String lcp = cp.toLowerCase(Locale.ENGLISH);
            if (filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
                // Index 0 is the locale id and must not be rewritten.
                for (int i = 1; i < plist.size(); i++) {
                    plist.set(i, ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(plist.get(i)), dt));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equals(lcp) && ORMUtil.isEffective(dt)) {
                // 执行转义
                for (int i = 1; i < plist.size(); i++) {
                    plist.set(i, ORMUtil.escapeSpecialChar((String)plist.get(i)));
                }
            }
        }

        // Routes by dt's own route key.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
                rs -> parseField(rs, selectFieldType != String.class));
    }

    /**
     * Entry properties are matched on the primary key of their parent type; any other property
     * uses its own column alias.
     */
    private static String getField(IDataEntityProperty dp) {
        
        if(entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent().getPrimaryKey().getAlias();
        }else {
            return dp.getAlias();
        }
       
    }

    /**
     * 向上查找第一个非多选基础资料的父实体，返回其主键字段；没有父实体时返回自身主键字段
     * @param dt DataEntityType
     * @return 主键字段
     */
    private static String getMultiPrimaryKey(IDataEntityType dt) {
        String primaryKey = dt.getPrimaryKey().getAlias();
        IDataEntityType current = dt;
        IDataEntityType parent;
        // Climbs while the parent is multi-select: if dt and its parent are multi-select and the
        // grandparent is a bill, the bill's key is returned; reaching a null parent returns dt's
        // own key.
        do {
            parent = current.getParent();
            if (parent == null) {
                return primaryKey;
            }
            current = parent;
        } while (ORMConfiguration.isMulBasedata(parent));
        primaryKey = parent.getPrimaryKey().getAlias();
        return primaryKey;
    }

    /**
     * 拼接过滤值部分的sql
     * @param dt DataEntityType
     * @param sql 待拼接的sql
     * @param value 过滤值：like/= 时为单值；其他运算符时为集合、数组或单值
     * @param plist 收集的参数
     * @param cp 传入的运算符
     */
    private static void appendWhereCondition(IDataEntityType dt, StringBuilder sql, Object value, List<Object> plist,
            String cp) {
        /**
         * 如果是like或=操作，则作为单个参数处理，不进行分割
         */
        if("like".equalsIgnoreCase(cp) || "=".equalsIgnoreCase(cp)){
            // like and = take exactly one placeholder, even when the value is a collection.
            sql.append(" ? ");
            plist.add(value);
            if("like".equalsIgnoreCase(cp)){
                sql.append(ORMUtil.addEscapeClause(dt));
            }
        }else {
            sql.append(" (");
            Object[] params;
            if (value instanceof Collection) {
                params = ((Collection)value).toArray();
            } else if (value instanceof Object[]) {
                params = (Object[])value;
            } else {
                params = new Object[] {value};
            }
            // Three values give "( ?, ?, ?  )": each value but the last gets a trailing comma.
            for (int i = 0; i < params.length; i++) {
                if (params.length == 1 || i >= params.length - 1) {
                    sql.append(" ? ");
                } else {
                    sql.append(" ?,");
                }
                plist.add(params[i]);
            }
            sql.append(" )");
        }

    }
    
    /**
     * 获取多值的值数组；
     * @param value 过滤值
     * @return Object[] 根据值类型进行返回
     */
    private static Object[] getParams(Object value) {
        // Same conversion as in appendWhereCondition, used for SqlBuilder's appendIn.
        Object[] params;
        if (value instanceof Collection) {
            params = ((Collection)value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[])value;
        } else {
            params = new Object[] {value};
        }
        return params;
    }
    
    /**
     * The table is the alias of the property's parent type, with "_" and the property's table
     * group appended when one is set.
     */
    private static String getTable(IDataEntityProperty dp) {
        String table = dp.getParent().getAlias();
        
        String tableGroup = dp.getTableGroup();
        if(tableGroup != null && tableGroup.length() >0) {
            table += ('_' + tableGroup);
        }
        return table;
    }

    /**
     * A HashSet removes duplicate ids, so the result has no set order.
     */
    private static Object[] parseField(ResultSet rs, boolean isNumber) throws Exception {
        // 去重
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

        if (list.size() == 0) {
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
     * Maps each negated operator to its positive form; any other operator gives an empty string,
     * though handleProperty only calls it with the four negated ones.
     */
    private static String transCp(String cp) {
        cp = cp.toLowerCase(Locale.ENGLISH);
        String ret;
        switch (cp) {
            case "!=":
            case "<>":
                ret = "=";
                break;
            case "not in":
                ret = "in";
                break;
            case "not like":
                ret = "like";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }
}
