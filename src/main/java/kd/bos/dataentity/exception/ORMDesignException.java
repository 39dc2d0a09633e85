/*
 * Unchecked OrmException subtype with only a code-and-message constructor, so no cause can be
 * chained through it.
 */
package kd.bos.dataentity.exception;

import kd.sdk.annotation.SdkPublic;

/**
 * ORM异常：实体元数据定义错误
 */
@SdkPublic
public class ORMDesignException extends OrmException {
	private static final long serialVersionUID = 1L;

	public ORMDesignException(String code, String message) {
		super(code, message);
	}
}
