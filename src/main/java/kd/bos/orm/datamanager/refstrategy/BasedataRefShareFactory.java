/*
 * Chooses, at class load, which strategy maps an entity type to its shared base-data reference
 * type. A factory class named in configuration is used if it can be created; otherwise the
 * built-in factory builds the strategy from a second configured class name. It caches that
 * strategy and clears the cache when the setting changes, so the next call rebuilds it.
 */
package kd.bos.orm.datamanager.refstrategy;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasedataRefShareFactory {

	private static final Logger logger = LoggerFactory.getLogger(BasedataRefShareFactory.class);

	static BasedataRefShareFactory factory = initFactory();

	public static BasedataRefShareStrategy createRefShareStrategy() {
		return factory.getRefShareStrategy();
	}

	protected abstract BasedataRefShareStrategy getRefShareStrategy();

	private static BasedataRefShareFactory initFactory() {
		String className = getRefShareFactoryClassName();
		BasedataRefShareFactory factory = null;
		if (StringUtils.isNotEmpty(className)) {
			factory = createByClassName(className);
		}
		if (factory == null) {
			factory = new DefaultRefShareFactory();
		}
		return factory;
	}

	private static String getRefShareFactoryClassName() {
		return ConfigurationUtil.getString("basedata.refshare.factory.className");
	}

	/**
	 * Any failure, such as an unknown class, a class that is not a subclass, or one without an
	 * accessible no-argument constructor, is logged and gives null, so initFactory falls back to
	 * the built-in factory.
	 */
	private static BasedataRefShareFactory createByClassName(String className) {
		BasedataRefShareFactory refShareFactory = null;
		try {
			Class<?> clazz = Class.forName(className);
			refShareFactory = (BasedataRefShareFactory) clazz.newInstance();
		} catch (Exception e) {
			logger.error("Error: Can't create BasedataRefShareFactory by class:" + className, e);
		}
		return refShareFactory;
	}

	private static class DefaultRefShareFactory extends BasedataRefShareFactory {

		private static String REF_SHARE_CLASS = "basedata.refshare.classname";
		private static volatile String refShareClass = ConfigurationUtil.getString(REF_SHARE_CLASS);

		static {
			ConfigurationUtil.observeChange(REF_SHARE_CLASS, new ConfigurationChangeListener() {
				@Override
				public void onChange(Object key, Object newValue) {
					refShareClass = ConfigurationUtil.getString(REF_SHARE_CLASS);
					refShareStrategy = null;
				}
			});
		}

		/**
		 * Declared after refShareClass because static initialization runs in textual order, so the
		 * configured name is already set when initStrategy runs here.
		 */
		static volatile BasedataRefShareStrategy refShareStrategy = initStrategy();

		@Override
		protected BasedataRefShareStrategy getRefShareStrategy() {
			// Reads the volatile field once, so a reset to null by the listener between the check
			// and the return cannot make this return null; racing callers may each build a
			// strategy, and the last write is kept.
			BasedataRefShareStrategy strategy = refShareStrategy;
			if (strategy == null) {
				strategy = initStrategy();
				refShareStrategy = strategy;
			}
			return strategy;
		}

		private static BasedataRefShareStrategy initStrategy() {
			BasedataRefShareStrategy refShareStrategy = null;
			if (StringUtils.isBlank(refShareClass)) {
				return new DefaultRefShareStrategy();
			} else if (StringUtils.isNotBlank(refShareClass)) {
				try {
					Class<?> clazz = Class.forName(refShareClass);
					refShareStrategy = (BasedataRefShareStrategy) clazz.newInstance();
				} catch (Exception e) {
					logger.error("Error: BasedataRefShareStrategy init Error. Can't create class:" + refShareClass, e);
				}
			}
			if (refShareStrategy == null) {
				refShareStrategy = new DefaultRefShareStrategy();
			}
			return refShareStrategy;
		}
	}
}
