/*
 * Fills unloaded reference properties of data entities by reading the referenced objects in
 * batches. Load first runs GetTasks, which walks the entities along the reference schema. Each
 * non-empty reference id becomes a reference in a task, one task per referenced type's extend
 * name, and the reference records every property and entity that points to it. DoTasks then reads
 * each task's not-yet-loaded ids in one call, optionally narrowed by a where clause. Map matches
 * the rows back by primary key, and setting a reference's data entity writes the value into every
 * recorded owner.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.DataManager;

/** 延迟加载引用对象管理器 */
public class LoadReferenceObjectManager {

	private static final Log logger = LogFactory.getLog(LoadReferenceObjectManager.class);

	private IDataEntityType _dt;
	/**
	 * Built once in the constructor from the entity type and the onlyDbProperty flag; when it is
	 * null, GetTasks finds no work.
	 */
	private DataEntityReferenceSchema _refSchema;
	/**
	 * Keyed by the referenced type's extend name, so entities pointing at the same type share one
	 * task and one batch read. Tasks are kept across calls, so a later Load also revisits earlier
	 * tasks; an oid already loaded is read again only for owners that a later call brings.
	 */
	private Map<String /*extendName*/, DataEntityReferenceList /*task*/> _loadTasks;
	/**
	 * Passed both to the schema build and to the entity walker, so both see the same set of
	 * properties.
	 */
	private boolean _onlyDbProperty;

	/** 创建基于指定实体类型的延迟加载引用对象管理器 */
	protected LoadReferenceObjectManager(IDataEntityType dt) {
		// Defaults to walking database properties only.
		this(dt, true/*onlyDbProperty*/);
	}

	/** 创建基于指定实体类型的延迟加载引用对象管理器 */
	public LoadReferenceObjectManager(IDataEntityType dt, boolean onlyDbProperty) {
		if (dt == null) {
			throw new ORMArgInvalidException("??????", BosRes.get("bos-ormengine", "LoadReferenceObjectManager_0",
					"创建延迟读取未填充引用属性器LoadReferenceObjectManager失败，参数实体类型[IDataEntityType]不能为空！"));
		}

		_onlyDbProperty = onlyDbProperty;
		_dt = dt;
		DataEntityReferenceSchema referenceSchema = new DataEntityReferenceSchema();
		// The schema is computed here once, so later changes to the type are not reflected by this
		// manager.
		_refSchema = referenceSchema.getReferenceSchema(_dt, this.getOnlyDbProperty());
		_loadTasks = new ConcurrentHashMap<String, DataEntityReferenceList>();
	}

	// 仅仅数据库属性
	public final boolean getOnlyDbProperty() {
		return this._onlyDbProperty;
	}

	/** 加载数据实体 */
	public final void Load(Object[] dataEntities) {
		DoTasks(GetTasks(dataEntities));
	}

	/**
	 * dictReferenceWhere maps a reference property name to an extra SQL condition, which is
	 * applied when that task's ids are read.
	 */
	public final void Load(Object[] dataEntities, HashMap<String, String> dictReferenceWhere) {
		DoTasks(GetTasks(dataEntities), dictReferenceWhere);
	}

	/**
	 * One shared empty list is returned by every instance when there is nothing to load, so
	 * callers must not add to it.
	 */
	private static final List<DataEntityReferenceList> _emptyTasks = new ArrayList<DataEntityReferenceList>();

