package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 分录实体类型的标记接口
 */
@SdkPublic
public interface IEntryType extends IDataEntityType {
}
