/*
 * Rebuilds a PeekingDataSet so that its rows are read through PrivacyDataSetIter, which fills
 * hosted fields of child tables from a separate lookup. The constructor passes the source's peeked
 * values, remaining set and row meta to the parent class and keeps the lookup settings. getDataSet
 * wraps the parent's data set lazily, once, and reuses it. The other overrides only delegate to
 * the parent class.
 */
package kd.bos.orm.query.privacy;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;
import kd.bos.db.PeekingDataSet;

/**
 * 给数据集中，子表脱敏字段数据重新set值
 */
public class PrivacyPeekingDataSet extends PeekingDataSet {
    private DataSet dataSet;
    private RowMeta rowMeta;
    private String pkAlias;
    private DBRoute dbRoute;
    private String tableName;
    private Map<String, PrivacyFieldInfo> privacyFieldMap;// key-表名，value-该表下受托管的字段
    /**
     * May be null, in which case the iterator keeps its configured default batch size.
     */
    private Integer cacheSize;

    public PrivacyPeekingDataSet(PeekingDataSet dataSet, String pkAlias, DBRoute dbRoute, String tableName,
                                 Map<String, PrivacyFieldInfo> privacyFieldMap, Integer cacheSize) {
        super("PrivacyPeekingDataSet", dataSet.getPeekingValues(), dataSet.getRemaining(), dataSet.getRowMeta());
        this.rowMeta = dataSet.getRowMeta();
        this.pkAlias = pkAlias;
        this.privacyFieldMap = privacyFieldMap;
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.cacheSize = cacheSize;
    }

    /**
     * Built on the first call and returned on later ones. The wrapper's row meta is the input's,
     * so rows keep the same columns and only field values change.
     */
    public DataSet getDataSet() {
        if (this.dataSet == null) {
            final AbstractDataSet abstractDataSet = (AbstractDataSet) super.getDataSet();
            this.dataSet = new AbstractDataSet("Privacy", abstractDataSet) {
                protected RowMeta createTargetRowMeta() {
                    return abstractDataSet.getRowMeta();
                }

                // Each call creates a new iterator over the input's rows, using the settings held
                // by this object.
                protected InnerRowIterator createIterator() {
                    return new PrivacyDataSetIter(getInput(0).innerIterator(), // iter
                            PrivacyPeekingDataSet.this.privacyFieldMap, // 脱敏字段
                            PrivacyPeekingDataSet.this.pkAlias, // pkAlias
                            PrivacyPeekingDataSet.this.dbRoute, // dbRoute
                            PrivacyPeekingDataSet.this.tableName, abstractDataSet.getRowMeta(), // 字段
                            PrivacyPeekingDataSet.this.cacheSize);
                }

                // Closes the input, then empties privacyFieldMap. That is the same map passed to
                // the constructor, so the caller's map is emptied too, and an iterator created
                // afterwards passes rows through unchanged.
                @Override
                public void realClose() {
                    if (abstractDataSet != null) {
                        abstractDataSet.close();
                    }
                    if (PrivacyPeekingDataSet.this.privacyFieldMap != null && !PrivacyPeekingDataSet.this.privacyFieldMap.isEmpty()) {
                        PrivacyPeekingDataSet.this.privacyFieldMap.clear();
                    }
                }
            };
        }
        return this.dataSet;
    }

    public Iterator<Object> peekingRowFieldIterator(String field) {
        return super.peekingRowFieldIterator(field);
    }

    public void addListener(DataSet.Listener listener) {
        super.addListener(listener);
    }

    /**
     * Returns the source's meta, captured at construction.
     */
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public DataSet getRemaining() {
        return super.getRemaining();
    }

    public int getPeekingRowCount() {
        return super.getPeekingRowCount();
    }

    public PeekingDataSet.DataSetCreator getDataSetCreator() {
        return super.getDataSetCreator();
    }


    public void setDataSetCreator(PeekingDataSet.DataSetCreator dataSetCreator) {
        super.setDataSetCreator(dataSetCreator);
    }
}