	protected Collection<DataEntityReferenceList> GetTasks(Object[] dataEntities) {
		if ((_refSchema == null) || (dataEntities == null) || (dataEntities.length == 0)) {
			return _emptyTasks;
		}

		DataEntityWalkerListner listner = new DataEntityWalkerListner() {
			@Override
			public void callback(DataEntityWalkerEventArgs e) {
				for (DataEntityReferenceSchemaItem item : _refSchema
						.getItemsByPropertyPath(e.getPropertyStock().getPropertyPath(), true)) {
					// lastKey caches the last task looked up, so consecutive entities of the same
					// referenced type skip the map lookup and reuse list.
					String lastKey = "";
					DataEntityReferenceList list = null;
					for (Object dataEntity : e.getDataEntities()) {
						Object oid;
						try {
							oid = item.getReferenceOidProperty().getValueFast(dataEntity);
						} catch (RuntimeException exc) {
							EntityTracer.addLocaleTag("err.prop", item.getReferenceOidProperty());
							EntityTracer.addLocaleTag("err.prop.stock", e.getPropertyStock().getPropertyPath());
							EntityTracer.addLocaleTag("err.data", dataEntity);

							EntityTracer.throwException(exc);
							// Rethrowing makes sure the failure still leaves the callback even if
							// throwException returns normally.
							throw exc;
						}

						if (!IsDbNull(oid)) {
							// The referenced type is taken per entity, so one property can feed
							// different tasks; if no type resolves, that value is skipped.
							IDataEntityType refDT = item.getReferenceObjectProperty().getComplexType(dataEntity);
							if (refDT == null) {
								continue;
							}
							String taskKey = refDT.getExtendName();

							if (!taskKey.equals(lastKey)) {
								lastKey = taskKey;
								list = _loadTasks.get(taskKey);
								if (list == null) {
									list = new DataEntityReferenceList(
											item.getReferenceObjectProperty().getComplexType(dataEntity));
									_loadTasks.put(taskKey, list);
								}
							}

							final RefObject<DataEntityReference> ref_obj = new RefObject<DataEntityReference>(null);
							AutoDataEntityReference entityRef;

							if (list == null) {
								throw new KDException(BosErrorCode.bOS,
										new Object[] { "loadReferenceObject error,can not find refDT task" });
							}

							// The same oid seen from several entities or properties reuses one
							// reference, so it is read once and then fanned out to all owners in
							// its list; one loaded by an earlier call is replaced and read again.
							if (list.TryGet(oid, ref_obj) && ref_obj.argvalue.getDataEntity() == null) {
								entityRef = (AutoDataEntityReference) ref_obj.argvalue;
							} else {
								entityRef = new AutoDataEntityReference(oid);
								list.add(entityRef);
							}

							// This is overwritten by each owner, and DoTasks reads it from a
							// task's first reference to choose the where clause.
							entityRef.setReferencePropertyName(item.getReferenceObjectProperty().getName());
							entityRef.list.add(Tuple.create(item.getReferenceObjectProperty(), dataEntity));
						}
					}
				}
			}
		};

		// The walker calls the listener for each property path it reaches, and that call fills
		// _loadTasks.
		OrmUtils.DataEntityWalker(Arrays.asList(dataEntities), _dt, listner, _onlyDbProperty);

		// Returns every task held so far, including tasks left from earlier calls.
		return _loadTasks.values();
	}

	/**
	 * Treats null, integer or long 0, and blank strings as "no reference". For example, an oid of
	 * 0L or a string of spaces creates no task entry.
	 */
	private static boolean IsDbNull(Object oid) {
		if (oid == null) {
			return true;
		}
		if (oid instanceof Integer) {
			return (Integer) oid == 0;
		}
		if (oid instanceof Long) {
			return (Long) oid == 0;
		}
		if (oid instanceof String) {
			return StringUtils.isBlank((String) oid);
		}

		return false;
	}

	private static final class AutoDataEntityReference extends DataEntityReference {

		private String referencePropertyName;

		public String getReferencePropertyName() {
			return referencePropertyName;
		}

		public void setReferencePropertyName(String value) {
			referencePropertyName = value;
		}

		/**
		 * Each entry pairs a reference property with the entity that owns it; setDataEntity writes
		 * into all of them.
		 */
		public ArrayList<Tuple<IComplexProperty/*refObjectProp*/, Object/*dataEntity*/>> list = new ArrayList<Tuple<IComplexProperty, Object>>();

		public AutoDataEntityReference(Object oid) {
			super(oid);
		}

		@Override
		public Object getDataEntity() {
			return super.getDataEntity();
		}

