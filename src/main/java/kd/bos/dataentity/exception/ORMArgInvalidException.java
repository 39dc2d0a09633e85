/*
 * Unchecked OrmException whose code names where the bad argument arose, as in
 * DynamicObject.getProperty.
 */
package kd.bos.dataentity.exception;

import kd.sdk.annotation.SdkPublic;

/**
 * ORM异常：参数无效
 */
@SdkPublic
public class ORMArgInvalidException extends OrmException {
	private static final long serialVersionUID = 1L;

	public ORMArgInvalidException(String code, String message) {
		super(code, message);
	}
}
