/*
 * Describes a property of a dynamic entity that holds one nested DynamicObject of the complex
 * type. Unset values read as null because no default is given. Storing a nested object links it to
 * its holder as parent, and the complex type judges emptiness.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A property of a dynamic entity whose value is one DynamicObject of the complex type.
 */
@SdkPublic
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
	private static final long serialVersionUID = 1L;

	private DynamicObjectType complexType;
	private String refIdPropName;

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name, DynamicObject.class, null, false);
		this.complexType = complexType;
	}

	@Override
	public IDataEntityType getComplexType() {
		return complexType;
	}

	@Override
	public boolean getReadOnly() {
		return false;
	}

	@Override
	public String getRefIdPropName() {
		return refIdPropName;
	}

	public void setRefIdPropName(String refIdPropName) {
		this.refIdPropName = refIdPropName;
	}

	/** The value's parent becomes the entity holding it. */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		// Only DynamicObject values get a parent; null and other values are stored as they are.
		if (value instanceof DynamicObject) {
			((DynamicObject) value).setParent(dataEntity);
		}
		super.setValueFast(dataEntity, value);
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// DynamicObjectType treats null, and an object whose every property is empty, as empty.
		return complexType.isEmpty(getValue(dataEntity));
	}
}
