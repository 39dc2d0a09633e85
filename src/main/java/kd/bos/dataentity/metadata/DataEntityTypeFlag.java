/*
 * Entity-type kinds, each with a fixed int code; forValue scans the values and throws
 * IllegalArgumentException for any code outside 0 to 4.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体类型的种类
 */
@SdkPublic
public enum DataEntityTypeFlag {
	Class(0), Primitive(1), Abstract(2), Interface(3), Final(4);

	private final int value;

	DataEntityTypeFlag(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DataEntityTypeFlag forValue(int value) {
		for (DataEntityTypeFlag flag : values()) {
			if (flag.value == value) {
				return flag;
			}
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}
}
