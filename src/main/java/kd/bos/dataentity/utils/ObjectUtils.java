/*
 * Null-tolerant equality helper.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * 对象工具
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Equal when both are null, or by equals; arrays are compared by content. */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		// Only object arrays are compared deeply; primitive arrays such as int[] fall through to
		// equals and so compare by identity.
		if (o1 instanceof Object[] && o2 instanceof Object[]) {
			return Arrays.deepEquals((Object[]) o1, (Object[]) o2);
		}
		return o1.equals(o2);
	}
}
