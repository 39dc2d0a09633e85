/*
 * Option bag handed to operations. The factory returns the private implementation, subclasses
 * store the variables, and getVariableValue adds a read with a default on top of
 * tryGetVariableValue.
 */
package kd.bos.dataentity;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 操作的额外选项：按名称（不区分大小写）存取的字符串变量
 */
@SdkPublic
public abstract class OperateOption {

	/**
	 * Every call returns a fresh OperateOptionPrivate, seen by callers only as this abstract type.
	 */
	public static OperateOption create() {
		return new OperateOptionPrivate();
	}

	public abstract OperateOption copy();

	public abstract OperateOption mergeValue(OperateOption other);

	public abstract Map<String, String> getVariables();

	public abstract boolean tryGetVariableValue(String name, RefObject<String> result);

	public abstract boolean containsVariable(String name);

	public abstract void setVariableValue(String name, String value);

	public abstract boolean removeVariable(String name);

	/** The variable's value, or defaultValue when the option has no such variable. */
	public String getVariableValue(String name, String defaultValue) {
		RefObject<String> result = new RefObject<>();
		// defaultValue is used only when the try call returns false; a true result returns
		// argvalue as it is, even when that is null.
		return tryGetVariableValue(name, result) ? result.argvalue : defaultValue;
	}
}
