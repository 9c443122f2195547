/*
 * Turns a set of single-table queries into one result set, a row count, or in-memory sum and count
 * aggregates. Queries run through QueryOptimizater, and the rows that come back may then be
 * narrowed to the return fields, deduplicated, reordered and given nullability from property
 * metadata. Counts wrap the first query's SQL in "select count(1)". When that SQL is too long, or
 * carries too many parameters, the rows are counted in memory instead. Aggregation keeps each id
 * level from counting a value twice, first through bit sets or trie trees and then through an
 * id-sorted pass. The queries array, queryWithTop and distinctable are the state that the calls
 * share.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.algo.util.trie.TrieTree;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.optimize.QueryOptimizater;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeVisitor;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * A query contain multi single query, support join create
 *
 */
public class MultiQuery {
    /**
     * Element 0 supplies the SQL and the DB route for every count path. resetQuery may replace
     * that element in place.
     */
    private final SingleQuery[] queries;

    /**
     * Used for the row meta, for the optimizer, and as the output layout when shouldSelectPK is
     * set or returnFields is null.
     */
    private final PropertyField[] selectFields;

    /**
     * Builds the parameter object and lets MultiQueryBuilder pick the query layout. distinctable
     * is assigned afterwards because no constructor takes it. A null distinctable turns off every
     * distinct decision in this class.
     */
    public static MultiQuery create(DBRoute dbRoute, IDataEntityType entityType, String selectFields,
                                    boolean shouldSelectPK, QFilter[] filters,
                                    String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit,
                                    Map<String, IDataEntityType> entityTypeCache,
                                    ORMHint ormHint, final ORMOptimization optimization, Distinctable distinctable) {
        MultiQueryParameter mp = new MultiQueryParameter(dbRoute, entityType, selectFields, shouldSelectPK, filters,
                groupBys, havings, orderBys, top, start, limit,
                entityTypeCache, ormHint, optimization, distinctable);
        MultiQuery multiQuery = new MultiQueryBuilder(mp).build();
        multiQuery.distinctable = distinctable;
        return multiQuery;
    }

    /**
     * Stays null when the first constructor is used. getCountForSingleQuery and handleTopCount
     * read its length, so those paths need it set.
     */
    private PropertyField[] returnFields = null;

    private final ORMOptimization optimization;

    private final QContext allCtx;

    /**
     * Valid only after getDataSet has run. It keeps its old value when the cross-aggregate path
     * returns early.
     */
    private boolean queryWithTop;

    // 获取sql参数允许提交的Sql长度
    private static int max_sql_len = Integer.parseInt(System.getProperty("ksql.max_length", "2097152"));
    // 防止语法字段中本来带有空格比较
    private final static String DISTINCT = " DISTINCT ";
    /**
     * 是否需要去重，为null时不去重
     */
    private Distinctable distinctable;

    //单据的展开是否需要取单据id
    private boolean shouldSelectPK;

    private static Logger logger = Logger.getLogger(MultiQuery.class);

    /**
     * Leaves returnFields null and shouldSelectPK false, so getDataSet always lays out results by
     * selectFields.
     */
    MultiQuery(SingleQuery[] queries,
               PropertyField[] selectFields, ORMOptimization optimization,
               QContext allCtx) {
        this.queries = queries;
        this.selectFields = selectFields;
        this.optimization = optimization;
        this.allCtx = allCtx;
    }


    /**
     * shouldSelectPK stays false, so getDataSet uses returnFields whenever they are non-null.
     */
    MultiQuery(SingleQuery[] queries,
               PropertyField[] selectFields, PropertyField[] returnFeilds, ORMOptimization optimization,
               QContext allCtx) {
        this.queries = queries;
        this.selectFields = selectFields;
        this.returnFields = returnFeilds;
        this.optimization = optimization;
        this.allCtx = allCtx;
    }

    /**
     * With shouldSelectPk true, getDataSet ignores returnFields and lays out results by
     * selectFields.
     */
    MultiQuery(SingleQuery[] queries,
               PropertyField[] selectFields, PropertyField[] returnFeilds, ORMOptimization optimization,
               QContext allCtx, boolean shouldSelectPk) {
        this.queries = queries;
        this.selectFields = selectFields;
        this.returnFields = returnFeilds;
        this.optimization = optimization;
        this.allCtx = allCtx;
        this.shouldSelectPK = shouldSelectPk;
    }


    public SingleQuery[] getQueries() {
        return queries;
    }


    /**
     * Reports what the optimizer said during the most recent query call. It is false before any
     * query has run.
     */
    public boolean isQueryWithTop() {
        return queryWithTop;
    }

    /**
     * Builds one column per select field, named by its alias. A complex (reference) property takes
     * the data type of its referenced type's primary key. A field with no property type becomes
     * UnknownType.
     */
    public RowMeta genRowMeta() {
        Field[] fields = new Field[selectFields.length];
        int i = 0;
        for (PropertyField f : selectFields) {
            IDataEntityProperty dp = f.getPeropertyType();
            String name = f.getAlias();
            if (dp instanceof IComplexProperty) {
                dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
            }
            DataType dt = dp == null ? DataType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
            fields[i++] = new Field(name, dt);
        }
        return new RowMeta(fields);
    }

    public int queryForCount(String algoKey, boolean customSelectFields, int top) {
        return getCount(algoKey, customSelectFields, top, null);
    }

