/*
 * Records hits per base-data type in a distributed cache and writes optional info logs, both
 * switched by per-tenant system properties. The tenant's settings are read lazily on first use and
 * re-read when the configuration changes. Until a tenant id is known they stay unset and are
 * retried on the next call.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 基础资料缓存命中记录+日志打印
 */
class ReadRefCacheLog {
	private static Log log = LogFactory.getLog(ReadRefCacheLog.class);
	/**
	 * Volatile so a list replaced by the change listener is seen by other threads; an empty list
	 * turns statistics off.
	 */
	private static volatile List<String> logObjectList;
	private static Boolean isOutLog;
	private static String refcache_log_object = "basedata.rediscache.log.object";
	private static String out_log = "basedata.rediscache.outlog";
	static {
		ConfigurationUtil.observeChange(refcache_log_object, (k, v) -> {
			readLogObjectParam();
		});

		ConfigurationUtil.observeChange(out_log, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// The new value is read from the tenant properties of the current request context,
				// not taken from newValue.
				String tenantId = RequestContext.get().getTenantId();
				if (StringUtils.isNotBlank(tenantId)) {
					isOutLog = Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(out_log, tenantId));
				}
			}
		});
	}

	public static void info(String s, Object... vars) {
		if (getOutLog()) {
			log.info(s, vars);
		}
	}

	/**
	 * Runs only when the type's name is in the configured list. It then increments a counter under
	 * the account id plus extend name. For example, a stored "4" becomes "5", and a missing or
	 * blank value becomes "1".
	 */
	public static void readTypeStatistics(DataEntityReferenceList task) {
		List<String> logObjects = getLogObject();
		if (logObjects == null || logObjects.isEmpty()) {
			return;
		}
		IDataEntityType dt = task.getDataEntityType();
		if (logObjects.contains(dt.getName())) {
			String totalKey = RequestContext.get().getAccountId() + task.getDataEntityType().getExtendName();
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy());
			String total = (String) cache.get("redis_monitor_basehit", totalKey);
			if (StringUtils.isBlank(total)) {
				total = "0";
			}
			total = String.valueOf(Integer.parseInt(total) + 1);
			// 缓存24小时
			cache.put("redis_monitor_basehit", totalKey, total, 86400);
		}
	}

	private static List<String> getLogObject() {
		if (logObjectList == null) {
			readLogObjectParam();
		}
		return logObjectList;
	}

	private static void readLogObjectParam() {
		String tenantId = RequestContext.get().getTenantId();
		if (StringUtils.isNotBlank(tenantId)) {
			String refLogObject = SystemPropertyUtils.getProptyByTenant(refcache_log_object, tenantId);
			List<String> list = new ArrayList<>();
			if (StringUtils.isNotBlank(refLogObject)) {
				// Names are split on commas and trimmed, so "a, b" yields "a" and "b".
				String[] splitStr = refLogObject.split(",");
				for (String str : splitStr) {
					list.add(str.trim());
				}
			}
			logObjectList = list;
		}
	}

	private static boolean getOutLog() {
		if (isOutLog == null) {
			String tenantId = RequestContext.get().getTenantId();
			if (StringUtils.isNotBlank(tenantId)) {
				isOutLog = Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(out_log, tenantId));
			}
		}
		// 租户未知时尚未读取配置，不输出日志
		return isOutLog != null && isOutLog;
	}

}
