/*
 * Maps an entity type as its source. It holds one property map per property ordinal, so a look-up
 * needs no name, plus a cached list of the type's filter properties. Changing the entity type
 * drops that list, so it is rebuilt for the new type on the next request.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IFilterProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 表示以实体类型为源而创建的类型映射：实体类型、按属性序号找到的属性映射和过滤属性
 */
@ScriptDeprecated
@SdkPublic
public class DataEntityTypeMap extends DataEntityMetadataMapBase<IDataEntityType>
{
	/**
	 * Keyed by the property ordinal, so there is at most one map per ordinal.
	 */
	private final Map<Integer, PropertyMap<?>> propertyMapsByOrdinal = new HashMap<>();
	private List<IFilterProperty> dbFilterProperties;

	public final IDataEntityType getDataEntityType()
	{
		return getMapSource();
	}

	public final void setDataEntityType(IDataEntityType value)
	{
		setMapSource(value);
		// Invalidates the filter list built from the old type.
		dbFilterProperties = null;
	}

	/**
	 * Adds a property map under the ordinal of its mapped property, replacing any map with that ordinal.
	 */
	public final void addPropertyMap(PropertyMap<?> map)
	{
		// A second map for the same property takes the place of the first.
		propertyMapsByOrdinal.put(map.getDataEntityProperty().getOrdinal(), map);
	}

	/**
	 * Returns null when no map was added for the ordinal.
	 */
	public final PropertyMap<?> GetPropertyMapByOrdinal(int ordinal)
	{
		return propertyMapsByOrdinal.get(ordinal);
	}

	/**
	 * The type's properties that are filter properties, in property order; gathered once per type.
	 */
	public final List<IFilterProperty> getDbFilterProperties()
	{
		// Built on the first call, then the same list is returned until the type is changed.
		if (dbFilterProperties == null)
		{
			List<IFilterProperty> list = new ArrayList<>();
			for (IDataEntityProperty property : getDataEntityType().getProperties())
			{
				if (property instanceof IFilterProperty)
				{
					list.add((IFilterProperty) property);
				}
			}
			dbFilterProperties = list;
		}
		return dbFilterProperties;
	}
}
