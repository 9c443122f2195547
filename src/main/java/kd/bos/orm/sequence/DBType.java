/*
 * Each supported database kind carries a fixed integer code, exposed through getValue.
 */
package kd.bos.orm.sequence;

public enum DBType {

	UNKNOWN(-100), Oracle(2), SQLServer(3), Postgres(5), MySQL(6), DM(11);

	private final int code;

	DBType(int code) {
		this.code = code;
	}

	public int getValue() {
		return this.code;
	}
}
