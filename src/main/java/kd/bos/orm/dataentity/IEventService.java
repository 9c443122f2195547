/*
 * Defines how the ORM sends save and delete notifications, plus a flag callers check first so they
 * can skip building a notification when events are off.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.orm.datamanager.SaveDataSet;

public interface IEventService {
    void sendSaveEvent(SaveDataSet sds, IDataEntityType dataEntityType);

    void sendDeleteEvent(Object[] ids, DbMetadataDatabase database, IDataEntityType dataEntityType);

    /**
     * 事件是否启用
     *
     * @return 返回是否启用，true 代表启用
     */
    boolean isEnable();
}
