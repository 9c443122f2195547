/*
 * Stand-in for the privacy data centre's client: which privacy columns of which rows of a table to
 * fetch.
 */
package kd.bos.db.privacy.model;

import java.util.List;
import java.util.Set;

public class DBIdQueryModel {
	private String tableName;
	private String localeId;
	private Set<String> fields;
	private Set<String> multiField;
	private List<Object> ids;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public Set<String> getFields() {
		return fields;
	}

	public void setFields(Set<String> fields) {
		this.fields = fields;
	}

	public Set<String> getMultiField() {
		return multiField;
	}

	public void setMultiField(Set<String> multiField) {
		this.multiField = multiField;
	}

	public List<Object> getIds() {
		return ids;
	}

	public void setIds(List<Object> ids) {
		this.ids = ids;
	}
}
