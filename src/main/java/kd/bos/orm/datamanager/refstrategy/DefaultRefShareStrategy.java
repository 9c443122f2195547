/*
 * Pass-through strategy in which each entity type is its own shared-reference type; the factory
 * falls back to it.
 */
package kd.bos.orm.datamanager.refstrategy;

import kd.bos.dataentity.metadata.IDataEntityType;

class DefaultRefShareStrategy implements BasedataRefShareStrategy {
	@Override
	public IDataEntityType getShareRefDT(IDataEntityType dt) {
		return dt;
	}
}
