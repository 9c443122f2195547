package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * Languages, named after the locale ids kept in the database.
 */
public enum Lang {
	/**
	 * Constant names must match the locale ids kept in the database.
	 */
	zh_CN, en_US, zh_TW;

	/**
	 * The request's language, zh_CN by default.
	 */
	public static Lang get() {
		RequestContext rc = RequestContext.get();
		return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
	}
}
