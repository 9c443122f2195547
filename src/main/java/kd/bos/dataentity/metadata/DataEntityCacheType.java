package kd.bos.dataentity.metadata;

/**
 * Whether owners share one cached referenced entity or each get a copy.
 */
public enum DataEntityCacheType {
	/**
	 * With Share, all owners hold one instance, so a change shows for every owner.
	 */
	Share, NotShare
}
