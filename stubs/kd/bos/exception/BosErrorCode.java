// Stand-in for the platform's general error codes.
package kd.bos.exception;

public final class BosErrorCode {
	public static final ErrorCode nullError = new ErrorCode("bos.nullError", "空值错误：{0}");
	public static final ErrorCode paramError = new ErrorCode("bos.paramError", "参数错误：{0}");

	private BosErrorCode() {
	}
}
