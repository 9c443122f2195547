/*
 * Plans and runs an ORM query that is split into a tree of single-entity queries, then joins their
 * results into one DataSet. query builds a QueryTreeNode tree from the SingleQuery array. A lone
 * query with no sub-query nodes goes straight to the database. Otherwise, depending on the
 * ORMOptimization switches, the tree gets field move-up, same-database joins, order rewrites and
 * primary-key and cost-based pre-queries, and then finallyMultiQuery joins the per-node DataSets.
 * These steps share state on the nodes (a cached PeekingDataSet, pk/cost role flags, push-up
 * marks) and the queryRootWithTop flag, while QueryOptimizeMate does the role-up, role-down and
 * join work.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.util.CollectionUtils;

public class QueryOptimizater
{
  final ORMOptimization opt;
  final QContext allCtx;
  /**
   * Read once from the optimization settings. It is passed as the peek limit to peeking queries
   * and compared with their peeked row counts to decide whether a node's result is small enough to
   * drive the others.
   */
  final int roleOnCostThreshold;
  /**
   * The fields the caller asked for. finallyMultiQuery checks their aliases against the root's
   * select list to decide whether the root query alone can answer the request.
   */
  private final PropertyField[] userSelectFields;
  /**
   * Built during field initialization with this instance, before the constructor body assigns opt,
   * the threshold and the other final fields.
   */
  private QueryOptimizeMate mate = new QueryOptimizeMate(this);
  /**
   * Set when the root query should run with its top limit: for a single query, when the tree
   * collapses to a leaf, when every sub node was pushed up, or when roleOnCost resolves every root
   * child by role-up.
   */
  private boolean queryRootWithTop;

  public QueryOptimizater(ORMOptimization opt, PropertyField[] userSelectFields, QContext allCtx)
  {
    this.opt = opt;
    this.userSelectFields = userSelectFields;
    this.roleOnCostThreshold = opt.getRoleOnCostThreshold();
    this.allCtx = allCtx;
  }

  public boolean isQueryRootWithTop()
  {
    return this.queryRootWithTop;
  }

  public DataSet query(String algoKey, SingleQuery[] queries)
  {
    QueryTreeNode root = QueryTreeNode.create(queries);
    QueryUtils.rebuildRecursion(algoKey, root);
    // Provisional value only; later steps may still set it to true for a multi-query tree.
    this.queryRootWithTop = (queries.length == 1);

    // One query with no sub-query nodes needs no joins, so only the order rewrite is applied
    // before it runs directly.
    if ((queries.length == 1) && (CollectionUtils.isEmpty(root.getQuery().getSubQueryNodes()))) {
      replaceOrderBy(root);
      return finallySingleQuery(algoKey, root);
    }

    // With optimization off there are no pre-queries. Ordering is still lifted off SQL when sub
    // nodes are ordered, and every node is queried plainly.
    if (this.opt.isTurnOff()) {
      OrderInfo oi = removeOrderOnSQL(algoKey, root);
      return finallyMultiQuery(algoKey, root, oi, true);
    }

    if (this.opt.isJoinInSameDatabase()) {
      PrepareJoinDB.prepare(root);
    }

    // Moving fields up and merging same-database joins run before the leaf check below, because
    // either step may leave the root as the only node.
    reduceUnnessesaryJoin(root);
    joinInSameDatabase(root);
    replaceOrderBy(root);

    if (root.isLeaf()) {
      this.queryRootWithTop = true;
      return finallySingleQuery(algoKey, root);
    }

    // Ordering is settled before any pre-query, so each node's query is rebuilt without SQL
    // ordering before it is executed.
    OrderInfo oi = removeOrderOnSQL(algoKey, root);

    if (this.mate.withRoleOnPK(root)) {
      // A root with a top limit (top >= 0) loses its own primary-key pre-query. Children flagged
      // for it are still peeked by roleOnPK.
      if ((root.getQuery().getTop() >= 0) && (root.isPkRoleOn())) {
        root.setPkRoleOn(false);
      }
      roleOnPK(algoKey, root);
    }

    // Orders named in the query hint. When they take effect, those nodes are pre-queried first and
    // may start cost-based pushing.
    QueryOrders customerOrders = QueryOrders.customerOrders(this.allCtx.getORMHint().getQueryOrders(), root);
    if (customerOrders.effect()) {
      queryWithOrders(algoKey, customerOrders, root);
    }

    if ((this.mate.withRoleOnCost(root)) || (this.opt.isForcePushEnabled())) {
      roleOnCost(algoKey, root);
    }

    return finallyMultiQuery(algoKey, root, oi, false);
  }

  /**
   * Builds the tree and applies the same structural rewrites as query, then returns the tree. It
   * runs no query, skips replaceOrderBy and makes no pre-query.
   */
  public QueryTreeNode getOptimalQueryTreeNode(SingleQuery[] queries) {
    QueryTreeNode root = QueryTreeNode.create(queries);
    this.queryRootWithTop = (queries.length == 1);
    if (queries.length != 1) {
      if (this.opt.isTurnOff())
        removeOrderOnSQL(null, root);
      else {
        if (this.opt.isJoinInSameDatabase()) {
          PrepareJoinDB.prepare(root);
        }
        reduceUnnessesaryJoin(root);
        joinInSameDatabase(root);
      }
    }
    return root;
  }

  // Orders on an entry's primary key are replaced by the matching property on the parent entity.
  private void replaceOrderBy(QueryTreeNode root) {
    // An AtomicBoolean because the anonymous visitor can only capture effectively final locals; it
    // records whether any order was replaced.
    final AtomicBoolean replaced = new AtomicBoolean(false);
    root.accept(new QueryTreeNodeVisitor()
    {
      public void visit(QueryTreeNode node)
      {
        SingleQuery query = node.getQuery();
        List<OrderByInfo> orderBys = query.getOrderInfoList();
        if ((orderBys != null) && (!orderBys.isEmpty())) {
          for (OrderByInfo ob : orderBys) {
            PropertySegExpress pe = ob.getPropertySegExpress();
            if ((pe != null) && (!pe.isExpress())) {
              // Only the first property of the path is examined. pos > 0 requires a dotted path:
              // "entry.id" yields propertyName "id".
              String fullPropertyName = pe.getFullPropertyNames().get(0);
              int pos = fullPropertyName.lastIndexOf('.');
              if (pos > 0) {
                String propertyName = fullPropertyName.substring(pos + 1);
                EntityItem ei = query.getAllCtx().getEntityItem(ob.getFullObjectName());
                IDataEntityProperty ptype = ei.getPropertyItem(propertyName).getPropertyType();
                // Replaced only when the item has a parent entity, the property's owner is not an
                // entry type, and the property is that entity's primary key, compared ignoring
                // case.
                if ((ei.getParentEntityItem() != null) && (!ORMConfiguration.isEntryEntityType(ptype.getParent())) && (ei.entityType.getPrimaryKey().getName().equalsIgnoreCase(ptype.getName())))
                {
                  ob.replaceWhenOneProperty(new PropertyField(ei.getFullObjectName()));
                  replaced.set(true);
                }
              }
            }
          }
        }
        // The visitor recurses into the children itself, so each node in the tree is examined
        // once.
        for (QueryTreeNode subNode : node.getChildren())
          subNode.accept(this);
      }
    });
    // The queries are rebuilt once all orders have been examined: a replaced order may now belong
    // to the query of the parent object.
    if (replaced.get()) {
      root.accept(new QueryTreeNodeVisitor()
      {
        public void visit(QueryTreeNode node) {
          node.setQuery(node.getQuery().optRebuild());
          for (QueryTreeNode subNode : node.getChildren())
            subNode.accept(this);
        }
      });
    }
  }

  private OrderInfo removeOrderOnSQL(String algoKey, QueryTreeNode root)
  {
    // Records whether the root (main) and any other node (sub) carries an order list.
    final AtomicBoolean main = new AtomicBoolean(false);
    final AtomicBoolean sub = new AtomicBoolean(false);
    root.accept(new QueryTreeNodeVisitor()
    {
      public void visit(QueryTreeNode node) {
        List<OrderByInfo> orderBys = node.getQuery().getOrderInfoList();
        if ((orderBys != null) && (!orderBys.isEmpty())) {
          if (root == node)
            main.set(true);
          else {
            sub.set(true);
          }
        }
        for (QueryTreeNode subNode : node.getChildren())
          subNode.accept(this);
      }
    });
    // For example, an ordered root plus one ordered child gives mainAndSub, and an ordered child
    // alone gives sub.
    final MixedOrder mo;
    if (main.get()) {
      if (sub.get())
        mo = MixedOrder.mainAndSub;
      else
        mo = MixedOrder.main;
    }
    else if (sub.get())
      mo = MixedOrder.sub;
    else {
      mo = MixedOrder.none;
    }

    final List<OrderByInfo> outerOrderBys = new ArrayList<>();
    // When only the root is ordered, its ORDER BY stays in SQL and nothing is lifted; in the other
    // ordered cases every SQL ordering is lifted.
    final boolean orderByOnSQL = mo == MixedOrder.main;
    final boolean withOrder = mo != MixedOrder.none;

    // Unless only the root is ordered, ordering is moved from SQL to the joined result.
    if (withOrder) {
      root.accept(new QueryTreeNodeVisitor()
      {
        public void visit(QueryTreeNode node) {
          SingleQuery query = node.getQuery();
          List<OrderByInfo> orderBys = query.getOrderInfoList();
          // Only queries still ordering in SQL are lifted. Their orders join outerOrderBys, SQL
          // ordering is switched off, and the rebuilt query replaces the node's query.
          if ((orderBys != null) && (!orderBys.isEmpty()) && 
            (!orderByOnSQL) && (query.isOrderByOnSQL())) {
            outerOrderBys.addAll(orderBys);
            query.setOrderByOnSQL(false);
            query = query.optRebuild();
            node.setQuery(query);
          }

          for (QueryTreeNode subNode : node.getChildren())
            subNode.accept(this);
        }
      });
    }
    // finallyMultiQuery sorts the joined result by outerOrderBys when mo is sub or mainAndSub.
    OrderInfo oi = new OrderInfo();
    oi.mo = mo;
    oi.outerOrderBys = outerOrderBys;
    return oi;
  }

  /**
   * Reuses the root's already-peeked data set when there is one; otherwise queries the root
   * directly.
   */
  DataSet finallySingleQuery(String algoKey, QueryTreeNode root)
  {
    if (root.getPeekingDataSet() == null) {
      return root.getQuery().query(algoKey, true);
    }
    return root.getPeekingDataSet().getDataSet();
  }

  /**
   * Saves every node's cost-role flag and clears them all. It then pre-queries the ordered nodes
   * in turn and restores the saved flags at the end, so cost flags set during these steps do not
   * outlast the call.
   */
  private void queryWithOrders(String algoKey, QueryOrders orders, QueryTreeNode root)
  {
    final Map<QueryTreeNode, Boolean> originCostMap = new HashMap<>();
    root.accept(new QueryTreeNodeDeepVisitor()
    {
      protected void deepFirstVisit(QueryTreeNode node) {
        originCostMap.put(node, node.isCostRoleOn());
      }
    });
    for (QueryTreeNode node : originCostMap.keySet()) {
      node.setCostRoleOn(false);
    }

    for (QueryTreeNode node : orders.getOrderQueryTreeNode()) {
      // Skips nodes already peeked. With OPTIMIZE_ON_COST enabled, lazy nodes are skipped as well.
      if ((node.getPeekingDataSet() == null) && (
        (!ORMConfig.OPTIMIZE_ON_COST.getBoolean()) || (!node.isLazyQuery()))) {
        PeekingDataSet pds = node.queryPeeking(algoKey, this.roleOnCostThreshold);
        node.setPeekingDataSet(pds);

        // For example, with a threshold of 1000, a peek that returns 200 rows triggers roleOnCost
        // over the whole tree, so the small result can drive the other nodes.
        if (pds.getPeekingRowCount() < this.roleOnCostThreshold)
          roleOnCost(algoKey, root);
      }
    }
    for (Map.Entry<QueryTreeNode, Boolean> entry : originCostMap.entrySet()) {
      QueryTreeNode node = entry.getKey();
      node.setCostRoleOn(entry.getValue());
    }
  }

  DataSet finallyMultiQuery(String algoKey, QueryTreeNode root, OrderInfo oi, boolean optOFF)
  {
    final Map<QueryTreeNode, DataSet> dsMap = new HashMap<>();
    if (optOFF) {
      root.accept(new QueryTreeNodeVisitor()
      {
        public void visit(QueryTreeNode node) {
          if (node.getPeekingDataSet() == null) {
            DataSet ds;
            // Only the root, and only when queryRootWithTop is set, gets its top limit; every
            // other node is queried in full.
            if ((QueryOptimizater.this.queryRootWithTop) && (node == root)) {
              ds = node.getQuery().queryWithTop(algoKey);
            } else {
              ds = node.getQuery().query(algoKey, false);
            }
            dsMap.put(node, ds);
          } else {
            dsMap.put(node, node.getPeekingDataSet().getDataSet());
          }
          for (QueryTreeNode subNode : node.getChildren())
            subNode.accept(this);
        }
      });
    }
    else {
      // The stricter of the two thresholds is used: min(500, 1000) gives 500 for the root peek and
      // the role-down pass.
      int roleDownThreshold = Math.min(this.opt.getRootForcePushDownCostThreshold(), this.roleOnCostThreshold);

      if (root.getPeekingDataSet() == null)
      {
        // Answering from the root alone is tried only when no sub node is ordered, because sub
        // ordering must be applied to the joined result.
        if ((oi.mo == MixedOrder.none) || (oi.mo == MixedOrder.main)) {
          PropertyField[] rootSelectFields = root.getQuery().getSelectFields();

          // The length comparison rejects early when the root cannot hold every user field. After
          // that, each user alias must appear among the root aliases, ignoring case.
          if (rootSelectFields.length >= this.userSelectFields.length) {
            boolean onSelectRootField = true;
            // Holds the root's lower-cased aliases for the membership check below.
            Set<String> rootSelectAlias = new HashSet<>(this.userSelectFields.length);

            for (PropertyField pf : rootSelectFields) {
              rootSelectAlias.add(pf.getAlias().toLowerCase());
            }
            for (PropertyField pf : this.userSelectFields) {
              if (!rootSelectAlias.contains(pf.getAlias().toLowerCase())) {
                onSelectRootField = false;
                break;
              }
            }

            // All user fields are selected by the root: if every sub node was pushed up, the root query alone suffices.
            if (onSelectRootField) {
              AtomicBoolean allPushUp = new AtomicBoolean(true);
              root.accept(new QueryTreeNodeVisitor()
              {
                public void visit(QueryTreeNode node) {
                  // The search descends only through pushed-up nodes. The first sub node that is
                  // not pushed up clears allPushUp.
                  if (node != root)
                  {
                    if (!node.isPushUp())
                      allPushUp.set(false);
                    else {
                      for (QueryTreeNode subNode : node.getChildren())
                        subNode.accept(this);
                    }
                  }
                  else
                    for (QueryTreeNode subNode : node.getChildren())
                      subNode.accept(this);
                }
              });
              if (allPushUp.get()) {
                this.queryRootWithTop = true;

                // With the config switch on, an aggregate query without grouping is answered by
                // SQL aggregates instead of a joined data set.
                if ((ORMConfig.AGGREGATE_CROSSDB_BY_SQL.getBoolean()) && (this.allCtx.isAggregate()) && (!this.allCtx.isAggregateByGroup()))
                {
                  return crossDBAggreteIntoSqlAggregate(algoKey, root);
                }
                return root.getQuery().queryWithTop(algoKey, true);
              }
            }
          }
        }

        // The root is peeked with its top limit, and that data set is used directly in the join.
        if (this.queryRootWithTop) {
          PeekingDataSet pds = root.getQuery().queryPeekingWithTop(algoKey, roleDownThreshold);
          root.setPeekingDataSet(pds);
          dsMap.put(root, pds.getDataSet());
        }
      }

      // Every node is marked for cost-role work before the role-down pass and the default-ordered
      // pre-queries.
      root.accept(new QueryTreeNodeDeepVisitor()
      {
        protected void deepFirstVisit(QueryTreeNode node) {
          node.setCostRoleOn(true);
        }
      });
      this.mate.queryWithRoleDown(algoKey, root, roleDownThreshold);
      queryWithOrders(algoKey, QueryOrders.defaultOrders(root), root);
      // Collects the data sets peeked by the passes above, keeping any entry already in dsMap,
      // such as the root's.
      root.accept(new QueryTreeNodeDeepVisitor()
      {
        protected void deepFirstVisit(QueryTreeNode node) {
          if ((!dsMap.containsKey(node)) && 
            (node.getPeekingDataSet() != null))
            dsMap.put(node, node.getPeekingDataSet().getDataSet());
        }
      });
    }

    // Nodes whose query is an exists-subquery are dropped before joinAll.
    preJoin(root, dsMap);
    DataSet ret = this.mate.joinAll(root, dsMap);

    if ((oi.mo == MixedOrder.mainAndSub) || (oi.mo == MixedOrder.sub)) {
      RowMeta rm = ret.getRowMeta();

      List<OrderByInfo> allOrderByList = root.getQuery().getAllOrderByList();
      // Each order's position in the root's full order list defines the final sort priority.
      final Map<OrderByInfo, Integer> indexMap = new HashMap<>(allOrderByList.size());
      int index = 0;
      for (OrderByInfo item : allOrderByList) {
        indexMap.put(item, index++);
      }
      // Restores declared priority: orders lifted as [b, a] while the full list is [a, b] are
      // sorted back to [a, b].
      Collections.sort(oi.outerOrderBys, new Comparator<OrderByInfo>()
      {
        public int compare(OrderByInfo o1, OrderByInfo o2) {
          return indexMap.get(o1) - indexMap.get(o2);
        }
      });
      String[] orderBys = new String[oi.outerOrderBys.size()];
      int n = oi.outerOrderBys.size();
      for (int i = 0; i < n; i++) {
        orderBys[i] = oi.outerOrderBys.get(i).toString();
        // Every lifted order's expression must be a field of the joined row meta; otherwise a
        // RuntimeException with a localized message is thrown.
        if (rm.getField(oi.outerOrderBys.get(i).getPropertySegExpress().toString(), false) == null) {
          throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizater_0", "[外排序]select field务必包含order by属性{0}, all={1}, RowMeta={2}.", new Object[] { oi.outerOrderBys.get(i).getPropertySegExpress(), oi.outerOrderBys, rm }));
        }
      }

      ret = ret.orderBy(orderBys);
    }

    return ret;
  }

  private boolean reduceUnnessesaryJoin(QueryTreeNode root)
  {
    // Returns false when the option is off; otherwise returns whether moveUpField reported a
    // change.
    if (!this.opt.isReduceUnnessesaryJoin()) {
      return false;
    }
    final AtomicBoolean optimized = new AtomicBoolean(false);
    this.mate.moveUpField(root, optimized);
    return optimized.get();
  }

  private void joinInSameDatabase(QueryTreeNode root) {
    if (this.opt.isJoinInSameDatabase()) {
      // Only trees with children have anything to join.
      if (!root.isLeaf()) {
        QueryUtils.joinInSameDatabase(root);
        return;
      }
    }
  }

  private void roleOnPK(String algoKey, QueryTreeNode root)
  {
    // Every node flagged for primary-key pre-query is peeked with the cost threshold, and the
    // result is cached on the node.
    root.accept(new QueryTreeNodeDeepVisitor()
    {
      protected void deepFirstVisit(QueryTreeNode node) {
        if (node.isPkRoleOn()) {
          PeekingDataSet pds = node.queryPeeking(algoKey, QueryOptimizater.this.roleOnCostThreshold);
          node.setPeekingDataSet(pds);
        }
      }
    });
  }

  /**
   * Without force push: role-down from the root, role-up on every node, a second role-down, then
   * return. With force push: role-down per root child, role-up on every node, role-down per child
   * again, an optional forced pass, and a final role-up at the root.
   */
  private void roleOnCost(String algoKey, final QueryTreeNode root)
  {
    if (this.opt.isForcePushEnabled()) {
      for (QueryTreeNode child : root.getChildren())
        this.mate.queryWithRoleDown(algoKey, child, this.roleOnCostThreshold);
    }
    else {
      this.mate.queryWithRoleDown(algoKey, root, this.roleOnCostThreshold);
      root.accept(new QueryTreeNodeDeepVisitor()
      {
        protected void deepFirstVisit(QueryTreeNode node) {
          QueryOptimizater.this.mate.queryWithRoleUp(algoKey, node, true, true);
        }
      });
      this.mate.queryWithRoleDown(algoKey, root, this.roleOnCostThreshold);
      return;
    }

    root.accept(new QueryTreeNodeDeepVisitor()
    {
      protected void deepFirstVisit(QueryTreeNode node) {
        QueryOptimizater.this.mate.queryWithRoleUp(algoKey, node, false, true);
      }
    });
    for (QueryTreeNode child : root.getChildren()) {
      this.mate.queryWithRoleDown(algoKey, child, this.roleOnCostThreshold);
    }
    boolean hasPending = false;
    for (QueryTreeNode child : root.getChildren()) {
      if (child.getPeekingDataSet() == null) {
        hasPending = true;
        break;
      }
    }

    // Some child still has no data. All nodes are then forced into a cost-role pass when the root
    // has no original filter and no query parameters, or when force-push-to-root is enabled.
    if ((hasPending) && (
      ((!root.isWithOriginFilter()) && ((root.getQuery().getQueryParameter().getParams() == null) || (root.getQuery().getQueryParameter().getParams().length == 0))) || (this.opt.isForcePushToRoot())))
    {
      root.accept(new QueryTreeNodeDeepVisitor()
      {
        protected void deepFirstVisit(QueryTreeNode node) {
          node.setCostRoleOn(true);
        }
      });
      root.accept(new QueryTreeNodeDeepVisitor()
      {
        protected void deepFirstVisit(QueryTreeNode node) {
          QueryOptimizater.this.mate.queryWithRoleUp(algoKey, node, false, true);
        }
      });
    }

    // When role-up resolves every child (for example, 3 of 3), the root runs with its top limit.
    int roleUpCount = this.mate.queryWithRoleUp(algoKey, root, true, false);
    this.queryRootWithTop = ((this.queryRootWithTop) || (roleUpCount == root.getChildren().size()));
  }

  /**
   * Removes exists-subquery nodes from dsMap and, through the iterator of the list returned by
   * getChildren, from the root's children. Iterator.remove avoids a
   * ConcurrentModificationException.
   */
  private void preJoin(QueryTreeNode root, Map<QueryTreeNode, DataSet> dsMap)
  {
    Iterator<QueryTreeNode> iterator = dsMap.keySet().iterator();
    while (iterator.hasNext()) {
      QueryTreeNode next = iterator.next();
      if (next.getQuery().isExistsSubquery()) {
        iterator.remove();
      }
    }

    List<QueryTreeNode> children = root.getChildren();
    if (!CollectionUtils.isEmpty(children)) {
      Iterator<QueryTreeNode> childrenIterator = children.iterator();
      while (childrenIterator.hasNext()) {
        QueryTreeNode next = childrenIterator.next();
        if (next.getQuery().isExistsSubquery())
          childrenIterator.remove();
      }
    }
  }

  /**
   * Splits the aggregate functions into groups with ORMUtil.groupBy and runs one SQL aggregate per
   * group on a rebuilt root query. The single-row results are stitched into one row in the
   * original function order.
   */
  private DataSet crossDBAggreteIntoSqlAggregate(String algoKey, QueryTreeNode root)
  {
    String[] funcs = this.allCtx.getFuncs();
    AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
    Map<String, List<Integer>> groups = ORMUtil.groupBy(aggregateFuncs);
    Iterator<Map.Entry<String, List<Integer>>> iterator = groups.entrySet().iterator();
    SingleQuery query = root.getQuery();
    List<QFilter> qFilters = new ArrayList<>(query.getAllJoinFilterMap().values());
    int size = groups.size();
    int fieldGroupSize = size;
    int count = 0;
    QFilter genQueryParameterWhereQFilter = query.getGenQueryParameterWhereQFilter();
    Field[] fields = new Field[funcs.length];
    Object[] returnResult = new Object[funcs.length];
    while (iterator.hasNext()) {
      Map.Entry<String, List<Integer>> next = iterator.next();
      List<Integer> fieldIndex = next.getValue();

      AggregateFuncs newAggFunc = ORMUtil.rebuildFuncs(fieldIndex, funcs);

      String queryFields = ORMUtil.generateSelectFields(newAggFunc);

      SingleQuery newQuery = null;
      // The first group, or a lone group, rebuilds only the select fields. Later groups also pass
      // the generated parameter where-filter.
      if ((fieldGroupSize <= 1) || (count < 1))
      {
        newQuery = query.optRebuildFields(queryFields);
      }else {
        newQuery = query.optRebuildFields(queryFields, genQueryParameterWhereQFilter);
      }
      Object[] results = ORMUtil.aggregateBySql(algoKey, newQuery, newAggFunc, new QFilter[] { newQuery.getWhereFilter() });
      // Join filters of the rebuilt query are pruned against those of the original query.
      resetJoinFilter(newQuery.getAllJoinFilterMap(), qFilters);

      String[] aliasFields = newAggFunc.getAliasFields();

      // Each result goes back to its function's original slot. With funcs [sum a, count b, max c]
      // grouped as {0,2} and {1}, the first group fills slots 0 and 2, and field types come from
      // the returned values.
      for (int i = 0; i < results.length; i++) {
        Integer index = fieldIndex.get(i);
        returnResult[index] = results[i];
        fields[index] = new Field(aliasFields[i], ORMUtil.getDataTypeByValue(results[i]));
      }
      count++;
    }
    RowMeta rowMeta = new RowMeta(fields);
    List<Object[]> list = new ArrayList<>();
    list.add(returnResult);
    // Marks the context so callers can tell the aggregate was computed in SQL across databases.
    this.allCtx.setCrossAggregateIntoSql(true);
    return Algo.create(algoKey).createDataSet(list, rowMeta);
  }

  /**
   * A null map is a no-op. Only the map's first entry is examined, and it is removed when its
   * trimmed property matches no original join filter property, ignoring case.
   */
  private void resetJoinFilter(Map<String, QFilter> newJoinFilterMap, List<QFilter> joinFilters) {
    if (newJoinFilterMap == null) {
      return;
    }

    Set<Map.Entry<String, QFilter>> entries = newJoinFilterMap.entrySet();
    if (entries.size() > 0) {
      Iterator<Map.Entry<String, QFilter>> iterator = entries.iterator();
      if (iterator.hasNext()) {
        Map.Entry<String, QFilter> next = iterator.next();
        QFilter value = next.getValue();
        String newProperty = value.getProperty().trim();
        boolean exists = false;

        for (QFilter originJoinQFilter : joinFilters) {
          String originProperty = originJoinQFilter.getProperty().trim();
          if (newProperty.equalsIgnoreCase(originProperty)) {
            exists = true;
            break;
          }
        }
        if (!exists)
          iterator.remove();
      }
    }
  }

  /**
   * Which nodes carried ordering: none, root only, sub nodes only, or both.
   */
  private static enum MixedOrder
  {
    none, 
    main, 
    sub, 
    mainAndSub;
  }

  /**
   * Result of removeOrderOnSQL: the order mix and the orders lifted out of SQL, which are applied
   * to the joined result.
   */
  private static class OrderInfo
  {
    QueryOptimizater.MixedOrder mo;
    List<OrderByInfo> outerOrderBys;
  }
}
