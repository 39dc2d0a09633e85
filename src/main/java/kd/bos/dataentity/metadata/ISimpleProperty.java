/*
 * Describes a scalar property with database traits (key, localization, column type, encryption,
 * table group, nullability, privacy type) and per-entity reset, serialization and dirty-flag
 * operations.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 简单属性
 */
@SdkPublic
public interface ISimpleProperty extends IDataEntityProperty {
	boolean isPrimaryKey();

	boolean isLocalizable();

	int getDbType();

	boolean isEncrypt();

	String getTableGroup();

	boolean isEnableNull();

	long getPrivacyType();

	/** Sets the property back to its default value. */
	void resetValue(Object dataEntity);

	/** Whether the entity holds a value of its own for this property, rather than the default. */
	boolean shouldSerializeValue(Object dataEntity);

	void setDirty(Object dataEntity, boolean newValue);

	/**
	 * Simple properties are stored by default; SimpleProperty overrides this to return its
	 * annotated flag.
	 */
	@Override
	default boolean isDbIgnore() {
		return false;
	}
}
