// Stand-in for the platform's managed-thread marker: between start and end the current thread counts as
// managed.
package kd.bos.thread;

public class ManagedThreadFeature {
	private static final ThreadLocal<ManagedThreadFeature> CURRENT = new ThreadLocal<>();

	/** The platform's flag is not used by this stand-in: callers pass false. */
	public ManagedThreadFeature(boolean flag) {
	}

	public static boolean isManaged() {
		return CURRENT.get() != null;
	}

	public void start() {
		CURRENT.set(this);
	}

	public void end() {
		CURRENT.remove();
	}
}
