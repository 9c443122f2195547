package kd.bos.dataentity.metadata;

import kd.bos.dataentity.OperateOption;

/**
 * A scalar property, possibly the primary key.
 */
public interface ISimpleProperty extends IDataEntityProperty {
	boolean isPrimaryKey();

	void setDirty(Object entity, boolean dirty);

	/** 0 when the value is not kept by the privacy service. */
	long getPrivacyType();

	/**
	 * For an encrypted column, DbMetadataColumn.getDefaultValue gives the value stored in its
	 * place.
	 */
	boolean isEncrypt();

	/** The value to write to the column. */
	Object getSaveValue(Object entity, OperateOption option, RowOperateType operate);
}
