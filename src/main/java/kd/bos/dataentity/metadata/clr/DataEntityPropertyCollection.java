/*
 * Holds the properties of an entity type in order, keyed by property name. It offers look-up by
 * name and filtered views of complex and collection properties. Each filtered view is a new list
 * built on every call, in the collection's iteration order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体类型的属性集合，按属性名查找
 */
@SdkPublic
public class DataEntityPropertyCollection extends KeyedCollectionBase<String, IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param owner the type the properties belong to
	 * @param caseSensitive whether look-up by name tells case apart
	 */
	public DataEntityPropertyCollection(List<IDataEntityProperty> list, IDataEntityType owner, boolean caseSensitive) {
		// The base class receives the inverse of caseSensitive.
		super(list, !caseSensitive);
	}

	@Override
	protected String getItemKey(IDataEntityProperty property) {
		return property.getName();
	}

	/**
	 * Works as an out-parameter: the holder is always overwritten, with null on a miss, and the
	 * result is true only when a property was found.
	 */
	public boolean tryGetValue(String name, RefObject<IDataEntityProperty> property) {
		property.argvalue = get(name);
		return property.argvalue != null;
	}

	/** The complex properties in order; with onlyDbProperty, those marked DbIgnore are left out. */
	public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
		return ofKind(IComplexProperty.class, onlyDbProperty);
	}

	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		return ofKind(ICollectionProperty.class, onlyDbProperty);
	}

	/**
	 * Keeps properties of the given interface in order, dropping dbIgnore ones when onlyDbProperty
	 * is set. For example, a: complex, b: complex with dbIgnore, c: simple gives [a, b], or [a]
	 * with onlyDbProperty.
	 */
	private <T extends IDataEntityProperty> List<T> ofKind(Class<T> kind, boolean onlyDbProperty) {
		List<T> result = new ArrayList<>();
		for (IDataEntityProperty property : this) {
			if (kind.isInstance(property) && !(onlyDbProperty && property.isDbIgnore())) {
				result.add(kind.cast(property));
			}
		}
		return result;
	}
}
