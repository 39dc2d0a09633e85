/*
 * Entity whose shape comes from a DynamicObjectType. get and set by name look the property up on
 * that type and let the property read or write this object, while the values themselves sit in
 * DataStorage, indexed by property ordinal. Each object owns its DataEntityState and a nesting
 * counter for beginInit and endInit. The parent is set by DynamicObjectCollection when the object
 * is added there as a row.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态实体：属性由DynamicObjectType定义，值按属性序号存放在数据存储中
 */
@KSObject
@SdkPublic
public class DynamicObject extends DataEntityBase implements ISupportInitialize, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction and also handed to the state, so that dirty tracking works over the
	 * same property list.
	 */
	private final DynamicObjectType dt;
	private final DataStorage dataStorage = new DataStorage();
	private final DataEntityState dataEntityState;
	private Object parent;
	/**
	 * Nesting depth of beginInit calls; as a transient int it is zero after deserialization, so a
	 * read-back object is never initializing.
	 */
	private transient int initializing;

	public DynamicObject(DynamicObjectType dt) {
		this.dt = dt;
		this.dataEntityState = new DataEntityState(dt);
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return dt;
	}

	@Override
	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public DataStorage getDataStorage() {
		return dataStorage;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@KSMethod
	public Object get(String propertyName) {
		// Goes through getValue with its checks, unlike toString, which reads with getValueFast.
		return getProperty(propertyName).getValue(this);
	}

	@KSMethod
	public void set(String propertyName, Object value) {
		getProperty(propertyName).setValue(this, value);
	}

	public Object get(IDataEntityProperty property) {
		return property.getValue(this);
	}

	public void set(IDataEntityProperty property, Object value) {
		property.setValue(this, value);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
		// Throws ClassCastException when the property holds anything other than a
		// DynamicObjectCollection.
		return (DynamicObjectCollection) get(propertyName);
	}

	private IDataEntityProperty getProperty(String propertyName) {
		IDataEntityProperty property = dt.getProperty(propertyName);
		if (property == null) {
			// An unknown name throws with the message type.property, for example material.pricee,
			// and the code DynamicObject.getProperty.
			throw new ORMArgInvalidException("DynamicObject.getProperty", dt.getName() + "." + propertyName);
		}
		return property;
	}

	/** Whether a beginInit is still open; values set meanwhile do not mark the entity dirty. */
	public boolean isInitializing() {
		return initializing > 0;
	}

	@Override
	public void beginInit() {
		initializing++;
	}

	@Override
	public void endInit() {
		if (initializing > 0) {
			// Surplus endInit calls are ignored, so the counter never drops below zero.
			initializing--;
		}
	}

	/** The type name and the values of the simple properties, e.g. bill{id=1, name=a}. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(dt.getName()).append('{');
		String sep = "";
		for (IDataEntityProperty property : dt.getProperties()) {
			if (property instanceof ISimpleProperty) {
				// Complex and collection properties are left out, so nested entities are not
				// printed.
				text.append(sep).append(property.getName()).append('=').append(property.getValueFast(this));
				sep = ", ";
			}
		}
		return text.append('}').toString();
	}

	/**
	 * The values the entity holds itself, by property ordinal; a property without one reads its
	 * default.
	 */
	public static final class DataStorage implements Serializable {
		private static final long serialVersionUID = 1L;

		private Object[] values = new Object[0];

		public Object getLocalValue(IDataEntityProperty property) {
			int ordinal = property.getOrdinal();
			// Example: with three slots stored, ordinal 5 reads null instead of throwing.
			return ordinal < values.length ? values[ordinal] : null;
		}

		public void setLocalValue(IDataEntityProperty property, Object value) {
			int ordinal = property.getOrdinal();
			if (ordinal >= values.length) {
				// Grows to exactly ordinal + 1 and pads with nulls; setting ordinal 3 on an empty
				// store makes four slots.
				values = Arrays.copyOf(values, ordinal + 1);
			}
			values[ordinal] = value;
		}
	}
}
