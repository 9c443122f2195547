/*
 * Stand-in for the full-text search server's client: data type of a filter value.
 */
package kd.bos.fulltext;

public enum FTDataType {
	STRING, LONG, FLOAT, DATE
}
