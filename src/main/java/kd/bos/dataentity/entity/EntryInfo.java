package kd.bos.dataentity.entity;

/**
 * The page of an entry that an entity holds: its 0-based first row, its size and the total rows.
 */
public class EntryInfo {
	private int pageSize;
	/**
	 * 0-based, so the second page of size 20 starts at 20.
	 */
	private int startRowIndex;
	/**
	 * Null until set, while the page fields default to 0.
	 */
	private Integer rowCount;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}
}
