/*
 * Base for serializers: holds the binder that maps element names to entity types, plus two
 * switches for full locale values and for complex properties. A caller passes either its own
 * binder or a list of types. In the second case ListDcBinder indexes each type under the name the
 * binder gives it.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体序列化器基类：持有绑定器与序列化开关
 */
@SdkPublic
public abstract class DcSerializer {
	private final DcBinder binder;
	/** Locale values are written and read with all their languages (as JSON) rather than the binder's LCId only. */
	private boolean localeValueFull;
	/**
	 * Complex properties are serialized unless this is turned off.
	 */
	private boolean serializeComplexProperty = true;

	protected DcSerializer(DcBinder binder) {
		this.binder = binder;
	}

	/**
	 * Element names bind to the given types by the binder's name for each type.
	 */
	protected DcSerializer(Iterable<IDataEntityType> dts) {
		this.binder = new ListDcBinder(dts);
	}

	public final DcBinder getBinder() {
		return binder;
	}

	public final boolean isLocaleValueFull() {
		return localeValueFull;
	}

	public final void setLocaleValueFull(boolean localeValueFull) {
		this.localeValueFull = localeValueFull;
	}

	public final boolean getSerializeComplexProperty() {
		return serializeComplexProperty;
	}

	public final void setSerializeComplexProperty(boolean serializeComplexProperty) {
		this.serializeComplexProperty = serializeComplexProperty;
	}

	/**
	 * Binds element names to a fixed list of types.
	 */
	private static final class ListDcBinder extends DcBinder {
		private final Map<String, IDataEntityType> dts = new HashMap<>();

		ListDcBinder(Iterable<IDataEntityType> dts) {
			for (IDataEntityType dt : dts) {
				// Types that bind to the same name overwrite each other, so the last one in the
				// list wins.
				this.dts.put(bindToName(dt), dt);
			}
		}

		@Override
		public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
			// Attributes are ignored; an element name that was never registered gives null.
			return dts.get(elementName);
		}
	}
}
