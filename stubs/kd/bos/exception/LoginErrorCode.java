// Stand-in for the platform's login error codes.
package kd.bos.exception;

public final class LoginErrorCode {
	public static final ErrorCode loginBizException = new ErrorCode("login.bizException", "登录业务异常：{0}");

	private LoginErrorCode() {
	}
}
