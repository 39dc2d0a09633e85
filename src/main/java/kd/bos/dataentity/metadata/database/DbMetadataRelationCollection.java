package kd.bos.dataentity.metadata.database;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Represents a mutable xref:kd.bos.dataentity.metadata.database.DbMetadataRelationCollection object used in database schema.
 */
@ScriptDeprecated
@SdkPublic
public class DbMetadataRelationCollection extends DbMetadataCollection<DbMetadataRelation>
{
	/**
	 * Relations are found by name, ignoring case, through the base collection. No owner is
	 * tracked.
	 */
	private static final long serialVersionUID = -8938855964159006777L;
}
