/*
 * Stand-in for the full-text search server: an in-process index of rows (pk id and field values
 * per entity) that filters are really matched against. No entity is synchronised by custom
 * configuration here.
 */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class FullTextFactory {
	private static final Map<String, Map<String, Map<String, Object>>> index = new ConcurrentHashMap<>();

	private static final FullTextQuery query = new FullTextQuery() {
		@Override
		public String[] query(String entityName, FTFilter filter) {
			return search(entityName, "pkid", filter, 1, Integer.MAX_VALUE).stream().map(FTRowData::getPkId).toArray(String[]::new);
		}

		@Override
		public List<FTRowData> search(String entityName, String selectFields, FTFilter filter, int pageNo, int pageSize) {
			List<FTRowData> hits = new ArrayList<>();
			long skip = (long) (pageNo - 1) * pageSize;
			for (Map.Entry<String, Map<String, Object>> row : rows(entityName).entrySet()) {
				if (filter.matches(row.getValue()) && skip-- <= 0 && hits.size() < pageSize) {
					hits.add(new FTRowData(row.getKey()));
				}
			}
			return hits;
		}
	};

	private static final FullTextCustSyncQuery custSyncQuery = new FullTextCustSyncQuery() {
		@Override
		public boolean isConfigFullText(String entityName) {
			return false;
		}

		@Override
		public String[] query(String entityName, FTFilter filter) {
			return query.query(entityName, filter);
		}
	};

	private static Map<String, Map<String, Object>> rows(String entityName) {
		return index.computeIfAbsent(entityName, k -> new ConcurrentSkipListMap<>());
	}

	public static FullTextCustSyncQuery getFullTextCustSyncQuery() {
		return custSyncQuery;
	}

	public static FullTextQuery getFullTextQuery() {
		return query;
	}

	/**
	 * Indexes a row's fields (a multi-language field as a map of locale id to text), replacing
	 * what the pk had.
	 */
	public static void index(String entityName, String pkId, Map<String, Object> fields) {
		rows(entityName).put(pkId, fields);
	}

	public static void remove(String entityName, String pkId) {
		rows(entityName).remove(pkId);
	}
}
