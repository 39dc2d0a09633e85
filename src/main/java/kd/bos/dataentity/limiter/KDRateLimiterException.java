/*
 * Member of the platform's KDException family that carries only a message for a rate-limit breach.
 */
package kd.bos.dataentity.limiter;

import kd.bos.exception.KDException;

/**
 * 限流异常
 */
public class KDRateLimiterException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDRateLimiterException(String message) {
		super(message);
	}
}