		@Override
		public void setDataEntity(Object value) {
			// A null clears only the stored value and writes nothing to the owners.
			if (value == null) {
				super.setDataEntity(value);
			} else if (super.getDataEntity() != value) {
				super.setDataEntity(value);

				// The first owner's property decides the cache type. Share, or an unresolved type,
				// gives every owner the same instance; any other type gives each owner its own
				// clone.
				IDataEntityType dt = list.get(0).item1.getComplexType();
				boolean bShare = (dt == null) ? true : (dt.getCacheType() == DataEntityCacheType.Share);

				if (bShare) {
					for (Tuple<IComplexProperty, Object> item : list) {
						IComplexProperty prop = item.item1;
						if ((value == null) && (!prop.isDbIgnore())) {
							continue;
						}

						prop.loadValue(item.item2, value);
					}
				} else {
					for (Tuple<IComplexProperty, Object> item : list) {
						item.item1.loadValue(item.item2, OrmUtils.clone((DynamicObject) value, false, false));
					}
				}
			}
		}
	}

	/** 执行任务列表集合中任务集 */
	protected void DoTasks(Collection<DataEntityReferenceList> tasks) {
		// With an empty where map, every task is read by its ids alone.
		DoTasks(tasks, new HashMap<String, String>());
	}

	/** 执行任务列表集合中任务集 */
	protected void DoTasks(Collection<DataEntityReferenceList> tasks, HashMap<String, String> dictReferenceWhere) {
		if ((tasks == null) || (tasks.size() == 0)) {
			return;
		}

		for (DataEntityReferenceList task : tasks) {
			// Only ids whose reference has no data entity yet are read, so a task kept from an
			// earlier call costs nothing once it is loaded.
			Object[] oids = task.GetNotLoadedOids();
			if (oids.length > 0) {
				String sql = "";
				RefObject<DataEntityReference> ref_obj = new RefObject<DataEntityReference>(null);
				AutoDataEntityReference item = null;
				// Looks up the first id's reference only to get the property name for the where
				// lookup. A task filled from several properties uses that one name.
				if (task.TryGet(oids[0], ref_obj)) {
					item = (AutoDataEntityReference) ref_obj.argvalue;
				} else {
					item = new AutoDataEntityReference(oids[0]);
					task.add(item);
				}

				Object[] dataEntities;
				// A where clause is used only when one is registered for that property name;
				// otherwise the read is by id alone.
				if ((dictReferenceWhere.size() > 0)
						&& ((sql = dictReferenceWhere.get(item.getReferencePropertyName())) != null)) {
					ReadWhere where = new ReadWhere(oids);
					where.setWhereSql(sql);
					dataEntities = Read(task.getDataEntityType(), where);
				} else {
					dataEntities = Read(task.getDataEntityType(), oids);
				}

				Map(task, dataEntities);
			}
		}
	}

	/**
	 * Each row read is matched to its reference by primary key value, and setDataEntity then fans
	 * the row out. Rows with no matching reference are ignored, and ids that return no row stay
	 * unloaded.
	 */
	private static void Map(DataEntityReferenceList task, Object[] dataEntities) {
		if (dataEntities == null) {
			return;
		}

		ISimpleProperty pk = task.getDataEntityType().getPrimaryKey();
		assert (pk != null);
		DataEntityReference refItem = null;

		for (Object item : dataEntities) {
			Object oid = pk.getValue(item);

			RefObject<DataEntityReference> refHolder = new RefObject<DataEntityReference>(refItem);
			boolean found = task.TryGet(oid, refHolder);
			refItem = refHolder.argvalue;
			if (found) {
				refItem.setDataEntity(item);
			}
		}
	}

	protected Object[] Read(IDataEntityType dt, Object[] oids) {
		try {
			return new DataManager(dt).read(oids);
		} catch (Exception e) {
			logErrDt(dt, e);
			// Runtime failures are logged with the type's description and then passed on
			// unchanged.
			throw e;
		}
	}

	protected Object[] Read(IDataEntityType dt, ReadWhere where) {
		try {
			return new DataManager(dt).read(where);
		} catch (Exception e) {
			logErrDt(dt, e);
			throw e;
		}
	}

	/**
	 * toPlainString may fail itself; that failure is only logged, so the caller still rethrows the
	 * original read exception.
	 */
	private void logErrDt(IDataEntityType dt, Exception exp) {
		try {
			logger.error("##LoadReferenceObjectManager.Read ERROR##: " + dt.toPlainString(), exp);
		} catch (Throwable e) {
			logger.error("IDataEntityType.toPlainString error,msg:" + e.getMessage(), e);
		}
	}
}
