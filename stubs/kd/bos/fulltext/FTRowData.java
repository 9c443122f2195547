/*
 * Stand-in for the full-text search server's client: one hit.
 */
package kd.bos.fulltext;

public class FTRowData {
	private final String pkId;

	FTRowData(String pkId) {
		this.pkId = pkId;
	}

	public String getPkId() {
		return pkId;
	}
}
