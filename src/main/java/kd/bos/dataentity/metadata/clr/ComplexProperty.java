/*
 * Describes a bean property whose value is a nested entity, configured from
 * ComplexPropertyAttribute on the getter. The nested type is resolved once, at construction, from
 * the Java property type. Emptiness is left to that type, and clones get their own copy of it.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A property of a Java class whose value is another entity, marked with ComplexPropertyAttribute.
 */
@SdkPublic
public class ComplexProperty extends DataEntityProperty implements IComplexProperty {

	private IDataEntityType complexType;
	private final String refIdPropName;

	public ComplexProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);
		// The getter must carry ComplexPropertyAttribute. An empty annotation name falls back to
		// the getter name, and an empty refIdPropName is kept as null.
		ComplexPropertyAttribute cpAtt = propertyInfo.getReadMethod().getAnnotation(ComplexPropertyAttribute.class);
		this.name = cpAtt.name().isEmpty() ? nameOf(propertyInfo) : cpAtt.name();
		if (!cpAtt.displayName().isEmpty()) {
			this.displayName = new LocaleString(cpAtt.displayName());
		}
		this.dbIgnore = cpAtt.isDbIgnore();
		this.refIdPropName = cpAtt.refIdPropName().isEmpty() ? null : cpAtt.refIdPropName();
		// The nested type comes from the declared Java type of the property, so a getter returning
		// Address yields the entity type for Address.
		this.complexType = DataEntityType.getDataEntityType(propertyInfo.getPropertyType());
	}

	@Override
	public IDataEntityType getComplexType() {
		return complexType;
	}

	/** A property without a setter is read only. */
	@Override
	public boolean getReadOnly() {
		return !hasSetter();
	}

	@Override
	public String getRefIdPropName() {
		return refIdPropName;
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// The nested type decides whether the current value counts as empty.
		return complexType.isEmpty(getValue(dataEntity));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ComplexProperty propertyClone = (ComplexProperty) super.clone();
		// Deep-copies the nested type so changes made through the clone do not reach the original
		// type; refIdPropName is final and shared.
		if (complexType != null) {
			propertyClone.complexType = (IDataEntityType) complexType.clone();
		}
		return propertyClone;
	}
}
