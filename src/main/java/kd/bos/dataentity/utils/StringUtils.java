/*
 * Null-tolerant string checks: empty means null or zero length, and blank also accepts text that
 * is only whitespace after trimming.
 */
package kd.bos.dataentity.utils;

import kd.sdk.annotation.SdkPublic;

/**
 * 字符串工具：空与空白的判断、可为空的比较。对象参数按其toString判断。
 */
@SdkPublic
public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		// trim strips every character up to U+0020, so text made only of control characters counts
		// as blank too.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isBlank(Object obj) {
		return obj == null || isBlank(obj.toString());
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
