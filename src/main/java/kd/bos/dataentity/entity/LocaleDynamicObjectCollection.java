/*
 * Row collection keyed by locale. findByLocaleId scans the rows for a matching LocaleId value;
 * getValue and setValue build on it, and setValue adds a row the first time a locale gets text.
 * The row type must define a LocaleId property.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.sdk.annotation.SdkPublic;

/**
 * The locale rows of a dynamic entity: one row per "LocaleId", holding the localized texts.
 */
@SdkPublic
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;

	public static final String LOCALE_ID = "LocaleId";

	public LocaleDynamicObjectCollection(DynamicObjectType dt, Object parent) {
		super(dt, parent);
	}

	public boolean findByLocaleId(String localeId, RefObject<DynamicObject> row) {
		IDataEntityProperty localeProp = getDynamicObjectType().getProperty(LOCALE_ID);
		for (DynamicObject item : this) {
			// Linear scan in which the first matching row wins; a null localeId throws
			// NullPointerException.
			if (localeId.equals(localeProp.getValueFast(item))) {
				row.argvalue = item;
				return true;
			}
		}
		// Cleared on a miss, so the caller never sees a row left over from an earlier call.
		row.argvalue = null;
		return false;
	}

	public Object getValue(IDataEntityProperty property, String localeId) {
		RefObject<DynamicObject> row = new RefObject<>();
		// A missing locale and a stored null both give null.
		return findByLocaleId(localeId, row) ? property.getValueFast(row.argvalue) : null;
	}

	/** Writes the locale's text; the locale's row is made on the first non-null value. */
	public void setValue(IDataEntityProperty property, String localeId, String value) {
		RefObject<DynamicObject> row = new RefObject<>();
		if (!findByLocaleId(localeId, row)) {
			if (value == null) {
				// Writing null for a locale that has no row adds no empty row.
				return;
			}
			row.argvalue = addNew();
			// The new row gets its locale id before the text is written into it.
			getDynamicObjectType().getProperty(LOCALE_ID).setValueFast(row.argvalue, localeId);
		}
		property.setValueFast(row.argvalue, value);
	}

	/** Clears the property's text in every row. */
	public void clearValue(IDataEntityProperty property) {
		for (DynamicObject row : this) {
			// The rows stay in place with their LocaleId; only this property's value becomes null.
			property.setValueFast(row, null);
		}
	}
}
