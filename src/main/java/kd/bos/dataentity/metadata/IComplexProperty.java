/*
 * Property whose value is a single entity. getDataEntityWalkerItems groups the values of many
 * owners by their real type, taking that type from the value itself when it is an IDataEntityBase
 * and from OrmUtils by class otherwise, then keys each group by this property paired with the
 * type.
 */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.utils.OrmUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 复杂属性：值为另一个实体
 */
@SdkPublic
public interface IComplexProperty extends IDataEntityProperty {
	IDataEntityType getComplexType();

	boolean getReadOnly();

	/** Name of the property holding the referenced entity's id, or null. */
	String getRefIdPropName();

	/**
	 * The non-null values of this property on the given entities, grouped by their actual type.
	 */
	default Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(
			List<Object> dataEntities) {
		// LinkedHashMap keeps the types in the order first met, so the output follows the input
		// list.
		Map<IDataEntityType, List<Object>> byType = new LinkedHashMap<>();
		for (Object dataEntity : dataEntities) {
			Object value = getValue(dataEntity);
			// Owners whose value is null are left out; an empty input gives an empty map.
			if (value != null) {
				IDataEntityType dt = value instanceof IDataEntityBase ? ((IDataEntityBase) value).getDataEntityType()
						: OrmUtils.getDataEntityType(value.getClass());
				byType.computeIfAbsent(dt, k -> new ArrayList<>()).add(value);
			}
		}
		Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> result = new LinkedHashMap<>();
		for (Map.Entry<IDataEntityType, List<Object>> entry : byType.entrySet()) {
			// Example: three owners holding two material values and one unit value give two keys,
			// (this, material) with two values and (this, unit) with one.
			result.put(new Tuple<>(this, entry.getKey()), entry.getValue());
		}
		return result;
	}
}
