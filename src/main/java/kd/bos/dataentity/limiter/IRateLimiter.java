/*
 * Read-only view of a limiter's counts; nothing here uses up any quota.
 */
package kd.bos.dataentity.limiter;

/**
 * 限流器：上限、剩余额度与是否已限流
 */
public interface IRateLimiter {
	int getMax();

	int getRemaining();

	boolean isLimited();
}
