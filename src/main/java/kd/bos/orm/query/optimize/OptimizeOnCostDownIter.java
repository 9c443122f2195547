/*
 * Produces child rows by reading parent rows in batches, collecting their key values and running
 * the node's query restricted by an "in" filter on those keys. _hasNext drives cacheData, which
 * refills cacheRowIter. The current batch DataSet stays open until the next batch replaces it.
 * Each batch rewrites the node's query, so between calls the node holds the latest batch's filter.
 */
package kd.bos.orm.query.optimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 爆炸查询优化，子表的查询增加限制条件分批查询
 */
public class OptimizeOnCostDownIter extends InnerRowIterator {

    private QueryTreeNode node;
    private Iterator<Row> iter;
    private Iterator<Row> cacheRowIter;
    private DataSet cacheDataSet;
    private String keyName;

    public OptimizeOnCostDownIter(Iterator<Row> iter, String keyName, QueryTreeNode node) {
        this.iter = iter;
        this.node = node;
        this.keyName = keyName;
    }

    /**
     * Returns false once parent rows run out. At that point cacheData either leaves cacheRowIter
     * null on the first call or leaves the exhausted iterator in place.
     */
    protected boolean _hasNext() {
        if (cacheRowIter != null) {
            boolean b = cacheRowIter.hasNext();
            if (!b) {
                cacheData();
                b = cacheRowIter.hasNext();
            }
            return b;
        } else {
            cacheData();
            return cacheRowIter != null && cacheRowIter.hasNext();
        }
    }

    /**
     * Relies on _hasNext having returned true; before the first _hasNext, cacheRowIter is null.
     */
    protected Row _next() {
        return cacheRowIter.next();
    }

    private void cacheData() {
        // The batch size is read on every refill, so a changed config value applies from the next
        // batch on.
        int cacheSize = ORMConfig.OPTIMIZE_ON_COST_CACHESIZE.getInt();
        // Loops while a batch returns no child rows, so parent keys without children never end
        // iteration early.
        do {
            int count = 0;
            Set<Object> ids = new HashSet<>(cacheSize);
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.get(keyName));
                // The check follows the add, so a batch reads at most cacheSize + 1 rows; with
                // 1000, the 1001st row ends the loop. Duplicate keys collapse in the set, so ids
                // may hold fewer values.
                if (++count > cacheSize) {
                    break;
                }
            }
            // No keys means the parent rows are exhausted; returning leaves cacheRowIter as it
            // was.
            if (ids.isEmpty()) {
                return;
            }
            SingleQuery query = node.getQuery();
            Map<String, QFilter> allJoinFilterMap = query.getAllJoinFilterMap();
            // The join filter map is copied before optResetFilter and set back on the new query,
            // so every batch keeps the same join filters.
            Map<String, QFilter> allJoinFilterMapBak = new HashMap<>();
            if (allJoinFilterMap != null && allJoinFilterMap.size() > 0) {
                allJoinFilterMapBak.putAll(allJoinFilterMap);
            }
            EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
            String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);
            String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase();
            QFilter filter = query.getWhereFilter();
            boolean isMulTypeBasedata = ORMUtil.isMulTypeBasedata(fkName, ei);
            String downFullName = QueryUtils.getDownFullName(filter, query.getFullObjName(), pkName, isMulTypeBasedata);
            // 确保过滤字段名以根实体名为前缀
            String fullObjName = query.getFullObjName();
            // Example: for "order.entry", rootName is "order", and a downFullName of
            // "entry.parentid" becomes "order.entry.parentid". A name with no dot is used whole as
            // the root.
            int index = fullObjName.indexOf(".");
            String rootName;
            if (index == -1) {
                rootName = fullObjName;
            } else {
                rootName = fullObjName.substring(0, index);
            }
            if (!downFullName.startsWith(rootName + ".")) {
                downFullName = rootName + "." + downFullName;
            }
            QFilter addFilter = new QFilter(downFullName, "in", ids);
            // The returned query replaces the node's query, so the next batch's getDownFullName
            // reads this filter.
            query = query.optResetFilter(addFilter);
            DataSet optimizeCostOn = query.queryWithTop("OptimizeCostOnDown", false);
            query.setAllJoinFilterMap(allJoinFilterMapBak);
            node.setQuery(query);
            // The previous batch set is closed only after the new one has been obtained.
            if (cacheDataSet != null) {
                cacheDataSet.close();
            }
            cacheDataSet = optimizeCostOn;
            cacheRowIter = optimizeCostOn.iterator();
        } while (!cacheRowIter.hasNext());
    }
}
