/*
 * Decides whether a batch of primary keys is too large to put into the reference cache, using a
 * per-tenant limit and a per-tenant logging flag. The listeners refresh both values on
 * configuration change, and isCacheFlowControl loads them lazily if they are still unset.
 */
package kd.bos.orm.datamanager;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 缓存大实体处理：限流
 */
class RefCacheLimitFlow {

	private static Log logger = LogFactory.getLog(RefCacheLimitFlow.class);
	private static String CACHE_LIMIT_P = "basedata.rediscache.limit";
	private static String CACHE_LIMIT_LOG_P = "basedata.rediscache.log";
	/**
	 * 0 means not read yet; it is replaced on first use by the tenant value or by the default of
	 * 200000.
	 */
	private static int cacheLimit;
	/**
	 * null until read; parsing any value other than "true" gives false.
	 */
	private static Boolean outLimitLog;

	static {
		ConfigurationUtil.observeChange(CACHE_LIMIT_P, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				String tenantId = RequestContext.get().getTenantId();
				if (StringUtils.isNotBlank(tenantId)) {
					String cacheLimitStr = SystemPropertyUtils.getProptyByTenant(CACHE_LIMIT_P, tenantId);
					if (StringUtils.isNotBlank(cacheLimitStr)) {
						cacheLimit = Integer.parseInt(cacheLimitStr);
					}
				}
			}
		});
		ConfigurationUtil.observeChange(CACHE_LIMIT_LOG_P, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				String tenantId = RequestContext.get().getTenantId();
				if (StringUtils.isNotBlank(tenantId)) {
					outLimitLog = Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(CACHE_LIMIT_LOG_P, tenantId));
				}
			}
		});
	}

	/**
	 * Returns true only when the key count exceeds the limit and limit logging is enabled, logging
	 * the caller's stack as it does. For example, with the default limit of 200000, 250000 keys
	 * return true if logging is on and false if it is off.
	 */
	boolean isCacheFlowControl(IDataEntityType dt, Object[] pkArray) {
		if (cacheLimit == 0) {
			String cacheLimitStr = SystemPropertyUtils.getProptyByTenant(CACHE_LIMIT_P, RequestContext.get().getTenantId());
			if (StringUtils.isNotBlank(cacheLimitStr)) {
				cacheLimit = Integer.parseInt(cacheLimitStr);
			} else {
				cacheLimit = 200000;
			}
		}

		if (outLimitLog == null) {
			outLimitLog = Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(CACHE_LIMIT_LOG_P, RequestContext.get().getTenantId()));
		}
		if (pkArray.length > cacheLimit && outLimitLog) {
			StringBuilder sb = new StringBuilder();
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			int size = Math.min(elements.length, 50);
			// Starts at index 1 to skip the getStackTrace frame and stops at 50, so at most 49
			// frames are logged.
			for (int i = 1; i < size; i++) {
				sb.append("\n\tat ").append(elements[i]);
			}
			logger.info("exceed max cache limit. dt:{} put:{} stacktrace:{}",dt.getExtendName(), pkArray.length, sb);
			return true;
		}
		return false;
	}
}
