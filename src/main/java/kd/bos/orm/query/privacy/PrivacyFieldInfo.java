package kd.bos.orm.query.privacy;

import java.util.HashMap;
import java.util.Map;

/**
 * The privacy columns of one table among a query's select fields, and the column holding the
 * table's row keys.
 */
public class PrivacyFieldInfo {
	/**
	 * This is the data set column holding the row keys used to ask the centre for values.
	 */
	private final String pkAlias;
	private final Map<String, TempField> columnToField = new HashMap<>();
	/**
	 * Keyed by lower-case column name, like columnToField, but kept apart from the plain columns.
	 */
	private final Map<String, TempField> multiLangColumnToField = new HashMap<>();

	public PrivacyFieldInfo(String pkAlias) {
		this.pkAlias = pkAlias;
	}

	public String getPkAlias() {
		return pkAlias;
	}

	public Map<String, TempField> getColumnToField() {
		return columnToField;
	}

	public Map<String, TempField> getMultiLangColumnToField() {
		return multiLangColumnToField;
	}
}
