/*
 * Wraps a parent DataSet so that a child query runs in batches, restricted to the foreign-key
 * values read from the parent's rows. The constructor settles the output row meta. When the
 * planned meta has an UnknownType column, it runs a small probe query and uses that query's meta
 * instead. The constructor also finds the alias of the parent select field that carries the
 * foreign key. Row production is handed to OptimizeOnCostDownIter over the parent's inner
 * iterator, and closing closes the parent set.
 */
package kd.bos.orm.query.optimize;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.bundle.BosRes;
import kd.bos.db.QueryMeta;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 爆炸查询，对原有子表查询的dataset进行映射，根据原有数据的字段，添加过滤条件，再执行查询
 */
public class OptimizeOnCostDownDataSet extends AbstractDataSet {
    private DataSet originDataSet;
    private QueryTreeNode lazyQueryNode;
    private RowMeta rowMeta;
    private String keyName;

    public OptimizeOnCostDownDataSet(DataSet originDataSet
            , QueryTreeNode lazyQueryNode
    ) {
        // The cast requires originDataSet to be an AbstractDataSet; any other DataSet fails here
        // with a ClassCastException.
        super("OptimizeOnCostDownDataSet", (AbstractDataSet) originDataSet);
        this.originDataSet = originDataSet;
        this.lazyQueryNode = lazyQueryNode;
        QueryMeta queryMeta = lazyQueryNode.getQuery().createQueryMeta();
        RowMeta rowMeta = queryMeta.getRowMeta();

        Field[] fields = rowMeta.getFields();
        boolean hasUnkownType = false;
        for (Field field : fields) {
            if (field.getDataType() == DataType.UnknownType) {
                hasUnkownType = true;
                break;
            }
        }
        if (hasUnkownType) {
            // 有未知的类型，会影响表达式，需要发一次小查询获取一次列类型
            SingleQuery query = lazyQueryNode.getQuery();
            // The probe's data set is closed as soon as its meta is read. The saved where filter
            // is then reset on the node's query, so later batches start from it.
            QFilter bakQFilter = query.getWhereFilter();
            SingleQuery singleQuery = query.optResetFilter(new QFilter(ORMConstants.ONE_STRING, "!=", ORMConstants.ONE_INTEGER));
            DataSet dataSet = singleQuery.queryWithTop("OptimizeOnCostDownDataSet", false);
            rowMeta = dataSet.getRowMeta();
            dataSet.close();
            query.optResetFilter(bakQFilter);
        }
        this.rowMeta = rowMeta;
        SingleQuery query = lazyQueryNode.getQuery();
        EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
        // fkName is this entity's parent-side join property, lower-cased with the English locale
        // so later case-insensitive matches do not depend on the default locale.
        String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);
        // 此处获取子关联的查询fk的alias
        String fkAlias = null;
        // A field matches when its name is the foreign key name, or its alias is the inner-PK
        // prefix plus that name. The last match wins, unless a match's alias equals the query's
        // parent FK, which ends the scan at once. Example: aliases "a" then "b" with parent FK "a"
        // give "a"; with parent FK "c" they give "b".
        for (PropertyField field : lazyQueryNode.getParent().getQuery().getSelectFields()) {
            if (field.getName().equalsIgnoreCase(fkName)  //tp:外键字段.a as xxx : 基础资料全称.a
                    || (ORMImpl.QUERY_INNER_PK_PREFIX + fkName).equalsIgnoreCase(field.getAlias())) { // tp:某某字段.id as something : xxx_id as xxx_id
                fkAlias = field.getAlias();
                if (fkAlias != null && fkAlias.equalsIgnoreCase(query.getParentFK()))
                    break;
            }
        }
        // Without this alias, no key could be read from parent rows, so construction fails with a
        // localized message naming both queries and the parent's select fields.
        if (fkAlias == null) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizeMate_2", "{0}#{1}关联对象的属性不在selectFields中:{2}#{3}",
                new Object[]{query.getFullObjName(), fkName, lazyQueryNode.getParent().getQuery().getFullObjName(),lazyQueryNode.getParent().getQuery().getSelectFields()}));
        }
        // keyName is the column read from each parent row to build the in-filter of a batch.
        keyName = fkAlias;
    }

    /**
     * Returns the meta settled in the constructor, which is the probe query's meta when an unknown
     * type was found.
     */
    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    protected InnerRowIterator createIterator() {
        // Each call wraps a fresh inner iterator of the origin set, so every iteration re-runs the
        // child query batch by batch.
        return new OptimizeOnCostDownIter(((AbstractDataSet) originDataSet).innerIterator(), keyName, lazyQueryNode);
    }

    @Override
    public void realClose() {
        // Only the origin set is closed here; the iterator closes each batch set when it fetches
        // the next one.
        if (originDataSet != null) {
            originDataSet.close();
        }
    }

}
