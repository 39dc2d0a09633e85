// Stand-in for the platform's request context: tenant, account and user of the current thread's request;
// none is set until RequestContext.set is called.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String tenantId;
	private final String accountId;
	private final String userId;

	public RequestContext(String tenantId, String accountId, String userId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userId = userId;
	}

	/** The current thread's context, or null. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Makes the context current for this thread; null removes it. */
	public static void set(RequestContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getUserId() {
		return userId;
	}
}
