/*
 * Sends ORM save and delete notifications as JSON under event number "ormsave", through a workflow
 * helper method found by reflection. Whether it is on is first read from the system property
 * orm.notifysave when the class loads, and checked again each time the configuration for that key
 * changes. The flag and the resolved Method are static, so all instances share them. Save events
 * list, for each table, the oids of inserted, updated and deleted rows; delete events carry the
 * ids and the table names. Nothing is sent for a missing entity type, for the meta, workflow or
 * "wfs" routes, or for entity types that are not set to trigger DB records.
 */
package kd.bos.orm.dataentity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

public class EventServiceImpl implements IEventService {
    private static final String TABLE_NAME = "tablename";
    private static final String INSERT = "insert";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final Log logger = LogFactory.getLog(EventServiceImpl.class);
    private static Class<?> eventServiceClass;
    /**
     * Volatile so that values written by the configuration callback are seen by other threads.
     */
    private static volatile Method triggerEventSubscribeMethod;
    private static volatile boolean enable;

    static {
        String notifysave = System.getProperty("orm.notifysave", "false");
        if ("true".equalsIgnoreCase(notifysave)) {
            enable = true;
            // At startup enable is set to true before the lookup, and the lookup sets it back to
            // false if it fails.
            initEventServiceClass();
        } else {
            enable = false;
        }
        ConfigurationUtil.observeBoolean("orm.notifysave", false, value -> {
            if (value) {
                initEventServiceClass();
            }
            // After a change, sending is on only if the value is true and the method has been
            // resolved; a false value turns it off but keeps the resolved method.
            enable = value && triggerEventSubscribeMethod != null;
        });
    }

    /**
     * If the lookup fails it logs a warning and turns events off; triggerEventSubscribeMethod
     * keeps whatever value it had before.
     */
    private static void initEventServiceClass() {
        try {
            eventServiceClass = Class.forName("kd.bos.servicehelper.workflow.EventServiceHelper");
            triggerEventSubscribeMethod = eventServiceClass.getMethod("triggerEventSubscribe", String.class, String.class);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            logger.warn("get EventServiceHelper class error ", ex);
            enable = false;
        }
    }

    @Override
    public void sendSaveEvent(SaveDataSet sds, IDataEntityType dataEntityType) {
        if (!isEnable()) {
            return;
        }
        if (sds == null) {
            return;
        }
        if (disableDBRecord(dataEntityType)) return;
        List<Map<String, Object>> list = new ArrayList<>(16);
        for (ISaveDataTable table : sds.getTables()) {
            ISaveMetaRow[] saveRows = table.getSaveRows();

            List<Object> insertList = new ArrayList<>(16);
            List<Object> updateList = new ArrayList<>(16);
            if (saveRows != null) {
                for (ISaveMetaRow saveRow : saveRows) {
                    // Any operation other than Insert, including unset ones, goes in the update
                    // list.
                    if (saveRow.getOperate() == RowOperateType.Insert) {
                        insertList.add(saveRow.getOid().getValue());
                    } else {
                        updateList.add(saveRow.getOid().getValue());
                    }
                }
            }
            List<Object> deleteList = new ArrayList<>(16);
            IDeleteMetaRow[] deleteRows = table.getDeleteRows();
            if (deleteRows != null) {
                for (IDeleteMetaRow deleteRow : deleteRows) {
                    deleteList.add(deleteRow.getOid());
                }
            }

            // For example, table "t" with one inserted row of oid 1 gives {tablename: "t", insert:
            // [1], update: [], delete: []}.
            String tableName = table.getSchema().getName();
            Map<String, Object> map = new HashMap<>(16);
            map.put(TABLE_NAME, tableName);
            map.put(INSERT, insertList.toArray());
            map.put(UPDATE, updateList.toArray());
            map.put(DELETE, deleteList.toArray());
            list.add(map);
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put(ENTITY_NUMBER, dataEntityType.getName());
        map.put(TYPE, "save");
        map.put(DATA, list);
        // A serialisation failure is rethrown unchecked and stops the caller's save path.
        try {
            triggerEventSubscribe("ormsave", JSONUtils.toString(map));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the event should be skipped; a null type counts as skipped.
     */
    private boolean disableDBRecord(IDataEntityType dataEntityType) {
        if (dataEntityType == null) {
            return true;
        }
        if (dataEntityType.getDBRouteKey().equals(DBRoute.meta.getRouteKey())
                || dataEntityType.getDBRouteKey().equals(DBRoute.workflow.getRouteKey())
                || dataEntityType.getDBRouteKey().equals("wfs")) {
            return true;
        }
        if (!dataEntityType.isTriggerDBRecord()) {
            return true;
        }
        return false;
    }

    @Override
    public void sendDeleteEvent(Object[] ids, DbMetadataDatabase database, IDataEntityType dataEntityType) {
        if (!isEnable()) {
            return;
        }
        if (ids == null || ids.length == 0) {
            return;
        }
        if (disableDBRecord(dataEntityType)) return;
        // Only table names are sent here; the deleted ids go once at the top level under "ids".
        List<Map<String, Object>> list = new ArrayList<>(database.getTables().size());
        for (DbMetadataTable table : database.getTables()) {
            Map<String, Object> mapData = new HashMap<>(16);
            mapData.put(TABLE_NAME, table.getName());
            list.add(mapData);
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put(ENTITY_NUMBER, dataEntityType.getName());
        map.put(TYPE, "delete");
        map.put("ids", ids);
        map.put(DATA, list);
        try {
            triggerEventSubscribe("ormsave", JSONUtils.toString(map));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    private void triggerEventSubscribe(String eventNumber, String json) {
        // The flag is checked again because a configuration change can turn events off after the
        // caller's isEnable check.
        if (!enable) {
            return;
        }
        try {
            // The helper method is static, so the target is null; reflection failures and
            // exceptions thrown by the helper are rethrown unchecked.
            triggerEventSubscribeMethod.invoke(null, eventNumber, json);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }


}
