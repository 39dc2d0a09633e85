// Stand-in for the platform's managed-thread marker: between start and end the current thread counts as
// managed; ending can also drop the thread's ThreadCache.
package kd.bos.thread;

import kd.bos.cache.ThreadCache;

public class ManagedThreadFeature {
	private static final ThreadLocal<ManagedThreadFeature> CURRENT = new ThreadLocal<>();

	private final boolean clearThreadCache;

	/** @param clearThreadCache whether end() drops the thread's ThreadCache */
	public ManagedThreadFeature(boolean clearThreadCache) {
		this.clearThreadCache = clearThreadCache;
	}

	public static boolean isManaged() {
		return CURRENT.get() != null;
	}

	public void start() {
		CURRENT.set(this);
	}

	public void end() {
		CURRENT.remove();
		if (clearThreadCache) {
			ThreadCache.clear();
		}
	}
}
