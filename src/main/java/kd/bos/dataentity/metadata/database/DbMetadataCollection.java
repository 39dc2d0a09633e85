package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.Locale;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.OrmException;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a mutable xref:kd.bos.dataentity.metadata.database.DbMetadataCollection`1 object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataCollection<T extends DbMetadataBase> extends ArrayList<T>
{
	private static final long serialVersionUID = 1588154348774619272L;

	/**
	 * Returns the item with the given name, or throws if no such item exists.
	 */
	public final T getItem(String key)
	{
		RefObject<T> itemRef = new RefObject<T>(null);
		// TryGetValue returns false both for a null key and for a name that is absent.
		if (TryGetValue(key, itemRef))
		{
			return itemRef.argvalue;
		}
		throw new OrmException("DbMetadataCollection.getItem", "KeyNotFoundException");
	}

	/**
	 * Position of the last successful lookup, checked first so repeated lookups of the same name
	 * skip the scan. It is only a hint: it is bounds-checked before use because the list may
	 * shrink or be reordered.
	 */
	private int _lastIndex = -1;
	/**
	 * Looks up the item with the given name and stores it in the reference; returns whether it was found.
	 */
	public final boolean TryGetValue(String key, RefObject<T> val)
	{
		// A null key is handled here because get(String) lowercases the key and would fail on
		// null.
		if (key != null)
		{
			val.argvalue = get(key);
		}
		else
		{
			val.argvalue = null;
		}

		return val.argvalue != null;
	}

	/**
	 * Names are compared lowercased under Locale.ENGLISH, so the result does not depend on the
	 * default locale. Returns null when no item matches. The key must not be null.
	 */
	public T get(String key) {
		// case-insensitive lookup, checking the last hit first
		key = key.toLowerCase(Locale.ENGLISH);
		T ret = null;
		if(_lastIndex >= 0 && _lastIndex < size())
		{
			ret = get(_lastIndex);
			if(ret.getName().toLowerCase(Locale.ENGLISH).equals(key))
			{
				return ret;
			}
		}
		for(int i=0;i<size();i++) {
			ret = get(i);
			if(ret.getName().toLowerCase(Locale.ENGLISH).equals(key))
			{
				_lastIndex = i;
				return ret;
			}
		}
		return null;
	}

}
