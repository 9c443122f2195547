/*
 * Data set for a parent query that runs in batches, driven by the key values of one or more child
 * result sets held under matching keys in originDataSets and querys. The constructor only settles
 * the row meta. When a column is UnknownType or AnyType, it probes with a small query and uses
 * that query's meta. Rows come from OptimizeOnCostUpIter, and closing closes every child set.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.datatype.AnyType;
import kd.bos.db.QueryMeta;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.SingleQuery;

public class OptimizeOnCostUpDataSet extends AbstractDataSet {

    private Map<String, DataSet> originDataSets;

    private Map<String,SingleQuery> querys;

    private QueryTreeNode lazyQueryNode;

    private RowMeta rowMeta;


    public OptimizeOnCostUpDataSet(Map<String, DataSet> originDataSets
            , Map<String,SingleQuery> querys
            , List<AbstractDataSet> dataSets
            , QueryTreeNode lazyQueryNode) {
        // dataSets must be non-empty. Only its first element is used, and only for the
        // environment; the base class gets an empty input list.
        super("OptimizeOnCostUpDataSet",dataSets.get(0).getEnvironment(), new ArrayList<>());
        this.originDataSets = originDataSets;
        this.lazyQueryNode = lazyQueryNode;
        this.querys = querys;
        QueryMeta queryMeta = lazyQueryNode.getQuery().createQueryMeta();
        RowMeta rowMeta = queryMeta.getRowMeta();

        Field[] fields = rowMeta.getFields();
        boolean hasUnkownType = false;
        for (Field field:fields){
            DataType dataType = field.getDataType();
            // AnyType is treated as unknown here as well, unlike in the cost-down set.
            if (dataType == DataType.UnknownType || dataType == AnyType.instance){
                hasUnkownType = true;
                break;
            }
        }
        if (hasUnkownType) {
            // 有未知的类型，会影响表达式，需要发一次小查询获取一次列类型
            SingleQuery query = lazyQueryNode.getQuery();
            // The probe set is closed once its meta is read, and the saved where filter is reset
            // on the node's query.
            QFilter bakQFilter = query.getWhereFilter();
            SingleQuery singleQuery = query.optResetFilter(new QFilter(ORMConstants.ONE_STRING, "!=", ORMConstants.ONE_INTEGER));
            DataSet dataSet = singleQuery.queryWithTop("OptimizeOnCostUpDataSet", false);
            rowMeta = dataSet.getRowMeta();
            dataSet.close();
            query.optResetFilter(bakQFilter);
        }
        this.rowMeta = rowMeta;
    }

    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    protected InnerRowIterator createIterator() {
        // Each call builds a new iterator, which opens fresh iterators over every child set.
        return new OptimizeOnCostUpIter(originDataSets,querys, lazyQueryNode);
    }

    @Override
    public void realClose() {
        // A null or empty map skips closing; otherwise each child set is closed. The batch set
        // held by the iterator is not closed here.
        if (originDataSets != null && originDataSets.size() > 0)  {
            Collection<DataSet> values = originDataSets.values();
            for(DataSet dataSet:values){
                dataSet.close();
            }
        }
    }

}
