/*
 * Callbacks that run before and after the XML metadata reader fills an entity's properties, a
 * collection property or a complex property. Each receives the current element and the target
 * entity. Only the complex-property pair has default empty bodies, so implementers must supply the
 * other four.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

import org.dom4j.Element;

/**
 * 读取xml格式元数据时使用的语言包处理。
 *
 */
public interface IMetadataDcXmlLocaleHandler {

	/**
	 * 读取元数据属性前
	 */
	void beforeReadDtProperties(Element itemElement, IDataEntityType dt, Object entity);

	/**
	 * 读取元数据属性后
	 */
	void afterReadDtProperties(Element itemElement, IDataEntityType dt, Object entity);

	/**
	 * 读取集合属性前
	 */
	void beforeReadCollectionProperty(Element itemElement, ICollectionProperty itemTypeProp, Object entity);

	/**
	 * 读取集合属性后
	 */
	void afterReadCollectionProperty(Element itemElement, ICollectionProperty itemTypeProp, Object entity);

	/**
	 * Empty by default, so implementers override it only when they need it.
	 */
	default void beforeReadComplexProperty(Element itemElement, IComplexProperty property, Object entity){

	}

	default void afterReadComplexProperty(Element itemElement, IComplexProperty property, Object entity){

	}
}
