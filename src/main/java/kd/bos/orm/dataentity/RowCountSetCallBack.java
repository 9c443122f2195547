/*
 * Maps the first result column, the parent key, to the second, its row count. A repeated key keeps
 * the last count, and no rows give an empty map.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.ResultSetHandler;

/**
 * Reads "parent key, row count" rows into a map.
 */
public class RowCountSetCallBack implements ResultSetHandler<Map<Object, Integer>> {
	@Override
	public Map<Object, Integer> handle(ResultSet rs) throws Exception {
		Map<Object, Integer> counts = new HashMap<>();
		while (rs.next()) {
			counts.put(rs.getObject(1), rs.getInt(2));
		}
		return counts;
	}
}
