package kd.bos.cache;

/**
 * Settings of a local memory cache: entry timeout in seconds and maximum entries (0 = no limit).
 */
public class CacheConfigInfo {
	/**
	 * Only positive values take effect in LocalMemoryCache, so zero or less means no limit.
	 */
	private int timeout;
	private int maxItemSize;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
