/*
 * Groups two ordinary properties into one point; it is not itself an IDataEntityProperty.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * 地理坐标属性：由经度和纬度两个属性组成
 */
@SdkPublic
public interface IGeoPointProperty {
	IDataEntityProperty getLongitudeProperty();

	IDataEntityProperty getLatitudeProperty();
}
