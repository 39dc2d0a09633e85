/*
 * Reads and writes one bean property by reflection, through the getter and setter of its
 * PropertyDescriptor, and exposes it as entity metadata. The name starts as the descriptor name;
 * subclasses overwrite name, displayName, alias and dbIgnore from annotations. The parent field is
 * package-visible. Every value call, the fast ones included, goes through invoke, which turns
 * reflection failures into OrmException.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A property of a Java class, read and written through its getter and setter.
 */
@SdkPublic
public class DataEntityProperty implements IDataEntityProperty, Cloneable {

	protected String name;
	protected LocaleString displayName;
	protected String alias;
	protected boolean dbIgnore;
	IDataEntityType parent;
	private final int ordinal;
	private final PropertyDescriptor propertyInfo;

	/**
	 * Ordinal and descriptor are fixed here; subclass constructors may replace the name
	 * afterwards.
	 */
	public DataEntityProperty(PropertyDescriptor propertyInfo, int ordinal) {
		this.propertyInfo = propertyInfo;
		this.ordinal = ordinal;
		this.name = propertyInfo.getName();
	}

	/** The getter name without its "get" or "is", e.g. getItems gives Items. */
	static String nameOf(PropertyDescriptor propertyInfo) {
		String getter = propertyInfo.getReadMethod().getName();
		// Drops two characters for an "is" prefix and three otherwise, so isActive gives Active.
		return getter.substring(getter.startsWith("is") ? 2 : 3);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		// When no display name is set, a new LocaleString of the name is built on every call.
		return displayName == null ? new LocaleString(name) : displayName;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyInfo.getPropertyType();
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return invoke(propertyInfo.getReadMethod(), dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		Method writeMethod = propertyInfo.getWriteMethod();
		// A property without a setter fails here with OrmException instead of ignoring the value.
		if (writeMethod == null) {
			throw new OrmException("DataEntityProperty.setValue", name);
		}
		invoke(writeMethod, dataEntity, value);
	}

	protected boolean hasSetter() {
		return propertyInfo.getWriteMethod() != null;
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		// There is no faster path here: the fast accessors make the same reflective calls.
		return getValue(dataEntity);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		setValue(dataEntity, value);
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		return getValue(dataEntity) == null;
	}

	/**
	 * IllegalAccess and IllegalArgument errors become OrmException named after the method. For
	 * errors thrown inside the accessor, runtime exceptions pass through unchanged so callers see
	 * the original type, while checked ones are wrapped in OrmException with the cause kept.
	 */
	private Object invoke(Method method, Object dataEntity, Object... args) {
		try {
			return method.invoke(dataEntity, args);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new OrmException("DataEntityProperty." + method.getName(), e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new OrmException("DataEntityProperty." + method.getName(), cause.getMessage(), cause);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the PropertyDescriptor, display name and parent with the
		// original.
		return super.clone();
	}

	@Override
	public String toString() {
		return name;
	}
}
