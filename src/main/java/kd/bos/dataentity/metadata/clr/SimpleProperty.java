/*
 * Describes a scalar bean property configured from SimplePropertyAttribute on its getter, and
 * defines what counts as empty for scalar values. Writes go through the reflective setter and then
 * mark the property dirty in the entity state reached through a DataEntityType parent. Several
 * database traits are fixed: never encrypted, no table group, privacy type 0, and null allowed
 * only for non-primitive types.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * A simple property of a Java class, marked on its getter with SimplePropertyAttribute.
 */
@SdkPublic
public class SimpleProperty extends DataEntityProperty implements ISimpleProperty {

	private final boolean primaryKey;
	private final int dbType;

	public SimpleProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);
		SimplePropertyAttribute spAtt = propertyInfo.getReadMethod().getAnnotation(SimplePropertyAttribute.class);
		// The getter must carry SimplePropertyAttribute. Empty annotation strings mean not set, so
		// the name falls back to the getter name and the alias to null.
		this.name = spAtt.name().isEmpty() ? nameOf(propertyInfo) : spAtt.name();
		if (!spAtt.displayName().isEmpty()) {
			this.displayName = new LocaleString(spAtt.displayName());
		}
		this.alias = spAtt.alias().isEmpty() ? null : spAtt.alias();
		this.dbIgnore = spAtt.isDbIgnore();
		this.primaryKey = spAtt.isPrimaryKey();
		this.dbType = spAtt.dbType();
	}

	/**
	 * Whether a non-null value counts as empty: blank text, zero numbers, false, and a locale
	 * value whose every text is blank.
	 */
	public static boolean isEmptyValue(Object value, Class<?> propertyType) {
		if (value instanceof String) {
			return StringUtils.isBlank((String) value);
		}
		if (value instanceof BigDecimal) {
			// Uses signum rather than equals, so 0.00 and 0 both count as empty whatever their
			// scale.
			return ((BigDecimal) value).signum() == 0;
		}
		if (value instanceof Number) {
			// Other numbers compare as double: Integer 0 and Long 0 are empty, 0.5 is not.
			return ((Number) value).doubleValue() == 0;
		}
		if (value instanceof Boolean) {
			return !((Boolean) value);
		}
		if (value instanceof Map) {
			// Map values stand for per-language texts, so a map with no entries, or with only
			// blank ones, is empty.
			for (Object text : ((Map<?, ?>) value).values()) {
				if (StringUtils.isNotBlank(text)) {
					return false;
				}
			}
			return true;
		}
		// Any other non-null type, such as a date, is never empty.
		return false;
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		Object value = getValue(dataEntity);
		return value == null || isEmptyValue(value, getPropertyType());
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		// The setter runs first, so a missing setter or a failing write throws before anything is
		// marked dirty.
		super.setValue(dataEntity, value);
		setDirty(dataEntity, true);
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@Override
	public boolean isLocalizable() {
		return ILocaleString.class.isAssignableFrom(getPropertyType());
	}

	@Override
	public int getDbType() {
		return dbType;
	}

	@Override
	public boolean isEncrypt() {
		return false;
	}

	@Override
	public String getTableGroup() {
		return null;
	}

	@Override
	public boolean isEnableNull() {
		// A primitive column cannot hold null: int is not nullable, Integer is.
		return !getPropertyType().isPrimitive();
	}

	@Override
	public long getPrivacyType() {
		return 0;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	/** Sets the default of the property type: zero or false for primitives, null otherwise. */
	@Override
	public void resetValue(Object dataEntity) {
		Class<?> type = getPropertyType();
		Object value = null;
		if (type == boolean.class) {
			value = false;
		} else if (type == char.class) {
			// char gets a space, not zero.
			value = ' ';
		} else if (type.isPrimitive()) {
			// Other primitives get 0 converted to their wrapper type, so long becomes 0L and
			// double becomes 0.0, which the setter accepts.
			value = org.apache.commons.beanutils.ConvertUtils.convert(0, type);
		}
		// Goes through setValue, so resetting also marks the property dirty.
		setValue(dataEntity, value);
	}

	@Override
	public boolean shouldSerializeValue(Object dataEntity) {
		// Null means the default; any non-null value, even zero or blank, is written.
		return getValue(dataEntity) != null;
	}

	@Override
	public void setDirty(Object dataEntity, boolean newValue) {
		// Dirty tracking needs the entity state of a DataEntityType parent; under any other
		// parent, or none, the call does nothing.
		if (parent instanceof DataEntityType) {
			((DataEntityType) parent).getDataEntityState(dataEntity).setDirty(this, newValue);
		}
	}
}
