/*
 * Carries one row of a save as IColumnValuePair objects, so a value such as a parent key can be
 * read when the statement runs rather than when the row is built. Once setOperate has chosen the
 * operation, RebuildOutputValues trims the output columns to that operation.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;

/**
 * A row to write: its key, parent key, locale and version pairs, the changed values and the
 * columns the database fills in.
 */
public class SaveRow implements ISaveMetaRow {
	private IColumnValuePair oid, parentOid, locale, version;
	/**
	 * Final and returned as is, so callers add dirty pairs straight into this list.
	 */
	private final List<IColumnValuePair> dirtyValues = new ArrayList<>();
	private List<IColumnValuePair> outputValues;
	private RowOperateType operate;

	@Override
	public IColumnValuePair getOid() {
		return oid;
	}

	public void setOid(IColumnValuePair oid) {
		this.oid = oid;
	}

	@Override
	public IColumnValuePair getParentOid() {
		return parentOid;
	}

	@Override
	public void setParentOid(IColumnValuePair parentOid) {
		this.parentOid = parentOid;
	}

	@Override
	public IColumnValuePair getLocale() {
		return locale;
	}

	@Override
	public void setLocale(IColumnValuePair locale) {
		this.locale = locale;
	}

	@Override
	public IColumnValuePair getVersion() {
		return version;
	}

	@Override
	public void setVersion(IColumnValuePair version) {
		this.version = version;
	}

	@Override
	public List<IColumnValuePair> getDirtyValues() {
		return dirtyValues;
	}

	@Override
	public List<IColumnValuePair> getOutputValues() {
		return outputValues;
	}

	@Override
	public void setOutputValues(List<IColumnValuePair> outputValues) {
		// The list is kept by reference, so RebuildOutputValues also removes entries from the
		// caller's list.
		this.outputValues = outputValues;
	}

	/** Null until the row was analysed. */
	@Override
	public RowOperateType getOperate() {
		return operate;
	}

	public void setOperate(RowOperateType operate) {
		this.operate = operate;
	}

	/** Keeps the output columns the database fills for this row's operation. */
	public void RebuildOutputValues() {
		if (outputValues == null) {
			return;
		}
		// Any operation other than Insert, including Delete or a null one, filters by OnUpdate.
		AutoSync when = operate == RowOperateType.Insert ? AutoSync.OnInsert : AutoSync.OnUpdate;
		for (Iterator<IColumnValuePair> it = outputValues.iterator(); it.hasNext();) {
			AutoSync a = it.next().getColumn().getAutoSync();
			// For an insert, a column marked OnUpdate is dropped, while OnInsert and Always
			// columns stay.
			if (a != when && a != AutoSync.Always) {
				it.remove();
			}
		}
	}
}
