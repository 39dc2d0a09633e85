/*
 * Typed accessors for the property being mapped, stored as the base class's map source.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 表示以xref:kd.bos.dataentity.metadata.IDataEntityProperty类型的属性为源而创建的属性映射。此为抽象实现。
 */
@ScriptDeprecated
@SdkPublic
public abstract class PropertyMap<T extends IDataEntityProperty> extends DataEntityMetadataMapBase<T>
{
    /**
     * 为其创建映射的xref:kd.bos.dataentity.metadata.IDataEntityProperty类型的属性。
     */
    public final T getDataEntityProperty()
    {
        return super.getMapSource();
    }

    public final void setDataEntityProperty(T value)
    {
        super.setMapSource(value);
    }
}
