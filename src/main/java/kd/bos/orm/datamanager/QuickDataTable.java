/*
 * Holds the rows read from one database table together with their table schema. On first request
 * it builds a map from primary key value to row index, and it also carries a per-parent count of
 * first-level entry rows set by the caller.
 */
package kd.bos.orm.datamanager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/** 原数据表快速数据表 */
public final class QuickDataTable {
	public QuickRow[] Rows;
	public DbMetadataTable Schema;
	/**
	 * Volatile so the index built under the lock in getRowIndexByParmaryKey is fully visible to
	 * threads that read it without locking.
	 */
	private volatile Map<Object, Integer> _keyIndexs;
	private Map<Object, Integer> _entryRowCount;

	public QuickDataTable(DbMetadataTable schema) {
		Schema = schema;
	}

	/**
	 * Rows must be filled before the first call, because the index is built once from them and
	 * never refreshed. Returns null for an unknown key.
	 */
	public Integer getRowIndexByParmaryKey(Object key) {
		if (_keyIndexs == null) {
			synchronized (this) {
				if (_keyIndexs == null) {
					Map<Object, Integer> keyIndexs = new HashMap<Object, Integer>(Rows.length / 2);
					int pkColumnIndex = Schema.getPrimaryKey().getColumnIndex();

					Object pkOid = null;
					try {
						for (int i = 0; i < Rows.length; i++) {
							pkOid = Rows[i].Values[pkColumnIndex];
							// A repeated key fails the build. For example, keys 5, 7, 5 fail at
							// the third row with "5". The index is then never stored, so each
							// later call rebuilds it and fails again.
							if (keyIndexs.put(pkOid, i) != null) {
								throw new IllegalArgumentException(String.valueOf(pkOid));
							}
						}

						_keyIndexs = keyIndexs;
					} catch (IllegalArgumentException e) {
						// A null key can only repeat here, because the first null is accepted;
						// null and non-null duplicates get different messages.
						if (pkOid == null) {
							throw new ORMDesignException("??????",
									BosRes.get("bos-ormengine", "QuickDataTable_0",
											"表{0}中读取出的数据，出现不正确的主键({1})值:{2}，请检查此表是否设置了主键或主键是否是{1}。",
											Schema.getName(), Schema.getPrimaryKey().getName(), pkOid),
									e);
						} else {
							throw new ORMDesignException("??????",
									BosRes.get("bos-ormengine", "QuickDataTable_1",
											"表{0}中读取出的数据，出现重复的主键({1})数据:{2}，请检查此表是否设置了主键或主键是否是{1}。", Schema.getName(),
											Schema.getPrimaryKey().getName(), pkOid),
									e);
						}

					}
				}
			}
		}

		return _keyIndexs.get(key);
	}

	/**
	 * 获取子分录数据条数，只读取了一级分录的数量，kv分别为主表标识和子分录数量
	 */
	public Map<Object, Integer> getEntryRowCount() {
		return _entryRowCount;
	}

	/**
	 * 设置子分录数
	 */
	public void setEntryRowCount(Map<Object, Integer> entryRowCount) {
		this._entryRowCount = entryRowCount;
	}
}
