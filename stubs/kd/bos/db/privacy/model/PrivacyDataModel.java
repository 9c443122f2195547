/*
 * Stand-in for the privacy data centre's client: the owner and locale of a deleted locale row.
 */
package kd.bos.db.privacy.model;

public class PrivacyDataModel {
	private String tableName;
	private Object bizId;
	private String localeId;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Object getBizId() {
		return bizId;
	}

	public void setBizId(Object bizId) {
		this.bizId = bizId;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}
}
