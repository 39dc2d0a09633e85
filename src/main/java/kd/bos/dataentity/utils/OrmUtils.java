/*
 * Resolves the entity type of a plain Java class by handing it to DataEntityType.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * ORM工具
 */
@SdkPublic
public final class OrmUtils {
	private OrmUtils() {
	}

	/** The entity type read from the class's annotations, cached per class. */
	public static IDataEntityType getDataEntityType(Class<?> type) {
		return DataEntityType.getDataEntityType(type);
	}
}
