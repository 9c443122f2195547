package kd.bos.orm.datasync.query;

import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;

/**
 * Queries of the index the data sync service fills.
 */
public final class DtsQueryFactory {
	/**
	 * Only the static access is used; the class is never instantiated.
	 */
	private DtsQueryFactory() {
	}

	public static FullTextQuery getFullTextQuery(String entityName) {
		return FullTextFactory.getFullTextQuery();
	}
}
