package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The sibling "<name>_pr" of a property whose value the privacy service keeps.
 */
public interface IPrivacyProperty extends IDataEntityProperty {
	/** The name of the property it protects. */
	String getOriginalPropKey();

	/** The service that keeps the values, or null. */
	IPrivacyDataService getPrivacyDataService();
}
