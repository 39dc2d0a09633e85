/*
 * PropertyStockNode takes the item type given here as the type of the next node in a walk.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 集合属性：值为实体的列表
 */
@SdkPublic
public interface ICollectionProperty extends IDataEntityProperty {
	IDataEntityType getItemType();
}
