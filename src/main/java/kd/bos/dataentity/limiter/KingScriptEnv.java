/*
 * Per-thread flag held in a ThreadLocal, reached only through static methods; the class cannot be
 * instantiated.
 */
package kd.bos.dataentity.limiter;

/**
 * KingScript 运行环境标记：脚本宿主在执行脚本的线程上打标记
 */
public final class KingScriptEnv {
	private static final ThreadLocal<Boolean> IN_KING_SCRIPT = new ThreadLocal<>();

	private KingScriptEnv() {
	}

	/**
	 * Marks (true) or unmarks (false) the current thread as running inside the script host.
	 */
	public static void setKingScriptEnv(boolean inKingScript) {
		if (inKingScript) {
			IN_KING_SCRIPT.set(Boolean.TRUE);
		} else {
			// Removes the entry rather than storing false, so a pooled thread keeps nothing;
			// isKingScriptEnv tests only whether an entry is present.
			IN_KING_SCRIPT.remove();
		}
	}

	public static boolean isKingScriptEnv() {
		return IN_KING_SCRIPT.get() != null;
	}
}
