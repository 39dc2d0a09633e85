/*
 * Implemented by entities that report their own type, so callers need not derive it from the
 * class.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * 自带实体类型的实体
 */
@SdkPublic
public interface IDataEntityBase {
	IDataEntityType getDataEntityType();
}
