/*
 * Implements IDataManager for one entity type: it reads entity graphs from their mapped tables,
 * saves them as inserts, updates and deletes, and deletes rows by primary key. setDataEntityType
 * resolves the type into a DataEntityTypeMap and a DbMetadataDatabase, and every read and save
 * path walks these recursively through complex and collection properties. Saving flattens entities
 * into a SaveDataSet whose first table is the root, analyses it against the primary-key snapshots
 * taken when the entities were read, runs the SQL tasks and then refreshes the snapshots. Reading
 * builds one SELECT per table, turns the rows into entities and records new snapshots. Fields such
 * as sds, entryPageInfo, option and the paging settings are instance state shared across calls, so
 * setters must run before the operation they affect.
 */
package kd.bos.orm.dataentity;

import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.DynamicObjectParamUtils;
import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityCollectionWithSnapshot;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.privacy.IPrivacyDataService;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityTypeSelector;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ObjectCache;
import kd.bos.orm.datamanager.PathSelector;
import kd.bos.orm.datamanager.QuickDataSet;
import kd.bos.orm.datamanager.QuickDataTable;
import kd.bos.orm.datamanager.QuickRow;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.datamanager.RuntimePkSnapshot;
import kd.bos.orm.datamanager.RuntimePkSnapshotSet;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.datamanager.SaveDataTable;
import kd.bos.orm.datamanager.SaveRow;
import kd.bos.orm.datamanager.SimpleColumnValuePair;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.orm.datasync.DeleteDataSyncValue;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.xdb.hint.ShardingHintContext;

public final class DataManagerImplement implements IDataManager {

	/**
	 * Names of the JVM system properties that init reads for the delete segment size and the save
	 * limit; the numeric defaults live in the fields below.
	 */
	private static final String batch_delete_size = "batch_delete_size";

	private static final String batch_maxObjects = "orm_maxobjects";

	private static final Log log = LogFactory.getLog("DataManagerImplement");

	/**
	 * Largest number of keys one CRUDHelper.delete call receives; init replaces a negative setting
	 * with 10000.
	 */
	private int batchDeleteSize = 10000;

	/**
	 * Upper bound on the array length one save call accepts; save throws OrmException above it,
	 * and a negative setting falls back to 1000000.
	 */
	private int maxObjects = 1000000;

	/**
	 * 系统参数: orm_encryptedstorage_keeporiginaldata<br>
	 * 含义:在加密字段插入时，是否同时将原始数据写入。true则为写入，false则不写入，默认不写入。
	 */
	private boolean saveOriginalData4Encryption = false;

	/**
	 * Route for every query and write; when it is still null, setDataEntityType derives it from
	 * the entity type's route key.
	 */
	private DBRoute dbRoute = null;
	/**
	 * Produces the table aliases used in every column reference, ORDER BY list and temp-table join
	 * this instance builds.
	 */
	private TableAliasGenner aliasGenner = new TableAliasGenner();

	/**
	 * When true, executeReader returns no rows for child tables, except the root's locale table
	 * named after the root plus _l.
	 */
	private boolean selectHeadOnly = false;

	/**
	 * Paging window per table, filled by readToDataSet or fetchEntryRows and read by getSelectSQL,
	 * executeReader and the snapshot builders; null means no paging.
	 */
	private Map<DbMetadataTable, EntryInfo> entryPageInfo = null;

	/**
	 * Accumulates the SaveDataSet of every batch in the current save; save resets it and
	 * commitSnapData reuses it after the commit.
	 */
	private SaveDataSet sds;

	/**
	 * setOption copies this into the option as currentUserId, so setCurrentUserId has to be called
	 * first.
	 */
	private Object currentUserId;

	private static final String AND = " AND ";
	
	/**
	 * Read from the option variable updateModifyDate, default true, in setOption; addModifyProps
	 * does nothing while it is false.
	 */
	private boolean updateModify;

	//新建时是否反更新修改人
	//审核时是否反更新修改人
	private boolean enableUpdateModifierNew;
	private boolean enableUpdateModifierAudit;
	/**
	 * Operation key taken from the option; the value audit lets enableUpdateModifierAudit block
	 * the modifier update.
	 */
	private String operateKey;

	/**
	 * Leaves the entity type unset; setDataEntityType must be called before any read or save,
	 * since they all use the map and database it builds.
	 */
	public DataManagerImplement() {
		init();
	}

	public DataManagerImplement(IDataEntityType dt) {
		this(dt, null);
	}

	/**
	 * An explicit route wins; only a null route makes setDataEntityType derive one from the type.
	 */
	public DataManagerImplement(IDataEntityType dt, DBRoute dbRoute) {
		this.dbRoute = dbRoute;
		this.setDataEntityType(dt);
		init();
	}

