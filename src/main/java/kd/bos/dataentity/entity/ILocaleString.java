/*
 * Narrows locale values to strings; the default getLocaleValue depends on the implementation's
 * toString giving the text for the current language.
 */
package kd.bos.dataentity.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * 多语言文本：语言标识到文本的映射
 */
@SdkPublic
public interface ILocaleString extends ILocaleValue<String> {
	/** The text for the current language, as toString gives it. */
	default String getLocaleValue() {
		return toString();
	}
}
