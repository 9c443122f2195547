package kd.bos.orm.query.privacy;

/**
 * The select field (data set column) that shows a privacy column.
 */
public class TempField {
	/**
	 * The data set column, found by name in the row meta.
	 */
	private final String alias;

	public TempField(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
