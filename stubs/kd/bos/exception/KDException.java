// Stand-in for the platform's business exception: a message, or an error code whose pattern is filled with
// the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(MessageFormat.format(errorCode.getMessage(), args));
	}
}
