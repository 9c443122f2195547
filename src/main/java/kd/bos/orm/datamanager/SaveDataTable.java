/*
 * Holds the rows of one database table for a single save and decides what each row needs.
 * analyseRows matches each save row's primary key against a snapshot of keys already stored, marks
 * rows as Update, None or Insert, and turns every unmatched snapshot key into a delete row. Before
 * deletion, keys that look empty are checked against the database. When setEntryInfo has been
 * called, inserted and deleted entry rows are counted per parent key, and getChangeRows turns
 * those counts into paging shifts, so it is only meaningful after analyseRows.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ObjectArrays;

import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

public final class SaveDataTable implements ISaveDataTable {

    private static final Log log = LogFactory.getLog(SaveDataTable.class);
    private Map<Object, EntryInfo> mapEntryInfo = null;// 父主键到分录分页信息的映射
    /**
     * Net entry rows added per parent key, inserts +1 and deletes -1, filled by updateChangeRows.
     */
    private Map<Object, Integer> changeRowCount = new HashMap<Object, Integer>();

	public SaveDataTable(DbMetadataTable schema, int rowCount)
	{
		setSchema(schema);
		setSaveRows(new SaveRow[rowCount]);
	}

	public void setEntryInfo(Map<Object, EntryInfo> mapEntryInfo) {
        this.mapEntryInfo = mapEntryInfo;
    }

	/**
	 * Matched snapshot keys are swapped into the front of the array, so after the loop every
	 * unmatched key sits at index rightNowIndex or later. For example, snapshot [A,B,C] with rows
	 * C and D: C is found at j=2 and swapped to give [C,B,A], with rightNowIndex=1; D becomes an
	 * Insert; B and A become delete rows.
	 */
	public void analyseRows(PkSnapshot pkSnapshot)
	{
		Object oidLeft, oidRight, oidTemp;
		int rightNowIndex = 0;
		oidLeft = null;
		oidRight = null;
		oidTemp = null;
		boolean isFound = false;
		//// 检测 pkSnapshot 是否为空
		boolean isNullSnapshot = pkSnapshot == null || pkSnapshot.Oids == null;
        boolean oidTypeChecked = false;
		for (ISaveMetaRow row : getSaveRows()) {
            SaveRow curRow = (SaveRow) row;

			if (!isNullSnapshot) {
				// 取得需要保存的行的ID
				oidLeft = (curRow.getOid() == null) ? null : curRow.getOid().getValue();
				isFound = false;
				if (oidLeft != null) {
					// 检测ID是否找到
					for (int j = rightNowIndex; j < pkSnapshot.Oids.length; j++) {
						oidRight = pkSnapshot.Oids[j];
                        // Only the first non-null snapshot key is compared by class with a row
                        // key, once per call, so a key type that differs from the table is
                        // reported instead of every key silently failing to match.
                        if (!oidTypeChecked && oidRight != null) {
                            oidTypeChecked = true;
                            if (oidLeft.getClass() != oidRight.getClass()) {
                                throw new ORMDesignException(
                                        "??????",
                                        BosRes.get(
                                                "bos-ormengine",
                                                "SaveDataTable_0",
                                                "侦测到表{0}所对应的实体与数据库设计不一致的问题，此表主键类型为{1},而实体中类型为{2}。请修正保持一致",
                                                new Object[] {getSchema().getName(), oidRight.getClass().getName(),
                                                        oidLeft.getClass().getName()}));
                            }
                        }
						if (oidLeft.equals(oidRight)) {
							// 如果找到，则互相对调数据，便于部分删除
							oidTemp = pkSnapshot.Oids[rightNowIndex];
							pkSnapshot.Oids[rightNowIndex] = oidRight;
							pkSnapshot.Oids[j] = oidTemp;
							// Opids is swapped in step with Oids, so Opids[i] stays the parent key
							// of Oids[i] for the deletion counts below.
							if (pkSnapshot.Opids != null) {
								Object oprId = pkSnapshot.Opids[j];
								Object opidTemp = pkSnapshot.Opids[rightNowIndex];
								pkSnapshot.Opids[rightNowIndex] = oprId;
								pkSnapshot.Opids[j] = opidTemp;
							}
							rightNowIndex += 1;
							isFound = true;
							break;
						}
					}
				}
			}
			if (isFound) {
				if (curRow.getDirtyValues().size() > 0) {
					curRow.setOperate(RowOperateType.Update);
					curRow.RebuildOutputValues();
				} else {
					curRow.setOperate(RowOperateType.None);
				}
			} else {
				curRow.setOperate(RowOperateType.Insert);
				// 补充主键值
				if (curRow.getDirtyValues().size() == 0) {
					curRow.getDirtyValues().add(curRow.getOid());
				}
				if (getSchema().getParentRelation() != null) // 补充父实体oid值
				{
					// Entry rows also insert the parent key into the child column and count as +1
					// for that parent when paging info is set.
					curRow.getDirtyValues().add(new ParentOidColumnValuePair(getSchema().getParentRelation()
							.getChildColumn(), null, null, curRow.getParentOid()));
					if (mapEntryInfo != null) {
						Object parentPk = curRow.getParentOid().getValue();
                        updateChangeRows(parentPk, 1);
					}
				}
				curRow.RebuildOutputValues();
			}
		}
		if (!isNullSnapshot) {
            int delRowCount = pkSnapshot.Oids.length - rightNowIndex;
			if (delRowCount > 0) {
				setDeleteRows(new DeleteRow[delRowCount]);
				int k = 0;
				DeleteRow deleteRow;
				for (int i = rightNowIndex; i < pkSnapshot.Oids.length; i++) {
					deleteRow = new DeleteRow();
					deleteRow.setOid(pkSnapshot.Oids[i]);
					getDeleteRows()[k] = deleteRow;
					k++;
				}
				// 校验待删除数据中的异常主键
				checkDeleteData(getDeleteRows(), getSchema());
                if (mapEntryInfo != null) {
                    if (pkSnapshot.Opids != null) {
                        for (int i = rightNowIndex; i < pkSnapshot.Opids.length; i++) {
                            Object parentPk = pkSnapshot.Opids[i];
                            updateChangeRows(parentPk, -1);
                        }
                    } else if (parentOid != null) {
                        int len = rightNowIndex - pkSnapshot.Oids.length;
                        if (len < 0) {
                            updateChangeRows(parentOid.getValue(), len);
                        }
                    }
                }
			}
		}
	}

	/**
	 * 再确认一下被删除的数据
	 */
	private boolean checkDeleteData(IDeleteMetaRow[] rows, DbMetadataTable tableScheme) {
		if (rows.length == 0)
			return true;

		// The check is on unless the tenant property turns it off.
		Boolean needCheck = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(),
				"orm.deletecheck.enable", true);
		if (!needCheck) {
			return true;
		}

		int rowCount = rows.length;
		// 多检索10条

		int moreRows = 10;
		int emptyRowCount = 0;
		String sql = null;
		SqlParameter param = null;

		// Keys that are null, "" or "0", or a number equal to zero, count as empty; when several
		// occur, only the query built for the last one is run.
		for (IDeleteMetaRow row : rows) {
			Object currentValue = row.getOid();
			if (currentValue == null) {
				// Fetches up to rowCount + 10 rows, so the result can show whether far more rows
				// share the empty key than are being deleted.
				sql = String.format("select top %s %s from %s where %s is null", rowCount + moreRows,
						tableScheme.getPrimaryKey().getName(), tableScheme.getName(), tableScheme.getPrimaryKey().getName());
				param = null;
				emptyRowCount++;
			} else if (currentValue instanceof String
					&& (((String) currentValue).length() == 0 || StringUtils.equals("0", (String) currentValue))) {
				sql = String.format("select top %s %s from %s where %s = ?", rowCount + moreRows, tableScheme.getPrimaryKey()
						.getName(), tableScheme.getName(), tableScheme.getPrimaryKey().getName());
				param = new SqlParameter(tableScheme.getPrimaryKey().getName(), java.sql.Types.VARCHAR, currentValue);
				emptyRowCount++;
			} else if (currentValue instanceof Number && ((Number) currentValue).longValue() == 0L) {
				sql = String.format("select top %s %s from %s where %s = ?", rowCount + moreRows, tableScheme.getPrimaryKey()
						.getName(), tableScheme.getName(), tableScheme.getPrimaryKey().getName());
				param = new SqlParameter(tableScheme.getPrimaryKey().getName(), java.sql.Types.BIGINT, currentValue);
				emptyRowCount++;
			}
		}
		if (sql != null) {
			DBRoute route = getDBRoute(tableScheme);
			if (route != null) {
				int count = 0;
				// A failed query leaves count at 0, which skips both the exception and the log
				// below.
				try {
					try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".checkDeleteData", route,
							sql, param == null ? null : new Object[] { param })) {
						while (dataSet.hasNext()) {
							dataSet.next();
							count++;
						}
					}
				} catch (Exception e) {
					// 非常规异常，忽略；
				}
				// Example: 3 delete rows, one of them empty, give top 13; 11 or more hits throw,
				// and 2 to 10 hits only log an error.
				if (count >= emptyRowCount + moreRows) {
					try (EntityTraceSpan span = EntityTracer.create("SaveDataTable", "checkDeleteData",
							EntityTraceHint.getHintDisLinkAPM())) {
						OrmException exp = new OrmException("DataManagerImplement.delete", BosRes.get(
								"bos-ormengine", "SaveDataTable_1", "侦测到异常主键数据操作", new Object[0]));
						span.addLocaleTag("rows.size", rowCount);
						span.addLocaleTag("param.Empty.Rows", emptyRowCount);
						span.addLocaleTag("load.Empty.Rows", count);
						span.addLocaleTag("sql", sql);
						span.addLocaleTag("param", param);
						span.throwException(exp);
						throw exp;
					}
				} else if (count > 1) {
					log.error(BosRes.get("bos-ormengine", "SaveDataTable_1", "侦测到异常主键数据操作", new Object[0]));
				}
			}
		}
		return true;
	}

	/**
	 * 获取当前表的数据路由信息
	 */
	private DBRoute getDBRoute(DbMetadataTable tableScheme) {
		// The route key comes from the entity type; if it is blank, up to 10 parent tables are
		// tried, and a null result makes checkDeleteData skip its query.
		String currentTableRoute = tableScheme.getDataEntityTypeMap().getDataEntityType().getDBRouteKey();
		try {
			if (StringUtils.isBlank(currentTableRoute)) {
				int count = 0;
				DbMetadataTable current = tableScheme;
				while (StringUtils.isBlank(currentTableRoute) && current.getParentRelation() != null
						&& current.getParentRelation().getParentTable() != null && count < 10) {
					current = current.getParentRelation().getParentTable();
					currentTableRoute = current.getDataEntityTypeMap().getDataEntityType().getDBRouteKey();
					count++;
				}
			}
			if (StringUtils.isBlank(currentTableRoute)) {
				int count = 0;
				String currentDTName = tableScheme.getDataEntityTypeMap().getDataEntityType().getParent().getName();
				IDataEntityType main = tableScheme.getDataEntityTypeMap().getDataEntityType();
				while (main.getParent() != null && count < 10) {
					main = main.getParent();
					count++;
				}
				log.error(String.format("dbroute is empty, table is %s, currentDT is , mainDT is %s", currentDTName, main.toPlainString()));
				return null;
			}
		} catch (Exception e) {
			log.error(String.format("SaveDataTable.getDBRoute error,msg is %s", e.getMessage()), e);
			return null;
		}
		return new DBRoute(currentTableRoute);
	}

    /**
     * Returns null when nothing was counted. Each tuple holds the parent key, the first index
     * after the loaded page shifted by the count, and the count. A tuple is only added when the
     * count is non-zero and startRowIndex + pageSize <= rowCount. Example: start 0, pageSize 50,
     * rowCount 120, count -2 gives (pk, 52, -2).
     */
    @Override
    public List<ThreeTuple<Object, Object, Integer>> getChangeRows() {
        if (changeRowCount.size() == 0) {
            return null;
        } else {
            List<ThreeTuple<Object, Object, Integer>> retChangeRows =
                    new ArrayList<ThreeTuple<Object, Object, Integer>>(changeRowCount.size());
            for (Map.Entry<Object, Integer> crow : changeRowCount.entrySet()) {
                EntryInfo info = mapEntryInfo.get(crow.getKey());
                if (info != null) {
                    if ((info.getStartRowIndex() + info.getPageSize() -
                            crow.getValue()) <= (info.getRowCount() - crow.getValue())
                            && crow.getValue() != 0) {
                        retChangeRows.add(new ThreeTuple<Object, Object, Integer>(crow.getKey(),
                                info.getStartRowIndex() + info.getPageSize() -
                                        crow.getValue(),
                                crow.getValue()));
                    }
                }
            }
            return retChangeRows;
        }
    }

    /**
     * Adds len to the running total for parentPk, starting from len on the first call.
     */
    private void updateChangeRows(Object parentPk, int len) {
        Integer changeRows = changeRowCount.get(parentPk);
        if (changeRows == null) {
            changeRows = len;
            changeRowCount.put(parentPk, changeRows);
        } else {
            changeRows += len;
            changeRowCount.put(parentPk, changeRows);
        }
    }

	private ISaveMetaRow[]	privateSaveRows; // 所有更改行集合

	@Override
    public ISaveMetaRow[] getSaveRows() {
		return privateSaveRows;
	}

	private void setSaveRows(ISaveMetaRow[] value) {
		privateSaveRows = value;
	}

	/** Adds the rows of the same table from a later batch of one save. */
	void addRows(SaveDataTable batch) {
		// Save rows are always appended; delete rows only when the batch has some, reusing the
		// batch array when this table has none.
		setSaveRows(ObjectArrays.concat(privateSaveRows, batch.privateSaveRows, ISaveMetaRow.class));
		if (batch.privateDeleteRows != null) {
			setDeleteRows(privateDeleteRows == null ? batch.privateDeleteRows
					: ObjectArrays.concat(privateDeleteRows, batch.privateDeleteRows, IDeleteMetaRow.class));
		}
	}

	private IDeleteMetaRow[]	privateDeleteRows; // 被删除行集合

	@Override
    public IDeleteMetaRow[] getDeleteRows() {
		return privateDeleteRows;
	}

	private void setDeleteRows(IDeleteMetaRow[] value) {
		privateDeleteRows = value;
	}

    private DbMetadataTable privateSchema; // 表构架

	@Override
    public DbMetadataTable getSchema() {
		return privateSchema;
	}

	private void setSchema(DbMetadataTable value) {
		privateSchema = value;
	}

    /**
     * Parent key used for deletion counts when the snapshot carries no per-row parent keys.
     */
    private IColumnValuePair parentOid;// 一对多情况下，父主键映射

    public void setParentOid(final IColumnValuePair parentOid) {
        this.parentOid = parentOid;
    }

    public IColumnValuePair getParentOid() {
        return parentOid;
    }
	@Override
    public String toString() {
		return privateSchema.getName();
	}
}
