/*
 * Callback typed by limiter kind; count is a boxed Integer, so it may be null.
 */
package kd.bos.dataentity.limiter;

/**
 * 限流异常处理策略：限流器超限时以来源限流器和请求数量调用
 */
public interface ILimiterExceptionPolicy<T extends IRateLimiter> {
	void accept(T source, Integer count);
}
