package kd.bos.db.pktemptable;

/**
 * A temporary table of key values; closing it drops the table.
 */
public interface PKTempTable {
	/**
	 * AbstractPKTempTable ignores a second close.
	 */
	void close();
}
