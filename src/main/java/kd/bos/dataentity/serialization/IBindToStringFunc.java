/*
 * Turns a simple property's value, given with its owning entity, into text.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 属性值转文本函数
 */
@FunctionalInterface
public interface IBindToStringFunc {
	String apply(ISimpleProperty property, Object dataEntity, Object value);
}
