/*
 * Wraps a row iterator so that rows with hosted (privacy) fields come back with those fields
 * filled in from a separate lookup. When privacyFieldMap is null or empty, rows pass straight
 * through. Otherwise _hasNext and _next pull up to cacheSize source rows into cacheRow and collect
 * the keys each table needs into one DBIdQueryModel per table. All tables are then queried under
 * one sharding hint. getValueOfPrivacyField turns each cached row into a PrivacyDataRow in
 * privacyRows, which cacheRowIter walks until the batch is spent and the next one is loaded.
 */
package kd.bos.orm.query.privacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class PrivacyDataSetIter extends InnerRowIterator {
    private static Log logger = LogFactory.getLog(PrivacyDataSetIter.class);
    private Iterator<Row> iter;
    private List<Row> cacheRow = new ArrayList<>(); // 当前批次的原始行
    private List<Row> privacyRows = new ArrayList<>();// 字段级加密（列加密） + 行级加密（数据级加密） 最终值，存放rows
    /**
     * Walks privacyRows of the current batch and is null until the first batch loads. It keeps
     * pointing at the old list when privacyRows is replaced, so an exhausted batch followed by an
     * empty reload still reports no rows.
     */
    private Iterator<Row> cacheRowIter;
    private Map<String, PrivacyFieldInfo> privacyFieldMap;// key-表名，value-该表下受托管的字段
    /**
     * Column-to-field entries of every table, merged into one map for PrivacyDataRow; when two
     * tables share a column key, the one visited last in privacyFieldMap wins.
     */
    private Map<String, TempField> privacyColumnToField = new HashMap<>();
    /**
     * Key alias of the main row, added to the ids that scope the sharding hint; when the row lacks
     * it, cacheData falls back to a column named id.
     */
    private String pkAlias;
    /**
     * Rows per batch, read from the system property with a default of 5000; a constructor argument
     * replaces it but is capped by maxCacheSize, while the property value itself is not capped.
     */
    private int cacheSize = Integer.getInteger("orm.opt.privacy.batchSize", 5000);
    private final int maxCacheSize = Integer.getInteger("orm.opt.privacy.max.batchSize", 1000000);
    private DBRoute dbRoute;
    private String tableName;
    private RowMeta rowMeta;

    public PrivacyDataSetIter(Iterator<Row> iter,
        Map<String, PrivacyFieldInfo> privacyFieldMap, String pkAlias, DBRoute dbRoute,
        String tableName, RowMeta rowMeta, Integer cacheSize) {
        this.iter = iter;
        this.privacyFieldMap = privacyFieldMap;
        this.pkAlias = pkAlias;
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.rowMeta = rowMeta;
        // cacheSize不超过maxCacheSize
        if (cacheSize != null) {
            // Example: a requested 2000000 becomes 1000000 with the default cap. Because the batch
            // loop counts a row before comparing, any value of one or below gives one-row batches.
            this.cacheSize = Math.min(cacheSize, this.maxCacheSize);
        }

        // map转换为 Map<String,TempField>的map，用于从结果集查询数据
        Iterator<PrivacyFieldInfo> iterator = privacyFieldMap == null ? Collections.emptyIterator() : privacyFieldMap.values().iterator();
        while (iterator.hasNext()) {
            PrivacyFieldInfo next = iterator.next();
            Map<String, TempField> columnToField = next.getColumnToField();
            if (columnToField != null && !columnToField.isEmpty()) {
                privacyColumnToField.putAll(columnToField);
            }
            Map<String, TempField> multiLangColumnToField = next.getMultiLangColumnToField();
            if (multiLangColumnToField != null && !multiLangColumnToField.isEmpty()) {
                privacyColumnToField.putAll(multiLangColumnToField);
            }
        }

    }

    @Override
    public boolean _hasNext() {
        // Without hosted fields there is no batching or lookup, and the source iterator is used
        // directly.
        if (privacyFieldMap == null || privacyFieldMap.isEmpty()) {
            return iter.hasNext();
        } else {
            // An empty privacyRows means no batch has been loaded yet; hasNext loads the first one
            // ahead of time so that next can read from cacheRowIter.
            if (CollectionUtils.isEmpty(this.privacyRows)) {
                if (iter.hasNext()) {
                    cacheData();
                    return true;
                } else {
                    return false;
                }
            } else {
                // When the batch is spent, a new one is loaded. If the source is exhausted,
                // cacheData returns before replacing cacheRowIter, so the old, empty iterator
                // gives false. Example with cacheSize 5000 and 12000 rows: batches of 5000, 5000
                // and 2000, then false.
                boolean b = this.cacheRowIter.hasNext();
                if (!b) {
                    this.privacyRows = new ArrayList<>();
                    cacheData();
                    b = this.cacheRowIter.hasNext();
                }
                return b;
            }
        }
    }

    @Override
    public Row _next() {
        if (privacyFieldMap == null || privacyFieldMap.isEmpty()) {
            return iter.next();
        } else {
            // Normally _hasNext has already loaded the batch; this branch loads one itself when
            // _next is called without it, and returns null when the reload yields no row.
            if (this.cacheRowIter != null && this.cacheRowIter.hasNext()) {
                return this.cacheRowIter.next();
            } else {
                this.privacyRows = new ArrayList<>();
                cacheData();

                if (this.cacheRowIter.hasNext()) {
                    return this.cacheRowIter.next();
                } else {
                    return null;
                }

            }
        }
    }

    /**
     * Reads source rows until cacheSize is reached or the source ends. For each table in
     * privacyFieldMap it builds one DBIdQueryModel whose ids list gets that table's key from every
     * row, plus a shared idSet of all those keys and the main key. The ids list keeps duplicates;
     * idSet does not. With no rows read it returns at once and leaves privacyRows and cacheRowIter
     * untouched. Otherwise it fetches the values and points cacheRowIter at the new privacyRows.
     */
    private void cacheData() {
        int count = 0;
        Row row;
        Map<String, DBIdQueryModel> queryModel = new HashMap<String, DBIdQueryModel>();
        Set<Object> idSet = new HashSet<>(1000);// 放id
        Set<Entry<String, PrivacyFieldInfo>> entries = privacyFieldMap.entrySet();
        while (iter.hasNext()) {
            row = iter.next();
            row = RowUtil.persist(row);
            Iterator<Entry<String, PrivacyFieldInfo>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, PrivacyFieldInfo> next = iterator.next();
                String tableName = next.getKey();// 子表名称
                PrivacyFieldInfo fieldInfo = next.getValue();// 子表对应的列加密字段+多语言字段
                DBIdQueryModel dbIdQueryModel = queryModel.get(tableName);// key 表名称 value。固定表名、受托管字段、要查询的id
                if (dbIdQueryModel == null)
                {
                    dbIdQueryModel = new DBIdQueryModel();
                    dbIdQueryModel.setTableName(tableName);
                    // The current language is captured once per table per batch, when that table's
                    // model is first built.
                    dbIdQueryModel.setLocaleId(Lang.get().toString());
                    Map<String, TempField> columnToField = fieldInfo.getColumnToField();// 列字段
                    if (columnToField != null && !columnToField.isEmpty()) {
                        dbIdQueryModel.setFields(columnToField.keySet());
                    }
                    Map<String, TempField> multiLangColumnToField = fieldInfo.getMultiLangColumnToField();// 多语言字段
                    if (multiLangColumnToField != null && !multiLangColumnToField.isEmpty()) {
                        dbIdQueryModel.setMultiField(multiLangColumnToField.keySet());
                    }
                    List<Object> ids = new ArrayList<>();
                    ids.add(row.get(fieldInfo.getPkAlias()));
                    dbIdQueryModel.setIds(ids);
                } else {
                    dbIdQueryModel.getIds().add(row.get(fieldInfo.getPkAlias()));
                }
                queryModel.put(tableName, dbIdQueryModel);
                idSet.add(row.get(fieldInfo.getPkAlias()));
            }
            // The main key may not be a column of the row. A failing lookup is logged and the
            // column id is tried; if that also fails, the row's main key is left out of the hint.
            try {
                idSet.add(row.get(pkAlias));
            } catch (Exception e) {
                try {
                    logger.error("no field : '" + pkAlias + "',fields:" + rowMeta, e);
                    idSet.add(row.get("id"));
                } catch (Exception exc) {
                    logger.debug("no field : 'id' ", e);
                }
            }

            cacheRow.add(row);// 缓存原始结果
            count++;
            // The row is counted before the check, so a batch holds exactly cacheSize rows unless
            // the source ends first.
            if (count >= this.cacheSize) {
                break;
            }
        }
        if (queryModel == null || queryModel.isEmpty()) {
            return;
        }

        // The hint restricts fid to every key gathered in this batch and is closed by
        // try-with-resources right after the lookup, so it is set only while the values are
        // fetched.
        List<Object> ids = new ArrayList<>(idSet);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.tableName,
            new HintCondition[]{new HintCondition("fid", FilterType.in_range, ids)});) {
            getValueOfPrivacyField(queryModel);
            this.cacheRowIter = this.privacyRows.iterator();
        }

    }

    // 获取所有的脱敏字段值
    private void getValueOfPrivacyField(Map<String, DBIdQueryModel> queryModel) {
        // Values from all tables are merged by key string into one map; when two tables give a
        // field for the same key, the later table's value is kept.
        Map<String, Map<String, Object>> values = new HashMap<>();
        try {
            Iterator<Entry<String, DBIdQueryModel>> modelIterator = queryModel.entrySet().iterator();
            while (modelIterator.hasNext()) {
                DBIdQueryModel value = modelIterator.next().getValue();
                Map<String, Map<String, Object>> tableValues =
                    PrivacyDataQuery.getValues(dbRoute, value.getTableName(), value.getIds(), value.getFields(),
                        value.getMultiField());
                if (tableValues == null || tableValues.isEmpty()) {
                    continue;
                }
                Iterator<Entry<String, Map<String, Object>>> iterator = tableValues.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, Map<String, Object>> next = iterator.next();
                    String key = next.getKey();// id
                    Map<String, Object> newValue = next.getValue(); // 同一pk的结果合并
                    Map<String, Object> originValues = values.get(key);
                    if (originValues != null) {
                        originValues.putAll(newValue);
                    } else if (newValue != null) {
                        values.put(key, newValue);
                    }
                }
            }
            // Each cached row becomes one PrivacyDataRow, so the batch output has the same count
            // and order as cacheRow.
            Iterator<Row> rowIterator = cacheRow.iterator();
            while (rowIterator.hasNext()) {
                Row value = rowIterator.next();
                Iterator<Entry<String, PrivacyFieldInfo>> iterator = privacyFieldMap.entrySet().iterator();
                Map<String, Object> privacyFieldValue = new HashMap<>();
                while (iterator.hasNext()) {
                    PrivacyFieldInfo fieldInfo = iterator.next().getValue();
                    String pkAlias = fieldInfo.getPkAlias();
                    // Keys are matched as strings, so a Long key 100 looks up "100". A row whose
                    // key has no stored values gets an empty map.
                    String pk = String.valueOf(value.get(pkAlias));
                    if (values != null && !values.isEmpty()) {
                        Map<String, Object> privacyFieldValuetemp = values.get(pk);
                        if (privacyFieldValuetemp != null && !privacyFieldValuetemp.isEmpty()) {
                            privacyFieldValue.putAll(privacyFieldValuetemp);
                        }
                    }
                }
                PrivacyDataRow privacyRow =
                    new PrivacyDataRow(value, this.rowMeta, privacyFieldValue, this.privacyColumnToField);
                privacyRows.add(privacyRow);
            }
            // Clearing here lets the next cacheData start a fresh batch; rows already wrapped stay
            // in privacyRows.
            cacheRow.clear();
        } catch (Exception e) {
            // Any failure, including in the lookup, is rethrown unchecked with the cause attached
            // and propagates out of _hasNext or _next.
            throw new RuntimeException("get the value of the privacy field error", e);
        }
    }

}
