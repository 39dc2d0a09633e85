package kd.bos.dataentity.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * * 实体缓存开关扩展
 */
@SdkPublic
public interface IDataCacheControl {
	
	/**
	 * 返回是否走缓存
	 * 
	 * */
	boolean isCache();

}
