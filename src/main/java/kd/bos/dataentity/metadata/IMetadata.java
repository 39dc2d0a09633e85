/*
 * Common naming contract for metadata: a name, a localized display name and an alias.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.annotation.SdkPublic;

/**
 * 元数据：名称、显示名与别名（表名或字段名）
 */
@SdkPublic
public interface IMetadata {
	String getName();

	LocaleString getDisplayName();

	String getAlias();
}
