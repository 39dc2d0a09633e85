/*
 * Unlike the other enums here it carries no int codes, so declaration order is its only order.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体类型的缓存方式
 */
@SdkPublic
public enum DataEntityCacheType {
	Share, None
}
