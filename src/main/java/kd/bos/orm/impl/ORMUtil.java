package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bdsync.BDSyncFactory;
import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.sequence.DBType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

public class ORMUtil {

    /**
     * Compared ignoring case by isHasAggregate against the non-property words of a select
     * expression, so an expression using any of these functions is reported as aggregating while a
     * plain field never is.
     */
    static final String[] AGGREGATE_FUNCTION_NAMES ={"count","max","min","avg","sum"};

    private static final Log logger = LogFactory.getLog(ORMUtil.class);

    /**
     * Keys are tenantId_accountId_routeKey, so one route can hold different database types per
     * tenant or account. getDBType adds entries with putIfAbsent and this class never removes
     * them, so the first type recorded for a key stays for the life of the class.
     */
    private static final Map<String, DBType> dbTypeCache = new ConcurrentHashMap<>(8);

    private static final Class<?> entryProp;

    static {
        // Loaded reflectively when the class initialises; getField uses it to recognise entry
        // properties by class. A missing class makes this block throw, which fails class
        // initialisation, so no method here can be used then.
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null, an empty string and any Number whose double value is 0 (0, 0L, 0.0, a zero BigDecimal)
     * count as empty; the string "0" has length 1 and does not, nor does a value of any other
     * type.
     */
    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof String) {
            return ((String)id).length() == 0;
        }
        if (id instanceof Number) {
            return ((Number)id).doubleValue() == 0;
        }
        return false;
    }



    public static String getParentObjectName(String objName) {
        // Cuts at the last dot: "bill.entry.sub" gives "bill.entry", and a name without a dot
        // gives "".
        int dot = objName.lastIndexOf('.');
        return dot == -1 ? "" : objName.substring(0,dot);
    }

    public static boolean isDbIgnoreForSave(IDataEntityProperty dp) {
        // Unlike isDbIgnore, locale properties are not ignored automatically here; a property is
        // skipped only when it has no alias or carries the dbIgnore flag.
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0) {
            return true;
        }
        return dp.isDbIgnore();
    }

    public static boolean isDbIgnore(IDataEntityProperty dp) {
        // Locale properties are always ignored; otherwise a missing or empty alias, then the
        // property's own dbIgnore flag decide. collectAutoSelectFields relies on this to drop
        // non-stored fields when expanding "*".
        if (dp instanceof ILocaleProperty) {
            return true;
        }
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0) {
            return true;
        }
        return dp.isDbIgnore();
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        // Only the alias decides here; the dbIgnore flag is not consulted, so a flagged property
        // that has an alias is still kept.
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0) {
            return true;
        }
        return false;
    }

    public static void setDirty(DynamicObject obj, boolean dirty) {
        // Dirty and fromDatabase are always set to opposite values. The walk then descends into
        // every collection property through the collection overload and into every complex
        // property holding a DynamicObject; null collections and non-object complex values are
        // skipped.
        obj.getDataEntityState().setDirty(dirty);
        obj.getDataEntityState().setFromDatabase(!dirty);
        DataEntityPropertyCollection ps = obj.getDataEntityType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            if (cp instanceof ICollectionProperty) {
                DynamicObjectCollection subCC = (DynamicObjectCollection)cp.getValueFast(obj);
                if (subCC != null) {
                    setDirty(subCC, dirty);
                }
            } else if (cp instanceof IComplexProperty){
                Object value = cp.getValueFast(obj);
                if (value instanceof DynamicObject) {
                    setDirty((DynamicObject)value, dirty);
                }
            }
        }
    }

    /**
     * Deleted rows are cleared before the empty check, so even an empty collection loses them. The
     * nested properties are collected once from the item type and reused for every row instead of
     * rescanning each row's type.
     */
    public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
        // 清除已删除行数据
        cc.getDeleteRows().clear();
        if (cc.size() == 0) {
            return;
        }
        List<IDataEntityProperty> collectionPS = new ArrayList<>();
        DataEntityPropertyCollection ps = cc.getDynamicObjectType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            if (cp instanceof ICollectionProperty || cp instanceof IComplexProperty) {
                collectionPS.add(cp);
            }
        }
        // Each row gets the same flag pair as setDirty(DynamicObject), then its nested collections
        // and complex objects are walked recursively with the same dirty value.
        for (DynamicObject obj : cc) {
            obj.getDataEntityState().setDirty(dirty);
            obj.getDataEntityState().setFromDatabase(!dirty);
            for (IDataEntityProperty cp : collectionPS) {
                if (cp instanceof ICollectionProperty) {
                    DynamicObjectCollection subCC = (DynamicObjectCollection)cp.getValueFast(obj);
                    if (subCC != null) {
                        setDirty(subCC, dirty);
                    }
                } else if (cp instanceof IComplexProperty){
                    Object value = cp.getValueFast(obj);
                    if (value instanceof DynamicObject) {
                        setDirty((DynamicObject)value, dirty);
                    }
                }
            }
        }
    }

    /**
     * Marks the whole graph unchanged and loaded from the database, since setDirty sets
     * fromDatabase to the opposite of dirty; on the way down each nested collection also loses its
     * deleted-row list.
     */
    public static void clearDirty(DynamicObject obj) {
        setDirty(obj, false);
    }

    public static void clearDirty(DynamicObjectCollection cc) {
        setDirty(cc, false);
    }


    public static DBType getDBType(String routeKey){
        // Needs a RequestContext on the thread; without one the IllegalThreadStateException is
        // raised inside the try and, like every other failure here, leaves wrapped in a
        // KDException with the SQL error code.
        TXHandle txh = null;
        RequestContext requestContext = RequestContext.get();

        try{

            if (requestContext == null) {
                throw new IllegalThreadStateException(Resources.get("bos-ormengine", "ORMUtil_1", "RequestContext为空，请检查线程环境是否正确。") );
            }

            String key = requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + routeKey;
            // The cache is read before any transaction or connection work, so repeated calls for a
            // route cost only a map lookup.
            DBType cachedDBType = dbTypeCache.get(key);
            if(cachedDBType != null){
                return cachedDBType;
            }

            // A new transaction handle is opened only when none is active, so that a connection
            // can be obtained; the finally block closes only a handle opened here and leaves an
            // outer transaction alone.
            if (!TX.inTX()) {
                txh = TX.requiresNew("getDBType");
            }

            // The connection is cast to DelegateConnection to read its database type, so the route
            // must hand back that wrapper.
            Connection con = TX.__getConnectionSkipWriteArchiveCheck(routeKey,false);

            kd.bos.xdb.datasource.DBType dbType = ((DelegateConnection)con).getDBType();
            // The five known database kinds map to their ORM DBType values; any other kind maps to
            // UNKNOWN and is cached too, so it is not probed again. putIfAbsent keeps the first
            // value stored if two threads race.
            switch (dbType) {
                case dm:
                    dbTypeCache.putIfAbsent(key,DBType.DM);
                    return DBType.DM;
                case sqlserver:
                    dbTypeCache.putIfAbsent(key,DBType.SQLServer);
                    return DBType.SQLServer;
                case oracle:
                    dbTypeCache.putIfAbsent(key,DBType.Oracle);
                    return DBType.Oracle;
                case postgresql:
                    dbTypeCache.putIfAbsent(key,DBType.Postgres);
                    return DBType.Postgres;
                case mysql:
                    dbTypeCache.putIfAbsent(key,DBType.MySQL);
                    return DBType.MySQL;
                default:
                    dbTypeCache.putIfAbsent(key,DBType.UNKNOWN);
                    return DBType.UNKNOWN;
            }
        }catch(Exception e){
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }finally {
            if(txh!=null){
                txh.close();
            }
        }
    }

    public static Class<?> getPropertyType(DataType dataType) {
        return dataType.getJavaType();
    }

    /**
     * 获得全路径对象的单个根对象名，比如viewType.entry 结果为viewType
     * @param fullObjName
     * @return
     */
    public static String getRootObjName(String fullObjName) {
        // Uses the first dot, so "bill.entry.sub" gives "bill"; a name without a dot is returned
        // whole.
        int dot = fullObjName.indexOf('.');
        if (dot != -1) {
            return fullObjName.substring(0,dot);
        }
        return fullObjName;
    }

    /**
     * 获得全路径对象的单个根对象名之外的字符串，比如viewType.entry 结果为entry
     * @param fullObjName
     * @return
     */
    public static String getFullObjNameWithoutRoot(String fullObjName) {
        // Also cuts at the first dot: "bill.entry.sub" gives "entry.sub", and a name without a dot
        // gives "".
        int dot = fullObjName.indexOf('.');
        if (dot != -1) {
            return fullObjName.substring(dot + 1);
        }
        return "";
    }

    /***
     * DynamicObjectCollection转DataSet
     * @param cc
     * @return
     */
    public static DataSet toDataSet(final DynamicObjectCollection cc) {
        // Fields are made from every property in property order, with its name and a type mapped
        // by DataSetDataType. Rows are not copied up front: the iterator below reads the
        // collection lazily and fills each row by property index, so column j always holds the
        // j-th property's value.
        final DynamicObjectType dt = cc.getDynamicObjectType();
        DataEntityPropertyCollection ps = dt.getProperties();
        List<Field> fields = new ArrayList<Field>(ps.size());
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = ps.get(i);
            Field field = new Field(p.getName(), DataSetDataType.getDataType(p.getPropertyType()));
            fields.add(field);
        }
        final RowMeta rowType = new RowMeta(fields.toArray(new Field[fields.size()]));
        return Algo.create(ORMImpl.algo_name).createDataSet(new Iterator<Object[]>() {
            // n is the row count when the DataSet is created and is lowered only by remove(); rows
            // added to the collection afterwards are not read.
            private int n = cc.size();
            private final int c =  rowType.getFieldCount();
            private int i = 0;
            @Override
            public boolean hasNext() {
                return i < n;
            }
            @Override
            public Object[] next() {
                // Past the end, next returns null rather than throwing.
                if (i >= n) return null;
                DynamicObject obj = cc.get(i++);
                Object[] values = new Object[c];
                for (int j = 0; j < c; j++) {
                    values[j] = obj.get(j);
                }
                return values;
            }
            @Override
            public void remove() {
                // Removes the row last returned: i already points past it, so --i steps back onto
                // it and the following rows shift down into place.
                cc.remove(--i);
                n--;
            }
        } , rowType);
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds,DynamicObjectType dt) {
        // All rows are read into the new collection, and the DataSet is closed in finally even
        // when conversion fails.
        try {
            return toDynamicObjectCollection(ds.iterator(), dt);
        }finally {
            ds.close();
        }
    }

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicObjectType dt) {
        // Values are assigned by position: column i of the row goes to property i of dt, so the
        // DataSet's column order must match the type's property order. The row width is taken once
        // from the first row and used for all rows; an empty iterator yields an empty collection.
        DynamicObjectCollection ret = new DynamicObjectCollection(dt,null);
        int n = -1;
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt,true);
            obj.beginInit();
            Row row = iter.next();
            if (n == -1) {
                n = row.size();
            }
            for (int i = 0; i < n; i++) {
                obj.set(i, row.get(i));
            }
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds,String entityName) {
        try {
            return toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), entityName);
        }finally {
            ds.close();
        }
    }

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, RowMeta rowMeta, String entityName) {
        // A new type named entityName is built from the row meta: each column becomes a simple
        // property named by its alias, typed from its DataType and nullable as the column is.
        DynamicObjectType dt = new DynamicObjectType(entityName);
        int fieldCount = rowMeta.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            // Empty or repeated aliases get a positional name: columns aliased "name" at index 0
            // and 3 become properties "name" and "Property3".
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                fieldName = "Property"+i;
            }
            Class<?> propertyType = getPropertyType(field.getDataType());
            DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
            property.setEnableNull(field.isNullable());
            dt.registerSimpleProperty(property);
        }
        // Properties come back in registration order, so properties[i] matches column i when the
        // rows are copied.
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
        return toDynamicObjectCollection(iter, properties, dt);
    }

    private static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicSimpleProperty[] properties, DynamicObjectType dt) {
        // Same copy loop as the public overload, but it writes through each property's
        // setValueFast instead of by index on the object.
        DynamicObjectCollection ret = new DynamicObjectCollection(dt,null);
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt,true);
            obj.beginInit();
            Row row = iter.next();
            for (int i = 0; i < properties.length; i++) {
                properties[i].setValueFast(obj,row.get(i));;
            }
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    /**
     * Joins each child DataSet onto the root by hash join, then keeps only the root's fields. With
     * orm.multibasedata.selfjoin unset or "true", a child that is a single-column multi-select
     * base data id set marks the result for deduplication, since such a join can repeat a root row
     * once per matched id. With no children the root is returned unchanged.
     */
    public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery,String[] rootFields, List<DataSet> joinedDSList,List<SingleQuery> joinedNodeQueries) {
        HashJoinDataSet hashJoinDataSet = null;
        // Boolean.parseBoolean gives false for anything but "true" ignoring case, so any other
        // value takes the plain branch.
        if(Boolean.parseBoolean(System.getProperty("orm.multibasedata.selfjoin","true"))){
            boolean distinct = false;
            List<String> parentFKField = new ArrayList<>();
            for (int i = 0, n = joinedDSList.size(); i < n; i++) {
                DataSet joinDataSet = joinedDSList.get(i);
                SingleQuery joinQuery = joinedNodeQueries.get(i);
                String parentFK = joinQuery.getParentFK();
                // A child counts as single-field multi-select base data only when its object path
                // ends with ".fbasedataid", it has exactly one column and its parent FK ends with
                // "_fbasedataid", all compared in lower case.
                boolean isSingleFieldMultiBasedata = joinQuery.getFullObjName().toLowerCase(Locale.ENGLISH).endsWith(".fbasedataid")
                        && joinDataSet.getRowMeta().getFieldCount()==1 && parentFK.toLowerCase(Locale.ENGLISH).endsWith("_fbasedataid");
                if(isSingleFieldMultiBasedata){
                    // The parent FK is remembered only when it is one of the root fields, so it
                    // can be left out of the deduplicated output.
                    for (String s : rootFields) {
                        if(parentFK.equals(s)){
                            parentFKField.add(s);
                        }
                    }
                    distinct = true;
                }
                // The first call builds the HashJoinDataSet from root; later calls add further
                // hash tables to it, so every child is joined against the same root rows.
                hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery,  hashJoinDataSet, joinDataSet, joinQuery );
            }
            if (distinct) {
                // Selecting only the left fields discards the child columns, leaving root rows
                // that may now occur several times.
                DataSet ret = hashJoinDataSet.selectLeftFields(rootFields).finish();
                if(parentFKField.size()>0){
                    List<String> selectFields = new ArrayList<>(rootFields.length-parentFKField.size());
                    for (String fieldName : ret.getRowMeta().getFieldNames()) {
                        if(!parentFKField.contains(fieldName)){
                            selectFields.add(fieldName);
                        }
                    }
                    String[] fieldArray = selectFields.toArray(new String[0]);
                    // If every remaining column was a parent FK the array is empty and all columns
                    // are kept.
                    if(fieldArray.length>0){
                        ret = ret.select(false,fieldArray);
                    }
                }
                RowMeta rowMeta = ret.getRowMeta();
                DataSetBuilder builder = Algo.create("orm_join").createDataSetBuilder(rowMeta);
                int cols = ret.getRowMeta().getFieldCount();
                String[] fields = new String[cols];
                // Sort keys start with the root query's order-by expressions so the requested
                // ordering survives, then every column not yet used, so identical rows end up next
                // to each other. For columns [id, name, qty] and order by "qty desc", fields
                // become ["qty desc", "id", "name"]. Each column is used once, so at most cols
                // keys are written.
                List<OrderByInfo> orderByInfos = rootNodeQuery.getAllOrderByList();
                int  curfilledIndex = 0;
                List<Integer> filledColIndex = new ArrayList<>();
                for (OrderByInfo orderByInfo : orderByInfos) {
                    String express = orderByInfo.toString();
                    // This is a substring match on the order-by text. The first column whose name
                    // occurs in the expression wins: a column "qty" matches "fqty desc" if it
                    // comes before "fqty". A column already sorted on is not taken again.
                    int colIndex = containField(express,rowMeta);
                    if(colIndex!=-1 && !filledColIndex.contains(colIndex)){
                        fields[curfilledIndex++] = express;
                        filledColIndex.add(colIndex);
                    }
                }
                for (int i = 0; i < cols; i++) {
                    if(!filledColIndex.contains(i)){
                        fields[curfilledIndex++] = rowMeta.getFieldName(i);
                    }
                }
                DataSet order = ret.orderBy(fields);
                Object[] preRowObjects = null;
                // Duplicates are dropped by comparing each row with the previous one only; this
                // works because the full-column sort puts equal rows side by side. Arrays.equals
                // compares the elements with equals.
                while (order.hasNext()){
                    Row row = order.next();
                    Object[] values = toObjects(row);
                    if(preRowObjects!=null && Arrays.equals(values,preRowObjects)){
                        continue;
                    }
                    preRowObjects = values;
                    builder.append(values);
                }
                return builder.build();
            }
        }else{
            for (int i = 0, n = joinedDSList.size(); i < n; i++) {
                // Plain branch: the hash joins are chained without any deduplication.
                hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery,  hashJoinDataSet, joinedDSList.get(i), joinedNodeQueries.get(i));
            }
        }
        // Reached with no children, from the plain branch, and when no child was single-field
        // multi-select base data.
        return hashJoinDataSet == null ? root : hashJoinDataSet.selectLeftFields(rootFields).finish();
    }

    private static int containField(String express, RowMeta rowMeta) {
        // Returns the first column whose name occurs anywhere in the expression text, or -1 when
        // none does.
        int index = -1;
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (express.contains(rowMeta.getFieldName(i))) {
                return i;
            }
        }
        return index;
    }

    private static Object[] toObjects(Row row) {
        // Copies the row into a fresh array, which is both appended to the builder and kept as
        // preRowObjects for the next comparison.
        Object[] values = new Object[row.size()];
        for (int i = 0; i < row.size(); i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    private static HashJoinDataSet doHashJoinDataSet(
            DataSet root, SingleQuery rootNodeQuery,  HashJoinDataSet rootHashJoinDataSet, DataSet joinedDS, SingleQuery joinedNodeQuery) {
        // Right fields start as the child's column aliases; columns named with
        // ORMImpl.QUERY_INNER_PK_PREFIX are removed below so they do not reach the joined output.
        Field[] joinedRightFields = joinedDS.getRowMeta().getFields();
        String[] rightFields = new String[joinedRightFields.length];
        for (int i = 0, n = joinedRightFields.length; i < n; i++) {
            rightFields[i] = joinedRightFields[i].getAlias();
        }
        EntityItemJoinProperty jp = joinedNodeQuery.getAllCtx().getEntityItem(joinedNodeQuery.getFullObjName()).joinProperty;
        // The right key defaults to the sub join property's name, but the first child select field
        // with an equal property supplies its lower-cased alias instead.
        String rightField = jp.getSubJoinPropertyType().getName();
        String leftFieldAlias = null;
        for (PropertyField sf : joinedNodeQuery.getSelectFields()) {
            if (equalsDataEntityProperty(jp.getSubJoinPropertyType(),sf.getPeropertyType())) {
                rightField = sf.getAlias().toLowerCase();
                break;
            }
        }
        // Every root select field matching the parent join property overwrites leftFieldAlias; the
        // loop stops early at one whose alias equals the child's parent FK, otherwise the last
        // match wins.
        for (PropertyField sf : rootNodeQuery.getSelectFields()) {
            if (equalsDataEntityProperty(jp.getParentJoinPropertyType(),sf.getPeropertyType())) {
                leftFieldAlias = sf.getAlias().toLowerCase(Locale.ENGLISH);
                if(leftFieldAlias.equals(joinedNodeQuery.getParentFK().toLowerCase(Locale.ENGLISH))) {
                    break;
                }
            }
        }
        List<String> rightFieldList = new ArrayList<>(Arrays.asList(rightFields));
        // i is stepped back after each removal so the element that moved into slot i is checked
        // too.
        for (int i = 0; i < rightFieldList.size(); i++) {
            if (rightFieldList.get(i).startsWith(ORMImpl.QUERY_INNER_PK_PREFIX)) {
                rightFieldList.remove(i);
                i--;
            }
        }
        rightFields = rightFieldList.toArray(new String[rightFieldList.size()]);
        String joinEntityPath = getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
        ORMHint ormHint = joinedNodeQuery.getAllCtx().getORMHint();
        // The hint is looked up by the child's path without the root, with the query's own inner
        // flag as the fallback. Any hint other than INNER gives an outer join, passed as
        // !innerJoin.
        ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath, joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);
        boolean innerJoin = joinHint == ORMHint.JoinHint.INNER;
        DataType leftType = root.getRowMeta().getField(leftFieldAlias).getDataType();
        DataType rightType = joinedDS.getRowMeta().getField(rightField).getDataType();
        // Key types may differ only when either side is Long or Integer: Long against String
        // passes, while String against Date throws with both paths and aliases in the message.
        if (leftType != rightType
                && leftType != DataType.LongType && leftType != DataType.IntegerType
                && rightType != DataType.LongType && rightType != DataType.IntegerType) {
            String msg = BosRes.get("bos-ormengine", "ORMUtil_0",
                    "dataset join列类型不匹配:{0}",
                    new Object[]{leftType + "="+ rightType + ", " + rootNodeQuery.getFullObjName() + "."
                            + leftFieldAlias + "=" + joinedNodeQuery.getFullObjName() + "." + rightField});
            throw new RuntimeException(msg);
        }
        // The child is built into a hash table on its key, and the root rows probe it through
        // leftFieldAlias.
        HashTable hashTable = joinedDS.toHashTable(rightField);
        if (rootHashJoinDataSet == null) {
            rootHashJoinDataSet = root.hashJoin(hashTable,leftFieldAlias,rightFields,!innerJoin);
        }else {
            rootHashJoinDataSet = rootHashJoinDataSet.addHashTable(hashTable,leftFieldAlias,rightFields, !innerJoin);
        }
        return rootHashJoinDataSet;
    }


    /**
     * A null against a non-null property is unequal; two nulls, or the same instance, are equal.
     * Otherwise the parent chains are compared by type name level by level, at most 100 levels,
     * and only when every level matches and both chains end together are the aliases compared. Two
     * property objects aliased "fqty" whose parents are both named "bill" with no grandparent are
     * equal.
     */
    private static boolean equalsDataEntityProperty(IDataEntityProperty p1,IDataEntityProperty p2) {
        if (((p1==null) && (p2!=null)) || ((p1!=null) && (p2==null))) {
            // 虚拟关联关系
            return false;
        }
        if (p1 == p2) {
            return true;
        }
        IDataEntityType pp1 = p1.getParent();
        IDataEntityType pp2 = p2.getParent();
        boolean same = true;
        //支持有附属关系的属性比较
        int size = 0;
        while (++size <= 100 && (pp1 != null || pp2 != null)) {
            //虚拟分录的虚拟关系
            if ((pp1 == null && pp2 != null)
                    || (pp1 != null && pp2 == null)) {
                // 虚拟关联关系
                same = false;
                break;
            }
            same = pp1.getName().equals(pp2.getName());
            if (!same) break;
            pp1 = pp1.getParent();
            pp2 = pp2.getParent();
        }
        if (same) {
            return Objects.equals(p1.getAlias(), p2.getAlias());
        }
        return false;
    }

    public static void dumpDataSet(DataSet ds) {
        int cols = ds.getRowMeta().getFieldCount();
        for (int i = 0; i < cols; i++) {
        }
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object v = row.get(i);
            }
        }
    }

    /**
     * 展开字段里面的*，转换成字段的列表
     * @param selectFields
     * @param dt
     * @return
     */
    public static List<PropertyField> parseQueryFieldInfo(String selectFields, String rootObjName, IDataEntityType dt) {
        // Parse errors are rethrown as IllegalArgumentException naming the root and the select
        // text. Each "*" entry is replaced by the stored fields of the type its path leads to; the
        // expanded fields are appended after all explicit ones, wherever the "*" stood. Types are
        // resolved through entityTypeMap, keyed by lower-case path and seeded with dt under its
        // own name.
        List<PropertyField> pfs;
        try {
            pfs = SelectFields.parseFrom(selectFields).createPropertyFields(rootObjName);
        } catch (Exception e) {
            throw new IllegalArgumentException(rootObjName + " select field error: " + selectFields, e);
        }
        List<String> newFields = new ArrayList<>();
        Map<String,EntityTypeItem> entityTypeMap = new HashMap<>();
        Map<String,IDataEntityType> entityTypeCache = new HashMap<>();
        entityTypeMap.put(dt.getName().toLowerCase(),new EntityTypeItem(dt));
        // Iterates over a copy so the "*" entries can be removed from pfs inside the loop.
        for (PropertyField field : new ArrayList<>(pfs)) {
            // id,_base,* as a,b, *.payitem a.*,name as n, creator.*,creator.name as cn
            if ("*".equals(field.getName())) {
                // The alias of a "*" entry becomes a prefix put before each expanded property
                // name; an alias containing '*' is dropped.
                String aliasPrefix = field.getAlias();
                // count(*) count(a.*) 等类型的
                if (aliasPrefix.indexOf('*') != -1) {
                    aliasPrefix = null;
                }
                EntityTypeItem eti = getEntityType(field.getFullObjectName(), dt, entityTypeMap, entityTypeCache);
                String addedObjPrefix;
                // Root "bill" and object "Creator" give the prefix "bill.creator.", so property
                // name expands to "bill.creator.name", or "bill.creator.name c_name" with alias
                // prefix "c_".
                if (field.getFullObjectName().length() == 0) {
                    addedObjPrefix = rootObjName + '.';
                } else {
                    addedObjPrefix = rootObjName + '.'+ field.getFullObjectName().toLowerCase() + '.';
                }
                DataEntityPropertyCollection ps = eti.type.getProperties();
                collectAutoSelectFields(addedObjPrefix,aliasPrefix, ps, newFields);
                pfs.remove(field); // 移除*的字段
            }
        }
        for (String newField : newFields) {
            // Expanded strings are trimmed and parsed into new PropertyFields.
            PropertyField pf = new PropertyField(newField.trim());
            pfs.add(pf);
        }
        return pfs;
    }

    public static String escapeSpecialChar(String value){
        // Walks every char but the last: a backslash before '%' is kept single and any other
        // backslash is doubled; the last char is copied as is, so a trailing backslash is not
        // doubled. Every underscore is then prefixed with a backslash. Example: a\b_c becomes
        // a\\b\_c, and 50\% stays 50\%.
        StringBuffer sb = new StringBuffer();
        char[] chs = value.toCharArray();
        for(int i=0;i<chs.length-1;i++){
            if(chs[i] == '\\'){
                if(chs[i+1] == '%'){
                    sb.append("\\");
                }else{
                    sb.append("\\\\");
                }
            }else{
                sb.append(chs[i]);
            }
        }
        sb.append(chs[chs.length-1]);
        return sb.toString().replace("_","\\_");
    }

    public static String escapeSpecialChar(IDataEntityType dataEntityType,String value){
        // Same escaping as the one-argument form, applied only when isEffective allows it for the
        // type's route; otherwise the value is returned untouched.
        if(isEffective(dataEntityType)){
            StringBuilder sb = new StringBuilder();
            char[] chs = value.toCharArray();
            for(int i=0;i<chs.length-1;i++){
                if(chs[i] == '\\'){
                    if(chs[i+1] == '%'){
                        sb.append("\\");
                    }else{
                        sb.append("\\\\");
                    }
                }else{
                    sb.append(chs[i]);
                }
            }
            sb.append(chs[chs.length-1]);
            return sb.toString().replace("_","\\_");
        }
        return value;
    }

    /**
     * 做模糊查询时，是否处理转义字符
     * @param dataEntityType
     * @return
     */
    public static boolean isEffective(IDataEntityType dataEntityType){
        // The database type is looked up first, so a RequestContext is needed even when the switch
        // is off; escaping applies only with FUZZY_QUERY_SUPPORT_SPECIAL_CHAR on and a MySQL or
        // Postgres route.
        String dbRoute = dataEntityType.getDBRouteKey();
        DBType dbType = getDBType(dbRoute);
        boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
        return supportSpecialChar && (dbType == DBType.MySQL || dbType == DBType.Postgres);
    }

    /**
     * 收集*展开后的字段，多语言属性展开其子属性，忽略复杂属性及不存库的属性
     * @param addedObjPrefix
     * @param aliasPrefix
     * @param ps
     * @param newFields
     */
    private static void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix, DataEntityPropertyCollection ps, List<String> newFields) {
        // Non-locale collection properties such as entries are skipped entirely, as are complex
        // properties and those isDbIgnore rejects. A locale property's item fields, except pkid
        // and localeid, are expanded with the same prefix as if they sat on the entity itself. An
        // identical string is added only once.
        for (int j = 0, n = ps.size(); j < n; j++) {
            IDataEntityProperty dp = ps.get(j);
            if (dp instanceof ICollectionProperty) {
                if (dp instanceof DynamicLocaleProperty) {
                    DataEntityPropertyCollection localePs = ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType().getProperties();
                    DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(new ArrayList<>(localePs.size() - 2), localePs.getParent(), true);
                    // 排除pkid和localeid
                    for (IDataEntityProperty p : localePs) {
                        String name = p.getName().toLowerCase();
                        if (!name.equals("pkid") && !name.equals("localeid")) {
                            selectPs.add(p);
                        }
                    }
                    collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
                }
            } else if (!(dp instanceof IComplexProperty) && !isDbIgnore(dp)) {
                String name = dp.getName().toLowerCase();
                // xxx_id 且存在 xxx 属性时跳过
                if (!name.endsWith("_id") || !ps.containsKey(name.substring(0, name.length() - 3))) {
                    String added = addedObjPrefix + dp.getName();
                    if (aliasPrefix != null && aliasPrefix.length() > 0) {
                        added = added + " " + aliasPrefix + dp.getName();
                    }
                    if (newFields.indexOf(added) == -1) {
                        newFields.add(added);
                    }
                }
            }
        }
    }


    private static class EntityTypeItem {
        /**
         * Holder for a resolved type, cached per lower-case path in entityTypeMap.
         */
        private IDataEntityType type;
        private EntityTypeItem(IDataEntityType type) {
            this.type = type;
        }
    }

    /**
     * 获得对象路径对应的实体,比如a.b.c 则获得的是c对应的实体
     * @param objName
     * @param dt
     * @param entityTypeMap
     * @param entityTypeCache
     * @return
     */
    private static EntityTypeItem getEntityType(String objName, IDataEntityType dt, Map<String,EntityTypeItem> entityTypeMap, Map<String,IDataEntityType> entityTypeCache) {
        // An empty path means the root type. The parent path is resolved first, recursing down to
        // the root name that parseQueryFieldInfo seeds into the map, and each result is cached. A
        // collection property leads to its item type and a complex property to its base data type;
        // anything else is tried as an entity named by the last segment, and failure raises a
        // RuntimeException naming the parent type and the segment.
        if (objName.length() == 0) {
            objName = dt.getName();
        }
        objName = objName.toLowerCase();
        EntityTypeItem typeItem = entityTypeMap.get(objName);
        if (typeItem == null) {
            int pos = objName.lastIndexOf('.');
            String parentObjName, subObj;
            if (pos != -1) {
                parentObjName = objName.substring(0, pos);
                subObj = objName.substring(pos + 1);
            } else {
                parentObjName = dt.getName().toLowerCase();
                subObj = objName;
            }
            IDataEntityType parentType = getEntityType(parentObjName, dt, entityTypeMap, entityTypeCache).type;
            IDataEntityProperty fk = getProperty(parentType, subObj);

            if (fk instanceof ICollectionProperty) {
                IDataEntityType type = ((ICollectionProperty) fk).getItemType();
                typeItem = new EntityTypeItem(type);
                entityTypeMap.put(objName, typeItem);
            } else if (fk instanceof IComplexProperty) {
                IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) fk, entityTypeCache);
                typeItem = new EntityTypeItem(type);
                entityTypeMap.put(objName, typeItem);
            } else { // bizappobj.auditor这种方式支持
                try {
                    IDataEntityType type = ORMConfiguration.innerGetDataEntityType(subObj, entityTypeCache);
                    typeItem = new EntityTypeItem(type);
                    entityTypeMap.put(objName, typeItem);
                } catch (EntityNotExistsException e) {
                    throw new RuntimeException(BosRes.get("bos-ormengine", "MultiQueryBuilder_0",
                            "实体{0}的属性{1}不存在;或者该属性存在,但是它对应的数据库字段没有设置.",
                            new Object[]{parentType.getName(), subObj}), e);
                }
            }
        }
        return typeItem;
    }

    /**
     * 完整匹配到属性，如果获取不到则忽略大小写获取
     * @param type
     * @param property
     * @return
     */
    private static IDataEntityProperty getProperty(IDataEntityType type, String property) {
        // Exact lookup first; on a miss a linear scan compares names lower-cased with
        // Locale.ENGLISH. Null when neither finds the property.
        IDataEntityProperty ret = type.getProperties().get(property);
        if (ret == null) {
            property = property.toLowerCase(Locale.ENGLISH);
            DataEntityPropertyCollection cc = type.getProperties();
            for (int i = 0, n = cc.size(); i < n; i++) {
                IDataEntityProperty p = cc.get(i);
                String name = p.getName().toLowerCase(Locale.ENGLISH);
                if (property.equals(name)) {
                    return p;
                }
            }
        }
        return ret;
    }



    /**
     * 取出property参数所对应的数据库表
     * @param ctx
     * @param rootName
     * @param propertyName
     * @return
     */
    public static String getTableName(QContext ctx, String rootName, String propertyName) {
        // The table is the entity's alias, extended with "_" and the property's table group when
        // it has one: alias t_bill with group a gives t_bill_a. Only the last segment of
        // propertyName is looked up, and a missing entity item or type gives "".
        String fullObjectName = getFullObjectName(rootName, propertyName);
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            return "";
        }
        IDataEntityType entityType = entityItem.entityType;
        if (entityType == null) {
            return "";
        }
        String table = entityType.getAlias();
        int index = propertyName.lastIndexOf(".");
        if (index != -1) {
            propertyName = propertyName.substring(index + 1);
        }
        EntityItemProperty propertyItem = entityItem.getPropertyItem(propertyName);
        if (propertyItem != null) {
            IDataEntityProperty propertyType = propertyItem.getPropertyType();
            if (propertyType != null) {
                String tableGroup = propertyType.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    table = table + '_' + tableGroup;
                }
            }
        }
        return table;
    }

    /**
     * 根据字段的属性名，获取字段的数据库字段名
     * @param ctx
     * @param rootName 根节点名称
     * @param propertyName 属性名
     * @return
     */
    public static String getColumnName(QContext ctx, String rootName, String propertyName) {
        //查询1的情况
        if ("1".equals(propertyName)) {
            return null;
        }
        // Returns the alias of the last segment's property on the owning entity, or null when the
        // entity item or the property is missing.
        String fullObjectName = getFullObjectName(rootName, propertyName);
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            return null;
        }
        IDataEntityType entityType = entityItem.entityType;
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        }
        IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName.substring(index + 1));
        return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
    }

    public static String getTableName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
        // Unlike the QContext overload, this returns the plain entity alias with no table group
        // suffix. On a miss the type is fetched through ORMConfiguration and written back into the
        // caller's cache; null when it cannot be resolved.
        String fullObjectName = getFullObjectName(rootName, propertyName);
        IDataEntityType iDataEntityType = cache.get(fullObjectName);
        if (iDataEntityType == null) {
            iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
        }
        if (iDataEntityType == null) {
            return null;
        }
        cache.put(fullObjectName,iDataEntityType);
        return iDataEntityType.getAlias();
    }

    public static String getColumnName(Map<String, IDataEntityType> cache,String rootName, String propertyName) {
        //查询1的情况
        if ("1".equals(propertyName)) {
            return null;
        }
        // Same resolution and caching as the cache-based getTableName, then the alias of the last
        // segment's property, or null.
        String fullObjectName = getFullObjectName(rootName, propertyName);
        IDataEntityType iDataEntityType = cache.get(fullObjectName);
        if (iDataEntityType == null) {
            iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
        }
        if (iDataEntityType == null) {
            return null;
        }
        cache.put(fullObjectName,iDataEntityType);
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties().get(propertyName);
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        }
        IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties().get(propertyName.substring(index + 1));
        return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
    }

    public static String getFullObjectName(String rootName, String propertyName) {
        // Returns the owning object path, root-prefixed: ("bill","qty") gives "bill",
        // ("bill","entry.qty") and ("bill","bill.entry.qty") give "bill.entry", and
        // ("bill","bill.qty") gives "bill". The prefix test includes the dot, so "bill2.x" under
        // root "bill" becomes "bill.bill2".
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            return rootName;
        }
        String fullObjectName = propertyName.substring(0, index);
        if(fullObjectName.equals(rootName)){
            return rootName;
        }
        if (!fullObjectName.startsWith(rootName+".")) {
            fullObjectName = rootName + "." + fullObjectName;
        }
        return fullObjectName;
    }

    /**
     * 获取字段类的实体完整名词
     * @param rootName
     * @param propertyField
     * @return
     */
    public static String getFullObjectName(String rootName,PropertyField propertyField) {
        // For an expression the first full property name it references is returned; a plain field,
        // a null field or an expression without property names gives rootName.
        if(propertyField != null && propertyField.isExpress()){
            PropertySegExpress propertySegExpress = propertyField.getPropertySegExpress();
            List<String> fullPropertyNames = propertySegExpress.getFullPropertyNames();
            if(!fullPropertyNames.isEmpty()){
                return fullPropertyNames.get(0);
            }
        }
        return rootName;
    }

    public static boolean isAllAndFilter(QFilter[] filters) {
        // Null or empty means true. Otherwise every nest of every filter, taken with
        // getNests(true), must be an AND link; the first non-AND one returns false.
        if(filters == null || filters.length == 0){
            return true;
        }
        for (QFilter filter : filters) {
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                if(!nest.isAnd()){
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean containEntryEntity(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
        // Climbs the path one segment at a time and returns true at the first level whose type is
        // an entry; an unresolvable level or passing the top gives false. Unlike the methods
        // below, the path is used as given, with no root prefixing or trimming.
        String fullObjectName = entityNamePath;
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
            if (entityType == null) {
                return false;
            }
            if (ORMConfiguration.isEntryEntityType(entityType)) {
                return true;
            }
            int index = fullObjectName.lastIndexOf(".");
            if (index == -1) {
                return false;
            }
            fullObjectName = fullObjectName.substring(0,index);
        }
    }

    /**
     * entityNamePath如果相对路径是bd_entryentity.e，根路径是srm_xxxx,获得的实体就是srm_xxxx.bd_entryentity
     * 如果是绝对路径srm_xxxx.bd_entryentity，获得的实体也是srm_xxxx.bd_entryentity
     * @param rootName
     * @param entityNamePath
     * @param entityTypeCache
     * @return
     */
    public static String getEntryEntity(String rootName, String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
        // getFullObjectName drops the last segment first, so the path is treated as a field path.
        // Entries that are also sub-entity types are passed over; the first other entry on the way
        // up is returned, or null when a level is unresolved or the top is passed.
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName,entityTypeCache);
            if (entityType == null) {
                return null;
            }
            if (ORMConfiguration.isEntryEntityType(entityType) && !ORMConfiguration.isSubEntityType(entityType)) {
                return fullObjectName;
            }
            int index = fullObjectName.lastIndexOf(".");
            if (index == -1) {
                return null;
            }
            fullObjectName = fullObjectName.substring(0,index);
        }
    }

    /**
     * 获得路径上最近的分录实体，包括子实体，出错时返回null
     * @param rootName
     * @param entityNamePath
     * @param entityTypeCache
     * @return
     */
    public static String getAllEntryEntity(String rootName, String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
        // Same climb as getEntryEntity, but sub-entity entries match too, and any exception from
        // type lookup turns into null.
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        try {
            while (true) {
                IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName,entityTypeCache);
                if (entityType == null) {
                    return null;
                }
                if (ORMConfiguration.isEntryEntityType(entityType)) {
                    return fullObjectName;
                }
                int index = fullObjectName.lastIndexOf(".");
                if (index == -1) {
                    return null;
                }
                fullObjectName = fullObjectName.substring(0,index);
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 向上查找路径上第一个分录或多选基础资料实体的路径
     * @param rootObjName
     * @param path
     * @param entityTypeCache
     * @return
     */
    public static String getOneToMoreEntityPath(String rootObjName, String path,
                                                Map<String, IDataEntityType> entityTypeCache) {
        // Returns the nearest level, after dropping the last segment, that is an entry or a
        // multi-select base data type; null when a level cannot be resolved or none matches.
        String fullObjectName = getFullObjectName(rootObjName, path);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName,entityTypeCache);
            if (entityType == null) {
                return null;
            }
            if (entityType != null
                    && (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isMulBasedata(entityType))) {
                return fullObjectName;
            }
            int index = fullObjectName.lastIndexOf(".");
            if (index == -1) {
                return null;
            }
            fullObjectName = fullObjectName.substring(0,index);

        }
    }


    /**
     * 获得最下面的一层分录或子实体，如果不是则向上追溯，第一次遇到的放入ret；追溯到根实体时放入根实体
     * @param rootName
     * @param entityNamePath
     * @param ret
     * @param entityTypeCache
     */
    public static void getRightMostDataEntityType(String rootName, String entityNamePath, Map<String,IDataEntityType> ret, Map<String, IDataEntityType> entityTypeCache) {
        // The root check comes before the null check, so the root is put into ret even when its
        // type resolves to null. Otherwise the first entry or sub-entity level on the way up is
        // stored, and nothing is stored when a level is unresolved.
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName,entityTypeCache);
            if(fullObjectName.equals(rootName)){
                ret.put(fullObjectName,entityType);
                return;
            }
            if (entityType == null) {
                return;
            }
            if (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isSubEntityType(entityType)) {
                ret.put(fullObjectName,entityType);
                return;
            }
            int index = fullObjectName.lastIndexOf(".");
            if (index == -1) {
                return;
            }
            fullObjectName = fullObjectName.substring(0,index);
        }
    }


    public static EntityItem getMulBaseDataEntityItem(EntityItem curEi) {
        // Walks from curEi up its parent items and returns the first one, itself included, whose
        // type is multi-select base data; null when none is.
        if (curEi == null) {
            return null;
        }
        IDataEntityType entityType = curEi.entityType;
        EntityItem parentEi = curEi.getParentEntityItem();
        EntityItem retEi = curEi;
        while (true) {
            if(ORMConfiguration.isMulBasedata(entityType)){
                return retEi;
            }
            if(parentEi == null){
                return null;
            }
            entityType = parentEi.entityType;
            retEi = parentEi;
            parentEi = parentEi.getParentEntityItem();
        }
    }

    public static List<EntityItem> getAllMulBaseDataEntityItem(EntityItem curEi) {
        // Collects every multi-select base data item on the chain, nearest first; the list is
        // empty for null input or no match.
        List<EntityItem> ret = new LinkedList<>();
        if (curEi == null) {
            return ret;
        }
        IDataEntityType entityType = curEi.entityType;
        EntityItem parentEi = curEi.getParentEntityItem();
        EntityItem retEi = curEi;
        while (true) {
            if(ORMConfiguration.isMulBasedata(entityType)){
                ret.add(retEi);
            }
            if(parentEi == null){
                return ret;
            }
            entityType = parentEi.entityType;
            retEi = parentEi;
            parentEi = parentEi.getParentEntityItem();
        }
    }


    public static String getLikeCP(IDataEntityType dataEntityType) {
        // Gives "ilike" only on a Postgres route whose tenant property orm.opt.pg.ignorecase
        // equals "true" ignoring case; otherwise "like". A RequestContext is needed for the tenant
        // id.
        String cp = "like";
        String tenantId = RequestContext.get().getTenantId();
        if(getDBType(dataEntityType.getDBRouteKey())== DBType.Postgres && "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId))) {
            cp = "ilike";
        }
        return cp;
    }

    public static String getNotLikeCP(IDataEntityType dataEntityType) {
        // Negative form under the same condition: "not ilike" or "not like".
        String cp = "not like";
        String tenantId = RequestContext.get().getTenantId();
        if(getDBType(dataEntityType.getDBRouteKey())== DBType.Postgres && "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId))) {
            cp = "not ilike";
        }
        return cp;
    }


    public static String getFullName(PropertyField field) {
        // For an expression the full name of its first property field is used; an expression
        // without fields falls back to object name plus alias, so "bill.entry" and "amt" give
        // "bill.entry.amt".
        String fieldName;
        if(field.isExpress()){
            Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
            if (propertyFields != null && propertyFields.size() != 0) {
                PropertyField propertyField = propertyFields.iterator().next();
                fieldName = propertyField.getFullName();
            } else {
                fieldName = field.getFullObjectName() + '.' + field.getAlias();
            }
        } else {
            fieldName = field.getFullName();
        }
        return fieldName;
    }

    public static String getFullName(String rootName, String propertyName) {
        // Root-prefixes a property path: ("bill","qty") gives "bill.qty", while
        // ("bill","entry.qty") and ("bill","bill.entry.qty") both give "bill.entry.qty".
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            return rootName + '.' + propertyName;
        }
        String lastName = propertyName.substring(index + 1, propertyName.length());
        String fullObjectName = propertyName.substring(0, index);
        if(fullObjectName.equals(rootName)){
            return rootName + '.' + lastName;
        }
        if (!fullObjectName.startsWith(rootName+".")) {
            fullObjectName = rootName + '.' + fullObjectName;
        }
        return fullObjectName + '.' + lastName;
    }

    public static int getValueSize(Object value) {
        // Counts the values a filter value carries: null is 0, a QParameter its parameter count,
        // an array its length, a collection its size and any other Iterable the items it yields
        // when walked. A MultiBaseDataFilterValue counts its wrapped collection or 1, and any
        // other single value is 1. The checks run in this order, so a value matching several takes
        // the first.
        if (value == null) {
            return 0;
        }
        if (value instanceof QParameter) {
            return ((QParameter)value).getParameters().length;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>)value).size();
        }
        if (value instanceof Iterable) {
            Iterable iterable = (Iterable)value;
            int count = 0;
            for (Object item : iterable) {
                count++;
            }
            return count;
        }
        if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                return ((Collection<?>)originValue).size();
            }
            else {
                return 1;
            }
        }
        return 1;
    }

    public static boolean isHasAggregate(List<PropertyField> pfs) {
        // Only expression fields are inspected; their non-property words are compared with
        // AGGREGATE_FUNCTION_NAMES ignoring case. The list is copied before iteration.
        for (PropertyField field : new ArrayList<PropertyField>(pfs)){
            if(field.isExpress()){
                PropertySegExpress propertySegExpress = field.getPropertySegExpress();
                for (String nonProperty : propertySegExpress.getFullStringNames()) {
                    for(String s : AGGREGATE_FUNCTION_NAMES){
                        if(s.equalsIgnoreCase(nonProperty)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * 获得fullObjName路径上所有分录实体对应的id字段全路径。如果全路径是业务对象.分录.子分录，则获得的字段就是业务对象.分录.id,业务对象.分录.子分录.id
     * 如果是多选基础资料，则获得的字段是所在路径.pkid
     * @param rootName
     * @param fullObjName
     * @param entityTypeCache
     * @return
     */
    public static Set<String> allEntryIdProperty(String rootName, String fullObjName,
                                                 Map<String, IDataEntityType> entityTypeCache) {
        // Each level of the path is checked: a multi-select base data level adds its own ".pkid",
        // and getAllEntryEntity, which drops the last segment before searching, adds the nearest
        // entry's ".id". For "bill.entry.sub" that entry search starts at "bill.entry". The set
        // drops repeats when several levels reach the same entry.
        Set<String> ret = new HashSet<>(2);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjName,entityTypeCache);
            boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
            if(isMulBasedata){
                ret.add(fullObjName+".pkid");
            }
            String entryEntityName = getAllEntryEntity(rootName, fullObjName, entityTypeCache);
            if(entryEntityName != null) {
                ret.add(entryEntityName + ".id");
            }
            int index = fullObjName.lastIndexOf(".");
            if (index == -1) {
                return ret;
            }
            fullObjName = fullObjName.substring(0,index);
        }
    }

    /**
     * 获得路径上所有一对多实体(分录或多选基础资料)的id字段全路径
     * @param rootName
     * @param fulObjName
     * @param entityTypeCache
     * @return
     */
    public static Set<String> allOneToMoreIdProperty(String rootName, String fulObjName,
                                                     Map<String, IDataEntityType> entityTypeCache) {
        // At each level getOneToMoreEntityPath finds the nearest entry or multi-select base data
        // ancestor, with the last segment dropped first; a multi-select base data one adds ".pkid"
        // and an entry adds ".id". The set removes repeats found from several levels.
        Set<String> ret = new HashSet<>(2);
        while (true) {
            String entryEntityName = getOneToMoreEntityPath(rootName, fulObjName, entityTypeCache);
            if (entryEntityName != null) {
                IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(entryEntityName,entityTypeCache);
                boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
                if (isMulBasedata) {
                    ret.add(entryEntityName + ".pkid");
                }else{
                    ret.add(entryEntityName +".id");
                }
            }
            int index = fulObjName.lastIndexOf(".");
            if (index == -1) {
                return ret;
            }
            fulObjName = fulObjName.substring(0, index);
        }
    }

    public static String addEscapeClause(IDataEntityType dataEntityType) {
        return " ";
    }


    public static boolean isFuzzyQuery(QFilterHint qFilterHint){
        // True only for LikeHint and NotLikeHint; an FTLikeHint or null gives false.
        if(qFilterHint != null && (qFilterHint instanceof LikeHint || qFilterHint instanceof NotLikeHint)){
            return true;
        }
        return false;
    }

    public static boolean isContains(QFilterHint qFilterHint){
        // These tests read the hint's percent flags: both sides mean contains, the right side only
        // means starts with, the left side only means ends with. Any other hint type gives false.
        if(qFilterHint instanceof LikeHint){
            LikeHint likeHint = (LikeHint) qFilterHint;
            return likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static boolean isNotContains(QFilterHint qFilterHint){
        // Same both-sides test for NotLikeHint.
        if(qFilterHint instanceof NotLikeHint){
            NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
            return notLikeHint.isAppendRightPercent() && notLikeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static boolean isStartWith(QFilterHint qFilterHint){
        if(qFilterHint instanceof LikeHint){
            LikeHint likeHint = (LikeHint) qFilterHint;
            return likeHint.isAppendRightPercent() && !likeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static boolean isEndWith(QFilterHint qFilterHint){
        if(qFilterHint instanceof LikeHint){
            LikeHint likeHint = (LikeHint) qFilterHint;
            return !likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static boolean isFtlikeStartWith(QFilterHint qFilterHint){
        // FTLikeHint counterparts of the starts-with and contains tests.
        if(qFilterHint instanceof FTLikeHint){
            FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
            return ftLikeHint.isAppendRightPercent() && !ftLikeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static boolean isFtlikeContains(QFilterHint qFilterHint){
        if(qFilterHint instanceof FTLikeHint){
            FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
            return ftLikeHint.isAppendRightPercent() && ftLikeHint.isAppendLeftPercent();
        }
        return false;
    }

    public static String transferAndAppendPercent(QFilterHint qFilterHint, String value,IDataEntityType entityType) {
        // Only LikeHint and NotLikeHint change the value. Escaping runs before the percent signs
        // are added, so the added wildcards are never escaped. "a_b" with escape and both flags on
        // a MySQL route gives "%a\_b%"; on another database escapeChars leaves it, giving "%a_b%".
        if(qFilterHint == null){
            return value;
        }
        if(!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint)){
            return value;
        }
        boolean escape;
        boolean appendLeft;
        boolean appenRight;
        if(qFilterHint instanceof LikeHint){
            LikeHint likeHint = (LikeHint) qFilterHint;
            escape = likeHint.isEscape();
            appendLeft = likeHint.isAppendLeftPercent();
            appenRight = likeHint.isAppendRightPercent();
        } else {
            NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
            escape = notLikeHint.isEscape();
            appendLeft = notLikeHint.isAppendLeftPercent();
            appenRight = notLikeHint.isAppendRightPercent();
        }

        String tranfserValue = value;
        if(escape){
            tranfserValue = escapeChars(value,entityType);
        }

        if(appendLeft){
            tranfserValue = "%" + tranfserValue;
        }
        if(appenRight){
            tranfserValue = tranfserValue + '%';
        }
        return tranfserValue;
    }

    public static String escapeChars(String value,IDataEntityType entityType) {
        // A null type falls back to the base route, and only Postgres and MySQL values are
        // escaped. Backslashes are doubled first so the backslashes added for '_', '%' and the
        // configured characters are not doubled again: 10%_x becomes 10\%\_x.
        DBType dbType = ORMUtil.getDBType(entityType==null ? DBRoute.base.getRouteKey():entityType.getDBRouteKey());
        if(dbType !=DBType.Postgres && dbType != DBType.MySQL){
            return value;
        }
        String escapeValue = value.replace("\\","\\\\");
        escapeValue = escapeValue.replace("_","\\_");
            escapeValue = escapeValue.replace("%","\\%");
        // ESCAPE_CHARS is a comma-separated list; each listed string gets a backslash in front
        // wherever it occurs.
        String escapeChars = ORMConfig.ESCAPE_CHARS.getString();
        String[] escapeCharArray = escapeChars.split(",");
        if(escapeChars!=null && escapeChars.trim().length()>0){
            for (String escapeChar : escapeCharArray) {
                escapeValue = escapeValue.replace(escapeChar,"\\" + escapeChar);
            }
        }
        return escapeValue;
    }

    public static Map<String,List<Integer>> groupBy(AggregateFuncs aggregateFuncs) {
        // Groups aggregate field positions by the id of the object owning each field: a field
        // without a dot belongs to "id", otherwise to its prefix plus ".id". Fields
        // ["qty","entry.amt","entry.price"] give {"id":[0], "entry.id":[1,2]}.
        String[] fields = aggregateFuncs.getFields();
        Map<String,List<Integer>> indexMap = new HashMap<>();
        for(int i=0;i<fields.length;i++){
            String field = fields[i];
            int lastIndex = field.lastIndexOf(".");
            if(lastIndex == -1){
                List<Integer> indexList = indexMap.get("id");
                if(indexList == null){
                    indexList = new ArrayList<>(2);
                    indexMap.put("id",indexList);
                }
                indexList.add(i);
            } else {
                String key = field.substring(0,lastIndex) + ".id";
                List<Integer> indexList = indexMap.get(key);
                if(indexList == null){
                    indexList = new ArrayList<>(2);
                    indexMap.put(key,indexList);
                }
                indexList.add(i);
            }
        }
        return indexMap;
    }

    public static AggregateFuncs rebuildFuncs(List<Integer> funcIndexs, String[] funcs) {
        // Picks the functions at the given positions, in list order, into a new AggregateFuncs, so
        // a group from groupBy can be aggregated on its own.
        String[] newFuncs = new String[funcIndexs.size()];
        for(int i=0;i<funcIndexs.size();i++){
            newFuncs[i] = funcs[funcIndexs.get(i)];
        }
        return new AggregateFuncs(newFuncs);
    }

    public static String generateSelectFields(AggregateFuncs aggFunc){
        // Missing id fields come first, then the aggregate's own select fields, joined by a comma;
        // with no missing ids only the select fields remain.
        String queryFields = generateIds(aggFunc);

        if(StringUtil.isEmpty(queryFields)){
            queryFields = aggFunc.getSelectFields();
        } else{
            queryFields = queryFields + "," + aggFunc.getSelectFields();
        }
        return queryFields;
    }

    public static String generateIds(AggregateFuncs aggregateFuncs) {
        // Each field's owning id path becomes a map key whose value records whether that id itself
        // is among the fields, compared ignoring case. The keys still false are returned
        // comma-joined in HashMap order. Fields ["qty","entry.id","entry.amt"] give
        // {"id":false,"entry.id":true}, so the result is "id". Null entries are skipped, and a
        // null or empty array gives "id".
        String[] fieldArray = aggregateFuncs.getFields();
        if(fieldArray != null && fieldArray.length>0){
            Map<String,Boolean> existsIDs = new HashMap<>();
            for (String field : fieldArray){
                if(field != null){
                    int lastDotIndex = field.lastIndexOf(".");
                    if(lastDotIndex == -1){
                        Boolean root = existsIDs.get("id");
                        boolean equlasResult = "id".equalsIgnoreCase(field);
                        if(root != null){
                            if (equlasResult){
                                existsIDs.put("id",true);
                            }
                        } else{
                            existsIDs.put("id",equlasResult);
                        }
                    } else{
                        String suffix = field.substring(lastDotIndex+1);
                        String prefix = field.substring(0,lastDotIndex);
                        boolean equlasResult = "id".equalsIgnoreCase(suffix);
                        Boolean pk = existsIDs.get(prefix + ".id");
                        if(pk != null){
                            if (equlasResult){
                                existsIDs.put(prefix + ".id",true);
                            }
                        } else{
                            existsIDs.put(prefix + ".id",equlasResult);
                        }
                    }
                }
            }
            StringBuilder fieldsBuilder = new StringBuilder();
            Iterator<Map.Entry<String, Boolean>> iterator = existsIDs.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Boolean> next = iterator.next();
                String id = next.getKey();
                Boolean exists = next.getValue();
                if(!exists){
                    if(fieldsBuilder.length() > 0){
                        fieldsBuilder.append(",");
                    }
                    fieldsBuilder.append(id);
                }
            }
            return fieldsBuilder.toString();
        }
        return "id";
    }

    public static Object[] aggregateBySql(String algoKey , SingleQuery singleQuery, AggregateFuncs aggregateFuncs, QFilter[] filters) {
        // The outer SELECT of aggregate calls is written into sqlBuilder first; queryResult then
        // appends the inner query after it.
        String[] funcs = aggregateFuncs.getFuncs();
        int len = funcs.length;
        StringBuilder sqlBuilder = new StringBuilder(128);
        appendMainQuerySelectFields(singleQuery, aggregateFuncs, sqlBuilder);
        return queryResult(algoKey, singleQuery, len, sqlBuilder, filters, aggregateFuncs);
    }

    /**
     * Builds "SELECT agg(alias),... FROM (<inner query>) C" and reads its single row. The
     * AutoRelease from optInFilter is closed through the DataSet listener when the DataSet closes,
     * and at the latest when this method ends.
     */
    private static Object[] queryResult(String algoKey , SingleQuery singleQuery, int len, StringBuilder sqlBuilder, QFilter[] filters, AggregateFuncs aggregateFuncs) {
        AutoRelease autoRelease = singleQuery.optInFilter();
        try {
            // Inner fields are removed and the select list is rebuilt from generateSelectFields,
            // each item cut at its first space to drop an alias and then root-prefixed: with root
            // bill, "entry.amt a" becomes "bill.entry.amt".
            singleQuery.removeInnerField(true, true);
            // Arrays.asList gives a fixed-size list, which still allows the in-place set calls
            // below.
            List<String> fields = Arrays.asList(ORMUtil.generateSelectFields(aggregateFuncs).split(","));
            for(int i=0;i<fields.size();i++){
                fields.set(i,getFullName(singleQuery.getFullObjName(), fields.get(i).split(" ")[0]));
            }
            singleQuery.rebuildSelectFields(fields);
            SingleQuery.QueryParameter qp = singleQuery.getQueryParameter();
            SingleQuery query = null;
            // When the where filter contains an exists test, the query is rebuilt around that
            // filter and its SQL and parameters are used instead.
            if(QueryUtils.containsExists(singleQuery.getGenQueryParameterWhereQFilter())){
                query = singleQuery.optResetFilter(singleQuery.getGenQueryParameterWhereQFilter());
                qp = query.getQueryParameter();
            }

            // Sub-query nodes force a rebuild through QueryUtils, starting from the reset query
            // when one was made.
            if (!CollectionUtils.isEmpty(singleQuery.getSubQueryNodes()) ){
                if(query==null){
                    query	= singleQuery;
                }
                query = QueryUtils.rebuildQuery(algoKey, query);
                qp = query.getQueryParameter();
            }
            String qpSql = qp.getSql().trim();
            String oldSql = qpSql.toUpperCase(Locale.ENGLISH);
            // DISTINCT is added only when absent and needDistinct asks for it, by replacing the
            // leading SELECT keyword: "SELECT a,b FROM t" becomes "SELECT DISTINCT  a,b FROM t".
            if(!oldSql.startsWith("SELECT DISTINCT")){
                if(needDistinct(singleQuery.getSelectFields(),singleQuery.getAllCtx(),filters)){
                    qpSql = "SELECT DISTINCT " +qpSql.substring("SELECT".length());
                }
            }
            sqlBuilder.append(" FROM (").append(qpSql).append(") C");
            Object[] params = qp.getParams();
            Object[] result = new Object[len];
            try (DataSet ds = DB.queryDataSet(algoKey, singleQuery.getDBRoute(), sqlBuilder.toString(), params)) {
                if(autoRelease!=null) {
                    ds.addListener(new DataSet.Listener() {
                        @Override
                        public void beforeClosed() {
                            autoRelease.close();
                        }
                    });
                }
                // An aggregate without GROUP BY yields one row; only its first len columns are
                // read, one per function.
                Row row = ds.iterator().next();
                for(int i=0;i<len;i++){
                    result[i] = row.get(i);
                }
            }
            return result;
        } finally {
            if (autoRelease != null) {
                autoRelease.close();
            }
        }
    }

    private static void appendMainQuerySelectFields(SingleQuery singleQuery , AggregateFuncs aggregateFuncs, StringBuilder sql) {
        // Writes "SELECT f(alias),..." pairing funcs and alias fields by index, so both arrays
        // must line up: sum/fqty and count/fid give "SELECT sum(fqty),count(fid)".
        String[] funcs = aggregateFuncs.getFuncs();
        int len = funcs.length;
        String[] aliasFields = aggregateFuncs.getAliasFields();
        Map<String,IDataEntityType> ret = new HashMap<>();
        for (String field : aggregateFuncs.getFields()){
            ORMUtil.getRightMostDataEntityType(singleQuery.getFullObjName(), field, ret,singleQuery.getAllCtx().getEntityTypeCache());
        }
        sql.append("SELECT ");
        for(int i=0;i<len;i++){
            if(i>0){
                sql.append(',');
            }
            sql.append(funcs[i]).append('(').append(aliasFields[i]).append(')');
        }
    }


    public static boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters) {
        // Levels come from getType: 1 main, 2 entry, 3 sub-entity, 4 multi-select base data.
        // DISTINCT is needed when a selected field reaches 4, or when filters are given and either
        // reach 4 or reach a higher level than every selected field; a filter on an entry (2)
        // while only header fields (1) are selected can match several entry rows per header row.
        int maxSelectFieldsType = 1;
        for (PropertyField field : selectFields){
            maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType, allCtx);
        }
        // 包含多选基础资料字段肯定需要distinct
        if(maxSelectFieldsType == 4){
            return true;
        }
        if(filters == null){
            // 没有filter也不包含多选基础资料字段，则不需要distinct
            return false;
        }
        // The main entity's full name is used to root-prefix filter properties before they are
        // typed.
        String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
        int maxQFilterFieldsType = 1;
        for (QFilter filter : filters){
            int currentFilterType = getQFilterFildsType(filter,fullObjectName, allCtx);
            if(currentFilterType > maxQFilterFieldsType){
                maxQFilterFieldsType = currentFilterType;
            }
        }
        if( maxQFilterFieldsType == 4 || maxQFilterFieldsType > maxSelectFieldsType){
            // 过滤条件包含多选基础资料字段 或 过滤条件涉及的一对多类型大于select字段涉及的一对多类型，则需要distinct
            return true;
        }
        return false;
    }

    private static Integer getSelectFieldType(PropertyField field, int maxSelectFieldsType, QContext allCtx) {
        // Returns the larger of the running maximum and this field's level; for an expression each
        // referenced property is typed and the highest counts.
        String fullName = field.getFullName();
        if(field.isExpress()){
            Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
            for (PropertyField propertyField : propertyFields) {
                int selectFieldsType = getType(propertyField.getFullName(), allCtx);
                if(selectFieldsType > maxSelectFieldsType){
                    maxSelectFieldsType = selectFieldsType;
                }
            }
        } else{
            int selectFieldsType = getType(fullName, allCtx);
            if(selectFieldsType > maxSelectFieldsType){
                maxSelectFieldsType = selectFieldsType;
            }
        }
        return maxSelectFieldsType;
    }

    private static int getQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
        // A null filter is level 1. Join and join-SQL filters add nothing for themselves and
        // nested ones of that kind are skipped; otherwise the filter and each nest from
        // getNests(true) are typed, and the highest level is returned.
        if(qFilter != null){
            int type = 1;
            if(qFilter.isJoinFilter() || qFilter.isJoinSQLFilter()){
                type = 1;
            } else{
                type = getQFilterType(qFilter,allCtx,type,rootObjectName);
            }
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            int nestQFilterType = 1;
            for (QFilter.QFilterNest nest : nests){
                QFilter nestFilter = nest.getFilter();
                if(nestFilter.isJoinFilter() || nestFilter.isJoinSQLFilter()){
                    continue;
                }
                nestQFilterType = getQFilterType(nestFilter,allCtx,nestQFilterType,rootObjectName);
            }
            if(nestQFilterType > type){
                type = nestQFilterType;
            }
            return type;
        }
        return 1;
    }

    private static Integer getQFilterType(QFilter qFilter, QContext allCtx, int type,String rootObjectName) {
        // For a multi-select base data value the join property is typed instead of the filter
        // property. The text is parsed against the main entity's root; if parsing throws, the
        // property parsed from a copy of the filter is used.
        String propertyName = qFilter.getProperty();
        Object value = qFilter.getValue();
        //多基础资料的情况
        if(value instanceof MultiBaseDataFilterValue){
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue)value;
            propertyName = multiBaseDataFilterValue.getJoinProperty();
        }
        try {
           String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
           String  rootObjName = getRootObjName(fullObjectName);
            PropertyField field = SelectFields.parseFrom(propertyName).createPropertyFields(rootObjName).get(0);
            return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
        }catch (Exception e){
            PropertyField field = qFilter.__copy(false).__getParsedProperty(allCtx);
            return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
        }
    }

    private static Integer getQFilterType(QContext allCtx, PropertyField field, QFilter qFilter, String rootObjectName, String propertyName, int type) {
        // Full-text filters on property "1" or "2" take their level from the field list inside the
        // value. An expression is typed by its referenced fields, raising the running type
        // directly, while a plain field is typed after root-prefixing.
        int currentType = 1;
        //全文搜索构建filter时 就无法知道表达式的具体字段
        if((qFilter.getCP().equalsIgnoreCase("ftlike")||qFilter.getCP().equalsIgnoreCase("match"))&&(qFilter.getProperty().equalsIgnoreCase("1")||qFilter.getProperty().equalsIgnoreCase("2"))){
            currentType =  getFtlikeType(rootObjectName,(String)qFilter.getValue(),allCtx);
        } else if(field.isExpress()){
            Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
            for (PropertyField propertyField : propertyFields) {
                int expressFieldType = getType(propertyField.getFullName(), allCtx);
                if(expressFieldType > type){
                    type = expressFieldType;
                }
            }
        } else{
            // Names not written from the root are root-prefixed first, e.g. "entry.qty" becomes
            // "bill.entry.qty".
            if(!propertyName.startsWith(rootObjectName + ".")){
                propertyName = rootObjectName + "." + propertyName;
            }
            currentType = getType(propertyName,allCtx);
        }
        if(currentType > type){
            type = currentType;
        }
        return type;
    }

    private static int getFtlikeType(String rootObjectName,String filterValue, QContext allCtx) {
        // The fields are the comma-separated text before the first '#', each root-prefixed and
        // typed, and the highest level wins: "name,entry.qty#abc" under root "bill" types
        // "bill.name" and "bill.entry.qty". An empty value or one without '#' is level 1.
        if(StringUtils.isEmpty(filterValue)){
            return 1;
        }
        int splitIndex = filterValue.indexOf("#");
        if(splitIndex==-1){
            return 1;
        }
        String[] properties = filterValue.substring(0,splitIndex).split(",");
        if(properties!=null&&properties.length>0){
            int maxtType = 1;
            for (String property : properties){
                if(!property.startsWith(rootObjectName + ".")){
                    property = rootObjectName + "." + property;
                }
                int type = getType(property, allCtx);
                if(type > maxtType){
                    maxtType = type;
                }
            }
            return maxtType;
        }
        return 1;
    }

    private static int getType(String propertyName, QContext allCtx) {
        // A name without a dot is level 1. The full name is first tried as an entity path itself,
        // giving 3 for a sub-entity or 2 for an entry, with lookup errors ignored. Then the owner,
        // found by dropping the last segment, and its ancestors are climbed; a missing item or
        // reaching the top gives 1.
        int currentType = 1;
        if(propertyName.contains(".")){


            try{
                EntityItem propertyItem = allCtx.getEntityItem(propertyName);
                if(propertyItem != null){
                    IDataEntityType propertyEntityType = propertyItem.entityType;
                    if(ORMConfiguration.isSubEntityType(propertyEntityType)){
                        return 3;
                    }
                    if(ORMConfiguration.isEntryEntityType(propertyEntityType)){
                        return 2;
                    }
                }
            }catch (Exception e){

            }


            int index = propertyName.lastIndexOf(".");
            String subEntityName = propertyName.substring(0, index);
            EntityItem entityItem = allCtx.getEntityItem(subEntityName);
            if (entityItem == null) {

                return currentType;
            }
            IDataEntityType entityType = entityItem.entityType;
            EntityItem parentEntityItem = entityItem.getParentEntityItem();
            while (true) {
                // Check order decides the level: a sub-entity answers 3 before the entry test, a
                // multi-select base data level answers 4, and an entry ends the climb with 2
                // before any ancestor above it is looked at.
                if (entityType == null) {
                    return currentType;
                }
                if (ORMConfiguration.isSubEntityType(entityType)) {
                    currentType = 3;
                    return currentType;
                }
                if (ORMConfiguration.isEntryEntityType(entityType)) {
                    currentType = 2;
                    break;
                }
                if (ORMConfiguration.isMulBasedata(entityType)) {
                    currentType = 4;
                    return currentType;
                }
                if (parentEntityItem == null) {
                    return currentType;
                }
                entityType = parentEntityItem.entityType;
                parentEntityItem = parentEntityItem.getParentEntityItem();
            }
            return currentType;
        }
        return currentType;
    }


    public static DataType getDataTypeByValue(Object value){
        // Maps a Java value to an algo DataType by its class; null and unlisted classes such as
        // Float or Short give UnknownType.
        if (value == null) {
            return DataType.UnknownType;
        }
        if(value instanceof BigDecimal){
            return DataType.BigDecimalType;
        }
        if(value instanceof Integer){
            return DataType.IntegerType;
        }
        if(value instanceof Long){
            return DataType.LongType;
        }
        if(value instanceof String){
            return DataType.StringType;
        }
        if(value instanceof Boolean){
            return DataType.BooleanType;
        }
        if(value instanceof Date){
            return DataType.DateType;
        }
        if(value instanceof Timestamp){
            return DataType.TimestampType;
        }
        if(value instanceof Double){
            return DataType.DoubleType;
        }
        return DataType.UnknownType;
    }

    public static String getFilterProperty(QContext ctx ,QFilter filter,String rootName) {
        // Parses the filter's property against rootName and returns the object path it refers to;
        // when parsing fails the error is logged and the filter's own parsed property is used
        // instead.
        try{
            PropertyField propertyField = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
            return getFullObjectName(propertyField,rootName,filter);
        }catch (Exception e){
            logger.error("getFilterProperty error",e);
            PropertyField propertyField = filter.__getParsedProperty(ctx);
            return getFullObjectName(propertyField,rootName,filter);
        }
    }

    private static String getFullObjectName(PropertyField propertyField, String rootName, QFilter filter) {
        // getFullObjectName gives rootName for any plain field, so the filter's property text
        // itself is returned then: "entry.qty" stays "entry.qty". For an expression its first full
        // property name is kept.
        String fullObjectName = getFullObjectName(rootName, propertyField);
        if(rootName.equals(fullObjectName)){
            fullObjectName = filter.getProperty();
        }
        return fullObjectName;
    }

    public static boolean isExistsCrossDB(QContext ctx,String rootObjectName,Map<String, Set<DBConfig>> configs,Set<String> allFullOjbectNames) {
        // Defaults orQuery to true, so a cross-database pair throws unless orm.enable.crossdbor is
        // on.
        return isExistsCrossDB(ctx, rootObjectName, configs, allFullOjbectNames, true);
    }

    /** With orQuery false the objects need not be ORed, so orm.enable.crossdbor does not apply. */
    public static boolean isExistsCrossDB(QContext ctx,String rootObjectName,Map<String, Set<DBConfig>> configs,Set<String> allFullOjbectNames, boolean orQuery) {
        // Each object name is root-prefixed unless it is the root or already starts with it; when
        // no item exists under that name, the name as given is tried, and failing both throws
        // IllegalArgumentException. The DB configs of each entity's table on its route for the
        // current tenant and account are put into the caller's configs map.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        Map<String,EntityItem> items = new HashMap<>(4);
        Map<String,DBRoute> routes = new HashMap<>(4);
        for (String fullObjectName : allFullOjbectNames){
            String oldFullObjectName = fullObjectName;
            if(!fullObjectName.equals(rootObjectName)  && !fullObjectName.startsWith(rootObjectName+".")){
                fullObjectName = rootObjectName + "." + fullObjectName;
            }
            EntityItem entityItem;
            String talbe;
            entityItem = ctx.getEntityItem(fullObjectName);
            if(entityItem!=null){
                talbe = entityItem.entityType.getAlias();
            } else{
                entityItem = ctx.getEntityItem(oldFullObjectName);
                if(entityItem == null){
                    throw new IllegalArgumentException(rootObjectName + "."+ oldFullObjectName + " not exists entity");
                }
                talbe = entityItem.entityType.getAlias();
                fullObjectName = oldFullObjectName;
            }
            IDataEntityType dt = entityItem.entityType;

            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            Set<DBConfig> dbConfigs = DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId,
                    new String[] { talbe });
            configs.put(fullObjectName,dbConfigs);
            items.put(fullObjectName,entityItem);
            routes.put(fullObjectName,dbRoute);
        }
        // isDBSync may replace a child's configs with its parent's before the pairs are compared.
        isDBSync(routes,configs,ctx,tenantId,accountId,items);
        boolean result = false;
        String entityName = null;
        String entityName1 = null;
        Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
        // Every pair is compared, each entry with itself included. At the first pair that cannot
        // share a connection, the result is true when orm.enable.crossdbor is on or no OR is asked
        // about; otherwise the method throws. entityName and entityName1 keep that pair for the
        // schema check.
        loop:
        while (iterator.hasNext()){
            Map.Entry<String, Set<DBConfig>> next = iterator.next();
            entityName = next.getKey();
            Set<DBConfig> entityConfigs = next.getValue();
            Iterator<Map.Entry<String, Set<DBConfig>>> iterator1 = configs.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Set<DBConfig>> next1 = iterator1.next();
                entityName1 = next1.getKey();
                Set<DBConfig> entityConfigs1 = next1.getValue();
                for (DBConfig config : entityConfigs) {
                    for (DBConfig config1 : entityConfigs1) {
                        if (!config.canSharing(config1)) {
                            if (!orQuery || ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
                                result = true;
                                break loop;
                            }
                            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "CrossDBORQuery_0",
                                    "实体{0}与实体{1}存在跨库or，由于开关没有打开,暂不支持跨库or。如要支持，请打开开关(orm.enable.crossdbor=true)。请注意: 打开后，性能可能受到较大影响,请慎用!!!",
                                    new Object[]{entityName, entityName1}));
                        }
                    }
                }
            }
        }

        // A cross-database pair is finally checked for a cross-schema join; when one is possible
        // the result turns false.
        if(result){
            result = canNotCrossSchemaJoin(rootObjectName,entityName,entityName1,ctx,items);
        }

        return result;
    }


    private static void isDBSync(Map<String, DBRoute> routes, Map<String, Set<DBConfig>> configs, QContext ctx,
                                 String tenantId, String accountId, Map<String, EntityItem> items) {

        // For each child path, when BDSync reports the child entity available on its parent's
        // route, the child takes the parent's configs, from the map or fetched for the parent's
        // table, so it is compared as if it lived with its parent. Errors are logged per entry and
        // the loop goes on.
        Iterator<String> iterator = configs.keySet().iterator();
        while (iterator.hasNext()){
            try {
                String fullObjectName = iterator.next();
                int index = fullObjectName.lastIndexOf(".");
                // Names without a dot, such as the root, have no parent and are skipped.
                if(index <= 0){
                    continue;
                }
                EntityItem entityItem = getEntityItem(ctx, items, fullObjectName);
                if(entityItem == null){
                    continue;
                }
                String entityName = entityItem.entityType.getName();
                String parentFullObjectName = fullObjectName.substring(0, index);
                DBRoute parentBbRoute = routes.get(parentFullObjectName);
                EntityItem parentEntityItem = getEntityItem(ctx, items, parentFullObjectName);
                if(parentBbRoute == null){
                    if(parentEntityItem == null){
                        continue;
                    }else{
                        parentBbRoute = new DBRoute(parentEntityItem.entityType.getDBRouteKey());
                    }
                }
                boolean isBDSync = BDSyncFactory.getBDSync().isAvailable(entityName, parentBbRoute);
                if(!isBDSync){
                    continue;
                }
                Set<DBConfig> dbConfigs = configs.get(parentFullObjectName);
                if(dbConfigs == null){
                    dbConfigs = DataSourceFactory.getDBConfigs(tenantId, parentBbRoute.getRouteKey(), accountId,
                            new String[] { parentEntityItem.entityType.getAlias() });
                }
                configs.put(fullObjectName,dbConfigs);

            }catch (Exception e){
                logger.error("judge db sync error:" + e.getMessage(),e);
            }
        }
    }

    private static boolean canNotCrossSchemaJoin(String rootName,String entityName,String entityName1,QContext ctx, Map<String, EntityItem> items) {
        try {
            // With CROSSDBOR_CROSSSCHEMA off the cross-database result stands. Otherwise the root
            // and the two conflicting entities are compared pairwise: if a table mapped by
            // TenantAccountCrossDBRuntime for another entity's route gets a different name, false
            // is returned and isExistsCrossDB reports no cross-database case. Any error is logged
            // and keeps the result true.
            if(!ORMConfig.CROSSDBOR_CROSSSCHEMA.getBoolean()){
                return true;
            }
            Set<String> entityNames = new HashSet<>();
            entityNames.add(entityName);
            entityNames.add(entityName1);
            entityNames.add(rootName);
            for (String name : entityNames){
                if(name == null){
                    continue;
                }
                IDataEntityType entityType = items.get(name).entityType;
                TenantAccountCrossDBRuntime.parseEntityTables(entityType, ctx.getEntityTypeCache());
                String crossToRouteKey = entityType.getDBRouteKey();
                for (String name1 : entityNames){
                    IDataEntityType entityType1 = items.get(name1).entityType;
                    String table = entityType1.getAlias().toLowerCase();
                    TenantAccountCrossDBRuntime.parseEntityTables(entityType1, ctx.getEntityTypeCache());
                    String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(table, crossToRouteKey, true);
                    if(table.equals(crossDBTable)){
                        continue;
                    }
                    return false;
                }
            }
        }catch (Exception e){
            logger.error("judge cross join error",e);
            return true;
        }
        return true;
    }

    private static EntityItem getEntityItem(QContext ctx, Map<String, EntityItem> items, String fullObjectName) {
        // Items gathered by isExistsCrossDB are preferred; other paths come from the context.
        EntityItem entityItem = items.get(fullObjectName);
        if(entityItem != null){
            return entityItem;
        }
        return ctx.getEntityItem(fullObjectName);
    }


    public static String getField(IDataEntityProperty dp) {
        // Properties whose class is EntryProp or a subclass map to the parent type's primary key
        // alias; all others to their own alias.
        if(entryProp.isAssignableFrom(dp.getClass())){
            return dp.getParent().getPrimaryKey().getAlias();
        }
        return dp.getAlias();
    }


    public static String getPrimaryKey(IDataEntityType dt) {
        // Entries take the parent type's primary key alias, multi-select base data the key from
        // getMultiPrimaryKey, and other types their own.
        String pk;
        if (ORMConfiguration.isEntryEntityType(dt)) {
            pk = dt.getParent().getPrimaryKey().getAlias();
        } else if(ORMConfiguration.isMulBasedata(dt)){
            pk = getMultiPrimaryKey(dt);
        } else {
            pk = dt.getPrimaryKey().getAlias();
        }
        return pk;
    }


    public static String getRelationKey(IDataEntityType dt, EntityItem entityItem){
        // Same split as getPrimaryKey, except that an entry uses its entity item's foreign key
        // field name.
        String relKey;
        if(ORMConfiguration.isEntryEntityType(dt)){
            relKey = entityItem.getFkFieldName();
        } else if(ORMConfiguration.isMulBasedata(dt)){
            relKey = getMultiPrimaryKey(dt);
        } else {
            relKey = dt.getPrimaryKey().getAlias();
        }
        return relKey;
    }

    private static String getMultiPrimaryKey(IDataEntityType dt){
        // Climbs over consecutive multi-select base data parents and returns the primary key alias
        // of the first parent that is not one. If the climb reaches a type with no parent, the
        // alias read from the starting type is returned.
        String primaryKey = dt.getPrimaryKey().getAlias();
        while (true){
            IDataEntityType parent = dt.getParent();
            if(parent == null){
                return primaryKey;
            }
            if(ORMConfiguration.isMulBasedata(parent)){
                dt = parent;
                continue;
            }
            primaryKey = parent.getPrimaryKey().getAlias();
            return primaryKey;
        }

    }

    /**
     * 设置sqlWithAlgoKey参数
     * @return
     */
    public static String setSqlWithAlgoKey() {
        // Turns db.sql.withAlgoKey on when unset or "false" and returns the previous value, which
        // the caller passes to clearSqlWithAlgoKey afterwards. It is a JVM-wide system property,
        // so every thread sees it while it is on.
        String withAlgoKey = System.getProperty("db.sql.withAlgoKey");
        if(withAlgoKey == null || "false".equalsIgnoreCase(withAlgoKey)){
            System.setProperty("db.sql.withAlgoKey","true");
        }
        return withAlgoKey;
    }

    public static void clearSqlWithAlgoKey(String withAlgoKey) {
        // Only a saved null or "false" resets the property to "false"; any other saved value means
        // it was on already and it is left alone. A property unset before ends as "false" rather
        // than removed.
        if(withAlgoKey == null || "false".equalsIgnoreCase(withAlgoKey)){
            System.setProperty("db.sql.withAlgoKey","false");
        }
    }

    /**
     * 判断filter 是否为不等于条件且包含跨库
     * @param filter
     * @param configs
     * @param allFullOjbectNames
     * @param ctx
     * @param rootObjectName
     * @return
     */
    public static boolean isNotEqualsAndCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs, Set<String> allFullOjbectNames, QContext ctx, String rootObjectName) {
        // Only negative operators are checked for a cross-database path; a null filter or any
        // other operator gives false.
        if(filter == null){
            return false;
        }
        if(!isNotEquals(filter.getCP())){
            return false;
        }
        return isCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjectName);
    }

    private static boolean isNotEquals(String cp) {
        // Operators compared ignoring case: "<>", "!=", "not in" and "not like".
        if("<>".equalsIgnoreCase(cp) || "!=".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp) || "not like".equalsIgnoreCase(cp)){
            return true;
        }
        return false;
    }

    /**
     * 判断filter 是否包含跨库
     * @param filter
     * @param configs
     * @param allFullOjbectNames
     * @param ctx
     * @param rootObjName
     */
    private static boolean isCrossDB(QFilter filter,Map<String, Set<DBConfig>> configs,Set<String> allFullOjbectNames,QContext ctx, String rootObjName) {
        // Every ancestor of the filter's object path, then the root, is added to the caller's
        // allFullOjbectNames, and isExistsCrossDB runs with orQuery false, so a cross-database
        // pair returns true rather than raising the OR-switch error. "entry.sub.qty" adds
        // "entry.sub", "entry" and the root.
        String filterProperty = getFilterProperty(ctx, filter, rootObjName);
        int dotIndex = filterProperty.lastIndexOf(".");
        if(dotIndex == -1){
            // 主实体字段,不判断
            return false;
        }
        String fullObject = filterProperty.substring(0,dotIndex);
        if(fullObject.equalsIgnoreCase(rootObjName)){
            // 主实体字段,不判断
            return false;
        }
        while (true){
            allFullOjbectNames.add(fullObject);
            int index = fullObject.lastIndexOf(".");
            if(index == -1){
                allFullOjbectNames.add(rootObjName);
                return ORMUtil.isExistsCrossDB(ctx,rootObjName,configs,allFullOjbectNames,false);
            }
            fullObject = fullObject.substring(0, index);
        }
    }

    public static boolean isMulTypeBasedata(String property, EntityItem ei) {
        // True only when the property, looked up on the parent item of ei's join property, has the
        // class name ItemClassProp compared ignoring case, so subclasses do not count. Any
        // exception is logged and gives false.
        try {
            EntityItem entityItem = ei.joinProperty.getParentEntityItem();
            if (entityItem == null) {
                return false;
            }
            EntityItemProperty propertyItem = entityItem.getPropertyItem(property);
            if (propertyItem == null) {
                return false;
            }
            IDataEntityProperty propertyType = propertyItem.getPropertyType();
            if (propertyType == null) {
                return false;
            }
            if (!propertyType.getClass().getName().equalsIgnoreCase("kd.bos.entity.property.ItemClassProp")) {
                return false;
            }
            return true;
        }catch (Exception e){
            logger.error("isMultiType erro:",e);
            return false;
        }
    }

    public static String[] getIds(String[] fields) {
        // Same owner rule as groupBy, one entry per field: ["qty","entry.amt"] gives
        // ["id","entry.id"].
        String[] ids = new String[fields.length];
        for(int i=0;i<fields.length;i++){
            int dotIndex = fields[i].lastIndexOf(".");
            if(dotIndex == -1){
                ids[i] = "id";
            } else{
                ids[i] = fields[i].substring(0,dotIndex) + ".id";
            }
        }
        return ids;
    }

    public static String getFullTypeName(IDataEntityProperty propertyType, String itemclassfieldFullObjName,QContext ctx) throws Exception {
        // Calls getTypePropName reflectively, so propertyType must be an ItemClassProp; reflection
        // failures propagate as checked exceptions. The name is then qualified by
        // getFullTypeNameRecursively.
        Class<?> aClass = Class.forName("kd.bos.entity.property.ItemClassProp");
        Method getTypePropName = aClass.getDeclaredMethod("getTypePropName");
        String typeName = (String) getTypePropName.invoke(propertyType);
        typeName = getFullTypeNameRecursively(typeName, itemclassfieldFullObjName, ctx);
        return typeName;
    }

    private static String getFullTypeNameRecursively(String typeName, String fullObjectName, QContext ctx) {
        // Searches from fullObjectName upward for the first entity holding the type property and
        // prefixes its path without the root: with "bill.entry" and the property on the entry,
        // "ftype" becomes "entry.ftype", while one found only on "bill" stays "ftype". An empty
        // argument or no match anywhere returns typeName unchanged.
        if(StringUtils.isEmpty(typeName) || StringUtils.isEmpty(fullObjectName)){
            return typeName;
        }
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if(entityItem!=null && entityItem.entityType.getProperties().containsKey(typeName)){
            int index = fullObjectName.indexOf(".");
            if (index != -1) {
                typeName = fullObjectName.substring(index + 1) +"."+ typeName;
            }
            return typeName;
        }
        int lastDotIndex = fullObjectName.lastIndexOf(".");
        if(lastDotIndex != -1){
            return getFullTypeNameRecursively(typeName,fullObjectName.substring(0,lastDotIndex),ctx);
        }
        return typeName;
    }
}
