/*
 * Holds one row of a save as column-value pairs: key, parent key, version, locale, changed values
 * and output values, plus its RowOperateType (None, Insert or Update).
 */
package kd.bos.dataentity.metadata;

import java.util.List;

/**
 * A row to insert or update.
 */
public interface ISaveMetaRow {
	IColumnValuePair getOid();

	IColumnValuePair getParentOid();

	void setParentOid(IColumnValuePair parentOid);

	IColumnValuePair getVersion();

	void setVersion(IColumnValuePair version);

	IColumnValuePair getLocale();

	void setLocale(IColumnValuePair locale);

	List<IColumnValuePair> getDirtyValues();

	List<IColumnValuePair> getOutputValues();

	void setOutputValues(List<IColumnValuePair> outputValues);

	RowOperateType getOperate();
}
