/*
 * Reads an XML element and stores its value into an entity's simple property.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ISimpleProperty;

import org.dom4j.Element;

/**
 * 从XML节点为简单属性赋值
 */
@FunctionalInterface
public interface ISetValueAction {
	void apply(ISimpleProperty property, Element element, Object entity);
}
