/*
 * One context per thread: get returns whatever set last stored on the calling thread, or null if
 * set was never called there; tenant and account are fixed at construction.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The current request's tenant, account and language, held per thread.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private final String tenantId;
	private final String accountId;
	/**
	 * Stays zh_CN until setLang replaces it.
	 */
	private Lang lang = Lang.zh_CN;

	public RequestContext(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public static RequestContext get() {
		return current.get();
	}

	public static void set(RequestContext rc) {
		current.set(rc);
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}
}
