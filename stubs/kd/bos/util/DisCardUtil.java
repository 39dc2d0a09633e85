// Stand-in for the platform's marker of a deliberately dropped exception: there is nothing to record.
package kd.bos.util;

public final class DisCardUtil {
	private DisCardUtil() {
	}

	/** Marks, at the catch site, that the caught exception is dropped on purpose. */
	public static void discard() {
	}
}
