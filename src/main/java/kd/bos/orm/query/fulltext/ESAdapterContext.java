package kd.bos.orm.query.fulltext;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether quick search may ask the search server (configuration key quicksearch.enable, off by
 * default).
 */
public class ESAdapterContext {
	/**
	 * Independent of QFullTextQuery.isFullTextEnable, which reads other configuration keys.
	 */
	public static boolean isEsQuery() {
		return ConfigurationUtil.getBoolean("quicksearch.enable", false);
	}
}
