/*
 * Map from locale key to value, adding per-locale get and set, a default item, and a
 * null-returning getRawValue.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract interface ILocaleValue<T> extends Map<String, T>
{
	  public abstract T getItem(String loctale);

	  public abstract T getDefaultItem();

	  public abstract void setItem(String local, T v);

	  default T getRawValue(String locale)
	  {
	    return null;
	  }
}
