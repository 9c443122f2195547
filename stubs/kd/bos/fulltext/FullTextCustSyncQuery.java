/*
 * Stand-in for the full-text search server's client: queries of entities synchronised by custom
 * configuration.
 */
package kd.bos.fulltext;

public interface FullTextCustSyncQuery {
	boolean isConfigFullText(String entityName);

	String[] query(String entityName, FTFilter filter);
}
