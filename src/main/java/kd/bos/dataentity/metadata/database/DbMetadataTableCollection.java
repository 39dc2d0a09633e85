package kd.bos.dataentity.metadata.database;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a mutable xref:kd.bos.dataentity.metadata.database.DbMetadataTableCollection object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataTableCollection extends DbMetadataCollection<DbMetadataTable>
{
	/**
	 * Tables are found by name, ignoring case, through the base collection. No owner is tracked.
	 */
	private static final long serialVersionUID = 6630514931194685250L;
}
