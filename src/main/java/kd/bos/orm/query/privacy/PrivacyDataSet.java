/*
 * Wraps one input data set and keeps its columns. Iteration goes to PrivacyDataSetIter, which gets
 * the input's iterator, the per-table privacy field map, the primary key alias, the route, the
 * table name and cacheSize.
 */
package kd.bos.orm.query.privacy;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;

/**
 * A query result whose privacy columns are read from the privacy data centre, in batches.
 */
public class PrivacyDataSet extends AbstractDataSet {
	private final String pkAlias;
	private final DBRoute dbRoute;
	private final String tableName;
	private final Map<String, PrivacyFieldInfo> privacyFieldMap;
	private final Integer cacheSize;

	public PrivacyDataSet(DataSet ds, String pkAlias, DBRoute dbRoute, String tableName, Map<String, PrivacyFieldInfo> privacyFieldMap, Integer cacheSize) {
		// The input must be an AbstractDataSet; the cast fails otherwise.
		super("Privacy", (AbstractDataSet) ds);
		this.pkAlias = pkAlias;
		this.dbRoute = dbRoute;
		this.tableName = tableName;
		this.privacyFieldMap = privacyFieldMap;
		this.cacheSize = cacheSize;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		// Values are replaced in place, so the columns are the input's.
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		return new PrivacyDataSetIter(getInput(0).innerIterator(), privacyFieldMap, pkAlias, dbRoute, tableName, getRowMeta(), cacheSize);
	}
}
