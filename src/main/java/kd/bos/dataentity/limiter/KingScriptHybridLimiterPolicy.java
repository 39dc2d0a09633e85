/*
 * Holds one shared LimiterIntConfig whose script-side and JVM-side settings both fall back to 1
 * when unset or not a whole number.
 */
package kd.bos.dataentity.limiter;

/**
 * KingScript 混合限流策略：限流异常处理方式的脚本配置与 JVM 配置（1-抛出异常，2-日志记录）
 */
public final class KingScriptHybridLimiterPolicy {
	private static final LimiterIntConfig LIMITER_ENABLED_CONFIG = new LimiterIntConfig(
			new ProgressiveIntConfig("kingscript.limiter.exception.policy", 1),
			new ProgressiveIntConfig("jvm.limiter.exception.policy", 1));

	private KingScriptHybridLimiterPolicy() {
	}

	public static LimiterIntConfig getLimiterEnabledConfig() {
		return LIMITER_ENABLED_CONFIG;
	}
}
