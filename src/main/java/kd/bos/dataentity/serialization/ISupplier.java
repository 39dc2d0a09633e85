/*
 * Supplies a value on demand, so callers can put off computing it.
 */
package kd.bos.dataentity.serialization;

/**
 * 延迟取值
 */
@FunctionalInterface
public interface ISupplier<T> {
	T get();
}
