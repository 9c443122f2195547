/*
 * Stand-in for the full-text search server's client: queries of an index.
 */
package kd.bos.fulltext;

import java.util.List;

public interface FullTextQuery {
	String[] query(String entityName, FTFilter filter);

	List<FTRowData> search(String entityName, String selectFields, FTFilter filter, int pageNo, int pageSize);
}
