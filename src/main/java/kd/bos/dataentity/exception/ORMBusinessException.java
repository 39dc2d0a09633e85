/*
 * Unchecked OrmException subtype; its one constructor demands both an error code and a message.
 */
package kd.bos.dataentity.exception;

import kd.sdk.annotation.SdkPublic;

/**
 * ORM异常：业务规则不允许的操作
 */
@SdkPublic
public class ORMBusinessException extends OrmException {
	private static final long serialVersionUID = 1L;

	public ORMBusinessException(String code, String message) {
		super(code, message);
	}
}
