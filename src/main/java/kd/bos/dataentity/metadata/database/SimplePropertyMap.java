/*
 * Maps a simple property to its physical column. Most getters read straight from the source
 * property, so the source must be set before they are called. isVersionProperty always returns
 * false and getAutoSync always returns Never, whatever the source says.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 表示以xref:kd.bos.dataentity.metadata.ISimpleProperty类型的属性为源而创建的简单属性映射。
 */
@ScriptDeprecated
@SdkPublic
public class SimplePropertyMap extends PropertyMap<ISimpleProperty> 
{
    /**
     * 映射简单属性所对应的物理字段。
     */
    private DbMetadataColumn dbColumn;
    /**
     * The column that DbMetadataGeoColumn reads to find a point's longitude and latitude columns.
     */
    public final DbMetadataColumn getDbColumn()
    {
        return dbColumn;
    }
    public final void setDbColumn(DbMetadataColumn value)
    {
        dbColumn = value;
    }
    
    /**
     * 获取简单属性是否为唯一标识。
     */
    public final boolean isPrimaryKey()
    {
        return _source.isPrimaryKey();
    }

    /**
     * 当前属性映射是否为数据版本属性。
     */
    public final boolean isVersionProperty()
    {
        return false;
    }
    /**
     * 获取该属性的数据库类型
     */
    public final int getDbType()
    {
        // The source property's type, which can differ from the type set on the mapped column.
        return _source.getDbType();
    }
    /**
     * 获取该属性是否加密。
     */
    public final boolean isEncrypt()
    {
        return _source.isEncrypt();
    }
    /**
     * 获取属性的类型是否可为空。
     */
    public final boolean isEnableNull()
    {
        return _source.isEnableNull();
    }
    /**
     * 获取该属性所在的表分组。
     */
    public final String getTableGroup()
    {
        return _source.getTableGroup();
    }
    /**
     * 获取隐藏列同步字段结构的行为动作。
     */
    public final AutoSync getAutoSync()
    {
        return AutoSync.Never;
    }
}
