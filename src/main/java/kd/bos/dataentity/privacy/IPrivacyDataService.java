package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Keeps the values of privacy properties outside the business tables.
 */
public interface IPrivacyDataService {
	/**
	 * originalProp is the protected property and property its sibling. Every call covers the whole
	 * entity array.
	 */
	void savePrivacyData(IDataEntityProperty originalProp, IPrivacyProperty property, Object[] entities);

	void loadPrivacyData(IDataEntityProperty originalProp, IPrivacyProperty property, Object[] entities);
}
