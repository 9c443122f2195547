/*
 * Maps an entity type to the entity type used for shared base-data references.
 */
package kd.bos.orm.datamanager.refstrategy;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface BasedataRefShareStrategy {
	IDataEntityType getShareRefDT(IDataEntityType dt);
}
