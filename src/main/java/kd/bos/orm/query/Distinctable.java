package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Decides whether a root query selects DISTINCT. The map tells, per joined object path, whether
 * any of its fields is selected.
 */
public interface Distinctable {
	/**
	 * Returning true adds DISTINCT. A false map entry means the path is joined but none of its
	 * fields is selected.
	 */
	boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntitySelectFieldMap, QContext ctx);
}
