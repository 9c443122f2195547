/*
 * Produces parent rows by taking child rows in batches from several child result sets and
 * collecting each child's primary-key values. It then re-runs the node's parent query, restricted
 * by QueryUtils filters built from those keys. The constructor opens one iterator per child set
 * and finds the select alias of each child's primary key. It captures originQFilter once, so every
 * batch starts from the node's original where filter. _hasNext calls cacheData to refill
 * cacheRowIter, and the node's query is replaced on each batch.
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
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 在cost down 的上层的主表是cost up的处理
 */
public class OptimizeOnCostUpIter extends InnerRowIterator {

    private QueryTreeNode node;
    private Map<String, Iterator<Row>> originIters;
    private Map<String,SingleQuery> querys;
    private Map<String, String> keyNames;
    private Iterator<Row> cacheRowIter;
    private DataSet cacheDataSet;
    private QFilter originQFilter;
    /**
     * Every key of originDataSets must also be a key of querys, since that key's SingleQuery
     * supplies the entity and select fields.
     */
    public OptimizeOnCostUpIter(Map<String, DataSet> originDataSets, Map<String,SingleQuery> querys, QueryTreeNode node) {
        Set<Map.Entry<String, DataSet>> entries = originDataSets.entrySet();
        originIters = new HashMap<>(entries.size());
        keyNames = new HashMap<>(entries.size());
        for(Map.Entry<String, DataSet> entry:entries){
            String key = entry.getKey();
            DataSet value = entry.getValue();
            originIters.put(key,value.iterator());
            SingleQuery childrenQuery = querys.get(key);
            EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
            String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
            String pkAlias = null;
            // The alias comes from the first select field whose name is the primary key and whose
            // object name is the child's own, which skips same-named keys of joined objects. With
            // no match, the alias stays null.
            for (PropertyField propertyField : childrenQuery.getSelectFields()) {
                if (propertyField.getName().toLowerCase(Locale.ENGLISH).equals(pkName)
                        && propertyField.getFullObjectName().equalsIgnoreCase(childrenQuery.getFullObjName())) {
                    pkAlias = propertyField.getAlias();
                    break;
                }
            }
            keyNames.put(key, pkAlias);
        }
        this.node = node;
        this.querys = querys;
        // Read before any batch resets the filter, so later batches never stack earlier id
        // restrictions.
        this.originQFilter =  node.getQuery().getWhereFilter();
    }

    /**
     * Follows the same refill logic as the cost-down iterator: it returns false once cacheData
     * finds no more child keys.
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
     * Valid only after _hasNext has returned true.
     */
    protected Row _next() {
        return cacheRowIter.next();
    }

    private void cacheData(){
        int cacheSize = ORMConfig.OPTIMIZE_ON_COST_CACHESIZE.getInt();
        // Repeats while a batch returns no parent rows, so empty batches are skipped.
        do {
            Map<String, Set<Object>> ids = new HashMap<>();
            Set<Map.Entry<String, Iterator<Row>>> entries = originIters.entrySet();
            // Rows are taken round-robin: each of cacheSize rounds reads one row from every child
            // iterator that still has one. Example with cacheSize 500, child A of 1200 rows and
            // child B of 300 rows: batch one takes 500 from A and 300 from B. Batch two takes 500
            // from A only, so B has no entry in ids. Batch three takes A's last 200.
            for (int i = 0; i < cacheSize; i++) {
                Iterator<Map.Entry<String, Iterator<Row>>> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Iterator<Row>> next = iterator.next();
                    String key = next.getKey();
                    Iterator<Row> value = next.getValue();
                    if (value.hasNext()) {
                        Row row = value.next();
                        String keyName = keyNames.get(key);
                        Object id = row.get(keyName);
                        Set<Object> objects = ids.get(key);
                        // A child gets a set only when a row is read from it, so ids holds only
                        // children that still had rows.
                        if (objects == null) {
                            objects = new HashSet<>(cacheSize);
                            ids.put(key,objects);
                        }
                        objects.add(id);

                    }

                }
            }
            // Empty only when every child iterator is exhausted.
            if (ids.isEmpty()){
                return;
            }
            Iterator<Map.Entry<String, Set<Object>>> iterator = ids.entrySet().iterator();
            SingleQuery parentQuery = node.getQuery();
            Map<String, QFilter> allJoinFilterMap = parentQuery.getAllJoinFilterMap();
            // Join filters are copied before the resets and set back on the final query, so they
            // survive every batch.
            Map<String, QFilter> allJoinFilterMapBak = new HashMap<>();
            if (allJoinFilterMap != null && allJoinFilterMap.size() > 0) {
                allJoinFilterMapBak.putAll(allJoinFilterMap);
            }
            while (iterator.hasNext()) {
                Map.Entry<String, Set<Object>> next = iterator.next();
                String fullObject = next.getKey();
                Set<Object> idSet = next.getValue();
                String downFullName = QueryUtils.getUpFullName(querys.get(fullObject),node.getQuery());
                // Everything up to and including the first dot is cut, so "order.entry.id" becomes
                // "entry.id"; a name with no dot is kept as it is.
                int dot = downFullName.indexOf('.');
                if (dot != -1){
                    downFullName = downFullName.substring(dot+1);
                }
                QFilter addFilter = QueryUtils.generateRoleUpCP(node.getQuery(), querys.get(fullObject), downFullName, idSet);
                // The filter starts from a copy of the original where filter, never from a
                // previous batch's filter. With no original filter, the id filter is used alone.
                QFilter filter = originQFilter == null?null:originQFilter.copy();
                if (filter == null) {
                    filter = addFilter;
                } else {
                    filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
                }
                // Each entry's reset replaces the node's query, and the query run below is the one
                // left after the last entry.
                parentQuery = parentQuery.optResetFilter(filter);
                node.setQuery(parentQuery);

            }
            // The previous batch set is closed only after the new set has been obtained.
            DataSet optimizeCostOn = parentQuery.queryWithTop("OptimizeCostOnUp", false);
            if (cacheDataSet != null) {
                cacheDataSet.close();
            }
            cacheDataSet = optimizeCostOn;
            cacheRowIter = optimizeCostOn.iterator();
            parentQuery.setAllJoinFilterMap(allJoinFilterMapBak);
            node.setQuery(parentQuery);
        } while (!cacheRowIter.hasNext());

    }
}
