/*
 * IntSupplier that reads its key through ConfigurationUtil on every call instead of caching,
 * falling back to the default value for a missing, blank or non-numeric setting.
 */
package kd.bos.dataentity.limiter;

import java.util.function.IntSupplier;

import kd.bos.util.ConfigurationUtil;

/**
 * 整数配置：每次取值时读取配置项，未配置或不是整数时取默认值
 */
public class ProgressiveIntConfig implements IntSupplier {
	private final String key;
	private final int defaultValue;

	public ProgressiveIntConfig(String key, int defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int getAsInt() {
		String value = ConfigurationUtil.getString(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			// Surrounding spaces are trimmed: " 2 " gives 2, while "2.0" or "x" give the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
