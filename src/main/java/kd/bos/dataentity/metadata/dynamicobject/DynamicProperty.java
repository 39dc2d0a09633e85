/*
 * Base for properties of DynamicObject entities. Values live in each entity's data storage, and an
 * entity without a stored value reads the property's default. Public getValue and setValue first
 * resolve the true property for the entity's actual type, then use the fast accessors, which work
 * on the storage directly; setValue also marks simple properties dirty. registerProperty sets the
 * ordinal and parent.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.sdk.annotation.SdkPublic;

/**
 * A property of a dynamic entity type. The value lives in the entity's data storage; without a
 * value of its own the entity reads the property's default.
 */
@SdkPublic
public abstract class DynamicProperty implements IDataEntityProperty, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	protected String _name;
	protected Class<?> _propertyType;
	protected Object _defaultValue;
	protected boolean _isDbIgnore;
	/**
	 * Stays -1 until registerProperty assigns the position in the type.
	 */
	private int ordinal = -1;
	private IDataEntityType parent;
	private LocaleString displayName;
	private String alias;

	protected DynamicProperty() {
	}

	protected DynamicProperty(String name, Class<?> propertyType, Object defaultValue, boolean isDbIgnore) {
		this._name = name;
		this._propertyType = propertyType;
		this._defaultValue = defaultValue;
		this._isDbIgnore = isDbIgnore;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(_name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public Class<?> getPropertyType() {
		return _propertyType;
	}

	public Object getDefaultValue() {
		return _defaultValue;
	}

	@Override
	public boolean isDbIgnore() {
		return _isDbIgnore;
	}

	/** The property of the same name on the entity's own type, which may be another type. */
	public DynamicProperty findTrueProperty(DynamicObject obj) {
		IDataEntityType dt = obj.getDataEntityType();
		// Identity check: an entity of the type that registered this property needs no look-up.
		if (dt == parent) {
			return this;
		}
		// Otherwise the entity's own type is searched by name, so a property of type A used on an
		// entity of type B maps to B's property with the same name.
		IDataEntityProperty property = dt.getProperties().get(_name);
		if (!(property instanceof DynamicProperty)) {
			// A missing name, or a property of another kind, throws ORMArgInvalidException naming
			// the type and the property.
			throw new ORMArgInvalidException("DynamicProperty.findTrueProperty", dt.getName() + "." + _name);
		}
		return (DynamicProperty) property;
	}

	/** What an entity without a value of its own reads. */
	protected Object getDefaultValue(DynamicObject obj) {
		return _defaultValue;
	}

	@Override
	public Object getValue(Object dataEntity) {
		DynamicObject obj = (DynamicObject) dataEntity;
		// Resolves first so the value is read through the property that belongs to the entity's
		// type.
		return findTrueProperty(obj).getValueFast(obj);
	}

	/** Stores the value; a simple property is marked dirty unless the entity is initializing. */
	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObject obj = (DynamicObject) dataEntity;
		DynamicProperty property = findTrueProperty(obj);
		property.setValueFast(obj, value);
		// Only simple properties are marked dirty, and not while the entity is initializing, so
		// values set during initialization are not recorded as changes.
		if (property instanceof ISimpleProperty && !obj.isInitializing()) {
			obj.getDataEntityState().setDirty((ISimpleProperty) property, true);
		}
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		DynamicObject obj = (DynamicObject) dataEntity;
		// A stored null and no value look the same: both fall back to the default, so a property
		// with default 0 that is stored as null reads 0.
		Object value = obj.getDataStorage().getLocalValue(this);
		return value != null ? value : getDefaultValue(obj);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).getDataStorage().setLocalValue(this, value);
	}

	/** Drops the entity's own value, so it reads the default again. */
	protected void resetDTValue(DynamicObject obj) {
		// Storing null makes later reads fall back to getDefaultValue.
		obj.getDataStorage().setLocalValue(findTrueProperty(obj), null);
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// With a non-null default, an unset property is never empty.
		return getValue(dataEntity) == null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
