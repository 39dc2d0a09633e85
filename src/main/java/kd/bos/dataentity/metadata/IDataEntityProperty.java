/*
 * Property handle that reads and writes its value on an entity it is given; its ordinal is the
 * storage slot in DynamicObject and the dirty bit in DataEntityState.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体属性：按实体读写属性值
 */
@SdkPublic
public interface IDataEntityProperty extends IMetadata {
	int getOrdinal();

	Class<?> getPropertyType();

	IDataEntityType getParent();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	/** Reads without the checks and events of getValue. */
	Object getValueFast(Object dataEntity);

	/** Writes without the checks and events of setValue. */
	void setValueFast(Object dataEntity, Object value);

	boolean isEmpty(Object dataEntity);

	boolean isDbIgnore();

	Object clone() throws CloneNotSupportedException;
}
