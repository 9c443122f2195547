/*
 * Turns "ftlike" and "match" search conditions into ORM filters that can run. The factory methods
 * pack the property names and the search values into one string. That string becomes the value of
 * a QFilter whose property is the placeholder "1" (single-value) or "2" (multi-value).
 * toQParameter later decodes it and groups the properties by the object path they live on.
 * createQFilter then turns each group into either plain LIKE filters or an "id in (...)" filter,
 * with the keys fetched from the database or from the ES/full-text query services. The groups are
 * OR-ed together. The tenant whitelist TENANTIDS is filled by a configuration observer in the
 * static block and read by recordIsESLog.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class QMatches {

    private static Log logger = LogFactory.getLog(QMatches.class);
    /**
     * Tenant ids allowed to use ES quick search. The observer callback writes to it and
     * recordIsESLog reads it during queries, so it is a concurrent set.
     */
    private static Set<String> TENANTIDS = ConcurrentHashMap.newKeySet();

    static {
        // Registers a listener for "quicksearch.tenantids". The comma-separated ids are added and
        // empty pieces are skipped, so "t1,,t2" adds t1 and t2. Nothing here removes an id. A
        // failure while registering is only logged, and the set then stays empty, which makes
        // recordIsESLog refuse ES for every tenant.
        try {
            ConfigurationUtil.observeString("quicksearch.tenantids",null,value -> {
                if(StringUtils.isNotEmpty(value)){
                    if(TENANTIDS == null){
                        TENANTIDS = ConcurrentHashMap.newKeySet();
                    }
                    String[] tenantIds = value.split(",");
                    for (String id : tenantIds) {
                      if (StringUtils.isNotEmpty(id)){
                          TENANTIDS.add(id);
                      }
                    }
                }
            });
        }catch (Throwable t){
            logger.error("init quicksearch.tenantids error",t);
        }
    }

    /**
     * Carries the decoded search: values[] are the search terms and properties[] are the property
     * paths to search. The arrays are stored as passed.
     */
    public static class Match{
        String[] values;
        String[] properties;

        public Match(String[] values, String[] properties){
            this.values = values;
            this.properties = properties;
        }

        public String[] getValues() {
            return values;
        }

        public String[] getProperties() {
            return properties;
        }
    }

    /**
     * 不转义通配符，原样返回.
     */
    public static String escapeWildcard(String value) {
        // Returns the argument unchanged, null included, so '%' and '_' in the input keep their
        // LIKE meaning.
        return value;
    }

    /**
     * 使用空格分隔每一个匹配.
     */
    public static String[] splitMultiValue(String value) {
        // Null or empty input yields the single blank token " ". Otherwise tokens are split on
        // spaces and trimmed, and runs of spaces produce no empty tokens: "red  shirt " gives
        // ["red","shirt"]. Input made only of spaces yields an empty array.
        if (value == null || value.length() == 0) {
            return new String[] { " " };
        }

        char[] delim = { ' ' };
        if (delim.length > 0) {
            List<String> ret = new ArrayList<String>();

            String split = new String(delim);
            char[] chs = value.toCharArray();
            StringBuilder token = new StringBuilder();
            int n = chs.length;
            for (int i = 0; i < n; i++) {
                char ch = chs[i];
                if (split.indexOf(ch) != -1) {
                    if (token.toString().trim().length() > 0) {
                        ret.add(token.toString().trim());
                    }
                    token.setLength(0);
                } else {
                    token.append(ch);
                }
            }

            // The final token has no following space to flush it inside the loop. When the last
            // character is a space, the token was already flushed and cleared, so only a non-space
            // ending needs this extra add.
            if (split.indexOf(chs[chs.length - 1]) == -1) {
                if (token.toString().trim().length() > 0) {
                    ret.add(token.toString().trim());
                }
            }

            return ret.toArray(new String[0]);
        } else {
            value = value.trim();
            return value.length() == 0 ? new String[] { " " } : new String[] { value };
        }
    }

    /**
     * 在关键字左右两侧添加通配符（在不存在通配符的情况下）.
     */
    public static String appendWildcard(String value) {
        // A '%' counts as a wildcard unless a backslash comes right before it. Only when none is
        // found is the value wrapped: "abc" becomes "%abc%", "ab%" is kept, and "a\%b" becomes
        // "%a\%b%".
        if (value == null) {
            return null;
        }
        boolean hasWildKey = false;
        char[] chs = value.toCharArray();
        int n = chs.length;
        for (int i = 0; i < n; i++) {
            char ch = chs[i];
            if (ch == '%') {
                if (i == 0 || chs[i - 1] != '\\') {
                    hasWildKey = true;
                    break;
                }
            }
        }
        if (hasWildKey == false) {
            return '%' + value + '%';
        }
        return value;
    }

    /**
     * Stores the encoded properties and values on placeholder "1" with comparison "ftlike". No
     * hint is set, so createOriginFilter later takes its wildcard-wrapping branch.
     */
    public static QFilter ftlike(String[] values, String... properties) {
        return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
    }

    /**
     * leftMatch true sets FTLIKE_STARTWITH and false sets FTLIKE_CONTAINS. createOriginFilter then
     * passes the raw value with a STARTWITH or CONTAINS hint instead of adding '%' itself.
     */
    public static QFilter ftlike(String[] values,boolean leftMatch, String... properties) {
        QFilter filter = new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
        if(leftMatch){
            filter.setQFilterHint(QFilterHint.FTLIKE_STARTWITH);
        }else {
            filter.setQFilterHint(QFilterHint.FTLIKE_CONTAINS);
        }
        return filter;
    }

    /**
     * Placeholder "2" marks multi-value mode: each value is later split on spaces and its tokens
     * must all match, while separate values stay alternatives.
     */
    public static QFilter ftlikeMultiValue(String[] values, String... properties) {
        return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
    }

    /**
     * Same encoding with comparison "match". isFtlike and isMultiPropertiesMatch return false for
     * these filters.
     */
    @Deprecated
    public static QFilter match(String[] values, String... properties) {
        return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
    }

    @Deprecated
    public static QFilter matchMultiValue(String[] values, String... properties) {
        return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
    }

    /**
     * Filters whose value is an expression are excluded. The comparison name is compared in lower
     * case, so "FTLIKE" also counts.
     */
    public static boolean isFtlike(QFilter matchFilter) {
        return !matchFilter.isExpressValue() && "ftlike".equals(matchFilter.getCP().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Assumes the filter value is an encoded match string; see decode for what it requires.
     */
    public static String[] getMatchProperties(QFilter matchFilter){
        return decode(String.valueOf(matchFilter.getValue())).properties;
    }

    public static boolean isMultiPropertiesMatch(QFilter matchFilter){
        // True only for an ftlike filter on a placeholder whose decoded property list has at least
        // two entries.
        if(isFtlike(matchFilter) && isMatchSolt(matchFilter.getProperty())){
            Match m = decode(String.valueOf(matchFilter.getValue()));
            if(m.properties != null && m.properties.length > 1){
                return true;
            }
        }
        return false;
    }

    public static Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks, QContext ctx) {
        // Looks up one property's values for the given primary keys through the database-backed
        // QFullTextQuery.
        return QFullTextQuery.db(ctx.getEntityTypeCache()).queryPropertyValueByPKs(entityName, propertyName, pks);
    }

    public static QParameter toQParameter(QContext ctx, String rootObjName, Object matchFilterPropertyExpressInfo, QFilter matchFilter) {
        // A filter on a real property, not a placeholder, needs express info. It is then treated
        // as one value on that one property.
        boolean isMatchSolt = isMatchSolt(matchFilter.getProperty());
        if(matchFilterPropertyExpressInfo == null && !isMatchSolt){
            throw new RuntimeException(BosRes.get("bos-ormengine", "QMatches_0", "ftlike的属性不正确.",new Object[]{null}));
        }
        // The root is lower-cased so that the paths built below and the prefix checks in
        // buildReturnQFilter and createOriginFilter agree.
        rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
        Match m;
        if(isMatchSolt){
            m = decode(String.valueOf(matchFilter.getOriginValue()));
        }else {
            m = new Match(new String[]{String.valueOf(matchFilter.getOriginValue())},new String[]{matchFilter.getProperty()});
        }

        QFullTextQuery dbFq = QFullTextQuery.db(ctx.getEntityTypeCache());

        Map<String, Set<String>> objectPropertyMap = new HashMap<String, Set<String>>();
        // Groups the property names by owning object path. With root "bill", properties "name",
        // "entry.qty" and "entry.material.number" give bill->{name}, bill.entry->{qty} and
        // bill.entry.material->{number}. Duplicates collapse in the set.
        for (String p : m.properties) {
            String fullObjectName, property;
            int pos = p.lastIndexOf('.');
            if (pos == -1) {
                fullObjectName = rootObjName;
                property = p;
            } else {
                fullObjectName = rootObjName + '.' + p.substring(0, pos).toLowerCase(Locale.ENGLISH);
                property = p.substring(pos + 1);
            }
            Set<String> ps = objectPropertyMap.get(fullObjectName);
            if (ps == null) {
                ps = new HashSet<String>();
                objectPropertyMap.put(fullObjectName, ps);
            }
            // The property name is lower-cased with the default locale, unlike the path, which
            // uses Locale.ENGLISH.
            ps.add(property.toLowerCase());
        }
        boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());
        QFilter ret = null;
        // Each object group yields its own filter and they are OR-ed, so a row qualifies if any
        // group matches. HashMap order only changes the order of the OR terms.
        for (Map.Entry<String, Set<String>> entry : objectPropertyMap.entrySet()) {
            QFilter f = createQFilter(ctx, rootObjName,entry.getKey(),entry.getValue(),m.values,dbFq,isMultiValue,matchFilter);
            ret = ret == null ? f : ret.or(f);
        }

        // Fails when no group produced a filter, so callers never get a null parameter.
        if (ret == null) {
            throw new IllegalArgumentException("QFilter cannot be null: " + matchFilter);
        }
        QParameter qp = ret.toQParameter(ctx);
        // The parameter is built from the rewritten filter, and that filter is also attached to
        // it.
        qp.setMatchTransferQFilter(ret);
        return qp;
    }

    /**
     * 判断模型参数，已经查询表字段是否符合条件
     */
    private static QFilter createQFilter(QContext ctx, String rootObjName, String fullObjectName,
                                         Set<String> properties, String[] values, QFullTextQuery dbq, boolean isMultiValue, QFilter matchFilter) {
        // Chooses how one object group is searched. If neither ES nor custom sync applies, plain
        // LIKE filters are built on the columns. If every property is synced to ES, only ES keys
        // are used. If some are, ES keys for those properties are OR-ed with LIKE filters on the
        // rest. The entity name comes from getEntityName and not from the path.
        String entityName = getEntityName(ctx, fullObjectName);
        boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
        boolean fullTextCustSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
        boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
        // The system property "quicksearch.log" (default "info") only chooses the level at which
        // the "origin qFilter" message is logged.
        String qsInfoLog = System.getProperty("quicksearch.log","info");
        StringBuilder builder = new StringBuilder();
        Set<String> esFields = new HashSet<>(2);
        // recordIsESLog writes the reason text into builder and fills esFields with the properties
        // configured for ES sync. That reason is logged at info on every call.
        boolean isESSearch= recordIsESLog(properties, entityName, dtsQueryEnable, fullTextOrmEnable, fullTextCustSyncEnable,builder,esFields);
        logger.info(builder.toString());

        // haveDbMatchProperty is passed as false, so the plain-column path is taken exactly when
        // ES search is off and custom sync is off for the entity.
        boolean isOriginFilter = recordIsOriginFilterLog(qsInfoLog ,isESSearch,fullTextCustSyncEnable,false);
        if(isOriginFilter){
            return returnOriginQFilter(ctx,fullObjectName,matchFilter,rootObjName,properties,values,isMultiValue,null);
        }

        //获取entity类型,判断属性是否是多语属性
        EntityItem ei = ctx.getEntityItem(fullObjectName);
        Set<Object> idSet = new HashSet<>();
        // The ORM full-text data counts as ready only when the global flag is on and the entity
        // type reports its index as synced.
        boolean fullTextOrmDataReady = fullTextOrmEnable && ei.entityType.isFullIndexDataSynced();
        Lang lang = ctx.getORMHint().getLang();
        if(!fullTextOrmDataReady && !fullTextCustSyncEnable && !isESSearch){
            idSet = queryIdsFromDBField(properties, ei, isMultiValue, values, lang, entityName, matchFilter, ctx, dbq);
            return buildReturnQFilter(fullObjectName, rootObjName, idSet);
        }else {

            //部分去ES查询字段，部分再去表中查
            if(properties.size() != esFields.size()){
                QFilter esQFilter = null;
                if(esFields != null && esFields.size() > 0){
                    Set<Object> esIdSet = queryIdsFromEsField(esFields, ei, isMultiValue, values, lang, entityName, fullTextCustSyncEnable,dtsQueryEnable);
                    idSet.addAll(esIdSet);
                    esQFilter = buildReturnQFilter(fullObjectName, rootObjName, idSet);
                }
                QFilter dbQFilter = returnOriginQFilter(ctx,fullObjectName,matchFilter,rootObjName,properties,values,isMultiValue,esFields);
                return esQFilter == null ? dbQFilter : dbQFilter.or(esQFilter);
            }else {
                //如果全部字段是ES字段
                idSet = queryIdsFromEsField(properties, ei, isMultiValue, values, lang, entityName, fullTextCustSyncEnable,dtsQueryEnable);
                return buildReturnQFilter(fullObjectName, rootObjName, idSet);
            }
        }

    }

    private static QFilter buildReturnQFilter(String fullObjectName, String rootObjName, Set<Object> idSet) {
        // For a child path the keys belong to that child, so the filter uses the relative path:
        // "bill.entry" with root "bill" gives "entry in ids". For the root itself it gives "id in
        // ids".
        if(fullObjectName.startsWith(rootObjName + ".")){
            return new QFilter(fullObjectName.substring((rootObjName + ".").length()), "in", idSet);
        }else{
            return new QFilter("id", "in", idSet);
        }
    }

    private static Set<Object> queryIdsFromEsField(Set<String> properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName, boolean fullTextCustSyncEnable, boolean dtsQueryEnable) {
        // Builds one FTFilter per property and ORs them. In multi-value mode each value is split
        // into tokens and valueOR is false, so the tokens keep FTValue's default combination; in
        // single-value mode the values are marked OR. A custom sync project is used first, then
        // the data-sync query, then QFullTextQuery.ft().
        FTFilter combileFilter = null;
        Set<Object> idSet = new HashSet<>(2);
        for (String property : properties) {
            IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
            boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);

            if (isMultiValue) {
                for (String value : values) {
                    String[] andVS = splitMultiValue(value);
                    combileFilter = add2Filter(andVS,combileFilter,property,peropertyType,isLangProperty,false,lang);
                }
            }else {
                combileFilter = add2Filter(values,combileFilter,property,peropertyType,isLangProperty,true,lang);
            }
        }
        String[] ids;
        if(combileFilter != null){
            if(fullTextCustSyncEnable){
                ids = FullTextFactory.getFullTextCustSyncQuery().query(entityName,combileFilter);
            }else if(dtsQueryEnable){
                ids = getAllIdFromES(entityName,combileFilter);
            } else{
                FullTextQuery fq = QFullTextQuery.ft();
                ids = fq.query(entityName,combileFilter);
            }

            // ES returns keys as strings. They are converted to Long unless the entity's primary
            // key type is String, so the "in" filter compares values of the right type. A
            // non-numeric key would throw NumberFormatException here.
            if(ei.entityType.getPrimaryKey().getPropertyType() != String.class){
                for (String id : ids) {
                    idSet.add(Long.valueOf(id));
                }
            }else {
                for (String id : ids) {
                    idSet.add(id);
                }
            }
        }
        return idSet;
    }

    private static Set<Object> queryIdsFromDBField(Set<String> properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName, QFilter matchFilter, QContext ctx, QFullTextQuery dbq) {
        // Unions the primary keys that match each property in the database. Multilingual
        // properties are searched in the request language through queryLang, and the others
        // through queryNormal.
        Set<Object> idSet = new HashSet<>(2);
        for (String property : properties) {
            //判断ftlike属性是否是多语属性
            IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
            boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
            //查询表中对应字段的主键
            Object[] ids;
            IDataEntityType dt;
            // The type is resolved by entity name for each property. If that fails, the error is
            // logged and the entity item's own type is used.
            try {
                dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
            }catch(Exception e){
                logger.error("get entityType error",e);
                dt = ei.entityType;
            }

            if (isLangProperty) {
                ids = dbq.queryLang(dt, property, lang, values, isMultiValue, false, matchFilter);
            } else {
                ids = dbq.queryNormal(dt, property, values, isMultiValue, false, matchFilter);
            }
            for (Object id : ids) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    private static boolean hasEsFields(Set<String> properties, String entityName, StringBuilder build, Set<String> esFields) {
        // Reads the comma-separated field list configured for the entity under "quicksearch".
        // Listed properties go into esFields and the others are appended to build for the log. It
        // returns true only when every property is listed: config "name,number" with {name, qty}
        // gives esFields {name}, build "qty," and false. The match is case-sensitive.
        String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName, "quicksearch");
        Set<String> fieldSet = new HashSet<>();

        if (fields != null && !"".equals(fields)) {
            String[] esField = fields.split(",");
            for (String field : esField) {
                if (field != null && !"".equals(field)) {
                    fieldSet.add(field);
                }
            }
            boolean containsAll = true;
            for (String field : properties) {
                if (!fieldSet.contains(field)) {
                    build.append(field).append(",");
                    containsAll = false;
                }else{
                    esFields.add(field);
                }
            }
            return containsAll;
        }
        // No configuration: every property is reported as not synced and esFields is left
        // untouched.
        for (String field : properties) {
            build.append(field).append(",");
        }
        return false;
    }

    private static String getEntityName(QContext ctx, String fullObjectName) {
        // For an entry (child) type, the path is walked up one segment at a time until a non-entry
        // type is reached, and the remaining path is appended to that type's name. If "entry" and
        // "sub" in "bill.entry.sub" are entry types, the result is bill's type name plus
        // ".entry.sub". Basedata uses its own type name; anything else uses the item's full object
        // name.
        String[] segs = fullObjectName.split("\\.");
        String entityName;
        if(segs.length == 0){
            entityName = segs[0];
        }else {
            String aloneFullObjectName = fullObjectName;
            EntityItem ei = ctx.getEntityItem(aloneFullObjectName);
            if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
                do {
                    aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf('.'));
                    ei = ctx.getEntityItem(aloneFullObjectName);
                } while (ORMConfiguration.isEntryEntityType(ei.entityType));
                entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
            } else if (ORMConfiguration.isBasedata(ei.entityType)) {
                entityName = ei.entityType.getName();
            } else {
                entityName = ei.getFullObjectName();
            }
        }
        return entityName;
    }


    /**
     * Adds one LIKE FTFilter for the property to combileFilter with OR. Multilingual properties
     * match in the given language, and other properties use the typed value from toFTDataType.
     * valueOR marks the values as alternatives.
     */
    private static FTFilter add2Filter(String[] values, FTFilter combileFilter, String property, IDataEntityProperty peropertyType, boolean isLangProperty, boolean valueOR,Lang lang) {
        FTValue ftValue;
        if(isLangProperty){
            ftValue = FTValue.lang(lang, values);
        }else {
            ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(values).toArray());
        }

        if (valueOR)
            ftValue.setOr();
        FTFilter ftFilter = new FTFilter(property, FTCompare.LIKE, ftValue);
        combileFilter = combileFilter == null ? ftFilter : combileFilter.or(ftFilter);

        // Values made only of ASCII letters are collected and also queried as pinyin LIKE
        // conditions on the same property.
        List<String> pyValueList = null;
        for (String value : values) {
            if (mayBePinyin(value)) {
                if (pyValueList == null) {
                    pyValueList = new ArrayList<String>();
                }
                pyValueList.add(value);
            }
        }
        if (pyValueList != null) {
            ftValue = FTValue.pinyin(pyValueList.toArray(new String[pyValueList.size()]));
            if (valueOR)
                ftValue.setOr();
            combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
        }
        return combileFilter;
    }

    private static QFilter createOriginFilter(String rootObjName, String fullObjectName, Set<String> properties,
                                              String[] values, boolean isMultiValue, IDataEntityType dataEntityType, QFilter matchFilter, Set<String> esFields) {
        // Builds plain LIKE filters on the model fields, skipping properties already in esFields.
        // Properties and values are OR-ed. In multi-value mode the tokens inside one value are
        // AND-ed: "red shirt" on name gives (name like %red% and name like %shirt%). The
        // comparison operator comes from ORMUtil.getLikeCP for the entity type.
        QFilter ret = null;
        for (String property : properties) {
            if(esFields != null && esFields.size() >0 ){
                //已经在ES找到的字段，表就不查了
                if(esFields.contains(property)){
                    continue;
                }
            }

            String cp = ORMUtil.getLikeCP(dataEntityType);
            for (String value : values) {
                String objectProperty;
                // A child object's property is addressed by its path relative to the root, such as
                // "entry.qty" for object "bill.entry".
                if (rootObjName.equals(fullObjectName)) {
                    objectProperty = property;
                } else {
                    objectProperty = fullObjectName.substring(rootObjName.length() + 1) + '.' + property;
                }

                if (isMultiValue) {
                    String[] andVS = splitMultiValue(value);
                    QFilter f = null;
                    for (String v : andVS) {
                        QFilter ff;
                        if(ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())){
                            ff = new QFilter(objectProperty, cp, v,QFilterHint.STARTWITH);
                        }else if(ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())){
                            ff = new QFilter(objectProperty, cp, v,QFilterHint.CONTAINS);
                        }else{
                            // Without a start-with or contains hint, '%' is added here. Types for
                            // which ORMUtil.isEffective is true are always wrapped, even if the
                            // token already holds '%'; others use appendWildcard.
                            v = ORMUtil.isEffective(dataEntityType) ? "%" + v + "%" : appendWildcard(v);
                            ff = new QFilter(objectProperty, cp, v);
                        }
                        f = f == null ? ff : f.and(ff);
                    }
                    ret = ret == null ? f : ret.or(f);
                } else {
                    QFilter f;
                    if(ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())){
                        f = new QFilter(objectProperty, cp, value,QFilterHint.STARTWITH);
                    }else if(ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())){
                        f = new QFilter(objectProperty, cp, value,QFilterHint.CONTAINS);
                    }else{
                        value = ORMUtil.isEffective(dataEntityType) ? "%" + value + "%" : appendWildcard(value);
                        f = new QFilter(objectProperty, cp, value);
                    }
                    ret = ret == null ? f : ret.or(f);
                }
            }
        }
        return ret;
    }

    private static boolean mayBePinyin(String value) {
        // True when every character is an ASCII letter: "zs" is true, while "z1" and any Chinese
        // text are false. An empty string has no characters to reject, so it returns true.
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static FTDataType toFTDataType(IDataEntityProperty peropertyType) {
        // int and Integer map to LONG like long. Any other Number subclass, plus float and double,
        // map to FLOAT. Date and its subclasses map to DATE, and every other class falls back to
        // STRING.
        Class<?> cls = peropertyType.getPropertyType();
        if (cls == String.class || cls == ILocaleString.class) {
            return FTDataType.STRING;
        } else if (cls == Long.class || cls == long.class) {
            return FTDataType.LONG;
        } else if (cls == Integer.class || cls == int.class) {
            return FTDataType.LONG;
        } else if (Number.class.isAssignableFrom(cls) || cls == float.class || cls == double.class) {
            return FTDataType.FLOAT;
        } else if (Date.class.isAssignableFrom(cls)) {
            return FTDataType.DATE;
        } else {
            return FTDataType.STRING;
        }
    }

    /**
     * 属性列表[property,property2...]
     * 以"#"分隔
     * 值列表[value,value2...]
     */
    private static String encodeMatch(Match m) {
        // Properties are joined with ',' and values with the backspace character, with one '#'
        // between the two parts. Properties ["name","number"] and values ["a","b"] give
        // "name,number" + '#' + "a" + '\b' + "b". A '#' inside a property name would move the
        // split point in decode.
        StringBuilder sb = new StringBuilder(64);
        int n = m.properties.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(DELIM_PROPERTY);
            }
            sb.append(m.properties[i]);
        }
        sb.append(DELIM_PROPERTY_VALUE);

        int n1 = m.values.length;
        for (int i = 0; i < n1; i++) {
            if (i > 0) {
                sb.append(DELIM_VALUE);
            }
            sb.append(m.values[i]);
        }
        return sb.toString();
    }

    public static String _encodeMatch(Match m){
        return encodeMatch(m);
    }

    /**
     * decode splits only at the first '#', so values may contain '#', commas and spaces. Only '\b'
     * separates values.
     */
    private static final char DELIM_PROPERTY_VALUE = '#';
    private static final char DELIM_PROPERTY = ',';
    private static final char DELIM_VALUE = '\b';
    /**
     * Placeholder property names that mark encoded match filters: "1" means single-value mode and
     * "2" means multi-value mode.
     */
    public static final String MATCH_SINGLE_VALUE_PROPERTIES_SOLT = "1";
    public static final String MATCH_MULTI_VALUE_PROPERTIES_SOLT = "2";

    /**
     * 判断属性是否为 match/ftlike 使用的占位属性（单值或多值）
     */
    private static boolean isMatchSolt(String propertySolt) {
        return MATCH_SINGLE_VALUE_PROPERTIES_SOLT.equals(propertySolt) || MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(
                propertySolt);
    }

    private static boolean isMultiValueMatchSolt(String propertySolt) {
        return MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
    }

    public static boolean __isMultiValueMatchSolt(String propertySolt){
        return isMultiValueMatchSolt(propertySolt);
    }

    public static boolean _isMatchSolt(String propertySolt){
        return isMatchSolt(propertySolt);
    }

    private static Match decode(String s) {
        // Requires a '#'; without one, substring(0, -1) throws StringIndexOutOfBoundsException.
        // String.split drops trailing empty strings, so a value part ending in '\b' loses its
        // empty last value.
        int p = s.indexOf(DELIM_PROPERTY_VALUE);
        String[] properties = s.substring(0, p).split(String.valueOf(DELIM_PROPERTY));
        String[] values = s.substring(p + 1).split(String.valueOf(DELIM_VALUE));

        return new Match(values, properties);
    }

    public static Match __decode(String s){
        return decode(s);
    }

    public static Match __decode(QFilter qFilter){
        // Gives the same Match that toQParameter builds: decoded for a placeholder property,
        // otherwise the filter's own property with its original value.
        String property = qFilter.getProperty();
        String value = String.valueOf(qFilter.getOriginValue());
        if(_isMatchSolt(property)){
            return decode(value);
        }else {
            return new Match(new String[]{value},new String[]{qFilter.getProperty()});
        }
    }

    /**
     * 使用es查询
     */
    public static boolean recordIsESLog(Set<String> properties, String entityName, boolean dtsQueryEnable, boolean fullTextOrmEnable, boolean fullTextCustSyncEnable, StringBuilder builder, Set<String> esFields) {
        // Returns true only when ES query is on, the tenant is whitelisted, data-sync query is
        // enabled for the entity, at least one property is configured for ES, and full-text is
        // enabled. Each failing check appends its reason to builder. esFields may already be
        // filled when the full-text check then fails.
        boolean isEsQuery = ESAdapterContext.isEsQuery();
        builder.append("quicksearch-query not query from es");
        if(!isEsQuery){
            builder.append(":quicksearch.enable=false");
            return false;
        }

        //判断是否在租户白名单内
        String tenantId= RequestContext.get().getTenantId();
        if(CollectionUtils.isEmpty(TENANTIDS) || !TENANTIDS.contains(tenantId)){
            builder.append(" : the current tenant not open quick search,you must config quicksearch.tenantids");
            return false;
        }

        if(!dtsQueryEnable){
            reocrdDtsQueryEnable(builder,entityName);
            return false;
        }else {
            StringBuilder build = new StringBuilder();
            boolean esFiled = hasEsFields(properties, entityName, build,esFields);
            if(!esFiled){
                builder.append(":some properties not sync to es ->").append(build).append(" ; entity->").append(entityName);
            }
            if(esFields == null || esFields.size() == 0){
                return false;
            }else {
                //确认原文索引是否开启
                if(!fullTextOrmEnable){
                    recordEnableFT(builder);
                    return false;
                }else {
                    // On success the negative text gathered so far is discarded, including the
                    // "some properties not sync" note, and replaced by the source message.
                    builder.setLength(0);
                    if (fullTextCustSyncEnable) {
                        builder.append("quicksearch-query from self define sync project");
                    } else {
                        builder.append("quicksearch-query from es").append(",entity->").append(entityName);
                    }
                    return true;
                }
            }
        }
    }

    private static void recordEnableFT(StringBuilder builder) {
        // Only explains why full-text is off; it decides nothing. The property is parsed as
        // properties-file text, "enable" defaults to true, and "ft.enable" is checked first. If
        // loading fails, the error is logged and the missing "enable" key counts as true.
        String configValue =  System.getProperty("elasticsearch.server.quicksearch");
        if(StringUtils.isEmpty(configValue)){
            builder.append(":elasticsearch.server.quicksearch is empty");
        }else {
            Properties prop = new Properties();
            StringReader reader = new StringReader(configValue);
            try {
                prop.load(reader);
            } catch (IOException e) {
                logger.error("key:elasticsearch.server.quicksearch" + "value:" + configValue + "," + e.getMessage());
            }
            String enableStr = prop.getProperty("enable");
            if (StringUtils.isEmpty(enableStr)) {
                enableStr = "true";
            }

            //判断环境变量是否开启
            if(!"true".equals(System.getProperty("ft.enable","true"))){
                builder.append(":ft.enable = false");
            }else {
                if (!Boolean.parseBoolean(enableStr)) {
                    builder.append(": elasticsearch.server.quicksearch 's property enable =false");
                }
            }
        }
    }

    private static void reocrdDtsQueryEnable(StringBuilder builder,String entityName){

        //判断环境变量 dts.sync.enable
        if(!Boolean.parseBoolean(System.getProperty("dts.sync.enable","true"))){
            builder.append(": dts.sync.enable = false");
            return;
        }

        //判断 dts.sync.allAccount.enable 或当前账套是否开启数据同步
        if(!(Boolean.getBoolean("dts.sync.allAccount.enable") || DtsAccountPower.isAccountDtsEnable())){
            builder.append(": dts.sync.allAccount.enable = false && current account isdtsenable=false");
            return;
        }

        //判断环境变量 dts.query.enable
        if(!Boolean.parseBoolean(System.getProperty("dts.query.enable","true"))){
            builder.append(": dts.query.enable = false");
            return;
        }

        builder.append(": the entity [").append(entityName).append("] has not config data sync ");
    }

    /**
     * 使用原始模型字段检索
     */
    private static boolean recordIsOriginFilterLog(String qsInfoLog, boolean isESSearch, boolean fullTextCustomSyncEnable, boolean haveDbMatchProperty) {
        // Also decides the plain-column path. A value of "error" for quicksearch.log, in any case,
        // logs the message at error level instead of info.
        boolean isOriginQFilter = !isESSearch && !fullTextCustomSyncEnable && !haveDbMatchProperty;
        if(isOriginQFilter){
            if("error".equalsIgnoreCase(qsInfoLog)){
                logger.error("execute origin qFilter");
            }else {
                logger.info("execute origin qFilter");
            }
        }
        return isOriginQFilter;
    }

    private static String[] convertStringArrayToLowerCase(String[] originValues) {
        // Null or empty input is returned as is and null entries stay null. Locale.ENGLISH keeps
        // the result the same under any default locale.
        if(originValues == null || originValues.length == 0){
            return originValues;
        }
        String[] lowerCase = new String[originValues.length];
        for (int i = 0; i < originValues.length; i++) {
            lowerCase[i] = originValues[i] == null ? originValues[i] : originValues[i].toLowerCase(Locale.ENGLISH);
        }
        return lowerCase;
    }

    private static QFilter returnOriginQFilter(QContext ctx, String fullObjectName, QFilter matchFilter, String rootObjName, Set<String> properties, String[] values, boolean isMultiValue, Set<String> esFields) {
        // Resolves the entity type from the context item and falls back to looking it up by path.
        // With a contains hint the original filter is copied rather than rebuilt, so esFields is
        // not applied in that case.
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        IDataEntityType dt;
        if(entityItem != null){
            dt = entityItem.entityType;
            if(dt == null){
                dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
            }
        }else {
            dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
        }
        if(ORMUtil.isContains(matchFilter.getQFilterHint())){
            return matchFilter.__copy(false);
        }else {
            return createOriginFilter(rootObjName, fullObjectName, properties, values, isMultiValue, dt, matchFilter,esFields);
        }
    }

    private static String[] getAllIdFromES(String entityName, FTFilter combileFilter) {
        // Pages through the data-sync search from page 1, asking only for "pkid". A page shorter
        // than getMaxMatchSize ends the loop: with size 1000 and 2500 hits the pages hold 1000,
        // 1000 and 500. With exactly 2000 hits, a third, empty page is fetched before stopping.
        FullTextQuery fq = DtsQueryFactory.getFullTextQuery(entityName);
        int pageSize = CommonUtil.getMaxMatchSize();
        List<String> esIds = new ArrayList<>(5000);
        int pageNo = 1;
        int rowSize;
        do{
            List<FTRowData> rowDatas = fq.search(entityName,"pkid",combileFilter,pageNo,pageSize);
            for(FTRowData rowData : rowDatas){
                esIds.add(rowData.getPkId());
            }
            rowSize = rowDatas.size();
            pageNo++;
        }while(rowSize >= pageSize);
        return esIds.toArray(new String[0]);
    }
}