	/**
	 * Reads the tuning properties. A parse failure is only logged, so settings after the failing
	 * one keep their field initializer values; for example batchDeleteSize stays 10000 if its
	 * property is not a number.
	 */
	private void init() {
		try {
			this.batchDeleteSize = Integer.parseInt(System.getProperty(batch_delete_size, "10000").trim());
			this.maxObjects = Integer.parseInt(System.getProperty(batch_maxObjects, "1000000").trim());
			if (this.batchDeleteSize < 0) {
				this.batchDeleteSize = 10000;
			}
			if (this.maxObjects < 0) {
				this.maxObjects = 1000000;
			}
			this.saveOriginalData4Encryption = Boolean.getBoolean("orm_encryptedstorage_keeporiginaldata");
			enableUpdateModifierNew = DynamicObjectParamUtils.isEnableUpdateModifierNew();
			enableUpdateModifierAudit = DynamicObjectParamUtils.isEnableUpdateModifierAudit();
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	public void setCurrentUserId(Object id) {
		this.currentUserId = id;
	}

	@Override
	public void setSelectHeadOnly(boolean selectHeadOnly) {
		this.selectHeadOnly = selectHeadOnly;
	}

	/**
	 * Rejects a route whose key is null or blank, naming the entity type in the message.
	 */
	private void checkDBRoute(IDataEntityType dt) {
		if (dbRoute.getRouteKey() == null || dbRoute.getRouteKey().trim().length() == 0) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataManagerImplement_0",
					"ORM:元数据{0} routeKey为空!", dt.getName()));
		}
	}

	/**
	 * Wraps the key in an array and reports whether at least one row was removed; a null key
	 * reaches the array overload as a null array and throws there.
	 */
	@Override
	public boolean delete(Object oid) {
		return delete(oid == null ? null : new Object[] { oid }) > 0;
	}

	@Override
	public int delete(List<? extends Object> oids) {
		return delete(oids.toArray());
	}

	/**
	 * Removes the rows of every mapped table for the given keys, then notifies data sync and the
	 * event service. Returns the count from CRUDHelper.delete, summed over all segments.
	 */
	@Override
	public int delete(Object[] oids) {
		if (oids == null)
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataManagerImplement_2", "ORM: 删除对象不能为空！", null));

		if (oids.length == 0)
			return 0;

		// Copies held by the privacy data center are removed before the table rows.
		if (PrivacyDataCenterManager.isEnable()) {
			PrivacyDataCenterManager.getStoreService().deletePrivacyData(dbRoute, getDataEntityType(), oids);
		}
		int c = 0;
		// A DtsThreadContext is opened only inside a transaction, and the finally block closes it
		// even when a delete fails.
		boolean isInTx = TX.inTX();
		DtsThreadContext dtsContext = null;
		try {
			if (isInTx) {
				dtsContext = DtsThreadContext.create();
			}
			// Splits large key arrays into segments of batchDeleteSize. With 25000 keys and a size
			// of 10000 the loop copies 10000, 10000 and 5000 keys, because size is recomputed
			// before each copy as the smaller of the limit and what remains.
			if (oids.length > this.batchDeleteSize) {
				int n = oids.length;
				for (int i = 0, size; i < n; i += size) {
					size = Math.min(batchDeleteSize, n - i);
					Object[] seg = new Object[size];
					System.arraycopy(oids, i, seg, 0, size);
					c += CRUDHelper.delete(dbRoute, getDatabase().getTables(), getDataEntityTypeMap().getDbTable(), seg);
				}
			}
			else {
				c = CRUDHelper.delete(dbRoute, getDatabase().getTables(), getDataEntityTypeMap().getDbTable(), oids);
			}
		}
		finally {
			if (dtsContext != null) {
				dtsContext.close();
			}
		}
		// The sync message and the event need plain keys, so DynamicObject entries are replaced by
		// their primary key values.
		Object[] pkIds = new Object[oids.length];
		for (int i = 0; i < oids.length; i++) {
			pkIds[i] = oids[i] instanceof DynamicObject ? ((DynamicObject) oids[i]).getPkValue() : oids[i];
		}
		try {
			// Data sync is sent only inside a transaction and only when both the table and the
			// entity number are registered; any failure here is logged, so the completed delete
			// still returns its count.
			if (DtsAccountPower.isAccountDtsEnable() && isInTx) {
				String tableName = getDataEntityTypeMap().getDbTable().getName();
				String entityNumber = getDataEntityTypeMap().getName();
				if (DataSyncAgent.checkTable(tableName) && DataSyncAgent.checkEntity(entityNumber)) {
					DeleteDataSyncValue value = new DeleteDataSyncValue(tableName, entityNumber);
					value.setOids(pkIds);
					value.setCount(pkIds.length);
					DataSyncAgent.get().send(dbRoute, OperationType.DELETE, value);
				}
			}
		} catch (Exception e) {
			log.error("Dts analyze error!type=delete,tables=" + this.getDatabase().getTables() + ",pkIds=" + pkIds, e);
		}

		// The delete event fires after the rows are gone, with the same key array the sync message
		// used.
		eventService.sendDeleteEvent(pkIds, this.getDatabase(), this._dataEntityType);
		return c;
	}

	/**
	 * Resolves a property path from the root type map through PathSelector; it succeeds only when
	 * the path ends on a table mapping, and otherwise leaves table null or sets the error message.
	 */
	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
		Object mapping = null;
		PathSelector<DataEntityTypeMap, Object> start = new DataEntityTypeSelector(this.getDataEntityTypeMap());

		final RefObject<Object> mappingRef = new RefObject<Object>(mapping);
		boolean b = PathSelector.TryGetMaping(start, path, mappingRef, errorMessage);
		mapping = mappingRef.argvalue;

		if (b) {
			table.argvalue = (DbMetadataTable) (mapping instanceof DbMetadataTable ? mapping : null);
			if (table.argvalue == null) {
				errorMessage.argvalue = "TODO";
				return false;
			}
			else {
				return true;
			}
		}
		else {
			table.argvalue = null;
			return false;
		}
	}

	/**
	 * Same path walk as tryGetTableMaping, but success requires the path to end on a column
	 * mapping.
	 */
	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage) {
		Object mapping = null;
		PathSelector<DataEntityTypeMap, Object> start = new DataEntityTypeSelector(this.getDataEntityTypeMap());

		final RefObject<Object> mappingRef = new RefObject<Object>(mapping);
		boolean b = PathSelector.TryGetMaping(start, path, mappingRef, errorMessage);
		mapping = mappingRef.argvalue;

		if (b) {
			column.argvalue = (DbMetadataColumn) (mapping instanceof DbMetadataColumn ? mapping : null);
			if (column.argvalue == null) {
				errorMessage.argvalue = "TODO";
				return false;
			}
			else {
				return true;
			}
		}
		else {
			column.argvalue = null;
			return false;
		}
	}

	@Override
	public void save(Object dataEntity) {
		save(new Object[] { dataEntity });
	}

	@Override
	public void save(Object[] dataEntities) {
		save(dataEntities, true);
	}

	/**
	 * Saves in one required transaction. The commit listener is registered before any write, so
	 * snapshots and dirty flags are refreshed in onCommitted, after the transaction commits, and
	 * not while the writes are still open.
	 */
	@Override
	public void save(final Object[] dataEntities, final boolean commitSnapData) {
		if (dataEntities == null)
			throw new IllegalArgumentException("dataEntities");

		// The limit is checked against the array length, nulls included, before any work starts.
		if (dataEntities.length > maxObjects)
			throw new OrmException("DataManagerImplement.save", BosRes.get("bos-ormengine", "DataManagerImplement_3",
					"单次保存的数据量超过系统参数'orm_maxobjects'定义的最大限制，限制数量{0}", maxObjects));

		// 判断是否都加载了完整数据
		this.checkDataLoaded(dataEntities);

		String name = getDataEntityType().getExtendName() + ".save";
		try (TXHandle h = TX.required(name)) {
			try {
				if (commitSnapData) {
					TX.addCommitListener(new CommitListener() {
						@Override
						public void onCommitted() {
							DataManagerImplement.this.commitSnapData(dataEntities);
						}
					});
				}

				// Cleared so batches from an earlier save on this instance are not carried into
				// this save, its event or its commit listener.
				sds = null;
				AutoBatchExecute(dataEntities, new IFunction<Object[], Object[]>() {
					@Override
					public Object[] apply(Object[] idsPart) {
						return DataManagerImplement.this.SavePrivate(idsPart);
					}
				});

				eventService.sendSaveEvent(sds, this._dataEntityType);
			}
			catch (Exception e) {
				// Any failure marks the transaction for rollback; KDException and OrmException
				// pass through unchanged, and an SQLException is wrapped with its SQL state in the
				// message.
				h.markRollback();

				if (e instanceof KDException) {
					throw (KDException) e;
				}
				if (e instanceof OrmException) {
					throw (OrmException) e;
				}
				else if (e instanceof SQLException) {
					throw new KDException(e, BosErrorCode.sQL,
							String.format("Error:%s. sql:%s", e.getMessage(), ((SQLException) e).getSQLState()));
				}
				else {
					throw e;
				}
			}
		}
	}

	/// <summary>
	/// 保存实体
	/// </summary>
	/// <param name="dataEntities">需要保存的实体集合</param>
	@Override
	public void update(Object[] dataEntities) {
		if (dataEntities == null) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataManagerImplement_4", "ORM: 保存对象不能为空！"));
		}

		if (dataEntities.length == 0) {
			return;
		}

		// 判断是否都加载了完整数据
		this.checkDataLoaded(dataEntities);

		// Marks every entity and child as not loaded from the database and clears the primary-key
		// dirty flags, so the simple-property step treats DynamicObjects as new and writes all
		// their values, defaults included.
		setEntityFromDB(dataEntities, this.getDataEntityTypeMap());

		SaveDataSet dataSet = new SaveDataSet();
		entitiesToPrivacyData(dataEntities, this.getDataEntityTypeMap());
		this.EntitiesToDataSet(this.AddNewSaveTable(dataEntities, null, this.getDataEntityTypeMap(), dataSet),
				dataEntities, dataSet, this.getDataEntityTypeMap(), false);
		// Unlike SavePrivate, the snapshot is first rewritten from the data set just built and
		// only then read by EntitiesToSnapshot, so analyseRows works on the rows this call
		// produced. This path has no batching, no transaction of its own and no commitSnapData.
		this.SetEntitySnapshotSave(dataEntities, dataSet);

		PkSnapshotSet s = this.EntitiesToSnapshot(dataEntities, this.getDatabase(), this.getDataEntityTypeMap());
		dataSet.analyseRows(s);
		this.SaveDataSet(dataSet);

		eventService.sendSaveEvent(dataSet, this.getDataEntityType());
	}

	/**
	 * 检查实体的分录数据是否已完整加载
	 * @param dataEntities
	 */
	void checkDataLoaded(Object[] dataEntities) {
		// The check is on unless the system property orm.checkdataload.enable holds something
		// other than true.
		String config = System.getProperty("orm.checkdataload.enable", "true");
		if (!"true".equals(config)) {
			return;
		}
		// Only the first entity is inspected, and only when it is a DynamicObject that carries a
		// snapshot.
		if (dataEntities.length == 0 || !(dataEntities[0] instanceof DynamicObject)) {
			return;
		}
		// 检测到数据不完整，要求使用getModel().getDataEntity(true)加载完整数据后再执行保存操作
		DynamicObject data = (DynamicObject) dataEntities[0];
		PkSnapshotSet pkSnapshotSet = data.getDataEntityState().getPkSnapshotSet();
		if (pkSnapshotSet == null)
			return;

		// Maps each collection item type alias, lower-cased, to its collection property, so
		// snapshot table names can be matched without regard to case.
		Map<String, IDataEntityProperty> colTypes = new HashMap<String, IDataEntityProperty>(16);
		for (IDataEntityProperty property : this._dataEntityType.getProperties()) {
			if (property instanceof DynamicCollectionProperty) {
				DynamicObjectType itemPropertyType = ((DynamicCollectionProperty) property)
						.getDynamicCollectionItemPropertyType();
				if (StringUtils.isNotBlank(itemPropertyType.getAlias()))
					colTypes.put(itemPropertyType.getAlias().toLowerCase(), property);
			}
		}

		List<PkSnapshot> snapshots = pkSnapshotSet.Snapshots;
		if (snapshots == null || snapshots.isEmpty())
			return;

		for (PkSnapshot snapshot : snapshots) {
			if (snapshot.Oids == null)
				continue;

			// A table snapshot that recorded keys but is not marked loaded, while the matching
			// collection is null or empty, means the rows exist in the database but were never
			// read into memory, so the save is refused.
			if (snapshot.isLoaded())
				continue;

			IDataEntityProperty property = colTypes.get(snapshot.TableName.toLowerCase());

			if (property != null) {
				DynamicObjectCollection rows = (DynamicObjectCollection) property.getValueFast(data);
				if (rows == null || rows.isEmpty())
					throw new OrmException("checkDataLoaded", BosRes.get("bos-ormengine", "SaveDataTable_2",
							"侦测到数据{0}不完整,请使用getModel().getDataEntity(true)加载完整数据后再执行保存操作。", snapshot.TableName));
			}
		}
	}

	/**
	 * 将实体及其子实体标记为非数据库加载状态，并清除主键的脏标记
	 * @param dataEntities
	 * @param dataEntityTypeMap
	 */
	private void setEntityFromDB(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		IDataEntityType dtType = dataEntityTypeMap.getDataEntityType();
		ISimpleProperty primaryKey = dtType.getPrimaryKey();
		for (int i = 0; i < dataEntities.length; i++) {
			if ((dataEntities[i] == null))
				continue;

			Object dataEntity = dataEntities[i];
			dtType.setFromDatabase(dataEntity, false);
			primaryKey.setDirty(dataEntity, false);
		}

		// Complex values keep their parents' positions, with null where the parent is null, while
		// collection items are flattened across all parents; both recurse with the child type map.
		for (ComplexPropertyMap cpxMap : dataEntityTypeMap.getComplexProperties()) {
			Object[] newDataEntities = new Object[dataEntities.length];
			IComplexProperty cpx = (IComplexProperty) cpxMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				newDataEntities[i] = cpx.getValueFast(dataEntity);
			}
			setEntityFromDB(newDataEntities, cpxMap.getComplexPropertyTypeMap());
		}
		for (CollectionPropertyMap colpMap : dataEntityTypeMap.getCollectionProperties()) {
			List<Object> newEntitiesList = new ArrayList<Object>(16);
			ICollectionProperty colp = (ICollectionProperty) colpMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				Object olist = colp.getValueFast(dataEntity);
				if (olist != null) {
					List<?> list = (List<?>) olist;
					newEntitiesList.addAll(list);
				}
			}

			setEntityFromDB(newEntitiesList.toArray(), colpMap.getCollectionItemPropertyTypeMap());
		}
	}

	/**
	 * Handles one batch from AutoBatchExecute. The snapshot is taken before privacy data and rows
	 * are built, so analyseRows receives the keys as they stood before this save; the empty array
	 * returned only satisfies the batching function.
	 */
	private Object[] SavePrivate(Object[] dataEntities) {
		if (dataEntities == null) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataManagerImplement_4", "ORM: 保存对象不能为空！"));
		}

		if (dataEntities.length == 0) {
			return EmptyObjectArray;
		}

		SaveDataSet dataSet = new SaveDataSet();

		PkSnapshotSet s = this.EntitiesToSnapshot(dataEntities, this.getDatabase(), this.getDataEntityTypeMap());

		entitiesToPrivacyData(dataEntities, this.getDataEntityTypeMap());

		this.EntitiesToDataSet(this.AddNewSaveTable(dataEntities, null, this.getDataEntityTypeMap(), dataSet),
				dataEntities,
				dataSet, this.getDataEntityTypeMap(), false);

		dataSet.analyseRows(s);
		this.SaveDataSet(dataSet);
		// sds gathers every batch of the save, for commitSnapData and the save event.
		sds = sds == null ? dataSet : sds.addBatch(dataSet);
		return EmptyObjectArray;
	}

	/**
	 * After a save, sds already holds the written rows; called on its own, it rebuilds a data set
	 * with default values included. It then marks the graph as loaded from the database, empties
	 * collection delete lists and stores new key snapshots.
	 */
	@Override
	public void commitSnapData(Object[] dataEntities) {
		if (dataEntities == null) {
			return;
		}
		SaveDataSet dataSet;
		if (sds == null) {
			dataSet = new SaveDataSet();
			this.EntitiesToDataSet(this.AddNewSaveTable(dataEntities, null, this.getDataEntityTypeMap(), dataSet),
					dataEntities,
					dataSet, this.getDataEntityTypeMap(), true);
		}
		else {
			dataSet = sds;
		}

		this.ClearEntityDirty(dataEntities, this.getDataEntityTypeMap());
		this.SetEntitySnapshotSave(dataEntities, dataSet);
	}

	/**
	 * A single entity returns its own snapshot. For several, every entity's per-table keys are
	 * merged into one set with a slot per database table in table order; entities without a
	 * snapshot are skipped and query objects are rejected.
	 */
	private PkSnapshotSet EntitiesToSnapshot(Object[] dataEntities, DbMetadataDatabase database,
			DataEntityTypeMap dataEntityTypeMap) {
		IDataEntityType dt = dataEntityTypeMap.getDataEntityType();
		if (dataEntities.length == 1) {
			return dt.getPkSnapshot(dataEntities[0]);
		}
		else {
			int tableCount = database.getTables().size();

			RuntimePkSnapshotSet runtimeSet = new RuntimePkSnapshotSet();
			runtimeSet.PkSnapshotSet = new PkSnapshotSet();
			runtimeSet.Tables = new RuntimePkSnapshot[tableCount];

			PkSnapshotSet snapshotSetTemp = null;
			for (int i = 0; i < tableCount; i++) {
				PkSnapshot tableSnapshot = new PkSnapshot();
				tableSnapshot.TableName = database.getTables().get(i).getName();
				runtimeSet.PkSnapshotSet.Snapshots.add(tableSnapshot);
				runtimeSet.Tables[i] = new RuntimePkSnapshot(tableSnapshot);
			}

			for (int rowIndex = 0; rowIndex < dataEntities.length; rowIndex++) {
				// get entity pk value
				Object dataentity = dataEntities[rowIndex];
				Object pk = dt.getPrimaryKey().getValue(dataentity);
				// init snapshot
				snapshotSetTemp = dt.getPkSnapshot(dataentity);
				if (snapshotSetTemp == null)
					continue;
				if (dt.isQueryObj(dataentity)) {
					throw new OrmException("DataManagerImplement.save",
							BosRes.get("bos-ormengine", "DataManagerImplement_5",
									"传入的对象为查询对象，不支持保存操作!"));
				}

				for (PkSnapshot item : snapshotSetTemp.Snapshots) {
					if (item.Oids == null)
						continue;

					int index = this.FindIndexOfDatabase(database, item.TableName);

					// Keys are appended entity by entity, so a merged slot holds the rows of all
					// entities for that table.
					for (Object id : item.Oids) {
						runtimeSet.Tables[index].Oids.add(id);
					}

					DbMetadataTable tableScheme = database.getTables().getItem(item.TableName);
					//  分录表则为每行记录对应的父实体id
					if (tableScheme.getSeq() != null) {
						// One root key is added per row key, so parentIds stays index-aligned with
						// Oids for entry tables.
						for (Object id : item.Oids) {
							runtimeSet.Tables[index].parentIds.add(pk);
						}
					}
				}
			}

			runtimeSet.complete();
			return runtimeSet.PkSnapshotSet;
		}
	}

	/**
	 * Exact, case-sensitive name match over the database tables; a missing table is reported as a
	 * metadata error.
	 */
	private int FindIndexOfDatabase(DbMetadataDatabase Database, String tableName) {
		DbMetadataTableCollection tables = Database.getTables();
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).getName().equals(tableName))
				return i;
		}
		throw new ORMDesignException("01",
				BosRes.get("bos-ormengine", "DataManagerImplement_6",
						"ORM引擎保存实体时,从表结构[{0}]中查找表[{1}]失败，表[{1}]不存在！",
						Database.getName(), tableName));
	}

	
	/**
	 *  将加密字段的数据交给隐私数据服务保存
	 * @param dataEntities
	 * @param dataEntityTypeMap
	 */
	private void entitiesToPrivacyData(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		// Hands encrypted-field values to each privacy property's data service, children first:
		// complex values keep their parents' positions, and each parent's collection is processed
		// in its own recursive call.
		if (dataEntities.length == 0)
			return;

		IDataEntityType dt = dataEntityTypeMap.getDataEntityType();
		List<IPrivacyProperty> privacyProperties = new ArrayList<IPrivacyProperty>(16);

		for (SimplePropertyMap splMap : dataEntityTypeMap.getSimpleProperties()) {
			IDataEntityProperty sp = splMap.getDataEntityProperty();
			if (sp instanceof IPrivacyProperty) {
				privacyProperties.add((IPrivacyProperty) sp);
			}
		}

		for (ComplexPropertyMap cpxPropMap : dataEntityTypeMap.getComplexProperties()) {
			List<Object> list = new ArrayList<Object>(16);
			IDataEntityProperty cpxPropType = cpxPropMap.getDataEntityProperty();
			for (Object obj : dataEntities) {
				list.add(cpxPropType.getValue(obj));
			}
			entitiesToPrivacyData(list.toArray(new Object[list.size()]), cpxPropMap.getComplexPropertyTypeMap());

		}

		for (CollectionPropertyMap colPropMap : dataEntityTypeMap.getCollectionProperties()) {
			ICollectionProperty colp = (ICollectionProperty) colPropMap.getDataEntityProperty();
			for (Object obj : dataEntities) {
				List<?> list = (List<?>) colp.getValue(obj);
				entitiesToPrivacyData(list.toArray(new Object[list.size()]),
						colPropMap.getCollectionItemPropertyTypeMap());
			}
		}

		DataEntityPropertyCollection properties = dt.getProperties();
		Map<String, IDataEntityProperty> simpleProperties = new HashMap<String, IDataEntityProperty>(16);
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof ISimpleProperty) {
				simpleProperties.put(prop.getName(), prop);
			}
		}

		// Each privacy property is paired with the simple property whose name equals its original
		// key; when no name matches, null is passed as the original property.
		for (IPrivacyProperty privacyProperty : privacyProperties) {
			String controlFieldKey = privacyProperty.getOriginalPropKey();
			IDataEntityProperty originalProperty = simpleProperties.get(controlFieldKey);
			IPrivacyDataService pds = privacyProperty.getPrivacyDataService();
			if (pds != null) {
				pds.savePrivacyData(originalProperty, privacyProperty, dataEntities);
			}
		}

	}

	/**
	 * Appends a SaveDataTable for the map's table with one SaveRow per entity in array order, so
	 * row i always belongs to entities[i]; callers add the root table first, making it index 0 of
	 * the data set.
	 */
	private SaveDataTable AddNewSaveTable(Object[] dataEntities, IColumnValuePair[] parentOids,
			DataEntityTypeMap dataEntityTypeMap, SaveDataSet dataSet) {
		DbMetadataTable tableSchema = dataEntityTypeMap.getDbTable();
		DbMetadataColumn pkColumn = tableSchema.getPrimaryKey();
		SimplePropertyMap versionMap = dataEntityTypeMap.getVersionProperty();

		SaveDataTable result = new SaveDataTable(tableSchema, dataEntities.length);
		ISimpleProperty pk = dataEntityTypeMap.getDataEntityType().getPrimaryKey();
		ISaveMetaRow[] rows = result.getSaveRows();
		SaveRow saveRow;
		for (int i = 0; i < dataEntities.length; i++) {
			saveRow = new SaveRow();
			// Types without a primary key get rows that carry no oid pair.
			if (pk != null) {

				saveRow.setOid(new SyncColumnValuePair(pkColumn, pk, dataEntities[i]));
			}
			rows[i] = saveRow;
		}

		if (tableSchema.isLocale()) {
			// Locale tables take the language of each row from the localeid property of its
			// entity.
			IDataEntityProperty localeProp = dataEntityTypeMap.getDataEntityType().getProperties().get("localeid");
			for (int i = 0; i < dataEntities.length; i++) {
				rows[i].setLocale(new SimpleColumnValuePair(tableSchema.getLocaleColumn(),
						localeProp.getValueFast(dataEntities[i])));
			}
		}

		if (versionMap != null) {
			DbMetadataColumn versionColumn = versionMap.getDbColumn();
			ISimpleProperty versionProperty = (ISimpleProperty) versionMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				rows[i].setVersion(new SyncColumnValuePair(versionColumn, versionProperty, dataEntities[i]));
			}
		}
		// 设置父表主键
		if (parentOids != null && parentOids.length > 0) {
			// A single parent oid is shared by every row and recorded on the table, where
			// SaveDataSet reads it for sharding hints; otherwise parentOids must be index-aligned
			// with dataEntities.
			if (parentOids.length == 1) {
				for (int i = 0; i < dataEntities.length; i++) {
					rows[i].setParentOid(parentOids[0]);
				}
				result.setParentOid(parentOids[0]);
			}
			else {
				for (int i = 0; i < dataEntities.length; i++) {
					rows[i].setParentOid(parentOids[i]);
				}
			}
		}

		dataSet.getTables().add(result);
		return result;
	}

	/**
	 * Fills a table's rows and recurses depth-first: complex properties first, then the simple
	 * values of this table, then collections. Tables are thus added as root, complex tables, then
	 * entry tables, each followed by its own descendants.
	 */
	private void EntitiesToDataSet(SaveDataTable table, Object[] dataEntities, SaveDataSet dataSet,
			DataEntityTypeMap dataEntityTypeMap, boolean includeDefaultValue) {
		for (ComplexPropertyMap cpxMap : dataEntityTypeMap.getComplexProperties()) {
			Object[] newDataEntities = new Object[dataEntities.length];
			IComplexProperty cpx = (IComplexProperty) cpxMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				newDataEntities[i] = cpx.getValueFast(dataEntity);

				// The reference id property receives the complex value's primary key, so the
				// parent row stores the link.
				if ((newDataEntities[i] != null) && (cpxMap.getRefIdProperty() != null))
					cpxMap.getRefIdProperty().setValueFast(dataEntity,
							cpx.getComplexType().getPrimaryKey().getValueFast(newDataEntities[i]));
			}

			SaveDataTable newTable = this.AddNewSaveTable(newDataEntities, null,
					cpxMap.getComplexPropertyTypeMap(), dataSet);

			this.EntitiesToDataSet(newTable, newDataEntities, dataSet, cpxMap.getComplexPropertyTypeMap(),
					includeDefaultValue);
		}

		this.EntitiesToDataSetForSimpleProperty(table, dataEntities, dataSet, dataEntityTypeMap, includeDefaultValue);

		for (CollectionPropertyMap colpMap : dataEntityTypeMap.getCollectionProperties()) {
			List<Object> newEntitiesList = new ArrayList<Object>(16);
			ArrayList<IColumnValuePair> parentOidList = new ArrayList<IColumnValuePair>(2);
			ICollectionProperty colp = (ICollectionProperty) colpMap.getDataEntityProperty();
			Map<Object, EntryInfo> mapEntryInfo = new HashMap<Object, EntryInfo>();

			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				// Row i of the parent table belongs to dataEntities[i], so its oid is the parent
				// key of this entity's items.
				IColumnValuePair oid = table.getSaveRows()[i].getOid();

				List<?> list = (List<?>) colp.getValueFast(dataEntity);
				if (list != null) {
					EntryInfo entryInfo = colp.getEntryInfo(dataEntity);
					// Paged entries need their total row count adjusted to the rows now held. With
					// rowCount 50, page size 20 and start 20, the page is not last since 40 is
					// below 50, so 22 current rows give 50 + 22 - 20 = 52. With start 40 the page
					// is last, and 12 rows give 40 + 12 = 52.
					if (entryInfo != null && entryInfo.getRowCount() != null
							&& entryInfo.getRowCount() > entryInfo.getPageSize()) {
						// 重新计算分录总行数
						if ((entryInfo.getStartRowIndex() + entryInfo.getPageSize()) >= entryInfo.getRowCount()) {
							// 最后一分页
							entryInfo.setRowCount(entryInfo.getStartRowIndex() + list.size());
						}
						else {
                            entryInfo.setRowCount(
									entryInfo.getRowCount() + list.size() - entryInfo.getPageSize());
						}
						// The page size becomes the number of rows now held, and the adjusted info
						// is kept per parent key for the child table.
						entryInfo.setPageSize(list.size());
						mapEntryInfo.put(oid.getValue(), entryInfo);
					}
					newEntitiesList.addAll(list);

					// With one parent a single oid is passed, which AddNewSaveTable shares across
					// all child rows; otherwise one oid is added per item to keep positions
					// aligned.
					if (dataEntities.length == 1)
						parentOidList.add(oid);
					else {
						for (Object obj : list) {
							parentOidList.add(oid);
						}
					}
				}
			}

			SaveDataTable newTable = this.AddNewSaveTable(newEntitiesList.toArray(),
					parentOidList.toArray(new IColumnValuePair[0]),
					colpMap.getCollectionItemPropertyTypeMap(), dataSet);
			if (mapEntryInfo.size() > 0)
				newTable.setEntryInfo(mapEntryInfo);
			this.EntitiesToDataSet(newTable, newEntitiesList.toArray(), dataSet,
					colpMap.getCollectionItemPropertyTypeMap(), includeDefaultValue);
		}

	}

	/**
	 * Builds each row's dirty column values. A DynamicObject not loaded from the database counts
	 * as new, so all properties including defaults are written and the modifier rules for new
	 * objects apply.
	 */
	private void EntitiesToDataSetForSimpleProperty(SaveDataTable table, Object[] dataEntities, SaveDataSet dataSet,
			DataEntityTypeMap dataEntityTypeMap, boolean includeDefaultValue) {
		IDataEntityType dtType = dataEntityTypeMap.getDataEntityType();
		ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> outputList = GetOutputList(dataEntityTypeMap);

		ISaveMetaRow[] saveRows = table.getSaveRows();
		for (int i = 0; i < dataEntities.length; i++) {
			Object dataEntity = dataEntities[i];
			if ((dataEntity == null))
				continue;
			boolean hasDirtyProperty = false;

			List<IColumnValuePair> dirtyValues = saveRows[i].getDirtyValues();

            //是否强制更新
            boolean includehasDefault = includeDefaultValue;
            boolean isNewObj = false;

            DynamicObject obj = (dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity) : null);
            if (obj != null) {
                //does not loading from database, is new object
                if (!obj.getDataEntityState().getFromDatabase()) {
                    includehasDefault = true;
                    isNewObj = true;
                }
            }

			List<IDataEntityProperty> listProperty = dtType.getDirtyProperties(dataEntity, includehasDefault);
			Set<String> pset = new HashSet<String>(listProperty.size());
			//获取将要保存的属性列表
			for (IDataEntityProperty dp : listProperty) {
				pset.add(dp.getName().toLowerCase());
			}
			// addModifyProps may append the modify-time and modifier properties to the list, so
			// they are written even when they were not dirty.
			addModifyProps(dtType, listProperty, pset, isNewObj);

			for (IDataEntityProperty dp : listProperty) {
				// A complex property ignored for saving is replaced by its simple property named
				// after it plus _id, for example customer becomes customer_id, holding the
				// referenced primary key. pset.add returns false when that id property was already
				// dirty, so it is written once.
				boolean ignore = ORMUtil.isDbIgnoreForSave(dp);
				if (ignore) {
					if (dp instanceof IComplexProperty) {
						String refId = dp.getName().toLowerCase() + "_id";
						if (pset.add(refId) && dtType.getProperties().containsKey(refId)) {
							ignore = false;
							Object value = dp.getValue(dataEntity);
							if (value instanceof DynamicObject) {
								value = ((DynamicObject) value).getPkValue();
							}
							dp = dtType.getProperties().get(refId);
							dp.setValueFast(dataEntity, value);
						}
					}
				}
				else if (dp instanceof ISimpleProperty) {
					// 加密字段不再直接写入数据库
					if (((ISimpleProperty) dp).getPrivacyType() != 0L) {
						ignore = true;
					}
				}
				if (ignore) {
					continue;
				}
				int ordinal = dp.getOrdinal();
				// Properties with no mapping for their ordinal are skipped and do not count as
				// dirty.
				Object propertyMap = dataEntityTypeMap.GetPropertyMapByOrdinal(ordinal);
				if (propertyMap != null) {
					hasDirtyProperty = true;
					if (dp instanceof ILocaleProperty) {
						DbMetadataColumn dbColumn = ((SimplePropertyMap) propertyMap).getDbColumn();
						// Locale properties write only their GLang value into the main table
						// column.
						Object lc = ((ILocaleString) dp.getValueFast(dataEntity)).get("GLang");
						SimpleColumnValuePair dirtyValue = new SimpleColumnValuePair(dbColumn, lc);

						dirtyValues.add(dirtyValue);
					}
					else if (dp instanceof ISimpleProperty) {
						DbMetadataColumn dbColumn = ((SimplePropertyMap) propertyMap).getDbColumn();

						// The save value depends on the option and on the row's operation type.
						Object v = ((ISimpleProperty) dp).getSaveValue(dataEntity, option,
								saveRows[i].getOperate());
						SimpleColumnValuePair dirtyValue = new SimpleColumnValuePair(dbColumn, v);
						dirtyValues.add(dirtyValue);
						// 按系统参数决定是否同时写入加密字段的原始值列
						if (((ISimpleProperty) dp).isEncrypt() && this.saveOriginalData4Encryption) {
							// The plain column name is the encrypted column name cut at its last
							// _enp, so a column fmobile_enp also writes fmobile with the same
							// value, on a cloned column with encryption switched off.
							String originName = dbColumn.getName().substring(0,
									dbColumn.getName().lastIndexOf("_enp"));
							DbMetadataColumn originDbColumn = dbColumn.clone(originName, dbColumn.getEnableNull());
							originDbColumn.setEncrypt(false);
							SimpleColumnValuePair originDirtyValue = new SimpleColumnValuePair(originDbColumn, v);
							dirtyValues.add(originDirtyValue);
						}
					}
					else if (dp instanceof IComplexProperty) {
						Object cpxEntity = dp.getValueFast(dataEntity);
						ComplexPropertyMap cpxMap = (ComplexPropertyMap) propertyMap;
						// A writable complex value is only marked dirty on its own type; no column
						// is written for it here.
						if (!((IComplexProperty) cpxMap.getDataEntityProperty()).getReadOnly()
								&& (cpxEntity != null)) {
							cpxMap.getComplexPropertyTypeMap().getDataEntityType()
									.setDirty(cpxEntity, true);
						}
					}
				}
			}

			// Auto-sync columns are attached as output values only to rows that wrote at least one
			// column.
			if (hasDirtyProperty && outputList.size() > 0) {
				List<IColumnValuePair> list = new ArrayList<IColumnValuePair>(outputList.size());
				saveRows[i].setOutputValues(list);
				for (Tuple<DbMetadataColumn, ISimpleProperty> outputItem : outputList) {
					list.add(new SyncColumnValuePair(outputItem.item1,
							outputItem.item2, dataEntity));
				}
			}
		}
	}

	/**
	 * Appends modify time and modifier only when the global switch and updateModify are both on.
	 * The modify time is added when it is not already in pset; the modifier's name is also added
	 * to pset.
	 */
	private void addModifyProps(IDataEntityType dtType,List<IDataEntityProperty> listProperty,Set<String> pset,boolean isNewObj) {
		if (!DynamicObjectParamUtils.isEnableUpdateModify()) {
			//不执行反更新操作
			return;
		}
		if (!updateModify) {
			return;
		}
		boolean isAddModifyTime = isAddModifyTime(dtType,listProperty);
		boolean isAddmodifier = isAddModifier(dtType,listProperty,isNewObj);
		if (isAddModifyTime) {
			IModifyTimeProperty mtp = dtType.getModifyTimeProperty();
			if (mtp != null && !pset.contains(mtp.getName().toLowerCase())) {
				listProperty.add(mtp);
			}
		}
		if (isAddmodifier) {
			IModifierProperty mp = dtType.getModifierProperty();
			if (mp != null && mp.getName() != null && !pset.contains(mp.getName().toLowerCase())) {
				listProperty.add(mp);
				pset.add(mp.getName().toLowerCase());
			}
		}
	}

	/**
	 * Root types always get the modify time; child types get it only when they have dirty
	 * properties.
	 */
	private boolean isAddModifyTime (IDataEntityType dtType,List<IDataEntityProperty> listProperty) {
		Boolean isAdd = false;
		//子实体
		if (dtType != null && dtType.getParent() != null) {
			if (!listProperty.isEmpty()) {
				isAdd = true;
			}
		} else {
			//单据头
			isAdd = true;
		}
		return isAdd;
	}

	/**
	 * Returns false for new objects unless enableUpdateModifierNew is set, and for operateKey
	 * audit unless enableUpdateModifierAudit is set. Otherwise a root gets the modifier when its
	 * type forces it or it has dirty properties, and a child only when it has dirty properties.
	 */
	private boolean isAddModifier (IDataEntityType dtType,List<IDataEntityProperty> listProperty,boolean isNewObj) {
		Boolean isAdd = false;
		//参数控制新建时是否反更新修改人
		if (isNewObj && !enableUpdateModifierNew) {
			return isAdd;
		}
		//参数控制审核时是否反更新修改人
		if (StringUtils.isNotBlank(operateKey) && "audit".equals(operateKey) && !enableUpdateModifierAudit) {
			return isAdd;
		}
		if (dtType.getParent() == null) {
			if (dtType.isForceUpdateModifier()) {
				isAdd = true;
			} else if (!listProperty.isEmpty()) {
				isAdd = true;
			}
		} else if (!listProperty.isEmpty()) {
			isAdd = true;
		}
		return isAdd;
	}

	/**
	 * Collects the simple mappings whose column AutoSync is not Never; these become each written
	 * row's output values.
	 */
	private ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> GetOutputList(DataEntityTypeMap dataEntityTypeMap) {
		ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> outputList = new ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>>(
				dataEntityTypeMap.getSimpleProperties().size());
		for (SimplePropertyMap dp : dataEntityTypeMap.getSimpleProperties()) {
			if (dp.getDbColumn().getAutoSync() != AutoSync.Never) {
				outputList
						.add(Tuple.<DbMetadataColumn, ISimpleProperty> create(dp.getDbColumn(),
								(ISimpleProperty) dp.getDataEntityProperty()));
			}
		}
		return outputList;
	}

	private static final IColumnValuePair[] EmptyColumnValuePairArray = new IColumnValuePair[0];

	/**
	 * Runs before any SQL so the written columns hold only defaults. For each table it moves
	 * encrypted values out of the dirty lists into a map keyed by row key and column, which
	 * saveDataSetToPrivacyData later hands to the store service.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> clearPrivacyColumnValue(SaveDataSet dataSet) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyMap();
		}
		Map<String, Object> result = new HashMap<String, Object>();
		boolean isMultilanguage = false;
		Set<String> encryptFields = null;
		String tableName = "";
		for (Iterator iterator = dataSet.getTables().iterator(); iterator.hasNext();) {
			ISaveDataTable table = (ISaveDataTable) iterator.next();
			DbMetadataTable tableInfo = table.getSchema();
			DataEntityTypeMap dataEntityTypeMap = tableInfo.getDataEntityTypeMap();
			IDataEntityType dataEntityType = dataEntityTypeMap.getDataEntityType();
			if (dataEntityType.getParent() != null) {
				isMultilanguage = ORMConfiguration.isMultiLangDataEntityType(dataEntityType);
			}
			if (isMultilanguage) {
				// 多语表按父实体的表取加密字段
				tableName = dataEntityType.getParent().getAlias();
				encryptFields = new HashSet<String>(PrivacyDataCenterManager.getEncryptService().getEncryptFields(tableName));
			}
			else {
				// Ordinary tables combine the encrypted fields of the table itself and of each
				// extension table named after the table, an underscore and the group.
				tableName = table.getSchema().getName();
				encryptFields = new HashSet<>(PrivacyDataCenterManager.getEncryptService().getEncryptFields(tableName));
				for (Tuple<String, DbMetadataColumn[]> tuple : table.getSchema().getColumnsByTableGroup()) {
					if(StringUtils.isEmpty(tuple.item1)) {
						continue;
					}
					Set<String> tmpSet = PrivacyDataCenterManager.getEncryptService().getEncryptFields(tableName + "_" + tuple.item1);
					if(tmpSet != null && tmpSet.size() > 0) {
						if(encryptFields.isEmpty()) {
							encryptFields = Sets.newHashSet();
						}
						encryptFields.addAll(tmpSet);
					}
				} 
			}
			// Tables without encrypted fields keep their values untouched.
			if (encryptFields.isEmpty()) {
				continue;
			}
			if (table.getSaveRows() != null) {
				for (int i = 0; i < table.getSaveRows().length; i++) {
					ISaveMetaRow saveRow = table.getSaveRows()[i];
					List<IColumnValuePair> dirtyVals = saveRow.getDirtyValues();
					
					ListIterator<IColumnValuePair> it = dirtyVals.listIterator();
					
	                IColumnValuePair OidPair = null;
	                String localeId = null;
	                // 多语表以父行主键加语言作为键，非多语表以本行主键作为键
					if (isMultilanguage) {
						OidPair = saveRow.getParentOid();
						localeId =((SyncColumnValuePair) saveRow.getOid()).getDataEntity().getString("localeId");
					}
					else {
						OidPair =saveRow.getOid();
					}	
					while (it.hasNext()) {
						IColumnValuePair valuePair = it.next();
						DbMetadataColumn column = valuePair.getColumn();
						if(column.getName() == null) {
							continue;
						}
						// Keys look like 1001$$fmobile, or 1001$$fmobile$$zh_CN for a multilingual
						// row where 1001 is the parent key; the column value is then reset to the
						// column default.
						String columnName = column.getName().toLowerCase(Locale.ENGLISH);
						if (encryptFields.contains(columnName)) {
							Object value = valuePair.getValue();
							String valKey = OidPair.getValue() + "$$" + columnName;
							if (isMultilanguage) {
								valKey = valKey + "$$" + localeId;
							}
							result.put(valKey, valuePair.getValue());
							// Simple pairs are swapped for a new pair in the list, while other
							// pairs have their value set in place.
							if(valuePair instanceof SimpleColumnValuePair) {
								it.set(new SimpleColumnValuePair(column, column.getDefaultValue()));
							} else {
								valuePair.setValue(column.getDefaultValue());
							}
						}
					}
				}
				
			}
			// 多语表删除的行，记录其父实体和语言
			if (isMultilanguage && table.getDeleteRows() != null && table.getDeleteRows().length > 0) {
				List<Object> oids = new ArrayList<Object>(table.getDeleteRows().length);
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					IDeleteMetaRow row = table.getDeleteRows()[i];
					oids.add(row.getOid());
				}
				// This query runs before commitDbTask deletes these rows, mapping each deleted
				// row's key to a model with the table name, parent business id and locale.
				SqlBuilder sb = new SqlBuilder();
				String fpkid = table.getSchema().getPrimaryKey().getName();
				String fbizid = table.getSchema().getParentRelation().getChildColumn().getName();
				sb.append(String.format("select %s ,flocaleid,%s from %s where ", fbizid, fpkid, table.getSchema().getName()));
				sb.appendIn(fpkid, oids);
				try (DataSet rs = DB.queryDataSet("_savePrivacyData", dbRoute, sb)) {
					if (rs != null) {
						PrivacyDataModel info;
						Row row;
						while (rs.hasNext()) {
							row = rs.next();
							info = new PrivacyDataModel();
							info.setTableName(tableName);
							info.setBizId(row.get(fbizid));
							info.setLocaleId(row.getString("flocaleid"));
							result.put(row.getString(fpkid), info);
						}
					}
				}

			}

		}
		return result;
	}

	/**
	 * Captures privacy values first, queues inserts, updates, deletes and sequence tasks for every
	 * table, runs them all with commitDbTask, then stores the captured privacy data.
	 */
	private void SaveDataSet(SaveDataSet dataSet) {
		Map<String, Object> result = clearPrivacyColumnValue(dataSet);
		OrmDBTasks tasks = new OrmDBTasks(true, dbRoute);

		for (Iterator iterator = dataSet.getTables().iterator(); iterator.hasNext();) {
			ISaveDataTable table = (ISaveDataTable) iterator.next();

			if ((table.getSaveRows() != null)) {
				for (int i = 0; i < table.getSaveRows().length; i++) {
					ISaveMetaRow saveRow = table.getSaveRows()[i];
					// Rows whose operation is neither Insert nor Update produce no insert or
					// update task.
					if (saveRow.getOperate() == RowOperateType.Insert) {
						tasks.insert(table.getSchema(),
								saveRow.getDirtyValues().toArray(new IColumnValuePair[0]),
								saveRow.getOutputValues() == null ? EmptyColumnValuePairArray
										: saveRow.getOutputValues()
										.toArray(new IColumnValuePair[0]),
								saveRow.getOid());
					}
					else if (saveRow.getOperate() == RowOperateType.Update) {
						tasks.update(table, saveRow);
					}
				}
			}

			if ((table.getDeleteRows() != null)) {
				Object[] oids = new Object[table.getDeleteRows().length];
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					oids[i] = table.getDeleteRows()[i].getOid();
				}
				// Delete tasks are routed by the table's shared parent oid or, failing that, by
				// the save rows of the root table at index 0 of the data set.
				List<SqlTask> ts = tasks.delete(table.getSchema(), oids, null);
				ShardingHintContext ctx = null;
				IColumnValuePair parentOid = ((SaveDataTable) table).getParentOid();
				if (parentOid != null) {
					ctx = ShardingHinter.tryHint(parentOid);
				}
				else {
					ISaveDataTable rootTable = dataSet.getTables().get(0);
					ISaveMetaRow[] rootSaveRows = rootTable.getSaveRows();
					if (rootSaveRows != null && rootSaveRows.length > 0) {
						ctx = ShardingHinter.tryHint(rootTable.getSchema().getName(), rootSaveRows);
					}
				}
				if (ctx != null) {
					for (SqlTask t : ts) {
						t.setShardingHintContext(ctx);
					}
				}
			}

			List<ThreeTuple<Object, Object, Integer>> changeRows = table.getChangeRows();
			// Sequence work is needed when rows changed position or were deleted. An option
			// variable orm_formmodeltable_ plus the table name switches to syncing that form-model
			// table instead of updating seq.
			if ((changeRows != null) && (changeRows.size() > 0) || ((table.getDeleteRows() != null)) &&
					(table.getDeleteRows().length > 0)) {
				// 排序字段、排序seq更新任务
				BatchUpdateSeqTask t = null;
				SyncFormModelTableTask sortSeqTask = null;
				String formmodeltable = option.getVariableValue("orm_formmodeltable_" + table.getSchema().getName(), "");
				if (StringUtils.isNotBlank(formmodeltable)) {
					sortSeqTask = tasks.syncFormModelTable(table.getSchema(), formmodeltable, changeRows);
				}
				else if (changeRows != null && changeRows.size() > 0) {
					t = tasks.updateSeq(table.getSchema(), changeRows);
				}
				ShardingHinter.todoTest();
				ShardingHintContext ctx = ShardingHinter.tryHint(((SaveDataTable) table).getParentOid());
				if (ctx != null) {
					if (t != null) {
						t.setShardingHintContext(ctx);
					}
					if (sortSeqTask != null) {
						sortSeqTask.setShardingHintContext(ctx);
					}
				}
			}
		}
		// Privacy data is stored after the table writes, using the values captured before them.
		tasks.commitDbTask();
		this.beforeSaveDataSet(dataSet, result);
	}

	private void beforeSaveDataSet(SaveDataSet dataSet, Map<String, Object> initValues) {
		this.saveDataSetToPrivacyData(dataSet, initValues);
	}

	private void saveDataSetToPrivacyData(SaveDataSet dataSet, Map<String, Object> initValues) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return;
		}
		Map<String, Object> sharding = genShardingIds(dataSet);
		Map<String, String> shardingConfig = (Map<String, String>) sharding.get("shardingConfig");
		List<Object> shardingIds = (List<Object>) sharding.get("shardingIds");
		for (Iterator iterator = dataSet.getTables().iterator(); iterator.hasNext();) {
			ISaveDataTable table = (ISaveDataTable) iterator.next();
			PrivacyDataCenterManager.getStoreService().savePrivacyData(dbRoute, table, shardingConfig.get("tableName"),
					shardingConfig.get("fieldName"), shardingIds, initValues);
		}
	}

	/**
	 * 构建分表规则
	 * @param dataSet
	 * @return
	 */
	private Map<String, Object> genShardingIds(SaveDataSet dataSet) {
		// Takes the table without a parent relation as the sharding table, its primary-key column
		// as field, and the distinct primary keys of its saved entities; a failure while
		// collecting keys is logged and leaves the list partly filled.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> shardingConfig = new HashMap<String, String>();
		List<Object> shardingIds = new ArrayList<Object>();
		result.put("shardingConfig", shardingConfig);
		result.put("shardingIds", shardingIds);

		for (Iterator iterator = dataSet.getTables().iterator(); iterator.hasNext();) {
			ISaveDataTable table = (ISaveDataTable) iterator.next();
			if (table.getSchema().getParentRelation() == null) {
				shardingConfig.put("tableName", table.getSchema().getName());
				shardingConfig.put("fieldName", table.getSchema().getPrimaryKey().getName());
				try {
					ISaveMetaRow[] smrs = table.getSaveRows();
					for (ISaveMetaRow row : smrs) {
						if (row.getOid() != null && row.getOid() instanceof SyncColumnValuePair) {
							DynamicObject dj = ((SyncColumnValuePair) row.getOid()).getDataEntity();
							if (dj != null) {
								Object id = dj.getPkValue();
								if (!shardingIds.contains(id)) {
									shardingIds.add(id);
								}
							}
						}
					}
				}
				catch (Exception e) {
					log.error("shardingids error", e);
				}
			}
		}
		return result;
	}

	/**
	 * Rebuilds the entities' key snapshots from the saved rows, so the next save is analysed
	 * against what is now stored.
	 */
	private void SetEntitySnapshotSave(Object[] entities, ISaveDataSet dataSet) {
		if (entities.length == 0) {
			return;
		}
		// A single entity owns every row, so each table snapshot takes all save-row keys, or null
		// when the table has no rows.
		if (entities.length == 1) {
			IDataEntityType dt = this.getDataEntityTypeMap().getDataEntityType();
			if (dt.getPrimaryKey() != null) {

				PkSnapshotSet pkSnapshotSet = new PkSnapshotSet(dataSet.getTables().size());
				List<PkSnapshot> lstPksnapshot = pkSnapshotSet.Snapshots;
				Object[] Oids = null;
				for (ISaveDataTable itable : dataSet.getTables()) {
					SaveDataTable table = (SaveDataTable) itable;
					if (table.getSaveRows().length > 0) {
						Oids = new Object[table.getSaveRows().length];
						for (int i = 0; i < table.getSaveRows().length; i++) {
							Oids[i] = table.getSaveRows()[i].getOid().getValue();
						}
					}
					else {
						Oids = null;
					}
					PkSnapshot tableSnapshot = new PkSnapshot();
					tableSnapshot.TableName = table.getSchema().getName();
					tableSnapshot.Oids = Oids;
					lstPksnapshot.add(tableSnapshot);
				}
				dt.setPkSnapshot(entities[0], pkSnapshotSet);
			}
		}
		else {
			// For several entities each root row gets its own runtime set, with table slots in
			// data-set order and the root key in slot 0; SetEntitySnapshotSaveEx distributes child
			// rows by parent key, and entities[i] receives the set built from root row i.
			IDataEntityType dt = this.getDataEntityTypeMap().getDataEntityType();
			if (dt.getPrimaryKey() != null) {

				String rootTableName = this.getDataEntityTypeMap().getDbTable().getName();
				ISaveDataTable table = dataSet.getTables().get(rootTableName);
				ISaveMetaRow[] rows = table.getSaveRows();

				RuntimePkSnapshotSet[] runtimeSets = new RuntimePkSnapshotSet[rows.length];
				int tableCount = dataSet.getTables().size();

				HashMap<Object, RuntimePkSnapshotSet> dict = new HashMap<Object, RuntimePkSnapshotSet>();

				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					RuntimePkSnapshotSet runtimeSet = new RuntimePkSnapshotSet();
					runtimeSet.PkSnapshotSet = new PkSnapshotSet();
					runtimeSet.Tables = new RuntimePkSnapshot[tableCount];
					for (int j = 0; j < tableCount; j++) {
						PkSnapshot tableSnapshot = new PkSnapshot();
						tableSnapshot.TableName = dataSet.getTables().get(j).getSchema().getName();
						runtimeSet.PkSnapshotSet.Snapshots.add(tableSnapshot);
						runtimeSet.Tables[j] = new RuntimePkSnapshot(tableSnapshot);
					}

					Object pkOid = rows[rowIndex].getOid().getValue();
					runtimeSet.Tables[0].Oids.add(pkOid);

					dict.put(pkOid, runtimeSet);
					runtimeSets[rowIndex] = runtimeSet;
				}

				for (DbMetadataTable childTable : table.getSchema().getChildTables()) {
					this.SetEntitySnapshotSaveEx(dataSet, dataSet.getTables().get(childTable.getName()),
							dict);
				}

				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					RuntimePkSnapshotSet runtimeSet = runtimeSets[rowIndex];
					for (int j = 0; j < tableCount; j++) {
						runtimeSet.Tables[j].Snapshot.Oids = runtimeSet.Tables[j].Oids.toArray();
					}
					dt.setPkSnapshot(entities[rowIndex], runtimeSets[rowIndex].PkSnapshotSet);
				}
			}
		}
	}

	/**
	 * Adds each row's key to the set of its parent and passes a new key map down to grandchild
	 * tables; rows whose parent key is unknown are skipped.
	 */
	private void SetEntitySnapshotSaveEx(ISaveDataSet dataSet, ISaveDataTable currentTable,
			HashMap<Object, RuntimePkSnapshotSet> pkDict) {
		int tableIndex = this.FindIndexSave(dataSet, currentTable);

		HashMap<Object, RuntimePkSnapshotSet> newPkDict = new HashMap<Object, RuntimePkSnapshotSet>(
				currentTable.getSaveRows().length);

		RuntimePkSnapshotSet snapshotSet;
		for (ISaveMetaRow row : currentTable.getSaveRows()) {
			Object parentOid = row.getParentOid().getValue();
			Object pkOid = row.getOid().getValue();

			snapshotSet = pkDict.get(parentOid);
			if (snapshotSet != null) {
				snapshotSet.Tables[tableIndex].Oids.add(pkOid);
				newPkDict.put(pkOid, snapshotSet);
			}
		}

		for (DbMetadataTable childTable : currentTable.getSchema().getChildTables()) {
			this.SetEntitySnapshotSaveEx(dataSet, dataSet.getTables().get(childTable.getName()),
					newPkDict);
		}
	}

	/**
	 * Matches tables by reference, not by name.
	 */
	private int FindIndexSave(ISaveDataSet dataSet, ISaveDataTable currentTable) {
		for (int i = 0; i < dataSet.getTables().size(); i++) {
			if (dataSet.getTables().get(i) == currentTable)
				return i;
		}
		throw new ORMDesignException("02",
				BosRes.get("bos-ormengine", "DataManagerImplement_7",
						"ORM引擎保存实体时,从表结构中查找表[{0}]失败，表[{0}]不存在！",
						currentTable.getSchema().getName()));
	}

	/**
	 * Marks the graph as loaded from the database and empties each DynamicObjectCollection's
	 * deleted-row list, recursing through complex and collection properties like setEntityFromDB.
	 */
	private void ClearEntityDirty(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		IDataEntityType dtType = dataEntityTypeMap.getDataEntityType();
		for (int i = 0; i < dataEntities.length; i++) {
			if ((dataEntities[i] == null))
				continue;

			Object dataEntity = dataEntities[i];
			dtType.setFromDatabase(dataEntity);
		}

		for (ComplexPropertyMap cpxMap : dataEntityTypeMap.getComplexProperties()) {
			Object[] newDataEntities = new Object[dataEntities.length];
			IComplexProperty cpx = (IComplexProperty) cpxMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				newDataEntities[i] = cpx.getValueFast(dataEntity);
			}
			this.ClearEntityDirty(newDataEntities, cpxMap.getComplexPropertyTypeMap());
		}

		for (CollectionPropertyMap colpMap : dataEntityTypeMap.getCollectionProperties()) {
			List<Object> newEntitiesList = new ArrayList<Object>(16);
			ICollectionProperty colp = (ICollectionProperty) colpMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if ((dataEntity == null))
					continue;

				Object olist = colp.getValueFast(dataEntity);
				if (olist != null) {
					if (DynamicObjectCollection.class.isInstance(olist)) {
						DynamicObjectCollection dc = (DynamicObjectCollection) olist;
						dc.getDeleteRows().clear();
					}
					newEntitiesList.addAll((List<?>) olist);
				}
			}
			this.ClearEntityDirty(newEntitiesList.toArray(), colpMap.getCollectionItemPropertyTypeMap());
		}
	}

	/**
	 * Deletes by key every row recorded in the collection's snapshot whose key no longer appears
	 * in the collection; a null or empty snapshot deletes nothing.
	 */
	private void DeleteCollectionWithSnapshot(DataEntityCollectionWithSnapshot<Object> colWithSnapshot) {
		if (colWithSnapshot == null) {
			return;
		}
		else {
			PkSnapshot snapshot = colWithSnapshot.getPkSnapshot();
			if ((snapshot == null) || (snapshot.Oids == null) || (snapshot.Oids.length <= 0)) {
				return;
			}
			else {
				HashSet<Object> currentOids = new HashSet<Object>();
				ISimpleProperty pk = getDataEntityType().getPrimaryKey();
				for (int i = 0; i < colWithSnapshot.size(); i++) {
					currentOids.add(pk.getValueFast(colWithSnapshot.get(i)));
				}

				List<Object> deleteOids = new ArrayList<Object>();
				Object[] oldOids = snapshot.Oids;
				for (int i = 0; i < oldOids.length; i++) {
					if (!(currentOids.contains(oldOids[i]))) {
						deleteOids.add(oldOids[i]);
					}
				}

				if ((deleteOids != null) && (deleteOids.size() > 0)) {
					this.delete(deleteOids);
				}
			}
		}
	}

	/**
	 * Receives the save and delete notifications sent at the end of each write.
	 */
	private IEventService eventService = new EventServiceImpl();
	/**
	 * Holds the type map and database built for a type when metadata caching is on, keyed by the
	 * entity type. Field initializers run before any constructor body, so it exists when a
	 * constructor calls setDataEntityType.
	 */
	private ObjectCache<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>> _cache = ObjectCache.create();

	private IDataEntityType _dataEntityType;

	@Override
	public IDataEntityType getDataEntityType() {
		return _dataEntityType;
	}

	@Override
	public void setDataEntityType(IDataEntityType value) {
		// Derives the route when none was given, then builds or fetches the type map and database
		// table list that all reads and saves use.
		if (dbRoute == null) {
			dbRoute = DBRoute.of(value.getDBRouteKey());
		}
		checkDBRoute(value);
		if (value == null) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataManagerImplement_8",
					"设置数据管理器实体类型失败，实体类型DataEntityType不能为空！"));
		}
		_dataEntityType = value;
		
		Tuple<DataEntityTypeMap, DbMetadataDatabase> mapAndDatabase;
		boolean cacheMetadata = DataManagerUtils.getCacheMetadata();
				
		// With caching, DataEntityTypeMap.Build runs only on a cache miss; without it, every call
		// builds a new map.
		if(cacheMetadata) {
			IFunction<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>> addHandle = new IFunction<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>>() {
				@Override
				public Tuple<DataEntityTypeMap, DbMetadataDatabase> apply(IDataEntityType key) {
					DbMetadataDatabase db = null;
					RefObject<DbMetadataDatabase> dbRef = new RefObject<DbMetadataDatabase>(db);
					DataEntityTypeMap map = DataEntityTypeMap.Build(value, dbRef);
					db = dbRef.argvalue;
					return Tuple.create(map, db);
				}

			};
			mapAndDatabase = _cache.getOrAdd(value, addHandle);
			
		}else {
			DbMetadataDatabase db = null;
			RefObject<DbMetadataDatabase> dbRef = new RefObject<DbMetadataDatabase>(db);
			DataEntityTypeMap map = DataEntityTypeMap.Build(value, dbRef);
			db = dbRef.argvalue;
			mapAndDatabase = Tuple.create(map, db);
		}
		
		setDataEntityTypeMap(mapAndDatabase.item1);
		setDatabase(mapAndDatabase.item2);
	}

	private DataEntityTypeMap privateDataEntityTypeMap;

	@Override
	public DataEntityTypeMap getDataEntityTypeMap() {
		return privateDataEntityTypeMap;
	}

	private void setDataEntityTypeMap(DataEntityTypeMap value) {
		privateDataEntityTypeMap = value;
	}

	private DbMetadataDatabase privateDatabase;

	public DbMetadataDatabase getDatabase() {
		return privateDatabase;
	}

	private void setDatabase(DbMetadataDatabase value) {
		privateDatabase = value;
	}

	/**
	 * Creates an empty instance through the entity type.
	 */
	public Object create() {
		return this.getDataEntityType().createInstance();
	}

	/**
	 * Trailing nulls are dropped first, so an all-null array returns an empty array without
	 * calling func; nulls between ids are kept. With 2500 ids and size 1000, count is 3: two full
	 * batches refill one shared array, and the last gets a new array of 500. Results are
	 * concatenated, or null when every call returned null.
	 */
	private Object[] AutoBatchExecute(Object[] ids, IFunction<Object[], Object[]> func) {
		int batchSize = DataManagerUtils.getBatchSize();
		int realLen = ids.length;
		for (int i = realLen - 1; i >= 0 && ids[i] == null; i--) {
			realLen--;
		}

		if (realLen == 0) {
			return EmptyObjectArray;
		}

		if (realLen <= batchSize) {
			if (realLen != ids.length) {
				Object[] idsArray = ids;
				ids = new Object[realLen];
				System.arraycopy(idsArray, 0, ids, 0, realLen);
			}
			return func.apply(ids);
		}

		List<Object[]> ls = null;
		Object[] batch = new Object[batchSize];
		int mod = realLen % batchSize;
		int count = realLen / batchSize + ((mod == 0) ? 0 : 1);
		for (int i = 0; i < count; i++) {
			if ((i == count - 1) && (mod != 0)) {
				batch = new Object[mod];
				System.arraycopy(ids, i * batchSize, batch, 0, mod);
			}
			else {
				System.arraycopy(ids, i * batchSize, batch, 0, batchSize);
			}
			Object[] values = func.apply(batch);
			if (values != null) {
				if (ls == null) {
					ls = new LinkedList<Object[]>();
				}
				ls.add(values);
			}
		}

		if (ls == null) {
			return null;
		}

		int c = 0;
		for (Iterator<Object[]> iter = ls.iterator(); iter.hasNext();) {
			c += iter.next().length;
		}
		Object[] result = new Object[c];
		int i = 0;
		for (Iterator<Object[]> iter = ls.iterator(); iter.hasNext();) {
			Object[] values = iter.next();
			System.arraycopy(values, 0, result, i, values.length);
			i += values.length;
		}
		return result;
	}

	private static final Object[] EmptyObjectArray = new Object[0];

	/**
	 * Builds and analyses the data set a save would write, with default values included, but
	 * without privacy handling or SQL; an empty array gives null.
	 */
	public ISaveDataSet getSaveDataSet(Object[] dataEntities) {
		return getSaveDataSet(dataEntities, true);
	}

	@Override
	public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue) {
		if (dataEntities == null) {
			throw new IllegalArgumentException(
					BosRes.get("bos-ormengine", "DataManagerImplement_9", "ORM引擎保存实体失败，实体不能为空！"));
		}

		if (dataEntities.length == 0) {
			return null;
		}

		SaveDataSet dataSet = new SaveDataSet();
		PkSnapshotSet s = this.EntitiesToSnapshot(dataEntities, this.getDatabase(), this.getDataEntityTypeMap());

		this.EntitiesToDataSet(this.AddNewSaveTable(dataEntities, null, this.getDataEntityTypeMap(), dataSet),
				dataEntities, dataSet, this.getDataEntityTypeMap(), includeDefaultValue);
		dataSet.analyseRows(s);
		return dataSet;
	}

	private static final Object[] EmptyObjects = new Object[0];
	private static final Object[] EmptyDynmaicObjects = new DynamicObject[0];

	/**
	 * Reads one entity, wrapping the query in the sharding hint context for that key when one
	 * applies. A missing row returns null or throws, depending on
	 * DataManagerUtils.getThrowExceptionWhenNotFind.
	 */
	@Override
	public Object read(Object oid) {
		if (oid == null) {
			throw new IllegalArgumentException(
					BosRes.get("bos-ormengine", "DataManagerImplement_10", "ORM引擎读取数据失败，查询主键值不能为空！"));
		}

		ReadWhere where = new ReadWhere(new Object[] { oid });
		ShardingHintContext ctx = ShardingHinter.tryHint(_dataEntityType, new Object[] { oid });

		Object[] result;
		if (ctx != null) {
			ctx.set();
			try {
				result = this.read(where);
			}
			finally {
				ctx.close();
			}
		}
		else {
			result = this.read(where);
		}

		if (result == null || result.length == 0) {
			if (DataManagerUtils.getThrowExceptionWhenNotFind()) {
				throw new KDException(new ErrorCode("bos.orm.read.dataNotExist", BosRes.get("bos-ormengine",
						"DataManagerImplement_11", "您要读取的{0}数据在系统中不存在，可能已经被删除。",
						this._dataEntityType.getDisplayName().toString())));
			}
			return null;
		}
		else {
			return result[0];
		}
	}

	/**
	 * Splits the keys into batches through AutoBatchExecute; trailing null keys are ignored.
	 */
	@Override
	public Object[] read(List<Object> ids) {
		if (ids == null) {
			throw new IllegalArgumentException(
					BosRes.get("bos-ormengine", "DataManagerImplement_12", "ORM引擎读取数据失败，OID不能为空！"));
		}

		IFunction<Object[], Object[]> idsHandle = new IFunction<Object[], Object[]>() {
			@Override
			public Object[] apply(Object[] idsPart) {
				return DataManagerImplement.this.read(idsPart);
			}

		};

		return AutoBatchExecute(ids.toArray(), idsHandle);
	}

	/**
	 * The where text is used as given, without parameters.
	 */
	public Object[] read(String whereSql) {
		ArrayList<SqlParameter> sqlParam = null;
		ReadWhere where = new ReadWhere(whereSql, sqlParam);
		return read(where);
	}

	/**
	 * An empty key array returns a shared empty array, typed DynamicObject[] for dynamic types.
	 */
	@Override
	public Object[] read(Object[] ids) {
		if (ids.length == 0) {
			if (_dataEntityType instanceof DynamicObjectType) {
				return EmptyDynmaicObjects;
			}
			return EmptyObjects;
		}

		ReadWhere where = new ReadWhere(ids);

		ShardingHintContext ctx = ShardingHinter.tryHint(_dataEntityType, ids);
		if (ctx != null) {
			ctx.set();
			try {
				return this.read(where);
			}
			finally {
				ctx.close();
			}
		}
		else {
			return this.read(where);
		}
	}

	/**
	 * Reloads one page of an entry collection: the entry table is queried from startRowIndex and
	 * every table below it from row 0, filtered by the root entity's id. The collection is cleared
	 * and refilled, its start index set, and the root's snapshot keys for these tables replaced.
	 */
	@Override
		public Object[] fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize) {
			DbMetadataTableCollection tables = this.getDatabase().getTables();
			IMetadata entryType = coll.getDynamicObjectType();
			DbMetadataTable entryTable = this.getDatabase().getTables().get(entryType.getAlias());
			DynamicObject rootEntity = coll.getRootEntity();
			Object parentPk = rootEntity.get("id");
			ReadWhere where = new ReadWhere(new Object[] { parentPk });
			List<DbMetadataTable> queryTables = new ArrayList<>();
			for (DbMetadataTable tableSchema : tables) {
				if (tableSchema == entryTable) {
					queryTables.add(tableSchema);
					this.createEntryPageInfo(startRowIndex,pageSize,tableSchema);
				} else if (isRootParent(tableSchema,entryTable)) {
					queryTables.add(tableSchema);
					this.createEntryPageInfo(0,pageSize,tableSchema);
				}
			}
			QuickDataSet dataSet = this.select(queryTables, this.getDataEntityTypeMap().getDbTable(), where);
			QuickDataTable entryDataTable = dataSet.Tables.get(entryTable.getName());
			coll.clear();
			Object[] dataEntites = dataSetToEntities(null, entryDataTable, dataSet, entryTable.getDataEntityTypeMap());
			for (Object dataEnity : dataEntites) {
				coll.add((DynamicObject) dataEnity);
			}
			coll.setStartRowIndex(startRowIndex);
			setEntryEntitySnapshot(rootEntity, dataSet);
			return dataEntites;
		}

		/**
		 * Only tables present in the queried data set are updated; snapshots of other tables keep
		 * their keys.
		 */
		private void setEntryEntitySnapshot(Object rootDataEntity,QuickDataSet dataSet) {
			IDataEntityType dt = this.getDataEntityType();
			PkSnapshotSet pkSnapshotSet = dt.getPkSnapshot(rootDataEntity);
			for (PkSnapshot pkSnapshot : pkSnapshotSet.Snapshots) {
				QuickDataTable table = dataSet.Tables.get(pkSnapshot.TableName);
				if (table != null) {
					int primaryColumnIndex = table.Schema
							.getPrimaryKey().getColumnIndex();
					QuickRow[] rows = table.Rows;
					pkSnapshot.Oids = new Object[rows.length];
					for (int j = 0; j < table.Rows.length; j++)
					{
						pkSnapshot.Oids[j] = rows[j].Values[primaryColumnIndex];
					}
				}
			}
		}

		/**
		 * Lazily creates the paging map and replaces any window set earlier for this table; the
		 * map stays on the instance for later reads.
		 */
		private void createEntryPageInfo(int startRowIndex,int pageSize, DbMetadataTable tableSchema) {
			if (this.entryPageInfo == null) {
				this.entryPageInfo = new HashMap<>();
			}
			EntryInfo pageInfo = new EntryInfo();
			pageInfo.setPageSize(pageSize);
			pageInfo.setStartRowIndex(startRowIndex);
			this.entryPageInfo.put(tableSchema,pageInfo);
		}

		/**
		 * True when parentTableSchema is any ancestor of tableSchema, not only its direct parent.
		 */
		private boolean isRootParent(DbMetadataTable tableSchema,DbMetadataTable parentTableSchema) {
			DbMetadataRelation parentRelation = tableSchema.getParentRelation();
			while (parentRelation != null) {
				DbMetadataTable parentTable = parentRelation.getParentTable();
				if (parentTable == parentTableSchema) {
					return true;
				}
				parentRelation = parentTable.getParentRelation();
			}
			return false;
		}

		@Override
		public List<Object> select(String where) {
			Object[] dataEntities = this.read(where);
			return this.createSnapshotCollection(dataEntities);
		}

		@Override
		public List<Object> select(List<Object> oids) {
			Object[] dataEntities = this.read(oids);
			return this.createSnapshotCollection(dataEntities);
		}

	/**
	 * Steps run in order: query all tables, build entities, let privacy properties load their
	 * values, fill from the privacy data center, then record snapshots from the raw rows.
	 */
	@Override
	public Object[] read(ReadWhere where) {
		assert (where != null);

		QuickDataSet dataSet = this.readToDataSet(this.getDatabase(), this.getDataEntityTypeMap().getDbTable(), where);
		Object[] entities = this.dataSetToEntities(dataSet);
		privacyDataToEntities(entities, this.getDataEntityTypeMap());
		handlePrivacyDataEntities(entities, this.getDataEntityTypeMap());
		this.SetEntitySnapshot(entities, dataSet);
		return entities;
	}
	
	/**
	 * 读取隐私数据中心的加密数据
	 */
	private void handlePrivacyDataEntities(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		if (!PrivacyDataCenterManager.isEnable()){
			return;
		}
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		PrivacyDataCenterManager.getQueryService().read(dbRoute, dataEntityTypeMap, dataEntities);
		
	}

	/**
	 * Mirrors entitiesToPrivacyData for reading: children are processed first, then each privacy
	 * property's service loads values paired with the simple property named by its original key.
	 */
	private void privacyDataToEntities(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		IDataEntityType dt = dataEntityTypeMap.getDataEntityType();

		for (ComplexPropertyMap cpxPropMap : dataEntityTypeMap.getComplexProperties()) {
			List<Object> list = new ArrayList<Object>(16);
			IDataEntityProperty cpxPropType = cpxPropMap.getDataEntityProperty();
			for (Object obj : dataEntities) {
				list.add(cpxPropType.getValue(obj));
			}
			privacyDataToEntities(list.toArray(new Object[list.size()]), cpxPropMap.getComplexPropertyTypeMap());

		}

		for (CollectionPropertyMap colPropMap : dataEntityTypeMap.getCollectionProperties()) {
			ICollectionProperty colp = (ICollectionProperty) colPropMap.getDataEntityProperty();
			for (Object obj : dataEntities) {
				List<?> list = (List<?>) colp.getValue(obj);
				privacyDataToEntities(list.toArray(new Object[list.size()]),
						colPropMap.getCollectionItemPropertyTypeMap());
			}
		}

		// handle加密字段
		List<IPrivacyProperty> privacyProperties = new ArrayList<IPrivacyProperty>(16);

		for (SimplePropertyMap splMap : dataEntityTypeMap.getSimpleProperties()) {
			IDataEntityProperty sp = splMap.getDataEntityProperty();
			if (sp instanceof IPrivacyProperty) {
				privacyProperties.add((IPrivacyProperty) sp);
			}
		}

		DataEntityPropertyCollection properties = dt.getProperties();
		Map<String, IDataEntityProperty> simpleProperties = new HashMap<String, IDataEntityProperty>(16);
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof ISimpleProperty) {
				simpleProperties.put(prop.getName(), prop);
			}
		}

		for (IPrivacyProperty privacyProperty : privacyProperties) {
			String controlFieldKey = privacyProperty.getOriginalPropKey();
			IDataEntityProperty originalProperty = simpleProperties.get(controlFieldKey);
			IPrivacyDataService pds = privacyProperty.getPrivacyDataService();
			if (pds != null) {
				pds.loadPrivacyData(originalProperty, privacyProperty, dataEntities);
			}
		}

	}

	/**
	 * Chooses the snapshot builder by entity count; only the single-entity path records direct
	 * parent keys in Opids.
	 */
	private void SetEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		if (entities.length == 0) {
			return;
		}
		else if (entities.length == 1) {
			this.SetSingleEntitySnapshot(entities, dataSet);
		}
		else {
			this.SetMoreEntitySnapshot(entities, dataSet);
		}
	}

	/**
	 * Root rows and entities share positions because dataSetToEntities made one entity per root
	 * row. The root table is slot 0 of each runtime set, and child tables are added through their
	 * parent keys.
	 */
	private void SetMoreEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		IDataEntityType dt = this.getDataEntityTypeMap().getDataEntityType();

		String rootTableName = this.getDataEntityTypeMap().getDbTable().getName();
		QuickDataTable rootTable = dataSet.Tables.get(rootTableName);
		QuickRow[] rows = rootTable.Rows;
		int rowCount = rows.length;

		RuntimePkSnapshotSet[] runtimeSets = new RuntimePkSnapshotSet[rowCount];
		int tableCount = dataSet.Tables.size();
		HashMap<Object, RuntimePkSnapshotSet> dict = new HashMap<Object, RuntimePkSnapshotSet>(rowCount);

		int primaryColumnIndex = rootTable.Schema.getPrimaryKey().getColumnIndex();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			RuntimePkSnapshotSet runtimeSet = new RuntimePkSnapshotSet();
			runtimeSet.PkSnapshotSet = new PkSnapshotSet(tableCount);
			runtimeSet.Tables = new RuntimePkSnapshot[tableCount];
			List<PkSnapshot> snapshots = runtimeSet.PkSnapshotSet.Snapshots;
			for (int j = 0; j < tableCount; j++) {
				PkSnapshot tableSnapshot = new PkSnapshot();
				tableSnapshot.TableName = dataSet.Tables.get(j).Schema.getName();
				snapshots.add(tableSnapshot);
				runtimeSet.Tables[j] = new RuntimePkSnapshot(tableSnapshot);
			}

			Object pkOid = rows[rowIndex].Values[primaryColumnIndex];
			runtimeSet.Tables[0].Oids.add(pkOid);

			try {
				dict.put(pkOid, runtimeSet);
			}
			catch (IllegalArgumentException e) {

				throw new ORMDesignException("03",
						BosRes.get("bos-ormengine", "DataManagerImplement_13",
								"表{0}中读取出的数据，出现重复的主键({1})数据:{2}",
								rootTableName, rootTable.Schema.getPrimaryKey()
								.getName(),
								pkOid),
						e);
			}
			runtimeSets[rowIndex] = runtimeSet;
		}

		for (DbMetadataTable childTable : rootTable.Schema.getChildTables()) {
			this.SetEntitySnapshotEx(dataSet, dataSet.Tables.get(childTable.getName()), dict);
		}

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			runtimeSets[rowIndex].complete();
			dt.setPkSnapshot(entities[rowIndex], runtimeSets[rowIndex].PkSnapshotSet);
		}
	}

	/**
	 * With one entity every row of every table belongs to it. For a paged sub-entry table whose
	 * page came back full, Opids records each row's direct parent key alongside Oids.
	 */
	private void SetSingleEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
		for (QuickDataTable table : dataSet.Tables) {
			int primaryColumnIndex = table.Schema.getPrimaryKey().getColumnIndex();
			QuickRow[] rows = table.Rows;
			PkSnapshot pkSnapshot = new PkSnapshot();
			pkSnapshot.TableName = table.Schema.getName();
			pkSnapshot.Oids = new Object[rows.length];
			for (int j = 0; j < table.Rows.length; j++) {
				pkSnapshot.Oids[j] = rows[j].Values[primaryColumnIndex];
			}

			if (entryPageInfo != null && table.Schema.isSubEntry()) {
				EntryInfo entryInfo = entryPageInfo.get(table.Schema);
				if (entryInfo != null && pkSnapshot.Oids.length >= entryInfo.getPageSize()) {
					pkSnapshot.Opids = new Object[rows.length];
					//间接子表 parentIds存放为子表的直接父ID
					int parentColumnIndex = table.Schema.getParentRelation().getChildColumn().getColumnIndex();
					for (int j = 0; j < table.Rows.length; j++) {
						pkSnapshot.Opids[j] = rows[j].Values[parentColumnIndex];
					}
				}
			}
			pkSnapshotSet.Snapshots.add(pkSnapshot);
		}
		IDataEntityType dt = this.getDataEntityTypeMap().getDataEntityType();
		dt.setPkSnapshot(entities[0], pkSnapshotSet);
	}

	/**
	 * Assigns each row of a child table to the root snapshot of its parent row, and builds a key
	 * map for the next level only when this table has child tables.
	 */
	private void SetEntitySnapshotEx(QuickDataSet dataSet, QuickDataTable currentTable,
			HashMap<Object, RuntimePkSnapshotSet> pkDict) {
		int tableIndex = dataSet.findIndex(currentTable);

		DbMetadataTable tableSchema = currentTable.Schema;
		int parentColumnId = tableSchema.getParentRelation()
				.getChildColumn().getColumnIndex();
		int pkColumnId = tableSchema.getPrimaryKey().getColumnIndex();
		DbMetadataTableCollection childTables = tableSchema.getChildTables();
		HashMap<Object, RuntimePkSnapshotSet> newPkDict = null;
		if (childTables.size() > 0) {
			newPkDict = new HashMap<Object, RuntimePkSnapshotSet>(currentTable.Rows.length);
		}

		RuntimePkSnapshotSet snapshotSet;
		for (QuickRow row : currentTable.Rows) {
			Object parentOid = row.Values[parentColumnId];
			Object pkOid = row.Values[pkColumnId];
			snapshotSet = pkDict.get(parentOid);
			if (snapshotSet != null) {
				snapshotSet.Tables[tableIndex].Oids.add(pkOid);
				if (newPkDict != null) {
					try {
						newPkDict.put(pkOid, snapshotSet);
					}
					catch (IllegalArgumentException e) {
						throw new ORMDesignException("04",
								BosRes.get("bos-ormengine", "DataManagerImplement_13",
										"表{0}中读取出的数据，出现重复的主键({1})数据:{2}",
										currentTable.Schema.getName(),
										currentTable.Schema.getPrimaryKey()
												.getName(),
										pkOid),
								e);
					}
				}

			}
		}

        //分录行数方面处理
		if (entryPageInfo != null && currentTable.Schema.isSubEntry()) {
			EntryInfo entryInfo = entryPageInfo.get(currentTable.Schema);
			if (entryInfo != null) {
				for (QuickRow row : currentTable.Rows) {
					Object parentOid = row.Values[parentColumnId];
					snapshotSet = pkDict.get(parentOid);
					RuntimePkSnapshot snapshot = snapshotSet.Tables[tableIndex];
					// When a slot holds at least a full page of keys, the parent key of each of
					// its rows is also added to parentIds.
					if (snapshot.Oids.size() >= entryInfo.getPageSize()) {
						snapshot.parentIds.add(row.Values[parentColumnId]);
					}
				}
			}
		}
        //子表递归处理
		if (newPkDict != null) {
			for (DbMetadataTable childTable : childTables) {
				this.SetEntitySnapshotEx(dataSet, dataSet.Tables.get(childTable.getName()), newPkDict);
			}
		}
	}

	/**
	 * Wraps the array in a collection carrying a root-table snapshot of the entities' keys, which
	 * DeleteCollectionWithSnapshot later compares against.
	 */
	private DataEntityCollectionWithSnapshot<Object> createSnapshotCollection(Object[] dataEntities) {
		DataEntityCollectionWithSnapshot<Object> objs = new DataEntityCollectionWithSnapshot<Object>(null,
				Arrays.asList(dataEntities));
		objs.setPkSnapshot(this.createDataEntitiesSnapshot(dataEntities));
		return objs;
	}

	private PkSnapshot createDataEntitiesSnapshot(Object[] dataEntities) {
		PkSnapshot snapshot = new PkSnapshot();
		snapshot.TableName = (this.getDataEntityTypeMap().getDbTable().getName());
		ISimpleProperty pk = this.getDataEntityType().getPrimaryKey();
		Object[] oids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			oids[i] = pk.getValueFast(dataEntities[i]);
		}
		snapshot.Oids = oids;
		return snapshot;
	}

	private Object[] dataSetToEntities(QuickDataSet dataSet) {
		Object[] entities = null;

		String rootTableName = this.getDataEntityTypeMap().getDbTable().getName();
		QuickDataTable rootTable = dataSet.Tables.get(rootTableName);

		return this.dataSetToEntities(entities, rootTable, dataSet, this.getDataEntityTypeMap());
	}

	/**
	 * Creates one entity per row when none are given, typed DynamicObject[] for dynamic types. The
	 * first non-null entity decides ISupportInitialize: if it lacks the interface, no entity gets
	 * begin or end calls. Entities are marked loaded from the database only after all values are
	 * set, which the save path uses to tell new objects apart.
	 */
	private Object[] dataSetToEntities(Object[] entities, QuickDataTable table, QuickDataSet dataSet,
			DataEntityTypeMap dtMap) {

		QuickRow[] rows = table.Rows;
		boolean isSupportInitialize = false;
		IDataEntityType dt = dtMap.getDataEntityType();

		if (entities == null) {
			if((dt instanceof DynamicObjectType)) {
				entities = new DynamicObject[rows.length]; 
			}else {
				entities = new Object[rows.length];
			}
			
			for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
				entities[rowIndex] = dt.createInstance();
			}
		}
		
		if (entities.length == 0) {
			return entities;
		}

		boolean isFirstData = true;
        //如果对象是实现接口=ISupportInitialize 则在属性赋值之前开始并在之后结束初始化
		for (int i = 0; i < entities.length; i++) {
			Object dataEntity = entities[i];
			if (dataEntity != null) {
				if (isFirstData) {
					if (dataEntity instanceof ISupportInitialize) {
						isSupportInitialize = true;
						isFirstData = false;
					}
					else {
						break;
					}
				}
				((ISupportInitialize) dataEntity).beginInit();
			}
		}

		for (SimplePropertyMap spMap : dtMap.getSimpleProperties()) {
			this.setSimplePropertyValues(entities, dtMap, rows, spMap);
		}
		// 子集合赋值
		for (CollectionPropertyMap colMap : dtMap.getCollectionProperties()) {
			this.setCollectionPropertyValues(entities, table, dataSet, colMap);
		}

		if (isSupportInitialize) {
			for (int i = 0; i < entities.length; i++) {
				Object dataEntity = entities[i];
				if (dataEntity != null) {
					((ISupportInitialize) dataEntity).endInit();
					dt.setFromDatabase(dataEntity);
				}
			}
		}
		else {
			for (int i = 0; i < entities.length; i++) {
				Object dataEntity = entities[i];
				if (dataEntity != null) {
					dt.setFromDatabase(dataEntity);
				}
			}
		}

		return entities;
	}

	/**
	 * Builds all items of the child table in one recursive pass, then hands each item to the
	 * collection of the parent row whose key sits in the item's parent column.
	 */
	private void setCollectionPropertyValues(Object[] entities, QuickDataTable table, QuickDataSet dataSet,
			CollectionPropertyMap colMap) {
		Object[] newEntities = null;
		DataEntityTypeMap newDtMap = colMap.getCollectionItemPropertyTypeMap();
		QuickDataTable newTable = dataSet.Tables.get(newDtMap.getDbTable().getName());
		newEntities = this.dataSetToEntities(newEntities, newTable, dataSet, newDtMap);

		ICollectionProperty colp = (ICollectionProperty) colMap.getDataEntityProperty();

		boolean isSupportInitialize = false;

		boolean isFirstData = true;
		ISupportInitialize[] itemsList = new ISupportInitialize[entities.length];
		for (int i = 0; i < entities.length; i++) {
			Object dataEntity = entities[i];
			if (dataEntity != null) {
				Object items = colp.getValueFast(dataEntity);
				ISupportInitialize spObject = null;
				if (isFirstData) {
					spObject = ((items instanceof ISupportInitialize) ? (ISupportInitialize) items : null);
					if (spObject != null) {
						isSupportInitialize = true;
						isFirstData = false;
					}
					else {
						break;
					}
				}

				spObject = (ISupportInitialize) items;
				spObject.beginInit();
				itemsList[i] = spObject;
			}
		}

		IDataEntityType newDt = colp.getItemType();

		int parentColumnIndex = colMap.getParentColumn().getColumnIndex();

		QuickRow[] newRows = newTable.Rows;
		
		// Total row counts from the count query are stored on the matching parent's state under
		// the item type name.
		Map<Object, Integer> rowCountMap = newTable.getEntryRowCount();
		if (rowCountMap != null) {
			for (Map.Entry<Object, Integer> rowCount : rowCountMap.entrySet()) {
				Integer parentRowIndex = table.getRowIndexByParmaryKey(rowCount.getKey());
				if (parentRowIndex != null ) {
					DataEntityBase parentObj =  ((DataEntityBase) entities[parentRowIndex]);
					parentObj.getDataEntityState().setEntryRowCount(newDt.getName(), rowCount.getValue());
				}
			}
		}
		
		// The paging window of the child table is copied onto the state of every parent entity.
		if (entryPageInfo != null) {
		    EntryInfo info = entryPageInfo.get(colMap.getCollectionItemPropertyTypeMap().getDbTable());
		    if (info != null) {
		        for (int i = 0; i < entities.length; i++) {
		            
		                DataEntityBase parentObj =  ((DataEntityBase) entities[i]);
		                parentObj.getDataEntityState().setEntryPageSize(newDt.getName(), info.getPageSize());
		                parentObj.getDataEntityState().setEntryStartRowIndex(newDt.getName(), info.getStartRowIndex());
		        }
		    }
		}
		// 赋值
		Object lastParentPKValue = null;
		List<Object> lastParentList = new ArrayList<Object>(16);
		// Consecutive items with the same parent reuse the last looked-up list, so the parent
		// lookup runs once per run of rows; items whose parent key is not in the parent table are
		// skipped.
		for (int i = 0; i < newEntities.length; i++) {
			Object parentPKValue = newRows[i].Values[parentColumnIndex];
			if(parentPKValue == null) {
				log.error("parentPKValue is null");
			}
			if (parentPKValue != null && !parentPKValue.equals(lastParentPKValue)) {
				Integer parentRowIndex = table.getRowIndexByParmaryKey(parentPKValue);
				if (parentRowIndex == null) {
					continue;
				}
				lastParentList = (List<Object>) colp.getValue(entities[parentRowIndex]);
				lastParentPKValue = parentPKValue;
			}
			lastParentList.add(newEntities[i]);
		}

		if (isSupportInitialize) {
			for (int i = 0; i < itemsList.length; i++) {
				ISupportInitialize item = itemsList[i];
				if (item != null) {
					item.endInit();
				}
			}
		}

	}

	/**
	 * Null column values are left unset, so the property keeps its initial value; locale
	 * properties receive the value as their GLang text.
	 */
	private void setSimplePropertyValues(Object[] entities, DataEntityTypeMap dtMap, QuickRow[] rows,
			SimplePropertyMap spMap) {
		ISimpleProperty sp = (ISimpleProperty) spMap.getDataEntityProperty();
		int columnIndex = spMap.getDbColumn().getColumnIndex();

		for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
			QuickRow row = rows[rowIndex];
			Object entity = entities[rowIndex];
			Object value = row.Values[columnIndex];
			if ((entity != null) && value != null) {
				if (sp instanceof ILocaleProperty) {
					((ILocaleProperty) sp).setGlangValue(entity, value);
				}
				else {
					sp.setValueFast(entity, value);
				}
			}
		}
	}

	/**
	 * When setPageSize gave a size, a new paging map covers every table with a seq column. A
	 * direct child of the root starts at startRowIndex and deeper tables start at 0, so with start
	 * 40 and size 20 entries read seq 41 to 60 while their sub-entries read seq 1 to 20.
	 */
	private QuickDataSet readToDataSet(DbMetadataDatabase database, DbMetadataTable rootTable, ReadWhere where) {
		DbMetadataTableCollection tables = database.getTables();
		if (pageSize != null ) {
			entryPageInfo = new HashMap<DbMetadataTable, EntryInfo>();
			for (DbMetadataTable tableSchema : tables) {
				if (pageSize != null && tableSchema.getSeq() != null) {
					int startRow = startRowIndex;
					//TODO 未考虑更深层次的父子关系关联
					if(tableSchema.getParentRelation() != null && tableSchema.getParentRelation().getParentTable() != rootTable) {
						startRow = 0;
					}
					createEntryPageInfo(startRow,pageSize,tableSchema);
				}
			}
		}
		return select(tables, rootTable, where);
	}

	protected SelectSql getSelectSQL(DbMetadataTable tableSchema,DbMetadataTable stopJoinTable) {
		return this.getSelectSQL(tableSchema, false,stopJoinTable);
	}

	/**
	 * Returns a single space when there are no sort columns, else ORDER BY with each column
	 * qualified by the table alias, with the trailing comma cut off.
	 */
	protected String getSortSQL(DbMetadataTable tableSchema) {
		if ((tableSchema.getSortColumns() == null)) {
			return " ";
		}
		else if (tableSchema.getSortColumns().size() == 0) {
			return " ";
		}
		else {
			StringBuilder sb = new StringBuilder(" ORDER BY ");

			for (String field : tableSchema.getSortColumns()) {
                sb.append(getColumnNameSql(tableSchema.getName(), field)).append(',');
			}

			return sb.substring(0, sb.length() - 1);
		}
	}

	public SelectSql getSelectSQL(DbMetadataTable tableSchema,boolean isAccess) {
		return this.getSelectSQL(tableSchema, isAccess,null);
	}
	
	/**
	 * Builds the select for one table: FROM the table with INNER JOINs to each ancestor except
	 * stopJoinTable, LEFT JOINs to each table-group extension table on the primary key, and every
	 * column. With isAccess each join is wrapped in parentheses.
	 */
	public SelectSql getSelectSQL(DbMetadataTable currentTable, boolean isAccess,DbMetadataTable stopJoinTable) {
		String sqlFrom = this.getTableNameSql(currentTable.getName(), true);
		StringBuilder sqlWhere = new StringBuilder();
		StringBuilder sqlCount = new StringBuilder();
		StringBuilder sqlJoinWhere = new StringBuilder();
		List<SqlParameter> parameters = new ArrayList<SqlParameter>(2);
		List<SqlParameter> joinParameters = new ArrayList<SqlParameter>(2);
		DbMetadataRelation parentRelation = currentTable.getParentRelation();
		DbMetadataTable childTable = currentTable;
        String parentField = null;
		if (entryPageInfo != null) {
			
			DbMetadataColumn seq = currentTable.getSeq();
			if (seq != null) {
				EntryInfo pageInfo = entryPageInfo.get(currentTable);
				// A page starting at row 0 also gets a count query grouped by parent key, used to
				// learn each parent's total rows.
				if (pageInfo.getStartRowIndex() == 0) {
					parentField = getColumnNameSql(childTable.getName(), parentRelation.getChildColumn().getName());
					sqlCount.append(" SELECT ").append(parentField).append(", Count(*)   FROM ");
				}
				// Paging filters on the seq column, which is 1-based. Start 20 with page size 10
				// gives seq 21 to 30. When entryPageInfo is set,
				// this table and every joined ancestor with a seq column need an entry in it.
				sqlWhere.append(getColumnNameSql(currentTable.getName(), seq.getName())).append(" BETWEEN ? AND ? ");
				parameters.add(new SqlParameter(java.sql.Types.INTEGER, pageInfo.getStartRowIndex() + 1));
				parameters.add(new SqlParameter(java.sql.Types.INTEGER, pageInfo.getStartRowIndex() + pageInfo.getPageSize()));
			}
		}

		StringBuilder sbFrom = new StringBuilder(sqlFrom);

		// Walking up adds a paging filter for every paged ancestor, even when the join to
		// stopJoinTable itself is left out.
		while (parentRelation != null) {
			DbMetadataTable parentTable = parentRelation.getParentTable();
			if (parentTable != stopJoinTable) {
    			sbFrom.insert(0, isAccess?"(":" ").append(" INNER JOIN ").append(this.getTableNameSql(parentTable.getName(), true)).append(" ON ")
    			.append(this.getColumnNameSql(childTable.getName(), parentRelation.getChildColumn().getName()))
    			.append(" = ").append(this.getColumnNameSql(parentTable.getName(), parentTable.getPrimaryKey().getName()))
    			.append(isAccess?")":" ");
			} 
			if (entryPageInfo != null) {
				DbMetadataColumn seq = parentTable.getSeq();
				if (seq != null) {
					EntryInfo pageInfo = entryPageInfo.get(parentTable);
					if (sqlJoinWhere.length() > 0 ) {
						sqlJoinWhere.append(AND);
					}
					sqlJoinWhere.append(getColumnNameSql(parentTable.getName(), seq.getName())).append(" BETWEEN ? AND ? ");
					joinParameters.add(new SqlParameter(java.sql.Types.INTEGER, pageInfo.getStartRowIndex() + 1));
					joinParameters.add(new SqlParameter(java.sql.Types.INTEGER, pageInfo.getStartRowIndex() + pageInfo.getPageSize()));
				}
			}
			childTable = parentRelation.getParentTable();
			parentRelation = childTable.getParentRelation();
		}

		ArrayList<String> tableGroups = this.getTableGroups(currentTable);
		if (tableGroups.size() > 0) {
			String joinOn = " ON " + this.getColumnNameSql(currentTable.getName(), currentTable.getPrimaryKey().getName()) + " = ";
			for (String tableGroup : tableGroups) {
				String exTableName = currentTable.getName() + "_" + tableGroup;
				sbFrom.insert(0, isAccess?"(":" ").append(" LEFT JOIN ").append(this.getTableNameSql(exTableName, true)).append(joinOn)
						.append(this.getColumnNameSql(exTableName, currentTable.getPrimaryKey().getName())).append(isAccess?")":" ");
			}
		}

		StringBuilder sqlColumns = new StringBuilder(currentTable.getColumns().size() * 40);
		sqlColumns.append("SELECT ");
		boolean isFirst = true;
		for (DbMetadataColumn column : currentTable.getColumns()) {
			if (isFirst)
				isFirst = false;
			else
				sqlColumns.append(',');

			sqlColumns.append(this.getColumnNameSql(currentTable, column));
		}
		sqlColumns.append(" FROM ");
		sqlColumns.append(sbFrom);

		SelectSql selectSql = new SelectSql();
		// The count text keeps a %s placeholder where select later puts the WHERE keyword.
		if (parentField != null) {
			sqlCount.append(sbFrom).append(" %s ");
			selectSql.CountGroupBySqlpart = (" GROUP BY " + parentField + " ");
		}

		selectSql.SelectSqlStr = sqlColumns.toString();
		// Parameters follow the text order: this table's two window bounds, then each ancestor's.
		if (sqlJoinWhere.length() > 0) {
			if (sqlWhere.length() > 0) {
				sqlWhere.append(" AND ").append(sqlJoinWhere);
			}
			else {
				sqlWhere.append(sqlJoinWhere);
			}
		}
		selectSql.SelectWhere = sqlWhere.toString();
		parameters.addAll(joinParameters);
		selectSql.SelectParams = (parameters);
		selectSql.CountSql = sqlCount.toString();
		// The count query filters only on ancestor windows, not on this table's own window.
		selectSql.CountWhere = sqlJoinWhere.toString();
		selectSql.CountParams = joinParameters;
		return selectSql;
	}

	 /**
	  * Table names and aliases both come from aliasGenner, so the FROM clause and column
	  * references agree.
	  */
	 public String getTableNameSql(String name, boolean withAlias) {
         return aliasGenner.getTableName(name, withAlias);
	 }

    public String getColumnNameSql(String tableName, String columnName) {
        return aliasGenner.getAlias(tableName) + '.' + columnName;
    }

    /**
     * Columns of a table group belong to the extension table named after the table plus the group,
     * so they are qualified with that table's alias.
     */
    public String getColumnNameSql(DbMetadataTable currentTable, DbMetadataColumn column) {
        if (StringUtils.isEmpty(column.getTableGroup())) {
            return this.getColumnNameSql(currentTable.getName(), column.getName());
        } else {
            return this.getColumnNameSql(currentTable.getName() + '_' + column.getTableGroup(), column.getName());
        }
    }

	/**
	 * Distinct group names in column order; each becomes one LEFT JOIN in getSelectSQL.
	 */
	private ArrayList<String> getTableGroups(DbMetadataTable currentTable) {
		ArrayList<String> result = new ArrayList<>();
		for (DbMetadataColumn column : currentTable.getColumns()) {
			if (StringUtils.isNotEmpty(column.getTableGroup()) && !result.contains(column.getTableGroup())) {
				result.add(column.getTableGroup());
			}
		}

		return result;
	}

	/**
	 * 按指定的表查询数据，dataEntityTypeMap 参数未使用
	 *
	 * @param queryTables
	 * @param entryTable
	 * @param where
	 * @param dataEntityTypeMap
	 * @return
	 */
	public final QuickDataSet select(List<DbMetadataTable> queryTables, DbMetadataTable entryTable, ReadWhere where,
									 DataEntityTypeMap dataEntityTypeMap) {
		return select(queryTables, entryTable, where);
	}

	/**
	 * Builds one SelectSql per table in iteration order; executeReader walks the same order, so
	 * the lists line up. Child tables filter on the root keys through their root-level ancestor's
	 * parent column and skip the join to the root, unless the read has custom where text.
	 */
	public final QuickDataSet select(Iterable<DbMetadataTable> tablesSchema, DbMetadataTable rootTable, ReadWhere where) {
		Collection<DbMetadataTable> tables = (Collection<DbMetadataTable>) tablesSchema;
		ArrayList<SelectSql> selectSQLAll = new ArrayList<SelectSql>(tables.size());
		List<PKTempTable> tempTableList = new ArrayList<>();
		// 生成主表的查询条件，子表在可能时改用按根表主键过滤的条件
		List<String> rootJoinTempTableStrList = new ArrayList<String>(2);
		SqlBuilder whereSql = this.getRootTableWhereSQl(rootTable, where, rootJoinTempTableStrList, tempTableList);
		for (DbMetadataTable tableSchema : tablesSchema) {
			DbMetadataTable stopJoinTable = null;
			List<String> joinTempTableStrList = new ArrayList<String>(2);
			if (tableSchema != rootTable) {
				SqlBuilder whereSqlChild = this.getChildTableWhereSQl(tableSchema, rootTable, where, whereSql, joinTempTableStrList, tempTableList);
				// A different builder means a key filter was made for this child, so the join to
				// the root can be dropped.
				if (whereSqlChild != whereSql) {
					stopJoinTable = rootTable;
					whereSql = whereSqlChild;
				}else {
					joinTempTableStrList.addAll(rootJoinTempTableStrList);
				}
			} else {
				joinTempTableStrList.addAll(rootJoinTempTableStrList);
			}


			SelectSql tupSQL = this.getSelectSQL(tableSchema,stopJoinTable);
			SqlBuilder selectSql = new SqlBuilder();
			selectSql.append("/*ORM*/ ").append(tupSQL.SelectSqlStr);
			for (String join : joinTempTableStrList) {
				selectSql.append(join);
			}
			// The select WHERE is the key or custom condition followed by any paging window of the
			// table and its ancestors.
			if (!whereSql.isEmpty()) {
				selectSql.append(" WHERE ");
				selectSql.appendSqlBuilder(whereSql);
				if (tupSQL.SelectWhere.length() > 0) {
					selectSql.append(AND).append(tupSQL.SelectWhere,
							tupSQL.SelectParams != null ? tupSQL.SelectParams.toArray() : null);
				}
			}
			else if (tupSQL.SelectWhere.length() > 0) {
				selectSql.append(" WHERE ").append(tupSQL.SelectWhere,
						tupSQL.SelectParams != null ? tupSQL.SelectParams.toArray() : null);
			}

			String sqlCount = tupSQL.CountSql;
			SqlBuilder countBuild = new SqlBuilder();
			// A count query is built only when its text exists and there is a key or custom
			// condition to fill in.
			if (sqlCount.length() > 0 && !whereSql.isEmpty()) {
				sqlCount = String.format(sqlCount, " WHERE ");
				countBuild.append("/*ORM*/ ").append(sqlCount).appendSqlBuilder(whereSql)
						.append(tupSQL.CountWhere.length() > 0 ? " AND " + tupSQL.CountWhere : " ",
							tupSQL.CountParams != null ? tupSQL.CountParams.toArray() : null)
						.append(StringUtils.isBlank(tupSQL.CountGroupBySqlpart) ? " " : tupSQL.CountGroupBySqlpart);
			}

			selectSql.append(getSortSQL(tableSchema));
			tupSQL.SelectSqlBuild = (selectSql);
			tupSQL.CountSqlBuild = (countBuild);

			selectSQLAll.add(tupSQL);
		}

		return this.executeReader(tablesSchema, rootTable, selectSQLAll, where, tempTableList);
	}

	/**
	 * A single key becomes pk = ?, several keys go through GetIdsWhereSql, and custom where text
	 * is joined after them with AND.
	 */
	private SqlBuilder getRootTableWhereSQl(DbMetadataTable rootTable, ReadWhere where, List<String> joinTempTableStrList,List<PKTempTable> tempTableList) {
		SqlBuilder build = new SqlBuilder();
		String pk = getColumnNameSql(rootTable.getName(), rootTable.getPrimaryKey().getName());
		if (where.getIsSingleValue()) {
			SqlParameter pkValueParameter = new SqlParameter(":PKValue", rootTable.getPrimaryKey().getDbType(), where.getReadOids()[0]);
			build.append(pk + "= ?", pkValueParameter);
		} else if (where.getReadOids() != null) {
			build.appendSqlBuilder(this.GetIdsWhereSql(rootTable.getPrimaryKey().getDbType(), rootTable.getName(), pk, where, joinTempTableStrList, tempTableList));
		}
		if (!StringUtils.isBlank(where.getWhereSql())) {
			if (!build.isEmpty()) {
				build.append(AND);
			}
			build.append(where.getWhereSql(), where.getSqlParams() != null ? where.getSqlParams().toArray() : null);

		}
		return build;
	}

	/**
	 * 生成子表按根表主键过滤的查询条件，有自定义条件时沿用根表条件
	 * @param childTable
	 * @param rootTable
	 * @param where
	 * @param rootwhereSql
	 * @return
	 */
	private SqlBuilder getChildTableWhereSQl(DbMetadataTable childTable, DbMetadataTable rootTable, ReadWhere where,  SqlBuilder rootwhereSql,List<String> joinTempTableStrList,List<PKTempTable> tempTableList) {
		// With custom where text the root condition is returned unchanged, and select then keeps
		// the join up to the root.
		if (!StringUtils.isBlank(where.getWhereSql())) {
			return rootwhereSql;
		}
		SqlBuilder whereSql = new SqlBuilder();
		// Climbs to the ancestor whose parent is the root; for a sub-entry under an entry that is
		// the entry table, whose parent column holds the root key.
		DbMetadataTable table = childTable;
		while  (rootTable != table.getParentRelation().getParentTable()) {
        	table = table.getParentRelation().getParentTable();
		}
		String pk = getColumnNameSql(table.getName(), table.getParentRelation().getChildColumn().getName());
		if (where.getIsSingleValue()) {
			SqlParameter pkValueParameter = new SqlParameter(":PKValue", rootTable.getPrimaryKey().getDbType(), where.getReadOids()[0]);
			whereSql.append(pk + "= ?", pkValueParameter);
		} else if (where.getReadOids() != null) {
			whereSql.appendSqlBuilder(GetIdsWhereSql(table.getParentRelation().getChildColumn().getDbType(), table.getName(), pk, where,joinTempTableStrList,tempTableList));
		}
		return whereSql;
	}

	/**
	 * An empty key array yields 0=1, so the query returns no rows.
	 */
	private SqlBuilder GetIdsWhereSql(int pkDbType, String tableName, String fieldName, ReadWhere where, List<String> joinTempTableStrList,List<PKTempTable> tempTableList) {
		Object[] ids = where.getReadOids();

		SqlBuilder build = new SqlBuilder();
		if (ids == null || ids.length == 0) {
			build.append(" 0=1 ");
			return build;
		}
		// The join path is on unless orm.dataentitymanager.idjoin.enable is set to something other
		// than true; it also needs no custom where text and permission to use temp tables.
		String str = System.getProperty("orm.dataentitymanager.idjoin.enable");
		boolean enableInnerJoin = false;
		if (str == null || "true".equals(str)) {
			enableInnerJoin = StringUtils.isBlank(where.getWhereSql()) ;
		}
		
		if (!ThreadReadWriteContext.isAllowUseTempTable()) {
			enableInnerJoin = false;
		}
		
		// Above the configured IN threshold, the distinct keys go into a temp table joined on its
		// FID column and the WHERE becomes 1=1; the first key decides between a string and a long
		// temp table, and the table is listed for release after the reads.
		if(HugeInConfig.isEnableOpt() && ids.length > HugeInConfig.inThreshold() && enableInnerJoin) {
			//强制使用写库
			ThreadReadWriteContext.forceSetWriteMode();
			//大in兼容
			List<Object> tempIdDatas = Arrays.asList(ids);
			List<Object> insertDatas = tempIdDatas.stream().distinct().collect(Collectors.toList());
			HugeInConfig.limitInSize(insertDatas.size());
			
			log.info(String.format("DataManagerImplement.createTempTable, dbroute : %s",this.dbRoute.toString()));

			PKTempTable tempTable;
			if ((ids[0] instanceof String)) {
				tempTable = PKTempTable.createPKBigString(this.dbRoute);
			}else {
				tempTable = PKTempTable.createPKLong(this.dbRoute);
			}
			tempTableList.add(tempTable);
			tempTable.insert(insertDatas);
			String tempTableAlias = this.aliasGenner.getAlias(tempTable.getTable());
			String joinSQL = "INNER JOIN " + tempTable.getTable() + ' ' + tempTableAlias + " ON " +tempTableAlias + ".FID =" + fieldName + " ";
			joinTempTableStrList.add(joinSQL);
			build.append(" 1=1 ");
		}else {
				// Otherwise the keys become an IN list on the given column.
				build.appendIn(fieldName, ids);
		}
		return build;
	}

	/**
	 * Passed to getSaveValue and asked for form-model table names during saves; setOption replaces
	 * it.
	 */
	private OperateOption option = OperateOption.create();

	private String privateConnectionString;

	public String getConnectionString() {
		return privateConnectionString;
	}

	public void setConnectionString(String value) {
		privateConnectionString = value;
	}

	/**
	 * Runs one query per table, with idx keeping selectSqls aligned; every table is added to the
	 * data set, even when selectHeadOnly leaves it empty. Temp tables are released after all
	 * queries, and release errors are only logged.
	 */
	protected QuickDataSet executeReader(Iterable<DbMetadataTable> tablesSchema, DbMetadataTable rootTable,
			List<SelectSql> selectSqls,
			ReadWhere where, List<PKTempTable> tempTableList) {
		int idx = 0;
		QuickDataSet ds = new QuickDataSet();
		for (DbMetadataTable tableSchema : tablesSchema) {
			QuickDataTable table = new QuickDataTable(tableSchema);
			if (selectHeadOnly && tableSchema != rootTable && (!(tableSchema.isLocale()) || !StringUtils.equalsIgnoreCase(tableSchema.getName(), rootTable.getName() + "_l"))) {
				table.Rows = new QuickRow[0];
			} else {
				QuickRowSetCallBack action = new QuickRowSetCallBack(tableSchema);
                SelectSql selectInfo = selectSqls.get(idx);
				List<QuickRow> rows = this.doExecute(selectInfo.SelectSqlBuild,
					where, tableSchema, rootTable, action);
				table.Rows = rows.toArray(new QuickRow[rows.size()]);
				if (entryPageInfo != null) {
					EntryInfo entryInfo = entryPageInfo.get(tableSchema);
					// 读满一页时再查询分录总行数
					if (entryInfo != null && table.Rows.length >= entryInfo.getPageSize() && !selectInfo.CountSqlBuild.isEmpty()) {
						table.setEntryRowCount(this.doExecute(selectInfo.CountSqlBuild,
								where, tableSchema, rootTable, new RowCountSetCallBack()));
					}
				}
			}
			ds.Tables.add(table);
			idx++;
		}
		try {
			for (PKTempTable tempTable : tempTableList) {
				tempTable.release();
			}
		} catch (Exception e) {
			log.error("orm.dataEntityJoinQuery.releasePkTempTable:" + e.getMessage());
		}
		return ds;
	}

	/**
	 * Runs the query on the manager's route with the given row handler.
	 */
	private <T> T doExecute(SqlBuilder builder, ReadWhere where, DbMetadataTable tableSchema,
			DbMetadataTable rootTable, ResultSetHandler<T> action) {
		return DB.query(dbRoute, builder, action);
	}

	/**
	 * Converts keys to a string or primitive array by JDBC type. The numeric cases need each value
	 * to be the matching boxed type, so a Long under INTEGER throws ClassCastException; other
	 * types return the input array.
	 */
	private Object toArray(int dbType, Object[] value) {
		Object ids;
			switch (dbType) {
				case java.sql.Types.NVARCHAR:
				case java.sql.Types.VARCHAR: {
					String[] idsStr = new String[value.length];
					for (int i = 0; i < value.length; i++) {
						idsStr[i] = String.valueOf(value[i]);
					}
					ids = idsStr;
					break;
				}
				case java.sql.Types.BIGINT: {
					long[] idsInt64 = new long[value.length];
					for (int i = 0; i < value.length; i++) {
						idsInt64[i] = (Long) value[i];
					}
					ids = idsInt64;
					break;
				}
				case java.sql.Types.INTEGER: {
					int[] idsInt32 = new int[value.length];
					for (int i = 0; i < value.length; i++) {
						idsInt32[i] = (Integer) value[i];
					}
					ids = idsInt32;
					break;
				}
				case java.sql.Types.SMALLINT: {
					short[] idsInt16 = new short[value.length];
					for (int i = 0; i < value.length; i++) {
						idsInt16[i] = (Short) value[i];
					}
					ids = idsInt16;
					break;
				}
				default:
					ids = value;
					break;
			}
		return ids;
	}

	//--入口实体分页部分开始
	private int startRowIndex;
	/**
	 * Null disables paging in readToDataSet; setPageSize and setStartRowIndex must be called
	 * before the read they affect.
	 */
	private Integer pageSize;
	
	@Override
	public void setStartRowIndex(int start) {
		this.startRowIndex = start;
	}

	@Override
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
	
	//--入口实体分页部分结束
	@Override
	public void setOption(OperateOption value) {
		// currentUserId is copied only when setCurrentUserId ran earlier. The option also supplies
		// updateModify and operateKey and receives the two modifier flags read in init.
		option = value;
		if (currentUserId != null && option != null) {
			option.setVariableValue("currentUserId", currentUserId.toString());
		}

		if(option!=null){
			updateModify = Boolean.parseBoolean(option.getVariableValue("updateModifyDate", "true"));
			operateKey = option.getVariableValue("operateKey", "");
			option.setVariableValue("enableUpdateModifierNew", String.valueOf(this.enableUpdateModifierNew));
			option.setVariableValue("enableUpdateModifierAudit", String.valueOf(this.enableUpdateModifierAudit));
		}

	}

}
