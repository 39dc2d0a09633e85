/*
 * Enum carrying a fixed int code per value, with forValue mapping a code back to its constant.
 */
package kd.bos.dataentity.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * 隐藏列同步字段结构的时机
 */
@SdkPublic
public enum AutoSync {
	Never(0), OnInsert(1), OnUpdate(2), Always(3);

	private final int value;

	AutoSync(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Linear scan over the four values; any code outside 0 to 3 throws IllegalArgumentException.
	 */
	public static AutoSync forValue(int value) {
		for (AutoSync item : values()) {
			if (item.value == value) {
				return item;
			}
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}
}
