/*
 * Stores multi-language text on a dynamic entity as child rows, one per language, rather than in a
 * field of its own. Registering the property calls attachTo. That links the property to the type's
 * locale collection, creating the collection if needed, and adds a text column named after the
 * property to the row type. Reading builds an OrmLocaleValue over those rows and keeps it as the
 * entity's local value, so writes through it land in the rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

/**
 * A multi-language text property of a dynamic entity. Its value is an OrmLocaleValue over the
 * entity's locale rows, kept in the collection property "multilanguagetext" whose rows carry
 * "LocaleId" and a text property of the same name as this one.
 */
@SdkPublic
public class DynamicLocaleProperty extends DynamicSimpleProperty implements ILocaleProperty {
	private static final long serialVersionUID = 1L;

	public static final String LOCALE_COLLECTION = "multilanguagetext";

	private DynamicCollectionProperty localeCollection;
	private DynamicSimpleProperty rowProperty;

	public DynamicLocaleProperty(String name) {
		super(name, ILocaleString.class, null);
	}

	/** Finds or adds the locale rows on the type, and this property's text on the rows. */
	void attachTo(DynamicObjectType dt) {
		// Several locale properties on one type share one collection: registering name and then
		// remark gives one row type holding LocaleId, name and remark.
		localeCollection = (DynamicCollectionProperty) dt.getProperty(LOCALE_COLLECTION);
		if (localeCollection == null) {
			// The row type is named after the owner with the suffix _l, so bd_material gives
			// bd_material_l.
			DynamicObjectType rowType = new DynamicObjectType(dt.getName() + "_l");
			// one row per language: the language is the row's key, so rows match by it when diffed or read
			rowType.registerProperty(new DynamicSimpleProperty(LocaleDynamicObjectCollection.LOCALE_ID, String.class, null))
					.setPrimaryKey(true);
			// Registering the collection also makes the owner type the row type's parent.
			localeCollection = dt.registerProperty(new DynamicCollectionProperty(LOCALE_COLLECTION, rowType) {
				private static final long serialVersionUID = 1L;

				@Override
				protected DynamicObjectCollection newCollection(DynamicObject obj) {
					return new LocaleDynamicObjectCollection(rowType, obj);
				}
			});
		}
		DynamicObjectType rowType = (DynamicObjectType) localeCollection.getItemType();
		rowProperty = (DynamicSimpleProperty) rowType.getProperty(getName());
		if (rowProperty == null) {
			rowProperty = rowType.registerProperty(new DynamicSimpleProperty(getName(), String.class, null));
		}
	}

	@Override
	protected Object getDefaultValue(DynamicObject obj) {
		// Needs attachTo to have run. Reading the collection also creates and stores it when the
		// entity has none.
		LocaleDynamicObjectCollection rows = (LocaleDynamicObjectCollection) localeCollection.getValueFast(obj);
		OrmLocaleValue value = new OrmLocaleValue(rows, rowProperty);
		// Kept so later reads return this same wrapper instead of building a new one.
		obj.getDataStorage().setLocalValue(this, value);
		return value;
	}

	/** A map replaces all texts, a string sets the current language's text, null clears them. */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		ILocaleString localeValue = (ILocaleString) getValueFast(dataEntity);
		// Assigning the entity's own wrapper back to it must not clear it first.
		if (value == localeValue) {
			return;
		}
		if (value instanceof String) {
			// A plain string changes only the current language's text; other languages keep
			// theirs.
			localeValue.setItem(Lang.get().toString(), (String) value);
			return;
		}
		// A value that is neither a String nor a Map, null included, only clears the texts. A map
		// replaces everything with its entries, with keys and values turned into strings.
		localeValue.clear();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				localeValue.setItem(String.valueOf(entry.getKey()),
						entry.getValue() == null ? null : entry.getValue().toString());
			}
		}
	}

	@Override
	protected void resetDTValue(DynamicObject obj) {
		// Unlike the base class, the wrapper stays bound to the rows and only its texts are
		// cleared.
		findTrueProperty(obj).setValueFast(obj, null);
	}

	@Override
	public void setGlangValue(Object dataEntity, Object value) {
		DynamicObject obj = (DynamicObject) dataEntity;
		ILocaleString localeValue = (ILocaleString) findTrueProperty(obj).getValueFast(obj);
		// Unlike setValueFast, map entries are added over the existing texts without clearing them
		// first.
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				localeValue.setItem(String.valueOf(entry.getKey()), (String) entry.getValue());
			}
		} else {
			// A single value is kept under the key GLang.
			localeValue.setItem("GLang", value == null ? null : value.toString());
		}
	}
}
