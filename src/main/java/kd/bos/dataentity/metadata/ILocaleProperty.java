package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 多语言属性
 */
@SdkPublic
public interface ILocaleProperty {
	/** Sets the "GLang" text of the entity's locale value. */
	void setGlangValue(Object dataEntity, Object value);
}
