/*
 * Unchecked base of the ORM exceptions; the error code travels beside the message rather than
 * inside it.
 */
package kd.bos.dataentity.exception;

import kd.sdk.annotation.SdkPublic;

/**
 * ORM异常：带错误码的运行时异常
 */
@SdkPublic
public class OrmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String code;

	/**
	 * Leaves code null, so getCode can return null.
	 */
	public OrmException() {
		super();
	}

	public OrmException(String code, String message) {
		super(message);
		this.code = code;
	}

	public OrmException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
