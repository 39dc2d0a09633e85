package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class CollectionPropertyMap extends PropertyMap<ICollectionProperty> {
	private DataEntityTypeMap privateCollectionItemPropertyTypeMap;
	public final DataEntityTypeMap getCollectionItemPropertyTypeMap()
	{
		return privateCollectionItemPropertyTypeMap;
	}
	public final void setCollectionItemPropertyTypeMap(DataEntityTypeMap value)
	{
		privateCollectionItemPropertyTypeMap = value;
	}

	private DbMetadataColumn privateParentColumn;
	public final DbMetadataColumn getParentColumn()
	{
		return privateParentColumn;
	}
	public final void setParentColumn(DbMetadataColumn value)
	{
		privateParentColumn = value;
	}
}
