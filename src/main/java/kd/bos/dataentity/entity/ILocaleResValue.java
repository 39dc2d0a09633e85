/*
 * Optional resource hooks for a localized value; every default returns null or false, and
 * setRuntimeRes does nothing unless overridden.
 */
package kd.bos.dataentity.entity;

public interface ILocaleResValue {
	default String getResName(){
    	return null;
    }
	default String getResourceId(){
    	return null;
    }
    default IMetadataResourceProvider getResourceProvider(){
    	return null;
    }

	default void setRuntimeRes(boolean runtimeRes) {}

	default boolean isRuntimeRes() {
		return false;
	}
}
