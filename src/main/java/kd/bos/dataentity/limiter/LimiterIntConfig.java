/*
 * Immutable pair of ProgressiveIntConfig settings, one for code in the script environment and one
 * for plain JVM code; it never chooses between them itself.
 */
package kd.bos.dataentity.limiter;

/**
 * KingScript 混合限流配置：脚本环境与 JVM 环境各用一项配置
 */
public class LimiterIntConfig {
	private final ProgressiveIntConfig scriptConfig;
	private final ProgressiveIntConfig jvmConfig;

	public LimiterIntConfig(ProgressiveIntConfig scriptConfig, ProgressiveIntConfig jvmConfig) {
		this.scriptConfig = scriptConfig;
		this.jvmConfig = jvmConfig;
	}

	public ProgressiveIntConfig getScriptConfig() {
		return scriptConfig;
	}

	public ProgressiveIntConfig getJvmConfig() {
		return jvmConfig;
	}
}