    public int queryForCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters) {
        return getCount(algoKey, customSelectFields, top, filters);
    }

    /**
     * Picks the count strategy. One query is counted in SQL. Several queries are counted in SQL
     * only if the tenant flag allows merging and the merge collapses the tree into one leaf;
     * otherwise the full result is iterated.
     */
    private int getCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters) {
        if (queries.length == 1) {
            // Custom select fields are counted by wrapping the first query's SQL as it stands,
            // with no top or distinct handling.
            if (customSelectFields) {
                SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
                String sql = "select count(1) c from(" + qp.getSql() + ") C";
                try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
                    // A count query returns exactly one row, so the first column of the first row
                    // is the count.
                    return ds.iterator().next().getInteger(0);
                }
            }
            // The first query must lose fields dropped from the select list before counting, so
            // that their joins do not change the row count.
            resetQuery();
            return getCountForSingleQuery(algoKey, queries[0], top, filters);
        } else {
            // 根据租户配置判断是否先合并查询再走sql计数
            if (SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "orm.opt.count.inmemory", true)) {
                // Merging is tried on a fresh tree. If it reduces to a leaf, one SQL statement
                // covers every query.
                QueryTreeNode root = QueryTreeNode.create(queries);
                QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
                if (root.isLeaf()) {
                    return getCountFromSingleQuery(algoKey, root.getQuery(), top, filters);
                }
            }
            return getCount0(algoKey, filters, top);
        }
    }

    /**
     * 按选择字段重建首个查询，用于计数
     */
    private void resetQuery() {
        // Rebuilds queries[0] from a comma list of this object's select field names. For example,
        // fields billno and entry.qty give "billno,entry.qty". Any exception is logged and the
        // original query is kept.
        try {
            PropertyField[] fields = this.selectFields;
            PropertyField[] selectFields = queries[0].getSelectFields();
            // select中的字段有剔除，queries也要做相应剔除，去掉无用join
            if (fields != null && selectFields != null && fields.length != selectFields.length) {
                StringBuilder countSelectName = new StringBuilder();
                for (int i = 0; i < fields.length; i++) {
                    countSelectName.append((fields[i].getName()));
                    if (i != fields.length - 1) {
                        countSelectName.append(",");
                    }
                }
                SingleQuery query = queries[0].optRebuildForCount(countSelectName.toString());

                queries[0] = query;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Aligns the query's fields with returnFields, flattens its subqueries, then adds DISTINCT and
     * TOP as needed and wraps the SQL in a count. The statement always runs on queries[0]'s route,
     * even when query was rebuilt.
     */
    private int getCountForSingleQuery(String algoKey, SingleQuery query, int top, QFilter[] filters) {
        //出现在prop中的字段必须在count语句中
        if (query.getSelectFields().length != returnFields.length) {
            query = query.optRebuildFields(returnFields);

        }
        if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
            query = QueryUtils.rebuildQuery(algoKey, query);
        }

        SingleQuery.QueryParameter qp = query.getQueryParameter();
        // 去掉sql头尾空格
        String qpSql = qp.getSql().trim();
        // 大小写需要忽略
        boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
        boolean needDistinct = false;
        if (distinctable != null) {
            // Whether duplicate rows must be collapsed is decided by ORMUtil from the fields, the
            // context and the filters, and only when distinctable is set.
            needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
        }
        qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);
        String sql = "select count(1) from ( " + qpSql + " ) C";

        // 超长后变为内存里面求结果，不采用查询结果，防止超过长度
        if (sql.length() <= max_sql_len && (qp.getParams() == null
                || qp.getParams().length <= HugeInConfig.inThreshold())) {
            try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
                return ds.iterator().next().getInteger(0);
            }
        } else {
            // needDistinct is passed on so the in-memory count can collapse duplicate rows in the
            // same way.
            return getCountTraditional(algoKey, needDistinct, query, top);
        }
    }

    /**
     * Counts a query produced by merging. Inner fields are removed first so that only selected
     * columns remain. Unlike the path above, it does not realign to returnFields or rebuild
     * subqueries. It also runs on queries[0]'s route.
     */
    private int getCountFromSingleQuery(String algoKey, SingleQuery query, int top, QFilter[] filters) {

        query.removeInnerField(true, true);
        SingleQuery.QueryParameter qp = query.getQueryParameter();
        // 去掉sql头尾空格
        String qpSql = qp.getSql().trim();
        // 大小写需要忽略
        boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
        boolean needDistinct = false;
        if (distinctable != null) {
            needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
        }
        qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);
        String sql = "select count(1) from ( " + qpSql + " ) C";
        // 超长后变为内存里面求结果，不采用查询结果，防止超过长度
        if (sql.length() <= max_sql_len && (qp.getParams() == null
                || qp.getParams().length <= HugeInConfig.inThreshold())) {
            try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
                return ds.iterator().next().getInteger(0);
            }
        } else {
            return getCountTraditional(algoKey, needDistinct, query, top);
        }
    }


    /**
     * A query with at most one field per entity level can be counted through a rebuilt count
     * query. Otherwise all rows are fetched and counted, and this second branch applies no top
     * limit.
     */
    private int getCountTraditional(String algoKey, boolean distinct, SingleQuery query, int top) {
        if (allLevelSingle(query)) {
            return getCountForAllLevelSingle(algoKey, distinct, query, top);
        } else {
            if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
                query = QueryUtils.rebuildQuery(algoKey, query);
            }
            return getCountSingle(query, algoKey, distinct);
        }
    }


    /**
     * When the aggregates were pushed into SQL, the first row already holds one value per
     * function, in function order. Otherwise the rows are aggregated in memory.
     */
    public Object[] queryForAggregate(String algoKey, AggregateFuncs aggregateFuncs, QFilter[] filters) {
        String[] funcs = aggregateFuncs.getFuncs();
        String[] aliasFields = aggregateFuncs.getAliasFields();
        try (DataSet ds = query(algoKey);) {
            Object[] result;
            if (queries[0].getAllCtx().isCrossAggregateIntoSql()) {
                // 聚合已在sql中完成，结果直接取第一行
                result = new Object[funcs.length];
                Row row = ds.iterator().next();
                for (int i = 0; i < funcs.length; i++) {
                    result[i] = row.get(i);
                }
            } else {
                result = aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields, ds);
            }
            return result;
        }
    }

    /**
     * Every row is copied into a DataSetBuilder before ds is closed, so the grouped result stays
     * readable after the try block.
     */
    public DataSet queryForAggregate(String algoKey, AggregateFuncs aggregateFuncs, String[] groupbyFields) {
        DataSet result;
        try (DataSet ds = query(algoKey);) {
            result = aggregateByDataSet(aggregateFuncs, ds, groupbyFields);
        }
        return result;
    }


    public DataSet query(String algoKey) {
        return getDataSet(algoKey, null, null);
    }

    public DataSet query(String algoKey, QFilter[] filters, String orderBys) {
        return getDataSet(algoKey, filters, orderBys);
    }

    /**
     * Runs the queries through the optimizer. The output layout is returnFields unless
     * shouldSelectPK is set or returnFields is null, in which case selectFields is used. A
     * column-count mismatch forces a projection.
     */
    private DataSet getDataSet(String algoKey, QFilter[] filters, String orderBys) {
        QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
        DataSet root = opt.query(algoKey, queries);

        // 聚合已在sql中完成时直接返回查询结果
        if (this.allCtx.isCrossAggregateIntoSql()) {
            // 聚合
            return root;
        }

        // Must follow opt.query, because the optimizer decides top handling only while running.
        queryWithTop = opt.isQueryRootWithTop();

        RowMeta rm = root.getRowMeta();
        //构建DS来处理是否需要去重
        if (!shouldSelectPK && returnFields != null) {
            //单据展开不需要构建pk，但是可能需要去重
            boolean reSelect = rm.getFieldCount() != returnFields.length;
            return buildReturnDataSet(reSelect, filters, orderBys, root, returnFields);
        } else {
            boolean reSelect = rm.getFieldCount() != selectFields.length;
            return buildReturnDataSet(reSelect, filters, orderBys, root, selectFields);
        }
    }

    /**
     * A projection is also forced when any column alias differs from the field at the same
     * position, ignoring case. That check runs only when the column counts already match.
     */
    private DataSet buildReturnDataSet(boolean reSelect,
                                       QFilter[] filters, String orderBys, DataSet root, PropertyField[] fields) {
        RowMeta rm = root.getRowMeta();
        if (!reSelect) {
            for (int i = 0; i < fields.length; i++) {
                if (!rm.getField(i).getAlias().equalsIgnoreCase(fields[i].getAlias())) {
                    reSelect = true;
                    break;
                }
            }
        }
        // Without distinctable, rows are only projected to the field aliases, and their
        // nullability is adjusted.
        if (distinctable == null) {
            if (reSelect) {
                String[] alias = new String[fields.length];
                for (int i = 0; i < alias.length; i++) {
                    alias[i] = fields[i].getAlias();
                }
                root = root.select(alias);
            }
            return rebuilDataSet(root, fields);
        }
        // 先校验是否含有distinct，如果含有则不需要build一层distinct
        boolean needDistinct = false;
        // If the SQL of queries[0] already selects DISTINCT and no projection follows, the
        // database has already deduplicated and no in-memory distinct is added.
        boolean containsSomeKeyword = containsSomeKeyword(queries[0].getSql(), DISTINCT);
        if (!containsSomeKeyword) {
            needDistinct = ORMUtil.needDistinct(fields, allCtx, filters);
        }
        if (reSelect) {
            String[] alias = new String[fields.length];
            for (int i = 0; i < alias.length; i++) {
                alias[i] = fields[i].getAlias();
            }
            // A projection can drop columns, so rows that were distinct in SQL may now repeat. The
            // need for distinct is therefore computed again here.
            if (containsSomeKeyword) {
                needDistinct = ORMUtil.needDistinct(fields, allCtx, filters);
            }
            // The order is applied again after the distinct step, but only when every order key is
            // among the projected aliases.
            if (needDistinct && needOrderBy(orderBys, alias)) {
                root = root.select(needDistinct, alias).orderBy(orderBys.split(","));
            } else {
                root = root.select(needDistinct, alias);
            }
        } else if (needDistinct) {
            String[] fieldNames = root.getRowMeta().getFieldNames();
            if (needOrderBy(orderBys, fieldNames)) {
                root = root.distinct().orderBy(orderBys.split(","));
            } else {
                root = root.distinct();
            }
        }
        return rebuilDataSet(root, fields);
    }


    public SqlTreeNode getQuerySql() {
        return SqlTreeNode.create(queries);
    }

    /**
     * Walks the tree depth-first and keeps the largest join-table list found at any node.
     */
    private static class MaxCountVisitor implements QueryTreeNodeVisitor {
        int maxCount;

        @Override
        public void visit(QueryTreeNode node) {
            List<JoinTableInfo> joinTableInfoList = node.getQuery().getCtx().getJoinTableList();
            if (joinTableInfoList != null && joinTableInfoList.size() > maxCount) {
                maxCount = joinTableInfoList.size();
            }

            for (QueryTreeNode child: node.getChildren()) {
                child.accept(this);
            }
        }
    }

    /**
     * Inspects the tree the optimizer would actually run, not the raw queries. The result is 0
     * when no node has joins.
     */
    public int getMaxQueryJoinTableCount() {
        QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
        QueryTreeNode treeNode = opt.getOptimalQueryTreeNode(queries);
        MaxCountVisitor v = new MaxCountVisitor();
        treeNode.accept(v);
        return v.maxCount;
    }

    @Override
    public String toString() {
        return Arrays.toString(queries);
    }

    /**
     * Both phases share one row iterator. The first consumes rows up to a size cap while recording
     * ids in sets. The second sorts whatever rows are left and continues aggregating into the same
     * result array.
     */
    private Object[] aggregateByDataSet(String[] funcs, String[] fields, String[] aliasFields,
                                               DataSet ds) {
        int len = funcs.length;
        Map<String, LongBitSet> longBitSetMap = new HashMap<>(len);
        Map<String, TrieTree> trieTreeMap = new HashMap<>(len);

        // Judging by how calculate indexes it, ids runs parallel to fields: ids[i] is the id
        // column for fields[i].
        String[] ids = ORMUtil.getIds(fields);

        Map<String, List<Integer>> groupIdFieldIndex = groupIdField(fields);
        Iterator<Row> iterator = ds.iterator();
        Object[] result = aggregateByDistinctFirst(longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator,
                ids, groupIdFieldIndex, funcs, fields, aliasFields);
        result = aggregateByOrder(result, longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator,
                ids, groupIdFieldIndex, funcs, fields, aliasFields);
        return result;
    }

    /**
     * Sorts by the group fields so that each group arrives as a run of consecutive rows. Within a
     * group, each id level folds its fields only once per distinct id, so rows repeated by
     * one-to-many joins are not summed twice.
     */
    private DataSet aggregateByDataSet(AggregateFuncs aggregateFuncs, DataSet ds, String[] groupbyFields) {
        DataSet orderDataset = ds.orderBy(groupbyFields);
        final String[] ids = ORMUtil.getIds(aggregateFuncs.getFields());
        // Several aggregate fields can share one id, and the set folds each shared id once per
        // row.
        Set<String> idSet = new HashSet<>(2);
        for (String id : ids) {
            idSet.add(id);
        }

        Map<String, List<Integer>> groupIdFieldIndex = groupIdField(aggregateFuncs.getFields());
        // Holds only the current group. It is cleared whenever a new group key appears.
        Map<String, Map<String, Set<String>>> keyMap = new HashMap<>(1);
        StringBuilder keyBuilder = new StringBuilder();
        //groupby的key除了group字段，主要是为了处理一对多的数据被group打开导致多行的数据，这边需要排除重复的
        DataSetBuilder dataSetBuilder = Algo.create("aggregate_group").createDataSetBuilder(
                createAggregateRowMeta(aggregateFuncs, groupbyFields, ds.getRowMeta()));
        Object[] result = null;
        String[] funcs = aggregateFuncs.getFuncs();
        String[] aliasFields = aggregateFuncs.getAliasFields();
        // An id that is itself aggregated, as in count(id), is selected only under its alias.
        Map<String, String> idColumns = new HashMap<>(2);
        // When an id column is absent from the row meta and the field is the id itself, the value
        // is read under that aggregate's alias instead.
        for (int i = 0; i < ids.length; i++) {
            if (ds.getRowMeta().getField(ids[i], false) == null && ids[i].equalsIgnoreCase(aggregateFuncs.getFields()[i])) {
                idColumns.put(ids[i], aliasFields[i]);
            }
        }
        while (orderDataset.hasNext()) {
            Row row = orderDataset.next();
            for (String field : groupbyFields) {
                // For example, group fields org and type with values 100 and A produce the key
                // "100_A_".
                keyBuilder.append(row.get(field)).append("_");
            }
            String groupKey = keyBuilder.toString();
            Map<String, Set<String>> groupKeyMap = keyMap.get(keyBuilder.toString());
            if (groupKeyMap == null) {
                // A new key means the previous group is complete, so its row is emitted before a
                // fresh result array is started.
                if (result != null) {
                    dataSetBuilder.append(result);
                }
                keyMap.clear();
                result = new Object[funcs.length + groupbyFields.length];
                groupKeyMap = new HashMap<>();
                keyMap.put(groupKey, groupKeyMap);
            }

            for (String id : idSet) {
                Set<String> idKeys = groupKeyMap.get(id);
                if (idKeys == null) {
                    idKeys = new HashSet<>(2);
                    groupKeyMap.put(id, idKeys);
                }
                // For example, key "100_A_" plus id 7 gives "100_A_7". A repeat of that key inside
                // the group skips folding.
                String groupKeyId = groupKey + row.get(idColumns.getOrDefault(id, id));
                if (idKeys.add(groupKeyId)) {
                    List<Integer> fieldIndex = groupIdFieldIndex.get(id);
                    for (Integer index : fieldIndex) {
                        String func = funcs[index];
                        Object fieldValue = row.get(aliasFields[index]);
                        // Functions other than sum and count leave their slot null.
                        if ("sum".equalsIgnoreCase(func)) {
                            sumFunc(result, index, fieldValue);
                        } else if ("count".equalsIgnoreCase(func)) {
                            countFunc(result, index, fieldValue);
                        }
                    }
                }
            }
            // Every row in the group carries the same group values, so overwriting them is
            // harmless.
            for (int i = 0; i < groupbyFields.length; i++) {
                result[funcs.length + i] = row.get(groupbyFields[i]);
            }
            keyBuilder.setLength(0);
        }
        // The last group has no following key to trigger its append. Empty input yields a DataSet
        // with the meta and no rows.
        if (result != null) {
            dataSetBuilder.append(result);
        }
        return dataSetBuilder.build();
    }

    /**
     * Adds through BigDecimal parsed from toString. For example, 1.5 followed by 2 gives 3.5. Null
     * values are skipped, and a slot whose values are all null stays null.
     */
    private void sumFunc(Object[] result, int index, Object fieldValue) {
        if (fieldValue != null) {
            if (result[index] == null) {
                result[index] = new BigDecimal(fieldValue.toString());
            } else {
                result[index] = new BigDecimal(fieldValue.toString()).add(((BigDecimal) result[index]));
            }
        }
    }

    /**
     * Counts non-null values only. A slot that never sees a value stays null rather than 0.
     */
    private void countFunc(Object[] result, int index, Object fieldValue) {
        if (fieldValue != null) {
            if (result[index] == null) {
                result[index] = 0;
            }
            result[index] = (Integer) result[index] + 1;
        }
    }

    /**
     * The id key is the field's path up to its last dot, plus ".id"; for example, entry.qty maps
     * to entry.id, and qty maps to id. String ids go to a trie per key and other ids to a bit set.
     * With compareAndSet, the value is recorded and the result says whether it was already
     * present.
     */
    private boolean idExists(Map<String, Object> lastRowIds, boolean compareAndSet, Map<String, LongBitSet> longBitSetMap,
                             Map<String, TrieTree> trieTreeMap, String field, Object value) {
        int dotIndex = field.lastIndexOf(".");
        String key;
        if (dotIndex == -1) {
            key = "id";
        } else {
            key = field.substring(0, dotIndex) + ".id";
        }
        if (value instanceof String) {
            TrieTree trieTree = trieTreeMap.get(key);
            if (trieTree == null) {
                trieTree = new TrieTree();
                trieTreeMap.put(key, trieTree);
                // When no trie exists yet, one is registered and false is returned without looking
                // at lastRowIds, even in the sorted pass.
                if (compareAndSet) {
                    trieTree.insert((String) value);
                }
                return false;
            }
            if (trieTree.search((String) value)) {
                return true;
            } else {
                if (compareAndSet) {
                    trieTree.insert((String) value);
                    return false;
                }
            }
        } else {
            LongBitSet bitSet = longBitSetMap.get(key);
            // A null or empty id is treated as 0. Any other value must parse as a long.
            String idValue = value == null ? "" : String.valueOf(value);
            long id = StringUtils.isEmpty(idValue) ? 0 : Long.parseLong(idValue);
            if (bitSet == null && compareAndSet) {
                bitSet = BitSetFactory.createLong();
                longBitSetMap.put(key, bitSet);
                bitSet.set(id);
                return false;
            } else if (bitSet != null && bitSet.get(id)) {
                return true;
            } else {
                if (compareAndSet) {
                    bitSet.set(id);
                    return false;
                }
            }
        }
        // Reached only in the sorted pass, for values not in the first-phase sets. Rows arrive
        // sorted by id, so comparing with the previous row's id for the same key detects repeats.
        Object id = lastRowIds.get(key);
        if (id == null) {
            lastRowIds.put(key, value);
            return false;
        }
        if (id.equals(value)) {
            return true;
        } else {
            lastRowIds.put(key, value);
            return false;
        }
    }

    /**
     * Iterates the full query result and stops at top when top is positive. For example, top 10
     * yields at most 10.
     */
    private int getCount0(String algoKey, QFilter[] filters, int top) {
        int count = 0;
        try (DataSet ds = query(algoKey, filters, null)) {
            for (Row row : ds) {
                if (top > 0 && count == top) {
                    break;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * True only when every order term's leading word is one of the given names; "billno desc,qty"
     * needs both billno and qty. The match is exact and case-sensitive. Empty input gives false.
     */
    private boolean needOrderBy(String orderBys, String[] fieldsNames) {
        if (!StringUtils.isEmpty(orderBys)) {
            String[] orderbyArray = orderBys.split(",");
            return containsOrderBy(orderbyArray, fieldsNames);
        }
        return false;
    }

    private boolean containsOrderBy(String[] orderbyArray, String[] fieldsNames) {
        Set<String> names = new HashSet<>(16);
        for (String name : fieldsNames) {
            names.add(name);
        }
        for (String orderBy : orderbyArray) {
            if (!names.contains(orderBy.split(" ")[0])) {
                return false;
            }
        }
        return true;
    }


    /**
     * True when each alias prefix (the text before the last dot, or the root for plain names)
     * occurs at most once. For example, billno and entry.qty give true, while billno and org give
     * false. An empty select list also gives true.
     */
    private boolean allLevelSingle(SingleQuery query) {
        Map<String, Integer> map = new HashMap<>();
        PropertyField[] selectFields = query.getSelectFields();
        if (selectFields != null && selectFields.length > 0) {
            for (PropertyField field : selectFields) {
                String alias = field.getAlias();
                int index = alias.lastIndexOf(".");
                if (index > 0) {
                    String prefix = alias.substring(0, index);
                    Integer entryCount = map.get(prefix);
                    if (entryCount != null) {
                        return false;
                    } else {
                        map.put(prefix, 1);
                    }
                } else {
                    Integer root = map.get("root");
                    if (root != null) {
                        return false;
                    } else {
                        map.put("root", 1);
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * More than one field means the count select is a plain column list, so rows are fetched and
     * counted in memory. A single field with top goes through handleTopCount. Otherwise a count
     * query runs, and its first cell is the result.
     */
    private int getCountForAllLevelSingle(String algoKey, boolean distinct, SingleQuery query, int top) {
        PropertyField[] selectFields = query.getSelectFields();
        List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();
        if (selectFields != null && selectFields.length > 1) {
            String countSelectField = getCountSelectField(query, distinct);
            SingleQuery newQuery = query.optRebuildForCount(countSelectField);
            if (!CollectionUtils.isEmpty(subQueryNodes)) {
                newQuery.addSubQueryNodes(subQueryNodes);
                newQuery = QueryUtils.rebuildQuery(algoKey, newQuery);
            }
            return getCountSingle(newQuery, algoKey, distinct);
        } else if (top > 0) {
            return handleTopCount(algoKey, query, top, new QFilter[]{query.getWhereFilter()});
        } else {
            String countSelectField = getCountSelectField(query, distinct);
            SingleQuery newQuery = query.optRebuildForCount(countSelectField);
            if (!CollectionUtils.isEmpty(subQueryNodes)) {
                newQuery.addSubQueryNodes(subQueryNodes);
                newQuery = QueryUtils.rebuildQuery(algoKey, newQuery);
            }
            try (DataSet ds = newQuery.query(algoKey, true)) {
                return ds.iterator().next().getInteger(0);
            }
        }
    }

    /**
     * Builds the select used by optRebuildForCount. A root entity's own primary key gives
     * "count(pk) c". A field named "0" with alias c gives "count(1) c". Other single fields give
     * count or count distinct on the alias. Several fields are returned as a comma list with no
     * count.
     */
    private String getCountSelectField(SingleQuery query, boolean distinct) {
        PropertyField[] selectFields = query.getSelectFields();
        if (selectFields != null && selectFields.length > 0) {
            //单实体查询数组长度为1
            if (selectFields.length == 1 && query.getQueryObjectCount() == 1) {
                PropertySegExpress segExpress = selectFields[0].getPropertySegExpress();
                if (segExpress != null && segExpress.isProperty()) {
                    IDataEntityType entityType = selectFields[0].getEntityType();
                    String p = selectFields[0].getPropertyItem().getPropertyName();
                    // Only a root entity, one with no parent, qualifies, and only its primary key
                    // property, compared ignoring case.
                    if (entityType.getParent() == null && entityType.getPrimaryKey().getName().equalsIgnoreCase(p)) {
                        return "count(" + p + ") c";
                    }
                }
            }
            if (selectFields.length == 1) {
                PropertyField selectField = selectFields[0];
                String name = selectField.getName();
                String alias = selectField.getAlias();
                if ("0".equals(name) && "c".equalsIgnoreCase(alias)) {
                    return "count(1) c";
                } else if (distinct) {
                    return "count( distinct " + selectField.getAlias() + ") c";
                } else {
                    return "count(" + selectField.getAlias() + ") c";
                }
            } else {
                StringBuilder countField = new StringBuilder();
                for (int i = 0; i < selectFields.length; i++) {
                    countField.append(selectFields[i].getAlias());
                    if (i < selectFields.length - 1) {
                        countField.append(",");
                    }
                }
                return countField.toString();
            }
        } else {
            return "count(1) c";
        }
    }

    /**
     * Distinct is applied in memory when requested, and rows are counted one by one. Only ds is
     * closed; the distinct view is derived from it.
     */
    private int getCountSingle(SingleQuery query, String algoKey, boolean distinct) {
        int count = 0;
        DataSet ds = null;
        try {
            ds = query.query(algoKey, true);
            DataSet distinctDataSet;
            if (distinct) {
                distinctDataSet = ds.distinct();
            } else {
                distinctDataSet = ds;
            }
            Iterator<Row> iterator = distinctDataSet.iterator();

            while (iterator.hasNext()) {
                iterator.next();
                count++;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    /**
     * 根据distinct和top构造sql
     *
     * @param qpSql           子查询
     * @param containsDistinct 是否已带有distinct
     * @param needDistinct    是否需要添加distinct
     * @param top             大于0时添加top
     * @return 最终构造的Sql
     */
    private String addDistinctTop(String qpSql, boolean containsDistinct, boolean needDistinct, int top) {
        // 无distinct
        if (!containsDistinct) {
            // 需要添加distinct
            if (needDistinct) {
                // Assumes the SQL begins with SELECT and replaces those six characters. For
                // example, "SELECT a FROM t" with top 5 becomes "SELECT DISTINCT TOP 5 a FROM t".
                if (top > 0) {
                    // 添加distinct且有top
                    qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT".length());
                } else {
                    // 添加distinct但没有top
                    qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
                }
            } else {
                // 不添加distinct直接添加top
                if (top > 0) {
                    qpSql = "SELECT TOP " + top + qpSql.substring("SELECT".length());
                }
            }
        } else {
            // 有distinct 直接根据top添加
            if (top > 0) {
                // containsDistinct only says DISTINCT appears in the select list. This branch
                // takes the first 15 characters to be "SELECT DISTINCT".
                qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT DISTINCT".length());
            }
        }
        return qpSql;
    }

    /**
     * Takes the text between the first SELECT and the first FROM, upper-cased, and looks for the
     * keyword there.
     */
    private boolean containsSomeKeyword(String sql, String keyword) {
        sql = sql.toUpperCase();
        int selectIndex = sql.indexOf("SELECT");
        int fromIndex = sql.indexOf("FROM");
        String queryString = sql.substring(selectIndex, fromIndex);

        if (queryString.contains(keyword)) {
            return true;
        }

        return false;
    }

    /**
     * Orders id columns as root id first, then single-dot entry ids, then ids with two or more
     * dots, dropping duplicates. For example, [entry.sub.id, id, entry.id] gives [id, entry.id,
     * entry.sub.id].
     */
    private String[] orderIds(String[] idField) {
        List<String> idList = new ArrayList<>();
        List<String> entryIdList = new ArrayList<>();
        List<String> subentryIdList = new ArrayList<>();

        for (String id : idField) {
            if ("id".equalsIgnoreCase(id) && !idList.contains(id)) {
                idList.add(id);
            } else if (id.indexOf(".") != id.lastIndexOf(".") &&
                    !subentryIdList.contains(id)) {
                subentryIdList.add(id);
            } else if (!entryIdList.contains(id)) {
                entryIdList.add(id);
            }
        }

        if (!entryIdList.isEmpty()) {
            idList.addAll(entryIdList);
        }
        if (!subentryIdList.isEmpty()) {
            idList.addAll(subentryIdList);
        }
        return idList.toArray(new String[idList.size()]);
    }

    /**
     * Records every id while aggregating, until the row count passes a configured cap. The
     * string-id cap applies if any trie exists, and the long-id cap if only bit sets exist. With a
     * cap of 1000, the loop breaks after row 1001, leaving the rest in the iterator.
     */
    private Object[] aggregateByDistinctFirst(Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap,
                                              RowMeta rowMeta, Iterator<Row> rowIterator, String[] ids, Map<String,
            List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields, String[] aliasFields) {
        Object[] result = new Object[funcs.length];
        int rowCount = 0;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            calculate(null, true, result, row, longBitSetMap, trieTreeMap, rowMeta, ids, groupIdFieldIndex, funcs,
                    fields, aliasFields);

            rowCount++;
            if (!longBitSetMap.isEmpty() && !trieTreeMap.isEmpty() ?
                    rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt() :
                    !longBitSetMap.isEmpty() ?
                            rowCount > ORMConfig.AGGREGATE_LONGPRIMARY_MAXSIZE.getInt() :
                            !trieTreeMap.isEmpty() ?
                                    rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt() : false) {
                break;
            }
        }
        return result;
    }

    /**
     * Sorts the remaining rows by id level and aggregates them without adding to the first-phase
     * sets. Each row is checked against those sets and against the previous row's ids.
     */
    private Object[] aggregateByOrder(Object[] result, Map<String, LongBitSet> longBitSetMap,
                                      Map<String, TrieTree> trieTreeMap,
                                      RowMeta rowMeta, Iterator<Row> rowIterator, String[] ids,
                                      Map<String, List<Integer>> groupIdFieldIndex,
                                      String[] funcs, String[] fields, String[] aliasFields) {
        if (rowIterator.hasNext()) {
            // Wraps the remaining iterator, so sorting reads only rows the first phase did not
            // consume.
            DataSet newDataSet = Algo.create("test").createDataSet(new LeftDataSetIterator(rowIterator), rowMeta);
            Set<String> idKeys = groupIdFieldIndex.keySet();
            String[] orderBy = orderIds(idKeys.toArray(new String[idKeys.size()]));
            newDataSet = newDataSet.orderBy(orderBy);
            Map<String, Object> lastRowIds = new HashMap<>();
            while (newDataSet.hasNext()) {
                Row row = newDataSet.next();
                calculate(lastRowIds, false, result, row, longBitSetMap, trieTreeMap, rowMeta,
                        ids, groupIdFieldIndex, funcs, fields, aliasFields);
            }
            newDataSet.close();

        }
        return result;
    }


    /**
     * Handles each id level in turn. The existence check runs only on the level's first field, and
     * its result governs the sum or count of every field at that level in this row.
     */
    public void calculate(Map<String, Object> lastRowIds, boolean compareAndSet, Object[] result, Row row,
                          Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap,
                          RowMeta rowMeta,
                          String[] ids, Map<String, List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields, String[] aliasFields) {
        Iterator<Map.Entry<String, List<Integer>>> iterator = groupIdFieldIndex.entrySet().iterator();
        int fieldCount = rowMeta.getFieldCount();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Integer>> next = iterator.next();
            List<Integer> fieldIndex = next.getValue();
            int count = 0;
            boolean firstFieldIdExists = false;
            for (Integer index : fieldIndex) {
                String func = funcs[index];
                Object fieldValue = row.get(aliasFields[index]);

                String existField = fields[index];
                Object idValue;
                // A single-column row holds the aggregated value itself, so that value also serves
                // as the id.
                if (fieldCount == 1) {
                    idValue = fieldValue;
                } else {
                    Field field = rowMeta.getField(ids[index], false);
                    // When the id column is absent from the row meta, the id is aggregated itself,
                    // as in count(id), and its value is read under that function's alias.
                    if (field == null) {
                        int idIndex = 0;
                        // Finds the aggregate whose field is this id, then reads its alias column.
                        // The id field must be among fields for this scan to stop.
                        while (!ids[index].equalsIgnoreCase(fields[idIndex])) {
                            idIndex++;
                        }
                        idValue = row.get(aliasFields[idIndex]);
                    } else {
                        idValue = row.get(ids[index]);
                    }
                }

                if (count == 0) {
                    if (compareAndSet) {
                        firstFieldIdExists = idExists(null, true, longBitSetMap, trieTreeMap, existField, idValue);
                    } else {
                        firstFieldIdExists = idExists(lastRowIds, false, longBitSetMap, trieTreeMap, existField, idValue);
                    }
                }

                if ("sum".equalsIgnoreCase(func) && !firstFieldIdExists) {
                    sumFunc(result, index, fieldValue);
                } else if ("count".equalsIgnoreCase(func) && !firstFieldIdExists) {
                    countFunc(result, index, fieldValue);
                }
                count++;
            }
        }
    }


    /**
     * Groups aggregate field indexes by id key. For example, [qty, entry.amount, entry.qty] gives
     * {id: [0], entry.id: [1, 2]}.
     */
    private Map<String, List<Integer>> groupIdField(String[] fields) {
        Map<String, List<Integer>> groupFieldIndex = new HashMap<>();
        for (int i = 0; i < fields.length; i++) {
            String key;
            int dotIndex = fields[i].lastIndexOf(".");
            if (dotIndex != -1) {
                key = fields[i].substring(0, dotIndex) + ".id";
            } else {
                key = "id";
            }
            List<Integer> fieldList = groupFieldIndex.get(key);
            if (fieldList == null) {
                fieldList = new ArrayList<>();
                groupFieldIndex.put(key, fieldList);
            }
            fieldList.add(i);
        }
        return groupFieldIndex;
    }


    /**
     * With shouldMerge, the queries are merged and the root node's query is used. Otherwise only
     * the first query is aggregated in SQL.
     */
    public Object[] aggregateBySql(boolean shouldMerge, String algoKey, AggregateFuncs aggregateFuncs,
                                   QFilter[] filters) {

        SingleQuery singleQuery;
        if (shouldMerge) {
            QueryTreeNode root = QueryTreeNode.create(queries);
            QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
            singleQuery = root.getQuery();
        } else {
            singleQuery = queries[0];
        }
        return ORMUtil.aggregateBySql(algoKey, singleQuery, aggregateFuncs, filters);
    }

    /**
     * Column order matches the result arrays built in aggregateByDataSet: one column per function,
     * then the group fields. Functions starting with sum are BigDecimal and all others Integer. A
     * customer alias overrides the generated alias.
     */
    private RowMeta createAggregateRowMeta(AggregateFuncs aggregateFuncs, String[] groupbyFields, RowMeta meta) {
        String[] funcs = aggregateFuncs.getFuncs();
        String[] aliasFields = aggregateFuncs.getAliasFields();
        String[] customerAlias = aggregateFuncs.getCustomerAlias();
        Field[] fields = new Field[funcs.length + groupbyFields.length];
        for (int i = 0; i < funcs.length; i++) {
            DataType dataType;
            if (funcs[i].trim().toLowerCase(Locale.ENGLISH).startsWith("sum")) {
                dataType = DataType.BigDecimalType;
            }else{
                dataType = DataType.IntegerType;
            }
            Field field = new Field(customerAlias[i] == null ? aliasFields[i] : customerAlias[i], dataType);
            fields[i] = field;
        }
        for (int i = 0; i < groupbyFields.length; i++) {
            fields[funcs.length + i] = meta.getField(groupbyFields[i]);
        }
        return new RowMeta(fields);
    }



    /**
     * The release handle from optInFilter stays open until the count has run. This path has no
     * length or parameter-count check and always counts in SQL.
     */
    private int handleTopCount(String algoKey, SingleQuery query, int top, QFilter[] filters) {


        /*
         * 处理流程
         * 1 将表的链接都放到 in条件里面
         * 2 select all fields from xx top=？？
         * 3 rebuild one query
         * 4 select count from() C
         */

        try (AutoRelease autoRelease = query.optInFilter()) {
            //出现在prop中的字段必须在count语句中
            if (query.getSelectFields().length != returnFields.length) {
                query = query.optRebuildFields(returnFields);
            }
            if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
                query = QueryUtils.rebuildQuery(algoKey, query);
            }

            SingleQuery.QueryParameter qp = query.getQueryParameter();
            // 去掉sql头尾空格
            String qpSql = qp.getSql().trim();
            // 大小写需要忽略
            boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
            boolean needDistinct = false;
            if (distinctable != null) {
                needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
            }

            qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);

            String sql = "select count(1) from ( " + qpSql + " ) C";

            // Runs on queries[0]'s route, even though query may have been rebuilt above.
            try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
                return ds.iterator().next().getInteger(0);
            }
        }

    }


    /**
     * 根据字段重新填充nullable
     */
    private DataSet rebuilDataSet(DataSet origionDataSet, PropertyField[] origionFields) {
        // Returns the input unchanged when nullability already matches, or when rebuilding throws;
        // the error is logged as a warning.
        RowMeta newRowMeta = null;
        try {
            newRowMeta = rebuildRowMetaForNullable(origionDataSet.getRowMeta(), origionFields);
        } catch (Exception e) {
            logger.warn("rebuild rowmeta error:" + e.getMessage(), e);
            return origionDataSet;
        }
        if (newRowMeta == null) {
            return origionDataSet;
        }
        return new RebuildNullableDataSet(origionDataSet, newRowMeta);
    }

    /**
     * A column becomes nullable only when its matching property has isEnableNull. Unmatched
     * columns become non-nullable. With duplicate aliases, the last field wins. Returns null when
     * no column's nullability changes.
     */
    private RowMeta rebuildRowMetaForNullable(RowMeta dataSetRowMeta, PropertyField[] origionFields) {

        Map<String, PropertyField> fieldAliasMap = new HashMap<>(origionFields.length);
        for (PropertyField origionField : origionFields) {
            fieldAliasMap.put(origionField.getAlias(), origionField);
        }
        Field[] dataSetFields = dataSetRowMeta.getFields();
        Field[] newFields = new Field[dataSetFields.length];
        int count = 0;
        boolean needRebuild = false;
        for (Field dataSetField : dataSetFields) {
            PropertyField field = fieldAliasMap.get(dataSetField.getAlias());
            boolean isNullable = false;
            if (field != null && field.getPeropertyType() != null) {
                isNullable = field.getPeropertyType().isEnableNull();
            }
            newFields[count++] = new Field(dataSetField.getName(), dataSetField.getAlias(),
                    dataSetField.getDataType(), isNullable);

            if (dataSetField.isNullable() != isNullable) {
                needRebuild = true;
            }
        }

        if (needRebuild) {
            return new RowMeta(newFields);
        }
        return null;
    }

    /**
     * Shares the wrapped set's inner iterator, so rows pass through untouched and only the row
     * meta differs. The wrapped set must be an AbstractDataSet.
     */
    private static class RebuildNullableDataSet extends AbstractDataSet {
        private DataSet origionDataSet;
        private RowMeta newRowMeta;

        public RebuildNullableDataSet(DataSet dataSet, RowMeta newRowMeta) {
            super("RebuildNullableDataSet", (AbstractDataSet) dataSet);
            this.origionDataSet = dataSet;
            this.newRowMeta = newRowMeta;
        }

        @Override
        protected RowMeta createTargetRowMeta() {
            return newRowMeta;
        }

        @Override
        protected InnerRowIterator createIterator() {
            return ((AbstractDataSet)origionDataSet).innerIterator();
        }

        /**
         * Closing the wrapper also closes the wrapped set, which it owns.
         */
        @Override
        public void realClose() {
            if (origionDataSet != null) {
                origionDataSet.close();
            }
        }
    }
}
