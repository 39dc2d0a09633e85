/*
 * Resolves resource strings by resource name and id, optionally for a locale; implementations must
 * supply the two getString methods, while the other lookups return null and the cache-clearing
 * methods do nothing unless overridden.
 */
package kd.bos.dataentity.entity;

import java.util.Locale;

public abstract interface IMetadataResourceProvider {

	String getString(String resName, String resourceId);
	String getString(String resName, String resourceId, Locale locale );
	
    default String getResourceString(String resName, String resourceId, Locale locale)
    {
        return null;
    }

	default void clearFormCache(String metadataId, String apphash) {}

	default void clearResourceCache(String baseName, Locale lcid) {}

	default void clearResDBCache(String pageId){}

	default void clearResDBCache(String pageId, Locale lcid){}
	
	default void clearResBundleCache(String baseName, Locale lcid){}

	default String getRuntimeTerminologyValue(String key, String description, String lcid)
	{
		return null;
	}
}
