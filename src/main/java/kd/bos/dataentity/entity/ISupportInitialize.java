/*
 * Paired calls around a batch of assignments; DynamicObject keeps them as a nesting counter, so
 * the pairs may nest.
 */
package kd.bos.dataentity.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * 批量初始化：beginInit与endInit之间的赋值视为一次初始化
 */
@SdkPublic
public interface ISupportInitialize {
	void beginInit();

	void endInit();
}
