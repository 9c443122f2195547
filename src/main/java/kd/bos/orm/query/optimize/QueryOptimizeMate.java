/*
 * Rewrites a tree of per-entity queries so that fewer rows are fetched, and then joins the
 * per-node results back into one data set. The code works in stages that share each node's query,
 * peeking data set and flags. First it marks nodes whose filters hit the primary key or carry any
 * filter. Next it folds leaf queries that only select a key into their parent as a foreign-key
 * field. Then it pushes key values peeked from a parent down into its children, or from children
 * up into their parent, as "in" filters. When these thresholds or rules do not allow a direct
 * push, it wraps the node in a lazy cost-optimizing data set instead. Finally it forces inner
 * joins up the tree and hash-joins each node's data set bottom-up.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.PeekingDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.util.ConfigurationUtil;

/**
 * Holds no per-tree state of its own; every method works on the QueryTreeNode objects passed in
 * and on their queries, flags and peeking data sets.
 */
class QueryOptimizeMate {
    private QueryOptimizater qo;

    /**
     * 总开关，表示orm.opt.innerjoin.enable配置项是否开启内联join查询
     */
    private static volatile boolean ENABLE_INNERJOIN = true;
    private static Log logger = LogFactory.getLog(QueryOptimizeMate.class);

    static {
        // The current value of the flag is passed along with a callback that overwrites it.
        // Because the field is volatile, a configuration change made on another thread is seen by
        // the next setInnerJoinCondition call.
        ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN, value ->
                ENABLE_INNERJOIN = value);
    }

    QueryOptimizeMate(QueryOptimizater qo) {
        this.qo = qo;
    }

    /**
     * 计算是否有roleOnPK的情况：
     * <1>从根节点开始迭代节点
     * <2>当前节点的过滤条件包含主键时，打开pkRoleOn
     * <3>否则继续迭代子节点；有节点满足即返回true
     **/
    boolean withRoleOnPK(QueryTreeNode root) {
        // When the option is off, no node is marked and the caller sees false.
        if (!qo.opt.isRoleOnPK())
            return false;
        // The anonymous visitor cannot assign a local variable, so the result is carried in an
        // AtomicBoolean.
        final AtomicBoolean effectRole = new AtomicBoolean(false);
        QueryTreeNodeVisitor visitor = new QueryTreeNodeVisitor() {
            @Override
            public void visit(QueryTreeNode node) {
                SingleQuery query = node.getQuery();
                boolean effectOnMe = query.withWhereFilter();
                if (effectOnMe) {
                    // Filter and key names are compared in lowercase "object.property" form; for
                    // example object "bill.entry" with key "id" gives "bill.entry.id".
                    Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(),
                            query.getWhereFilter());
                    // 命中的条件：过滤字段中有"^xObj.pk$"
                    String pkPropertyFieldName = query.getFullObjName().toLowerCase() + '.'
                            + query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
                    effectOnMe = filterPropertySet.contains(pkPropertyFieldName);
                }
                // Once a node matches, its subtree is not visited, so descendants of a matched
                // node stay unmarked; only unmatched nodes pass the visit on to their children.
                if (effectOnMe) {
                    node.setPkRoleOn(true);
                    if (!effectRole.get()) {
                        effectRole.set(true);
                    }

                } else {
                    for (QueryTreeNode child : node.getChildren()) {
                        child.accept(this);
                    }
                }
            }
        };
        root.accept(visitor);
        return effectRole.get();
    }

    /**
     * 成本优化，开启：
     * <1> 根节点可按成本优化且带条件时，从根节点开始迭代标记所有带条件的节点；
     * <2> 否则迭代标记子节点中所有带条件的节点；
     * <3> 子节点都没有命中时，再单独尝试根节点。
     */
    boolean withRoleOnCost(QueryTreeNode root) {
        if (!qo.opt.isRoleOnCost()) {
            return false;
        }

        final AtomicBoolean withRoleOnCost = new AtomicBoolean();
        // If the root qualifies, the whole tree is marked recursively. Otherwise each child
        // subtree is tried, and the root alone is tried (non-recursively) only when no child node
        // had a filter.
        if (root.canRoleOnCostIfRoot() && root.getQuery().withWhereFilter()) {
            tryRoleOnCost(root, true, withRoleOnCost);
        } else {
            for (QueryTreeNode child : root.getChildren()) {
                tryRoleOnCost(child, true, withRoleOnCost);
            }
            if (!withRoleOnCost.get()) {
                tryRoleOnCost(root, false, withRoleOnCost);
            }
        }

        return withRoleOnCost.get();
    }

    /**
     *
     * @param node
     * @param recursive 是否迭代搜寻
     * @param withRoleOnCost
     */
    private void tryRoleOnCost(QueryTreeNode node, boolean recursive, final AtomicBoolean withRoleOnCost) {
        // Unlike withRoleOnPK, marking a node here does not stop the search in its children.
        if (node.getQuery().withWhereFilter()) {
            node.setCostRoleOn(true);
            withRoleOnCost.set(true);
        }

        if (recursive) {
            for (QueryTreeNode child : node.getChildren()) {
                tryRoleOnCost(child, recursive, withRoleOnCost);
            }
        }
    }

    /**
     * Works post-order: children are processed first and return the fields they want added to this
     * node. The returned list is what this node hands to its own parent; it is empty when the
     * fields were merged here.
     */
    List<PropertyField> moveUpField(QueryTreeNode node, final AtomicBoolean optimized) {
        List<PropertyField> ret = new ArrayList<>();
        // Iterates over a copy because a child may remove itself from this node's children during
        // the recursive call.
        for (QueryTreeNode subNode : new ArrayList<>(node.getChildren())) {
            List<PropertyField> subRet = moveUpField(subNode, optimized);
            ret.addAll(subRet);
        }
        // 叶子节点、没有子节点向上移动的字段、而且自己有parent
        boolean moveUp = (ret.size() == 0 && node.isLeaf()) && node.getParent() != null;
        if (moveUp) {
            SingleQuery query = node.getQuery();
            // 非根节点
            EntityItem ei = qo.allCtx.getEntityItem(query.getFullObjName());
            PropertyField[] fields = query.getSelectFields();
            // 非内联join且只有1个查询字段才能上移
            moveUp = (!query.getCtx().isInnerJoinEntityItem(ei)) && (fields.length == 1);
            if (moveUp) {
                // 没有group by
                moveUp = query.getGroupByInfoList().size() == 0 && query.getCurFilterObjSet().size() == 1;
            }
            if (moveUp) {
                PropertyField pkPropertyField = fields[0];
                String pkField = query.getDataEntityType().getPrimaryKey().getAlias();
                // 主键字段
                if (pkField.equalsIgnoreCase(pkPropertyField.getField())) {
                    String pkPropertyFieldName = pkPropertyField.getParentFullName().toLowerCase();
                    Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
                    // The filters may reference no property or only that key. Likewise, the sort
                    // may use no column or only the key; any other column keeps the node in place.
                    moveUp = (filterPropertySet.size() == 0) ||
                            (filterPropertySet.size() == 1 && filterPropertySet.contains(pkPropertyFieldName));
                    if (moveUp) {
                        // 不存在其他表达式，即排序不存在其他列
                        Set<String> orderByPropertySet = getOrderByPropertySet(query.getOrderInfoList());
                        moveUp = orderByPropertySet.size() == 0 || (orderByPropertySet.size() == 1 && orderByPropertySet.contains(pkPropertyFieldName));
                    }
                    // 是否是主键关联
                    if (moveUp) {
                        boolean usingPKjoin = true;
                        // With a join-on filter, its value must equal the key field's alias; with
                        // no join-on filter, the node is treated as joined by key.
                        if (query.getJoinOnFilter() != null) {
                            String joinProperty = String.valueOf(query.getJoinOnFilter().getValue());
                            if (!pkPropertyField.getAlias().equalsIgnoreCase(joinProperty)) {
                                usingPKjoin = false;
                            }
                        }
                        if (!usingPKjoin) {
                            moveUp = false;
                        }
                    }
                    if (moveUp) {
                        if (!optimized.get()) {
                            optimized.set(true);
                        }
                        QueryTreeNode parentNode = node.getParent();
                        // The node is detached, and the parent's foreign key takes its place under
                        // the child key's alias, so the output column name does not change. Inner
                        // fields are not handed up.
                        node.removeFromParent();
                        String fkName = ei.joinProperty.getParentOriginProperty().getName();
                        // 以父节点的外键作为查询字段
                        PropertyField fkField = new PropertyField(ei.joinProperty.getParentEntityItem().getFullObjectName()
                                , fkName, pkPropertyField.getAlias());
                        if (!fkField.isInnerField()) {
                            ret.add(fkField);
                        }
                        // 修改filter
                        QFilter filter = query.getWhereFilter();
                        // The filter and each nest are retargeted to the foreign-key property. The
                        // filter then moves from the child's entry in the shared filter map to the
                        // parent object's entry, and is ANDed with any filter already there.
                        if (filter != null) {
                            String filterProperty = fkField.getParentFullName();
                            filter.__setProperty(filterProperty);
                            for (QFilterNest next : filter.getNests(true)) {
                                next.getFilter().__setProperty(filterProperty);
                            }
                            // 清除当前节点的filter,将当前filter的property与fkfield对应
                            query.getAllWhereFilterMap().remove(query.getFullObjName());
                            String parentFullObjectName = fkField.getFullObjectName();
                            QFilter parentFilter = query.getAllWhereFilterMap().get(parentFullObjectName);
                            if (parentFilter == null) {
                                parentFilter = filter;
                            } else {
                                parentFilter = parentFilter.and(filter);
                            }
                            query.getAllWhereFilterMap().put(parentFullObjectName, parentFilter);
                        }
                        // 处理排序
                        List<OrderByInfo> orderByList = query.getOrderInfoList();
                        if (orderByList != null && orderByList.size() > 0) {
                            for (OrderByInfo orderBy : orderByList) {
                                // Sort entries on the single key are rewritten to the foreign-key
                                // field.
                                orderBy.replaceWhenOneProperty(fkField);
                            }
                        }
                        // The parent query is rebuilt after each removal so it reflects the moved
                        // filter and sort.
                        parentNode.setQuery(parentNode.getQuery().optRebuild());
                    }
                }
            }
        }
        // A node that does not move up but received fields merges them into its own query, and the
        // list is cleared so the fields stop here.
        if (!moveUp && ret.size() > 0) {
            // 不上移，而且有上移的内容，则在当前节点merge
            PropertyField[] fields = node.getQuery().getSelectFields();
            String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
            // Inner fields are kept only when they are this node's primary key or the foreign key
            // of a remaining child. Other inner fields are removed during the merge.
            Set<String> subNodeFKNameSet = new HashSet<>(node.getChildren().size());
            for (QueryTreeNode subNode : node.getChildren()) {
                EntityItem ei = qo.allCtx.getEntityItem(subNode.getQuery().getFullObjName());
                String fkName = getFKName(ei, subNode.getQuery(), node.getQuery());
                subNodeFKNameSet.add(fkName.toLowerCase());
            }
            // 移除不再需要的内链字段（非主键且非子节点外键）
            List<PropertyField> removedInner = new ArrayList<>();
            for (PropertyField field : fields) {
                if (field.isInnerField() && !pkName.equals(field.getName().toLowerCase(Locale.ENGLISH)) && !subNodeFKNameSet.contains(field.getName().toLowerCase())) {
                    removedInner.add(field);
                }
            }
            SingleQuery newQuery = node.getQuery().optMergeFields(ret, removedInner);
            node.setQuery(newQuery);
            ret.clear();
        }
        return ret;
    }

    /**
     * Returns lowercase names of the filter's property and of each nest from getNests(true);
     * unqualified names are prefixed, so "billno" under "bill" becomes "bill.billno". A null
     * filter gives an empty set.
     */
    private Set<String> getFilterPropertySet(String fullObjName, QFilter filter) {
        Set<String> propertySet = new HashSet<>();
        if (filter != null) {
            String pname = filter.getProperty();
            if (pname.indexOf('.') == -1) {
                pname = fullObjName + '.' + pname;
            }
            propertySet.add(pname.toLowerCase());
            for (QFilterNest next : filter.getNests(true)) {
                pname = next.getFilter().getProperty();
                if (pname.indexOf('.') == -1) {
                    pname = fullObjName + '.' + pname;
                }
                propertySet.add(pname.toLowerCase());
            }
        }
        return propertySet;
    }

    /**
     * A null list gives an empty set; every full property name of each sort expression is added in
     * lowercase.
     */
    private Set<String> getOrderByPropertySet(List<OrderByInfo> orderList) {
        Set<String> propertySet = new HashSet<>();
        if (orderList != null) {
            for (OrderByInfo oi : orderList) {
                for (String fullPropertyName : oi.getPropertySegExpress().getFullPropertyNames()) {
                    propertySet.add(fullPropertyName.toLowerCase());
                }
            }
        }
        return propertySet;
    }

    /**
     * 随着父节点的迭代，将父节点的数据rolldown
     */
    void queryWithRoleDown(String algoKey, QueryTreeNode node, int roleDownThreshold) {
        // Nodes that already hold a peeking data set are not requeried, but their children are
        // still visited at the end.
        PeekingDataSet pds = node.getPeekingDataSet();
        if (pds == null) {
            boolean pendding = true;
            boolean parentDataSetIsNotNull = false;
            // A cost-marked node is executed even if no values come down from its parent.
            if (node.isCostRoleOn()) {
                // 包含条件，直接执行查询然后再rollDown
                pendding = false;
            }
            final PeekingDataSet parent_pds = node.getParent() == null ? null : node.getParent().getPeekingDataSet();
            if (parent_pds != null) {
                parentDataSetIsNotNull = true;
                // Values are pushed only when the parent is not lazy and peeked fewer rows than
                // the threshold. For example, with a threshold of 1000 and 20 parent rows, the
                // child gets "key in (at most 20 values)".
                if (!node.getParent().isLazyQuery() && parent_pds.getPeekingRowCount() < roleDownThreshold) {
                    pendding = false;
                    SingleQuery query = node.getQuery();
                    EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
                    String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);
                    String fkAlias = null;
                    // A parent field matches by foreign-key name or by the inner key prefix plus
                    // that name. The loop stops early on a match whose alias equals the query's
                    // parent FK; otherwise the last match wins.
                    for (PropertyField field : node.getParent().getQuery().getSelectFields()) {
                        if (field.getName().equalsIgnoreCase(fkName)
                                || (ORMImpl.QUERY_INNER_PK_PREFIX + fkName).equalsIgnoreCase(field.getAlias())) {
                            fkAlias = field.getAlias();
                            if (fkAlias != null && fkAlias.equalsIgnoreCase(query.getParentFK())) {
                                break;
                            }
                        }
                    }
                    if (fkAlias == null) {
                        throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizeMate_2", "{0}#{1}关联对象的属性不在selectFields中:{2}#{3}", new Object[] { query.getFullObjName(), fkName, node.getParent()
                                .getQuery().getFullObjName(), node.getParent().getQuery().getSelectFields() }));
                    }
                    // Null foreign-key values are skipped, and the set drops duplicates.
                    Set<Object> fkValueSet = new HashSet<>();
                    Iterator<Object> iter = parent_pds.peekingRowFieldIterator(fkAlias);
                    while (iter.hasNext()) {
                        Object fkValue = iter.next();
                        if (fkValue != null) {
                            fkValueSet.add(fkValue);
                        }
                    }
                    String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
                    QFilter filter = query.getWhereFilter();
                    boolean isMulTypeBasedata = ORMUtil.isMulTypeBasedata(fkName, ei);
                    String downFullName = QueryUtils.getDownFullName(filter, query.getFullObjName(), pkName, isMulTypeBasedata);
                    QFilter addFilter = new QFilter(downFullName, "in", fkValueSet);
                    boolean optimizedFakeFilter = false;
                    // With no original filter and a single value that is a single space for a
                    // String key, or that prints as "0" otherwise (for example 0L), the query is
                    // marked empty.
                    if (filter == null) {
                        filter = addFilter;
                        if (fkValueSet.size() == 1) {
                            Object pk = fkValueSet.iterator().next();
                            if (pk == null) {
                                optimizedFakeFilter = true;
                            } else {
                                Class<?> pkCls = query.getDataEntityType().getPrimaryKey().getPropertyType();
                                if (pkCls == String.class) {
                                    optimizedFakeFilter = " ".equals(pk);
                                } else {
                                    optimizedFakeFilter = String.valueOf(0).equals(String.valueOf(pk));
                                }
                            }
                        }
                    } else {
                        // An existing filter is kept and ANDed with the new "in" condition.
                        filter = filter.and(addFilter);
                    }
                    // 重设filter
                    query = query.optResetFilter(filter);
                    query.setEmptyQuery(optimizedFakeFilter);
                    node.setQuery(query);
                    node.setBeenPushed();
                }
            }
            // A node ready to run is either wrapped lazily over a copy of the parent's data set or
            // queried now, peeking up to the threshold.
            if (!pendding) {
                if (isLazyQuery(node, parentDataSetIsNotNull)) {
                    DataSet dataSet = new OptimizeOnCostDownDataSet(node.getParent().getPeekingDataSet().getDataSet().copy(), node);
                    node.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(2), dataSet));
                    // A lazy node blocks push-down into its own children, because the check above
                    // rejects a parent that is a lazy query.
                    node.setLazyQuery();
                    node.setBeenPushed();
                } else {
                    pds = node.queryPeeking(algoKey, roleDownThreshold);
                    node.setPeekingDataSet(pds);
                }
            } else {
                //lazy query
                if (isLazyQuery(node, parentDataSetIsNotNull)) {
                    DataSet dataSet = new OptimizeOnCostDownDataSet(node.getParent().getPeekingDataSet().getDataSet().copy(), node);
                    node.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(2), dataSet));
                    node.setLazyQuery();
                    node.setBeenPushed();
                }
            }
        }

        // Pre-order recursion: each child runs after its parent has its peeking data set.
        for (QueryTreeNode subNode : node.getChildren()) {
            queryWithRoleDown(algoKey, subNode, roleDownThreshold);
        }
    }

    /**
     * 随着儿子迭代，提前将parent的数据rollup
     *
     * @return 当前parent节点的roleUp次数
     */
    int queryWithRoleUp(String algoKey, QueryTreeNode parentNode, boolean routeUpRoot, boolean peek) {
        // The count covers only this parent's children; the result of the recursive call to the
        // grandparent is not added to it.
        if (parentNode == null) {
            return 0;
        }
        // When routeUpRoot is false, the root itself is never rewritten.
        if (!routeUpRoot && parentNode.getParent() == null) {
            return 0;
        }
        List<QueryTreeNode> childrenNodes = parentNode.getChildren();
        // For a leaf, a cost-marked query runs now if it has not run yet, and the walk climbs on.
        // A leaf always reports zero.
        if (childrenNodes.size() == 0) {
            // 叶子节点，开启成本优化且尚未查询时直接查询
            if (parentNode.isCostRoleOn() && parentNode.getPeekingDataSet() == null) {
                PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
                parentNode.setPeekingDataSet(pds);
            }

            queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
            return 0;
        }

        int roleUpCount = 0;
        if (parentNode.getPeekingDataSet() == null) {
            boolean pending = true;
            SingleQuery parentQuery = parentNode.getQuery();
            final Map<String, DataSet> canPushDataSets = new HashMap<>(2);
            final Map<String, SingleQuery> querys = new HashMap<>(2);
            List<AbstractDataSet> dataSets = new ArrayList<>(2);
            for (QueryTreeNode childrenNode : childrenNodes) {
                PeekingDataSet pds = childrenNode.getPeekingDataSet();
                // A child can push only if it has peeked rows and carries an original filter or an
                // inner join.
                boolean canPush = pds != null && (childrenNode.isWithOriginFilter() || childrenNode.isWithInnerJoin());
                // A non-lazy child under the threshold passes its primary-key values up as a
                // condition on the parent. The key alias is the selected field whose name and
                // object both match the child's key.
                if (canPush && !childrenNode.isLazyQuery() && pds.getPeekingRowCount() < qo.roleOnCostThreshold) {
                    pending = false;
                    SingleQuery childrenQuery = childrenNode.getQuery();
                    EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
                    String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
                    String pkAlias = null;
                    for (PropertyField field : childrenQuery.getSelectFields()) {
                        if (field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)
                                && field.getFullObjectName().equalsIgnoreCase(childrenQuery.getFullObjName())) {
                            pkAlias = field.getAlias();
                            break;
                        }
                    }
                    Set<Object> pkValueSet = new HashSet<>();
                    Iterator<Object> iter = pds.peekingRowFieldIterator(pkAlias);
                    while (iter.hasNext()) {
                        Object pkValue = iter.next();
                        if (pkValue != null) {
                            pkValueSet.add(pkValue);
                        }
                    }
                    String downFullName = QueryUtils.getUpFullName(childrenQuery, parentQuery);
                    int dot = downFullName.indexOf('.');
                    // Everything up to the first dot is dropped, so "a.b.c" becomes "b.c".
                    if (dot != -1) downFullName = downFullName.substring(dot + 1);

                    QFilter addFilter = QueryUtils.generateRoleUpCP(parentQuery, childrenQuery, downFullName, pkValueSet);

                    //enable inner join
                    setInnerJoinCondition(parentQuery, downFullName, addFilter);

                    QFilter filter = parentQuery.getWhereFilter();
                    if (filter == null) {
                        filter = addFilter;
                    } else {
                        filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
                    }

                    parentQuery = parentQuery.optResetFilter(filter);
                    parentNode.setQuery(parentQuery);
                    parentNode.setBeenPushed();

                    childrenNode.setPushUp();
                    roleUpCount++;
                } else if (ORMConfig.OPTIMIZE_ON_COST.getBoolean() && canPush &&
                        (canOptimizeOnCost(childrenNode.getQuery().getWhereFilter()) || childrenNode.isBeenPushed())) {
                    DataSet copyDataSet = childrenNode.getPeekingDataSet().getDataSet().copy();
                    String fullObjName = childrenNode.getQuery().getFullObjName();
                    canPushDataSets.put(fullObjName, copyDataSet);
                    querys.put(fullObjName, childrenNode.getQuery());
                    dataSets.add((AbstractDataSet) copyDataSet);
                    parentNode.setBeenPushed();
                    childrenNode.setPushUp();
                    roleUpCount++;
                } else if (routeUpRoot && !peek && !childrenNode.isWithOriginFilter() && !childrenNode.isWithInnerJoin()) {
                    // 走到根且不peek时，不带条件和内联join的子节点也计入roleUp次数
                    roleUpCount++;
                }
            }
            // The parent is queried only if some child pushed a filter and peek is set. Otherwise,
            // any collected child data sets become a lazy upward data set; with neither, the
            // parent stays without a data set.
            if (!pending && peek) {
                PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
                parentNode.setPeekingDataSet(pds);
            } else if (ORMConfig.OPTIMIZE_ON_COST.getBoolean() && canPushDataSets.size() > 0) {
                DataSet dataSet = new OptimizeOnCostUpDataSet(canPushDataSets, querys, dataSets, parentNode);
                parentNode.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(), dataSet));
                parentNode.setLazyQuery();
            }
        }

        // The walk continues to the grandparent whether or not this parent changed.
        queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
        return roleUpCount;
    }

    /**
     * Both query arguments are ignored; the name comes from the child's join property on the
     * parent side.
     */
    private String getFKName(EntityItem ei, SingleQuery childrenQuery, SingleQuery parentQuery) {
        return ei.joinProperty.getParentOriginProperty().getName();
    }

    /**
     * 将树上各节点的数据集join成一个数据集
     */
    DataSet joinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
        // Inner-join flags are propagated before joining. dsMap must hold a data set for every
        // node, because a leaf returns its entry directly.
        shouldForceInnerJoin(node);
        return doJoinAll(node, dsMap);
    }

    private DataSet doJoinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
        DataSet ds = dsMap.get(node);
        if (node.isLeaf()) {
            return ds;
        }
        List<QueryTreeNode> children = node.getChildren();
        List<SingleQuery> childrenQuery = new ArrayList<>(children.size());
        List<DataSet> childrenDS = new ArrayList<>(children.size());
        for (QueryTreeNode child : children) {
            childrenQuery.add(child.getQuery());
            childrenDS.add(doJoinAll(child, dsMap));
        }
        // The children's query and data set lists are built in the same order, so index i pairs
        // each child's query with its joined subtree.
        return ORMUtil.hashJoins(ds, node.getQuery(), node.getQuery().getSelectFieldAlias(), childrenDS, childrenQuery);
    }

    /**
     * Post-order: if any child ends up as an inner join, its parent is forced to one. Because each
     * call returns the node's flag after forcing, the force propagates up to the root.
     */
    private boolean shouldForceInnerJoin(QueryTreeNode root) {
        if (!root.isLeaf()) {
            for (QueryTreeNode child : root.getChildren()) {
                if (shouldForceInnerJoin(child)) {
                    root.getQuery().forceInnerJoin();
                }
            }
        }
        return root.getQuery().isInnerJoin();
    }

    /**
     * 全部条件为and连接时，将roleUp条件加入对应的join条件中，使用内联join
     */
    private void setInnerJoinCondition(SingleQuery parentQuery, String downFullName, QFilter addFilter) {
        // The global switch turns the whole conversion off.
        if (!ENABLE_INNERJOIN) {
            return;
        }
        // Moving a condition into a join is attempted only when every filter is AND-connected.
        if (parentQuery.getAllCtx().isAllAndQFilter()) {
            String cp = addFilter.getCP();
            if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
                // An "in" or "not in" with more values than the configured size is left in the
                // where filter.
                int valueSize = ORMUtil.getValueSize(addFilter.getValue());
                if (valueSize > ORMConfig.INNER_JOIN_IN_SIZE.getInt()) {
                    return;
                }
            }
            int index = downFullName.lastIndexOf(".");
            Map<String, QFilter> allJoinFilters = parentQuery.getAllJoinFilterMap();
            QContext allContext = parentQuery.getAllCtx();
            String rootName = allContext.getMainEntityItem().getFullObjectName();
            // A dotted path splits into sub-entity and property; with root "bill" and
            // "entry.material", the sub name is "bill.entry" and the property is "material".
            if (index > 0) {
                String subQueryFullName = rootName + "." + downFullName.substring(0, index);
                IDataEntityType entityType = allContext.getEntityItem(subQueryFullName).entityType;
                String propertyName = downFullName.substring(index + 1);
                IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
                String tableGroup = null;
                if (iDataEntityProperty != null) {
                    tableGroup = iDataEntityProperty.getTableGroup();
                }

                // For an entry type, the join filter is looked up by the sub-entity name;
                // otherwise it is looked up by the full path. Either key gets a "_" plus
                // table-group suffix when the property has a table group.
                if ("kd.bos.entity.EntryType".equals(entityType.getClass().getName())) {
                    QFilter filter;
                    if (tableGroup != null && tableGroup.length() > 0) {
                        filter = allJoinFilters.get(subQueryFullName.toLowerCase() + "_" + tableGroup);
                    } else {
                        filter = allJoinFilters.get(subQueryFullName.toLowerCase());
                    }
                    if (filter != null) {
                        // The join filter receives a copy of the condition, and the original is
                        // masked. If no join filter exists, addFilter is left unchanged.
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                } else {
                    QFilter filter;
                    if (tableGroup != null && tableGroup.length() > 0) {
                        filter = allJoinFilters.get((rootName + "." + downFullName + "_" + tableGroup).toLowerCase());
                    } else {
                        filter = allJoinFilters.get((rootName + "." + downFullName).toLowerCase());
                    }
                    if (filter != null) {
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                }
            } else {
                // A single-segment property is moved only when it belongs to a table group, using
                // the key root name plus "_" plus that group.
                IDataEntityProperty propertyType = allContext.getEntityItem(rootName).getPropertyItem(downFullName).getPropertyType();
                String tableGroup = propertyType.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    String key = rootName + "_" + tableGroup;
                    QFilter filter = allJoinFilters.get(key.toLowerCase());
                    if (filter != null) {
                        filter.and(addFilter.__copy(false));
                        addFilter.maskCurrent();
                    }
                }
            }
        }
    }

    private boolean isLazyQuery(QueryTreeNode node, boolean parentDataSetIsNotNull) {
        // Lazy only if cost optimization is on, the node has no own filter, the parent has a data
        // set, and the node was not already pushed. In addition, the parent's filter must qualify
        // or the parent must itself have been pushed.
        return ORMConfig.OPTIMIZE_ON_COST.getBoolean() && !node.getQuery().withWhereFilter() && parentDataSetIsNotNull
                && !node.isBeenPushed() &&
                (canOptimizeOnCost(node.getParent().getQuery().getWhereFilter()) || node.getParent().isBeenPushed());
    }

    /**
     * 判断filter是否可以被优化
     */
    private boolean canOptimizeOnCost(QFilter filter) {
        // A null filter never qualifies. With filter judging switched off, any non-null filter
        // does.
        if (filter == null) {
            return false;
        } else {
            if (!ORMConfig.OPTIMIZE_ON_COST_JUDGEFILTER.getBoolean()) {
                return true;
            }
        }

        // With nests, every nest must be AND-connected. Without nests, negative comparisons reject
        // the filter; for example "!=" or "not in" returns false, while "in" or "=" returns true.
        List<QFilterNest> nests = filter.getNests(false);
        if (nests != null && nests.size() > 0) {
            for (QFilterNest nest : nests) {
                if (!nest.isAnd()) {
                    return false;
                }
            }
        } else {
            String cp = filter.getCP().trim();
            if ("is not null".equalsIgnoreCase(cp) || ("!=".equalsIgnoreCase(cp))
                    || ("<>".equalsIgnoreCase(cp))
                    || ("not in".equalsIgnoreCase(cp))
                    || ("not like".equalsIgnoreCase(cp))) {
                return false;
            }
        }

        return true;
    }
}
