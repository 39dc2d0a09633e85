/*
 * Error codes of diff serialization; since the code string is the constant's name, renaming a
 * constant changes the code callers see.
 */
package kd.bos.dataentity.serialization;

/**
 * 序列化错误码
 */
public enum DcSerializationErrorCode {
	/** 置空属性失败 */
	ACT_SETNULL,
	/** 属性赋值失败 */
	ACT_SETVALUE,
	/** 集合项没有指定oid */
	EMPTYPKVALUE,
	/** 不能识别的操作符 */
	ILLEGALACTION,
	/** 节点不是简单、复杂或集合属性，或集合属性的值不是列表 */
	ILLEGALPROPERTY,
	/** 集合中找不到指定oid的项 */
	ITEMNOEXIST,
	/** 节点名称绑定不到实体类型 */
	UNDEFINEDENTITYTYPE,
	/** 集合项类型没有主键 */
	UNDEFINEDPRIMARYPROP;

	/** The code carried by the SerializationException: the constant's name. */
	public String getCode() {
		return name();
	}
}
