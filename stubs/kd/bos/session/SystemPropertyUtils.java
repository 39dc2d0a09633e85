// Stand-in for the platform's per-tenant settings: the system property "<key>.<tenantId>", else "<key>".
package kd.bos.session;

public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key + '.' + tenantId, System.getProperty(key));
	}
}
