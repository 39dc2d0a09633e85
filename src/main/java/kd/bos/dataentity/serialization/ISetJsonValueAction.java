/*
 * Stores a parsed JSON value into an entity's simple property.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 从已解析的JSON值为简单属性赋值
 */
@FunctionalInterface
public interface ISetJsonValueAction {
	void apply(ISimpleProperty property, Object jValue, Object entity);
}
