/*
 * Single-method comparison of two values, answered as a boxed Boolean that may also be null.
 */
package kd.bos.dataentity.serialization;

/**
 * 属性值比较函数：写差异时判断当前值与基准值是否相同
 */
@FunctionalInterface
public interface IBindEqualsFunc {
	Boolean equals(Object currentValue, Object baseValue);
}
