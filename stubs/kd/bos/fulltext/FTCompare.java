/*
 * Stand-in for the full-text search server's client: comparison of a full-text filter.
 */
package kd.bos.fulltext;

public enum FTCompare {
	LIKE
}
