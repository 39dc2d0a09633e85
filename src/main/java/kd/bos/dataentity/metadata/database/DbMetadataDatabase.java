/*
 * Holds a database's tables in a collection that the constructor creates empty. The private setter
 * means callers can change its contents but cannot replace it.
 */
package kd.bos.dataentity.metadata.database;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a database object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataDatabase extends DbMetadataBase
{
	public DbMetadataDatabase()
	{
		setTables(new DbMetadataTableCollection());
	}

	private DbMetadataTableCollection tables;
	public final DbMetadataTableCollection getTables()
	{
		return tables;
	}
	private void setTables(DbMetadataTableCollection value)
	{
		tables = value;
	}
}
