/*
 * Extends the collection-property mapping with two settable references: the type map for the
 * collection's items and a parent database column. Both stay null until their setters run.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class CollectionPropertyMap extends PropertyMap<ICollectionProperty> {
	/**
	 * Type map for the collection's item type; the getter returns exactly what the setter last
	 * stored, with no copy or null check.
	 */
	private DataEntityTypeMap collectionItemPropertyTypeMap;
	public final DataEntityTypeMap getCollectionItemPropertyTypeMap()
	{
		return collectionItemPropertyTypeMap;
	}
	public final void setCollectionItemPropertyTypeMap(DataEntityTypeMap value)
	{
		collectionItemPropertyTypeMap = value;
	}

	/**
	 * Column metadata kept as the parent column, stored as given.
	 */
	private DbMetadataColumn parentColumn;
	public final DbMetadataColumn getParentColumn()
	{
		return parentColumn;
	}
	public final void setParentColumn(DbMetadataColumn value)
	{
		parentColumn = value;
	}
}
