/*
 * Abstract base that adds a required entity-state getter to the type getter of IDataEntityBase.
 */
package kd.bos.dataentity.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * 带实体状态的实体基类
 */
@SdkPublic
public abstract class DataEntityBase implements IDataEntityBase {
	public abstract DataEntityState getDataEntityState();
}
