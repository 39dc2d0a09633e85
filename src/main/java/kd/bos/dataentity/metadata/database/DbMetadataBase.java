/*
 * Base for named database-structure metadata; the name may be set at construction or later and
 * starts as null.
 */
package kd.bos.dataentity.metadata.database;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据库结构元数据的基类：带名称的对象
 */
@ScriptDeprecated
@SdkPublic
public abstract class DbMetadataBase
{
	private String name;

	protected DbMetadataBase()
	{
	}

	protected DbMetadataBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}
}
