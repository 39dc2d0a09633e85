/*
 * Names the change actions of a serialized diff; each constant maps to the lower-case word written
 * and compared in the action attribute.
 */
package kd.bos.dataentity.serialization;

/**
 * 序列化差异中的操作：集合项的新增、修改、删除、清空，属性的置空与重置
 */
public enum DcAction {
	ListAction_Add("add"),
	ListAction_Edit("edit"),
	ListAction_Remove("remove"),
	ListAction_Clear("clear"),
	PropertyAction_SetNull("setnull"),
	PropertyAction_Reset("reset");

	private final String actionName;

	DcAction(String actionName) {
		this.actionName = actionName;
	}

	/** The name written in the "action" attribute. */
	public String getActionName() {
		return actionName;
	}
}
