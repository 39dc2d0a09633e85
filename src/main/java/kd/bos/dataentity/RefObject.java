/*
 * Mutable holder that lets a method hand back a second result through argvalue, as findByLocaleId
 * does alongside its boolean.
 */
package kd.bos.dataentity;

import kd.sdk.annotation.SdkPublic;

/**
 * 引用参数：方法经由argvalue传出结果
 */
@SdkPublic
public final class RefObject<T> {
	public T argvalue;

	/**
	 * argvalue starts as null.
	 */
	public RefObject() {
	}

	public RefObject(T refarg) {
		argvalue = refarg;
	}

	public T getValue() {
		return argvalue;
	}

	public void setValue(T value) {
		argvalue = value;
	}
}
